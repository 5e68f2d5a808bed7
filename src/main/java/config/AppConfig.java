package config;

/** The configuration ConfigHolder holds; the files read nothing of it. */
public class AppConfig {
}

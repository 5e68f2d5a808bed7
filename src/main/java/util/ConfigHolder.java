/*
 * Mutable holder for one AppConfig reference, which is null until something assigns it.
 */
package util;

import config.AppConfig;

public final class ConfigHolder {
    public AppConfig config = null;
}

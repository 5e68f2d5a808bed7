package m5;

/** A value parser of the animation library: a() resets it, b() gives its stop count. */
public interface h_2 {
    void a();

    int b();
}

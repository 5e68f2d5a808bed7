package j3;

/** Parses one value from the animation JSON reader, scaled by {@code scale}. */
public interface e0 {
    Object c(k3.b_2 reader, float scale) throws k3.a_2;
}

package g3;

/** A color gradient: stop positions a (0..1) and their ARGB colors b. */
public final class c_2 {
    public final float[] a;
    public final int[] b;

    public c_2(float[] a, int[] b) {
        this.a = a;
        this.b = b;
    }
}

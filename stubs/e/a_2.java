// Stands in for the animation library's font pool; nothing reads it, so it only holds its size.
package e;

public final class a_2 {
    public final int a;

    public a_2(int a) {
        this.a = a;
    }
}

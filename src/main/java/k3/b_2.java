package k3;

/**
 * The animation library's JSON token reader: q() peeks the next token (1 = begin array),
 * d()/f() begin and end an array, k() tells whether the current array has more values, m() reads
 * a number.
 */
public abstract class b_2 {
    public abstract int q() throws a_2;

    public abstract void d() throws a_2;

    public abstract boolean k() throws a_2;

    public abstract double m() throws a_2;

    public abstract void f() throws a_2;
}

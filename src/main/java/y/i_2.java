/*
 * Holds s0 entries in r0, which starts with room for four. X first adds every entry to group and
 * then passes each to z.i_2.a with the dimension, list and group.
 */
package y;

import java.util.ArrayList;

import z.o_2;

public class i_2 extends d_2 implements h_2 {
    public d_2[] r0 = new d_2[4];
    public int s0 = 0;

    public final void X(ArrayList<o_2> list, int dimension, o_2 group) {
        for (int i = 0; i < this.s0; i++) {
            group.a(this.r0[i]);
        }
        for (int i = 0; i < this.s0; i++) {
            z.i_2.a(this.r0[i], dimension, list, group);
        }
    }

    @Override
    public void a() {
    }
}

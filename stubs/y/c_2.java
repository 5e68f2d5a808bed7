// Stands in for the solver library's anchor (constraintlayout-core ConstraintAnchor): c mirrors
// hasFinalValue, m sets and d reads the final value; a_2 names the anchor types in the library's
// order.
package y;

import androidx.constraintlayout.core.widgets.ConstraintAnchor;

public class c_2 extends ConstraintAnchor {
    public boolean c;

    public enum a_2 { NONE, LEFT, TOP, RIGHT, BOTTOM, BASELINE, CENTER, CENTER_X, CENTER_Y }

    public c_2(d_2 owner, a_2 type) {
        super(owner, Type.valueOf(type.name()));
    }

    public final void m(int value) {
        setFinalValue(value);
        c = true;
    }

    public final int d() {
        return getFinalValue();
    }
}

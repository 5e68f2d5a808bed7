// Stands in for the solver library's linear system (constraintlayout-core LinearSystem) under the
// short names these files call.
package w;

import androidx.constraintlayout.core.LinearSystem;

public class c_2 extends LinearSystem {
    public final int o(Object anchor) {
        return getObjectVariableValue(anchor);
    }

    public final f_2 l(Object anchor) {
        return new f_2(createObjectVariable(anchor));
    }

    public final void e(f_2 variable, int value) {
        addEquality(variable.v, value);
    }

    public final void d(f_2 a, f_2 b, int margin, int strength) {
        addEquality(a.v, b.v, margin, strength);
    }

    public final void f(f_2 a, f_2 b, int margin, int strength) {
        addGreaterThan(a.v, b.v, margin, strength);
    }

    public final b_2 m() {
        return new b_2(createRow());
    }

    public final void c(b_2 row) {
        addConstraint(row.row);
    }
}

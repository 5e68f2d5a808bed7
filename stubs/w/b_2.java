// Stands in for the solver library's row (constraintlayout-core ArrayRow): d.b puts a variable's
// coefficient into the row.
package w;

import androidx.constraintlayout.core.ArrayRow;

public final class b_2 {
    public final ArrayRow row;
    public final Variables d = new Variables();

    public b_2(ArrayRow row) {
        this.row = row;
    }

    public final class Variables {
        public void b(f_2 variable, float value) {
            row.variables.put(variable.v, value);
        }
    }
}

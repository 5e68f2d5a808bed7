// Stands in for the solver library's variable (constraintlayout-core SolverVariable).
package w;

import androidx.constraintlayout.core.SolverVariable;

public final class f_2 {
    public final SolverVariable v;

    public f_2(SolverVariable v) {
        this.v = v;
    }
}

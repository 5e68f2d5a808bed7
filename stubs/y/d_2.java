// Stands in for the solver library's widget (constraintlayout-core ConstraintWidget) under the
// name these files use: anchors are c_2, U holds the dimension behaviours as ordinal + 1.
package y;

import androidx.constraintlayout.core.LinearSystem;
import androidx.constraintlayout.core.widgets.ConstraintAnchor;
import androidx.constraintlayout.core.widgets.ConstraintWidget;

import java.util.ArrayList;

public class d_2 extends ConstraintWidget {
    public c_2 J;
    public c_2 K;
    public ConstraintAnchor[] R;
    public ArrayList<ConstraintAnchor> S;
    /** Horizontal and vertical dimension behaviour, ordinal + 1 (1 fixed, 2 wrap content). */
    public int[] U = {1, 1};
    public d_2 V;
    public int a0;
    public int b0;

    public d_2() {
        J = new c_2(this, c_2.a_2.LEFT);
        K = new c_2(this, c_2.a_2.TOP);
        mLeft = J;
        mTop = K;
        mRight = new c_2(this, c_2.a_2.RIGHT);
        mBottom = new c_2(this, c_2.a_2.BOTTOM);
        mBaseline = new c_2(this, c_2.a_2.BASELINE);
        mCenter = new c_2(this, c_2.a_2.CENTER);
        mListAnchors = new ConstraintAnchor[]{mLeft, mRight, mTop, mBottom, mBaseline, mCenter};
        mAnchors.clear();
        mAnchors.add(mLeft);
        mAnchors.add(mTop);
        mAnchors.add(mRight);
        mAnchors.add(mBottom);
        mAnchors.add(mCenter);
        mAnchors.add(mBaseline);
        R = mListAnchors;
        S = mAnchors;
    }

    public final void P(int height) {
        setHeight(height);
    }

    public final void U(int width) {
        setWidth(width);
    }

    public final int n() {
        return getHeight();
    }

    public final int u() {
        return getWidth();
    }

    public c_2 k(c_2.a_2 type) {
        return (c_2) getAnchor(ConstraintAnchor.Type.valueOf(type.name()));
    }

    /**
     * Unlike the library's addToSolver, both dimension behaviours are first overwritten from U, so
     * ones set through setDimensionBehaviour are lost; a U entry outside 1 to 4 throws.
     */
    public void d(w.c_2 solver, boolean flag) {
        for (int i = 0; i < 2; i++) {
            mListDimensionBehaviors[i] = DimensionBehaviour.values()[U[i] - 1];
        }
        addToSolver(solver, flag);
    }

    public void W(w.c_2 solver, boolean flag) {
        updateFromSolver(solver, flag);
    }

    public boolean e() {
        return allowedInBarrier();
    }

    public boolean E() {
        return isResolvedHorizontally();
    }

    public boolean F() {
        return isResolvedVertically();
    }
}

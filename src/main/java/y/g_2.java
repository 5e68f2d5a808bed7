/*
 * Keeps one anchor, u0, as the only entry of S and in every slot of R. v0 picks it: K for 0, the
 * default, and J for 1, and Y swaps it. d ties u0's solver variable to the parent's TOP/BOTTOM
 * anchors for v0 0 or its LEFT/RIGHT anchors for v0 1. It uses the first of s0, t0 or r0 that is
 * not -1. After X, d instead passes u0's own d() value while u0.c holds, then clears w0. W reads
 * the solved value back into a0 or b0.
 */
package y;

public final class g_2 extends d_2 {
    /**
     * Starts as K to match the default v0 of 0.
     */
    public c_2 u0 = this.K;
    /**
     * -1 marks s0, t0 and r0 as unset; d checks them in that order, so the first one set wins.
     */
    public int s0 = -1;
    public int t0 = -1;
    public float r0 = -1.0f;
    /**
     * Set by X and reported by E and F; d clears it only when it takes the u0.c branch.
     */
    public boolean w0;
    public int v0 = 0;

    public g_2() {
        this.S.clear();
        this.S.add(this.u0);
        int length = this.R.length;
        for (int i = 0; i < length; i++) {
            this.R[i] = this.u0;
        }
    }

    @Override
    public final void W(w.c_2 solver, boolean flag) {
        if (this.V == null) {
            return;
        }
        int position = solver.o(this.u0);
        // With v0 1 the solved value goes to a0 and P gets the parent's n(); otherwise it goes to
        // b0 and U gets the parent's u().
        if (this.v0 == 1) {
            this.a0 = position;
            this.b0 = 0;
            P(this.V.n());
            U(0);
            return;
        }
        this.a0 = 0;
        this.b0 = position;
        U(this.V.u());
        P(0);
    }

    @Override
    public final boolean E() {
        return this.w0;
    }

    @Override
    public final boolean F() {
        return this.w0;
    }

    public final void X(int margin) {
        this.u0.m(margin);
        this.w0 = true;
    }

    public final void Y(int orientation) {
        // An unchanged orientation leaves S and R as they are.
        if (this.v0 == orientation) {
            return;
        }
        this.v0 = orientation;
        this.S.clear();
        if (this.v0 == 1) {
            this.u0 = this.J;
        } else {
            this.u0 = this.K;
        }
        this.S.add(this.u0);
        int length = this.R.length;
        for (int i = 0; i < length; i++) {
            this.R[i] = this.u0;
        }
    }

    @Override
    public final void d(w.c_2 solver, boolean flag) {
        e_2 parent = (e_2) this.V;
        if (parent == null) {
            return;
        }
        c_2 startAnchor = parent.k(c_2.a_2.LEFT);
        c_2 endAnchor = parent.k(c_2.a_2.RIGHT);
        d_2 parentWidget = this.V;
        // The flag reads U[0] for v0 1 and U[1] for v0 0, on the same parent each time.
        boolean parentFlexible = parentWidget != null && parentWidget.U[0] == 2;
        if (this.v0 == 0) {
            startAnchor = parent.k(c_2.a_2.TOP);
            endAnchor = parent.k(c_2.a_2.BOTTOM);
            d_2 verticalParent = this.V;
            parentFlexible = verticalParent != null && verticalParent.U[1] == 2;
        }
        if (this.w0) {
            c_2 anchor = this.u0;
            // When u0.c is false, w0 stays set and the code falls through to the s0, t0 and r0
            // cases below.
            if (anchor.c) {
                w.f_2 guideVar = solver.l(anchor);
                solver.e(guideVar, this.u0.d());
                if (this.s0 != -1) {
                    if (parentFlexible) {
                        solver.f(solver.l(endAnchor), guideVar, 0, 5);
                    }
                } else if (this.t0 != -1 && parentFlexible) {
                    w.f_2 endVar = solver.l(endAnchor);
                    solver.f(guideVar, solver.l(startAnchor), 0, 5);
                    solver.f(endVar, guideVar, 0, 5);
                }
                this.w0 = false;
                return;
            }
        }
        if (this.s0 != -1) {
            w.f_2 guideVar = solver.l(this.u0);
            // s0 is passed as given, against the start anchor.
            solver.d(guideVar, solver.l(startAnchor), this.s0, 8);
            if (parentFlexible) {
                solver.f(solver.l(endAnchor), guideVar, 0, 5);
            }
        } else if (this.t0 != -1) {
            w.f_2 guideVar = solver.l(this.u0);
            w.f_2 endVar = solver.l(endAnchor);
            // t0 is negated and taken against the end anchor, so t0 = 20 passes -20.
            solver.d(guideVar, endVar, -this.t0, 8);
            if (parentFlexible) {
                solver.f(guideVar, solver.l(startAnchor), 0, 5);
                solver.f(endVar, guideVar, 0, 5);
            }
        } else if (this.r0 != -1.0f) {
            w.f_2 guideVar = solver.l(this.u0);
            w.f_2 endVar = solver.l(endAnchor);
            float percent = this.r0;
            // The row gets coefficient -1 on u0's variable and r0 on the end variable; r0 = 0.25
            // gives -1·guide + 0.25·end, and the start anchor is not used.
            w.b_2 row = solver.m();
            row.d.b(guideVar, -1.0f);
            row.d.b(endVar, percent);
            solver.c(row);
        }
    }

    @Override
    public final boolean e() {
        return true;
    }

    @Override
    public final c_2 k(c_2.a_2 type) {
        // Ordinals 1 and 3 return u0 only for v0 1, ordinals 2 and 4 only for v0 0, and every
        // other ordinal returns null.
        int ordinal = type.ordinal();
        if (ordinal == 1 || ordinal == 3) {
            if (this.v0 == 1) {
                return this.u0;
            }
            return null;
        }
        if (ordinal == 2 || ordinal == 4) {
            if (this.v0 == 0) {
                return this.u0;
            }
            return null;
        }
        return null;
    }
}

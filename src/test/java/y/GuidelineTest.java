/*
 * Each test builds a guideline, solves it inside a fresh 1000 × 500 parent and compares the value
 * read back from a0. The helper fixes the order: add the guide to the parent, pass the parent and
 * then the guide to one solver through d, minimize, and call W on the guide before reading a0.
 */
package y;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Guidelines solved through a real linear system, parent fixed at 1000 × 500. */
public class GuidelineTest {
    private int solve(g_2 guide, boolean wrap) throws Exception {
        e_2 parent = new e_2();
        parent.U(1000);
        parent.P(500);
        // The wrap flag picks 2 rather than 1 for the parent's first U entry; the end-offset case
        // and the first fixed-position solve use 2.
        parent.U[0] = wrap ? 2 : 1;
        parent.add(guide);
        w.c_2 solver = new w.c_2();
        parent.d(solver, false);
        guide.d(solver, false);
        solver.minimize();
        guide.W(solver, false);
        return guide.a0;
    }

    private g_2 vertical() {
        g_2 guide = new g_2();
        guide.Y(1);
        return guide;
    }

    @Test
    public void beginEndAndPercentGuidelinesSolveToTheirPositions() throws Exception {
        g_2 begin = vertical();
        begin.s0 = 100;
        assertEquals(100, solve(begin, false));
        assertEquals(500, begin.n());
        g_2 end = vertical();
        end.t0 = 250;
        // The end offset counts back from the far edge of the 1000-wide parent: 1000 − 250 = 750.
        assertEquals(750, solve(end, true));
        g_2 percent = vertical();
        percent.r0 = 0.3f;
        // A fraction of 0.3 of the 1000-wide parent gives 300.
        assertEquals(300, solve(percent, false));
    }

    @Test
    public void orientationPicksTheAnchor() {
        g_2 guide = vertical();
        assertTrue(guide.u0 == guide.J && guide.S.get(0) == guide.J && guide.R[3] == guide.J);
        assertTrue(guide.k(c_2.a_2.RIGHT) == guide.J && guide.k(c_2.a_2.TOP) == null);
        guide.Y(0);
        assertTrue(guide.u0 == guide.K && guide.k(c_2.a_2.BOTTOM) == guide.K);
    }

    @Test
    public void fixedPositionAppliesOnce() throws Exception {
        g_2 guide = vertical();
        guide.s0 = 100;
        guide.X(420);
        assertTrue(guide.E() && guide.F());
        // The 420 given to X wins over s0's 100 on the first solve; after it w0 reads false and
        // the next solve falls back to 100.
        assertEquals(420, solve(guide, true));
        assertFalse(guide.w0);
        assertEquals(100, solve(guide, false));
    }
}

package joint;

import androidx.appcompat.widget.h_2;
import app.graph.TopologicalSorter;
import geometry.Vector;
import physics.Body;

/**
 * A soft spring pulling bodyB's centre (less anchor) to target, at frequency (Hz) and
 * dampingRatio. temp is scratch space for the solver.
 */
public final class Spring {
    public final Body bodyA;
    public final Body bodyB;
    public final Vector target = new Vector();
    public final TopologicalSorter edgeA = new TopologicalSorter(1);
    public final TopologicalSorter edgeB = new TopologicalSorter(1);
    public Spring prev;
    public Spring next;
    public final Vector anchor = new Vector();
    public float frequency;
    public float dampingRatio;
    public float gamma;
    public float beta;
    public float invMass;
    public final h_2 mass = new h_2();
    public final Vector positionError = new Vector();
    public final Vector impulse = new Vector();
    public final Vector temp;
    public boolean islandFlag;

    public Spring(Vector temp, SpringDef def) {
        this.temp = temp;
        bodyA = def.bodyA;
        bodyB = def.bodyB;
        target.set(def.target);
    }
}

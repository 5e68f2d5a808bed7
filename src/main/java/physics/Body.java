package physics;

import app.graph.TopologicalSorter;
import geometry.Vector;

/** A point body: type 0 stays still, type 1 takes force and damping; all others only move. */
public final class Body {
    public final Vector center = new Vector();
    public final Vector position = new Vector();
    public final Vector origin = new Vector();
    public final Vector localCenter = new Vector();
    public final Vector linearVelocity = new Vector();
    public final Vector force = new Vector();
    public float mass = 1.0f;
    public float invMass = 1.0f;
    public float linearDamping;
    public boolean islandFlag;
    public boolean active;
    public int type;
    public int propertyType;
    public Body next;
    /** Head of the spring edges, linked through visiting (next) and sorted (previous). */
    public TopologicalSorter edgeList;
}

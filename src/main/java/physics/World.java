/*
 * Owns the body list and a doubly linked spring list. destroySpring unlinks a spring from that
 * list and, through unlink, from each body's edge list, where sorted is the previous edge and
 * visiting the next. Removing a head moves that list's head forward. springCount drops by one on
 * each call.
 */
package physics;

import app.graph.TopologicalSorter;
import geometry.Vector;
import joint.Spring;

public final class World {
    public final Vector temp = new Vector();
    public Body bodyList;
    public Spring springList;
    public int springCount;

    /** Unlinks the spring from the world's list and from the edge lists of both its bodies. */
    public final void destroySpring(Spring spring) {
        if (spring.prev != null) {
            spring.prev.next = spring.next;
        }
        if (spring.next != null) {
            spring.next.prev = spring.prev;
        }
        if (spring == springList) {
            springList = spring.next;
        }
        unlink(spring.bodyA, spring.edgeA);
        unlink(spring.bodyB, spring.edgeB);
        // The removed spring keeps its own prev, next and edge links, so it should not be walked
        // afterwards.
        springCount--;
    }

    private static void unlink(Body body, TopologicalSorter edge) {
        TopologicalSorter prev = (TopologicalSorter) edge.sorted;
        TopologicalSorter next = (TopologicalSorter) edge.visiting;
        if (prev != null) {
            prev.visiting = next;
        }
        if (next != null) {
            next.sorted = prev;
        }
        // When the edge is the body's head, its next edge becomes the head, or null if none.
        if (body.edgeList == edge) {
            body.edgeList = next;
        }
    }
}

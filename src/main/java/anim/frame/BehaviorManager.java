package anim.frame;

import android.view.View;

import androidx.collection.ArraySet;

import geometry.Vector;
import physics.Body;
import physics.World;

import java.util.ArrayList;
import java.util.HashMap;

/** Owns the world and the behaviours; its scheduler's frames drive the running ones. */
public final class BehaviorManager implements FrameScheduler.FrameListener {
    public final World world = new World();
    public final ArrayList<Behavior> behaviors = new ArrayList<>();
    public final ArraySet<Behavior> runningBehaviors = new ArraySet<>();
    public boolean animating;
    public final FrameScheduler scheduler = new FrameScheduler();
    public final HashMap<Behavior, LifecycleListener> lifecycleListeners = new HashMap<>();
    public final HashMap<Behavior, UpdateListener> updateListeners = new HashMap<>();

    public BehaviorManager() {
        scheduler.listener = this;
    }

    /** A View target is moved by the behaviour's value (pixels off its start). */
    public final void applyValue(Behavior behavior) {
        if (behavior.target instanceof View) {
            View view = (View) behavior.target;
            view.setTranslationX(behavior.viewState.value.x);
            view.setTranslationY(behavior.viewState.value.y);
        }
    }

    /** A new body at position (world units), put at the head of the world's body list. */
    public final Body createBody(Vector position, int type, int propertyType, float width, float height,
            String name) {
        Body body = new Body();
        body.type = type;
        body.propertyType = propertyType;
        body.position.set(position);
        body.origin.set(position);
        body.center.set(position).add(body.localCenter);
        body.next = world.bodyList;
        world.bodyList = body;
        return body;
    }
}

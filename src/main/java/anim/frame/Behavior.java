/*
 * Drives one animated value of a target (a View, a ViewState or nothing) through a physics body.
 * findAnchor finds or builds a ViewState and body for the target, attachSpring links a spring from
 * the world to that body, and start registers the behavior with its BehaviorManager and schedules
 * frames. On each frame, updateValues converts the body position back to pixel values, and stop
 * removes the behavior once isAtRest reports it settled. Behaviors with the same target share one
 * ViewState, and those that also share a property type share one body, so starting one stops any
 * running behavior on that body.
 */
package anim.frame;

import android.view.View;

import config.PhysicsConfig;
import geometry.Vector;
import app.graph.TopologicalSorter;
import joint.Spring;
import joint.SpringDef;
import numeric.MathUtils;
import physics.Body;
import physics.World;

import java.util.HashMap;

public abstract class Behavior {

    /**
     * A non-zero type makes stop() zero the view state's velocity; type 0 leaves the velocity as
     * it is.
     */
    public abstract int getType();

    /**
     * Divisor applied to the target position in updateTarget; withProperties lowers it to the
     * smallest threshold among the added properties.
     */
    public float valueThreshold = 1.0f;

    /**
     * running tracks whether a spring is held (set by attachSpring, cleared by detachSpring);
     * attached tracks membership in the manager's running set (set by start, cleared by stop).
     */
    public boolean running = false, attached = false;

    /**
     * Primary property: the first one passed to withProperties and the one getValue reads; its
     * presence selects property type 0 in findAnchor.
     */
    public Property property = null;

    public BehaviorManager manager = null;

    public Spring spring = null;
    /**
     * Body shared by every behavior with the same anchor and property type; findAnchor finds or
     * creates it.
     */
    public Body propertyBody;
    /**
     * When present, bindDispatcher sets its bodyB to the property body and bindSpringBody sets its
     * bodyA.
     */
    public SpringDef dispatcher;

    public Object target;
    public ViewState viewState;

    public HashMap<String, Property> properties;

    /**
     * Returns false without touching the world when no spring is running; otherwise needs manager
     * to be set.
     */
    public final boolean detachSpring() {
        if (!running)  return false;
        this.manager.world.destroySpring(this.spring);
        this.spring = null;
        running = false;
        return true;
    }

    /**
     * Returns null, leaving running unchanged, when either argument is null. The dispatcher's
     * target moves to the body's center before the spring is built, and the new spring is returned
     * but not stored in the spring field.
     */
    public final Spring attachSpring(SpringDef dispatcher, Body body) {
        if ((dispatcher == null) || (body == null))  return null;
        dispatcher.target.set(body.center);
        World world = manager.world;
        Spring spring = new Spring(world.temp, dispatcher);
        // insert at the head of the world's spring list
        spring.prev = null;
        Spring head = world.springList;
        spring.next = head;
        if (head != null) {
            head.prev = spring;
        }
        world.springList = spring;
        world.springCount++;
        // link the spring into the edge lists of both bodies
        TopologicalSorter edgeA = spring.edgeA;
        edgeA.edges = spring;
        Body bodyB = spring.bodyB;
        edgeA.nodes = bodyB;
        edgeA.sorted = null;
        Body bodyA = spring.bodyA;
        TopologicalSorter listA = bodyA.edgeList;
        edgeA.visiting = listA;
        if (listA != null) {
            listA.sorted = edgeA;
        }
        bodyA.edgeList = edgeA;
        TopologicalSorter edgeB = spring.edgeB;
        edgeB.edges = spring;
        edgeB.nodes = bodyA;
        edgeB.sorted = null;
        TopologicalSorter listB = bodyB.edgeList;
        edgeB.visiting = listB;
        if (listB != null) {
            listB.sorted = edgeB;
        }
        bodyB.edgeList = edgeB;
        running = true;
        return spring;
    }

    /**
     * Does nothing without a manager or once a property body is known, so repeated calls keep the
     * first result.
     */
    public final void findAnchor() {
        if (manager == null) return;
        if (propertyBody != null) return;
        Object viewKey = target;
        ViewState anchor;
        label:
        {
            // Reuses the ViewState of any behavior whose anchor target is the very same object
            // (identity, not equals); if none matches, the code below builds one.
            for (Behavior b : manager.behaviors) {
                anchor = b.viewState;
                Object key = anchor.target;
                if (key != null && viewKey != null && key == viewKey) {
                    break label;
                }
            }
            // A View is read once, here: measured size, x and y in pixels, and scale. Later
            // changes to the view are not picked up.
            if (viewKey instanceof View) {
                anchor = new ViewState<>(viewKey);
                final View view = (View) viewKey;
                anchor.width = view.getMeasuredWidth();
                anchor.height = view.getMeasuredHeight();
                Vector position = anchor.position;
                position.x = view.getX();
                position.y = view.getY();
                Vector scale = anchor.scale;
                scale.x = view.getScaleX();
                scale.y = view.getScaleY();
            } else if (viewKey instanceof ViewState) {
                anchor = (ViewState) viewKey;
            } else {
                // With no usable target, a detached state is sized to one physics unit, because
                // its width and height equal PhysicsConfig.scale pixels.
                anchor = new ViewState<>(null);
                anchor.height = anchor.width = PhysicsConfig.scale;
            }
        }
        viewState = anchor;

        // 0 when a property is bound, 1 for the default position body
        int propertyType = property != null ? 0 : 1;
        Body body = null;
        // A body already made for the same anchor and property type is reused, so two behaviors on
        // one view and type drive the same body.
        for (Behavior b : manager.behaviors) {
            if (b.viewState != anchor) {
                continue;
            }
            if (b.propertyBody.propertyType == propertyType) {
                body = b.propertyBody;
                break;
            }
        }

        if (body == null) {
            Vector position = manager.world.temp;
            Vector pixelPosition = anchor.position;
            float scale = PhysicsConfig.scale;
            // Pixels become physics units; with a scale of 100, an x of 250 px gives 2.5.
            position.x = pixelPosition.x / scale;
            position.y = pixelPosition.y / scale;
            // The name follows the type: 1 gives position, 2 scale, 3 rotation, 4 alpha and
            // anything else custom, so type 0 for a bound property yields custom.
            body = manager.createBody(position, 1, propertyType, anchor.width / scale, anchor.height / scale,
                    propertyType != 1 ? propertyType != 2 ? propertyType != 3 ? propertyType != 4 ? "custom" : "alpha" : "rotation" : "scale" : "position");
            // New bodies start still and active so the frame driver integrates them.
            body.linearVelocity.setZero();
            body.active = true;
        }

        propertyBody = body;
        bindDispatcher();
    }

    /**
     * Inverse of updateTarget when the threshold is 1: the body's offset from its origin is scaled
     * back to pixels, e.g. position.x 3.0, origin.x 1.0 and scale 100 give value.x 200.
     */
    public void updateValues() {
        Vector position = propertyBody.position;
        Vector origin = propertyBody.origin;
        float scale = PhysicsConfig.scale;
        ValuePoint value = viewState.value;
        value.x = (position.x - origin.x) * scale;
        value.y = (position.y - origin.y) * scale;
    }

    public void bindDispatcher() {
        if (dispatcher != null) {
            dispatcher.bodyB = propertyBody;
        }
    }

    /**
     * Converts the pixel position to physics units, adds the body origin, divides by
     * valueThreshold and moves the body there; e.g. 200 px, scale 100 and origin 1 give 3.0, or
     * 6.0 with a threshold of 0.5.
     */
    public void updateTarget() {
        ViewState anchor = viewState;
        Vector world = anchor.physicalPosition;
        Vector local = anchor.position;
        float scale = PhysicsConfig.scale;
        Vector origin = propertyBody.origin;
        float vpx = local.x / scale + origin.x;
        float vpy = (local.y / scale + origin.y) / valueThreshold;
        world.x = vpx / valueThreshold;
        world.y = vpy;
        copyState(propertyBody, world);
    }

    /**
     * Has no effect unless a dispatcher exists.
     */
    public void bindSpringBody(Body body) {
        if(dispatcher != null){
            dispatcher.bodyA = body;
            body.active = true;
        }
    }

    /**
     * Settled means both velocity parts are near zero and, when a spring is held, the summed
     * distance |dx| + |dy| from its target is near zero too; without a spring, low velocity alone
     * is enough.
     */
    public boolean isAtRest() {
        Vector velocity = propertyBody.linearVelocity;

        boolean atRest = false;
        if (PhysicsConfig.isNearZero(MathUtils.abs(velocity.x))
                && PhysicsConfig.isNearZero(MathUtils.abs(velocity.y))) {
            Vector position = propertyBody.position;

            boolean settled;
            if (spring != null) {
                float dx = MathUtils.abs(spring.target.x - position.x);
                settled = PhysicsConfig.isNearZero(MathUtils.abs(spring.target.y - position.y) + dx);
            } else {
                settled = true;
            }
            if (settled) {
                atRest = true;
            }
        }

        return atRest;
    }

    /**
     * Requires a primary property; the value is read through it from the shared view state.
     */
    public final Object getValue(){
        return property.getValue(viewState);
    }

    public void cancel() {
        stop();
    }

    /**
     * Does nothing while attached. Without properties, the view position is seeded from the
     * current value; otherwise each non-null property initializes the view state. The body is then
     * placed and the value applied once before any frame runs.
     */
    public void start() {
        if (attached) {
            return;
        }
        if (properties == null) {
            ValuePoint value = viewState.value;
            Vector position = viewState.position;
            position.x = value.x;
            position.y = value.y;
        } else {
            for (Property prf : properties.values()) {
                if (prf == null) {
                    continue;
                }
                prf.initialize(viewState);
            }
        }
        updateTarget();
        updateValues();
        manager.applyValue(this);
        // Registration is skipped only when this behavior is already running and frames are
        // active; otherwise it takes over from running behaviors on the same body.
        if (manager.runningBehaviors.contains(this) && manager.animating) ;
        else {
            BehaviorManager bm = manager;
            for (int i = 0; i < bm.runningBehaviors.size(); i++) {
                Behavior behavior = bm.runningBehaviors.valueAt(i);
                if (behavior == null) continue;
                Object otherTarget = behavior.target;
                if (otherTarget == null) continue;
                // The same target object and the same body would mean two behaviors fighting over
                // one value, so the older one is stopped.
                if (target != null && otherTarget == target) {
                    if (behavior.propertyBody == propertyBody) {
                        // stop() takes the behavior out of runningBehaviors, so the index steps
                        // back to revisit the element that now sits at this position.
                        if (behavior.stop()) i--;
                    }
                }
            }
            bm.runningBehaviors.add(this);
            // Posts at most one frame callback: scheduled prevents a second post, and nothing is
            // posted without a listener.
            if (!bm.animating) {
                FrameScheduler scheduler = bm.scheduler;
                if (!scheduler.scheduled && scheduler.listener != null) {
                    scheduler.choreographer.postFrameCallback(scheduler.driver);
                    scheduler.scheduled = true;
                }
                bm.animating = true;
            }
            HashMap<Behavior, LifecycleListener> map = bm.lifecycleListeners;
            if (map != null) {
                LifecycleListener listener = map.get(this);
                if (listener != null) {
                    listener.onAdded();
                }
            }
        }
        attached = true;
    }

    /**
     * Returns false when not attached, telling callers whether the running set shrank. Listeners
     * are told after the removal.
     */
    public boolean stop() {
        if (!attached) {
            return false;
        }

        if (getType() != 0) {
            viewState.velocity.setZero();
        }
        BehaviorManager bm = manager;
        bm.runningBehaviors.remove(this);
        HashMap<Behavior, LifecycleListener> map = bm.lifecycleListeners;
        if (map != null) {
            LifecycleListener listener = map.get(this);
            if (listener != null) {
                listener.onRemoved();
            }
        }


        attached = false;
        return true;
    }

    /**
     * position takes the source as it is, while center is the source plus localCenter, so center
     * minus position stays equal to localCenter.
     */
    public final void copyState(Body body, Vector source) {
        Vector position = body.position;
        position.x = source.x;
        position.y = source.y;
        Vector center = body.center;
        center.x = source.x;
        center.y = source.y;
        center.add(body.localCenter);
    }

    /**
     * Creates the map on first use; the first property becomes the primary one and triggers
     * findAnchor. Properties are keyed by name, so a later one with the same name replaces the
     * earlier. valueThreshold keeps the minimum, e.g. 0.5 then 0.1 leaves 0.1. The cast to T is
     * unchecked.
     */
    public final <T extends Behavior> T withProperties(Property... properties) {

        for (Property property : properties) {
            if (this.properties == null) {
                // 新建
                this.properties = new HashMap<>(1);
            }

            if (this.property == null) {
                this.property = property;
                findAnchor();
            }

            this.properties.put(property.name, property);
            valueThreshold = valueThreshold < property.threshold ? valueThreshold : property.threshold;
        }
        return (T) this;
    }

    @Override
    public final String toString() {
        return "Behavior{ type=" + getType() + ", mValueThreshold=" + valueThreshold + ", mTarget=" + target + ", mPropertyBody=" + propertyBody + '}'
                + '@' + hashCode();
    }
}

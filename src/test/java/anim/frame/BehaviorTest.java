/*
 * Robolectric tests for Behavior objects run by a shared BehaviorManager. bind() wires each Move
 * by hand and registers a listener that logs "added" and "removed" into events. Frames come either
 * from idling the main looper or from calling the scheduler driver's doFrame directly.
 */
package anim.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;


import java.time.Duration;
import java.util.ArrayList;

import joint.SpringDef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BehaviorTest {
    static class Move extends Behavior {
        public int getType() {
            return 1;
        }
    }

    /**
     * initialize copies translationX into position.x only when the target is a View, so ViewState
     * targets keep their default position; getValue returns value.x, which the first test expects
     * near 150.
     */
    static final Property TRANSLATION = new Property("translation", 1.0f) {
        public void initialize(ViewState state) {
            if (state.target instanceof View) {
                state.position.x = ((View) state.target).getTranslationX();
            }
        }

        public Object getValue(ViewState state) {
            return state.value.x;
        }
    };

    final BehaviorManager manager = new BehaviorManager();
    final ArrayList<String> events = new ArrayList<>();

    Move bind(Object target) {
        Move b = new Move();
        b.manager = manager;
        b.target = target;
        b.dispatcher = new SpringDef();
        b.withProperties(TRANSLATION);
        manager.behaviors.add(b);
        manager.lifecycleListeners.put(b, new LifecycleListener() {
            public void onAdded() { events.add("added"); }
            public void onRemoved() { events.add("removed"); }
        });
        return b;
    }

    @Test
    public void springMovesTheViewToItsTargetAndStops() {
        View view = new View(RuntimeEnvironment.getApplication());
        Move b = bind(view);
        // The body is created and bound before attachSpring, which is handed b.propertyBody.
        b.bindSpringBody(manager.createBody(new geometry.Vector(), 0, 2, 1, 1, "ground"));
        b.spring = b.attachSpring(b.dispatcher, b.propertyBody);
        b.spring.frequency = 2.0f;
        b.spring.dampingRatio = 1.0f;
        // Moving the spring target by 1.5 is expected to settle both the view's translationX and
        // getValue near 150.
        b.spring.target.x += 1.5f;
        int[] frames = {0};
        manager.updateListeners.put(b, anim -> frames[0]++);
        b.start();
        assertTrue(manager.animating);
        // Idling five seconds of main-looper time runs the frames; the update listener counts them
        // and the test needs more than ten.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(manager.animating);
        assertTrue(b.isAtRest() && frames[0] > 10);
        assertEquals(150.0f, view.getTranslationX(), 0.5f);
        assertEquals(150.0f, (Float) b.getValue(), 0.5f);
        // The lifecycle listener fires once on start and once when the behavior comes to rest.
        assertEquals("[added, removed]", events.toString());
        // detachSpring returns true and leaves no spring in the world and no edge list on the
        // body.
        assertTrue(b.detachSpring());
        assertEquals(0, manager.world.springCount);
        assertEquals(null, b.propertyBody.edgeList);
    }

    @Test
    public void startStopsRunningBehaviourOnTheSameTargetAndBody() {
        View view = new View(RuntimeEnvironment.getApplication());
        Move first = bind(view);
        Move second = bind(view);
        // Binding two behaviors to the same target shares one propertyBody, which is what makes
        // the second start stop the first.
        assertTrue(first.propertyBody == second.propertyBody);
        first.start();
        second.start();
        assertFalse(first.attached);
        assertTrue(manager.runningBehaviors.contains(second) && manager.runningBehaviors.size() == 1);
    }

    @Test
    public void oneFrameStopsEveryBehaviourAtRest() {
        for (int i = 0; i < 3; i++) {
            bind(new ViewState<>("t" + i)).start();
        }
        manager.scheduler.driver.doFrame(0);
        assertTrue(manager.runningBehaviors.isEmpty());
        assertFalse(manager.animating);
    }

    @Test
    public void gammaIsKeptWhenTheSpringGoesSlack() {
        Move b = bind(new ViewState<>("t"));
        b.bindSpringBody(manager.createBody(new geometry.Vector(), 0, 2, 1, 1, "ground"));
        b.spring = b.attachSpring(b.dispatcher, b.propertyBody);
        b.spring.frequency = 1.0f;
        b.spring.dampingRatio = 1.0f;
        b.spring.target.x += 1.0f;
        b.start();
        manager.scheduler.driver.doFrame(0);
        // gamma is read after one frame at frequency 1; with frequency set to 0 it must stay
        // exactly the same over two more frames.
        float gamma = b.spring.gamma;
        b.spring.frequency = 0.0f;
        manager.scheduler.driver.doFrame(0);
        manager.scheduler.driver.doFrame(0);
        assertEquals(gamma, b.spring.gamma, 0.0f);
    }
}

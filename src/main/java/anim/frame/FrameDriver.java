/*
 * Runs one physics step per display frame. It integrates every active body and solves each spring
 * once, then pushes new values to the running behaviors of the BehaviorManager that serves as the
 * scheduler's listener. Island flags on bodies and springs mark the work done in this frame, so no
 * spring is solved twice. Behaviors at rest are stopped, and the callback reposts itself only
 * while some behavior still runs; otherwise it is removed and animating is cleared.
 */
package anim.frame;

import android.view.Choreographer;

import androidx.appcompat.widget.h_2;

import config.PhysicsConfig;
import geometry.Vector;
import app.graph.TopologicalSorter;
import joint.Spring;
import physics.Body;
import physics.World;

import java.util.HashMap;

public final class FrameDriver implements Choreographer.FrameCallback {

    public final FrameScheduler scheduler;

    @Override
    public final void doFrame(long frameTimeNanos) {
        // A Choreographer callback fires once per post, so the flag is cleared first to allow
        // reposting below.
        scheduler.scheduled = false;
        FrameScheduler.FrameListener listener = scheduler.listener;
        if (listener != null) {
            // The listener is taken to be the BehaviorManager; any other listener type fails this
            // cast.
            BehaviorManager manager = (BehaviorManager) listener;
            World scene = manager.world;
            Body body;
            float dt = PhysicsConfig.timeStep;

            // Both flag passes must finish before solving, because a body's flag is later read
            // from its neighbors.
            for (body = scene.bodyList; body != null; body = body.next) {
                body.islandFlag = false;
            }
            for (Spring spring = scene.springList; spring != null; spring = spring.next) {
                spring.islandFlag = false;
            }
            for (body = scene.bodyList; body != null; body = body.next) {
                // Type 0 bodies and inactive bodies are neither moved nor have their forces
                // cleared.
                if (!body.islandFlag && body.active) {
                    int type = body.type;
                    if (type != 0) {
                        if (type == 1) {
                            // apply force and damping to the velocity
                            Vector v = body.linearVelocity;
                            Vector a = body.force;
                            // The force vector is scaled in place and cleared at the end of the
                            // step. Damping then divides the velocity by 1 + damping·dt, e.g.
                            // damping 10 at dt 0.016 divides by 1.16.
                            a.mul(body.invMass);
                            a.mul(dt);
                            v.add(a);
                            body.linearVelocity.mul(1.0f / (body.linearDamping * dt + 1.0f));
                        }
                        // Walks the edges that attachSpring pushed on, through the visiting link.
                        for (TopologicalSorter edge = body.edgeList; edge != null; edge = (TopologicalSorter) edge.visiting) {
                            Spring spring = (Spring) edge.edges;
                            // Each spring is solved once per frame, from whichever of its bodies
                            // is reached first.
                            if (spring.islandFlag) {
                                continue;
                            }
                            spring.islandFlag = true;
                            Body bodyA = (Body) edge.nodes;
                            // Skips the spring when the opposite body has already been integrated
                            // this frame or is inactive.
                            if (bodyA.islandFlag || !bodyA.active) {
                                continue;
                            }
                            Body bodyB = spring.bodyB;
                            float invMass = spring.invMass = bodyB.invMass;
                            // omega = 2π·frequency, d = 2·m·dampingRatio·omega and k =
                            // m·omega²·dt. With frequency 1, dampingRatio 1, mass 1 and dt 0.016,
                            // this gives d ≈ 12.57, k ≈ 0.632, gamma ≈ 4.74 and beta ≈ 2.99.
                            float omega = spring.frequency * 6.2831855f;
                            float m = bodyB.mass;
                            float d = 2.0f * m * spring.dampingRatio * omega;
                            float k = omega * omega * m * dt;
                            float C = d + k;
                            // Below float epsilon, gamma keeps its value from an earlier frame
                            // rather than dividing by nearly zero.
                            if (C > 1.1920929e-07f) {
                                spring.gamma = 1.0f / (C * dt);
                            }
                            float gamma = spring.gamma;
                            spring.beta = k * gamma;

                            // invert the 2x2 effective mass matrix
                            h_2 mass = spring.mass;
                            Vector ex = (Vector) mass.a_5;
                            float diag = invMass + gamma;
                            ex.x = diag;
                            Vector ey = (Vector) mass.b;
                            ey.y = diag;
                            float eyx = ey.x;
                            float exy = ex.y;
                            float det = diag * diag - eyx * exy;
                            // A zero determinant leaves det at 0, so every inverse entry below
                            // becomes zero and the iterations add no impulse.
                            if (det != 0.0f) {
                                det = 1.0f / det;
                            }
                            float inverse = ex.x = diag * det;
                            float negDet = -det;
                            ey.x = eyx * negDet;
                            ex.y = negDet * exy;
                            ey.y = inverse;

                            // The error is the center's offset from anchor plus target, scaled by
                            // beta; each velocity pass below adds it as a bias.
                            Vector r = spring.positionError;
                            r.set(body.center);
                            r.sub(spring.anchor);
                            r.sub(spring.target);
                            r.mul(spring.beta);
                            Vector velocity = body.linearVelocity;
                            Vector impulse = spring.impulse;
                            // Warm start: the impulse gathered in earlier frames is applied before
                            // iterating.
                            velocity.x = impulse.x * invMass + velocity.x;
                            velocity.y = invMass * impulse.y + velocity.y;

                            // iterate the velocity constraint
                            for (int i = 0; i < 4; i++) {
                                Spring s = (Spring) edge.edges;
                                s.temp.set(s.impulse);
                                Vector q = s.temp;
                                q.mul(s.gamma);
                                q.add(s.positionError);
                                q.add(body.linearVelocity);
                                q.x = -q.x;
                                q.y = -q.y;
                                h_2 sm = s.mass;
                                Vector col1 = (Vector) sm.a_5;
                                float px = col1.x * q.x;
                                Vector col2 = (Vector) sm.b;
                                float qy = q.y;
                                float nx = q.x = col2.x * qy + px;
                                q.y = col2.y * qy + col1.y * nx;
                                s.impulse.add(q);
                                q.mul(s.invMass);
                                velocity.add(q);
                            }
                        }

                        // integrate the position
                        Vector c = body.center;
                        Vector v = body.linearVelocity;
                        // The center moves with the already updated velocity, and position is
                        // derived from center so the two stay localCenter apart.
                        c.x = v.x * dt + c.x;
                        c.y = v.y * dt + c.y;
                        Vector p = body.position;
                        Vector lc = body.localCenter;
                        p.x = c.x - lc.x;
                        p.y = c.y - lc.y;

                        // The flag lets springs reached later from other bodies skip this one.
                        body.islandFlag = true;
                        body.force.setZero();
                    }
                }
            }

            // Values are applied and listeners called before the rest check, so the final frame is
            // still delivered.
            // A copy, as stop() takes a behaviour out of the set.
            for (Behavior anim : manager.runningBehaviors.toArray(new Behavior[0])) {
                if (anim == null) {
                    continue;
                }
                // Converts the integrated body position back to pixel values before the manager
                // applies them.
                anim.updateValues();
                manager.applyValue(anim);

                HashMap<Behavior, UpdateListener> map = manager.updateListeners;
                if (map != null) {
                    UpdateListener updateListener = map.get(anim);
                    if (updateListener != null) {
                        updateListener.onUpdate(anim);
                    }
                }

                if (anim.isAtRest()) {
                    anim.stop();
                }
            }
            // With nothing running, the pending callback is removed and animating cleared, so the
            // next start() reposts; otherwise the next frame is requested.
            if (manager.runningBehaviors.isEmpty()) {
                if (manager.animating) {
                    FrameScheduler managerScheduler = manager.scheduler;
                    if (managerScheduler.scheduled) {
                        managerScheduler.choreographer.removeFrameCallback(managerScheduler.driver);
                        managerScheduler.scheduled = false;
                    }
                    manager.animating = false;
                }
            } else {
                FrameScheduler managerScheduler = manager.scheduler;
                if (!managerScheduler.scheduled && managerScheduler.listener != null) {
                    managerScheduler.choreographer.postFrameCallback(managerScheduler.driver);
                    managerScheduler.scheduled = true;
                }
            }

        }
    }

    public FrameDriver(FrameScheduler scheduler) {
        this.scheduler = scheduler;
    }
}

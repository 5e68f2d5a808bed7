/*
 * Spring's constructor copies target's values and keeps both body references.
 */
package joint;

import geometry.Vector;
import physics.Body;

public final class SpringDef {
    public final Vector target = new Vector();
    public Body bodyA;
    public Body bodyB;
}

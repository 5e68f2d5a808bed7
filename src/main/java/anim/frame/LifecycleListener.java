/*
 * Optional callbacks for when a behavior enters or leaves the running set.
 */
package anim.frame;

public interface LifecycleListener {

    default void onRemoved() {}
    default void onAdded() {}

}

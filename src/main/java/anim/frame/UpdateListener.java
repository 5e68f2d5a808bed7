/*
 * Called for each running behavior after its per-frame value is applied.
 */
package anim.frame;

public interface UpdateListener {
    void onUpdate(Behavior anim);
}

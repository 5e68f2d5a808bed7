/*
 * Holds the Choreographer, the listener and a single frame callback; scheduled prevents posting it
 * twice.
 */
package anim.frame;

import android.view.Choreographer;

public final class FrameScheduler {

    public FrameDriver driver = new FrameDriver(this);

    public boolean scheduled = false;

    public Choreographer choreographer = Choreographer.getInstance();
    public FrameListener listener;

    public interface FrameListener {
    }
}

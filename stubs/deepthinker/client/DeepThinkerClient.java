/* Stand-in for another app's library: the DeepThinker event client SDK (deepthinker.client.DeepThinkerClient): connection state to the other app's service. */
package deepthinker.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import deepthinker.bridge.DeepThinkerBridge;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DeepThinkerClient {
    public static final ReentrantReadWriteLock LOCK = new ReentrantReadWriteLock();
    public volatile DeepThinkerBridge bridge;
    /** 0 idle, 1 connecting, 2 connected. */
    public volatile int connectState;
    public volatile CountDownLatch connectLatch;
    public final ExecutorService executor;
    public final Handler handler;

    public DeepThinkerClient(Context context, ExecutorService executor, Handler handler) {
        this.executor = executor;
        this.handler = handler;
    }

    public boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}

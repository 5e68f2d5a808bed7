/*
 * Returns the bridge held by the scene event's client, connecting first when there is none and
 * blocking for up to about 2 seconds. If no bridge is set, it reads the connect state under the
 * client's shared read lock: state 1 or 2 means a connect is already running, so it waits on that
 * connect's latch; otherwise it starts a ConnectRunnable on the client's executor and waits on a
 * fresh latch. Either way it then returns whatever client.bridge holds, which can still be null
 * after a timeout or failure.
 */
package com.oplus.nas.data.comm;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import deepthinker.bridge.DeepThinkerBridge;
import deepthinker.client.ConnectRunnable;
import deepthinker.client.DeepThinkerClient;
import deepthinker.client.DeepThinkerLog;

public final class DeepThinkerBridgeSupplier implements Supplier {
    public final DataSceneEvent sceneEvent;

    @Override
    public final Object get() {
        NetworkUtils.logDebugWithTag("DataSceneEvent", "IDeepThinkerBridge get");
        DeepThinkerClient client = sceneEvent.serviceClient;
        DeepThinkerLog.log("getDeepThinkerBridge start");
        // The first check is unlocked, so the common case of an existing bridge takes no lock and
        // does not wait.
        if (client.bridge == null) {
            ReentrantReadWriteLock lock = DeepThinkerClient.LOCK;
            boolean connecting;
            boolean bridgeMissing;
            // Both values are read under the same read lock so they form one consistent snapshot.
            lock.readLock().lock();
            try {
                connecting = client.connectState == 2 || client.connectState == 1;
                bridgeMissing = client.bridge == null;
            } finally {
                lock.readLock().unlock();
            }
            // Re-checked under the lock, since another thread may have set the bridge after the
            // unlocked check.
            if (bridgeMissing) {
                if (connecting) {
                    // a connect is already under way, wait for it
                    try {
                        CountDownLatch connectLatch = client.connectLatch;
                        if (connectLatch != null) {
                            // The wait is bounded and its timeout result is ignored; a timeout
                            // falls through to return the current bridge, possibly null.
                            connectLatch.await(2L, TimeUnit.SECONDS);
                        }
                    } catch (Exception e) {
                        DeepThinkerLog.logWithTag("ClientConnection", "tryConnect: " + e);
                    }
                } else {
                    CountDownLatch latch = new CountDownLatch(1);
                    client.executor.execute(new ConnectRunnable(client, latch, 0));
                    // The thread kind is only used in the log line; a main-thread caller still
                    // blocks for up to 2 seconds.
                    boolean onMainThread = client.isMainThread();
                    try {
                        latch.await(2L, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        DeepThinkerLog.logWithThrowable("ClientConnection", "tryConnect: interrupted.", e);
                    }
                    DeepThinkerLog.log("tryConnect: end. On " + (onMainThread ? "Main" : "Async") + " Thread, connect "
                            + (client.connectState == 2 ? "success." : "timeout."));
                }
            }
        }
        // Re-read after any waiting, so a bridge set by the connect is returned.
        DeepThinkerBridge bridge = client.bridge;
        DeepThinkerLog.log("getDeepThinkerBridge end");
        return bridge;
    }

    public DeepThinkerBridgeSupplier(DataSceneEvent dataSceneEvent) {
        this.sceneEvent = dataSceneEvent;
    }
}

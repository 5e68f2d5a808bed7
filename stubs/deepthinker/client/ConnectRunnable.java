/* Stand-in for another app's library: the DeepThinker event client SDK (the connect job): binds to the in-process fake remote and releases the waiter. */
package deepthinker.client;

import deepthinker.bridge.DeepThinkerBridge;

import java.util.concurrent.CountDownLatch;

public class ConnectRunnable implements Runnable {
    private final DeepThinkerClient client;
    private final CountDownLatch latch;

    public ConnectRunnable(DeepThinkerClient client, CountDownLatch latch, int kind) {
        this.client = client;
        this.latch = latch;
    }

    @Override
    public void run() {
        DeepThinkerClient.LOCK.writeLock().lock();
        try {
            client.connectState = 1;
            client.connectLatch = latch;
            client.bridge = new DeepThinkerBridge();
            client.connectState = 2;
        } finally {
            DeepThinkerClient.LOCK.writeLock().unlock();
        }
        latch.countDown();
    }
}

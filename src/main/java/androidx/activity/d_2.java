package androidx.activity;

/**
 * A Runnable posted by several areas: run() does the work that {@code kind} names for the target.
 * Each area writes the kinds it posts.
 */
public final class d_2 implements Runnable {
    public final Object target;
    public final int kind;

    public d_2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 13: {
                // One delay sample: RTTs to the gateway and the game server, and the last latency.
                com.oplus.nas.data.game.GameDelayMonitor monitor = (com.oplus.nas.data.game.GameDelayMonitor) target;
                com.oplus.nas.data.game.GameDelayMonitor.DelayStats stats = new com.oplus.nas.data.game.GameDelayMonitor.DelayStats(
                        monitor.getServerDelay(monitor.gatewayAddress), monitor.getServerDelay(monitor.serverAddress),
                        monitor.latency);
                synchronized (monitor.delayStatsList) {
                    monitor.delayStatsList.add(stats);
                }
                break;
            }
            case 16: { // ScreenStateMonitor's receiver: screen off
                com.oplus.nas.data.virtualdata.comm.ScreenStateMonitor monitor =
                        com.oplus.nas.data.virtualdata.comm.ScreenStateMonitor.getInstance();
                if (monitor.screenOn) {
                    monitor.screenOn = false;
                    synchronized (monitor.listeners) {
                        for (com.oplus.nas.data.virtualdata.comm.ScreenStateMonitor.ScreenStateListener l : monitor.listeners) {
                            l.onScreenOff();
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}

package androidx.activity;

/**
 * A Runnable posted by several areas: run() does the work that {@code kind} names for the target.
 * Each area writes the kinds it posts.
 */
public final class e_2 implements Runnable {
    public final Object target;
    public final int kind;

    public e_2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 13: { // ScreenStateMonitor's receiver: screen on
                com.oplus.nas.data.virtualdata.comm.ScreenStateMonitor monitor =
                        com.oplus.nas.data.virtualdata.comm.ScreenStateMonitor.getInstance();
                if (!monitor.screenOn) {
                    monitor.screenOn = true;
                    synchronized (monitor.listeners) {
                        for (com.oplus.nas.data.virtualdata.comm.ScreenStateMonitor.ScreenStateListener l : monitor.listeners) {
                            l.onScreenOn();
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

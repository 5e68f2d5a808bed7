package tasks;

/**
 * A Runnable posted by several areas: run() does the work that {@code kind} names for the target
 * and its argument. Each area writes the kinds it posts.
 */
public final class DataInitTask implements Runnable {
    public final Object target;
    public final Object arg;
    public final int kind;

    public DataInitTask(Object target, Object arg, int kind) {
        this.target = target;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 4: { // DmtpClientManager's session client: a DMTP message to every listener
                com.oplus.nas.data.virtualdata.comm.DmtpClientManager manager =
                        ((com.oplus.nas.data.virtualdata.comm.DmtpClientManager.DmtpSessionClient) this.target).owner;
                synchronized (manager.listeners) {
                    for (com.oplus.nas.data.virtualdata.comm.DmtpClientManager.DmtpMessageListener l : manager.listeners) {
                        l.onReceive((com.oplus.dmtp.client.DmtpMessageWrap) this.arg);
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}

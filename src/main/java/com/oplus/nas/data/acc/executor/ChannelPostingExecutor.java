/*
 * Runs each task by posting it to an Android Handler chosen by mode, so the task runs on that
 * Handler's looper thread and not on the caller's thread.
 */
package com.oplus.nas.data.acc.executor;

import android.os.Handler;

import com.oplus.nas.data.virtualdata.comm.CellularNetworkMonitor;

import java.util.concurrent.Executor;

public final class ChannelPostingExecutor implements Executor {

    /**
     * Decides how execute reads target: mode 0 expects a Handler and any other mode a
     * CellularNetworkMonitor. A target of the wrong type makes execute throw ClassCastException.
     */
    public final int mode;
    public final Object target;

    public ChannelPostingExecutor(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        int currentMode = this.mode;
        Object obj = this.target;
        // Mode 0 holds a Handler directly; any other mode holds a CellularNetworkMonitor.
        switch (currentMode) {
            case 0:
                ((Handler) obj).post(runnable);
                return;
            default:
                ((CellularNetworkMonitor) obj).handler.post(runnable);
                return;
        }
    }
}

/*
 * Runs each task by posting it to a Handler chosen by mode: either the target itself or the
 * handler field of a WifiStatusUtils target. The task then runs on that looper's thread.
 */
package com.oplus.nas.data.acc.executor;

import android.os.Handler;

import com.oplus.nas.data.virtualdata.comm.WifiStatusUtils;

import java.util.concurrent.Executor;

public final class PostingExecutor implements Executor {

    /**
     * Modes 0 and 1 behave the same. A target whose type does not fit the mode makes execute throw
     * ClassCastException.
     */
    public final int mode;
    public final Object target;

    public PostingExecutor(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        // Modes 0 and 1 hold a Handler directly; any other mode holds a WifiStatusUtils.
        switch (this.mode) {
            case 0:
                ((Handler) this.target).post(runnable);
                return;
            case 1:
                ((Handler) this.target).post(runnable);
                return;
            default:
                ((WifiStatusUtils) this.target).handler.post(runnable);
                return;
        }
    }
}

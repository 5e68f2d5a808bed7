/*
 * A Runnable that chooses one of three actions by type: 0 runs the receive task of a
 * DataScoreConfig$1, 1 finishes setting up an AppStateRecord, and any other value starts video
 * dispatch on a DataScoreService. The target must be of the class that the type casts to.
 */
package com.oplus.nas.data.datascore;

import com.oplus.nas.data.comm.AppForegroundMonitor;
import com.oplus.nas.data.comm.ScreenStateMonitor;

public final class DataScoreTask implements Runnable {
    public final int type;
    public final Object target;

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                DataScoreConfig$1.runReceiveTask((DataScoreConfig$1) this.target);
                return;
            case 1: {
                AppStateRecord record = (AppStateRecord) this.target;
                // The monitor is assigned before the listeners are registered, so callbacks never
                // see it null. config is set last, so until then getAppLatency returns 500.
                record.foregroundAppMonitor = AppForegroundMonitor.getInstance();
                record.foregroundAppMonitor.addAppChangeListener(record.foregroundListener);
                ScreenStateMonitor.getInstance().addScreenListener(record.screenListener);
                record.config = DataScoreConfig.getInstance();
                return;
            }
            default:
                DataScoreService.dispatchStartVideo((DataScoreService) this.target);
                return;
        }
    }

    public DataScoreTask(Object target, int type) {
        this.type = type;
        this.target = target;
    }
}

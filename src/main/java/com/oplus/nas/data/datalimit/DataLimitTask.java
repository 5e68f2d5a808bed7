package com.oplus.nas.data.datalimit;

/**
 * One Runnable serves several call sites, chosen by type. The target must be the class that type
 * expects, or the cast throws. Any other type is treated as a SpeedMonitor.
 */
public final class DataLimitTask implements Runnable {
    public final int type;
    public final Object target;

    public DataLimitTask(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    /**
     * Refreshes the foreground list and top activity, then the scale only; the no-limit and
     * must-limit flags are left as they were. Listeners are called only on a scale change, with
     * true when the new scale is larger.
     */
    private void onTopActivityChange(DataLimitAppManager manager) {
        int lastScaleVal = manager.lastScale;
        manager.foregroundApps = manager.stateTracker.getForegroundApps();
        manager.topActivityName = manager.stateTracker.topActivityName;
        // 更新App的Scale
        manager.updateTopActivityScale();
        if (lastScaleVal != manager.lastScale) {
            boolean changed = manager.lastScale > lastScaleVal;
            for (DataLimitAppManager.AppLimitListener listener : manager.limitListeners) {
                listener.topActivityScaleChange(changed);
            }
        }
    }

    @Override
    public void run() {
        switch (type) {
            case 2:
                onTopActivityChange((DataLimitAppManager) target);
                break;
            default:
                ((SpeedMonitor) target).refreshUidLists();
                break;
        }
    }
}

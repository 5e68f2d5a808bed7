package com.oplus.nas.data.dpi;

import java.util.HashSet;

/**
 * Work DpiManager posts to its handler. Kind 1: the config's DPI apps changed, so their uids are
 * resolved again and sent.
 */
public final class DpiTask implements Runnable {
    public final DpiManager manager;
    public final int kind;

    public DpiTask(DpiManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            HashSet<String> newApps = manager.config.dpiApps;
            if (newApps == null) {
                newApps = new HashSet<>();
            }
            manager.uidMap = manager.resolveUids(manager.dpiApps, newApps);
            manager.dpiApps = new HashSet<>(newApps);
            manager.sendDpiUids(manager.uidMap);
        }
    }
}

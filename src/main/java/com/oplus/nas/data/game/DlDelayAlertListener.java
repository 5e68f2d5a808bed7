/*
 * Logs each DL delay alert value that GameStatsConfig reports, under the GameStatsService tag, and
 * takes no other action.
 */
package com.oplus.nas.data.game;

import com.oplus.nas.data.comm.NetworkUtils;

public final class DlDelayAlertListener implements GameStatsConfig.DlDelayAlertListener {
    @Override
    public final void onDlDelayAlertChanged(int enable) {
        NetworkUtils.logDebugWithTag("GameStatsService", "DL delay alert change to " + enable);
    }
}

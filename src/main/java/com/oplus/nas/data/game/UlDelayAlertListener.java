/*
 * Logs each UL delay alert value that GameStatsConfig reports, under the GameStatsService tag, and
 * takes no other action.
 */
package com.oplus.nas.data.game;

import com.oplus.nas.data.comm.NetworkUtils;

public final class UlDelayAlertListener implements GameStatsConfig.UlDelayAlertListener {
    @Override
    public final void onUlDelayAlertChanged(int enable) {
        NetworkUtils.logDebugWithTag("GameStatsService", "UL delay alert change to " + enable);
    }
}

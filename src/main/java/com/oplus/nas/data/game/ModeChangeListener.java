/*
 * Logs each mode value that GameStatsConfig reports, under the GameStatsService tag, and does
 * nothing else.
 */
package com.oplus.nas.data.game;

import com.oplus.nas.data.comm.NetworkUtils;

public final class ModeChangeListener implements GameStatsConfig.ModeListener {
    @Override
    public final void onModeChanged(int mode) {
        NetworkUtils.logDebugWithTag("GameStatsService", "Mode change to " + mode);
    }
}

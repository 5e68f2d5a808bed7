/*
 * Thin wrapper over the shared DataScoreNetlink instance. It adds or removes a network interface
 * by sending kernel command 4 or 5 with the interface index, and it manages the static listener
 * list that TcpScoreNotifier walks. The constructor creates the shared netlink instance on first
 * use, and later messengers reuse it.
 */
package com.oplus.nas.data.datascore;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.oplus.nas.data.comm.NetworkUtils;

public final class DataScoreMessenger {
    private static final String DATASCORE_MSG_TAG = "DataScoreMsg";
    public DataScoreNetlink scoreService = null;

    public DataScoreMessenger(Looper looper) {
        Log.d(DATASCORE_MSG_TAG, "DataScoreMsg create");
        new Handler(looper);
        // Only the first messenger creates DataScoreNetlink; every later one picks up the same
        // sInstance.
        if (DataScoreNetlink.sInstance == null) {
            DataScoreNetlink.sInstance = new DataScoreNetlink();
        }
        this.scoreService = DataScoreNetlink.sInstance;
        Log.d(DATASCORE_MSG_TAG, "DataScoreMsg end");
    }

    /**
     * An ifIndex of -1 means no interface: nothing is sent and false is returned. Otherwise the
     * result of sendToKernel is returned.
     */
    public final boolean addNetworkLink(int ifIndex) {
        Log.d(DATASCORE_MSG_TAG, "addNetworkLink");
        // The payload is a single int holding the interface index.
        int[] ifIndexMsg = {-1};
        boolean flag = false;
        if (ifIndex != -1) {
            Log.d(DATASCORE_MSG_TAG, "addNetworkLink ifIndex=" + ifIndex);
            ifIndexMsg[0] = ifIndex;
            flag = this.scoreService.sendToKernel((short) 4, ifIndexMsg);
        }
        return flag;
    }

    public final boolean delNetworkLink(int ifIndex) {
        Log.d(DATASCORE_MSG_TAG, "delNetworkLink");
        int[] ifIndexMsg = {-1};
        boolean flag = false;
        if (ifIndex != -1) {
            Log.d(DATASCORE_MSG_TAG, "delNetworkLink ifIndex=" + ifIndex);
            ifIndexMsg[0] = ifIndex;
            flag = this.scoreService.sendToKernel((short) 5, ifIndexMsg);
        }
        return flag;
    }

    public final void registerUpdate(DataScoreNetlink.NetScoreListener listener) {
        Log.d(DATASCORE_MSG_TAG, "registerUpdate");
        NetworkUtils.logInfoWithTag("DataScoreUtil", "registerUpdate");
        // Duplicates are skipped, so each listener gets one onTcpScoreChange call per
        // notification.
        if (!DataScoreNetlink.mListeners.contains(listener)) {
            DataScoreNetlink.mListeners.add(listener);
        }
    }

    public final void unregisterUpdate(DataScoreNetlink.NetScoreListener listener) {
        Log.d(DATASCORE_MSG_TAG, "unregisterUpdate");
        NetworkUtils.logInfoWithTag("DataScoreUtil", "unregisterUpdate");
        // Removing a listener that was never registered has no effect.
        DataScoreNetlink.mListeners.remove(listener);
    }
}

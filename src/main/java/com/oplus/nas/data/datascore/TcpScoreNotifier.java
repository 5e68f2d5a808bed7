/*
 * A Runnable that captures one TCP score, RTT and retransmission triple at construction and
 * delivers it to every NetScoreListener in the static DataScoreNetlink.mListeners when run. Even a
 * queued run therefore reports the snapshot taken when the task was created.
 */
package com.oplus.nas.data.datascore;

import com.oplus.nas.data.comm.NetworkUtils;

import java.util.Iterator;

public final class TcpScoreNotifier implements Runnable {
    public final int tcpScore;
    public final int tcpRtt;
    public final int tcpRetrans;

    public TcpScoreNotifier(int score, int rtt, int retrans) {
        this.tcpScore = score;
        this.tcpRtt = rtt;
        this.tcpRetrans = retrans;
    }

    @Override
    public final void run() {
        int score = this.tcpScore;
        int rtt = this.tcpRtt;
        int retrans = this.tcpRetrans;
        // Listeners are called in list order while the mListeners monitor is held.
        synchronized (DataScoreNetlink.mListeners) {
            NetworkUtils.logDebugWithTag("DataScoreUtil", "notifyTcpScoreChange tcpScoreChange mUpdateList.size()=" + DataScoreNetlink.mListeners.size());
            // A slow listener holds up the listeners after it, and any other code that
            // synchronizes on the list.
            Iterator it = DataScoreNetlink.mListeners.iterator();
            while (it.hasNext()) {
                ((DataScoreNetlink.NetScoreListener) it.next()).onTcpScoreChange(score, rtt, retrans);
            }
        }
    }
}

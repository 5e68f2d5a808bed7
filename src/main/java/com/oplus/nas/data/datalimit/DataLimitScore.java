/*
 * Tracks a quality score per network id, reported through a callback registered with
 * OplusNetworkStackManager, and forwards each report to the listeners in scoreChangeListeners.
 * Each report stores the new score in scores, copies the score it replaces into previousScores and
 * currentScore, then calls every listener with both values. isScoreLow reads the same map to test
 * a network against the fixed cut-off of 60.
 */
package com.oplus.nas.data.datalimit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.oplus.nas.data.comm.NetworkUtils;
import com.oplus.network.OplusNetworkStackManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class DataLimitScore {
    public Context context;
    public ArrayList<IScoreChange> scoreChangeListeners = new ArrayList<>();
    /**
     * Holds the prior score of the network in the latest report, or -1 when that network had none
     * yet.
     */
    public int currentScore = -1;
    public HashMap<Integer, Integer> scores = new HashMap<>();
    public HashMap<Integer, Integer> previousScores = new HashMap<>();
    public OplusNetworkStackManager.INetworkScoreCallback scoreCallback = new OplusNetworkStackManager.INetworkScoreCallback() {

        @Override // com.oplus.network.OplusNetworkStackManager.INetworkScoreCallback
        public void onNetworkQualityChange(int networkId, int errorcode, int score, boolean isBetter, int numDetected, int numAutoDetected) {
            NetworkUtils.logDebugWithTag("DataLimitScore", "onNetworkQualityChange getscore = " + score + ", better = " + isBetter);
            // The score being replaced is copied into currentScore before the new one is stored.
            // On a network's first report, currentScore is set to -1.
            if (DataLimitScore.this.scores.size() > 0 && DataLimitScore.this.scores.containsKey(Integer.valueOf(networkId))) {
                DataLimitScore dataLimitScore = DataLimitScore.this;
                dataLimitScore.currentScore = dataLimitScore.scores.get(Integer.valueOf(networkId)).intValue();
                DataLimitScore.this.previousScores.put(Integer.valueOf(networkId), Integer.valueOf(DataLimitScore.this.currentScore));
            } else {
                DataLimitScore.this.currentScore = -1;
            }
            DataLimitScore.this.scores.put(Integer.valueOf(networkId), Integer.valueOf(score));
            // An exception from one listener skips the remaining listeners for this report and is
            // logged.
            try {
                synchronized (DataLimitScore.this.scoreChangeListeners) {
                    Iterator<IScoreChange> it = DataLimitScore.this.scoreChangeListeners.iterator();
                    while (it.hasNext()) {
                        it.next().onScoreChange(networkId, score, DataLimitScore.this.currentScore, isBetter);
                    }
                }
            } catch (Exception e) {
                NetworkUtils.logErrorWithTag("DataLimitScore", "onNetworkQualityChange Exception = " + e);
            }
        }
    };

    public interface IScoreChange {
        void onScoreChange(int networkId, int score, int lastScore, boolean isBetter);
    }

    public DataLimitScore(Context context, Looper looper) {
        NetworkUtils.logDebugWithTag("DataLimitScore", "DataLimitScore start");
        this.context = context;
        new Handler(looper);
        if (OplusNetworkStackManager.getInstance(this.context) != null) {
            OplusNetworkStackManager.registerTcpCallback(this.scoreCallback);
        }
        NetworkUtils.logDebugWithTag("DataLimitScore", "DataLimitScore end");
    }

    /**
     * Strict comparison: 59 is below the cut-off, 60 is not.
     */
    public final boolean isScoreBelowThreshold(int score) {
        return score < 60;
    }

    /**
     * False for a network with no recorded score; e.g. a netId with score 45 gives true, an
     * unknown netId gives false.
     */
    public final boolean isScoreLow(int netId) {
        return this.scores.size() > 0 && this.scores.containsKey(Integer.valueOf(netId)) && this.scores.get(Integer.valueOf(netId)).intValue() < 60;
    }
}

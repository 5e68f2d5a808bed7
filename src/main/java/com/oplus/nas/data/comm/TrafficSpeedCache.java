/*
 * Caches traffic speeds for each uid and interface, and splits them into foreground and background
 * totals for one network type. After start, a message with what 1 refreshes the cache and reposts
 * itself every 2000 ms. refreshSpeeds builds a new map and then swaps it into the volatile speeds
 * field, so computeSpeeds sees either the whole old map or the whole new one.
 */
package com.oplus.nas.data.comm;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.oplus.network.OplusTrafficStats;
import com.oplus.network.stats.IfaceSpeedsValue;
import com.oplus.network.stats.IfaceSpeedsValueTotal;
import com.oplus.network.stats.SpeedsValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

import scheduler.LoopScheduler;

public final class TrafficSpeedCache {
    public static TrafficSpeedCache instance;
    /**
     * Stays null until the first successful refresh. In each key, the second value is matched
     * against an interface index.
     */
    public volatile HashMap<Pair<Integer, Integer>, SpeedsValue> speeds = null;

    public TrafficSpeedCache() {
        new HashSet<>();
    }

    public final class RefreshHandler extends Handler {
        public RefreshHandler(Looper looper) {
            super(looper);
        }

        @Override // android.os.Handler
        public final void handleMessage(Message message) {
            if (message.what == 1) {
                TrafficSpeedCache.this.refreshSpeeds();
                Objects.requireNonNull(LoopScheduler.getInstance());
                // Every run schedules the next one, and each call to start creates its own loop,
                // so calling start twice runs two loops.
                sendEmptyMessageDelayed(1, 2000);
            }
        }
    }

    /** Starts the 2 s refresh loop on looper. */
    public void start(Looper looper) {
        new RefreshHandler(looper).sendEmptyMessage(1);
    }

    public static TrafficSpeedCache getInstance() {
        synchronized (TrafficSpeedCache.class) {
            if (instance == null) {
                instance = new TrafficSpeedCache();
            }
            return instance;
        }
    }

    public static void putSpeeds(HashMap hashMap, Pair pair, IfaceSpeedsValue ifaceSpeedsValue) {
        SpeedsValue speedsValue = new SpeedsValue(((Integer) pair.first).intValue(), ((Integer) pair.second).intValue(), ifaceSpeedsValue.mRxSpeed, ifaceSpeedsValue.mTxSpeed);
        hashMap.put(pair, speedsValue);
    }

    public void refreshSpeeds() {
        try {
            Objects.requireNonNull(LoopScheduler.getInstance());
            // A null result or a null map leaves the old cache in place, and so does an exception,
            // which is only printed.
            IfaceSpeedsValueTotal uidSpeedsTotal = OplusTrafficStats.getUidSpeedsTotal(2000);
            if (uidSpeedsTotal != null && uidSpeedsTotal.mSpeedsMap != null) {
                NetworkUtils.logDebugWithTag("DataBwStats", "ifaceSpeed: " + uidSpeedsTotal);
                HashMap<Pair<Integer, Integer>, SpeedsValue> hashMap = new HashMap<>();
                // Fills a new map first, so readers never see a half-filled cache.
                uidSpeedsTotal.mSpeedsMap.forEach(new SpeedsAccumulator(hashMap, 0));
                this.speeds = hashMap;
                return;
            }
            NetworkUtils.logErrorWithTag("DataBwStats", "get iface stats failed!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the foreground total first and the background total second, as rx/tx sums for the
     * interface index of type; with no cache yet, both are zero. For example, 100 rx from a
     * foreground uid and 40 rx from a background uid on that interface give 100 and 40.
     */
    public Pair<IfaceSpeedsValue, IfaceSpeedsValue> computeSpeeds(int type) {
        IfaceSpeedsValue ifaceSpeedsValue = new IfaceSpeedsValue(0L, 0L);
        IfaceSpeedsValue ifaceSpeedsValue2 = new IfaceSpeedsValue(0L, 0L);
        HashMap<Pair<Integer, Integer>, SpeedsValue> hashMap = this.speeds;
        if (hashMap != null) {
            int ifaceId = DataNetworkManager.getInstance().getInterfaceIndex(type);
            // Sum the speeds on the matching iface, split by whether the uid is in the foreground.
            hashMap.forEach((pair, speedsValue) -> {
                if (((Integer) pair.second).intValue() == ifaceId) {
                    if (AppForegroundMonitor.getInstance().isForegroundUid(speedsValue.mUid)) {
                        ifaceSpeedsValue.mRxSpeed += speedsValue.mRxSpeed;
                        ifaceSpeedsValue.mTxSpeed += speedsValue.mTxSpeed;
                    } else {
                        ifaceSpeedsValue2.mRxSpeed += speedsValue.mRxSpeed;
                        ifaceSpeedsValue2.mTxSpeed += speedsValue.mTxSpeed;
                    }
                }
            });
        }
        return new Pair<>(ifaceSpeedsValue, ifaceSpeedsValue2);
    }
}

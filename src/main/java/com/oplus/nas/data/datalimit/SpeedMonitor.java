/*
 * Keeps a regularly refreshed snapshot of per-key network speeds and tells registered listeners
 * when it moves past the rx/tx thresholds. The snapshot is built from netlink per-uid and DPI
 * stream speed replies plus socket speed totals. A handler loop on the given looper calls
 * updateSpeeds every 2000 ms once the update message is first sent. getIfaceSpeeds also refreshes
 * the snapshot itself when it is over 1000 ms old. refreshUidLists rebuilds the blocked, unlisted
 * and DPI uid sets from the config, and those sets decide which uids each update asks for and
 * keeps.
 */
package com.oplus.nas.data.datalimit;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Pair;

import com.oplus.nas.data.comm.AppForegroundMonitor;
import com.oplus.nas.data.comm.DataNetworkManager;
import com.oplus.nas.data.comm.NetworkUtils;
import com.oplus.nas.data.dpi.DpiManager;
import com.oplus.netlink.proto.OplusNetlinkMsgProto;
import com.oplus.network.OplusTrafficStats;
import com.oplus.network.stats.IfaceSpeedsValue;
import com.oplus.network.stats.SpeedKey;
import com.oplus.network.stats.SpeedsValue;
import com.oplus.network.stats.SpeedsValueTotal;
import com.oplus.network.utils.Ref;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import netlink.NetlinkManager;
import scheduler.LoopScheduler;

public final class SpeedMonitor {

    private static final String TAG = "DataLimitSpeed";

    public static final Integer SYSTEM_UID = 1000;

    /**
     * Runs on the constructor's looper; each MESSAGE_UPDATE_FORCE refreshes with notification and
     * queues the next one 2000 ms later, so one sent message keeps the loop going while the looper
     * runs and nothing removes it.
     */
    public final class SpeedHandler extends Handler {
        public SpeedHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE_FORCE:
                    updateSpeeds(true);
                    Objects.requireNonNull(LoopScheduler.getInstance());
                    sendEmptyMessageDelayed(
                                            MESSAGE_UPDATE_FORCE,
                                            2000);
                    break;
            }
        }
    }

    public DataLimitConfig config;

    public NetlinkManager netlinkClient;
    public AppForegroundMonitor uidManager;

    public DpiManager dpiManager;

    /**
     * Uids whose interfaces updateSpeeds queries; each is mapped to an interface index, and uids
     * that map to -1 are dropped.
     */
    public HashSet<Integer> pendingUids = new HashSet<>();
    /**
     * Passed unchanged to OplusTrafficStats.getSocketSpeedsTotal on each update.
     */
    public long[] sockets;

    public interface SpeedChangeListener {
        void bwChange(HashMap<SpeedKey, SpeedsValue> oldSpeed,
            HashMap<SpeedKey, SpeedsValue> newSpeed);
    }
    /**
     * Iterated under its own lock when notifying, so code that adds or removes listeners should
     * hold the same lock.
     */
    public final HashSet<SpeedChangeListener> listeners = new HashSet<>();

    /**
     * Posts a task to the handler thread, then copies config.extraEnabled into featureEnabled on
     * the calling thread, so updateSpeeds picks its mode from the new value on its next run.
     */
    public final DataLimitConfig.IConfigChange configChangeListener =
        new DataLimitConfig.IConfigChange() {
            @Override
            public void featureParamChange() {
                handler.post(
                         new DataLimitTask(
                              SpeedMonitor.this, 4));
                featureEnabled = config.extraEnabled;
            }
        };
    /**
     * Forwards each package event to the handler thread as a task, so it is handled on the same
     * thread as the update loop.
     */
    public final AppForegroundMonitor.AppEventListener uidChangeListener =
        new AppForegroundMonitor.AppEventListener() {
            @Override
            public void onPackageEvent(String pkgName, String action, int uid) {
                handler.post(
                         new PackageChangeTask(
                             SpeedMonitor.this, pkgName, action, uid));
            }
        };

    static final int MESSAGE_UPDATE_FORCE = 1;

    public SpeedHandler handler;
    /**
     * Null until the first updateSpeeds finishes; each update replaces it with a new map rather
     * than editing it, so a reader holding the old reference keeps a stable map.
     */
    public HashMap<SpeedKey, SpeedsValue> speedsMap = null;

    /**
     * Rebuilt by refreshUidLists: unlistedUids and dpiUids are the uid lists sent with DPI stream
     * requests in the two update modes, and uids in blockedUids are dropped from results by the
     * put helpers.
     */
    public HashSet<Integer> unlistedUids = new HashSet<>();
    public HashSet<Integer> dpiUids = new HashSet<>();
    public HashSet<Integer> blockedUids = new HashSet<>();
    public HashMap<String, Integer> nameToIfindex = new HashMap<String, Integer>();
    public HashMap<Long, String> dpiIdNames = new HashMap<Long, String>();

    /**
     * Taken at the start of updateSpeeds, not the end, so getIfaceSpeeds measures age from when
     * the last fetch began.
     */
    public long lastUpdateTime = 0;
    /**
     * An rx or tx difference strictly larger than these counts as a change, so 0 makes any
     * difference count.
     */
    public long rxThreshold = 0;
    public long txThreshold = 0;
    /**
     * Sent as the speed size in every netlink request and in the socket speed query.
     */
    public int speedSize = 0;
    public boolean featureEnabled = false;

    /**
     * Builds a fresh snapshot, swaps it in, and when notifyMonitor is true compares it with the
     * previous one. Being synchronized, it cannot overlap refreshUidLists, so the uid sets stay
     * fixed for one pass, and a caller of getIfaceSpeeds may block behind the handler loop.
     */
    public synchronized void updateSpeeds(boolean notifyMonitor) {
        NetworkUtils.logDebugWithTag(TAG, "updateSpeedLoop " + notifyMonitor);
        long updateTime = SystemClock.elapsedRealtime();
        HashMap<SpeedKey, SpeedsValue> newSpeedsMap = new HashMap<SpeedKey, SpeedsValue>();
        HashMap<SpeedKey, SpeedsValue> oldSpeedsMap = speedsMap;
        boolean speedChanged = false;

        HashSet<Integer> ifindexSets = new HashSet<Integer>();
        // Several uids on one interface yield one index, since the set drops duplicates.
        for (int uid : pendingUids) {
            int ifindex = DataNetworkManager.getInstance().getInterfaceIndex(uid);
            if (ifindex != -1) {
                ifindexSets.add(ifindex);
            }
        }
        // Fallback mode: when the feature is off or DPI matching for all uids is not enabled, DPI
        // stream speeds are asked only for unlistedUids and the rest comes from socket speeds;
        // otherwise per-uid and DPI stream speeds for dpiUids both come from netlink.
        if (!featureEnabled || !dpiManager.matchAllUidEnable) {
            if (netlinkClient.isConnected()) {
                // Each netlink request can wait up to 100 ms for its reply.
                HashMap<SpeedKey, SpeedsValue> streamSpeed =
                    requestDpiStreamSpeeds(ifindexSets, unlistedUids, speedSize);
                NetworkUtils.logDebugWithTag(TAG, "get dpi speed " + streamSpeed);
                if (streamSpeed != null) {
                    newSpeedsMap.putAll(streamSpeed);
                }
            }
            Objects.requireNonNull(LoopScheduler.getInstance());
            SpeedsValueTotal ssTotal =
                OplusTrafficStats.getSocketSpeedsTotal(
                    2000, speedSize, sockets);
            // If the total or its map is null, the snapshot keeps only the DPI entries fetched
            // above, if any.
            if (ssTotal != null && ssTotal.mSpeedsMap != null) {
                NetworkUtils.logDebugWithTag(
                    TAG, "get socket speed!" + ssTotal.mSpeedsMap);

                if (netlinkClient.isConnected()) {
                    ssTotal.mSpeedsMap.forEach(
                             new SpeedEntryConsumer(
                                 this, newSpeedsMap, 1));

                } else {
                    ssTotal.mSpeedsMap.forEach(
                             new SpeedStatsConsumer(
                                 this, newSpeedsMap, 2));
                }
            } else {
                NetworkUtils.logError("get socket speed failed");
            }
        } else {
            // When netlink is down, or pendingUids yield no interface, the new snapshot is empty,
            // so any key in the old snapshot counts as removed in the comparison below.
            if (netlinkClient.isConnected()) {
                HashMap<SpeedKey, SpeedsValue> uidSpeed =
                    requestUidSpeeds(ifindexSets, speedSize);
                HashMap<SpeedKey, SpeedsValue> streamSpeed =
                    requestDpiStreamSpeeds(ifindexSets, dpiUids, speedSize);
                if (uidSpeed != null) {
                    uidSpeed.forEach(
                             new SpeedEntryConsumer(
                                 this, newSpeedsMap, 0));
                }
                if (streamSpeed != null) {
                    streamSpeed.forEach(
                             new SpeedStatsConsumer(
                                 this, newSpeedsMap, 1));
                }
            }
        }
        lastUpdateTime = updateTime;
        speedsMap = newSpeedsMap;
        NetworkUtils.logDebugWithTag(TAG, "get total speed!" + this.speedsMap);
        // A change is any key new since the last snapshot, any key gone from it, or any rx/tx
        // difference above its threshold. E.g. rx 100 to 350 with rxThreshold 200 differs by 250
        // and counts; rx 100 to 250 does not. On the first run oldSpeedsMap is null, so nothing is
        // reported and listeners never receive a null old map.
        if (notifyMonitor) {
            if (oldSpeedsMap != null) {
                for (Map.Entry<SpeedKey, SpeedsValue> entry : newSpeedsMap.entrySet()) {
                    if (!oldSpeedsMap.containsKey(entry.getKey())) {
                        speedChanged = true;
                        break;
                    }
                    SpeedsValue oldSpeed = oldSpeedsMap.get(entry.getKey());
                    if (Math.abs(oldSpeed.mRxSpeed - entry.getValue().mRxSpeed) > this.rxThreshold
                        || Math.abs(oldSpeed.mTxSpeed - entry.getValue().mTxSpeed)
                        > this.txThreshold) {
                        speedChanged = true;
                        break;
                    }
                }
                // Reached only when every new key already existed within threshold; a dropped old
                // key is then the remaining kind of change.
                if (!speedChanged) {
                    for (Map.Entry<SpeedKey, SpeedsValue> entry : oldSpeedsMap.entrySet()) {
                        if (!newSpeedsMap.containsKey(entry.getKey())) {
                            speedChanged = true;
                            break;
                        }
                    }
                }
            }
            if (speedChanged) {
                synchronized (listeners) {
                    for (SpeedChangeListener listener : listeners) {
                        listener.bwChange(oldSpeedsMap, newSpeedsMap);
                    }
                }
            }
        }
    }

    /**
     * Adds one snapshot entry to the sums for ifindex; entries on other interfaces are ignored. An
     * entry whose key.value is a known DPI id whose app name is not in fgApps counts as background
     * and goes to total and allSpeeds. Otherwise a foreground uid goes only to speedsDpi and stays
     * out of allSpeeds, and any other uid goes to total and allSpeeds. E.g. a foreground uid at rx
     * 500 raises speedsDpi.mRxSpeed by 500 and leaves total unchanged.
     */
    private void accumulateSpeed(int ifindex, IfaceSpeedsValue total,
            HashMap<SpeedKey, SpeedsValue> allSpeeds, IfaceSpeedsValue speedsDpi, SpeedKey key,
            SpeedsValue value) {
        if (value.mIfindex == ifindex) {
            boolean dpiAppInBg;
            // fgApps is read under its own lock so both lookups see one state.
            synchronized (uidManager.fgApps) {
                dpiAppInBg = dpiIdNames.containsKey(key.value)
                    && !uidManager.fgApps.containsKey(dpiIdNames.get(key.value));
            }
            if (dpiAppInBg) {
                total.mRxSpeed += value.mRxSpeed;
                total.mTxSpeed += value.mTxSpeed;
                allSpeeds.put(key, value);
            } else {
                if (uidManager.isForegroundUid(value.mUid)) {
                    speedsDpi.mRxSpeed += value.mRxSpeed;
                    speedsDpi.mTxSpeed += value.mTxSpeed;
                } else {
                    total.mRxSpeed += value.mRxSpeed;
                    total.mTxSpeed += value.mTxSpeed;
                    allSpeeds.put(key, value);
                }
            }
        }
    }

    /**
     * Keeps the entry under its given key unless its uid is in blockedUids.
     */
    private void putIfNotBlockedKey(HashMap<SpeedKey, SpeedsValue> map,
            SpeedKey key, SpeedsValue value) {
        if (!blockedUids.contains(value.mUid)) {
            map.put(key, value);
        }
    }

    private void putIfNotBlocked(HashMap<SpeedKey, SpeedsValue> map,
            SpeedKey key, SpeedsValue value) {
        if (!blockedUids.contains(value.mUid)) {
            map.put(key, value);
        }
    }

    /**
     * Rewraps the socket key as a type-5 SpeedKey on the value's interface, dropping uids in
     * blockedUids or unlistedUids; unlistedUids are the uids whose DPI stream speeds the fallback
     * mode fetches.
     */
    private void putSocketIfAllowed(HashMap<SpeedKey, SpeedsValue> map,
            Long key, SpeedsValue value) {
        if (!blockedUids.contains(value.mUid)
            && !unlistedUids.contains(value.mUid)) {
            map.put(new SpeedKey(5, value.mIfindex, key), value);
        }
    }

    /**
     * Same type-5 rewrap, dropping only blocked uids.
     */
    private void putSocketIfNotBlocked(HashMap<SpeedKey, SpeedsValue> map,
            Long key, SpeedsValue value) {
        if (!blockedUids.contains(value.mUid)) {
            map.put(new SpeedKey(5, value.mIfindex, key), value);
        }
    }

    // Entry points used by the forEach consumers.
    public static void addIfNotBlockedKey(SpeedMonitor monitor, HashMap<SpeedKey, SpeedsValue> map,
            SpeedKey key, SpeedsValue value) {
        monitor.putIfNotBlockedKey(map, key, value);
    }

    public static void addSocketIfAllowed(SpeedMonitor monitor, HashMap<SpeedKey, SpeedsValue> map,
            Long key, SpeedsValue value) {
        monitor.putSocketIfAllowed(map, key, value);
    }

    public static void addSocketIfNotBlocked(SpeedMonitor monitor, HashMap<SpeedKey, SpeedsValue> map,
            Long key, SpeedsValue value) {
        monitor.putSocketIfNotBlocked(map, key, value);
    }

    public static void addIfNotBlocked(SpeedMonitor monitor, HashMap<SpeedKey, SpeedsValue> map,
            SpeedKey key, SpeedsValue value) {
        monitor.putIfNotBlocked(map, key, value);
    }

    /**
     * Binds the handler to lp and takes the shared netlink, foreground-app and DPI managers; the
     * handler is created before the post, so the posted task runs on lp's thread.
     */
    public SpeedMonitor(Looper lp, DataLimitConfig cfg) {
        this.config = cfg;
        this.netlinkClient = NetlinkManager.getInstance();
        this.uidManager = AppForegroundMonitor.getInstance();
        this.dpiManager = DpiManager.getInstance();
        this.handler = new SpeedHandler(lp);

        handler.post(
                     new androidx.activity.d_2(
                          this, 9));
    }

    /**
     * Asks netlink for per-uid speeds on the given interfaces and blocks up to 100 ms for the
     * reply. Returns null when ifindexSets is empty or the send fails; otherwise returns whatever
     * the reply handler stored in retRef.element, which keeps its initial value if no reply came
     * in time.
     */
    @SuppressWarnings("unchecked")
    public HashMap<SpeedKey, SpeedsValue> requestUidSpeeds(
            HashSet<Integer> ifindexSets,
            int updateCount) {
        if (ifindexSets.isEmpty()) {
            return null;
        }
        OplusNetlinkMsgProto.RequestGetAllUidSpeed.Builder requestGetAllUidSpeedBuilder =
                OplusNetlinkMsgProto.RequestGetAllUidSpeed.newBuilder();
        requestGetAllUidSpeedBuilder.addAllIfidx(ifindexSets);
        requestGetAllUidSpeedBuilder.setSpeedSize(updateCount);
        OplusNetlinkMsgProto.RequestMessage.Builder requestOp =
                OplusNetlinkMsgProto.RequestMessage.newBuilder();
        requestOp.setRequestGetAllUidSpeed(requestGetAllUidSpeedBuilder);
        Ref.ObjectRef retRef =
                new Ref.ObjectRef();
        if (netlinkClient.sendRequest(
                13,
                requestOp,
                retRef,
                new GameLatencyMonitor(
                        this, 1))) {
            // update is checked under the same lock the reply handler takes to set it, so a reply
            // that lands before wait is not missed; an interrupt falls through and returns the
            // current element.
            synchronized (retRef) {
                if (retRef.update == false) {
                    try {
                        retRef.wait(100);
                    } catch (InterruptedException e) {
                        NetworkUtils.logErrorWithTag(
                            TAG, "interrupted! " + e.getMessage());
                    }
                }
                return (HashMap<SpeedKey, SpeedsValue>) retRef.element;
            }
        }
        return null;
    }

    /**
     * Turns a DPI stream speed reply into a map keyed by (level type, interface, DPI id). Unknown
     * levels map to type 0, and of items with the same key the last one is kept. On a bad return
     * code or wrong response case the map stays null. The holder is marked updated and notified on
     * every path that does not throw, so the waiting request wakes at once; if an exception is
     * thrown first, the waiter runs out its 100 ms.
     */
    public void onDpiSpeedResponse(final NetlinkManager.ResponseResult result) {
        try {
            OplusNetlinkMsgProto.ResponseMessage res = result.response;
            Ref.ObjectRef retRef = (Ref.ObjectRef) result.data;
            HashMap<SpeedKey, SpeedsValue> streamSpeeds = null;

            if (res.getHeader().getRetCode() == 0) {
                if (res.getResponseDataCase()
                        !=
                            OplusNetlinkMsgProto.ResponseMessage.ResponseDataCase.RSPGETDPISTREAMSPEED) {
                    NetworkUtils.logErrorWithTag(TAG, "getResponseDataCase value failed!");
                } else {
                    streamSpeeds = new HashMap<SpeedKey, SpeedsValue>();
                    for (OplusNetlinkMsgProto.DpiSpeedItem item :
                            res.getRspGetDpiStreamSpeed().getStreamUidSpeedList()) {
                        SpeedsValue speed =
                            new SpeedsValue(item.getUid(), item.getIfidx(),
                                item.getRxSpeed(),
                                item.getTxSpeed());
                        int type;
                        switch (item.getType()) {
                        case DPI_LEVEL_UID:
                            type = 1;
                            break;
                        case DPI_LEVEL_APP:
                            type = 2;
                            break;
                        case DPI_LEVEL_FUNC:
                            type = 3;
                            break;
                        case DPI_LEVEL_STREAM:
                            type = 4;
                            break;
                        default:
                            type = 0;
                            break;
                        }
                        SpeedKey key =
                            new SpeedKey(
                                type,
                                item.getIfidx(),
                                item.getDpiId());
                        streamSpeeds.put(key, speed);
                    }
                }
            } else {
                NetworkUtils.logErrorWithTag(TAG,
                    "getDpiSpeedDone get failed! " + res.getHeader().getRetCode());
            }
            synchronized (retRef) {
                retRef.update = true;
                retRef.element = streamSpeeds;
                retRef.notifyAll();
            }
            NetworkUtils.logDebugWithTag(TAG, "get_dpi_speed_done result:" + retRef);
        } catch (Exception e) {
            NetworkUtils.logErrorWithTag(TAG, "get_dpi_speed_done failed! " + e.getMessage());
        }
    }

    /**
     * Same request-and-wait pattern as requestUidSpeeds, asking DPI stream speeds for the given
     * uids on the given interfaces. Returns null without sending when the uid set is null or empty
     * or ifindexSets is empty; updateSpeeds passes unlistedUids or dpiUids as the uid set.
     */
    @SuppressWarnings("unchecked")
    public HashMap<SpeedKey, SpeedsValue> requestDpiStreamSpeeds(
            HashSet<Integer> ifindexSets, HashSet<Integer> blockedUids,
            int updateCount) {
        if (blockedUids == null || blockedUids.isEmpty() || ifindexSets.isEmpty()) {
            return null;
        }

        OplusNetlinkMsgProto.RequestGetDpiStreamSpeed.Builder requestGetDpiStreamSpeed =
            OplusNetlinkMsgProto.RequestGetDpiStreamSpeed.newBuilder();
        requestGetDpiStreamSpeed.addAllIfidx(ifindexSets);
        requestGetDpiStreamSpeed.addAllUid(blockedUids);
        requestGetDpiStreamSpeed.setSpeedSize(updateCount);
        OplusNetlinkMsgProto.RequestMessage.Builder requestOp =
            OplusNetlinkMsgProto.RequestMessage.newBuilder();
        requestOp.setRequestGetDpiStreamSpeed(requestGetDpiStreamSpeed);

        Ref.ObjectRef retRef =
            new Ref.ObjectRef();
        if (netlinkClient.sendRequest(
                12, requestOp, retRef,
                new KeyCountConsumer(
                    this, 1))) {

            synchronized (retRef) {
                if (retRef.update == false) {
                    try {
                        retRef.wait(100);
                    } catch (InterruptedException e) {
                        NetworkUtils.logErrorWithTag(
                            TAG, "interrupted! " + e.getMessage());
                    }
                }
                return (HashMap<SpeedKey, SpeedsValue>) retRef.element;
            }
        }
        return null;
    }

    /**
     * Returns ((foreground speed, other speed), non-foreground entries) for one interface, summed
     * by accumulateSpeed over the snapshot. Not synchronized: speedsMap is read once into a local,
     * so a swap by a concurrent update cannot change the map being walked.
     */
    public Pair<Pair<IfaceSpeedsValue, IfaceSpeedsValue>, HashMap<SpeedKey, SpeedsValue>> getIfaceSpeeds(
            int ifindex) {
        IfaceSpeedsValue speedsDpi = new IfaceSpeedsValue(0, 0);
        IfaceSpeedsValue total = new IfaceSpeedsValue(0, 0);

        long time = SystemClock.elapsedRealtime();
        // If the cached snapshot is older than 1000 ms, it is refreshed on the caller's thread
        // and listeners are notified of any change. This can block for up to two 100 ms netlink
        // waits.
        if (time - lastUpdateTime > 1000) {
            updateSpeeds(true);
        }
        HashMap<SpeedKey, SpeedsValue> curSpeedsMap = speedsMap;
        HashMap<SpeedKey, SpeedsValue> allSpeeds =
                new HashMap<SpeedKey, SpeedsValue>();
        if (curSpeedsMap != null) {
            curSpeedsMap.forEach(
                     (key, value) -> accumulateSpeed(ifindex, total,
                         allSpeeds, speedsDpi, key, value));
        }
        return new Pair<>(new Pair<IfaceSpeedsValue, IfaceSpeedsValue>(speedsDpi, total),
            allSpeeds);
    }

    /**
     * Rebuilds blockedUids, unlistedUids and dpiUids from the config's package lists; packages
     * with no uid (-1) are skipped. A package in both lists ends up only in blockedUids.
     * getSpeedWhiteApps must not return null, while a null dpiSpeedApps is treated as empty.
     */
    public synchronized void refreshUidLists() {
        HashSet<String> unlistedPackages = config.dpiSpeedApps;
        if (unlistedPackages == null) {
            unlistedPackages = new HashSet<>();
        }
        HashSet<String> blocksPackages = config.getSpeedWhiteApps();

        int uid;
        blockedUids.clear();
        unlistedUids.clear();
        dpiUids.clear();
        // SYSTEM_UID (1000) is always in dpiUids, so the DPI stream request in the full mode is
        // never skipped for an empty uid set.
        dpiUids.add(SYSTEM_UID);
        for (String pkg : unlistedPackages) {
            uid = uidManager.getUidByPackage(pkg);
            if (uid != -1) {
                // nameToIfindex gets each package's uid and is not cleared here, so entries from
                // earlier calls stay.
                nameToIfindex.put(pkg, uid);
            }
        }
        for (String pkg : blocksPackages) {
            uid = uidManager.getUidByPackage(pkg);
            if (uid != -1) {
                blockedUids.add(uid);
            }
        }
        for (String pkg : unlistedPackages) {
            if (!blocksPackages.contains(pkg)) {
                uid = uidManager.getUidByPackage(pkg);
                if (uid != -1) {
                    unlistedUids.add(uid);
                }
            }
        }
    }
}

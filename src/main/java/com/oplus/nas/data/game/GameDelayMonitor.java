/*
 * Collects game delay samples and merges them with delay statistics fetched from the kernel over
 * netlink. A ConnectivityManager callback keeps the active network's gateway address current, and
 * netlink notifications of type 52 set the game server address through ServerIpUpdateTask; both
 * run on the looper passed to the constructor. A self-rescheduling handler message posts a task to
 * a private worker thread every serverIntervalMs, and GameStatsConfig updates that interval.
 * getGameDelayList sends netlink request 54 and blocks up to 800 ms for DelayResponseCallback to
 * fill a shared array. It then drains the buffered samples and attaches the kernel entries to them
 * by timestamp.
 */
package com.oplus.nas.data.game;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;

import com.android.net.module.util.Inet4AddressUtils;
import com.oplus.nas.data.comm.NetworkUtils;
import com.oplus.netlink.proto.OplusNetlinkMsgProto;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

import netlink.NetlinkManager;
import util.EffectUtils;

public final class GameDelayMonitor {
    public GameDelayHandler handler;

    public Looper looper;

    public Context context;

    public ConnectivityManager connectivityManager;

    public GameStatsConfig gameStatsConfig;
    public Handler workHandler;

    /**
     * Overwritten on every onGameLatency callback registered in the constructor, so it holds only
     * the most recent value.
     */
    public long latency = 0;

    /**
     * Period in milliseconds between handler ticks. It starts from the system setting (default
     * 1000) and then follows the config listener.
     */
    public long serverIntervalMs;
    public InetAddress serverAddress;

    public InetAddress gatewayAddress;

    /**
     * Last successful kernel reply; parseKernelDelayList drops any stat whose timestamp appears in
     * it, so overlapping replies are reported once.
     */
    public OplusNetlinkMsgProto.ResponseGetGameDelay lastResponse = null;

    public boolean tracing = false;

    /**
     * Buffer of samples that getGameDelayList copies out and empties on each call, so each sample
     * is returned at most once.
     */
    public final ArrayList<DelayStats> delayStatsList = new ArrayList<>();

    /**
     * Registered for networks with the INTERNET capability and dispatched on handler; it keeps
     * gatewayAddress pointing at the gateway of the active network.
     */
    public final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            NetworkUtils.logDebugWithTag("GameStatsDelay", "mNetworkCb onAvailable " + network);
        }

        @Override
        public void onLost(Network network) {
            NetworkUtils.logDebugWithTag("GameStatsDelay", "mNetworkCb onLost " + network);
            Network active = connectivityManager.getActiveNetwork();
            NetworkUtils.logDebugWithTag("GameStatsDelay", "mNetworkCb onLost active network " + active);
            if (active == null) {
                gatewayAddress = null;
            } else {
                // If the lost network is the active one, no gateway remains. Otherwise the value
                // is recomputed from the network still active.
                if (active.equals(network)) {
                    gatewayAddress = null;
                } else {
                    LinkProperties lp = connectivityManager.getLinkProperties(active);
                    gatewayAddress = getGatewayAddress(GameDelayMonitor.this, lp);
                }
            }
            if (tracing) {
                // The counter takes ipToInt as unsigned: a null gateway gives 0, and a non-IPv4
                // gateway gives -1, which becomes 4294967295.
                GameTrace.getInstance().traceCounter("gatewayip", Integer.toUnsignedLong(ipToInt(gatewayAddress)), 0);
            }
            NetworkUtils.logDebugWithTag("GameStatsDelay", "mGatewayIp update onlost");
        }

        @Override
        public void onLinkPropertiesChanged(
                Network network, LinkProperties linkProperties) {
            NetworkUtils.logErrorWithTag(
                    "GameStatsDelay",
                    "onLinkPropertiesChanged " + network + "," + linkProperties.getInterfaceName());
            Network active = connectivityManager.getActiveNetwork();
            if (active == null) {
                NetworkUtils.logDebugWithTag("GameStatsDelay", "active network is null, other network is " + network);
                return;
            }
            // Link changes on networks other than the active one are ignored, so a secondary
            // interface cannot overwrite the gateway.
            if (active.equals(network)) {
                gatewayAddress = getGatewayAddress(GameDelayMonitor.this, linkProperties);
                if (tracing) {
                    GameTrace.getInstance().traceCounter("gatewayip", Integer.toUnsignedLong(ipToInt(gatewayAddress)), 0);
                }
                NetworkUtils.logDebugWithTag("GameStatsDelay", "mGatewayIp update link change");
            }
        }

        @Override
        public void onCapabilitiesChanged(
                Network network, NetworkCapabilities networkCapabilities) {
            NetworkUtils.logDebugWithTag("GameStatsDelay", "onCapabilitiesChanged! " + network);
            Network active = connectivityManager.getActiveNetwork();
            if (active == null) {
                NetworkUtils.logDebugWithTag("GameStatsDelay", "active network is null, other network is " + network);
                return;
            }
            if (active.equals(network)) {
                // The counter value is the packed transport bitmask from getNetworkTransportBits,
                // or -1 when capabilities are unavailable.
                if (tracing) {
                    GameTrace.getInstance()
                            .traceCounter("def_network", getNetworkTransportBits(network), 0);
                }
            }
        }
    };

    public final NetlinkManager.NotifyListener notifyListener = new NetlinkManager.NotifyListener() {
        @Override
        public void onNotify(int msgType, OplusNetlinkMsgProto.NotifyMessage notifyMessage) {
            // Posting moves the update onto handler's looper thread, the same thread that writes
            // gatewayAddress, instead of the thread delivering the notification.
            handler.post(new com.oplus.nas.data.game.ServerIpUpdateTask(GameDelayMonitor.this, msgType, notifyMessage));
        }
    };

    public static final class DelayStats {
        /**
         * Captured when the sample is built, as elapsedRealtimeNanos; getGameDelayList compares
         * kernel timestamps directly against this value.
         */
        public long timestamp = SystemClock.elapsedRealtimeNanos();
        public long rxDelay;
        public long txDelay;
        public long totalDelay;

        public DelayStats(long rxDelay, long txDelay, long totalDelay) {
            this.rxDelay = rxDelay;
            this.txDelay = txDelay;
            this.totalDelay = totalDelay;
        }

        public DelayStats() {
            this.rxDelay = 0;
            this.txDelay = 0;
            this.totalDelay = 0;
        }
    }

    public final class GameDelayHandler extends Handler {
        public GameDelayHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // Only what == 1 is acted on. It re-sends itself after serverIntervalMs, which is read
            // at each reschedule, so a changed interval applies from the next tick.
            if (message.what == 1) {
                workHandler.post(new androidx.activity.d_2(GameDelayMonitor.this, 13));
                sendEmptyMessageDelayed(1, serverIntervalMs);
            }
        }
    }

    public GameDelayMonitor(Context context, Looper looper) {
        this.context = context;
        this.looper = looper;
        handler = new GameDelayHandler(looper);

        // The monitor starts and owns this thread, so the periodic task runs off the looper that
        // handles network and netlink callbacks.
        HandlerThread thread = new HandlerThread("GameStatsDelay");
        thread.start();
        workHandler = new Handler(thread.getLooper());

        NetworkUtils.logDebugWithTag("GameStatsDelay", "GameStatsDelay start");

        connectivityManager = context.getSystemService(ConnectivityManager.class);
        NetworkRequest request =
                new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        connectivityManager.registerNetworkCallback(request, networkCallback, handler);

        // Type 52 is also the only type ServerIpUpdateTask acts on.
        NetlinkManager.getInstance().registerListener(52, notifyListener);

        // The shared config instance; if it already exists, the looper passed here is not used by
        // it.
        this.gameStatsConfig = GameStatsConfig.getInstance(this.context, looper);
        this.serverIntervalMs = Settings.System.getLong(
                this.gameStatsConfig.context.getContentResolver(), "oplus.radio.server.info.collect.intvl", 1000);
        GameReportParse gameReportParse = GameReportParse.getInstance();
        GameReportParse.IGameEventCb gameEventCb = new GameReportParse.IGameEventCb() {
            @Override
            public void onGameLatency(String gameName, long latencyNs) {
                latency = latencyNs;
            }
        };
        // Locked on the same set that GameReportParse holds, so adding does not race with its
        // iteration.
        synchronized (gameReportParse.listeners) {
            gameReportParse.listeners.add(gameEventCb);
        }
        GameStatsConfig.ServerIntervalListener serverIntervalListener = new GameStatsConfig.ServerIntervalListener() {
            @Override
            public void onServerIntervalChanged(long serverInfoCollectIntvl) {
                // Called on the config handler's thread; the next self-reschedule in
                // GameDelayHandler picks up the new value.
                serverIntervalMs = serverInfoCollectIntvl;
                NetworkUtils.logDebugWithTag(
                        "GameStatsDelay", "Server info collect intvl change to " + serverInfoCollectIntvl);
            }
        };
        synchronized (this.gameStatsConfig.serverIntervalListeners) {
            this.gameStatsConfig.serverIntervalListeners.add(serverIntervalListener);
        }
        NetworkUtils.logDebugWithTag("GameStatsDelay", "GameStatsDelay end");
    }

    public ArrayList<GameDelayData> getGameDelayList() {
        NetworkUtils.logDebugWithTag("GameStatsDelay", "getGameDelayList start");
        OplusNetlinkMsgProto.RequestMessage.Builder builder = OplusNetlinkMsgProto.RequestMessage.newBuilder();

        // [0]: response received flag, [1]: parsed kernel delay list
        Object[] objArr = new Object[2];
        objArr[0] = Boolean.FALSE;

        // The callback writes into objArr and notifies on it; objArr is the only channel back to
        // this thread.
        NetlinkManager.getInstance()
                .sendRequest(
                        54,
                        builder,
                        objArr,
                        new DelayResponseCallback(this, objArr));

        synchronized (objArr) {
            // The thread waits only while the flag is still false. If the reply already arrived,
            // it goes straight on. After 800 ms without a reply, slot 1 stays null and the kernel
            // merge below is skipped.
            if (objArr[0] != null && !(Boolean) objArr[0]) {
                try {
                    objArr.wait(800L);
                } catch (Exception ignored) {
                }
            }
        }

        NetworkUtils.logDebugWithTag("GameStatsDelay", EffectUtils.newBuilderWith("get kernel delay ").append(objArr[1]).toString());

        ArrayList<GameDelayData> delayList = new ArrayList<>();
        // The sampler appends on the worker thread, so the copy and the clear hold its lock.
        synchronized (delayStatsList) {
            Iterator<DelayStats> it = delayStatsList.iterator();
            while (it.hasNext()) {
                DelayStats next = it.next();
                GameDelayData gameDelayData = new GameDelayData();
                // Field mapping: rxDelay becomes mGatewayDelay, txDelay becomes mServerDelay, and
                // totalDelay becomes mGameLatency.
                gameDelayData.mTimeStamp = next.timestamp;
                gameDelayData.mGatewayDelay = next.rxDelay;
                gameDelayData.mServerDelay = next.txDelay;
                gameDelayData.mGameLatency = next.totalDelay;
                delayList.add(gameDelayData);
            }
            delayStatsList.clear();
        }

        if (objArr[1] != null) {
            ArrayList<GameDelayData> delayList2 = new ArrayList<>();
            Iterator<GameDelayData> it2 = ((ArrayList<GameDelayData>) objArr[1]).iterator();
            while (it2.hasNext()) {
                GameDelayData next2 = it2.next();
                long timestamp = next2.mTimeStamp;
                boolean matchDelayList = false;

                // Attach kernel stats to the first sample taken within one second after them
                Iterator<GameDelayData> it3 = delayList.iterator();
                while (true) {
                    if (it3.hasNext()) {
                        GameDelayData next3 = it3.next();
                        // A kernel entry matches the first sample at or after its timestamp and
                        // less than 1e9 later. For example, with kernel timestamp 10.2 s and
                        // samples at 10.0, 10.5 and 11.3 s, only 10.5 matches. If two kernel
                        // entries match one sample, the later entry's values overwrite the earlier
                        // one's.
                        if (timestamp <= next3.mTimeStamp && next3.mTimeStamp - timestamp < 1000000000L) {
                            next3.mKernelRecvDelay = next2.mKernelRecvDelay;
                            next3.mKernelSendDelay = next2.mKernelSendDelay;
                            next3.mUserRecvDelay = next2.mUserRecvDelay;
                            next3.mUserSendDelay = next2.mUserSendDelay;
                            next3.mTxPackets = next2.mTxPackets;
                            next3.mRxPackets = next2.mRxPackets;
                            next3.mMaxRecvInterval = next2.mMaxRecvInterval;
                            matchDelayList = true;
                            NetworkUtils.logDebugWithTag("GameStatsDelay", "set kernel data to delay list!");
                            break;
                        }
                    } else {
                        break;
                    }
                }
                // Unmatched kernel entries are appended after all samples, in kernel order, with
                // their sample fields left at defaults.
                if (!matchDelayList) {
                    delayList2.add(next2);
                }
            }
            delayList.addAll(delayList2);
        }
        NetworkUtils.logDebugWithTag("GameStatsDelay", "getGameDelay: " + delayList);
        return delayList;
    }

    public ArrayList<GameDelayData> parseKernelDelayList(OplusNetlinkMsgProto.ResponseMessage responseMessage) {
        ArrayList<GameDelayData> delayList = new ArrayList<>();
        // Requires return code 0, a game-delay payload and at least one stat. Anything else goes
        // to the fallback at the end, which leaves lastResponse unchanged.
        if (responseMessage.getHeader().getRetCode() == 0 && responseMessage.hasRspGameDelay() && responseMessage.getRspGameDelay().getStatsList().size() != 0) {
            Iterator<OplusNetlinkMsgProto.GameDelayStats> it = responseMessage.getRspGameDelay().getStatsList().iterator();
            while (it.hasNext()) {
                OplusNetlinkMsgProto.GameDelayStats next = it.next();
                // Skip stats already reported in the previous response
                boolean match = false;
                if (lastResponse != null) {
                    Iterator<OplusNetlinkMsgProto.GameDelayStats> it2 = lastResponse.getStatsList().iterator();
                    while (true) {
                        if (it2.hasNext()) {
                            if (it2.next().getTimestamp() == next.getTimestamp()) {
                                match = true;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
                if (match) {
                    NetworkUtils.logDebugWithTag("GameStatsDelay", "stats in last " + next);
                } else {
                    NetworkUtils.logDebugWithTag("GameStatsDelay", "GameDelayStats " + next);
                    GameDelayData gameDelayData = new GameDelayData();
                    gameDelayData.mTimeStamp = next.getTimestamp();
                    // Negative components count as 0. For example, rxIp 5 and rxUdp -1 give
                    // mKernelRecvDelay 5.
                    long kd1 = next.getRxIpDelay() >= 0 ? next.getRxIpDelay() : 0;
                    long kd2 = next.getRxUdpDelay() >= 0 ? next.getRxUdpDelay() : 0;
                    gameDelayData.mKernelRecvDelay = kd1 + kd2;
                    gameDelayData.mKernelSendDelay = (next.getTxIpDelay() >= 0 ? next.getTxIpDelay() : 0) + (next.getTxSchedDelay() >= 0 ? next.getTxSchedDelay() : 0);
                    // The user receive delay must lie in [0, 1000000000); anything outside that
                    // range is stored as 0.
                    gameDelayData.mUserRecvDelay = (next.getRxUserDelay() >= 0 && next.getRxUserDelay() < 1000000000L) ? next.getRxUserDelay() : 0;
                    gameDelayData.mUserSendDelay = (next.getTxUdpDelay() >= 0) ? next.getTxUdpDelay() : 0;
                    gameDelayData.mRxPackets = next.getDownPackets();
                    gameDelayData.mTxPackets = next.getUpPackets();
                    // Checked first because Collections.max throws on an empty list.
                    if (next.getDownDelayMaxCount() != 0) {
                        gameDelayData.mMaxRecvInterval = Collections.max(next.getDownDelayMaxList()).longValue();
                    }
                    delayList.add(gameDelayData);
                }
            }
            // Replaced even when every stat was a duplicate, so only the latest reply is used for
            // the next comparison.
            lastResponse = responseMessage.getRspGameDelay();
            if (delayList.size() == 0) {
                // The result is never empty: if every stat was skipped, a single default entry
                // stands in.
                delayList.add(new GameDelayData());
            }
            return delayList;
        }
        NetworkUtils.logDebugWithTag("GameStatsDelay", "parseKernelDelayList delay is null!");
        delayList.add(new GameDelayData());
        return delayList;
    }

    /**
     * Returns the gateway of the first route, in LinkProperties order, that has one. Null link
     * properties or no gateway route give null.
     */
    public static InetAddress getGatewayAddress(GameDelayMonitor monitor, LinkProperties linkProperties) {
        Objects.requireNonNull(monitor);
        InetAddress inetAddress = null;
        if (linkProperties != null) {
            Iterator<RouteInfo> it = linkProperties.getRoutes().iterator();
            while (true) {
                if (it.hasNext()) {
                    RouteInfo next = it.next();
                    if (next.hasGateway()) {
                        inetAddress = next.getGateway();
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        return inetAddress;
    }

    public int ipToInt(InetAddress inetAddress) {
        if (inetAddress == null) {
            return 0;
        }
        if (inetAddress instanceof Inet4Address) {
            return Inet4AddressUtils.inet4AddressToIntHTH((Inet4Address) inetAddress);
        }
        return -1;
    }

    /**
     * Each transport type sets its bit, so cellular (0) gives 1 and Wi-Fi (1) gives 2. A null
     * network or missing capabilities give -1.
     */
    public long getNetworkTransportBits(Network network) {
        if (network == null) {
            return -1;
        }
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
        if (networkCapabilities == null) {
            return -1;
        }
        return com.android.net.module.util.BitUtils.packBits(networkCapabilities.getTransportTypes());
    }

    /**
     * Times InetAddress.isReachable with a 1000 ms timeout and returns the elapsed nanoseconds. An
     * unreachable host, a null address and an exception all return 0, so 0 carries no measurement.
     */
    public long getServerDelay(InetAddress inetAddress) {
        long j = 0;
        if (inetAddress == null) {
            NetworkUtils.logErrorWithTag("GameStatsDelay", "getServerDelay server is null");
            return 0;
        }
        try {
            long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
            boolean isReachable = inetAddress.isReachable(1000);
            long elapsedRealtimeNanos2 = SystemClock.elapsedRealtimeNanos();
            NetworkUtils.logDebugWithTag(
                    "GameStatsDelay",
                    "getServerDelay "
                            + inetAddress
                            + "delay:"
                            + (elapsedRealtimeNanos2 - elapsedRealtimeNanos)
                            + " connect:"
                            + isReachable);
            if (!isReachable) {
                j = 0;
            } else {
                j = (elapsedRealtimeNanos2 - elapsedRealtimeNanos);
            }
            return j;
        } catch (Exception e) {
            NetworkUtils.logErrorWithTag(
                    "GameStatsDelay", EffectUtils.newBuilderWith("failed!").append(e.getMessage()).toString());
            return 0;
        }
    }
}

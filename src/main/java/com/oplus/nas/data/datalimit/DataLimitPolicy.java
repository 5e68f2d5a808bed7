/*
 * Runs a per-network state machine that decides when to throttle background sockets on one
 * interface, and installs or clears per-socket rate rules through trafficControl. Listener objects
 * registered in the constructor turn screen, config, app, bandwidth, network, score and thermal
 * callbacks into numbered messages, so every decision runs on the machine's looper. From
 * WaitingState, a passing checkNeedLimitSpeed leads to PreCheckState, which measures TCP handshake
 * delay and enters LimitState only when the link looks slow or limiting is forced. LimitState
 * splits a background budget across sockets, re-measures delay every five seconds and lowers the
 * budget while the delay stays high. Screen off parks the machine in StopState, and message 1
 * moves it to EndState, which unregisters the listeners and quits.
 */
package com.oplus.nas.data.datalimit;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Pair;

import com.android.internal.util.IState;
import com.android.internal.util.State;
import com.android.internal.util.StateMachine;
import com.oplus.nas.data.comm.AppForegroundMonitor;
import com.oplus.nas.data.comm.DataNetworkManager;
import com.oplus.nas.data.comm.NetworkUtils;
import com.oplus.nas.data.comm.ScreenStateMonitor;
import com.oplus.nas.data.comm.TcpHandshakeDelayMeasurer;
import com.oplus.nas.data.dpi.DpiManager;
import com.oplus.network.stats.IfaceSpeedsValue;
import com.oplus.network.stats.SpeedKey;
import com.oplus.network.stats.SpeedsValue;
import util.EffectUtils;
import ifacestats.IfaceRegistry;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Message codes as the handlers use them: 1 end, 2 pre-check delay reply, 3 start a delay
 * re-measure, 4 limit-state delay reply, 5 score change, 6 screen off, 7 screen on, 8 user
 * present, 9 config change, 10 foreground app change, 11 activity scale change, 12 no-limit
 * change, 13 RAT change, 14 end of the recheck wait, 15 bandwidth sample, 16 VPN change, 17
 * must-limit change, 18 leave limit state, 19 thermal change.
 */
public final class DataLimitPolicy extends StateMachine {
    public static final int LOG_FLAG;
    /**
     * Filled in the constructor from netId. Every per-socket rule in LimitState, and the clearrule
     * command on its exit, targets this interface name.
     */
    public String ifaceName = "";
    /**
     * Delay that PreCheckState measured when it decided to limit. LimitState.enter copies it as
     * its first baseline; it stays -1 until a pre-check leads to limiting.
     */
    public long tcpDelay = -1L;
    /**
     * While this is true, both checkNeedLimitSpeed variants return false, which holds the machine
     * in WaitingState. It is set together with a delayed message 14, and cleared by that message
     * or by WaitingState.exit.
     */
    public boolean recheckWait = false;
    public State defaultState = new DefaultState();
    public State checkingState = new CheckingState();
    public State waitingState = new WaitingState();
    public State preCheckState = new PreCheckState();
    public State limitState = new LimitState();
    public State stopState = new StopState();
    public State endState = new EndState();
    /**
     * Last value passed to stateChange. reportStateChange notifies only when getStateType differs
     * from it, so re-entering the same kind of state sends nothing.
     */
    public int lastStateType = 0;
    /**
     * Scratch result of the cookie scan in checkNeedLimitSpeed: it is reset to false there and
     * only set to true by markIfLogkitSocket.
     */
    public boolean isLogkitInBg = false;
    /**
     * Posts 19. It is stored in thermalManager keyed by netId, so EndState can remove it by netId
     * alone.
     */
    public ThermalSpeedManager.ThermalLimitListener thermalListener = new ThermalSpeedManager.ThermalLimitListener() {
        @Override
        public void onThermalLimitChanged() {
            DataLimitPolicy.this.sendMessage(19);
        }
    };
    /**
     * Screen off becomes 6 (CheckingState moves to StopState), screen on becomes 7 (StopState
     * returns to WaitingState), and user present becomes 8 (WaitingState re-runs its check).
     */
    public ScreenStateMonitor.ScreenListener screenListener = new ScreenStateMonitor.ScreenListener() {
        public void onBootCompleted() {
        }

        public void onUserPresent() {
            DataLimitPolicy.this.sendMessage(8);
        }

        @Override
        public void screenOff() {
            DataLimitPolicy.this.sendMessage(6);
        }

        @Override
        public void screenOn() {
            DataLimitPolicy.this.sendMessage(7);
        }
    };
    /**
     * Feature parameter changes share code 9 with app limit config changes, so both lead to the
     * same recheck in LimitState.
     */
    public DataLimitConfig.IConfigChange configChangeListener = new DataLimitConfig.IConfigChange() {
        @Override
        public void featureParamChange() {
            DataLimitPolicy.this.sendMessage(9);
        }
    };
    /**
     * A foreground change arrives as 10 one second later. Only LimitState handles it; every other
     * state leaves it unhandled up to DefaultState.
     */
    public AppForegroundMonitor.AppChangeListener foregroundListener = new AppForegroundMonitor.AppChangeListener() {
        @Override
        public void foregroundAppChange() {
            DataLimitPolicy.this.sendMessageDelayed(10, 1000L);
        }

        @Override
        public void topActivityChange(String pkg, int scene, String activity) {
        }
    };
    /**
     * Maps config changes to 9, must-limit to 17, the no-limit flag to 12 and activity scale
     * changes to 11. The last three carry a Boolean payload, and 12 and 11 are delayed by one
     * second.
     */
    public DataLimitAppManager.AppLimitListener appLimitListener = new DataLimitAppManager.AppLimitListener() {
        @Override
        public void appLimitConfigChange() {
            DataLimitPolicy.this.sendMessage(9);
        }

        @Override
        public void appMustLimitChange(boolean mustLimit) {
            DataLimitPolicy.this.sendMessage(17, Boolean.valueOf(mustLimit));
        }

        @Override
        public void appNoLimitChange(boolean donotlimit) {
            DataLimitPolicy.this.sendMessageDelayed(12, Boolean.valueOf(donotlimit), 1000L);
        }

        @Override
        public void topActivityScaleChange(boolean higher) {
            DataLimitPolicy.this.sendMessageDelayed(11, Boolean.valueOf(higher), 1000L);
        }
    };
    /**
     * Each sample is narrowed to this interface's ifIndex in both directions before 15 is posted
     * with the pair (rx map, tx map).
     */
    public SpeedMonitor.SpeedChangeListener bandwidthListener = new SpeedMonitor.SpeedChangeListener() {
        @Override
        public void bwChange(HashMap<SpeedKey, SpeedsValue> rxValues, HashMap<SpeedKey, SpeedsValue> txValues) {
            DataLimitPolicy.this.sendMessage(15, new Pair(DataLimitPolicy.this.filterByIfIndex(rxValues), DataLimitPolicy.this.filterByIfIndex(txValues)));
        }
    };
    /**
     * Only RAT changes (13, old in arg1 and new in arg2) and VPN state (16) reach the machine;
     * connect and loss callbacks do nothing here.
     */
    public DataNetworkManager.NetworkListener networkListener = new DataNetworkManager.NetworkListener() {
        @Override
        public void onNetworkConnected(int netId, String ifaceName, Network network) {
        }

        @Override
        public void onNetworkLost(int netId, String ifaceName, Network network) {
        }

        @Override
        public void onNetworkRatChange(int oldRat, int newRat) {
            DataLimitPolicy.this.sendMessage(13, oldRat, newRat);
        }

        @Override
        public void onVpnStateChange(boolean connected) {
            DataLimitPolicy.this.sendMessage(16, Boolean.valueOf(connected));
        }
    };
    /**
     * Scores for other networks are dropped. Message 5 carries newScore in arg1, oldScore in arg2
     * and the good flag in obj.
     */
    public DataLimitScore.IScoreChange scoreListener = new DataLimitScore.IScoreChange() {
        @Override
        public void onScoreChange(int netId, int newScore, int oldScore, boolean netWorkGood) {
            if (netId == DataLimitPolicy.this.netId) {
                NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "onScoreChangenetid = " + netId + ", " + oldScore + " -> " + newScore + "," + netWorkGood);
                DataLimitPolicy.this.sendMessage(5, newScore, oldScore, Boolean.valueOf(netWorkGood));
            }
        }
    };
    /**
     * Collaborators handed in by the constructor. The policy adds its listeners to them at
     * construction and EndState removes them again.
     */
    public Context context;
    public final DataLimitConfig config;
    public final AppForegroundMonitor foregroundMonitor;
    public final DataLimitAppManager appLimitManager;
    public final SpeedMonitor speedStats;
    public final DataNetworkManager networkMonitor;
    public final DataLimitCmd trafficControl;
    public final ScreenStateMonitor screenMonitor;
    public final DataLimitScore dataScore;
    public final DataLimitRecorder recordManager;
    public final ThermalSpeedManager thermalManager;
    /**
     * The network this machine is bound to. netId, ifaceName and ifIndex are all derived from it
     * once, in the constructor.
     */
    public final Network network;
    public final IEventNotify eventNotifier;
    public final int netId;
    public final int ifIndex;

    static {
        LOG_FLAG = 0;
    }

    /**
     * Root of the hierarchy and the initial state. Its own work is routing to WaitingState or
     * StopState on entry and handling message 1.
     */
    public class DefaultState extends State {
        private DefaultState() {
        }

        @Override
        public void enter() {
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "enter " + getName());
            PowerManager powerManager = DataLimitPolicy.this.screenMonitor.powerManager;
            // A null powerManager counts as screen off, so the machine lands in StopState.
            boolean isScreenOn = powerManager != null ? powerManager.isScreenOn() : false;
            if (isScreenOn) {
                // transitionTo only records the target, and the move happens after enter returns.
                // Reaching WaitingState enters its parent CheckingState first.
                DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.waitingState);
            } else {
                DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.stopState);
            }
            DataLimitPolicy.reportStateChange(DataLimitPolicy.this);
        }

        @Override
        public void exit() {
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "exit " + getName());
            super.exit();
        }

        @Override
        public boolean processMessage(Message msg) {
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "processMessage " + getName() + " " + msg.what);
            // Anything other than 1 is left unhandled. As the root state, returning false hands
            // the message to the StateMachine's unhandled-message path.
            if (msg.what != 1) {
                return false;
            }
            DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.endState);
            return true;
        }
    }

    /**
     * Parent of WaitingState, PreCheckState and LimitState, so it is active whenever the screen is
     * on. Its enter and exit bracket speed monitoring for this interface.
     */
    public class CheckingState extends State {
        private CheckingState() {
        }

        @Override
        public void enter() {
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "enter " + getName());
            SpeedMonitor speedMonitor = DataLimitPolicy.this.speedStats;
            // Both monitor thresholds are set to 800 whenever the machine enters a checking child
            // state.
            Long minSpeed = 800L;
            Pair<Long, Long> minSpeeds = new Pair<>(minSpeed, minSpeed);
            speedMonitor.rxThreshold = minSpeeds.first;
            speedMonitor.txThreshold = minSpeeds.second;
            boolean isWifi = false;
            try {
                NetworkCapabilities networkCapabilities = DataLimitPolicy.this.networkMonitor.getNetworkCapabilities(DataLimitPolicy.this.network);
                // A failed lookup treats the network as not Wi-Fi.
                if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    isWifi = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                DataLimitPolicy.logError(DataLimitPolicy.this, " get isWifi failed! " + e.getMessage());
                isWifi = false;
            }
            SpeedMonitor monitor = DataLimitPolicy.this.speedStats;
            int policyNetId = DataLimitPolicy.this.netId;
            int policyIfIndex = DataLimitPolicy.this.ifIndex;
            // Registering the interface and adding netId to pendingUids go together. Message 1 is
            // removed and resent to the monitor handler only when this netId makes the set size
            // one; otherwise the netId just joins the set.
            IfaceRegistry.register(policyNetId, policyIfIndex, isWifi);
            monitor.pendingUids.add(Integer.valueOf(policyNetId));
            if (monitor.pendingUids.size() == 1) {
                monitor.handler.removeMessages(1);
                monitor.handler.sendEmptyMessage(1);
            }
            DataLimitPolicy.reportStateChange(DataLimitPolicy.this);
        }

        @Override
        public void exit() {
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "exit " + getName());
            // Undoes enter in reverse. The handler's message 1 is cancelled only once the last
            // netId has left pendingUids.
            DataLimitPolicy.this.speedStats.sockets = null;
            SpeedMonitor monitor = DataLimitPolicy.this.speedStats;
            int policyNetId = DataLimitPolicy.this.netId;
            int policyIfIndex = DataLimitPolicy.this.ifIndex;
            IfaceRegistry.unregister(policyNetId, policyIfIndex);
            monitor.pendingUids.remove(Integer.valueOf(policyNetId));
            if (monitor.pendingUids.size() == 0) {
                monitor.handler.removeMessages(1);
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "processMessage " + getName() + " " + msg.what);
            // Screen off reaches this handler from every checking child, because none of them
            // handles 6 itself.
            if (msg.what != 6) {
                return false;
            }
            DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.stopState);
            return true;
        }
    }

    /**
     * A separate root state. Moving here exits the whole DefaultState/CheckingState chain first,
     * so LimitState.exit clears rules and CheckingState.exit unregisters the interface before this
     * enter runs.
     */
    public class EndState extends State {
        private EndState() {
        }

        @Override
        public void enter() {
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "enter " + getName());
            // Reported before teardown; getStateType maps EndState to 0.
            DataLimitPolicy.reportStateChange(DataLimitPolicy.this);
            DataLimitPolicy policy = DataLimitPolicy.this;
            // Each removal undoes one registration made in the constructor, locking the same list
            // objects that the code locks elsewhere.
            policy.logDebug("deInit");
            DataLimitConfig policyConfig = policy.config;
            synchronized (policyConfig.configChangeListeners) {
                policyConfig.configChangeListeners.remove(policy.configChangeListener);
            }
            AppForegroundMonitor appMonitor = policy.foregroundMonitor;
            synchronized (appMonitor.appChangeListeners) {
                appMonitor.appChangeListeners.remove(policy.foregroundListener);
            }
            ScreenStateMonitor screen = policy.screenMonitor;
            synchronized (screen.screenListeners) {
                screen.screenListeners.remove(policy.screenListener);
            }
            DataLimitAppManager limitApps = policy.appLimitManager;
            if (limitApps.limitListeners.contains(policy.appLimitListener)) {
                limitApps.limitListeners.remove(policy.appLimitListener);
            }
            SpeedMonitor speedMonitor = policy.speedStats;
            synchronized (speedMonitor.listeners) {
                speedMonitor.listeners.remove(policy.bandwidthListener);
            }
            policy.networkMonitor.removeListener(policy.networkListener);
            policy.dataScore.scoreChangeListeners.remove(policy.scoreListener);
            // The thermal listener was stored keyed by netId, so it is removed by netId.
            policy.thermalManager.removeThermalListener(policy.netId);
            // quitNow stops the machine without processing messages still queued.
            policy.quitNow();
        }

        @Override
        public void exit() {
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "exit " + getName());
            super.exit();
        }

        @Override
        public boolean processMessage(Message msg) {
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "processMessage " + getName() + " " + msg.what);
            return super.processMessage(msg);
        }
    }

    /**
     * eventNotify codes sent here: 1 on LimitState entry, 2 on its exit, and 3 when a lower rate
     * is refused or the score recovers. stateChange receives getStateType values.
     */
    public interface IEventNotify {
        void eventNotify(int netId, int newState);

        void stateChange(int netId, int newState);
    }

    /**
     * Holds the current limit budget. mBgLimitRate is the combined target, and mBgLimitRxRate and
     * mBgLimitTxRate are that target after any thermal cap. mLimitRxRateResult and
     * mLimitTxRateResult mirror the per-socket rules now installed.
     */
    public class LimitState extends State {
        private static final int RECHECK_TCP_DELAY_TIME = 5000;
        /**
         * Background sockets being limited, by socket key. Filled in enter and then edited by
         * bwChange and foregroundAppChange.
         */
        private HashMap<SpeedKey, SpeedsValue> mBgRateList;
        private long mFgRate = -1L;
        private long mBgRate = -1L;
        private long mFgNeedRate = -1L;
        private long mBgLimitRate = -1L;
        private long mBgLimitRxRate = -1L;
        private long mBgLimitTxRate = -1L;
        private HashMap<SpeedKey, Long> mLimitRxRateResult = new HashMap<>();
        private HashMap<SpeedKey, Long> mLimitTxRateResult = new HashMap<>();
        /**
         * Delay from the previous measurement; tcpDelayRecheckDone compares against it to spot a
         * rising delay.
         */
        private long mPreTcpDelay = -1L;
        /**
         * Id of the outstanding handshake measurement, or -1 when none. Replies carrying any other
         * id are ignored.
         */
        private int mRequestId = -1;
        /**
         * Number of rate cuts since the current record was opened. It is saved into the record and
         * reset when the record closes.
         */
        private int mRetryCount = 0;
        /**
         * Key of the open record in recordManager.records, or -1 when none.
         */
        private int mRecordId = -1;

        private LimitState() {
        }

        /**
         * Only the second map, the tx side posted by bandwidthListener, is consulted. Sockets
         * missing from it are dropped from mBgRateList. A new socket is added when its uid is not
         * foreground, its package is in neither the force-limit nor the video meeting list, and rx
         * plus tx exceeds minRate. Entries already present keep their earlier speeds.
         */
        private void bwChange(HashMap<SpeedKey, SpeedsValue> oldValues, HashMap<SpeedKey, SpeedsValue> newValues) {
            // An explicit iterator lets entries be removed during the walk.
            Iterator<Map.Entry<SpeedKey, SpeedsValue>> it = this.mBgRateList.entrySet().iterator();
            boolean changed = false;
            while (it.hasNext()) {
                Map.Entry<SpeedKey, SpeedsValue> next = it.next();
                if (!newValues.containsKey(next.getKey())) {
                    it.remove();
                    DataLimitPolicy.this.logDebug("cookie " + next.getKey() + " speed zero ,del it");
                    changed = true;
                }
            }
            for (Map.Entry<SpeedKey, SpeedsValue> entry : newValues.entrySet()) {
                DataLimitAppManager limitApps = DataLimitPolicy.this.appLimitManager;
                int uid = entry.getValue().mUid;
                if (limitApps.stateTracker.isForegroundUid(uid)) {
                    continue;
                } else {
                    DataLimitAppManager whiteListApps = DataLimitPolicy.this.appLimitManager;
                    int entryUid = entry.getValue().mUid;
                    String nameForUid = whiteListApps.context.getPackageManager().getNameForUid(entryUid);
                    boolean isWhiteApp = false;
                    // An unknown package name or a missing list means the socket is not exempt.
                    if (nameForUid == null || whiteListApps.forceLimitBgApps == null) {
                        NetworkUtils.logDebugWithTag("DataLimitApps", "packageName or mWhiteLimitApps is null, return false");
                    } else {
                        if (whiteListApps.forceLimitBgApps.contains(nameForUid) || whiteListApps.videoMeetingApps.contains(nameForUid)) {
                            isWhiteApp = true;
                        }
                    }
                    if (!isWhiteApp) {
                        long speed = entry.getValue().mRxSpeed + entry.getValue().mTxSpeed;
                        // Example: with minRate 100, a new socket at 60 rx plus 50 tx is added; at
                        // 40 plus 50 it is not.
                        if (!this.mBgRateList.containsKey(entry.getKey()) && speed > DataLimitPolicy.this.config.minRate) {
                            this.mBgRateList.put(entry.getKey(), entry.getValue());
                            DataLimitPolicy.this.logDebug("cookie " + entry.getKey() + " speed " + speed + " ,add it");
                            changed = true;
                        }
                    }
                }
            }
            // Rules are rewritten only when the set changed. An emptied list means nothing is left
            // to limit.
            if (changed) {
                NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "mBgRateList update:" + this.mBgRateList);
                if (this.mBgRateList.size() == 0) {
                    DataLimitPolicy.logInfo(DataLimitPolicy.this, "mBgRateList.size is 0, trans to idle");
                    DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.waitingState);
                    return;
                }
                // The current budgets are split again over the new socket set. No delay re-measure
                // is scheduled here.
                HashMap<SpeedKey, Long> rxRates = DataLimitPolicy.this.appLimitManager.computeSocketLimitSpeeds(this.mBgRateList, this.mBgLimitRxRate);
                HashMap<SpeedKey, Long> txRates = DataLimitPolicy.this.appLimitManager.computeSocketLimitSpeeds(this.mBgRateList, this.mBgLimitTxRate);
                NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "bwChange:RxLimitRate:" + this.mBgLimitRxRate + ",TxLimitRate:" + this.mBgLimitTxRate + ",rxRates:" + rxRates + ",txRates:" + txRates);
                setLimitCmd(0, txRates, this.mBgLimitTxRate);
                setLimitCmd(1, rxRates, this.mBgLimitRxRate);
                return;
            }
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "not limit speed change!!");
        }

        /**
         * Only ever lowers the budget. Each direction is updated only if newRate is below its
         * current value, because a thermal cap may already hold it lower. Example: budget 800, rx
         * 800, tx 300 under a thermal cap, newRate 400: rx drops to 400 and tx stays at 300. A
         * lowering returns true; an equal or higher rate leaves rules alone, notifies event 3 and
         * returns false.
         */
        private boolean checkSetNewRate(long newRate) {
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "checkSetNewRate BgLimitRate " + this.mBgLimitRate + " ->" + newRate);
            long oldRate = this.mBgLimitRate;
            if (newRate < oldRate) {
                this.mBgLimitRate = newRate;
                if (newRate < this.mBgLimitTxRate) {
                    HashMap<SpeedKey, Long> txRates = DataLimitPolicy.this.appLimitManager.computeSocketLimitSpeeds(this.mBgRateList, newRate);
                    NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "checkSetNewRate BgLimitTxRate " + this.mBgLimitTxRate + "->" + newRate);
                    this.mBgLimitTxRate = newRate;
                    setLimitCmd(0, txRates, newRate);
                }
                if (newRate < this.mBgLimitRxRate) {
                    HashMap<SpeedKey, Long> rxRates = DataLimitPolicy.this.appLimitManager.computeSocketLimitSpeeds(this.mBgRateList, newRate);
                    NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "checkSetNewRate BgLimitRxRate " + this.mBgLimitRxRate + "->" + newRate);
                    this.mBgLimitRxRate = newRate;
                    setLimitCmd(1, rxRates, newRate);
                }
                // Any queued 3 is removed first, so only one re-measure is pending, five seconds
                // after the new rules.
                DataLimitPolicy.removeRecheckMessagesOnCheck(DataLimitPolicy.this);
                DataLimitPolicy.this.sendMessageDelayed(3, 5000L);
                return true;
            }
            if (newRate > oldRate) {
                DataLimitPolicy.logInfo(DataLimitPolicy.this, "newRate is bigger, do not set rule");
                DataLimitPolicy.this.eventNotifier.eventNotify(DataLimitPolicy.this.netId, 3);
                return false;
            }
            DataLimitPolicy.logInfo(DataLimitPolicy.this, "newRate is bigger, do not set rule");
            DataLimitPolicy.this.eventNotifier.eventNotify(DataLimitPolicy.this.netId, 3);
            return false;
        }

        /**
         * Unlike checkSetNewRate, this can raise or lower the budget, because it recomputes from
         * the rates captured in enter using the new foreground need.
         */
        private void foregroundAppChange() {
            // Without the score term, a limit that started only because of a low score ends here
            // unless mustLimit is set or a thermal config exists.
            if (!DataLimitPolicy.this.checkNeedLimitSpeedExceptScore()) {
                NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "no need limit! because of app!");
                DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.waitingState);
                return;
            }
            int appNeedRate = DataLimitPolicy.this.appLimitManager.appNeedRate;
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "EVENT_FOREGROUND_APP_CHANGE need recheck! " + this.mFgNeedRate + "->" + appNeedRate);
            this.mFgNeedRate = appNeedRate;
            long bgLimitRate = Math.max(getBgLimitRate(this.mBgRate, this.mFgNeedRate, DataLimitPolicy.this.appLimitManager.lastScale), DataLimitPolicy.this.config.minRate);
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "foregroundAppChange:rate change " + this.mBgLimitRate + " -> " + bgLimitRate);
            this.mBgLimitRate = bgLimitRate;
            // Keys are collected first and removed after the walk, so the map is not changed while
            // it is being iterated.
            ArrayList<Integer> foregroundUids = DataLimitPolicy.this.foregroundMonitor.getForegroundUids();
            if (foregroundUids.size() != 0) {
                ArrayList<SpeedKey> foregroundKeys = new ArrayList<>();
                for (Map.Entry<SpeedKey, SpeedsValue> next : this.mBgRateList.entrySet()) {
                    if (foregroundUids.contains(Integer.valueOf(next.getValue().mUid))) {
                        foregroundKeys.add(next.getKey());
                    }
                }
                for (SpeedKey speedKey : foregroundKeys) {
                    SpeedsValue removed = this.mBgRateList.remove(speedKey);
                    NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "remove foreground socket " + speedKey + "uid:" + removed.mUid);
                }
            }
            // Thermal speeds cap each direction. Without a thermal config, both directions follow
            // mBgLimitRate.
            if (DataLimitPolicy.this.thermalManager.hasThermalConfig(DataLimitPolicy.this.netId)) {
                Pair thermalSpeed = DataLimitPolicy.this.thermalManager.getThermalSpeed(DataLimitPolicy.this.netId);
                NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "thermalEnabled rxspeed:" + thermalSpeed.first + ",txspeed:" + thermalSpeed.second + ",origRate:" + this.mBgLimitRate);
                this.mBgLimitRxRate = Math.min(((Long) thermalSpeed.first).longValue(), this.mBgLimitRate);
                this.mBgLimitTxRate = Math.min(((Long) thermalSpeed.second).longValue(), this.mBgLimitRate);
            } else {
                this.mBgLimitTxRate = this.mBgLimitRxRate = this.mBgLimitRate;
            }
            HashMap<SpeedKey, Long> rxRates = DataLimitPolicy.this.appLimitManager.computeSocketLimitSpeeds(this.mBgRateList, this.mBgLimitRxRate);
            HashMap<SpeedKey, Long> txRates = DataLimitPolicy.this.appLimitManager.computeSocketLimitSpeeds(this.mBgRateList, this.mBgLimitTxRate);
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "foregroundAppChange:RxLimitRate:" + this.mBgLimitRxRate + ",TxLimitRate:" + this.mBgLimitTxRate + ",rxRates:" + rxRates + ",txRates:" + txRates);
            // Both maps empty means no socket is left to limit.
            if (rxRates.size() == 0 && txRates.size() == 0) {
                DataLimitPolicy.logInfo(DataLimitPolicy.this, "mLimitRateResult.size is null, trans to idle");
                DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.waitingState);
                return;
            }
            setLimitCmd(0, txRates, this.mBgLimitTxRate);
            setLimitCmd(1, rxRates, this.mBgLimitRxRate);
            // Restarting the timer gives the new rules five seconds before the next delay check.
            DataLimitPolicy.removeRecheckMessagesOnLimit(DataLimitPolicy.this);
            DataLimitPolicy.this.sendMessageDelayed(3, 5000L);
        }

        /**
         * Picks one of three bands by how bgRate compares with fgNeedRate, using integer division;
         * callers clamp the result to at least minRate. With scale 50: bg 1000 and fg 300 gives
         * 1000 - 300 = 700. Bg 1000 and fg 600 gives scaled 500, then (400 + 500) / 2 = 450. Bg
         * 500, fg 600 and minRate 100 gives scaled 250, then (300 + 250) / 4 = 137.
         */
        private long getBgLimitRate(long bgRate, long fgNeedRate, int scale) {
            if (bgRate > fgNeedRate * 2L) {
                return bgRate - fgNeedRate;
            }
            // scale is applied as a percentage of bgRate.
            long scaledRate = scale * bgRate / 100L;
            if (bgRate > fgNeedRate) {
                return (bgRate - fgNeedRate + scaledRate) / 2L;
            }
            return (3L * DataLimitPolicy.this.config.minRate + scaledRate) / 4;
        }

        /* type 0 sets tx rules, type 1 sets rx rules; rules no longer in the map are deleted */
        private void setLimitCmd(int type, HashMap<SpeedKey, Long> rates, long totalRate) {
            // Example for one direction: with {A, B} installed and new rates {B, C}, rules for B
            // and C are set, A is deleted, and the stored map becomes {B, C}.
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "setLimitCmd " + type + "," + rates + "," + totalRate);
            if (type == 0) {
                for (Map.Entry<SpeedKey, Long> entry : rates.entrySet()) {
                    DataLimitPolicy.this.trafficControl.setRule(DataLimitPolicy.this.ifaceName, 0, entry.getKey(), entry.getValue().longValue(), totalRate);
                    NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "set speed limit " + DataLimitPolicy.this.ifaceName + ",type(" + type + ")," + entry.getKey() + "," + entry.getValue() + "," + totalRate);
                    // Removing each key that gets a new rate leaves only keys without one, and the
                    // next loop deletes exactly those.
                    this.mLimitTxRateResult.remove(entry.getKey());
                }
                for (Map.Entry<SpeedKey, Long> next : this.mLimitTxRateResult.entrySet()) {
                    NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "remove speed limit " + DataLimitPolicy.this.ifaceName + "," + next.getKey() + "," + next.getValue());
                    DataLimitPolicy.this.trafficControl.deleteRule(DataLimitPolicy.this.ifaceName, 0, next.getKey());
                }
                // The stored map is replaced so it always matches the rules now installed for this
                // direction.
                this.mLimitTxRateResult.clear();
                this.mLimitTxRateResult.putAll(rates);
            } else if (type == 1) {
                for (Map.Entry<SpeedKey, Long> entry : rates.entrySet()) {
                    DataLimitPolicy.this.trafficControl.setRule(DataLimitPolicy.this.ifaceName, 1, entry.getKey(), entry.getValue().longValue(), totalRate);
                    NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "set speed limit " + DataLimitPolicy.this.ifaceName + ",type(" + type + ")," + entry.getKey() + "," + entry.getValue() + "," + totalRate);
                    this.mLimitRxRateResult.remove(entry.getKey());
                }
                for (Map.Entry<SpeedKey, Long> next : this.mLimitRxRateResult.entrySet()) {
                    NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "remove speed limit " + DataLimitPolicy.this.ifaceName + "," + next.getKey() + "," + next.getValue());
                    DataLimitPolicy.this.trafficControl.deleteRule(DataLimitPolicy.this.ifaceName, 1, next.getKey());
                }
                this.mLimitRxRateResult.clear();
                this.mLimitRxRateResult.putAll(rates);
            }
        }

        /**
         * Grades one re-measured delay. A delay of 500 or more halves the budget and marks the
         * result bad. A delay above 200 that is also above the last one cuts the budget to two
         * thirds. Anything else changes nothing. When no cut is applied, the open record is closed
         * with the settled rates.
         */
        private void tcpDelayRecheckDone(int requestId, long httpDelay) {
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "setDataLimitBlacklistMode after. datalimit_tcpdelay = " + httpDelay + ",mPreTcpDelay = " + this.mPreTcpDelay);
            boolean rateChanged;
            boolean delayOk;
            if (httpDelay >= 500L) {
                this.mRetryCount++;
                // Example with budget 900 and minRate 100: delay 600 asks for 450. At a budget of
                // 100 the request is 100 again, which checkSetNewRate refuses, so the record
                // closes with result false.
                rateChanged = checkSetNewRate(Math.max(this.mBgLimitRate / 2L, DataLimitPolicy.this.config.minRate));
                delayOk = false;
            } else {
                // Example: delay 300 after 250 asks for 600. Delay 300 after 350 asks for nothing
                // and closes the record as good.
                if (httpDelay > 200L && httpDelay > this.mPreTcpDelay) {
                    this.mRetryCount++;
                    rateChanged = checkSetNewRate(Math.max(this.mBgLimitRate * 2L / 3L, DataLimitPolicy.this.config.minRate));
                } else {
                    rateChanged = false;
                }
                delayOk = true;
            }
            // After a successful cut the record stays open; the five-second timer queued by
            // checkSetNewRate leads to another measurement.
            if (!rateChanged) {
                DataLimitRecorder recorder = DataLimitPolicy.this.recordManager;
                int recordId = this.mRecordId;
                long preTcpDelay = this.mPreTcpDelay;
                int retryCount = this.mRetryCount;
                long bgLimitRxRate = this.mBgLimitRxRate;
                long bgLimitTxRate = this.mBgLimitTxRate;
                NetworkUtils.logDebugWithTag("DataLimitRecord", "recordStart " + recordId);
                DataLimitRecorder.RecordData recordData = recorder.records.get(recordId);
                if (recordData == null) {
                    NetworkUtils.logErrorWithTag("DataLimitRecord", "recordData is null");
                } else {
                    recordData.limitBgRxRate = bgLimitRxRate;
                    recordData.limitBgTxRate = bgLimitTxRate;
                    recordData.beforeTcpDelay = preTcpDelay;
                    recordData.afterTcpDelay = httpDelay;
                    recordData.result = delayOk;
                    recordData.retryCount = retryCount;
                    recordData.isValid = true;
                    recordData.afterSlow = recorder.slowState;
                    // startTime is static and shared by every policy. The first closed record
                    // starts the period, and a record closing more than rateLimitCount hours later
                    // triggers upload and starts a new period.
                    Format simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Long now = System.currentTimeMillis();
                    NetworkUtils.logErrorWithTag("DataLimitRecord", "checkIfNeedReportCallCount calTime = " + simpleDateFormat.format(Long.valueOf(DataLimitRecorder.startTime)));
                    if (DataLimitRecorder.startTime == 0L) {
                        DataLimitRecorder.startTime = now;
                        NetworkUtils.logErrorWithTag("DataLimitRecord", "first calculate time is " + simpleDateFormat.format(now));
                    } else if (now - DataLimitRecorder.startTime > recorder.config.rateLimitCount * 3600000L) {
                        DataLimitRecorder.startTime = now;
                        recorder.upload();
                    }
                }
                // Clearing mRecordId keeps exit from deleting the finished record.
                this.mRecordId = -1;
                this.mRetryCount = 0;
            }
            // Updated on every reply, so the next comparison is against the latest delay.
            this.mPreTcpDelay = httpDelay;
        }

        /**
         * Uses the full check, so a limit driven by score survives a thermal change. The combined
         * budget is kept, and only the per-direction caps are recomputed.
         */
        private void thermalLimitChanged() {
            DataLimitPolicy.this.logDebug("thermalLimitChanged");
            if (!DataLimitPolicy.this.checkNeedLimitSpeed()) {
                DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.waitingState);
            } else {
                if (DataLimitPolicy.this.thermalManager.hasThermalConfig(DataLimitPolicy.this.netId)) {
                    Pair thermalSpeed = DataLimitPolicy.this.thermalManager.getThermalSpeed(DataLimitPolicy.this.netId);
                    NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "thermalEnabled rxspeed:" + thermalSpeed.first + ",txspeed:" + thermalSpeed.second + ",origRate:" + this.mBgLimitRate);
                    this.mBgLimitRxRate = Math.min(((Long) thermalSpeed.first).longValue(), this.mBgLimitRate);
                    this.mBgLimitTxRate = Math.min(((Long) thermalSpeed.second).longValue(), this.mBgLimitRate);
                } else {
                    this.mBgLimitTxRate = this.mBgLimitRxRate = this.mBgLimitRate;
                }
                HashMap<SpeedKey, Long> rxRates = DataLimitPolicy.this.appLimitManager.computeSocketLimitSpeeds(this.mBgRateList, this.mBgLimitRxRate);
                HashMap<SpeedKey, Long> txRates = DataLimitPolicy.this.appLimitManager.computeSocketLimitSpeeds(this.mBgRateList, this.mBgLimitTxRate);
                NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "thermalLimitChanged:RxLimitRate:" + this.mBgLimitRxRate + ",TxLimitRate:" + this.mBgLimitTxRate + ",rxRates:" + rxRates + ",txRates:" + txRates);
                if (rxRates.size() == 0 && txRates.size() == 0) {
                    DataLimitPolicy.logInfo(DataLimitPolicy.this, "mLimitRateResult.size is null, trans to idle");
                    DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.waitingState);
                    return;
                }
                setLimitCmd(0, txRates, this.mBgLimitTxRate);
                setLimitCmd(1, rxRates, this.mBgLimitRxRate);
            }
        }

        /**
         * Builds the first budget from interface speeds at entry, installs per-socket rules,
         * queues the first re-measure and opens a record.
         */
        @Override
        public void enter() {
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "enter " + getName());
            // The casts assume getIfaceSpeeds returns ((foreground speed, background speed),
            // background socket map). Each rate is rx plus tx.
            Pair ifaceSpeeds = DataLimitPolicy.this.speedStats.getIfaceSpeeds(DataLimitPolicy.this.ifIndex);
            this.mFgRate = ((IfaceSpeedsValue) ((Pair) ifaceSpeeds.first).first).mRxSpeed + ((IfaceSpeedsValue) ((Pair) ifaceSpeeds.first).first).mTxSpeed;
            this.mBgRate = ((IfaceSpeedsValue) ((Pair) ifaceSpeeds.first).second).mRxSpeed + ((IfaceSpeedsValue) ((Pair) ifaceSpeeds.first).second).mTxSpeed;
            this.mBgRateList = (HashMap<SpeedKey, SpeedsValue>) ifaceSpeeds.second;
            this.mFgNeedRate = DataLimitPolicy.this.appLimitManager.appNeedRate;
            // Seeds the rising-delay baseline with the delay PreCheckState measured.
            this.mPreTcpDelay = DataLimitPolicy.this.tcpDelay;
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "LimitState: mBgRate:" + this.mBgRate + ",mFgRate:" + this.mFgRate + ",mFgNeedRate:" + this.mFgNeedRate + ",mPreTcpDelay:" + this.mPreTcpDelay + ",mBgRateList:" + this.mBgRateList);
            this.mBgLimitRate = Math.max(getBgLimitRate(this.mBgRate, this.mFgNeedRate, DataLimitPolicy.this.appLimitManager.lastScale), DataLimitPolicy.this.config.minRate);
            if (DataLimitPolicy.this.thermalManager.hasThermalConfig(DataLimitPolicy.this.netId)) {
                Pair thermalSpeed = DataLimitPolicy.this.thermalManager.getThermalSpeed(DataLimitPolicy.this.netId);
                NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "thermalEnabled rxspeed:" + thermalSpeed.first + ",txspeed:" + thermalSpeed.second + ",origRate:" + this.mBgLimitRate);
                this.mBgLimitRxRate = Math.min(((Long) thermalSpeed.first).longValue(), this.mBgLimitRate);
                this.mBgLimitTxRate = Math.min(((Long) thermalSpeed.second).longValue(), this.mBgLimitRate);
            } else {
                this.mBgLimitTxRate = this.mBgLimitRxRate = this.mBgLimitRate;
            }
            HashMap<SpeedKey, Long> rxRates = DataLimitPolicy.this.appLimitManager.computeSocketLimitSpeeds(this.mBgRateList, this.mBgLimitRxRate);
            HashMap<SpeedKey, Long> txRates = DataLimitPolicy.this.appLimitManager.computeSocketLimitSpeeds(this.mBgRateList, this.mBgLimitTxRate);
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "after calc limit message:RxLimitRate:" + this.mBgLimitRxRate + ",TxLimitRate:" + this.mBgLimitTxRate + ",rxRates:" + rxRates + ",txRates:" + txRates);
            // Nothing to limit, so the machine goes back to WaitingState. recheckWait is set right
            // after transitionTo, so the flag is already true when WaitingState.enter runs its
            // check, and message 14 ends the wait five seconds later.
            if (rxRates.size() == 0 && txRates.size() == 0) {
                DataLimitPolicy.logInfo(DataLimitPolicy.this, "mLimitRateResult.size is null, trans to idle");
                DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.waitingState);
                DataLimitPolicy.this.recheckWait = true;
                DataLimitPolicy.this.sendMessageDelayed(14, 5000L);
                return;
            }
            setLimitCmd(0, txRates, this.mBgLimitTxRate);
            setLimitCmd(1, rxRates, this.mBgLimitRxRate);
            // The first delay re-measure comes five seconds after the rules go in.
            DataLimitPolicy.this.sendMessageDelayed(3, 5000L);
            DataLimitRecorder recorder = DataLimitPolicy.this.recordManager;
            String iface = DataLimitPolicy.this.ifaceName;
            long bgRate = this.mBgRate;
            ArrayList foregroundApps = DataLimitPolicy.this.foregroundMonitor.getForegroundApps();
            ArrayList<String> bgApps = DataLimitPolicy.getBgStatsApps(DataLimitPolicy.this, this.mBgRateList);
            Network policyNetwork = DataLimitPolicy.this.network;
            NetworkUtils.logDebugWithTag("DataLimitRecord", "recordStart " + iface + " fg:" + foregroundApps + "; bg:" + bgApps);
            // Record ids come from the static counter, which restarts at 1 once it reaches
            // Integer.MAX_VALUE.
            DataLimitRecorder.defaultCount = DataLimitRecorder.defaultCount.intValue() + 1;
            if (DataLimitRecorder.defaultCount.intValue() >= Integer.MAX_VALUE) {
                DataLimitRecorder.defaultCount = 1;
            }
            int recordId = DataLimitRecorder.defaultCount;
            // RecordData is an inner class of the recorder, so it is built through that instance
            // and stored under the id before it is filled.
            DataLimitRecorder.RecordData recordData = recorder.new RecordData();
            recorder.records.put(recordId, recordData);
            recordData.recordStartData(iface, bgRate, foregroundApps, bgApps, policyNetwork);
            NetworkUtils.logDebugWithTag("DataLimitRecord", "recordStart return " + recordId);
            this.mRecordId = recordId;
            // Event 1 tells the notifier that limiting has started; exit sends 2.
            DataLimitPolicy.reportStateChange(DataLimitPolicy.this);
            DataLimitPolicy.this.eventNotifier.eventNotify(DataLimitPolicy.this.netId, 1);
        }

        /**
         * Runs on every way out, including screen off and EndState, so all rules on the interface
         * are cleared whether or not they were tracked here.
         */
        @Override
        public void exit() {
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "exit " + getName());
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "clean limit " + DataLimitPolicy.this.ifaceName);
            DataLimitCmd limitCmd = DataLimitPolicy.this.trafficControl;
            String iface = DataLimitPolicy.this.ifaceName;
            // clearrule removes rules for the whole interface, and the tracking maps are then
            // emptied to match.
            String runOplusNetdCmd = limitCmd.runOplusNetdCmd("opluslimitcmd clearrule " + iface, new int[]{0});
            NetworkUtils.logDebugWithTag("DataLimitCmd", "opluslimitcmd clearrule, result = " + runOplusNetdCmd + ", ifname:" + iface);
            runOplusNetdCmd.equals("success");
            this.mLimitRxRateResult.clear();
            this.mLimitTxRateResult.clear();
            this.mRetryCount = 0;
            this.mPreTcpDelay = -1L;
            // A measurement still running is cancelled so its reply cannot reach a later
            // LimitState.
            if (this.mRequestId != -1) {
                TcpHandshakeDelayMeasurer.getInstance().cancelDelayTask(this.mRequestId);
                this.mRequestId = -1;
            }
            // A record still open here never settled, so it is discarded rather than kept for
            // upload.
            int recordId = this.mRecordId;
            if (recordId != -1) {
                DataLimitPolicy.this.recordManager.records.remove(Integer.valueOf(recordId));
                this.mRecordId = -1;
            }
            // Drops any queued re-measure 3.
            DataLimitPolicy.removeRecheckMessagesOnExit(DataLimitPolicy.this);
            DataLimitPolicy.this.eventNotifier.eventNotify(DataLimitPolicy.this.netId, 2);
        }

        /**
         * Messages not listed return false and go to CheckingState, then to DefaultState.
         */
        @Override
        public boolean processMessage(Message msg) {
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "processMessage " + getName() + " " + msg.what);
            switch (msg.what) {
                // Only one measurement runs at a time: any older one is cancelled before a new one
                // starts, and the new reply comes back as 4.
                case 3: {
                    if (this.mRequestId != -1) {
                        DataLimitPolicy.logInfo(DataLimitPolicy.this, "recheck tcp is running!, so cancel old task " + this.mRequestId);
                        TcpHandshakeDelayMeasurer.getInstance().cancelDelayTask(this.mRequestId);
                        this.mRequestId = -1;
                    }
                    TcpHandshakeDelayMeasurer measurer = TcpHandshakeDelayMeasurer.getInstance();
                    this.mRequestId = measurer.getTcpHandshakeDelay(DataLimitPolicy.this.network, DataLimitPolicy.this.getHandler(), 4, DataLimitPolicy.this.config.getNetworkServerInfo());
                    DataLimitPolicy.this.recordManager.networkProbeCount++;
                    NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "start check http delay " + this.mRequestId);
                    // A failed start leaves mRequestId at -1. No 3 is queued on this path, so
                    // measuring resumes only when another 3 arrives.
                    if (this.mRequestId == -1) {
                        DataLimitPolicy.logError(DataLimitPolicy.this, "getTcpHandshakeDelay failed!");
                    }
                    break;
                }
                case 4:
                    // A reply whose arg1 differs from the outstanding id comes from a cancelled
                    // request and is ignored.
                    if (this.mRequestId != msg.arg1) {
                        DataLimitPolicy.logError(DataLimitPolicy.this, "mRequestId not match! " + this.mRequestId + "," + msg.arg1);
                        break;
                    }
                    this.mRequestId = -1;
                    tcpDelayRecheckDone(msg.arg2, ((Long) msg.obj).longValue());
                    break;
                case 5: {
                    int newScore = msg.arg1;
                    int oldScore = msg.arg2;
                    NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "network score change " + oldScore + "->" + newScore);
                    // scores from 60 to 100 count as good
                    if (DataLimitPolicy.this.dataScore.isScoreBelowThreshold(newScore) && oldScore >= 60 && oldScore <= 100) {
                        checkSetNewRate(Math.max(this.mBgLimitRate / 2L, DataLimitPolicy.this.config.minRate));
                        break;
                    }
                    if (DataLimitPolicy.this.dataScore.isScoreBelowThreshold(newScore) && DataLimitPolicy.this.dataScore.isScoreBelowThreshold(oldScore) && newScore <= oldScore) {
                        checkSetNewRate(Math.max(this.mBgLimitRate / 4L, DataLimitPolicy.this.config.minRate));
                        break;
                    }
                    if (newScore >= 60 && newScore <= 100 && DataLimitPolicy.this.dataScore.isScoreBelowThreshold(oldScore)) {
                        DataLimitPolicy.this.eventNotifier.eventNotify(DataLimitPolicy.this.netId, 3);
                    }
                    break;
                }
                // Same back-off as the empty-rates path in enter: WaitingState with recheckWait
                // set and a wake-up five seconds later.
                case 9: {
                    NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "config change, need recheck!");
                    DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.waitingState);
                    DataLimitPolicy.this.recheckWait = true;
                    DataLimitPolicy.this.sendMessageDelayed(14, 5000L);
                    break;
                }
                case 10:
                    foregroundAppChange();
                    break;
                case 11: {
                    boolean booleanValue = ((Boolean) msg.obj).booleanValue();
                    NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "activity scale change, higher " + booleanValue);
                    // Only a higher scale matters, and checkSetNewRate applies the recomputed rate
                    // only if it is below the current budget.
                    if (booleanValue) {
                        checkSetNewRate(Math.max(getBgLimitRate(this.mBgRate, this.mFgNeedRate, DataLimitPolicy.this.appLimitManager.lastScale), DataLimitPolicy.this.config.minRate));
                    }
                    break;
                }
                case 12: {
                    ((Boolean) msg.obj).booleanValue();
                    // The decision comes from the score-free check, not from the payload; limiting
                    // ends when the check fails.
                    if (!DataLimitPolicy.this.checkNeedLimitSpeedExceptScore()) {
                        DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.waitingState);
                    }
                    break;
                }
                case 13: {
                    int oldRat = msg.arg1;
                    int newRat = msg.arg2;
                    NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "rat change " + oldRat + "->" + newRat);
                    // Only a move to a higher RAT value ends limiting; lower or equal values keep
                    // it.
                    if (newRat > oldRat) {
                        DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.waitingState);
                    }
                    break;
                }
                case 15: {
                    // pair holds the rx and tx maps, already narrowed to this interface.
                    Pair pair = (Pair) msg.obj;
                    NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "bg bw change!");
                    bwChange((HashMap<SpeedKey, SpeedsValue>) pair.first, (HashMap<SpeedKey, SpeedsValue>) pair.second);
                    break;
                }
                case 16: {
                    ((Boolean) msg.obj).booleanValue();
                    if (!DataLimitPolicy.this.checkNeedLimitSpeedExceptScore()) {
                        DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.waitingState);
                    }
                    break;
                }
                case 18: {
                    NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "recv EVENT_EXIT_LIMIT_STATE trans to idel");
                    DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.waitingState);
                    break;
                }
                case 19:
                    thermalLimitChanged();
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Takes one TCP handshake delay sample and uses it to choose between LimitState and
     * WaitingState.
     */
    public class PreCheckState extends State {
        private int mRequestId = -1;

        private PreCheckState() {
        }

        @Override
        public void enter() {
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "enter " + getName());
            DataLimitPolicy.reportStateChange(DataLimitPolicy.this);
            // The reply arrives as message 2, with the request id in arg1 and the delay in obj.
            this.mRequestId = TcpHandshakeDelayMeasurer.getInstance().getTcpHandshakeDelay(DataLimitPolicy.this.network, DataLimitPolicy.this.getHandler(), 2, DataLimitPolicy.this.config.getNetworkServerInfo());
            DataLimitPolicy.this.recordManager.networkProbeCount++;
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "PreCheckState start mRequestId " + this.mRequestId);
            // A failed start uses the same five-second recheckWait back-off as LimitState.
            if (this.mRequestId == -1) {
                DataLimitPolicy.logError(DataLimitPolicy.this, "getTcpHandshakeDelay failed!");
                DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.waitingState);
                DataLimitPolicy.this.recheckWait = true;
                DataLimitPolicy.this.sendMessageDelayed(14, 5000L);
            }
        }

        @Override
        public void exit() {
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "exit " + getName());
            if (this.mRequestId != -1) {
                TcpHandshakeDelayMeasurer.getInstance().cancelDelayTask(this.mRequestId);
                this.mRequestId = -1;
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "processMessage " + getName() + " " + msg.what);
            int what = msg.what;
            if (what != 2) {
                if (what == 12) {
                    ((Boolean) msg.obj).booleanValue();
                    // During the measurement, 12 and 16 re-run the full check and abort to
                    // WaitingState when it fails; exit then cancels the pending request.
                    if (!DataLimitPolicy.this.checkNeedLimitSpeed()) {
                        DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.waitingState);
                    }
                } else if (what != 16) {
                    return false;
                } else {
                    ((Boolean) msg.obj).booleanValue();
                    if (!DataLimitPolicy.this.checkNeedLimitSpeed()) {
                        DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.waitingState);
                    }
                }
            } else {
                NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "tcp delay check done: " + this.mRequestId);
                if (this.mRequestId != msg.arg1) {
                    // A stale reply is ignored, and the state keeps waiting for the matching one.
                    DataLimitPolicy.logInfo(DataLimitPolicy.this, "request id not match!! ignore!" + this.mRequestId + "," + msg.arg1);
                } else {
                    this.mRequestId = -1;
                    long longValue = ((Long) msg.obj).longValue();
                    NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "PreCheckState delay=" + longValue);
                    // Forced limiting, through mustLimit or a thermal config, skips the delay
                    // test.
                    if (DataLimitPolicy.this.appLimitManager.lastMustLimit || DataLimitPolicy.this.thermalManager.hasThermalConfig(DataLimitPolicy.this.netId)) {
                        NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "must limit so trans to limitState");
                        // tcpDelay is stored before the transition so that LimitState.enter sees
                        // it.
                        DataLimitPolicy.this.tcpDelay = longValue;
                        DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.limitState);
                    } else if (longValue >= 100L && (longValue >= 200L || DataLimitPolicy.this.dataScore.isScoreLow(DataLimitPolicy.this.netId))) {
                        NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "noral need limit so trans to limitState");
                        DataLimitPolicy.this.tcpDelay = longValue;
                        DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.limitState);
                    } else {
                        NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "network is good enough, return delay " + longValue);
                        DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.waitingState);
                    }
                }
            }
            return true;
        }
    }

    /**
     * Child of DefaultState outside CheckingState, so speed monitoring for the interface is off
     * here. Only screen on (7) leaves; other messages go to DefaultState.
     */
    public class StopState extends State {
        private StopState() {
        }

        @Override
        public void enter() {
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "enter " + getName());
            DataLimitPolicy.reportStateChange(DataLimitPolicy.this);
            super.enter();
        }

        @Override
        public void exit() {
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "exit " + getName());
            super.exit();
        }

        @Override
        public boolean processMessage(Message msg) {
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "processMessage " + getName() + " " + msg.what);
            if (msg.what != 7) {
                return false;
            }
            DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.waitingState);
            return true;
        }
    }

    /**
     * Idle state under CheckingState. Entry and a set of events re-run checkNeedLimitSpeed and
     * move to PreCheckState when it passes.
     */
    public class WaitingState extends State {
        private WaitingState() {
        }

        @Override
        public void enter() {
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "enter " + getName());
            // When recheckWait was set just before this transition, the check fails and the
            // machine stays here until message 14.
            if (DataLimitPolicy.this.checkNeedLimitSpeed()) {
                DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.preCheckState);
            }
            DataLimitPolicy.reportStateChange(DataLimitPolicy.this);
        }

        @Override
        public void exit() {
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "exit " + getName());
            // Leaving clears the back-off so the next entry is not blocked, and drops a 14 that is
            // still pending.
            DataLimitPolicy.this.recheckWait = false;
            DataLimitPolicy.removeRecheckMessage(DataLimitPolicy.this);
        }

        @Override
        public boolean processMessage(Message msg) {
            NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "processMessage " + getName() + " " + msg.what);
            int what = msg.what;
            if (what != 5) {
                if (what != 12) {
                    // 19, 7 and 8, plus 15 and 17 through the break below, all reach the shared
                    // check after the switch.
                    if (what != 19 && what != 7 && what != 8) {
                        switch (what) {
                            case 14: {
                                // The flag is cleared first, because checkNeedLimitSpeed returns
                                // false while it is set.
                                DataLimitPolicy.this.recheckWait = false;
                                if (DataLimitPolicy.this.checkNeedLimitSpeed()) {
                                    DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.preCheckState);
                                }
                                return true;
                            }
                            case 15:
                            case 17:
                                break;
                            case 16:
                                // Only a VPN disconnect can start limiting; a connect is consumed
                                // and changes nothing.
                                if (!((Boolean) msg.obj).booleanValue() && DataLimitPolicy.this.checkNeedLimitSpeed()) {
                                    DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.preCheckState);
                                }
                                return true;
                            default:
                                return false;
                        }
                    }
                    if (DataLimitPolicy.this.checkNeedLimitSpeed()) {
                        DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.preCheckState);
                    }
                } else if (((Boolean) msg.obj).booleanValue() && DataLimitPolicy.this.checkNeedLimitSpeed()) {
                    DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.preCheckState);
                }
            } else {
                // Any score change for this network re-runs the full check.
                NetworkUtils.logDebugWithTag(DataLimitPolicy.this.getName(), "EVENT_SCORE_CHANGE " + msg.arg2 + "->" + msg.arg1);
                if (DataLimitPolicy.this.checkNeedLimitSpeed()) {
                    DataLimitPolicy.this.transitionTo(DataLimitPolicy.this.preCheckState);
                }
            }
            return true;
        }
    }

    public DataLimitPolicy(Context context2, DataLimitConfig policyConfig, AppForegroundMonitor appChangeMonitor, DataLimitAppManager limitApps, SpeedMonitor speedMonitor, DataNetworkManager networkMonitor2, DataLimitCmd trafficController, ScreenStateMonitor screenMonitor2, DataLimitScore score, DataLimitRecorder recorder, Network network2, IEventNotify notifyManager, Looper looper) {
        // The machine name includes the network, so each per-network instance logs under its own
        // tag.
        super("DataLimitPolicy-" + network2, looper);
        this.context = context2;
        this.config = policyConfig;
        this.foregroundMonitor = appChangeMonitor;
        this.appLimitManager = limitApps;
        this.speedStats = speedMonitor;
        this.networkMonitor = networkMonitor2;
        this.trafficControl = trafficController;
        this.screenMonitor = screenMonitor2;
        this.dataScore = score;
        this.recordManager = recorder;
        this.thermalManager = ThermalSpeedManager.getInstance();
        this.network = network2;
        this.eventNotifier = notifyManager;
        this.netId = network2.netId;
        this.ifaceName = networkMonitor2.getInterfaceName(this.netId);
        this.ifIndex = networkMonitor2.getInterfaceIndex(this.netId);
        // A registration failure is logged and construction continues, so the machine can start
        // with some listeners missing.
        try {
            logDebug("init");
            policyConfig.addConfigChangeListener(this.configChangeListener);
            appChangeMonitor.addAppChangeListener(this.foregroundListener);
            screenMonitor2.addScreenListener(this.screenListener);
            // Lists checked with contains receive each listener only once.
            if (!limitApps.limitListeners.contains(this.appLimitListener)) {
                limitApps.limitListeners.add(this.appLimitListener);
            }
            synchronized (speedMonitor.listeners) {
                speedMonitor.listeners.add(this.bandwidthListener);
            }
            networkMonitor2.addListener(this.networkListener);
            if (!score.scoreChangeListeners.contains(this.scoreListener)) {
                score.scoreChangeListeners.add(this.scoreListener);
            }
            synchronized (this.thermalManager.thermalListeners) {
                this.thermalManager.thermalListeners.put(this.netId, this.thermalListener);
            }
        } catch (Exception e) {
            String message = EffectUtils.appendExceptionMessage(e, EffectUtils.newBuilderWith("init DataLimitPolicy failed!"));
            NetworkUtils.logErrorWithTag(getName(), message);
        }
        // The tree has DefaultState over CheckingState and StopState, CheckingState over
        // WaitingState, PreCheckState and LimitState, and EndState standing alone.
        addState(this.defaultState);
        addState(this.checkingState, this.defaultState);
        addState(this.waitingState, this.checkingState);
        addState(this.preCheckState, this.checkingState);
        addState(this.limitState, this.checkingState);
        addState(this.stopState, this.defaultState);
        addState(this.endState);
        setDbg(false);
        // On start, DefaultState picks WaitingState or StopState from the screen state.
        setInitialState(this.defaultState);
        start();
    }

    /**
     * Reads the current state kind and forwards it to stateChange only when it differs from the
     * last value sent.
     */
    public static void reportStateChange(DataLimitPolicy policy) {
        int stateType = policy.getStateType();
        if (stateType != policy.lastStateType) {
            policy.logDebug("state change " + policy.lastStateType + "->" + stateType);
            policy.lastStateType = stateType;
            policy.eventNotifier.stateChange(policy.netId, stateType);
        }
    }

    /**
     * A null package manager yields an empty list. Otherwise the list holds one package name per
     * distinct uid, in map iteration order.
     */
    public static ArrayList<String> getBgStatsApps(DataLimitPolicy policy, HashMap<SpeedKey, SpeedsValue> values) {
        PackageManager packageManager = policy.context.getPackageManager();
        ArrayList<String> apps;
        if (packageManager == null) {
            apps = new ArrayList<>();
        } else {
            HashSet<Integer> seenUids = new HashSet<>();
            apps = new ArrayList<>();
            values.forEach((key, value) -> collectPackage(seenUids, packageManager, apps, value));
            policy.logd("getBgStatsApps:" + apps);
        }
        return apps;
    }

    /* adds the first package of each uid not seen before */
    public static void collectPackage(HashSet<Integer> seenUids, PackageManager packageManager, ArrayList<String> apps, SpeedsValue value) {
        if (!seenUids.contains(value.mUid)) {
            String[] packagesForUid = packageManager.getPackagesForUid(value.mUid);
            if (packagesForUid != null && packagesForUid.length != 0) {
                seenUids.add(value.mUid);
                apps.add(packagesForUid[0]);
            }
        }
    }

    /* a socket belongs to logkit when its cookie matches logkit's apart from the low 16 bits */
    private void markIfLogkitSocket(Long logkitCookie, SpeedKey speedKey) {
        // Example: cookies 0x12340001 and 0x1234ffff match, and 0x12350001 does not.
        if (logkitCookie != null && (logkitCookie.longValue() & ~0xffffL) == (speedKey.value & ~0xffffL)) {
            this.isLogkitInBg = true;
        }
    }

    /**
     * With a thermal config, only background speed and recheckWait count. Otherwise a reason to
     * limit is needed (low score, mustLimit or isLogkitInBg), and no-limit, VPN, a locked
     * keyguard, background speed at or below minRate or recheckWait each veto it.
     */
    public final boolean checkNeedLimitSpeed() {
        boolean scoreBad = this.dataScore.isScoreLow(this.netId);
        boolean appNotLimit = this.appLimitManager.lastDonotLimit;
        boolean vpnConnected = this.networkMonitor.vpnConnected;
        KeyguardManager keyguardManager = this.screenMonitor.keyguardManager;
        // A missing keyguard manager counts as unlocked.
        boolean isKeyguardLocked = keyguardManager != null ? keyguardManager.isKeyguardLocked() : false;
        Pair ifaceSpeeds = this.speedStats.getIfaceSpeeds(this.ifIndex);
        IfaceSpeedsValue bgSpeed = (IfaceSpeedsValue) ((Pair) ifaceSpeeds.first).second;
        HashMap<SpeedKey, SpeedsValue> bgSockets = (HashMap<SpeedKey, SpeedsValue>) ifaceSpeeds.second;
        // Reset before the scan, because markIfLogkitSocket can only set the flag.
        this.isLogkitInBg = false;
        // A missing entry gives null, which matches no socket.
        Long logkitCookie = DpiManager.getInstance().uidTimestamps.get("com.oplus.logkit");
        bgSockets.forEach((key, value) -> checkLogkitSocket(this, logkitCookie, key, value));
        boolean logkitInBg = this.isLogkitInBg;
        logDebug("bgSpeed:" + bgSpeed.mRxSpeed + "," + bgSpeed.mTxSpeed);
        // Example: with minRate 100, rx 60 and tx 50 give 110 and pass; a sum of exactly 100
        // fails.
        boolean bgSpeedOk = bgSpeed.mRxSpeed + bgSpeed.mTxSpeed > this.config.minRate;
        boolean mustLimit = this.appLimitManager.lastMustLimit;
        boolean thermalEnabled = this.thermalManager.hasThermalConfig(this.netId);
        logDebug("checkNeedLimitSpeed: scoreBad:" + scoreBad + ",appNotLimit:" + appNotLimit + ",vpnConnected:" + vpnConnected + ",isKeyGardLock:" + isKeyguardLocked + ",bgSpeedOk:" + bgSpeedOk + ",mustLimit:" + mustLimit + ",mRecheckWait:" + this.recheckWait + ", isLogkitInBg: " + logkitInBg + ",thermalEnabled:" + thermalEnabled);
        if (thermalEnabled) {
            return bgSpeedOk && !this.recheckWait;
        }
        return (scoreBad || mustLimit || logkitInBg) && !appNotLimit && !vpnConnected && !isKeyguardLocked && bgSpeedOk && !this.recheckWait;
    }

    /**
     * Same vetoes as checkNeedLimitSpeed, but mustLimit is the only reason accepted. LimitState
     * uses it on foreground, no-limit and VPN events to decide whether to stay.
     */
    public final boolean checkNeedLimitSpeedExceptScore() {
        boolean appNotLimit = this.appLimitManager.lastDonotLimit;
        boolean vpnConnected = this.networkMonitor.vpnConnected;
        KeyguardManager keyguardManager = this.screenMonitor.keyguardManager;
        boolean isKeyguardLocked = keyguardManager != null ? keyguardManager.isKeyguardLocked() : false;
        IfaceSpeedsValue bgSpeed = (IfaceSpeedsValue) ((Pair) this.speedStats.getIfaceSpeeds(this.ifIndex).first).second;
        logDebug("bgSpeed:" + bgSpeed.mRxSpeed + "," + bgSpeed.mTxSpeed);
        boolean bgSpeedOk = bgSpeed.mRxSpeed + bgSpeed.mTxSpeed > this.config.minRate;
        boolean mustLimit = this.appLimitManager.lastMustLimit;
        boolean thermalEnabled = this.thermalManager.hasThermalConfig(this.netId);
        logDebug("checkNeedLimitSpeedExceptScore: appNotLimit:" + appNotLimit + ",vpnConnected:" + vpnConnected + ",isKeyGardLock:" + isKeyguardLocked + ",bgSpeedOk:" + bgSpeedOk + ",mustLimit:" + mustLimit + ",mRecheckWait:" + this.recheckWait + ",thermalEnabled:" + thermalEnabled);
        if (thermalEnabled) {
            return bgSpeedOk && !this.recheckWait;
        }
        return mustLimit && !appNotLimit && !vpnConnected && !isKeyguardLocked && bgSpeedOk && !this.recheckWait;
    }

    /* 1 while limiting, 2 while waiting, 0 otherwise */
    public final int getStateType() {
        IState currentState = getCurrentState();
        if (this.limitState.equals(currentState)) {
            return 1;
        }
        if (this.waitingState.equals(currentState)) {
            return 2;
        }
        return 0;
    }

    /**
     * Keeps only entries on this policy's ifIndex. Null input gives an empty map, never null.
     */
    public final HashMap<SpeedKey, SpeedsValue> filterByIfIndex(HashMap<SpeedKey, SpeedsValue> values) {
        HashMap<SpeedKey, SpeedsValue> hashMap = new HashMap<>();
        if (values == null) {
            return hashMap;
        }
        for (Map.Entry<SpeedKey, SpeedsValue> next : values.entrySet()) {
            if (next.getValue().mIfindex != this.ifIndex) {
                continue;
            }
            hashMap.put(next.getKey(), next.getValue());
        }
        return hashMap;
    }

    public static void checkLogkitSocket(DataLimitPolicy policy, Long logkitCookie, SpeedKey speedKey, SpeedsValue speedsValue) {
        policy.markIfLogkitSocket(logkitCookie, speedKey);
    }

    public static void logError(DataLimitPolicy target, String msg) {
        NetworkUtils.logErrorWithTag(target.getName(), msg);
    }

    /**
     * Removes 14, the end of the recheckWait back-off.
     */
    public static void removeRecheckMessage(DataLimitPolicy dataLimitPolicy) {
        dataLimitPolicy.removeMessages(14);
    }

    /**
     * Written at warning level.
     */
    public static void logInfo(DataLimitPolicy target, String msg) {
        NetworkUtils.logWarnWithTag(target.getName(), msg);
    }

    /**
     * This helper and the two after it each remove the pending re-measure message 3.
     */
    public static void removeRecheckMessagesOnExit(DataLimitPolicy dataLimitPolicy) {
        dataLimitPolicy.removeMessages(3);
    }

    public static void removeRecheckMessagesOnCheck(DataLimitPolicy dataLimitPolicy) {
        dataLimitPolicy.removeMessages(3);
    }

    public static void removeRecheckMessagesOnLimit(DataLimitPolicy dataLimitPolicy) {
        dataLimitPolicy.removeMessages(3);
    }

    public final void logDebug(String msg) {
        NetworkUtils.logDebugWithTag(getName(), msg);
    }
}

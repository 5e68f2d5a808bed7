/*
 * Keeps one scoring state machine for each pairing of a connected network with a foreground app
 * uid that needs a score, and answers score, uplink RTT and KPI queries from those machines.
 * Network connect and loss events, foreground-app changes and screen-on broadcasts rebuild or
 * prune the scenario list. Screen-off releases the whole list. Most callbacks are posted onto one
 * handler built on the looper given to init, and every access to the scenario list holds the lock
 * on mScenariosSets. A telephony-extension object is reached by reflection, and its callback is
 * registered through a dynamic proxy that forwards telephony events to every scenario. When that
 * binder dies, the callback is registered again after a delay.
 */
package com.oplus.nas.data.datascore.scenarios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Network;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.oplus.nas.data.comm.AppForegroundMonitor;
import com.oplus.nas.data.comm.DataNetworkManager;
import com.oplus.nas.data.comm.NetworkUtils;
import com.oplus.nas.data.comm.TcpHandshakeDelayMeasurer;
import com.oplus.nas.data.datascore.DataScoreConfig;
import com.oplus.nas.data.datascore.DataScoreDns;
import com.oplus.nas.data.datascore.DataScoreMessenger;
import com.oplus.nas.data.datascore.DataScoreNetlink;
import com.oplus.nas.data.datascore.DataScoreRecorder;
import com.oplus.network.IOplusNetScoreChange;
import com.oplus.network.OlkManager;
import com.oplus.network.OplusNetworkKPI;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import oplus.util.OplusStatistics;

public class ScenariosManager {
    private static final int DELAY_INIT_TELEPHONY_CALLBACK_TIME = 5000;
    private static final int EVENT_HANDLE_INIT_TELEPHONY_CALLBACK = 34;
    private static final int EVENT_HANDLE_TELEPHONY_BINDER_DIED = 33;
    private static final int INVALID_SCORE = -2;
    private static final String ITELEPHONY_CB_CLASS_NAME = "android.telephony.OplusTelephonyManager$ITelephonyExtCallback";
    private static final int ON_TELEPHONY_EVENT_REPORT_LEN = 3;
    private static final String TAG = "ScenariosManager";
    private static final String TELEPHONY_CLASS_NAME = "android.telephony.OplusTelephonyManager";
    private static final int VALID_SCORE_TIME_GAP = 5000;
    /**
     * Lazily created singleton; it is only usable after init has supplied the context, looper and
     * callback list.
     */
    private static ScenariosManager sInstance;
    private ArrayList<IOplusNetScoreChange> mCbList;
    private Context mContext;
    public DataNetworkManager mDataNetwork;
    public AppForegroundMonitor mDataNwApps;
    public TcpHandshakeDelayMeasurer mDataNwCheck;
    public DataScoreMessenger mDataScoreMsg;
    private Looper mLooper;
    private Class<?> mOplusTelephonyClass;
    private Object mOplusTelephonyInstance;
    /**
     * Pairs each network with a uid and that pair's state machine, one entry per pair. The list
     * also serves as the monitor for the network list, the link-index map and the cached uid list.
     */
    private final ArrayList<ScenariosSet> mScenariosSets = new ArrayList<>();
    public DataScoreConfig mScoreConfig;
    public DataScoreDns mScoreDns;
    public DataScoreRecorder mScoreRecord;
    private Handler mSMHandler;
    private Object mTelephonyCallbackProxy;

    /**
     * Makes the SIM-state broadcast register the telephony callback only the first time it
     * arrives.
     */
    private boolean mIsFirstRegCB = true;
    /**
     * Set and cleared only on the handler thread by messages 9 and 10, and read by isInGameBattle
     * from any caller.
     */
    private boolean mIsInGameBattle = false;
    /**
     * Networks currently connected, in connect order; scenariosChange walks this list to rebuild
     * each network's scenarios.
     */
    private ArrayList<Network> mLastNetworkList = new ArrayList<>();
    /**
     * Link index recorded per network by networkConnect so that networkLost can hand the same
     * index to delNetworkLink.
     */
    private final HashMap<Network, Integer> mNetworkLinkIndexes = new HashMap<>();
    /**
     * Uids from the most recent foreground scan with excluded packages removed; networkConnect
     * rescans only when this list is empty.
     */
    private ArrayList<Integer> mLastNeedCalcScoreUids = new ArrayList<>();
    /**
     * Last valid score and the wall-clock time it was returned. The initial time is 0, so before
     * any valid score exists the grace window in getNetworkScore has already expired.
     */
    private Pair<Integer, Long> mScoreTime = new Pair<>(Integer.valueOf(INVALID_SCORE), 0L);

    /**
     * Per-scenario-type probe counters bumped by setTcpShakeCount and reset each time
     * getTcpHandShakeCount reads them.
     */
    private int mCommonTcpHandShakeCount = 0;
    private int mAweTcpHandShakeCount = 0;
    private int mGameTcpHandShakeCount = 0;
    private int mLongVideoTcpHandShakeCount = 0;
    private int mWeChatTcpHandShakeCount = 0;


    /**
     * The receiver is registered with mSMHandler, so onReceive runs on the handler's looper. That
     * keeps screen and SIM handling in order with the handler messages.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "android.intent.action.SCREEN_OFF":
                    ScenariosManager.this.stopCalcScore();
                    break;
                case "android.intent.action.SCREEN_ON":
                    ScenariosManager.this.scenariosChange();
                    break;
                case "android.intent.action.SIM_STATE_CHANGED":
                    if (ScenariosManager.this.mIsFirstRegCB) {
                        ScenariosManager.this.callRegisterCallbackExternal();
                        ScenariosManager.this.mIsFirstRegCB = false;
                    }
                    break;
                // Reading the counters also resets them, so each daily report covers only the
                // probes made since the previous read.
                case "android.intent.action.DATE_CHANGED":
                    HashMap map = new HashMap();
                    map.put("ScoreProbeCount", ScenariosManager.this.getTcpHandShakeCount());
                    ScenariosManager.this.logd(map.toString());
                    OplusStatistics.onCommon(ScenariosManager.this.mContext, "wifi_fool_proof", "network_score", map, false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Foreground changes may arrive on another thread, so the rebuild is posted onto the handler
     * before it touches the scenario list.
     */
    private AppForegroundMonitor.AppChangeListener mAppChange = new AppForegroundMonitor.AppChangeListener() {

        @Override // com.oplus.nas.data.comm.AppForegroundMonitor.AppChangeListener
        public void foregroundAppChange() {
            ScenariosManager.this.mSMHandler.post(() -> {
                ScenariosManager.this.logd("foregroundAppChange");
                ScenariosManager.this.scenariosChange();
            });
        }

        @Override // com.oplus.nas.data.comm.AppForegroundMonitor.AppChangeListener
        public void topActivityChange(String className, int uid, String pn) {
        }
    };

    /**
     * A stall report is forwarded only when the stalled package appears in the fixed short-video
     * string and is in the foreground right now. Every scenario on every network then receives
     * message 28 carrying the package name and the stall flag.
     */
    private OlkManager.OlkListener mOlkCb = new OlkManager.OlkListener() {

        public void setApStateCallback(String stuckPN, boolean isStuck) {
            ScenariosManager.this.mSMHandler.post(() -> {
                ScenariosManager.this.logd("setApStateCallback:" + stuckPN + " " + isStuck);
                if ("com.ss.android.ugc.aweme,com.ss.android.article.video,com.kuaishou.nebula,com.smile.gifmaker".contains(stuckPN) && ScenariosManager.this.mDataNwApps.getForegroundApps().contains(stuckPN)) {
                    synchronized (ScenariosManager.this.mScenariosSets) {
                        Iterator it = ScenariosManager.this.mScenariosSets.iterator();
                        while (it.hasNext()) {
                            ScenariosSet pair = (ScenariosSet) it.next();
                            Message msg = pair.baseScenarios.obtainMessage(28);
                            Bundle bundle = new Bundle();
                            bundle.putString("stuckPN", stuckPN);
                            bundle.putBoolean("isStuck", isStuck);
                            msg.setData(bundle);
                            pair.baseScenarios.sendMessage(msg);
                        }
                    }
                }
            });
        }
    };


    /**
     * Handles game-battle state (9 sets it, 10 clears it), binder death (33) and delayed
     * re-registration of the telephony callback (34); other codes are ignored.
     */
    public class SMHandler extends Handler {
        public SMHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 9:
                    ScenariosManager.this.mIsInGameBattle = true;
                    return;
                case 10:
                    ScenariosManager.this.mIsInGameBattle = false;
                    return;
                case 33:
                    ScenariosManager.this.logd("EVENT_HANDLE_TELEPHONY_BINDER_DIED");
                    ScenariosManager.this.handleTelephonyBinderDeath();
                    return;
                case 34:
                    ScenariosManager.this.logd("EVENT_HANDLE_INIT_TELEPHONY_CALLBACK");
                    ScenariosManager.this.callRegisterCallbackExternal();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Serves as the invocation handler behind the dynamic proxy that stands in for the telephony
     * callback interface. Every call to the proxy arrives in invoke, which branches on the method
     * name.
     */
    public class MyTelephonyCallbackProxy implements InvocationHandler {
        private Handler mHandler;

        public MyTelephonyCallbackProxy(Handler scenariosHandler) {
            this.mHandler = scenariosHandler;
        }

        /**
         * Returns null for every method. An event report with anything other than three arguments
         * is dropped. The first argument is unboxed and discarded, the second is the event id and
         * the third is the extras bundle.
         */
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (this.mHandler == null) {
                ScenariosManager.this.logd("MyTelephonyCallbackProxy handler is null");
                return null;
            }
            String methodName = method.getName();
            ScenariosManager.this.logd("my telephony callback proxy invoke method=" + methodName);
            if (methodName.equals("onTelephonyEventReport")) {
                if (args == null || args.length != 3) {
                    return null;
                }
                ((Integer) args[0]).intValue();
                int eventId = ((Integer) args[1]).intValue();
                Bundle extras = (Bundle) args[2];
                // Each scenario receives the event synchronously on the calling binder thread
                // while the list lock is held, so onBundleEvent runs under that lock.
                synchronized (ScenariosManager.this.mScenariosSets) {
                    Iterator it2 = ScenariosManager.this.mScenariosSets.iterator();
                    while (it2.hasNext()) {
                        ((ScenariosSet) it2.next()).baseScenarios.onBundleEvent(eventId, extras);
                    }
                }
                // For event 3017 the gameState boolean becomes message 9 (true) or 10 (false), so
                // the battle flag changes only on the handler thread.
                if (eventId == 3017) {
                    ScenariosManager.this.mSMHandler.sendEmptyMessage(extras.getBoolean("gameState") ? 9 : 10);
                }
                ScenariosManager.this.logd("MyTelephonyCallbackProxy eventId" + eventId);
            } else if (methodName.equals("onbinderDied")) {
                this.mHandler.sendEmptyMessage(ScenariosManager.EVENT_HANDLE_TELEPHONY_BINDER_DIED);
            }
            return null;
        }
    }

    private ScenariosManager() {
    }

    /**
     * The method is synchronized on the class and also locks the class inside, so creation happens
     * once even when callers race.
     */
    public static synchronized ScenariosManager getInstance() {
        ScenariosManager scenariosManager;
        synchronized (ScenariosManager.class) {
            if (sInstance == null) {
                sInstance = new ScenariosManager();
            }
            scenariosManager = sInstance;
        }
        return scenariosManager;
    }

    /**
     * Call once before anything else. The order matters: the handler must exist before the
     * receiver is registered with it, and the helpers must exist before listeners are added and
     * the existing networks are scanned.
     */
    public void init(Context context, Looper looper, ArrayList<IOplusNetScoreChange> cb) {
        logd("init start");
        this.mContext = context;
        this.mLooper = looper;
        this.mCbList = cb;
        this.mSMHandler = new SMHandler(this.mLooper);
        initNetworkUtils();
        registerEvent();
        registerBroadcastReceiver();
        // Replays networkConnect for each network that is already up, because connect events that
        // happened before init are not delivered again.
        initNetworkConfigure();
        OlkManager.getInstance(this.mContext).registerInterfaceCallback(1, this.mOlkCb);
        logd("init end");
    }

    /**
     * Builds exactly one scenario per uid for network n, choosing the first type that matches. The
     * config's game list comes first, then a two-package social string, the short-video string and
     * a single-package long-video string, with the common scenario as the fallback. All checks
     * after the first use String.contains on a comma-joined literal, so they test substrings
     * rather than whole list entries. Each machine shares the manager's looper and helper objects.
     */
    private void createScenariosList(Network n, ArrayList<Integer> uidList) {
        Iterator it = uidList.iterator();
        while (it.hasNext()) {
            Integer uid = (Integer) it.next();
            NetworkScoreStateMachine nsm = null;
            String pn = this.mDataNwApps.getPackageNameByUid(uid.intValue());
            logd("createScenariosList uid= " + uid + " appName=" + pn + " network=" + n.netId);
            if (isGameScenarios(pn)) {
                logd("create Game Scenarios");
                nsm = new GameScenarios(this.mContext, uid.intValue(), this.mLooper, n, this.mDataNetwork, this.mDataNwCheck, this.mScoreConfig, this.mScoreDns, this.mDataScoreMsg, this.mDataNwApps, this.mScoreRecord, this.mCbList);
                this.mScenariosSets.add(new ScenariosSet(n, uid.intValue(), nsm));
            } else if (isWeChatScenarios(pn)) {
                logd("create wechat Scenarios");
                nsm = new WeChatScenarioStateMachine(this.mContext, uid.intValue(), this.mLooper, n, this.mDataNetwork, this.mDataNwCheck, this.mScoreConfig, this.mScoreDns, this.mDataScoreMsg, this.mDataNwApps, this.mScoreRecord, this.mCbList);
                this.mScenariosSets.add(new ScenariosSet(n, uid.intValue(), nsm));
            } else if ("com.ss.android.ugc.aweme,com.ss.android.article.video,com.kuaishou.nebula,com.smile.gifmaker".contains(pn)) {
                logd("create short video Scenarios");
                nsm = new AwemeScenario(this.mContext, uid.intValue(), this.mLooper, n, this.mDataNetwork, this.mDataNwCheck, this.mScoreConfig, this.mScoreDns, this.mDataScoreMsg, this.mDataNwApps, this.mScoreRecord, this.mCbList);
                this.mScenariosSets.add(new ScenariosSet(n, uid.intValue(), nsm));
            } else if ("tv.danmaku.bili".contains(pn)) {
                logd("create long video Scenarios");
                nsm = new LongVideoScenarios(this.mContext, uid.intValue(), this.mLooper, n, this.mDataNetwork, this.mDataNwCheck, this.mScoreConfig, this.mScoreDns, this.mDataScoreMsg, this.mDataNwApps, this.mScoreRecord, this.mCbList);
                this.mScenariosSets.add(new ScenariosSet(n, uid.intValue(), nsm));
            } else {
                logd("create common Scenarios");
                nsm = new CommonScenario(this.mContext, uid.intValue(), this.mLooper, n, this.mDataNetwork, this.mDataNwCheck, this.mScoreConfig, this.mScoreDns, this.mDataScoreMsg, this.mDataNwApps, this.mScoreRecord, this.mCbList);
                this.mScenariosSets.add(new ScenariosSet(n, uid.intValue(), nsm));
            }
        }
    }

    /**
     * Some helpers are shared singletons and others are created here on the manager's context and
     * looper. All of them are handed to every scenario that createScenariosList builds.
     */
    private void initNetworkUtils() {
        this.mDataNetwork = DataNetworkManager.getInstance();
        this.mDataNwCheck = TcpHandshakeDelayMeasurer.getInstance();
        this.mScoreConfig = DataScoreConfig.getInstance();
        this.mScoreDns = new DataScoreDns(this.mContext, this.mScoreConfig, this.mLooper);
        this.mDataScoreMsg = new DataScoreMessenger(this.mLooper);
        this.mDataNwApps = AppForegroundMonitor.getInstance();
        this.mScoreRecord = new DataScoreRecorder(this.mContext, this.mScoreConfig);
    }

    /**
     * The link index is added to the messenger and recorded even when n is already tracked, and
     * only then is the duplicate rejected. A repeated connect therefore refreshes the mapping but
     * creates no scenarios.
     */
    public void networkConnect(Network n) {
        logd("networkConnect " + n.netId);
        synchronized (this.mScenariosSets) {
            int linkIndex = this.mDataNetwork.getInterfaceIndex(n.netId);
            this.mDataScoreMsg.addNetworkLink(linkIndex);
            this.mNetworkLinkIndexes.put(n, linkIndex);
            if (this.mLastNetworkList.contains(n)) {
                logd("network already exist");
                return;
            }
            this.mLastNetworkList.add(n);
            logd("networkConnect size " + this.mLastNeedCalcScoreUids.size());
            // When no foreground uids are cached yet, for example on the first network after init,
            // a fresh scan fills the list. Otherwise the list from the last change is reused.
            if (this.mLastNeedCalcScoreUids.size() == 0) {
                this.mLastNeedCalcScoreUids = getNeedCalcScoreUids();
            }
            createScenariosList(n, this.mLastNeedCalcScoreUids);
        }
    }

    /**
     * Every scenario bound to n is released and removed. Only the link index of the last one
     * removed is kept. delNetworkLink is called even when nothing matched, and then it receives
     * the index that networkConnect added for n. The network is no longer tracked by then, so
     * its index cannot be looked up again.
     */
    public void networkLost(Network n) {
        logd("networkLost " + n.netId);
        synchronized (this.mScenariosSets) {
            this.mLastNetworkList.remove(n);
            Integer linkIndex = this.mNetworkLinkIndexes.remove(n);
            int delLinkIndex = linkIndex == null ? -1 : linkIndex;
            Iterator it = this.mScenariosSets.iterator();
            while (it.hasNext()) {
                ScenariosSet pair = (ScenariosSet) it.next();
                logd(pair.toString());
                if (pair.network.equals(n)) {
                    delLinkIndex = pair.baseScenarios.linkIndex;
                    pair.baseScenarios.release();
                    it.remove();
                }
            }
            logd("networkLost delNetworkLink " + delLinkIndex);
            this.mDataScoreMsg.delNetworkLink(delLinkIndex);
        }
    }

    public boolean isInGameBattle() {
        return this.mIsInGameBattle;
    }

    /**
     * Returns the lowest score among all scenarios on n, or the cached score if none exist and the
     * last valid one is under 5000 ms old. For example, scenarios scoring 70 and 55 give 55, and
     * that value is cached. With no scenarios 3000 ms later the call returns 55, and 6000 ms later
     * it returns -2.
     */
    public int getNetworkScore(Network n) {
        logd("getNetworkScore");
        int curScore = INVALID_SCORE;
        synchronized (this.mScenariosSets) {
            Iterator it = this.mScenariosSets.iterator();
            while (it.hasNext()) {
                ScenariosSet pair = (ScenariosSet) it.next();
                if (pair.network.equals(n)) {
                    int score = pair.baseScenarios.score;
                    logd("mLastTotalScore " + score);
                    // The -2 sentinel doubles as "nothing seen yet"; a scenario whose own score
                    // equals -2 leaves the result as if no scenario had reported.
                    if (curScore == INVALID_SCORE || score < curScore) {
                        curScore = score;
                    }
                }
            }
        }
        if (curScore != INVALID_SCORE) {
            this.mScoreTime = new Pair<>(Integer.valueOf(curScore), Long.valueOf(System.currentTimeMillis()));
            return curScore;
        } else if (System.currentTimeMillis() - this.mScoreTime.second.longValue() < 5000) {
            int curScore2 = this.mScoreTime.first.intValue();
            logd("score still in valid interval return " + curScore2);
            return curScore2;
        } else {
            return curScore;
        }
    }

    /**
     * Only game scenarios are counted. The result is the largest uplink RTT among them on n, or -1
     * when n has none, so that -1 means no measurement.
     */
    public int getNetworkRtt(Network n) {
        int rtt = -1;
        synchronized (this.mScenariosSets) {
            Iterator it = this.mScenariosSets.iterator();
            while (it.hasNext()) {
                ScenariosSet pair = (ScenariosSet) it.next();
                if ((pair.baseScenarios instanceof GameScenarios) && pair.network.equals(n)) {
                    if (rtt == -1 || pair.baseScenarios.uplinkRtt > rtt) {
                        rtt = pair.baseScenarios.uplinkRtt;
                    }
                }
            }
        }
        logd("getNetworkRtt " + rtt);
        return rtt;
    }

    /**
     * Returns the KPI of the first scenario matching both uid and network; each pair has at most
     * one entry when scenarios are created only through createScenariosList.
     */
    public OplusNetworkKPI getUidKpi(int uid, Network n) {
        synchronized (this.mScenariosSets) {
            Iterator it = this.mScenariosSets.iterator();
            while (it.hasNext()) {
                ScenariosSet pair = (ScenariosSet) it.next();
                if (pair.uid == uid && pair.network.equals(n)) {
                    return pair.baseScenarios.lastKpi;
                }
            }
            return null;
        }
    }

    /**
     * Releases every machine before clearing the list, so no released machine stays reachable. The
     * networks and the cached uids are kept, and the next screen-on or app change rebuilds from
     * them.
     */
    private boolean stopCalcScore() {
        logd("stopCalcScore");
        synchronized (this.mScenariosSets) {
            Iterator it = this.mScenariosSets.iterator();
            while (it.hasNext()) {
                ((ScenariosSet) it.next()).baseScenarios.release();
            }
            this.mScenariosSets.clear();
        }
        return false;
    }

    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("oplus.intent.action.ENTER_GAME_SPACE");
        filter.addAction("oplus.intent.action.EXIT_GAME_SPACE");
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SIM_STATE_CHANGED");
        filter.addAction("android.intent.action.DATE_CHANGED");
        // The broadcast permission is null and the handler is mSMHandler, so any sender's
        // broadcast is accepted and onReceive runs on the manager's looper.
        this.mContext.registerReceiver(this.mReceiver, filter, null, this.mSMHandler);
    }

    /**
     * Drops uid 1000 and any uid whose package is in the config's exclusion list. The result is a
     * fresh copy, so the caller can change it without affecting the monitor's list.
     */
    private ArrayList<Integer> getNeedCalcScoreUids() {
        ArrayList<Integer> uids = this.mDataNwApps.getForegroundUids();
        logd("getNeedCalcScoreUids " + uids + " size " + uids.size());
        Iterator<Integer> it = uids.iterator();
        while (it.hasNext()) {
            Integer uid = it.next();
            if (this.mScoreConfig.noCalcScoreList.contains(this.mDataNwApps.getPackageNameByUid(uid.intValue())) || uid.intValue() == 1000) {
                it.remove();
                logd("getNeedCalcScoreUids remove " + uid + " for no need calc score");
            }
        }
        return new ArrayList<>(uids);
    }

    /**
     * Returns true as soon as one uid maps to an excluded package; an empty list gives false.
     */
    private boolean isNoNeedCalcScore(ArrayList<Integer> uids) {
        logd("isNoNeedCalcScore");
        for (int i = 0; i < uids.size(); i++) {
            String tmpPackageName = this.mDataNwApps.getPackageNameByUid(uids.get(i).intValue());
            if (this.mScoreConfig.noCalcScoreList.contains(tmpPackageName)) {
                logd("cur fg name is " + tmpPackageName + ",no need calc score");
                return true;
            }
        }
        return false;
    }

    /**
     * Plain holder linking a network and a uid to the state machine that scores that pair.
     */
    public class ScenariosSet {
        public NetworkScoreStateMachine baseScenarios;
        public Network network;
        public int uid;

        public ScenariosSet(Network n, int u, NetworkScoreStateMachine nsm) {
            this.network = n;
            this.uid = u;
            this.baseScenarios = nsm;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ScenariosSet{network=");
            sb.append(this.network);
            sb.append(", uid=");
            sb.append(this.uid);
            sb.append(", baseScenarios=");
            sb.append(this.baseScenarios);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Hands the current uid list straight to the messenger's netlink service without filtering it
     * further.
     */
    private void updateFgAppToKernel(ArrayList<Integer> uids) {
        Log.d("DataScoreMsg", "updateAllUids");
        this.mDataScoreMsg.scoreService.updateAllUids(uids);
    }

    /**
     * Sends a fixed two-integer payload with message type 2 to the kernel, and sends nothing while
     * the shared netlink descriptor is null.
     */
    private void removeFgAppToKernel() {
        Log.d("DataScoreMsg", "removeAllUids");
        DataScoreNetlink netlink = this.mDataScoreMsg.scoreService;
        if (DataScoreNetlink.mNlfd != null) {
            NetworkUtils.logDebugWithTag("DataScoreUtil", "updateAllUids uid=-1");
            netlink.sendToKernel((short) 2, new int[]{1, -1});
        }
    }

    /**
     * Counts one probe for the scenario type named; any other name is ignored.
     */
    public void setTcpShakeCount(String scenariosClassName) {
        switch (scenariosClassName) {
            case "CommonScenarios":
                this.mCommonTcpHandShakeCount++;
                break;
            case "AWeMeScenarios":
                this.mAweTcpHandShakeCount++;
                break;
            case "GameScenarios":
                this.mGameTcpHandShakeCount++;
                break;
            case "LongVideoScenarios":
                this.mLongVideoTcpHandShakeCount++;
                break;
            case "WeChatScenarios":
                this.mWeChatTcpHandShakeCount++;
                break;
            default:
                break;
        }
    }

    /**
     * Builds a string with five counters keyed 1 to 5 plus their total, then resets all five. For
     * example, common 3 and game 2 give "1:3;2:0;3:2;4:0;5:0;all:5".
     */
    public String getTcpHandShakeCount() {
        int allCount = this.mCommonTcpHandShakeCount + this.mAweTcpHandShakeCount + this.mGameTcpHandShakeCount + this.mLongVideoTcpHandShakeCount + this.mWeChatTcpHandShakeCount;
        String result = "1:" + this.mCommonTcpHandShakeCount + ";2:" + this.mAweTcpHandShakeCount + ";3:" + this.mGameTcpHandShakeCount + ";4:" + this.mLongVideoTcpHandShakeCount + ";5:" + this.mWeChatTcpHandShakeCount + ";all:" + allCount;
        this.mCommonTcpHandShakeCount = 0;
        this.mAweTcpHandShakeCount = 0;
        this.mGameTcpHandShakeCount = 0;
        this.mLongVideoTcpHandShakeCount = 0;
        this.mWeChatTcpHandShakeCount = 0;
        return result;
    }

    private void unRegisterEvent() {
        synchronized (this.mDataNwApps.appChangeListeners) {
            this.mDataNwApps.appChangeListeners.remove(this.mAppChange);
        }
    }

    /**
     * Subscribes mAppChange to the foreground monitor; init calls this after initNetworkUtils has
     * set mDataNwApps.
     */
    private void registerEvent() {
        this.mDataNwApps.addAppChangeListener(this.mAppChange);
    }

    /**
     * Rescans the foreground uids, pushes them to the kernel and then rebuilds each network's
     * scenarios against that scan. A scenario whose uid is still wanted is kept untouched, the
     * others are released and removed, and machines are created only for the uids left over. For
     * example, wanted [A, B] with existing [A, C] keeps A, releases C and creates B.
     */
    private void scenariosChange() {
        synchronized (this.mScenariosSets) {
            this.mLastNeedCalcScoreUids = getNeedCalcScoreUids();
            logd("scenariosChange " + this.mLastNeedCalcScoreUids + " size " + this.mLastNeedCalcScoreUids.size());
            updateFgAppToKernel(this.mLastNeedCalcScoreUids);
            for (Network n : this.mLastNetworkList) {
                // Each network gets its own copy, because matched uids are removed from it and the
                // next network must start from the full list.
                ArrayList<Integer> curUidList = new ArrayList<>(this.mLastNeedCalcScoreUids);
                Iterator<ScenariosSet> it = this.mScenariosSets.iterator();
                while (it.hasNext()) {
                    ScenariosSet pair = it.next();
                    if (pair.network.equals(n)) {
                        // keep scenarios whose uid still needs a score, release the rest
                        if (curUidList.contains(pair.uid)) {
                            // Boxing the uid makes this remove(Object), which removes the value.
                            // The plain int overload would remove by position instead.
                            curUidList.remove(Integer.valueOf(pair.uid));
                            continue;
                        }
                        pair.baseScenarios.release();
                        it.remove();
                    }
                }
                createScenariosList(n, curUidList);
            }
        }
    }

    /**
     * The config's game list is consulted on every call, so changes to the config take effect for
     * scenarios created later.
     */
    private boolean isGameScenarios(String packageName) {
        logd("isGameScenarios GEMA_APP_LIST" + this.mScoreConfig.gameAppList);
        return this.mScoreConfig.gameAppList.contains(packageName);
    }

    private boolean isWeChatScenarios(String packageName) {
        return "com.tencent.mm,com.sina.weibo".contains(packageName);
    }

    /**
     * When the network manager returns null or an empty array, nothing is created; null entries
     * inside the array are skipped.
     */
    private void initNetworkConfigure() {
        logd("initNetworkConfigure");
        Network[] availableNetworks = this.mDataNetwork.getAvailableNetworks();
        if (availableNetworks == null || availableNetworks.length == 0) {
            logd("initNetworkConfigure no active networks");
            return;
        }
        for (Network n : availableNetworks) {
            if (n != null) {
                networkConnect(n);
            }
        }
    }

    /**
     * Forwards message 14 for drain and 15 otherwise to every scenario on every network.
     */
    public void reportWeChatEvent(boolean isDrain) {
        logd("reportWeChatEvent " + isDrain);
        synchronized (this.mScenariosSets) {
            Iterator<ScenariosSet> it = this.mScenariosSets.iterator();
            while (it.hasNext()) {
                it.next().baseScenarios.sendMessage((isDrain ? 14 : 15));
            }
        }
    }

    /**
     * The telephony object and its class are fetched lazily and cached. The call is made by
     * reflection with one boolean argument. Any reflective failure is printed and logged, and it
     * is not passed on to the caller.
     */
    public void startGetNrBlerState(boolean isStart) {
        logd("startGetNrBlerState " + isStart);
        try {
            if (this.mOplusTelephonyInstance == null) {
                this.mOplusTelephonyInstance = getTelephonyManagerInstance();
            }
            if (this.mOplusTelephonyInstance != null) {
                if (this.mOplusTelephonyClass == null) {
                    this.mOplusTelephonyClass = Class.forName(TELEPHONY_CLASS_NAME);
                }
                Class cls = this.mOplusTelephonyClass;
                Method method = cls.getMethod("startGetNrBlerState", Boolean.TYPE);
                method.invoke(this.mOplusTelephonyInstance, Boolean.valueOf(isStart));
                return;
            }
            logd("telephony instance is null!");
        } catch (Exception e) {
            e.printStackTrace();
            logd("startGetNrBlerState " + isStart + " fail");
        }
    }

    /**
     * Builds the telephony object from the context and asks it to connect. If connect throws after
     * construction succeeded, the constructed object is still returned; if construction fails,
     * null is returned.
     */
    private Object getTelephonyManagerInstance() {
        Object object = null;
        try {
            if (this.mOplusTelephonyClass == null) {
                this.mOplusTelephonyClass = Class.forName(TELEPHONY_CLASS_NAME);
            }
            Constructor<?> constructor = this.mOplusTelephonyClass.getConstructor(Context.class);
            object = constructor.newInstance(this.mContext);
            Method connectMethod = this.mOplusTelephonyClass.getMethod("connect", Boolean.TYPE);
            logd("getTelephonyManagerInstance connect");
            connectMethod.invoke(object, true);
        } catch (Exception e) {
            logd("get telephony manager instance failed, e=" + e);
        }
        return object;
    }

    /**
     * Builds a dynamic proxy that implements the telephony callback interface and passes it to the
     * telephony object's register method. Each call makes a new proxy and replaces the stored one.
     * When the interface's class loader is null, or no telephony object can be obtained, nothing
     * is registered. Exceptions are printed and logged.
     */
    private void callRegisterCallbackExternal() {
        try {
            if (this.mOplusTelephonyClass == null) {
                this.mOplusTelephonyClass = Class.forName(TELEPHONY_CLASS_NAME);
            }
            Class<?> callbackClass = Class.forName(ITELEPHONY_CB_CLASS_NAME);
            ClassLoader loader = callbackClass.getClassLoader();
            if (loader != null) {
                this.mTelephonyCallbackProxy = Proxy.newProxyInstance(loader, new Class[]{callbackClass}, new MyTelephonyCallbackProxy(this.mSMHandler));
                Method registerCbMethod = this.mOplusTelephonyClass.getMethod("registerCallbackExternal", callbackClass);
                registerCbMethod.setAccessible(true);
                if (this.mOplusTelephonyInstance == null) {
                    this.mOplusTelephonyInstance = getTelephonyManagerInstance();
                }
                if (this.mOplusTelephonyInstance != null) {
                    logd("callRegisterCallbackExternal registerCallbackExternal");
                    registerCbMethod.invoke(this.mOplusTelephonyInstance, this.mTelephonyCallbackProxy);
                    return;
                }
                logd("call request failed, telephony instance is null!");
            }
        } catch (Exception e) {
            logd("callRegisterCallbackExternal");
            e.printStackTrace();
        }
    }

    /**
     * Clearing both references makes the next registration create a fresh telephony object and
     * proxy. Re-registration is scheduled 5000 ms later, unless a binder-death message is still
     * queued.
     */
    private void handleTelephonyBinderDeath() {
        this.mOplusTelephonyInstance = null;
        this.mTelephonyCallbackProxy = null;
        if (!this.mSMHandler.hasMessages(EVENT_HANDLE_TELEPHONY_BINDER_DIED)) {
            this.mSMHandler.sendEmptyMessageDelayed(EVENT_HANDLE_INIT_TELEPHONY_CALLBACK, DELAY_INIT_TELEPHONY_CALLBACK_TIME);
        }
    }

    private void logd(String msg) {
        NetworkUtils.logDebugWithTag(TAG, msg);
    }

    /**
     * Sends message 19 to every scenario to mark that video has started; stopVideo sends 18 the
     * same way.
     */
    public void startVideo() {
        logd("startVideo");
        synchronized (this.mScenariosSets) {
            Iterator<ScenariosSet> it = this.mScenariosSets.iterator();
            while (it.hasNext()) {
                it.next().baseScenarios.sendMessage(19);
            }
        }
    }

    public void stopVideo() {
        logd("stopVideo");
        synchronized (this.mScenariosSets) {
            Iterator<ScenariosSet> it = this.mScenariosSets.iterator();
            while (it.hasNext()) {
                it.next().baseScenarios.sendMessage(18);
            }
        }
    }
}

/*
 * Keeps network quality scores and answers queries for them. init stores the context, builds a
 * handler on the given looper and posts a task to it; the setup in initInner wires the netlink
 * helper, config, DNS watcher, recorder and monitors. After that setup, each network either gets
 * its own DataScoreCalc, kept in mScoreCalcs by netId, or, when the data_eval3 feature is present
 * and scoring is enabled, is handed to a ScenariosManager. Network, app and video events are
 * posted to the same handler. getNetworkScore waits on an AtomicInteger that a handler task fills
 * and notifies.
 */
package com.oplus.nas.data.datascore;

import android.app.ActivityManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.nas.data.comm.AppForegroundMonitor;
import com.oplus.nas.data.comm.DataNetworkManager;
import com.oplus.nas.data.comm.DataSceneEvent;
import com.oplus.nas.data.comm.NetworkUtils;
import com.oplus.nas.data.comm.ScreenStateMonitor;
import com.oplus.nas.data.datascore.scenarios.ScenariosManager;
import com.oplus.network.IOplusNetScoreChange;
import com.oplus.network.OlkManager;
import com.oplus.network.OplusNetworkKPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 实现网络质量评分，上抛
 *
 */

public class DataScoreService {
    /**
     * Created once by getInstance while holding the class lock.
     */
    private static DataScoreService mInstance = null;
    /**
     * The M score calcs.
     */
    HashMap<Integer, DataScoreCalc> mScoreCalcs = new HashMap<Integer, DataScoreCalc>();
    /**
     * Score-change listeners from clients; this same list object is passed to every DataScoreCalc
     * and to ScenariosManager, and registration changes it only while holding its monitor.
     */
    private final ArrayList<IOplusNetScoreChange> mScoreChangeList = new ArrayList<>();
    private static final String TAG = "DataScoreService";
    /**
     * Enable state last acted on; featureEnableChange compares against it so that only a real
     * change starts or stops scoring.
     */
    private boolean mFeatureEnable = false;
    private DataScoreConfig mScoreConfig;
    private DataNetworkManager mDataNetwork;
    private ScreenStateMonitor mDataEvent;
    /**
     * The M data apps.
     */
    AppForegroundMonitor mDataApps;
    private DataSceneEvent mSceneEvent;
    private DataScoreDns mScoreDns;
    private DataScoreRecorder mScoreRecord;
    private DataScoreMessenger mScoreMsg;
    private Context mContext;
    private ConnectivityManager mCm = null;
    private static final int FOREGROUND_IMPORTANCE_CUTOFF = 100;
    private ActivityManager.OnUidImportanceListener mUidImportanceListener = null;
    /**
     * The M app state record.
     */
    AppStateRecord mAppStateRecord;
    /**
     * Netlink helper singleton; it gets the full foreground uid list on every foreground-app
     * change.
     */
    private DataScoreNetlink mScoreUtil = null;
    private ActivityManager mActivityManager = null;
    /**
     * Set only when data_eval3 is present and scoring is enabled; while it is null, the methods
     * that use it log, return -1 or return null.
     */
    private ScenariosManager mSM = null;
    /**
     * The M handler.
     */
    Handler mHandler;

    private DataScoreConfig.IConfigChange mConfigChange = new DataScoreConfig.IConfigChange() {
        // A value equal to mFeatureEnable does nothing. Enabling calls startNetworkScore, which
        // returns early on the data_eval3 path, so on that path the only effect is creating the
        // ScenariosManager if setup did not.
        @Override
        public void featureEnableChange(boolean enable) {
            if (mFeatureEnable != enable) {
                if (enable) {
                    NetworkUtils.logErrorWithTag(
                            TAG, "DataScoreService IConfigChange startNetworkScore");
                    startNetworkScore();
                    // Scoring disabled at init left ScenariosManager unmade.
                    if (mSM == null && OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.radio.data_eval3")) {
                        mSM = ScenariosManager.getInstance();
                        mSM.init(mContext, mHandler.getLooper(), mScoreChangeList);
                    }
                } else {
                    NetworkUtils.logErrorWithTag(
                            TAG, "DataScoreService IConfigChange stopNetworkScore");
                    stopNetworkScore();
                }
                // Stored only after the start or stop has run.
                mFeatureEnable = enable;
            }
        }
    };

    private DataNetworkManager.NetworkListener mNetworkChange =
            new DataNetworkManager.NetworkListener() {
                @Override
                public void onNetworkConnected(int i, String s, Network network) {
                    NetworkUtils.logDebugWithTag(TAG,
                            "onNetworkConnected " + !mScoreConfig.dataEvalDisabled);
                    // The feature check is repeated when the task runs. On the scenarios path a
                    // new network goes to mSM and no DataScoreCalc is made. Otherwise, unless
                    // scoring is disabled, one calc per netId is created.
                    mHandler.post(() -> {
                        if (OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.radio.data_eval3") &&
                                !mScoreConfig.dataEvalDisabled) {
                            if (mSM != null) {
                                mSM.networkConnect(network);
                            } else {
                                NetworkUtils.logDebugWithTag(TAG, "feature not enabled!");
                            }
                        } else if (!mScoreConfig.dataEvalDisabled) {
                            NetworkUtils.logErrorWithTag(TAG, "DataScoreService onNetworkConnected "
                                    + "netid=" + i
                                    + " ifname=" + s);
                            //begin score
                            DataScoreCalc calc = new DataScoreCalc(mContext, mScoreConfig,
                                    mDataNetwork, mDataEvent, mDataApps,
                                    mScoreMsg, mSceneEvent, mScoreDns, mScoreRecord, network,
                                    mHandler.getLooper(), mScoreChangeList);
                            mScoreCalcs.put(network.netId, calc);
                        }
                    });
                }

                // The calc is looked up by the int netId argument and destroyed before it is
                // removed; ScenariosManager is told of the loss whenever it exists, whichever path
                // served the network.
                @Override
                public void onNetworkLost(int i, String s, Network network) {
                    mHandler.post(() -> {
                        NetworkUtils.logErrorWithTag(TAG,
                                "DataScoreService onNetworkLost netid=" + i + " ifname="
                                        + s);
                        DataScoreCalc calc = mScoreCalcs.get(i);
                        if (calc != null) {
                            calc.destroy();
                            mScoreCalcs.remove(i);
                        }
                        if(mSM != null) {
                            mSM.networkLost(network);
                        }
                    });
                }

                // RAT and VPN changes are ignored here.
                @Override
                public void onNetworkRatChange(int netId, int ratType) {
                }

                @Override
                public void onVpnStateChange(boolean b) {
                }
            };

    private AppForegroundMonitor.AppChangeListener mAppChange =
            new AppForegroundMonitor.AppChangeListener() {
                @Override
                public void foregroundAppChange() {
                    // The foreground uids are read and sent to the netlink helper on the handler
                    // thread; mScoreUtil is assigned in initInner, so this depends on setup having
                    // run.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            NetworkUtils.logDebugWithTag(TAG, "onIfNameChange: foregroundAppChange");
                            ArrayList<Integer> appUid = mDataApps.getForegroundUids();
                            NetworkUtils.logDebugWithTag(TAG,
                                    "onIfNameChange: foregroundAppChange appUid=" + Arrays.toString(
                                            appUid.toArray()));
                            mScoreUtil.updateAllUids(appUid);
                        }
                    });
                }

                @Override
                public void topActivityChange(String name, int uid, String na) {
                }
            };

    /**
     * Registered with the screen monitor, but every callback is empty.
     */
    private ScreenStateMonitor.ScreenListener mEventChangeCb =
            new ScreenStateMonitor.ScreenListener() {
                @Override
                public void screenOff() {
                }

                public void onUserPresent() {
                }

                @Override
                public void screenOn() {
                }

                public void onBootCompleted() {
                }
            };

    /**
     * Registered with OlkManager only when scoring is enabled during setup.
     */
    private OlkManager.OlkListener mOlkCb = new DataScoreService$5(this);

    private DataScoreService() {
    }

    /**
     * Gets the single instance.
     *
     * @return the instance
     */
    public static DataScoreService getInstance() {
        // Creation and return both happen under the class lock, so concurrent first calls get the
        // same instance.
        synchronized (DataScoreService.class) {
            if (mInstance == null) {
                mInstance = new DataScoreService();
            }
            return mInstance;
        }
    }

    private void initBroadcastReceiver(Context context) {
        NetworkUtils.logErrorWithTag(TAG, "jdoe initBroadcastReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    private void initInner(Context context) {
        NetworkUtils.logErrorWithTag(TAG, "initNetlink");
        // The netlink helper is a process-wide singleton created here if absent, and its handler
        // is replaced with one on this service's looper.
        if (DataScoreNetlink.sInstance == null) {
            DataScoreNetlink.sInstance = new DataScoreNetlink();
        }
        mScoreUtil = DataScoreNetlink.sInstance;
        if (mScoreUtil != null) {
            Looper looper = mHandler.getLooper();
            NetworkUtils.logDebugWithTag("DataScoreUtil", "DataScoreUtil initNetlink");
            if (looper == null) {
                NetworkUtils.logDebugWithTag("DataScoreUtil", "can not get my looper!");
            } else {
                mScoreUtil.mHandler = new Handler(looper);
            }
            // A non-null mNlfd is taken to mean a listener thread is already reading, so a new
            // NetlinkListenerThread starts only when it is null.
            if (DataScoreNetlink.mNlfd != null) {
                NetworkUtils.logWarnWithTag("DataScoreUtil", "Already listening!!");
            } else {
                NetlinkListenerThread nlListener = new NetlinkListenerThread(this.mScoreUtil);
                nlListener.start();
            }
        }
        mDataNetwork = DataNetworkManager.getInstance();
        mDataEvent = ScreenStateMonitor.getInstance();
        mDataApps = AppForegroundMonitor.getInstance();
        // The config singleton is created under its class lock, on this service's looper, unless
        // another caller made it first.
        synchronized (DataScoreConfig.class) {
            if (DataScoreConfig.instance == null) {
                DataScoreConfig.instance = new DataScoreConfig(context, mHandler.getLooper());
            }
        }
        mScoreConfig = DataScoreConfig.getInstance();
        // Messenger, DNS watcher and recorder are built before any DataScoreCalc, because every
        // calc constructor takes them.
        mScoreMsg = new DataScoreMessenger(mHandler.getLooper());
        mSceneEvent = DataSceneEvent.getInstance();
        mScoreDns = new DataScoreDns(context, mScoreConfig, mHandler.getLooper());
        mScoreRecord = new DataScoreRecorder(context, mScoreConfig);

        // Listeners are added only after the shared parts exist, because their callbacks use those
        // parts.
        mDataNetwork.addListener(mNetworkChange);
        mDataEvent.addScreenListener(mEventChangeCb);
        mDataApps.addAppChangeListener(mAppChange);
        // The contains check keeps a repeated setup from adding mConfigChange twice.
        if (!mScoreConfig.configChangeListeners.contains(mConfigChange)) {
            mScoreConfig.configChangeListeners.add(mConfigChange);
        }
        Looper looper = mHandler.getLooper();
        synchronized (AppStateRecord.class) {
            if (AppStateRecord.instance == null) {
                AppStateRecord.instance = new AppStateRecord(looper);
            }
            mAppStateRecord = AppStateRecord.instance;
        }

        // mCm is what getCalcByDefaultNetwork uses to find the active network.
        mCm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        initBroadcastReceiver(mContext);
        // Seeded from config so that later featureEnableChange calls react only to a real change.
        mFeatureEnable = !mScoreConfig.dataEvalDisabled;
        if (mFeatureEnable) {
            startNetworkScore();
            OlkManager olkManager = OlkManager.getInstance(mContext);
            // This is the only place the OlkManager callback is registered, so enabling scoring
            // later through config does not register it.
            olkManager.registerInterfaceCallback(47, mOlkCb);
        }

        // This uses the same condition as onNetworkConnected and queryNetworkScore;
        // Looper.myLooper() is the looper of whichever thread runs this setup.
        if (OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.radio.data_eval3") &&
                !mScoreConfig.dataEvalDisabled) {
            NetworkUtils.logDebugWithTag(TAG, "init ScenariosManager");
            mSM = ScenariosManager.getInstance();
            mSM.init(mContext, Looper.myLooper(), mScoreChangeList);
        } else {
            NetworkUtils.logDebugWithTag(TAG, "FEATURE_NW_DATA_EVAL3 isn't config,not init ScenariosManager");
            NetworkUtils.logDebugWithTag(TAG, "DataScoreService end");
        }
    }

    /**
     * Writes the answer and wakes the waiting getNetworkScore under the integer's own monitor. On
     * the data_eval3 path, a ScenariosManager result of 75 is stored as 75, and -2 is stored as
     * -1. On the calc path, a missing calc gives -1, and otherwise the calc's lastTotalScore is
     * used.
     */
    private void queryNetworkScore(AtomicInteger score, Network network) {
        synchronized (score) {
            if (OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.radio.data_eval3") &&
                    !mScoreConfig.dataEvalDisabled) {
                NetworkUtils.logErrorWithTag(TAG, "getNetworkScore from ScenariosManager " + network);
                // mSM is null until scoring is enabled; its -2 (no score) is answered as -1.
                int totalScore = mSM == null ? -1 : mSM.getNetworkScore(network);
                score.set(totalScore == -2 ? -1 : totalScore);
                score.notifyAll();
            } else {
                DataScoreCalc calc = mScoreCalcs.get(network.netId);
                if (calc == null) {
                    NetworkUtils.logErrorWithTag(TAG, "getNetworkScore calc is null" + network);
                    score.set(-1);
                } else {
                    score.set(calc.lastTotalScore);
                }
                score.notifyAll();
            }
        }
    }

    /**
     * Any exception from setup is printed and swallowed, so fields it had not reached stay null.
     */
    private void initSafely(Context context) {
        try {
            initInner(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the ScenariosManager is told that video started; calcs are not.
     */
    private void runStartVideo() {
        if (mSM != null) {
            mSM.startVideo();
        } else {
            NetworkUtils.logErrorWithTag(TAG, "mSM is null");
        }
    }

    private void runStopVideo() {
        DataScoreCalc calc = getCalcByDefaultNetwork();
        if (calc != null) {
            // The calc is messaged only when isVideoLagOn was true, and the flag is cleared first,
            // so a repeated stop sends nothing more.
            if (calc.isVideoLagOn) {
                calc.isVideoLagOn = false;
                calc.sendMessage(22);
            } else {
                calc.log("mIsVideoOn is already false");
            }
        } else {
            NetworkUtils.logErrorWithTag(TAG, "default network get calc failed");
        }
        if (mSM != null) {
            mSM.stopVideo();
        } else {
            NetworkUtils.logErrorWithTag(TAG, "mSM is null");
        }
    }

    /**
     * Both receivers get the event, the default network's calc and the ScenariosManager, and each
     * one is skipped with a log if missing.
     */
    private void runUpdateVideoNetwork(boolean start) {
        DataScoreCalc calc = getCalcByDefaultNetwork();
        if (calc == null) {
            NetworkUtils.logErrorWithTag(TAG, "default network get calc failed!");
        } else {
            calc.updateVideoFrameLag(start);
        }
        if (mSM != null) {
            mSM.reportWeChatEvent(start);
        } else {
            NetworkUtils.logErrorWithTag(TAG, "mSM is null");
        }
    }

    private void startNetworkScore() {
        NetworkUtils.logErrorWithTag(TAG, "DataScoreService startNetworkScore");
        // On the data_eval3 path no calcs are built here; networks reach ScenariosManager through
        // onNetworkConnected instead.
        if (OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.radio.data_eval3") &&
                !mScoreConfig.dataEvalDisabled) {
            NetworkUtils.logErrorWithTag(TAG, "DataScoreService cur score version is 3.0 and not execute 2.0 code");
            return;
        }
        Network[] networks = mDataNetwork.getAvailableNetworks();
        if (networks == null || networks.length == 0) {
            NetworkUtils.logDebugWithTag(TAG, "startNetworkScore no active networks");
            return;
        }
        for (Network nw : networks) {
            NetworkUtils.logDebugWithTag(TAG,
                    "startNetworkScore network netid=" + nw.getNetId());
        }
        // One calc per non-null network, stored by netId; null entries are logged and skipped.
        for (Network nw : networks) {
            if (nw != null) {
                NetworkUtils.logErrorWithTag(TAG,
                        "DataScoreService startNetworkScore create DataScoreCalc");
                DataScoreCalc calc = new DataScoreCalc(mContext, mScoreConfig, mDataNetwork,
                        mDataEvent,
                        mDataApps, mScoreMsg, mSceneEvent, mScoreDns, mScoreRecord, nw,
                        mHandler.getLooper(), mScoreChangeList);
                mScoreCalcs.put(nw.netId, calc);
            } else {
                NetworkUtils.logDebugWithTag(TAG, "network is null!");
            }
        }
    }

    /**
     * Each calc is destroyed before the map is emptied; the ScenariosManager is not touched.
     */
    private void stopNetworkScore() {
        NetworkUtils.logErrorWithTag(TAG, "DataScoreService stopNetworkScore");
        for (Map.Entry<Integer, DataScoreCalc> entry : mScoreCalcs.entrySet()) {
            DataScoreCalc calc = entry.getValue();
            calc.destroy();
        }
        mScoreCalcs.clear();
    }

    /**
     * Gets calc by default network.
     *
     * @return the calc by default network
     */
    public DataScoreCalc getCalcByDefaultNetwork() {
        // Returns null when there is no active network or no calc for its netId, as on the
        // data_eval3 path where none are built.
        Network nw = mCm.getActiveNetwork();
        if (nw == null) {
            NetworkUtils.logErrorWithTag(TAG, "network is null");
            return null;
        }
        DataScoreCalc calc = mScoreCalcs.get(nw.netId);
        return calc;
    }

    /**
     * 增加的接口，只用于rtt查询的接口getNetworkRtt
     *
     * @param nw network
     * @return rttMs
     */
    public int getNetworkRtt(Network nw) {
        if (mSM == null) {
            return -1;
        } else {
            return mSM.getNetworkRtt(nw);
        }
    }

    /**
     * Gets the score of the given network from the handler thread.
     *
     * @param network the network
     * @return the score, or -1 on failure
     */
    public int getNetworkScore(Network network) {
        // -2 marks a score not yet written, and the check before the wait skips waiting if the
        // handler task has already run. If the task has not run within the second, the -2 itself
        // is returned.
        AtomicInteger score = new AtomicInteger(-2);
        try {
            if (network == null) {
                NetworkUtils.logErrorWithTag(TAG, "getNetworkScore is null");
                return -1;
            }
            // The task carries this service, the shared integer and the network.
            mHandler.post(new NetworkDiagnosisTask(this, score, network));
            // Wait up to one second for the handler to fill in the score.
            synchronized (score) {
                if (score.get() == -2)
                    score.wait(1000L);

            }
        } catch (Exception e) {
            // An interrupted wait or any other exception gives -1.
            e.printStackTrace();
            return -1;
        }
        return score.get();
    }

    /**
     * 查询kpi
     *
     * @param id      the id
     * @param network the network
     * @return the kpi, or null if no ScenariosManager
     */
    public OplusNetworkKPI getUidKpi(int id, Network network) {
        if (mSM == null) {
            return null;
        }
        return mSM.getUidKpi(id, network);
    }

    /**
     * Init.
     *
     * @param context the context
     * @param looper  the looper
     */
    public void init(Context context, Looper looper) {
        // init has to come before the other methods, since it sets the mContext and mHandler they
        // use; setup in initInner is not run by this call, only a DispatchTask carrying this
        // service, the context and the code 3 is posted.
        NetworkUtils.logDebugWithTag(TAG, "DataScoreService start");
        mContext = context;
        mHandler = new Handler(looper);
        mHandler.post(new DispatchTask(this, context, 3));
    }

    /**
     * Register score change.
     *
     * @param listener the listener
     */
    public void registerScoreChange(IOplusNetScoreChange listener) {
        synchronized (mScoreChangeList) {
            try {
                if (!mScoreChangeList.contains(listener)) {
                    // linkToDeath comes before add, so a client whose process is already gone
                    // makes it throw, the catch logs, and the listener is never added; a client
                    // that dies later is removed by the death recipient.
                    listener.asBinder().linkToDeath(() -> {
                        unregisterScoreChange(listener);
                    }, 0);
                    mScoreChangeList.add(listener);
                }
            } catch (Exception e) {
                NetworkUtils.logErrorWithTag(TAG, "registerScoreChange failed " + e.getMessage());
            }
        }
    }

    /**
     * Unregister score change.
     *
     * @param listener the listener
     */
    public void unregisterScoreChange(IOplusNetScoreChange listener) {
        synchronized (mScoreChangeList) {
            // One listener can only be registered once, it always remove only one listener
            mScoreChangeList.remove(listener);
        }
    }

    public void updateVideoNetwork(boolean isStartVideo) {
        NetworkUtils.logDebug("updateVideoNetwork");
        // Acts only when the top activity name is non-empty and listed in config videoActivities,
        // which is read under that list's monitor; any other case logs and returns.
        String topActivity = mDataApps.topActivityName;
        boolean inList = false;
        if (!TextUtils.isEmpty(topActivity)) {
            synchronized (mScoreConfig.videoActivities) {
                inList = mScoreConfig.videoActivities.contains(topActivity);
            }
        }
        if (!inList) {
            NetworkUtils.logDebug("top activity is not in list!");
            return;
        } else {
            // The change is posted with the start flag and the code 0 rather than applied here.
            mHandler.post(new FlagUpdateTask(this, isStartVideo, 0));
        }
    }

    /**
     * These static helpers give other classes in the package access to the private run, query and
     * init methods.
     */
    public static void dispatchUpdateVideoNetwork(DataScoreService service, boolean start) {
        service.runUpdateVideoNetwork(start);
    }

    public static void dispatchQueryNetworkScore(DataScoreService service, AtomicInteger score,
            Network network) {
        service.queryNetworkScore(score, network);
    }

    public static void dispatchInit(DataScoreService service, Context context) {
        service.initSafely(context);
    }

    public static void dispatchStopVideo(DataScoreService service) {
        service.runStopVideo();
    }

    public static void dispatchStartVideo(DataScoreService service) {
        service.runStartVideo();
    }

    /**
     * Posted to the handler, so the call returns at once.
     */
    public void startVideo() {
        mHandler.post(new DataScoreTask(this, 2));
    }

    public void stopVideo() {
        mHandler.post(new androidx.activity.d_2(this, 10));
    }

}

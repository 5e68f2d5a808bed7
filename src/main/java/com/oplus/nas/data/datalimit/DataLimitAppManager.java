/*
 * Decides how apps are speed limited. It turns foreground-app changes, top-activity changes and
 * config values into flags and rates, and it splits a background rate budget among sockets by
 * their traffic and app importance. The constructor registers with an AppForegroundMonitor and a
 * DataLimitConfig and then computes each derived state once. Later monitor callbacks are posted to
 * the handler's looper, and config changes rerun updateFromConfig. computeSocketLimitSpeeds calls
 * getAppImportance, which queries a per-user content provider on parallel threads through
 * queryAppImportance and maps the scores back to uids for getWeight. State flips reach registered
 * AppLimitListeners as callbacks.
 */
package com.oplus.nas.data.datalimit;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.oplus.nas.data.comm.AppForegroundMonitor;
import com.oplus.nas.data.comm.NetworkUtils;
import com.oplus.network.stats.SpeedKey;
import com.oplus.network.stats.SpeedsValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import util.EffectUtils;

public final class DataLimitAppManager {
    /**
     * Base provider URI; queryAppImportanceByUser puts the target user id in front of its
     * authority before each call.
     */
    public static final Uri featureUri = Uri.parse("content://com.oplus.deepthinker.provider.feature");
    /**
     * Configured rate per package name, the same object as config.rateMap; updateAppNeedRate
     * treats a foreground app's entry as a lower bound on its needed rate.
     */
    public HashMap<String, Integer> appLimitScores = new HashMap<>();
    public DataLimitConfig config = null;
    /** package name **/
    public ArrayList<String> foregroundApps = new ArrayList<>();
    /** Highest rate needed by the foreground apps, never below {@link #defaultNeedRate} **/
    public int appNeedRate = 0;
    /**
     * From config.highRateThreshold; appNeedRate restarts from this value on each update.
     */
    public int defaultNeedRate = 0;
    /**
     * Holds highLimitScale or mediumLimitScale, or 0 when the top activity or the activity set is
     * null; DataLimitTask compares old and new values to report whether it rose.
     */
    public int lastScale = 0;
    /** Currently in no limit scenario    **/
    public boolean lastDonotLimit = false;
    /** Currently in strict limit scenario    **/
    public boolean lastMustLimit = false;
    /** package name    **/
    public HashSet<String> ignoreLimitApps = new HashSet<>();
    /**
     * Taken from config.getSpeedWhiteApps() with no empty-set fallback, unlike the other
     * collections here.
     */
    public HashSet<String> forceLimitBgApps = new HashSet<>();
    /** package name    **/
    public HashSet<String> mustLimitApps = new HashSet<>();
    /** Video meeting apps, limited strictly while in the foreground. **/
    public HashSet<String> videoMeetingApps = new HashSet<>();
    /**
     * Source of the foreground app list and top activity name; read in the constructor and again
     * on each top-activity callback.
     */
    public AppForegroundMonitor stateTracker = null;
    public String topActivityName = "";
    /**  The following parameters are from the configuration  **/
    public int mediumLimitScale = 0;
    /**
     * Assigned from config.lowRateThreshold, while mediumLimitScale comes from
     * config.mediumRateThreshold.
     */
    public int highLimitScale = 0;
    /** Top activities that get the high limit scale     **/
    public HashSet<String> highLimitActivities = new HashSet<>();
    /**
     * Built on the constructor's looper; monitor callbacks post their work here.
     */
    public Handler handler;
    public Context context = null;
    // {@link DataLimitConfig}
    public DataLimitConfig.IConfigChange configListener = new DataLimitConfig.IConfigChange() {
        @Override
        public void featureParamChange() {
            DataLimitAppManager.this.updateFromConfig();
        }
    };
    // {@link AppForegroundMonitor}
    public final AppForegroundMonitor.AppChangeListener stateListener = new AppForegroundMonitor.AppChangeListener() {
        @Override
        public void foregroundAppChange() {
            // Posts a task built from this manager to the handler thread instead of doing work
            // inside the callback.
            DataLimitAppManager.this.handler.post(new androidx.activity.d_2(DataLimitAppManager.this, 8));
        }
        @Override
        public void topActivityChange(String packageName, int pid, String className) {
            // DataLimitTask type 2 rereads foregroundApps and topActivityName from the monitor,
            // recomputes lastScale, and notifies listeners only if lastScale changed.
            DataLimitAppManager.this.handler.post(new DataLimitTask(DataLimitAppManager.this, 2));
        }
    };
    // Speed limit result listener.
    public ArrayList<AppLimitListener> limitListeners = new ArrayList<>();

    public DataLimitAppManager(Context context, Looper looper, AppForegroundMonitor stateTracker,
            DataLimitConfig config) {
        this.context = context;
        this.stateTracker = stateTracker;
        this.config = config;
        handler = new Handler(looper);
        // Both listeners are registered before the first computation below.
        this.stateTracker.addAppChangeListener(stateListener);
        this.config.addConfigChangeListener(configListener);
        // Must run before the update calls below, because they read the sets, rates and scales
        // this copies from config.
        updateFromConfig();
        // The foreground list and top activity are read before the state updates, which all depend
        // on them.
        this.foregroundApps = this.stateTracker.getForegroundApps();
        this.topActivityName = this.stateTracker.topActivityName;
        updateDonotLimitState();
        updateAppNeedRate();
        updateMustLimitState();
        updateTopActivityScale();
    }

    /**
     * Splits totalBgLimitRate across sockets in proportion to getWeight. Example: two sockets with
     * weights 100 and 300 and a total of 1000 get 1000*100/400 = 250 and 1000*300/400 = 750.
     * Integer division rounds each share down, so the shares can add up to slightly less than the
     * total.
     */
    public final HashMap<SpeedKey, Long> computeSocketLimitSpeeds(HashMap<SpeedKey, SpeedsValue> speedMaps,
            long totalBgLimitRate) {
        // appImportance意味着app的重要程度，在计算限值时，重要程度越低的app，会被赋予低分配的限值,
        // <Key,Value> Key:Uid,Value:Score(默认是60)
        HashMap<Integer, Integer> appImportance = getAppImportance(speedMaps);
        NetworkUtils.logDebugWithTag("DataLimitApps",
                "appImportance :" + appImportance + ",speed:" + speedMaps);
        // limitSpeeds是SpeedKey(一个socket链接)对应的限值
        HashMap<SpeedKey, Long> limitSpeeds = new HashMap<>();

        HashMap<SpeedKey, Long> speedWeights = new HashMap<>();
        long sumWeights = 0;
        for (SpeedKey speedKey : speedMaps.keySet()) {
            SpeedsValue statsInfo= speedMaps.get(speedKey);
            // 根据app的重要程度和当前上网速率获取该socket的权重
            Long weight = getWeight(statsInfo, appImportance);
            NetworkUtils.logDebugWithTag("DataLimitApps",
                    "getWeights :" + weight + "statsInfo:" + statsInfo);
            speedWeights.put(speedKey, weight);
            sumWeights += weight;
        }
        // Guards the division in the next loop; an empty speedMaps also ends here with an empty
        // result.
        if (sumWeights == 0) {
            NetworkUtils.logErrorWithTag("DataLimitApps", "sumWeights is 0!");
            return new HashMap<>();
        }
        Set<SpeedKey> speedKeys = speedWeights.keySet();
        for (SpeedKey speedKey : speedKeys) {
            // 计算限值分配： speedKey自身权重/限值总权重 * 整个网络限值分配速率
            long calcSpeed = speedWeights.get(speedKey) * totalBgLimitRate / sumWeights;
            NetworkUtils.logDebugWithTag("DataLimitApps",
                    "calcBgSocketLimitSpeed, socket:" + speedKey + ", calcSpeed:" + calcSpeed);
            limitSpeeds.put(speedKey, calcSpeed);
        }
        return limitSpeeds;
    }

    /**
     * Returns uid to importance score. Uids with no package get 60 directly. Other uids are keyed
     * as "firstPackage|userId", sent with 60 as the input score, and resolved through
     * queryAppImportance. A uid whose key gets no score back is absent from the result, and
     * getWeight then treats it as 60. An exception in the outer block is logged, and the map built
     * so far is returned.
     */
    public final HashMap<Integer, Integer> getAppImportance(HashMap<SpeedKey, SpeedsValue> speedMaps) {
        HashMap<Integer, Integer> keyImportance = new HashMap<>();
        try {
            Map<String, Integer> packsSpeeds = new HashMap<>(); // packageName|userId， importance
            Map<String, Integer> packUids = new HashMap<>(); // packageName|userId, uid
            for (Map.Entry<SpeedKey, SpeedsValue> entry : speedMaps.entrySet()) {
                SpeedsValue speedsValue = entry.getValue();
                int uid = speedsValue.mUid;
                int userId = UserHandle.getUserId(uid);
                String[] pack = this.context.getPackageManager().getPackagesForUid(uid);
                if (pack == null || pack.length == 0) {
                    NetworkUtils.logErrorWithTag("DataLimitApps", "uid:" + uid + "get null packageName, so set default score 30");
                    keyImportance.put(uid, 60);
                } else {
                    if (pack.length != 1) {
                        NetworkUtils.logWarnWithTag("DataLimitApps", "packageName is not one, so use the first one:" + Arrays.toString(pack));
                    }
                    // Uids with the same first package and user collapse to one key; packUids
                    // keeps the last uid seen, so only that uid receives the returned score.
                    packsSpeeds.put(pack[0] + "|" + userId, 60);
                    packUids.put(pack[0] + "|" + userId, uid);
                }
            }
            // <PackageName|UserId, Score>
            Map<String, Integer> appImportance = queryAppImportance(packsSpeeds);
            for (Map.Entry<String, Integer> entry: appImportance.entrySet()) {
                String pr = entry.getKey();
                if (TextUtils.isEmpty(pr)) {
                    continue;
                }
                try {
                    int separator = pr.lastIndexOf("|");
                    String pkg  = pr.substring(0, separator);
                    int userId = Integer.parseInt(pr.substring(separator + 1));
                    // A key with no uid in packUids throws here and is only logged, so the
                    // remaining entries are still mapped.
                    keyImportance.put(packUids.get(pr).intValue(), entry.getValue());
                } catch (Exception e) {
                    e.printStackTrace();
                    NetworkUtils.logErrorWithThrowable("DataLimitApps", "parse failed!;" + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            NetworkUtils.logErrorWithThrowable("DataLimitApps", EffectUtils.newBuilderWith("getAppImportance failed").append(e.getMessage()).toString(), e);
        }
        return keyImportance;
    }

    /**
     * Groups "package|userId" entries by user. It then starts one thread per user with an
     * AppImportanceTask, which receives that user's map, the shared result map and the latch. It
     * waits on the latch for at most three seconds. The returned map holds whatever has been put
     * into it by then, so after a timeout it may be partial or empty.
     */
    public final Map<String, Integer> queryAppImportance(Map<String, Integer> packSpeeds) {
        SparseArray<HashMap<String, Integer>> userMaps = new SparseArray<>();
        for (Map.Entry<String, Integer> entry: packSpeeds.entrySet()) {
            String packageName = "";
            int userId = -1;
            String pr = entry.getKey();
            if (TextUtils.isEmpty(pr)) {
                continue;
            }
            // Example: "com.example.app|10" gives package "com.example.app" and user 10. A key
            // with no '|' gives a separator of -1, so substring throws; the catch leaves
            // packageName empty and the entry is skipped. Negative user ids are skipped too.
            int separator = pr.lastIndexOf("|");
            try {
                packageName = pr.substring(0, separator);
                userId = Integer.parseInt(pr.substring(separator + 1));
            } catch (Exception e) {
                NetworkUtils.logErrorWithThrowable("DataLimitApps", "splitSourceByUser", e);
            }
            if (!TextUtils.isEmpty(packageName) && userId >= 0) {
                HashMap<String, Integer> priorityMap = userMaps.get(userId);
                if (priorityMap == null) {
                    priorityMap = new HashMap();
                    userMaps.put(userId, priorityMap);
                }
                priorityMap.put(packageName, entry.getValue());
            }
        }

        // Sized to the number of users, one count per thread started below.
        CountDownLatch latch = new CountDownLatch(userMaps.size());
        HashMap<String, Integer> allAppPriority = new HashMap<>();

        for (int i = 0; i < userMaps.size(); ++i) {
            int userKey = userMaps.keyAt(i);
            HashMap values = userMaps.valueAt(i);
            // 分用户查询
            Thread thread = new Thread(new AppImportanceTask(this, userKey, values, allAppPriority, latch));
            thread.start();
        }
        try {
            latch.await(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            NetworkUtils.logErrorWithThrowable("DataLimitApps", "getAppImportanceResultByMethod", e);
        }
        return allAppPriority;
    }

    /**
     * Calls the feature provider for one user, with the package-to-score map under
     * "ability_app_importance_param_0", and reads the same key from the reply. Returns null when
     * the reply bundle is null or the call throws; the Throwable catch also covers a reply value
     * that fails the HashMap cast.
     */
    public final Map queryAppImportanceByUser(int userId, HashMap<String, Integer> appsMap) {
        Uri baseUri = featureUri;
        // The authority becomes the user id, "@" and the original authority, which addresses that
        // user's instance of the provider.
        Uri uri = baseUri.buildUpon().encodedAuthority(EffectUtils.newBuilderWithIntAndString("", userId, "@").append(baseUri.getEncodedAuthority()).toString()).build();
        ContentResolver resolver = this.context.getContentResolver();
        Bundle param = new Bundle();
        param.putSerializable("ability_app_importance_param_0", appsMap);
        HashMap<String, Integer> score = null;
        try {
            Bundle bundle = resolver.call(uri, "ability_app_importance", "ability_app_importance_2", param);
            if (bundle != null) {
                score = (HashMap)bundle.getSerializable("ability_app_importance_param_0");
            }
            return score;
        } catch (Throwable e) {
            NetworkUtils.logErrorWithThrowable("DataLimitApps", "getAppImportanceResultByUser - ability_app_importance_2", e);
            return null;
        }
    }

    /**
     * The weight is (rx + tx) times importance squared, using importance 60 for uids missing from
     * the map. Example: rx 1000 and tx 200 at importance 60 give 1200*3600 = 4,320,000, and at
     * importance 30 they give 1,080,000. Halving the importance therefore quarters the socket's
     * share.
     */
    public final long getWeight(SpeedsValue speedsValue, HashMap<Integer, Integer> keyImportance) {
        long weight = speedsValue.mRxSpeed + speedsValue.mTxSpeed;
        Integer importance = keyImportance.get(speedsValue.mUid);
        if (importance == null) {
            importance = 60;
        }
        NetworkUtils.logDebugWithTag("DataLimitApps", "getWeights " + weight + ",importance:" + importance);
        // 流量 * 重要度 * 重要度
        return weight * importance * importance;
    }

    /**
     * Assigns config references to the fields, so fields and config share the same collection
     * objects. Null collections become new empty ones, so later contains and get calls work
     * without checks. Called from the constructor and on each featureParamChange; it does not
     * recompute the derived states itself.
     */
    public final void updateFromConfig() {
        this.highLimitActivities = config.highLimitActivities;
        if (this.highLimitActivities == null) {
            this.highLimitActivities = new HashSet<>();
        }
        this.ignoreLimitApps = config.ignoreLimitApps;
        if (this.ignoreLimitApps == null) {
            this.ignoreLimitApps = new HashSet<>();
        }
        this.appLimitScores = config.rateMap;
        if (this.appLimitScores == null) {
            this.appLimitScores = new HashMap<>();
        }
        this.forceLimitBgApps = config.getSpeedWhiteApps();
        this.mustLimitApps = config.forceLimitApps;
        if (this.mustLimitApps == null) {
            this.mustLimitApps = new HashSet<>();
        }
        this.defaultNeedRate = config.highRateThreshold;
        this.mediumLimitScale = config.mediumRateThreshold;
        this.highLimitScale = config.lowRateThreshold;
    }

    /** Updating speed val  {@link #appNeedRate}   **/
    public final void updateAppNeedRate() {
        // Reset to the default, so a rate from an app that has left the foreground does not
        // linger.
        this.appNeedRate = this.defaultNeedRate;
        if (this.foregroundApps == null || this.appLimitScores == null) {
            // Do not limit / default value.
            NetworkUtils.logDebugWithTag("DataLimitApps", "mForegroundApps or mForceLimitBgApps is null, mAppNeedRate is DEFAULT_NEED_BW");
        } else {
            for (String pkg : this.foregroundApps) {
                Integer congRate = this.appLimitScores.get(pkg);
                int priorityRate;
                // Larger bound of the configured pair, capped at 64000
                synchronized (config.appPriorityPairs) {
                    Pair pair = config.appPriorityPairs.get(pkg);
                    if (pair == null) {
                        priorityRate = 0;
                    } else {
                        priorityRate = Math.min(Math.max(((Integer) pair.first).intValue(), ((Integer) pair.second).intValue()),
                                64000);
                    }
                }
                // Example: default 500, a configured rate of 800 and a pair of (300, 100000) give
                // min(100000, 64000) = 64000, then max(800, 64000) = 64000, so appNeedRate becomes
                // 64000.
                if (congRate != null) {
                    priorityRate = Math.max(congRate, priorityRate);
                }
                // 默认的值，取中最大值.
                this.appNeedRate = Math.max(this.appNeedRate, priorityRate);
            }
            NetworkUtils.logDebugWithTag("DataLimitApps", EffectUtils.newBuilderWith("updateAppNeedRate value: ").append(this.appNeedRate).toString());
        }
    }

    /** Updating scale val  {@link #lastScale}   **/
    public final void updateTopActivityScale() {
        if (this.highLimitActivities == null || this.topActivityName == null) {
            // Do not limit / default value.
            NetworkUtils.logDebugWithTag("DataLimitApps", "mHighLimitActivitys or mTopActivityName is null, mLastScale is 0");
            this.lastScale = 0;
            return;
        }
        // 高密度限制app.
        if (this.highLimitActivities.contains(this.topActivityName)) {
            NetworkUtils.logDebugWithTag("DataLimitApps", "mHighLimitActivitys contains mTopActivityName, mLastScale is HighLimitScale");
            this.lastScale = this.highLimitScale;
            return;
        }
        NetworkUtils.logDebugWithTag("DataLimitApps", "mHighLimitActivitys dot not contains topActivityName, mLastScale is MediumLimitScale");
        this.lastScale = this.mediumLimitScale;
    }

    /** Updating state val  {@link #lastDonotLimit}   **/
    public final void updateDonotLimitState() {
        if (this.foregroundApps == null || this.ignoreLimitApps == null) {
            // Limit / default value.
            NetworkUtils.logDebugWithTag("DataLimitApps", "mForegroundApps or mIgnoreLimitApps is null, mLastDonotLimit is false");
            this.lastDonotLimit = false;
            return;
        }
        NetworkUtils.logDebugWithTag("DataLimitApps",
                EffectUtils.newBuilderWith("updateDonotLimit ").append(Arrays.toString(this.foregroundApps.toArray())).append(", ").append(Arrays.toString(this.ignoreLimitApps.toArray())).toString());
        // 当前前台应用集合中是否存在不需要进行限速的应用

        for (String pkg : this.foregroundApps) {
            // These are substring checks: any package containing both "oppo" and "launcher", or
            // containing "com.android.settings" or "com.android.launcher", is passed over.
            if ((pkg.contains("oppo") && pkg.contains("launcher")) || pkg.contains("com.android.settings") || pkg.contains("com.android.launcher")) {
                NetworkUtils.logDebugWithTag("DataLimitApps", "mForegroundApps contains launcher or com.android.settings, mLastDonotLimit is true");
                continue;
            }
            if (this.ignoreLimitApps.contains(pkg)) {
                NetworkUtils.logDebugWithTag("DataLimitApps", "mIgnoreLimitApps contains currentForegroundApp:" + pkg + ", mLastDonotLimit is true");
                continue;
            }
            this.lastDonotLimit = false;
            return;
        }
        this.lastDonotLimit = true;
    }

    /** Updating state val  {@link #lastMustLimit}   **/
    public final void updateMustLimitState() {
        if (this.foregroundApps == null || this.mustLimitApps == null) {
            // Limit / default value.
            NetworkUtils.logDebugWithTag("DataLimitApps", "updateMustLimitState or mIgnoreLimitApps is null, mLastMustLimit is false");
            this.lastMustLimit = false;
            return;
        }
        for (String pkg : this.foregroundApps) {
            if (this.mustLimitApps.contains(pkg) || this.videoMeetingApps.contains(pkg)) {
                NetworkUtils.logDebugWithTag("DataLimitApps", "mMustLimitApps  or mVideoMeetingApps contains currentForegroundApp:" + pkg + ", mLastMustLimit is true");
                this.lastMustLimit = true;
                return;
            }
        }
        this.lastMustLimit = false;
    }

    /**
     * Held in limitListeners. Each method has an empty default, so an implementer overrides only
     * what it needs. Callbacks run on the thread that made the change, such as the handler thread
     * for top-activity changes.
     */
    public interface AppLimitListener {
        /**
         * No-limit state changed; true when limiting applies again.
         */
        default void appNoLimitChange(boolean scale){};

        /**
         * App limit configuration changed.
         */
        default void appLimitConfigChange(){};

        /**
         * Top activity scale changed; true when the scale increased.
         */
        default void topActivityScaleChange(boolean scale){};

        /**
         * App Change 严格限速
         */
        default void appMustLimitChange(boolean scale){};
    }

    /**
     * Adds or removes a package from videoMeetingApps; appLimitConfigChange fires only if the set
     * actually changed. The no-limit and must-limit states are then recomputed even when nothing
     * changed. Listeners hear only about a flag that flipped: appNoLimitChange gets
     * !lastDonotLimit, and appMustLimitChange gets lastMustLimit.
     */
    public final void setVideoMeetingApp(String pack, boolean add) {
        boolean videoConfChange = false;
        if (add) {
            if (!this.videoMeetingApps.contains(pack)) {
                this.videoMeetingApps.add(pack);
                videoConfChange = true;
                NetworkUtils.logDebugWithTag("DataLimitApps", "add package " + pack + " to mVideoMeetingApps");
            } else {
                NetworkUtils.logDebugWithTag("DataLimitApps", "package " + pack + " already in mVideoMeetingApps");
            }
        } else if (this.videoMeetingApps.contains(pack)) {
            this.videoMeetingApps.remove(pack);
            videoConfChange = true;
            NetworkUtils.logDebugWithTag("DataLimitApps", "remo package " + pack + " to mVideoMeetingApps");
        } else {
            NetworkUtils.logDebugWithTag("DataLimitApps", "package " + pack + " already no in mVideoMeetingApps");
        }
        if (videoConfChange) {
            NetworkUtils.logDebugWithTag("DataLimitApps", "update --");
            Iterator<DataLimitAppManager.AppLimitListener> it = this.limitListeners.iterator();
            while (it.hasNext()) {
                it.next().appLimitConfigChange();
            }
        }
        // Old values are saved before recomputing so that flips can be detected.
        boolean oldNoLimit = this.lastDonotLimit;
        boolean oldMustLimit = this.lastMustLimit;
        updateDonotLimitState();
        updateMustLimitState();
        if (oldNoLimit != this.lastDonotLimit) {
            Iterator<DataLimitAppManager.AppLimitListener> it2 = this.limitListeners.iterator();
            while (it2.hasNext()) {
                it2.next().appNoLimitChange(!this.lastDonotLimit);
            }
        }
        if (oldMustLimit != this.lastMustLimit) {
            Iterator<DataLimitAppManager.AppLimitListener> it3 = this.limitListeners.iterator();
            while (it3.hasNext()) {
                it3.next().appMustLimitChange(this.lastMustLimit);
            }
        }
    }
}

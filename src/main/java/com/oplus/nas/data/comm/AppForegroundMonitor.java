/*
 * Tracks which apps have visible app windows and which activity is on top, and tells registered
 * listeners when either changes. init must run first: it creates the ForegroundHandler on the
 * given looper, registers for package add, replace and remove broadcasts, a task-stack listener
 * and a screen listener, then does a first refresh. After that, updates run as handler messages on
 * that looper. Task-stack changes post a debounced top-activity update, and refreshForegroundApps
 * reschedules itself every 5 seconds; screen-off cancels the pending refresh and screen-on
 * restarts it. fgApps is shared across threads and read under its own lock, while package
 * broadcasts reach AppEventListeners through PackageEventDispatcher on the same handler.
 */
package com.oplus.nas.data.comm;

import android.app.ActivityManager;
import android.app.TaskStackListener;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.OplusWindowManager;
import android.view.WindowManager;

import com.oplus.app.OplusWindowInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

final public class AppForegroundMonitor {

    /**
     * Created lazily by getInstance under the class lock, so concurrent first calls get the same
     * object.
     */
    public static AppForegroundMonitor instance = null;

    public final List<String> exludedPkgList = Arrays.asList(new String[]{
        "com.android.launcher", "android",
    });

    public Context context = null;
    public ForegroundHandler handler = null;
    public ActivityManager am = null;

    public TaskStackWatcher taskStackWatcher = null;
    public OplusWindowManager wm = null;

    /**
     * The top activity as of the last successful updateTopActivity: empty strings and uid 0 until
     * then, and uid -1 when the package lookup fails.
     */
    public String topActivityName = "";
    public String topActivityPkgName = "";
    public int topActivityUid = 0;

    /**
     * AppChangeListeners are notified while this list is iterated under its own lock, in
     * registration order.
     */
    public final ArrayList<AppChangeListener> appChangeListeners = new ArrayList<>();
    public final ArrayList<AppEventListener> fgListeners = new ArrayList<>();
    /**
     * Maps package name to the app uid of its visible window. Guarded by its own monitor;
     * isForegroundUid matches against these values.
     */
    public final HashMap<String, Integer> fgApps = new HashMap<>();

    public static AppForegroundMonitor getInstance() {
        synchronized (AppForegroundMonitor.class) {
            if (instance == null) {
                instance = new AppForegroundMonitor();
            }
            return instance;
        }
    }

    public final class PackageChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // Broadcasts without an action, a data URI or extras are dropped; extras are required
            // because the uid comes from EXTRA_UID, which falls back to -1 if absent.
            if (intent == null || intent.getAction() == null) return;
            if (intent.getData() == null) return;
            if (intent.getExtras() == null) return;

            String action = intent.getAction();
            // For a package URI such as package:com.example.app, the scheme-specific part is the
            // bare package name.
            String pkgName = intent.getData().getSchemeSpecificPart();
            int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);

            NetworkUtils.logDebugWithTag("DataNwApps", "package " + pkgName + " action " + action + " uid " + uid);

            // Listener calls are moved onto the handler so they run one at a time with the
            // foreground refreshes.
            handler.post(new PackageEventDispatcher(this, action, pkgName, uid));
        }

        // The monitor that owns this receiver, used when package events are dispatched.
        AppForegroundMonitor getMonitor() {
            return AppForegroundMonitor.this;
        }
    }

    public final void init(Context context, Looper looper) {
        this.context = context;
        handler = new ForegroundHandler(looper);

        IntentFilter filter = new IntentFilter();
        filter.addDataScheme("package");
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Passing the handler as scheduler makes onReceive itself run on the looper given to init;
        // the null permission means no sender permission is required.
        context.registerReceiver(new PackageChangeReceiver(), filter, null, handler);

        // One try covers all service setup, so if any step throws, the later registrations and the
        // first refresh are skipped and the error is only logged.
        try {
            am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            wm = new OplusWindowManager();
            taskStackWatcher = new TaskStackWatcher();
            ActivityManager.getService().registerTaskStackListener(taskStackWatcher);

            ScreenStateMonitor.getInstance().addScreenListener(new ScreenStateMonitor.ScreenListener() {
                public void screenOff() {
                    handler.removeMessages(ForegroundHandler.MSG_REFRESH_FOREGROUND);
                }
                public void screenOn() {
                    handler.removeMessages(ForegroundHandler.MSG_REFRESH_FOREGROUND);
                    // After the screen comes back on, the first refresh runs 5 seconds later and
                    // then keeps rescheduling itself.
                    handler.sendEmptyMessageDelayed(ForegroundHandler.MSG_REFRESH_FOREGROUND, 5000);
                }
            });
            // Besides filling fgApps, this first call also arms the periodic 5-second refresh.
            refreshForegroundApps();
            updateTopActivity();
        } catch (Exception e) {
            NetworkUtils.logErrorWithTag("DataNwApps", "Exception when init:" + e);
        }
    }

    public final class TaskStackWatcher extends TaskStackListener {
        @Override
        public void onTaskStackChanged() {
            // Debounce: each stack change cancels the pending update and reposts it 800 ms out, so
            // a burst of changes 100 ms apart yields one updateTopActivity 800 ms after the last
            // one.
            handler.removeMessages(ForegroundHandler.MSG_TOP_ACTIVITY_CHANGED);
            handler.sendMessageDelayed(handler.obtainMessage(ForegroundHandler.MSG_TOP_ACTIVITY_CHANGED), 800);
        }
    }

    public final boolean isForegroundUid(int uid) {
        synchronized (fgApps) {
            // Matches on uids rather than package names, so a uid shared by several visible
            // packages is found through any of them.
            return fgApps.containsValue(uid);
        }
    }

    public final void addAppChangeListener(AppChangeListener l) {
        synchronized (appChangeListeners) {
            if (!appChangeListeners.contains(l)) {
                appChangeListeners.add(l);
            }
        }
    }

    public final void addForegroundListener(AppEventListener l) {
        synchronized (fgListeners) {
            if (!fgListeners.contains(l)) {
                fgListeners.add(l);
            }
        }
    }

    public final ArrayList<String> getForegroundApps() {
        ArrayList<String> apps = new ArrayList<>();
        synchronized (fgApps) {
            fgApps.forEach(new CollectKeysConsumer(apps));
        }
        return apps;
    }

    /**
     * A shared uid can map to several packages; only the first is returned, and a single space is
     * returned when there are none.
     */
    public final String getPackageNameByUid(Integer uid) {
        String[] pkgs = context.getPackageManager().getPackagesForUid(uid);
        if (pkgs != null && pkgs.length != 0) {
            return pkgs[0];
        }
        return " ";
    }

    public final ArrayList<Integer> getForegroundUids() {
        ArrayList<Integer> uids = new ArrayList<>();
        synchronized (fgApps) {
            fgApps.forEach(new SpeedsAccumulator(uids, 1));
        }
        return uids;
    }

    public final int getUidByPackage(String packageName) {
        int uid = -1;
        try {
            // Any package that is not installed leaves uid at -1.
            uid = context.getPackageManager().getPackageUid(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return uid;
    }

    /**
     * Only TYPE_APPLICATION and TYPE_APPLICATION_OVERLAY windows count. A package with several
     * such windows is stored once, with its app uid. On an exception, the entries collected
     * so far are returned.
     */
    public final HashMap<String, Integer> getVisibleWindowApps() {
        HashMap<String, Integer> pkgs = new HashMap<>();
        try {
            List<OplusWindowInfo> infoList = wm.getAllVisibleWindowInfo();
            if (infoList != null) {
                for (OplusWindowInfo info : infoList) {
                    if (info.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        || info.type == WindowManager.LayoutParams.TYPE_APPLICATION) {
                        // put overwrites, so a package with several qualifying windows ends up as
                        // one entry; its value is -1 if the uid lookup fails.
                        pkgs.put(info.packageName, getUidByPackage(info.packageName));
                    }
                }
            }
        } catch (Exception e) {
            NetworkUtils.logErrorWithTag("DataNwApps", "getWindowApps failed!" + e.getMessage());
        }

        return pkgs;
    }

    public final void refreshForegroundApps() {
        // Rescheduling comes first, so every run, direct or from the handler, pushes the next one
        // 5 seconds out and leaves just one pending.
        handler.removeMessages(ForegroundHandler.MSG_REFRESH_FOREGROUND);
        handler.sendEmptyMessageDelayed(ForegroundHandler.MSG_REFRESH_FOREGROUND, 5000);

        HashMap<String,Integer> fgs = new HashMap<>();
        fgs.putAll(getVisibleWindowApps());

        // Stripping is only considered when more than one package is visible;
        // ContainsFilterConsumer picks the names, which are removed after the forEach because
        // changing a HashMap during forEach throws.
        if (fgs.size() > 1) {
            ArrayList<String> stripApps = new ArrayList<>();
            fgs.forEach(new ContainsFilterConsumer(this, stripApps));
            for (String pkgName : stripApps) {
                fgs.remove(pkgName);
                NetworkUtils.logDebugWithTag("DataNwApps", "strip package " + pkgName + " because of multi apps");
            }
        }

        boolean fgChanged = false;
        synchronized (fgApps) {
            HashSet<String> removedFgs = new HashSet<>();
            // Removed names are gathered first and deleted after the forEach for the same reason.
            fgApps.forEach(new SymmetricDiffConsumer(fgs, removedFgs));
            // Counts as a change if any entry was dropped or fgs still holds entries after
            // SymmetricDiffConsumer ran.
            if (removedFgs.size() != 0 || fgs.size() != 0) {
                fgChanged = true;
            }

            for( String removePkg : removedFgs) {
                fgApps.remove(removePkg);
            }
            // putAll overwrites existing keys, so a package whose uid changed takes the new value.
            fgApps.putAll(fgs);
        }

        if (fgChanged) {
            NetworkUtils.logDebugWithTag("DataNwApps", "fgApps:" + fgApps);

            // Listeners are called after the fgApps lock is released, so one that calls
            // isForegroundUid or the getters takes that lock on its own.
            synchronized (appChangeListeners) {
                for (AppChangeListener l : appChangeListeners) {
                    l.foregroundAppChange();
                }
            }
        }
    }

    public final void updateTopActivity() {
        // getRunningTasks(1) returns at most the single most recent task.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks != null && tasks.size() > 0) {
            ComponentName topActivity = tasks.get(0).topActivity;
            // A missing top activity keeps the previous values and notifies nobody.
            if (topActivity == null) {
                NetworkUtils.logDebugWithTag("DataNwApps", "topActivity == null");
                return;
            }
            topActivityName = topActivity.getClassName();
            topActivityPkgName = topActivity.getPackageName();
            topActivityUid = getUidByPackage(topActivityPkgName);
            NetworkUtils.logDebugWithTag("DataNwApps", "updateTopActivity, topActivityName:" + topActivityName + ", topActivityPkgName:" + topActivityPkgName
                + ",topActivityUid:" + topActivityUid);

            // Listeners are notified on every successful update, even when the top activity did
            // not change.
            synchronized (appChangeListeners) {
                for (AppChangeListener l : appChangeListeners) {
                    l.topActivityChange(topActivityPkgName, topActivityUid, topActivityName);
                }
            }
        }
    }

    /**
     * Both message kinds run on the looper passed to init, so a top-activity update and a
     * foreground refresh never overlap.
     */
    public final class ForegroundHandler extends Handler {
        public static final int MSG_TOP_ACTIVITY_CHANGED = 1;
        public static final int MSG_REFRESH_FOREGROUND = 2;
        public ForegroundHandler(Looper looper) {
            super(looper);
        }
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TOP_ACTIVITY_CHANGED: {
                    updateTopActivity();
                    break;
                }
                case MSG_REFRESH_FOREGROUND: {
                    refreshForegroundApps();
                    break;
                }
            }
        }
    }

    /**
     * Default bodies let a listener override only the event it cares about.
     */
    public interface AppChangeListener {
        default void foregroundAppChange() {}
        default void topActivityChange(final String packageName, final int uid, final String className) {}
    }

    public interface AppEventListener {
        void onPackageEvent(String action, String packageName, int uid);
    }
}

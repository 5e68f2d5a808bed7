/*
 * Works out which id service is installed and, if one is usable, reads the device id and hands it
 * to the caller's callback. The checks run in order: the standard service first, then a primary
 * legacy provider, then a fallback, each recording its outcome in static state objects. The read
 * happens only off the main thread; otherwise the result is an empty id. The value is stored in
 * OpenIdState.openId before the callback receives it, and an unsupported setup sends null to the
 * callback.
 */
package app.openid.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import callback.OpenIdCallback;
import compat.LegacyIdState;
import idcore.IdClient;
import idprovider.FallbackIdProvider;
import idprovider.IdManager;
import idprovider.IdUtils;
import idprovider.PrimaryIdProvider;
import idprovider.SdkVersion;
import idstate.StdIdState;
import result.IdResult;
import stdid.StdIdHelper;
import stdid.StdIdManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

public final class IdFetchTask implements Runnable {
    public final Context context;
    public final OpenIdState.ResultSource resultSource;

    public IdFetchTask(Context context, OpenIdState.ResultSource resultSource) {
        this.context = context;
        this.resultSource = resultSource;
    }

    @Override
    public final void run() {
        boolean stdIdSupported;
        boolean legacySupported;
        boolean idsSupported;
        HashMap ids;
        Context appContext = OpenIdState.appContext;
        IdClient stdIdClient = StdIdHelper.Holder.instance;
        // The application context is used when available; otherwise the stored context is used as
        // is.
        Context applicationContext = appContext;
        if (appContext != null) {
            if (appContext.getApplicationContext() != null) {
                applicationContext = appContext.getApplicationContext();
            }
        }
        stdIdClient.context = applicationContext;
        try {
            PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo("com.oplus.stdid", 0);
            // The standard service counts as supported only when its package is installed with
            // versionCode at least 1; a missing package gives false.
            stdIdSupported = packageInfo != null && packageInfo.versionCode >= 1;
            if (stdIdSupported) {
                ThreadPoolExecutor threadPoolExecutor = IdUtils.executor;
            }
        } catch (PackageManager.NameNotFoundException e2) {
            stdIdSupported = false;
        }
        StdIdState.supported = stdIdSupported;
        // When the standard service is supported, the legacy providers are never probed and
        // LegacyIdState keeps its earlier values.
        if (stdIdSupported) {
            StdIdState.selected = true;
        } else {
            StdIdState.selected = false;
            IdClient primaryClient = PrimaryIdProvider.Holder.instance;
            primaryClient.context = LegacyIdState.appContext(appContext);
            String primaryPackage = IdUtils.toPackageName("Y29tLmhleXRhcC5vcGVuaWQ=");
            try {
                PackageInfo packageInfo = primaryClient.context.getPackageManager().getPackageInfo(primaryPackage, 0);
                legacySupported = packageInfo != null && packageInfo.versionCode >= 1;
                if (legacySupported) {
                    ThreadPoolExecutor threadPoolExecutor2 = IdUtils.executor;
                }
            } catch (PackageManager.NameNotFoundException e4) {
                legacySupported = false;
            }
            LegacyIdState.supported = legacySupported;
            if (legacySupported) {
                // The app type follows which provider exists: the primary package yields "OP_APP",
                // otherwise "MCS_APP" is set even when the fallback package is missing, since that
                // lookup's result is ignored.
                IdManager.getInstance().appType = "OP_APP";
            } else {
                IdClient fallbackClient = FallbackIdProvider.Holder.instance;
                fallbackClient.context = LegacyIdState.appContext(appContext);
                String fallbackPackage = IdUtils.toPackageName("Y29tLmNvbG9yb3MubWNz");
                try {
                    fallbackClient.context.getPackageManager().getPackageInfo(fallbackPackage, 0);
                } catch (PackageManager.NameNotFoundException e5) {
                }
                IdManager.getInstance().appType = "MCS_APP";
            }
            // Marks legacy probing as done so the fetch below does not take its uninitialized
            // branch.
            LegacyIdState.initialized = true;
        }
        StdIdState.initialized = true;
        // idsSupported reflects whichever path was chosen above.
        if (StdIdState.selected) {
            idsSupported = StdIdState.supported;
        } else {
            if (!LegacyIdState.initialized) {
                Log.e("IDHelper", "1001");
            }
            idsSupported = LegacyIdState.supported;
        }
        if (idsSupported) {
            String duid = "";
            // 10001 becomes 10000 only when SdkVersion.level is at least 4; at level 3 the fetch
            // throws a RuntimeException with message "10001".
            int code = 10001;
            IdResult idResult;
            Context taskContext = this.context;
            // leaves with an empty result when the ids cannot be read yet
            fetch:
            {
                if (StdIdState.selected) {
                    boolean ready = false;
                    if (StdIdState.initialized) {
                        if (StdIdState.supported) {
                            // Reading ids is refused on the main thread; calling run there yields
                            // an empty result, not an exception.
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                Log.e("IDHelper", "1003");
                            } else {
                                ready = true;
                            }
                        } else {
                            Log.e("IDHelper", "1002");
                        }
                    } else {
                        Log.e("IDHelper", "1001");
                    }
                    if (!ready) {
                        idResult = new IdResult("");
                        // Leaving the block skips the id map and keeps the empty IdResult.
                        break fetch;
                    }
                    ThreadPoolExecutor threadPoolExecutor3 = IdUtils.executor;
                    if (4 <= SdkVersion.level) {
                        code = 10000;
                    }
                    if (code != 10000) {
                        throw new RuntimeException("" + code);
                    }
                    List keys = IdUtils.getIdKeys();
                    if (taskContext != null && taskContext.getApplicationContext() != null) {
                        taskContext = taskContext.getApplicationContext();
                    }
                    // The standard manager returns a map keyed by the names from getIdKeys.
                    ids = StdIdManager.getInstance().getIds(taskContext, keys);
                } else {
                    ThreadPoolExecutor threadPoolExecutor4 = IdUtils.executor;
                    if (4 <= SdkVersion.level) {
                        code = 10000;
                    }
                    if (code != 10000) {
                        throw new RuntimeException("" + code);
                    }
                    List keys = IdUtils.getIdKeys();
                    boolean legacyReady = false;
                    // Readiness is checked after the SDK level, so a low level throws even when
                    // the legacy provider is not ready.
                    if (!LegacyIdState.initialized) {
                        Log.e("IDHelper", "1001");
                    } else if (!LegacyIdState.supported) {
                        Log.e("IDHelper", "1002");
                    } else if (Looper.myLooper() == Looper.getMainLooper()) {
                        Log.e("IDHelper", "1003");
                    } else {
                        legacyReady = true;
                    }
                    if (legacyReady) {
                        ids = IdManager.getInstance().getIds(LegacyIdState.appContext(taskContext), keys);
                    } else {
                        // When the provider cannot be queried, each key gets a placeholder string
                        // instead of a real id, so the DUID read below finds an empty value.
                        HashMap placeholders = new HashMap();
                        Iterator it = keys.iterator();
                        while (it.hasNext()) {
                            String key = (String) it.next();
                            placeholders.put(key, key == "OUID_STATUS" ? "FALSE" : "");
                        }
                        ids = placeholders;
                    }
                }
                if (ids.get("GUID") != null) {
                    String guid = (String) ids.get("GUID");
                }
                if (ids.get("OUID") != null) {
                    String ouid = (String) ids.get("OUID");
                }
                String ouidStatus = (String) ids.get("OUID_STATUS");
                if (ids.get("AUID") != null) {
                    String auid = (String) ids.get("AUID");
                }
                if (ids.get("APID") != null) {
                    String apid = (String) ids.get("APID");
                }
                // Only DUID feeds the result; when it is absent, duid stays "".
                if (ids.get("DUID") != null) {
                    duid = (String) ids.get("DUID");
                }
                idResult = new IdResult(duid);
            }
            String openId = idResult.value;
            OpenIdState.openId = openId;
            // resultSource must be a CallbackReceiverWrapper or this cast throws
            // ClassCastException, and its receiver must be an OpenIdCallback.
            CallbackReceiverWrapper callbackReceiverWrapper = (CallbackReceiverWrapper) this.resultSource;
            Objects.requireNonNull(callbackReceiverWrapper);
            // An empty id is still non-null and is delivered to the callback.
            if (openId != null) {
                OpenIdState.openId = openId;
                OpenIdState.ResultReceiver resultReceiver = callbackReceiverWrapper.receiver;
                if (resultReceiver != null) {
                    ((OpenIdCallback) resultReceiver).onDuidResult(openId);
                }
            }
        } else {
            // Without any supported provider the callback receives null and OpenIdState.openId
            // keeps its earlier value.
            CallbackReceiverWrapper callbackReceiverWrapper = (CallbackReceiverWrapper) this.resultSource;
            if (callbackReceiverWrapper.receiver != null) {
                ((OpenIdCallback) callbackReceiverWrapper.receiver).onDuidResult(null);
            }
        }
    }
}

/*
 * Static helpers: a country ISO lookup from system properties, a reflective fetch of a network
 * config URL, and log wrappers. Every log wrapper writes only when one of three debug system
 * properties is true, and re-reads them on each call, so errors and warnings are also silent when
 * all three are false.
 */
package com.oplus.nas.data.comm;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Constructor;

import util.EffectUtils;

public final class NetworkUtils {
    private static final String TAG = "DataNwUtils";

    static {
        "0123456789abcdef".toCharArray();
    }

    /**
     * Takes the first non-empty value of the operator ISO list, the SIM operator ISO list, then
     * two region properties, and returns an empty string if all are empty. For a list value such
     * as "us,ca" only the first entry, "us", is kept. On an exception, whatever was found so far
     * is returned.
     */
    public static String getCurrentCountryIso() {
        String iso = "";
        String currentIso = SystemProperties.get("gsm.operator.iso-country", "");
        try {
            if (currentIso == null || currentIso.length() <= 0) {
                iso = "";
            } else {
                String[] currentIsoArr = currentIso.split(",");
                iso = (currentIsoArr == null || currentIsoArr.length <= 0) ? "" : currentIsoArr[0];
            }
            if (iso == null || iso.length() == 0) {
                String iso2 = SystemProperties.get("gsm.sim.operator.iso-country", "");
                if (iso2 != null && iso2.length() > 0) {
                    String[] isoArr = iso2.split(",");
                    iso = (isoArr == null || isoArr.length <= 0) ? "" : isoArr[0];
                }
            }
            if (iso == null || iso.length() == 0) {
                iso = SystemProperties.get("persist.sys.oplus.region", "");
            }
            if (iso == null || iso.length() == 0) {
                iso = SystemProperties.get("ro.vendor.oplus.regionmark", "");
            }
        } catch (Exception e) {
            logErrorWithTag("DataNwUtils", "CatchException getCurCountryIso():" + e.toString());
        }
        logDebug("getCurCountryIso  - iso :" + iso);
        return iso;
    }

    public static String getNetworkConfigUrl(Context context, String url) {
        try {
            // If the loader is not a PathClassLoader, the cast throws and the catch returns the
            // fallback URL.
            PathClassLoader pathClassLoader = (PathClassLoader) NetworkUtils.class.getClassLoader();
            logDebugWithTag("DataNwUtils", "classLoader = " + pathClassLoader);
            // Loaded by name without initialising it, so a missing class becomes an exception
            // handled below.
            Class<?> cls = Class.forName("android.telephony.OplusTelephonyManager", false, pathClassLoader);
            logDebugWithTag("DataNwUtils", "cls = " + cls);
            Constructor<?> constructor = cls.getConstructor(Context.class);
            logDebugWithTag("DataNwUtils", "constructor method = " + constructor);
            Object newInstance = constructor.newInstance(context);
            logDebugWithTag("DataNwUtils", "telephonyMgrObj = " + newInstance);
            // Returns whatever getNetworkConfig returns, including null; only an exception
            // anywhere in the lookup or the call leads to the fallback.
            return (String) cls.getDeclaredMethod("getNetworkConfig", String.class).invoke(newInstance, url);
        } catch (Exception e) {
            logErrorWithTag("DataNwUtils", EffectUtils.newBuilderWith("getNetworkConfig exception:").append(e.getMessage()).toString());
            return "http://connectivity-check.example/generate204";
        }
    }

    /**
     * The three flags are combined with OR and re-read on every call, so changing a property at
     * runtime takes effect on the next log.
     */
    public static boolean isDebugLogEnabled() {
        return SystemProperties.getBoolean("persist.sys.assert.panic", false)
                || SystemProperties.getBoolean("persist.sys.alwayson.enable", false)
                || SystemProperties.getBoolean("persist.oplus.network.stack.show", false);
    }

    public static void logDebug(String str) {
        if (isDebugLogEnabled()) {
            Log.d(TAG, str);
        }
    }

    public static void logDebugWithTag(String tag, String str) {
        if (isDebugLogEnabled()) {
            Log.d(tag, str);
        }
    }

    public static void logInfoWithTag(String tag, String str) {
        if (isDebugLogEnabled()) {
            Log.i(tag, str);
        }
    }

    public static void logError(String str) {
        if (isDebugLogEnabled()) {
            Log.e(TAG, str);
        }
    }

    public static void logErrorWithTag(String tag, String str) {
        if (isDebugLogEnabled()) {
            Log.e(tag, str);
        }
    }

    public static void logErrorWithThrowable(String tag, String str, Throwable tr) {
        if (isDebugLogEnabled()) {
            Log.e(tag, str, tr);
        }
    }

    public static void logWarnWithTag(String tag, String str) {
        if (isDebugLogEnabled()) {
            Log.w(tag, str);
        }
    }
}

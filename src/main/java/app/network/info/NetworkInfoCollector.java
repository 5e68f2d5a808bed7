/*
 * Gathers network and radio facts: IP addresses of a network, carrier name, data radio type,
 * signal strength in dBm, Wi-Fi RSSI, a Wi-Fi work mode, and whether an app is running. One
 * instance is shared through getInstance, and the system services it reads are fetched once in the
 * constructor. Vendor-only classes are reached through reflection; when they are absent, methods
 * log and fall back to a sentinel such as -1, -120 or an empty string.
 * registerNetworkScoreCallback installs a proxy whose handler writes the latest quality, bandwidth
 * and delay scores into instance fields for other code to read.
 */
package app.network.info;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.Rlog;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;

import stats.StatsReporter;

import util.EffectUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class NetworkInfoCollector {
    /**
     * Set once by getInstance while holding the class lock.
     */
    public static NetworkInfoCollector instance;
    public Context context;
    public WifiManager wifiManager;
    /**
     * Latest scores pushed by the score callback; they stay 0 until the first
     * onNetworkQualityChange arrives.
     */
    public int bandwidthScore = 0;
    public int delayScore = 0;
    public int qualityScore = 0;
    /**
     * Holds the registered proxy; non-null means registration already succeeded, so later calls
     * skip it.
     */
    public Object scoreCallback;
    /**
     * Static cache of the reflected stack manager, shared by all instances; stays null while
     * loading fails.
     */
    public static Object networkStackManager;
    private static final String TAG = "LinkboostNetworkInfo";
    public long lastUpdateTimeA = 0;
    public long lastUpdateTimeB = 0;
    public long lastUpdateTimeC = 0;
    public long lastUpdateTimeD = 0;
    public int counterA = 0;
    public long lastCheckTimeA = 0;
    public int counterB = 0;
    public long lastCheckTimeB = 0;
    public int counterC = 0;
    public long lastCheckTimeC = 0;
    public int counterD = 0;
    public long lastCheckTimeD = 0;

    public SubscriptionManager subscriptionManager = null;
    public ConnectivityManager connectivityManager = null;

    // Receives network quality callbacks through a dynamic proxy of the hidden callback interface
    public final class ScoreCallbackHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            try {
                // Only the third, fifth and sixth arguments are read, so args {a, b, 70, c, 40,
                // 25} set quality 70, bandwidth 40 and delay 25; a call with fewer than six
                // arguments is ignored.
                if (method.getName().equals("onNetworkQualityChange") && args != null && args.length >= 6) {
                    qualityScore = (int)args[2];
                    bandwidthScore = (int)args[4];
                    delayScore = (int)args[5];
                } else if (method.getName().equals("equals") && args != null && args.length >= 1) {
                    if (args[0] == null) {
                        return false;
                    } else {
                        return proxy == args[0];
                    }
                } else if (method.getName().equals("hashCode")) {
                    return System.identityHashCode(proxy);
                } else if (method.getName().equals("toString")) {
                    return "ScoreCallback@" + Integer.toHexString(System.identityHashCode(proxy));
                }
            } catch (Exception e) {
                logError(EffectUtils.newBuilderWith("invoke exception!").append(e.getMessage()).toString());
            }
            // Every other method, including the quality notification itself, returns null.
            return null;
        }

        public Object createProxy(Class<?> proxyInterface) {
            // The proxy implements only the given interface and routes each of its calls to invoke
            // above.
            return Proxy.newProxyInstance(proxyInterface.getClassLoader(), new Class[]{proxyInterface}, this);
        }
    }


    public NetworkInfoCollector(Context context) {
        this.context = context;
        // The Wi-Fi and connectivity services may come back null; the methods that use them check
        // before use.
        wifiManager = (WifiManager) context.getSystemService("wifi");
        subscriptionManager = SubscriptionManager.from(this.context);
        connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
        StatsReporter.initialize(this.context);
    }

    /**
     * The first caller's context is kept; contexts passed on later calls are ignored.
     */
    public static NetworkInfoCollector getInstance(Context context) {
        synchronized (NetworkInfoCollector.class) {
            if (instance == null) {
                instance = new NetworkInfoCollector(context);
            }
            return instance;
        }
    }

    //上报DCS埋点日志
    public void reportKeyLog(int eventId, String keymessage, String packagename) {
        try {
            logDebug("addKeyLogToDcs eventId" + eventId);
            // Three string entries are sent; a failure while building or reporting is only logged,
            // never thrown.
            HashMap<String, String> map = new HashMap<>();
            map.put("eventId", String.valueOf(eventId));
            map.put("keymessage", keymessage);
            map.put("app_pkg_name", packagename);
            StatsReporter.report(context, "linkboost", "bind_service_info", map);
        } catch (Exception e) {
            logDebug("addKeyLogToDcs error");
        }
    }

    public String getIpv4Address(Network network) {
        logDebug("getaddress");
        String primaryAddr = "";
        if (connectivityManager != null) {
            LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
            if (linkProperties != null) {
                List<InetAddress> addresses = linkProperties.getAddresses();
                // Each IPv4 match overwrites the previous one, so the last IPv4 address in the
                // list is returned; with none, or without link properties, the result is "".
                for (InetAddress address : addresses) {
                    if (address instanceof Inet4Address) {
                        primaryAddr = address.getHostAddress();
                        logDebug("primaryAddr is = " + primaryAddr);
                    }
                }
            }
        }
        return primaryAddr;
    }

    public String getIpv6Address(Network network) {
        logDebug("getv6address");
        String primaryAddr6 = "";
        if (connectivityManager != null) {
            LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
            if (linkProperties != null) {
                List<InetAddress> addresses = linkProperties.getAddresses();
                // Same scan as getIpv4Address but for IPv6, so the last IPv6 address in the list
                // wins.
                for (InetAddress address : addresses) {
                    if (address instanceof Inet6Address) {
                        primaryAddr6 = address.getHostAddress();
                        logDebug("primaryAddr6 is = " + primaryAddr6);
                    }
                }
            }
        }
        return primaryAddr6;
    }

    public Object getNetworkStackManager() {
        try {
            // The lookup runs only while the cache is null, so a failed load is retried on the
            // next call and a success is reused by all instances.
            if (networkStackManager == null) {
                Class<?> cls = Class.forName("com.oplus.network.OplusNetworkStackManager");
                Method getInstance = cls.getMethod("getInstance", new Class[]{Context.class});
                networkStackManager = getInstance.invoke(null, context);
            }
        } catch (ClassNotFoundException e) {
            logDebug("ClassNotFoundException: OplusNetworkStackManager can't find");
        } catch (Exception e2) {
            logDebug("Error to load OplusNetworkStackManager!" + e2);
        }
        // Stays null when loading has never succeeded.
        return networkStackManager;
    }

    public String getOperatorName(ServiceState serviceState) {
        if (serviceState == null) {
            return "";
        }
        String simOperator = serviceState.getOperatorNumeric();
        // For example "46001" maps to one of three fixed carrier names; an unlisted or null code
        // gives "".
        if (simOperator != null) {
            switch (simOperator) {
                case "46000":
                case "46002":
                case "46004":
                case "46007":
                case "46008":
                    return "中国移动";
                case "46003":
                case "46011":
                    return "中国电信";
                case "46001":
                case "46009":
                    return "中国联通";
                default:
                    return "";
            }
        }
        return "";
    }
    public int getRsrp(SignalStrength ss,ServiceState serviceState) {
        try {
            // Returns -1 when either input is missing, the list is null or an exception occurs,
            // and -120 when no entry matches the current data radio type.
            if (ss != null && serviceState != null) {
                List<CellSignalStrength> list = ss.getCellSignalStrengths();
                if (list == null) {
                    logError("getSignalStrengthRsrp list is null");
                    return -1;
                }
                Iterator iter = list.iterator();
                // The data radio technology decides which entry counts: on NR the first NR entry's
                // dBm is returned, on LTE or LTE carrier aggregation the first LTE entry's; on any
                // other technology nothing matches and -120 follows.
                int nrtype = serviceState.getRilDataRadioTechnology();
                while(iter.hasNext()) {
                    CellSignalStrength item = (CellSignalStrength)iter.next();
                    if (nrtype == ServiceState.RIL_RADIO_TECHNOLOGY_NR && item instanceof CellSignalStrengthNr) {
                        return item.getDbm();
                    }
                    if ((nrtype == ServiceState.RIL_RADIO_TECHNOLOGY_LTE || nrtype == ServiceState.RIL_RADIO_TECHNOLOGY_LTE_CA) && item instanceof CellSignalStrengthLte) {
                        return item.getDbm();
                    }
                }
                return -120;
            } else {
                logError("signalStrength is null");
                return -1;
            }
        } catch (Exception e) {
            logError(EffectUtils.newBuilderWith("getSignalStrengthRsrp failed!").append(e.getMessage()).toString());
            return -1;
        }
    }

    public String getNetworkType(ServiceState serviceState) {
        if (serviceState == null) {
            return "";
        }
        int nrtype = serviceState.getRilDataRadioTechnology();
        if (nrtype == ServiceState.RIL_RADIO_TECHNOLOGY_NR) {
            return "5G";
        } else if (nrtype == ServiceState.RIL_RADIO_TECHNOLOGY_LTE || nrtype == ServiceState.RIL_RADIO_TECHNOLOGY_LTE_CA) {
            return "4G";
        }
        return "2/3G";
    }

    public int getSlaWorkMode() {
        try {
            @SuppressLint("PrivateApi")
            Class<?> OplusWifiManagerClass = Class.forName("android.net.wifi.OplusWifiManager");
            Constructor<?> constructor = OplusWifiManagerClass.getConstructor(Context.class);
            Object oplusWifiManager = constructor.newInstance(context);
            Method method = OplusWifiManagerClass.getMethod("getSlaWorkMode");
            int slaMode = (int) method.invoke(oplusWifiManager);
            StringBuilder builder = new StringBuilder();
            builder.append("SlaWorkMode").append(slaMode);
            logDebug(builder.toString());
            return slaMode;
        } catch (Exception e) {
            logError(EffectUtils.newBuilderWith("getSlaWorkMode failed!").append(e.getMessage()).toString());
            return -1;
        }
    }

    public int getWifiRssi() {
        // -120 is returned when the Wi-Fi service or connection info is missing or the query
        // throws.
        int rssi = -120;
        try {
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo == null) {
                    return -120;
                } else {
                    rssi = wifiInfo.getRssi();
                    StringBuilder builder = new StringBuilder();
                    builder.append("wifi rssi").append(rssi);
                    logDebug(builder.toString());
                    return rssi;
                }
            }
        } catch (Exception e) {
            logError(EffectUtils.newBuilderWith("getWifiRssi failed!").append(e.getMessage()).toString());
        }
        return rssi;
    }

    public boolean isAppRunning(String packageName) {
        boolean running = false;
        ActivityManager am = (ActivityManager)context.getSystemService("activity");
        // Only the first 100 tasks returned are inspected.
        List tasks = am.getRunningTasks(100);
        if (tasks != null && tasks.size() != 0) {
            Iterator taskIterator = tasks.iterator();

            ActivityManager.RunningTaskInfo runningTaskInfo;
            do {
                if (!taskIterator.hasNext()) {
                    logDebug("not running apps:" + packageName);
                    return running;
                }

                runningTaskInfo = (ActivityManager.RunningTaskInfo)taskIterator.next();
            } while(!runningTaskInfo.topActivity.getPackageName().equals(packageName) || !runningTaskInfo.baseActivity.getPackageName().equals(packageName));

            logDebug("running apps:" + packageName);
            running = true;
            return running;
        } else {
            // An empty or null task list gives false.
            logDebug("warning:tast list is null");
            return false;
        }
    }

    public boolean containsString(String value, String[] arr) {
        // A null value, null array or empty array gives false; otherwise a linear equals scan
        // decides.
        if (arr != null && arr.length != 0 && value != null) {
            for(int i = 0; i < arr.length; ++i) {
                if (value.equals(arr[i])) {
                    return true;
                }
            }
        }

        return false;
    }

    public String buildGameInfoJson(String idKey, String idValue, String duration) {
        try {
            JSONObject json = new JSONObject();
            json.put("PKG_NAME", idKey);
            // idValue is used as a key, not a value: ("pkg", "time", "30") yields
            // {"PKG_NAME":"pkg","time":"30"}; a put failure returns "".
            json.put(idValue, duration);
            return json.toString();
        } catch (Exception e) {
            logDebug("putGameInfoIntoJson err");
            return "";
        }
    }

    public void registerNetworkScoreCallback() {
        try {
            // scoreCallback is assigned only after the register call returns, so a failed attempt
            // is retried on the next call and a success makes later calls no-ops.
            if (scoreCallback == null) {
                Class<?> oplusNetworkStackManagerClass = Class.forName("com.oplus.network.OplusNetworkStackManager");
                Class<?> callbackClass = Class.forName("com.oplus.network.OplusNetworkStackManager$INetworkScoreCallback");
                ScoreCallbackHandler scoreCallbackHandler = new ScoreCallbackHandler();
                Object callback = scoreCallbackHandler.createProxy(callbackClass);
                Method registerTelephonyExtCallbackMethod = oplusNetworkStackManagerClass.getMethod("registerTcpCallback", callbackClass);
                // The receiver comes from the static cache; only the reflection exceptions listed
                // below are caught, so other runtime exceptions reach the caller.
                registerTelephonyExtCallbackMethod.invoke(getNetworkStackManager(), callback);
                scoreCallback = callback;
            }
        } catch (ClassNotFoundException ex) {
            logError("Error invoke registerTelephonyExtCallback " + ex);
        } catch (NoSuchMethodException ex2) {
            logError("Error invoke registerTelephonyExtCallback " + ex2);
        } catch (IllegalAccessException ex3) {
            logError("Error invoke registerTelephonyExtCallback " + ex3);
        } catch (InvocationTargetException ex4) {
            logError("Error invoke registerTelephonyExtCallback " + ex4);
        } catch (IllegalArgumentException e) {
            logError("Error invoke registerTelephonyExtCallback  " + e);
        }
    }

    public void logDebug(String msg) {
        // Both log helpers write to the radio log under the class's fixed tag.
        Rlog.d(TAG, msg);
    }

    public void logError(String msg) {
        Rlog.e(TAG, msg);
    }

}

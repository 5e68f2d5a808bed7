/*
 * Tracks cellular data state for two SIM slots and reports it to the registered CellularListener
 * objects: whether data is enabled, whether any SIM is loaded, and the link properties of each
 * cellular INTERNET network. start must run first, because it stores the context, builds the
 * handler on the given looper and registers every callback, receiver and observer the other
 * methods rely on. Network callbacks keep networkStates, one entry per Network guarded by that
 * map's own lock, and an entry becomes ready once it has link properties plus capabilities
 * carrying a telephony specifier. Listener calls are made while holding the listeners lock, so
 * they are serialised across threads.
 */
package com.oplus.nas.data.virtualdata.comm;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.NetworkSpecifier;
import android.net.TelephonyNetworkSpecifier;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;

import permission.PermissionUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public final class CellularNetworkMonitor {

    /**
     * Created lazily by getInstance; start must still be called on it before any query that needs
     * context or the system services.
     */
    public static CellularNetworkMonitor instance;
    public Context context;
    public ConnectivityManager connectivityManager;// 用于订阅网络状态监听
    public TelephonyManager telephonyManager;// 用于订阅数据使能监听
    public SubscriptionManager subscriptionManager;
    public Handler handler;
    /**
     * Starts as true and is changed only by start or setDataEnabled; start assigns it directly, so
     * the first computed value is never reported to listeners.
     */
    public boolean dataEnabled = true;
    /**
     * Subscription whose per-subscription TelephonyManager currently holds telephonyCallback;
     * onSubscriptionsChanged2 needs the old value to unregister from the same instance before
     * registering on the new one.
     */
    public int defaultDataSubId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
    /**
     * Indexed by slot: entry 0 is slot 0 and entry 1 is slot 1, refreshed together by
     * updateSimState.
     */
    public final int[] simStates = new int[2];
    /**
     * True while at least one slot reports SIM_STATE_LOADED; listeners hear only when this
     * aggregate flips, not when an individual slot changes.
     */
    public boolean anySimActive = false;
    public final DataEnabledCallback telephonyCallback = new DataEnabledCallback();
    /**
     * Entries are added in onAvailable and removed in onLost; every read and write synchronises on
     * this map.
     */
    public final HashMap<Network, CellularNetworkMonitor.NetworkState> networkStates = new HashMap<>();
    /**
     * Iterated while its own lock is held, so a listener must not add or remove listeners from
     * inside a callback.
     */
    public final HashSet<CellularNetworkMonitor.CellularListener> listeners = new HashSet<>();//状态监听者列表

    /**
     * The class-level lock makes concurrent first calls share one instance.
     */
    public static CellularNetworkMonitor getInstance() {
        synchronized (CellularNetworkMonitor.class) {
            if (instance == null) {
                instance = new CellularNetworkMonitor();
            }
            return instance;
        }
    }

    /**
     * Registered in start with the handler, so onReceive runs on the handler's looper. The SIM
     * change is posted again and runs after the current message, while the DDS-switch and
     * default-subscription actions are handled inline.
     */
    public final BroadcastReceiver simStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            VirtualDataUtils.logDebug("CellularMonitor", "receive " + action);
            if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {
                //sim状态变化，更新sim状态
                handler.post(() -> {
                    updateSimState();
                });
            } else if (action.equals("org.codeaurora.intent.action.ACTION_DDS_SWITCH_DONE")) {
                setDataEnabled(checkDataEnabled());
            } else if (action.equals("android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED")) {
                onSubscriptionsChanged2();
            }
        }
    };

    /**
     * start wraps this in an executor that posts to the handler, so subscription changes are
     * handled on the same looper as the broadcasts.
     */
    public final SubscriptionManager.OnSubscriptionsChangedListener subsChangedListener = new SubscriptionManager.OnSubscriptionsChangedListener() {
        @Override
        public void onSubscriptionsChanged() {
            onSubscriptionsChanged2();
        }
    };

    /**
     * 网络状态回调，对于多卡，此处用于区分网络属于哪一张sim卡，以此来获取数据是否使能，也可获取link信息给dmtp的ep端使用
     */
    public final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        // Only records the network. Nothing is dispatched yet because slot, capabilities and link
        // properties are still unknown. A duplicate report keeps the existing state untouched.
        @Override
        public void onAvailable(@NonNull Network network) {
            VirtualDataUtils.logDebug("CellularMonitor", "onAvailable " + network);
            //保存网络状态对象即可，不派发回调
            synchronized (networkStates) {
                if (!networkStates.containsKey(network)) {
                    NetworkState networkState = new NetworkState(network);
                    networkStates.put(network, networkState);
                } else {
                    VirtualDataUtils.logDebug("CellularMonitor", "network " + network + " is already in!");
                }
            }
        }

        @Override
        public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
            VirtualDataUtils.logDebug("CellularMonitor", "onCapabilitiesChanged " + network + "," + networkCapabilities);
            // Both stay -1 unless the capabilities carry a TelephonyNetworkSpecifier, and with -1
            // updateReadyState cannot mark the network ready.
            int slotIdParse = -1;
            int subscriptionIdParse = -1;
            NetworkSpecifier specifier = networkCapabilities.getNetworkSpecifier();
            if (specifier instanceof TelephonyNetworkSpecifier) {
                subscriptionIdParse = ((TelephonyNetworkSpecifier) specifier).getSubscriptionId();
                slotIdParse = SubscriptionManager.getSlotIndex(subscriptionIdParse);
            }

            NetworkState networkState;
            boolean ready;
            boolean changed;
            synchronized (networkStates) {
                //此处需要判断是否已经在LinkProperty回调里进行了网络状态检测，若没有，需要直接检测，根据是否有变化而判断是否有新链路可用
                networkState = networkStates.get(network);
                // Capabilities for a network never seen in onAvailable, or already removed by
                // onLost, are dropped.
                if (networkState == null) {
                    return;
                }
                boolean wasReady = networkState.ready;
                networkState.networkCapabilities = networkCapabilities;
                // Slot and subscription are overwritten on every update, but ready is never
                // cleared here; it ends only when onLost removes the entry.
                networkState.subscriptionId = subscriptionIdParse;
                networkState.slotId = slotIdParse;
                networkState.updateReadyState();
                ready = networkState.ready;
                changed = wasReady != ready;
            }
            //状态有变化，或已经ready，即通知
            if (changed || ready) {
                // Since updateReadyState can only turn ready from false to true, changed implies
                // ready. The call therefore fires on every capabilities update of a ready network,
                // repeated ones included. Ready also means linkProperties was set, so the
                // dispatched properties are non-null.
                dispatchLinkProperties(slotIdParse, networkState.network, networkState.linkProperties);
            }
        }

        // Three outcomes follow. Not ready before or after means nothing is sent. Becoming ready
        // with this update sends onLinkPropertiesAvailable only. Already ready sends
        // onLinkPropertiesAvailable and then onLinkPropertiesUpdated with the new properties.
        @Override
        public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
            VirtualDataUtils.logDebug("CellularMonitor", "onLinkPropertiesChanged " + network + "," + VirtualDataUtils.linkPropertiesToString(linkProperties));
            NetworkState networkState;
            boolean wasReady;
            boolean ready;
            synchronized (networkStates) {
                networkState = networkStates.get(network);
                if (networkState == null) {
                    return;
                }

                wasReady = networkState.ready;
                networkState.linkProperties = linkProperties;// 保存有用信息
                networkState.updateReadyState();// 尝试更新设置 ready 状态
                ready = networkState.ready;
            }
            if (wasReady == ready) {
                //已经ready时，通知链路属性更新
                if (ready) {
                    dispatchLinkProperties(networkState.slotId, network, linkProperties);
                    synchronized (listeners) {
                        for (CellularNetworkMonitor.CellularListener listener : listeners) {
                            listener.onLinkPropertiesUpdated(networkState.slotId, network, linkProperties);
                        }
                    }
                }
            } else {
                dispatchLinkProperties(networkState.slotId, network, linkProperties);
            }
        }

        // The entry is removed under the map lock before listeners are told, so lookups made
        // during onNetworkLost no longer find it. The reported slot is whatever was last parsed,
        // and it is -1 if no telephony specifier ever arrived.
        @Override
        public void onLost(@NonNull Network network) {
            VirtualDataUtils.logDebug("CellularMonitor", "onLost " + network);
            CellularNetworkMonitor.NetworkState networkState;
            synchronized (networkStates) {
                networkState = networkStates.remove(network);
                if (networkState == null) {
                    return;
                }
            }

            int slotId = networkState.slotId;
            synchronized (listeners) {
                for (CellularNetworkMonitor.CellularListener listener : listeners) {
                    listener.onNetworkLost(slotId, network);
                }
            }
        }
    };

    /**
     * This callback only logs, except that onUnavailable clears requestingNetwork. releaseNetwork
     * unregisters it while that flag is set.
     */
    public final ConnectivityManager.NetworkCallback requestCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            VirtualDataUtils.logDebug("CellularMonitor", "mRequestNetworkCb onAvailable " + network);
        }

        @Override
        public void onUnavailable() {
            // Clearing the flag here makes a later releaseNetwork skip unregisterNetworkCallback
            // and just report success.
            VirtualDataUtils.logDebug("CellularMonitor", "onUnavailable " + requestingNetwork);
            if (requestingNetwork) {
                requestingNetwork = false;
            }
        }

        @Override
        public void onLost(@NonNull Network network) {
            VirtualDataUtils.logDebug("CellularMonitor", "mRequestNetworkCb onLost " + network);
        }
    };

    /**
     * 校验数据使能方法
     */
    public boolean checkDataEnabled() {
        // Without the phone-state permission the answer is false, whatever the real setting is.
        if (PermissionUtil.checkReadPhonePermission(context) != PackageManager.PERMISSION_GRANTED) {
            VirtualDataUtils.logError("CellularMonitor", "check read phone permission failed!");
            return false;
        }
        boolean isDataEnable = telephonyManager.isDataEnabled();
        // vsim id
        int oplusDataSwitchId = Settings.System.getInt(context.getContentResolver(), "OPLUS_SIM_VSIM_ID", -1);
        int subIdForSlot = SubscriptionManager.getActiveDataSubscriptionId();
        int slotId = SubscriptionManager.getSlotIndex(subIdForSlot);
        VirtualDataUtils.logDebug("CellularMonitor", "dataEnable:" + isDataEnable + " vsimId:" + oplusDataSwitchId + "activeSlotId:" + slotId);
        // The VSIM setting is compared as a slot index with the slot of the active data
        // subscription. A setting of 1 with active data in slot 1 gives true even when
        // isDataEnabled is false. A setting of -1 is not a valid slot, so the telephony value
        // decides.
        boolean oplusSetting = SubscriptionManager.isValidSlotIndex(oplusDataSwitchId) && oplusDataSwitchId == slotId;
        if (oplusSetting) return true;
        return isDataEnable;
    }

    /**
     * 获取全部sim卡当前状态
     */
    public void updateSimState() {
        // Queries only slots 0 and 1. For example, [LOADED, ABSENT] gives true, and if the
        // previous value was false the listeners get onSimStateChanged(true).
        boolean newState = false;
        for (int i = 0; i < 2; i++) {
            simStates[i] = TelephonyManager.getSimStateForSlotIndex(i);
            if (simStates[i] == TelephonyManager.SIM_STATE_LOADED) {
                newState = true;
            }
        }
        VirtualDataUtils.logDebug("CellularMonitor", "getAllSimState " + Arrays.toString(simStates) + ", " + newState);
        if (newState != anySimActive) {
            anySimActive = newState;
            synchronized (listeners) {
                for (CellularNetworkMonitor.CellularListener listener : listeners) {
                    listener.onSimStateChanged(anySimActive);
                }
            }
        }
    }

    //获取本月流量，调用接口
    public long getCellularMonthUsage() {
        // The range runs from midnight on the first day of the current month, in the default
        // calendar and time zone, up to now. A call on the 15th covers the 1st at 00:00:00.000
        // until the call time. A null subscriber id is passed, and rx and tx bytes are summed. Any
        // exception leaves the result at 0.
        long totalBytes = 0;
        try {
            NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
            long endTime = System.currentTimeMillis();
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long startTime = cal.getTimeInMillis();
            NetworkStats.Bucket bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, null, startTime, endTime);
            totalBytes = bucket.getRxBytes() + bucket.getTxBytes();
            VirtualDataUtils.logDebug("CellularMonitor", "getCellularMonthUsage return " + totalBytes);
        } catch (Exception e) {
            VirtualDataUtils.logError("CellularMonitor", "getCellularMonthUsage " + e.getStackTrace().toString());
        }
        return totalBytes;
    }

    /**
     * 订阅变化时，更新默认流量卡的数据使能回调注册，并重新检测数据使能状态
     * */
    public void onSubscriptionsChanged2() {
        // Exceptions are logged and swallowed. If unregistering throws, defaultDataSubId keeps its
        // old value, so the next call tries the same switch again.
        try {
            VirtualDataUtils.logDebug("CellularMonitor", "onSubscriptionsChanged callback!");
            int updateDataSubId = SubscriptionManager.getDefaultDataSubscriptionId();

            if (defaultDataSubId != updateDataSubId) {
                VirtualDataUtils.logDebug("CellularMonitor", "onSubscriptionsChanged data subid change " + defaultDataSubId + "->" + updateDataSubId);
                // This must come before defaultDataSubId is overwritten, because the old id is
                // needed to reach the TelephonyManager that holds the registration.
                if (SubscriptionManager.isValidSubscriptionId(defaultDataSubId)) {
                    telephonyManager.createForSubscriptionId(defaultDataSubId)
                            .unregisterTelephonyCallback(telephonyCallback);
                }

                defaultDataSubId = updateDataSubId;

                // If the new default is invalid (no data SIM), no callback is registered, and
                // data-enabled changes arrive only through the broadcasts and the settings
                // observer.
                if (SubscriptionManager.isValidSubscriptionId(updateDataSubId)) {
                    //设置了默认流量卡，然后注册回调监听
                    VirtualDataUtils.logDebug("CellularMonitor", "default data subid change, so register new subid");
                    telephonyManager.createForSubscriptionId(defaultDataSubId)
                            .registerTelephonyCallback(context.getMainExecutor(), telephonyCallback);
                }
            }
            // The data-enabled state is rechecked even when the default subscription is unchanged,
            // since this also runs on the default-data-subscription broadcast.
            setDataEnabled(checkDataEnabled());

        } catch (Exception e) {
            VirtualDataUtils.logError("CellularMonitor", "onSubscriptionsChanged failed!" +e.getStackTrace().toString());
        }
    }


    //默认流量卡的数据使能回调
    public final class DataEnabledCallback
            extends TelephonyCallback
            implements TelephonyCallback.DataEnabledListener {

        /**
         * Lets MainThreadTask reach the monitor from this callback when it handles type 0.
         */
        final CellularNetworkMonitor owner = CellularNetworkMonitor.this;

        /**
         * Registered with the main executor, so this runs on the main thread and hands the value
         * to the monitor's handler through a type-0 MainThreadTask. The reason is only logged.
         */
        @Override
        public void onDataEnabledChanged(boolean newDataEnabled, int reason) {
            VirtualDataUtils.logDebug("CellularMonitor", "onDataEnabledChanged " + newDataEnabled + ", " + reason);
            handler.post(new MainThreadTask(this, newDataEnabled, 0));
        }
    }

    /**
     * Equal values are ignored, so listeners see only transitions. The flag is written before
     * listeners are called, so a listener reading dataEnabled sees the new value.
     */
    public void setDataEnabled(boolean enabled) {
        if (enabled != dataEnabled) {
            VirtualDataUtils.logDebug("CellularMonitor", "dataEnableCheckChange " + dataEnabled + "->" + enabled);
            dataEnabled = enabled;
            synchronized (listeners) {
                for (CellularListener l : listeners) {
                    l.onDataEnabledStateChanged(dataEnabled);
                }
            }
        }
    }

    /**
     * 单个蜂窝网络的状态
     */
    public static final class NetworkState {
        /**
         * Mutable record for one network; its fields are read and written under the networkStates
         * lock, except that dispatch calls read them after the lock is released.
         */
        public Network network;
        public LinkProperties linkProperties;
        public NetworkCapabilities networkCapabilities;
        public boolean ready = false;
        public int slotId = -1;
        public int subscriptionId = -1;

        public NetworkState(Network n) {
            network = n;
        }

        /**
         * Ready needs link properties, capabilities, and both slot and subscription different from
         * -1. Once true it is never reset, even if a later capabilities update sets the slot back
         * to -1.
         */
        public void updateReadyState() {
            if (!ready && linkProperties != null && networkCapabilities != null) {
                if (slotId != -1 && subscriptionId != -1) {
                    ready = true;
                }
            }
            VirtualDataUtils.logDebug("CellularMonitor", "network " + network + "update ready:" + ready);
        }
    }

    /**
     * Sends onLinkPropertiesAvailable to each listener. The callers in this class dispatch only
     * for ready networks.
     */
    public void dispatchLinkProperties(int slotId, Network network, LinkProperties properties) {
        synchronized (listeners) {
            for (CellularListener l : listeners) {
                l.onLinkPropertiesAvailable(slotId, network, properties);
            }
        }
    }

    /**
     * Callbacks arrive on whichever thread fires the triggering event, mostly the start handler's
     * looper, and each is made while the listeners lock is held.
     */
    public interface CellularListener {
        // 数据功能开启状态
        void onDataEnabledStateChanged(boolean enabled);

        // 是否有sim卡已加载
        void onSimStateChanged(boolean enabled);

        /**
         * Fires when a network becomes ready, and again on each later capabilities or link update
         * while it stays ready.
         */
        void onLinkPropertiesAvailable(int slotId, @NonNull Network network, @NonNull LinkProperties linkProperties);

        /**
         * Fires only for a network that was already ready, right after onLinkPropertiesAvailable
         * for the same change.
         */
        void onLinkPropertiesUpdated(int slotId, @NonNull Network network, @NonNull LinkProperties linkProperties);

        /**
         * The slot may be -1 for a network whose capabilities never carried a telephony specifier.
         */
        void onNetworkLost(int slotId, @NonNull Network network);
    }

    //释放网络申请的network
    public boolean releaseNetwork() {
        // Returns true both after unregistering and when nothing was pending. It returns false
        // only if unregisterNetworkCallback throws, which leaves requestingNetwork set.
        try {
            if (requestingNetwork) {
                connectivityManager.unregisterNetworkCallback(requestCallback);
                VirtualDataUtils.logDebug("CellularMonitor", "releaseNetwork over");
                requestingNetwork = false;
                return true;
            } else {
                VirtualDataUtils.logDebug("CellularMonitor", "releaseNetwork setup already release!");
                return true;
            }
        } catch (Exception e) {
            VirtualDataUtils.logError("CellularMonitor", "releaseNetwork failed!"+ e.getStackTrace().toString());
        }
        return false;
    }

    /**
     * Returns the first entry whose slot matches the default data subscription's slot, ready or
     * not. HashMap order decides which entry wins if several share the slot, and the result is
     * null if none match.
     */
    public Network getDefaultDataNetwork() {
        synchronized (networkStates) {
            int slotId = SubscriptionManager.getSlotIndex(SubscriptionManager.getDefaultDataSubscriptionId());
            synchronized (networkStates) {
                for (Map.Entry<Network, CellularNetworkMonitor.NetworkState> e : networkStates.entrySet()) {
                    if (e.getValue().slotId == slotId) {
                        return e.getValue().network;
                    }
                }
                return null;
            }
        }
    }

    /**
     * Falls back to the first entry in HashMap order when the default slot has no network. That
     * fallback can return null if the chosen network has not yet received link properties.
     */
    public LinkProperties getDefaultLinkProperties() {
        synchronized (networkStates) {
            int slotId = SubscriptionManager.getSlotIndex(SubscriptionManager.getDefaultDataSubscriptionId());
            LinkProperties prop = getLinkPropertiesBySlot(slotId);
            if (prop != null) {
                return prop;
            }
            VirtualDataUtils.logWarning("CellularMonitor", "getDefaultNetworkLinkProperties default slot no link!");
            // 默认卡非数据可用状态
            Iterator<Map.Entry<Network, CellularNetworkMonitor.NetworkState>> it = networkStates.entrySet().iterator();
            if (it.hasNext()) {
                return it.next().getValue().linkProperties;
            }
        }
        return null;
    }

    /**
     * The first matching entry wins. The result is null both when no network is on the slot and
     * when the matching network has no link properties yet.
     */
    public LinkProperties getLinkPropertiesBySlot(int slotId) {
        synchronized (networkStates) {
            for (Map.Entry<Network, CellularNetworkMonitor.NetworkState> e : networkStates.entrySet()) {
                if (e.getValue().slotId == slotId) {
                    return e.getValue().linkProperties;
                }
            }
        }
        return null;
    }

    public boolean requestingNetwork = false;


    /**
     * A global setting overrides the default, and -1 means unset. A stored 1 returns 1, while an
     * unset key returns the slot of the default data subscription, which itself may not be a valid
     * slot.
     */
    public int getPrimaryDataSlot() {
        int primaryFlowSlot = -1;
        primaryFlowSlot = Settings.Global.getInt(context.getContentResolver(), "oplus_customize_multi_sim_network_primary_slot", -1);
        if (primaryFlowSlot == -1) {
            int subId = SubscriptionManager.getDefaultDataSubscriptionId();
            primaryFlowSlot = SubscriptionManager.getSlotIndex(subId);
            VirtualDataUtils.logDebug("CellularMonitor", "getPrimaryDataSlot sub:" + subId + " slot:" + primaryFlowSlot);
        } else {
            VirtualDataUtils.logDebug("CellularMonitor", "getPrimaryDataSlot config slot: " + primaryFlowSlot);
        }
        return primaryFlowSlot;
    }


    /**
     * Call once before any other use. The handler is created first because the network callback,
     * the subscription executor, the receiver and the observer all deliver through it.
     */
    public void start(@NonNull Context context, @NonNull Looper looper) {
        this.context = context;
        this.handler = new Handler(looper);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        Log.d("CellularMonitor", "VDNetworkMonitor start");
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        // Matches every cellular network with INTERNET capability, so networks on both SIMs feed
        // networkStates.
        connectivityManager.registerNetworkCallback(request, networkCallback, handler);
        subscriptionManager.addOnSubscriptionsChangedListener(new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        }, subsChangedListener);

        defaultDataSubId = SubscriptionManager.getDefaultDataSubscriptionId();

        VirtualDataUtils.logDebug("CellularMonitor","mDefaultDataSubId " + defaultDataSubId);
        if (SubscriptionManager.isValidSubscriptionId(defaultDataSubId)) {
            // 注册数据使能监听
            telephonyManager.createForSubscriptionId(defaultDataSubId).registerTelephonyCallback(context.getMainExecutor(), telephonyCallback);
        }

        // Without the permission, start stops here, after the network, subscription and
        // data-enabled callbacks are registered. The SIM-state scan, broadcast receiver and
        // settings observer are then never set up, and dataEnabled keeps its initial true.
        if (PermissionUtil.checkReadPhonePermission(this.context) != PackageManager.PERMISSION_GRANTED) {
            VirtualDataUtils.logError("CellularMonitor", "check read phone permission failed!");
            return;
        }
        dataEnabled = checkDataEnabled();
        VirtualDataUtils.logDebug("CellularMonitor","mDefaultDataEnabled " + dataEnabled);
        // anySimActive starts false, so listeners already registered get onSimStateChanged(true)
        // here if any SIM is loaded.
        updateSimState();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SIM_STATE_CHANGED");
        filter.addAction("org.codeaurora.intent.action.ACTION_DDS_SWITCH_DONE");
        filter.addAction("android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED");
        this.context.registerReceiver(simStateReceiver, filter, null, handler);
        // vsim设置监听
        this.context.getContentResolver().registerContentObserver(Settings.System.getUriFor("OPLUS_SIM_VSIM_ID"), false, new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                VirtualDataUtils.logDebug("CellularMonitor", "OPLUS_SIM_VSIM_IDchanged!");
                setDataEnabled(checkDataEnabled());
            }
        });
    }

    /** The master's primary data slot and default data slot, as the slave last heard them. */
    public int masterPrimarySlot = -1;
    public int masterDefaultSlot = -1;

    /**
     * Plain stores with no range check and no listener notification.
     */
    public void setCellularPrimarySlot(int slot) {
        masterPrimarySlot = slot;
    }

    public void setCellularDefaultSlot(int slot) {
        masterDefaultSlot = slot;
    }
}

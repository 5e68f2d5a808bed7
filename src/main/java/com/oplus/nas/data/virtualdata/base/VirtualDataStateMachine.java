/*
 * Abstract base for a state machine that turns connectivity changes into state-machine messages.
 * It gathers the P2P data channel, DMTP session, cellular network, Wi-Fi, airplane mode,
 * data-share setting and default-data-slot inputs from shared monitor singletons. It caches each
 * in public fields and forwards each change to the machine as a numbered message.
 * registerCallbacks must run after construction to attach the listeners and seed the cached fields
 * from current monitor state. buildAllowFlags folds the current and last configuration into a
 * bitmask, which updateDataAllowFlag pushes to registered DataAllowListeners.
 * updateDataShareConfig pushes device settings toward the state sharing needs.
 */
package com.oplus.nas.data.virtualdata.base;

import util.EffectUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.OplusTelephonyManager;
import android.telephony.SubscriptionManager;
import android.util.Log;
import android.util.Pair;

import com.android.internal.util.StateMachine;
import com.oplus.dmtp.client.DmtpProviderClient;
import com.oplus.nas.data.datascore.FlagUpdateTask;
import com.oplus.nas.data.virtualdata.comm.AirplaneModeMonitor;
import com.oplus.nas.data.virtualdata.comm.CellularNetworkMonitor;
import com.oplus.nas.data.virtualdata.comm.P2pConnecter;
import com.oplus.nas.data.virtualdata.comm.P2pDataChannel;
import com.oplus.nas.data.virtualdata.comm.ScreenStateMonitor;
import com.oplus.nas.data.virtualdata.comm.VdConfigUpdate;
import com.oplus.nas.data.virtualdata.comm.VirtualDataUtils;
import com.oplus.nas.data.virtualdata.comm.VirtualDataConfig;
import com.oplus.nas.data.virtualdata.comm.WifiStatusUtils;
import com.oplus.virtualcomm.VirtualCommServiceState;

import java.util.HashSet;
import java.util.Map;

public abstract class VirtualDataStateMachine extends StateMachine {
    public static final int FLAG_NONE = 0;
    /**
     * Starts as the runtime class name, but the constructor replaces it with the machine name, so
     * tag-based logs use that name.
     */
    public String tag = getClass().getSimpleName();

    // P2P数据通道信息
    public boolean dataChannelConnected = false;
    /**
     * Only filled when the P2P channel is connected; stateChange refuses to report a connection
     * while this would be null.
     */
    public LinkProperties dataLinkProperties;

    // DMTP信息
    public boolean dmtpSessionAvailable = false;

    // CELLULAR数据信息
    public boolean cellularDataAvailable = false;
    /**
     * Set together with cellularLinkProperties by the cellular callbacks and cleared only by
     * onNetworkLost when both the slot and the network match.
     */
    public Network cellularNetwork;
    public LinkProperties cellularLinkProperties;
    /**
     * -1 means no cellular network is currently tracked; onLinkPropertiesAvailable sets it and a
     * matching onNetworkLost resets it.
     */
    public int cellularSlot = -1;
    /**
     * Recomputed by needsDdsSwitch at registration and on every DDS-switch-done broadcast.
     */
    public boolean ddsSwitched = false;

    // 远程信息
    public boolean isPad = false;
    /**
     * Default is empty; none of the methods shown here assign it.
     */
    public String desc = "";

    // CELLULAR本地流量信息
    public long dailyDataUsage = 0;

    // 已用流量信息
    public long dataUsage = 0;
    /**
     * Last mask from buildAllowFlags that was sent to listeners, used by updateDataAllowFlag to
     * suppress repeat notifications.
     */
    public int dataAllowFlag = 0;
    /**
     * Starts at -1; none of the methods shown here read or write it.
     */
    public int pendingFlag = -1;

    /**
     * Guarded by its own monitor; updateDataAllowFlag calls every listener while holding that
     * lock.
     */
    public final HashSet<DataAllowListener> listeners = new HashSet<>();

    /**
     * Baseline configuration for the high bits of the allow mask; null makes buildAllowFlags set
     * bit 0x1 instead.
     */
    public VdConfigUpdate lastConfig = null;

    public Context context = null;
    /**
     * Runs the broadcast receivers and the posted DMTP tasks on the machine's looper, so they
     * share its thread.
     */
    public StateHandler handler;

    /**
     * Handles two broadcasts: a DDS switch recomputes ddsSwitched and sends it as message 17, and
     * a date change resets the daily usage counter.
     */
    public final BroadcastReceiver ddsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            logd("onReceive broadcast! " + intent.getAction());
            if ("org.codeaurora.intent.action.ACTION_DDS_SWITCH_DONE".equals(intent.getAction())) {
                // The slot extra is only logged; the sent value comes from needsDdsSwitch, not
                // from this extra.
                int slotId = intent.getIntExtra("subscription", -1);
                ddsSwitched = needsDdsSwitch();
                logd("preferredDataSubId is " + slotId + " ddsswitch:" + ddsSwitched);
                sendMessage(17, ddsSwitched);
            } else if ("android.intent.action.DATE_CHANGED".equals(intent.getAction())) {
                logd("date change recv, clear data day usage!");
                dailyDataUsage = 0;
            }
        }
    };

    /**
     * Converts cellular monitor events into messages, updating the cached network fields before
     * sending so that states see the new values.
     */
    public final CellularNetworkMonitor.CellularListener networkCallback = new CellularNetworkMonitor.CellularListener() {
        @Override
        public void onLinkPropertiesUpdated(int cellularSlot, Network network, LinkProperties properties) {
            // Replaces the network and link properties but leaves cellularSlot and
            // cellularDataAvailable as they are; the log prints the callback's slot argument, not
            // the field.
            cellularNetwork = network;
            cellularLinkProperties = properties;
            logd("onLinkPropertiesChanged " + cellularSlot + "," + cellularDataAvailable + "," + cellularNetwork + "," + VirtualDataUtils.linkPropertiesToString(cellularLinkProperties));
            sendMessage(5, cellularSlot, 0, new Pair(network, properties));
        }

        @Override
        public void onNetworkLost(int cellularSlot, Network network) {
            // A loss is ignored unless it is for the tracked slot and the tracked network, so
            // losing a secondary network does not clear the default one.
            if (VirtualDataStateMachine.this.cellularSlot != cellularSlot) {
                logd("onLost " + cellularSlot + ",last available slot is " + VirtualDataStateMachine.this.cellularSlot);
            } else if (!network.equals(cellularNetwork)) {
                logd("onLost network not match! " + network + ", " + cellularNetwork);
            } else {
                cellularDataAvailable = false;
                cellularNetwork = null;
                cellularLinkProperties = null;
                VirtualDataStateMachine.this.cellularSlot = -1;
                logd("onLost " + cellularSlot + "," + cellularDataAvailable + "," + cellularNetwork + "," + VirtualDataUtils.linkPropertiesToString(cellularLinkProperties));
                sendMessage(4, cellularSlot, 0, network);
            }
        }

        @Override
        public void onLinkPropertiesAvailable(int cellularSlot, Network network, LinkProperties properties) {
            // Marks data available and records the slot before sending message 3 with a (network,
            // properties) pair as the payload.
            cellularDataAvailable = true;
            cellularNetwork = network;
            cellularLinkProperties = properties;
            VirtualDataStateMachine.this.cellularSlot = cellularSlot;
            logd("onAvailable " + cellularSlot + "," + cellularDataAvailable + "," + cellularNetwork + "," + VirtualDataUtils.linkPropertiesToString(cellularLinkProperties));
            sendMessage(3, cellularSlot, 0, new Pair(network, properties));
        }

        @Override
        public void onDataEnabledStateChanged(boolean dataEnabled) {
            logd("onDataEnableChange " + dataEnabled);
            sendMessage(16, dataEnabled);
        }

        @Override
        public void onSimStateChanged(boolean simLoaded) {
            logd("onOneSimLoadedChange " + simLoaded);
            sendMessage(18, simLoaded);
        }
    };

    public final DmtpCallback dmtpCallback = new DmtpCallback();

    /**
     * Forwards DMTP control-channel availability by posting a FlagUpdateTask to the handler, so
     * the update runs on the machine's looper rather than the DMTP caller's thread.
     */
    public final class DmtpCallback implements DmtpClientBase.IDmtpClientCb {
        /**
         * Gives code that holds this callback a reference to the enclosing state machine.
         */
        public final VirtualDataStateMachine machine = VirtualDataStateMachine.this;

        @Override
        public void ctrlChannelChange(boolean isAvailable) {
            handler.post(new FlagUpdateTask(this, isAvailable, 1));
        }
    }

    /**
     * Relays P2P data channel changes; repeat reports of the same state are dropped by the
     * equality check.
     */
    public final P2pDataChannel.DataChannelListener p2pCallback = new P2pDataChannel.DataChannelListener() {
        @Override
        public void stateChange(boolean connected) {
            if (dataChannelConnected != connected) {
                dataChannelConnected = connected;
                // On connect the link properties are fetched first; if they are null the flag is
                // rolled back and no message is sent, so message 1 with true always comes with
                // link properties.
                if (dataChannelConnected) {
                    dataLinkProperties = P2pConnecter.getInstance().getP2pLinkProperties();
                    if (dataLinkProperties == null) {
                        logd("get mDataLinkProperties failed!");
                        dataChannelConnected = false;
                        return;
                    }
                }
                logd("data channel stateChange connected" + connected + "," + VirtualDataUtils.linkPropertiesToString(dataLinkProperties));
                sendMessage(1, connected);
            }
        }

        @Override
        public void onRemoteMacChanged(String remoteMac) {
            logd("p2pMacChange: " + remoteMac);
            sendMessage(24, remoteMac);
        }
    };

    /**
     * The data-share setting flips arrive as message 9 with the new value.
     */
    public final VirtualDataConfig.DataSharedListener dataEnableCallback = new VirtualDataConfig.DataSharedListener() {
        @Override
        public void onDataSharedChanged(boolean changed) {
            logd("dataEnableChange " + changed);
            sendMessage(9, changed);
        }
    };

    /**
     * Soft AP, Wi-Fi power and Wi-Fi connectivity changes map to messages 11, 12 and 14
     * respectively.
     */
    public final WifiStatusUtils.WifiStatusListener wifiCallback = new WifiStatusUtils.WifiStatusListener() {
        @Override
        public void onSoftApChanged(boolean enabled) {
            logd("apStateChange" + enabled);
            sendMessage(11, enabled);
        }

        @Override
        public void onWifiStateChanged(boolean enabled) {
            logd("wifiEnableChange" + enabled);
            sendMessage(12, enabled);
        }
        
        @Override
        public void onNetworkChanged(boolean available) {
            logd("wifiConnectedChange" + available);
            sendMessage(14, available);
        }
    };

    public final AirplaneModeMonitor.AirplaneModeListener airplaneCallback = new AirplaneModeMonitor.AirplaneModeListener() {
        @Override
        public void onAirplaneModeChanged(boolean enabled) {
            logd("airplaneChange " + enabled);
            sendMessage(13, enabled);
        }
    };

    /**
     * Notified with the full new allow mask each time updateDataAllowFlag sees it differ from the
     * previous one.
     */
    public interface DataAllowListener {
        void onDataAllowFlagChanged(int newFlag);
    }

    /**
     * handleMessage only delegates to Handler; the class exists as a final handler bound to the
     * machine's looper.
     */
    public final class StateHandler extends Handler {
        public StateHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
        }
    }

    /**
     * The looper passed here drives both the StateMachine and the StateHandler, keeping messages,
     * receivers and posted tasks on one thread.
     */
    public VirtualDataStateMachine(String name, Context context, Looper looper) {
        super(name, looper);
        tag = name;
        this.context = context;
        handler = new StateHandler(looper);
    }

    /**
     * Low bits describe newCfg: 0x2 airplane on, 0x4 cellular data off, 0x8 sharing off, 0x10
     * Wi-Fi off, 0x20 AP on, 0x40 Wi-Fi connected. The same conditions on oldCfg land 0x800
     * higher, from 0x800 up to 0x10000. Example: newCfg with Wi-Fi off and AP on and no oldCfg
     * gives 0x10|0x20|0x1 = 0x31. The same newCfg with an oldCfg that had only Wi-Fi off gives
     * 0x30|0x4000 = 0x4030.
     */
    public final int buildAllowFlags(VdConfigUpdate newCfg, VdConfigUpdate oldCfg) {
        int allowFlags = 0;
        if (newCfg.airPlaneEnabled) {
            allowFlags |= 0x2;
        }
        if (!newCfg.cellDataEnabled) {
            allowFlags |= 0x4;
        }
        if (!newCfg.dataShareEnabled) {
            allowFlags |= 0x8;
        }
        if (!newCfg.wifiEnabled) {
            allowFlags |= 0x10;
        }
        if (newCfg.wifiApEnabled) {
            allowFlags |= 0x20;
        }
        if (newCfg.wifiConnected) {
            allowFlags |= 0x40;
        }

        // 无oldCfg时置0x1，否则oldCfg的状态记入0x800起的高位
        if (oldCfg == null) {
            allowFlags |= 0x1;
        } else {
            if (oldCfg.airPlaneEnabled) {
                allowFlags |= 0x800;
            }
            if (!oldCfg.cellDataEnabled) {
                allowFlags |= 0x1000;
            }
            if (!oldCfg.dataShareEnabled) {
                allowFlags |= 0x2000;
            }
            if (!oldCfg.wifiEnabled) {
                allowFlags |= 0x4000;
            }
            if (oldCfg.wifiApEnabled) {
                allowFlags |= 0x8000;
            }
            if (oldCfg.wifiConnected) {
                allowFlags |= 0x10000;
            }
        }
        return allowFlags;
    }

    /**
     * Uses the same bit values as buildAllowFlags, but only sharing, AP, Wi-Fi and cellular bits,
     * with oldCfg bits only when oldCfg is non-null and never bit 0x1. Primary adds current
     * Wi-Fi-off and cellular-off bits. Non-primary adds current Wi-Fi-off plus old Wi-Fi-off and
     * old cellular-off. Example: non-primary with cellular off now and before yields only 0x1000.
     */
    public final int buildRequestFlags(boolean primary, VdConfigUpdate newCfg, VdConfigUpdate oldCfg) {
        int requestFlags = 0;
        if (!newCfg.dataShareEnabled) {
            requestFlags |= 0x8;
        }
        if (newCfg.wifiApEnabled) {
            requestFlags |= 0x20;
        }
        if (oldCfg != null && !oldCfg.dataShareEnabled) {
            requestFlags |= 0x2000;
        }
        if (oldCfg != null && oldCfg.wifiApEnabled) {
            requestFlags |= 0x8000;
        }
        if (primary) {
            if (!newCfg.wifiEnabled) {
                requestFlags |= 0x10;
            }
            if (!newCfg.cellDataEnabled) {
                requestFlags |= 0x4;
            }
        } else {
            if (!newCfg.wifiEnabled) {
                requestFlags |= 0x10;
            }
            if (oldCfg != null && !oldCfg.wifiEnabled) {
                requestFlags |= 0x4000;
            }
            if (oldCfg != null && !oldCfg.cellDataEnabled) {
                requestFlags |= 0x1000;
            }
        }
        return requestFlags;
    }

    /**
     * Compares the default data slot with the active data slot when both are valid, and otherwise
     * falls back to the preferred slot. Example: default 0 and active 1 gives true. Default 0 with
     * an invalid active slot and preferred slot 0 gives false. An invalid default slot always
     * gives false.
     */
    public final boolean needsDdsSwitch() {
        int defaultDdsSlotId = SubscriptionManager.getSlotIndex(SubscriptionManager.getDefaultDataSubscriptionId());
        int preferredDataSubId = SubscriptionManager.getSlotIndex(SubscriptionManager.getActiveDataSubscriptionId());
        int preferredSlotId = getPreferredSlot();
        VirtualDataUtils.logDebug(tag, "getDdsSwitch " + defaultDdsSlotId + "," + preferredDataSubId + "," + preferredSlotId);
        if (SubscriptionManager.isValidSlotIndex(defaultDdsSlotId) && SubscriptionManager.isValidSlotIndex(preferredDataSubId)) {
            return defaultDdsSlotId != preferredDataSubId;
        } else if (!SubscriptionManager.isValidSlotIndex(defaultDdsSlotId) || !SubscriptionManager.isValidSlotIndex(preferredSlotId)) {
            return false;
        } else {
            return defaultDdsSlotId != preferredSlotId;
        }
    }
    
    /**
     * Snapshot of the monitors' current values; screenOn is filled but not read by either flag
     * builder.
     */
    public final VdConfigUpdate buildCurrentConfig() {
        VdConfigUpdate newCfg = new VdConfigUpdate();
        newCfg.airPlaneEnabled = AirplaneModeMonitor.getInstance().mAirplaneModeOn;
        newCfg.wifiEnabled = WifiStatusUtils.getInstance().isWifiEnabled();
        newCfg.wifiApEnabled = WifiStatusUtils.getInstance().isWifiApEnabled();
        newCfg.wifiConnected = WifiStatusUtils.getInstance().networkAvailable;
        newCfg.cellDataEnabled = CellularNetworkMonitor.getInstance().dataEnabled;
        newCfg.dataShareEnabled = VirtualDataConfig.getInstance().mDataSharedEnableConfig;
        newCfg.screenOn = ScreenStateMonitor.getInstance().screenOn;
        return newCfg;
    }

    /**
     * Maps the telephony manager's preferred subscription id to a slot index; needsDdsSwitch
     * checks its validity before use.
     */
    public final int getPreferredSlot() {
        return SubscriptionManager.getSlotIndex(OplusTelephonyManager.getInstance(context).getPreferSubId());
    }

    /**
     * Falls back to "Pad" or "Phone" from isPad, and uses the peer's model only when it is
     * non-null and non-empty. Any exception is logged and the fallback is returned.
     */
    public final String getRemoteModelName() {
        String remoteModelName = isPad ? "Pad" : "Phone";
        try {
            VirtualCommServiceState state = OplusTelephonyManager.getInstance(context).getVirtualCommState();
            if (state != null) {
                String remoteDeviceModel = state.getPeerDeviceModel();
                if (remoteDeviceModel != null && !remoteDeviceModel.equals("")) {
                    remoteModelName = remoteDeviceModel;
                }
            }
        } catch (Exception ex) {
            loge(EffectUtils.newBuilderWith("getRemoteModelName failed!").append(ex.getMessage()).toString());
        }
        logd("getRemoteModelName ：" + remoteModelName);
        return remoteModelName;
    }

    /**
     * Each listener is added before its source's current value is read, so a change that lands in
     * between arrives as a callback instead of being missed.
     */
    public final void registerCallbacks(DmtpClientBase dmtpClient) {
        // DMTP 响应初始化
        synchronized (dmtpClient.callbacks) {
            dmtpClient.callbacks.add(dmtpCallback);
        }
        DmtpProviderClient providerClient = dmtpClient.dmtpManager.dmtpClient;
        // With no provider client, the session counts as unavailable.
        dmtpSessionAvailable = providerClient == null ? false : providerClient.isSessionAvailable();

        // P2P数据通道初始化
        P2pDataChannel dataChannel = P2pDataChannel.getInstance();
        synchronized (dataChannel.listeners) {
            dataChannel.listeners.add(p2pCallback);
        }
        dataChannelConnected = P2pDataChannel.getInstance().stateFlag;
        if (dataChannelConnected) {
            // The link properties are read only on connect, mirroring the rule p2pCallback applies
            // to later changes.
            dataLinkProperties = P2pConnecter.getInstance().getP2pLinkProperties();
        }

        // 蜂窝初始化
        CellularNetworkMonitor cellularMonitor = CellularNetworkMonitor.getInstance();
        synchronized (cellularMonitor.listeners) {
            cellularMonitor.listeners.add(networkCallback);
        }
        CellularNetworkMonitor networkMonitor = CellularNetworkMonitor.getInstance();
        boolean hasDefaultData = false;
        synchronized (networkMonitor.networkStates) {
            for (Map.Entry<Network, CellularNetworkMonitor.NetworkState> entry : networkMonitor.networkStates.entrySet()) {
                // Cellular data counts as available only when a ready network sits on the default
                // data subscription's slot; other slots are ignored.
                if (entry.getValue().ready && entry.getValue().slotId == SubscriptionManager.getSlotIndex(SubscriptionManager.getDefaultDataSubscriptionId())) {
                    hasDefaultData = true;
                    break;
                }
            }
        }
        cellularDataAvailable = hasDefaultData;
        if (cellularDataAvailable) {
            // cellularSlot is not seeded here; it stays -1 until onLinkPropertiesAvailable fires.
            cellularNetwork = CellularNetworkMonitor.getInstance().getDefaultDataNetwork();
            cellularLinkProperties = CellularNetworkMonitor.getInstance().getDefaultLinkProperties();
        }

        // 数据共享配置改变通知
        VirtualDataConfig.getInstance().addListener(dataEnableCallback);
        // WiFi配置改变通知
        WifiStatusUtils.getInstance().addListener(wifiCallback);

        // 飞行模式改变通知
        AirplaneModeMonitor.getInstance().addListener(airplaneCallback);

        ddsSwitched = needsDdsSwitch();
        IntentFilter filter = new IntentFilter();
        filter.addAction("org.codeaurora.intent.action.ACTION_DDS_SWITCH_DONE");
        filter.addAction("android.intent.action.DATE_CHANGED");
        // Passing the handler makes onReceive run on the machine's looper; no permission is
        // required of senders of these broadcasts.
        context.registerReceiver(ddsReceiver, filter, null, handler);

        // Virtual comm events arrive as message 21 with the event id, or -1 if the extra is
        // absent. The permission argument means only senders holding that permission are
        // delivered.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                VirtualDataStateMachine.this.logd("onReceive broadcast! " + intent.getAction());
                if ("com.oplus.virtualcomm.event".equals(intent.getAction())) {
                    int eventId = intent.getIntExtra("eventId", -1);
                    VirtualDataStateMachine.this.sendMessage(21, eventId);
                }
            }
        }, new IntentFilter("com.oplus.virtualcomm.event"), "oplus.permission.OPLUS_COMPONENT_SAFE", handler);

        VirtualDataUtils.logDebug(tag, EffectUtils.newBuilderWith("init mDataChannelState: ").append(dataChannelConnected).append(", link: ").append(VirtualDataUtils.linkPropertiesToString(dataLinkProperties)).append(",mCellularDataState:").append(cellularDataAvailable).append(",link:").append(VirtualDataUtils.linkPropertiesToString(cellularLinkProperties)).toString());
    }

    /**
     * Diffs against lastConfig without updating it, so the caller decides when the baseline moves.
     * Listeners run only when the mask actually changes.
     */
    public final void updateDataAllowFlag(VdConfigUpdate changeCfg) {
        int newFlag = buildAllowFlags(changeCfg, lastConfig);
        if (newFlag != dataAllowFlag) {
            logd(EffectUtils.newBuilderWith("updateDataAllowFlag change ").append(dataAllowFlag).append("->").append(newFlag).toString());
            dataAllowFlag = newFlag;
            synchronized (listeners) {
                for (DataAllowListener listener : listeners) {
                    listener.onDataAllowFlagChanged(dataAllowFlag);
                }
            }
        }
    }

    /**
     * Does nothing when the current snapshot already allows sharing. Otherwise it turns Wi-Fi on,
     * stops the soft AP, enables data sharing and enables cellular data, each only if needed. Each
     * step's result is only logged; the method does not wait for the change or retry.
     */
    public final void updateDataShareConfig() {
        VirtualDataUtils.logDebug(tag, "updateDataShareConfigMatch start");
        VdConfigUpdate currentCfg = buildCurrentConfig();
        if (currentCfg.isSharingPossible()) {
            VirtualDataUtils.logDebug(tag, "cfg is already match");
            return;
        }
        if (!currentCfg.wifiEnabled) {
            boolean setWifiReturn = WifiStatusUtils.getInstance().wifiManager.setWifiEnabled(true);
            VirtualDataUtils.logDebug(tag, "set wifi enabled true return " + setWifiReturn);
        }
        if (currentCfg.wifiApEnabled) {
            boolean closeWifiApReturn = WifiStatusUtils.getInstance().stopSoftAp();
            VirtualDataUtils.logDebug(tag, "set wifi ap enabled false return " + closeWifiApReturn);
        }
        if (!currentCfg.dataShareEnabled) {
            boolean setDataEnableReturn = VirtualDataConfig.getInstance().enableDataShared();
            VirtualDataUtils.logDebug(tag, "set data shared enabled true return " + setDataEnableReturn);
        }
        if (!currentCfg.cellDataEnabled){
            CellularNetworkMonitor cellularMonitor = CellularNetworkMonitor.getInstance();
            int defaultDataSubId = SubscriptionManager.getDefaultDataSubscriptionId();
            // Enables data on the default data subscription, then re-reads the real state into the
            // monitor's cached flag so later snapshots see it.
            cellularMonitor.telephonyManager.createForSubscriptionId(defaultDataSubId).setDataEnabledForReason(0, true);
            cellularMonitor.setDataEnabled(cellularMonitor.checkDataEnabled());
            VirtualDataUtils.logDebug(tag, "set cellular data enabled true return true");
        }
    }

    @Override
    public final void log(String message) {
        // log and logd both route to the same debug output under the machine name.
        VirtualDataUtils.logDebug(getName(), message);
    }

    /**
     * Verbose and info output go to the platform log only when always-on logging is enabled. Other
     * levels are handled by VirtualDataUtils.
     */
    @Override
    public final void logv(String message) {
        String name = getName();
        if (VirtualDataUtils.isAlwaysOnEnabled()) {
            Log.v(name, message);
        }
    }

    @Override
    public final void logd(String message) {
        VirtualDataUtils.logDebug(getName(), message);
    }

    @Override
    public final void logi(String message) {
        String name = getName();
        if (VirtualDataUtils.isAlwaysOnEnabled()) {
            Log.i(name, message);
        }
    }

    @Override
    public final void logw(String message) {
        // Warnings and errors always go through VirtualDataUtils under the machine name, with no
        // always-on check here.
        VirtualDataUtils.logWarning(getName(), message);
    }

    @Override
    public final void loge(String message) {
        VirtualDataUtils.logError(getName(), message);
    }

    @Override
    public final void loge(String message, Throwable th) {
        // Passes the throwable along so VirtualDataUtils can record it alongside the message.
        VirtualDataUtils.logException(getName(), message, th);
    }
}

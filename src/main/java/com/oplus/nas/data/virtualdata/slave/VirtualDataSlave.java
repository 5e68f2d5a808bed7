/*
 * Runs the slave side of cellular data sharing as a hierarchical state machine. It follows the
 * DMTP control session with the master device, gets agreement from the user and from both devices'
 * configs, brings up a P2P data channel, and answers the local side's setup and deactivate data
 * call requests with addresses built from the master's network info. The tree nests Default over
 * Idle and CtrlReady; CtrlReady over CtrlReadyWait and ShareConfirm; ShareConfirm over
 * ShareConfirmWait and DataReady; and DataReady over DataReadyWait and DataShare. A message a
 * child leaves unhandled, or returns false for, goes to its parent. Shared fields such as
 * slotRequested, pendingSetupDataCall, lastNetworkInfo and disconnectReason carry state from one
 * state to the next.
 */
package com.oplus.nas.data.virtualdata.slave;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.OplusTelephonyManager;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.protobuf.ByteString;
import com.oplus.dmtp.client.DmtpMessageWrap;
import com.oplus.dmtp.client.DmtpResponseCallback;
import com.oplus.nas.data.virtualdata.base.ToggleState;
import com.oplus.nas.data.virtualdata.base.VirtualDataStateMachine;
import com.oplus.nas.data.virtualdata.comm.CellularNetworkMonitor;
import com.oplus.nas.data.virtualdata.comm.RequestSequence;
import com.oplus.nas.data.virtualdata.comm.LocalChangeMonitor;
import com.oplus.nas.data.virtualdata.comm.LocalChangeMonitor.LocaleChangeListener;
import com.oplus.nas.data.virtualdata.comm.NetworkCommand;
import com.oplus.nas.data.virtualdata.comm.P2pConnecter;
import com.oplus.nas.data.virtualdata.comm.P2pDataChannel;
import com.oplus.nas.data.virtualdata.comm.UserNotifierManager;
import com.oplus.nas.data.virtualdata.comm.VdConfigUpdate;
import com.oplus.nas.data.virtualdata.comm.VirtualDataUtils;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.MasterSlaveNetworkInfoResp;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.MasterSlaveNetworkInfoUpdate;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.MasterSlaveShareConfirmReq;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.MasterSlaveShareConfirmRsp;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.RemoteDataShareReleaseReq;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.SlaveDeactivateDataCallRequest;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.SlaveDefaultDataSubResponse;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.SlaveMasterIpv6Sync;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.SlavePrimaryCellularSlotResponse;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.SlaveSetupDataCallRequest;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.SlaveSetupDataCallResponse;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.SlaveSmartDdsNeedUseMasterResponse;
import util.EffectUtils;
import reflection.ReflectUtils;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public final class VirtualDataSlave extends VirtualDataStateMachine {
    public static final int DEFAULT_VALUE;
    /**
     * Last recorded reason for losing the share. Config checks and channel loss set it. A value of
     * 14 makes ShareConfirmWaitState wait 5000 ms before its first reconnect. DataShareState sets
     * 1 on entry, and recordExit turns 0 into 1 before storing stats.
     */
    public int disconnectReason;
    public final DefaultState defaultState = new DefaultState();
    public final IdleState idleState = new IdleState();
    public final CtrlReadyState ctrlReadyState = new CtrlReadyState();
    public final CtrlReadyWaitState ctrlReadyWaitState = new CtrlReadyWaitState();
    public final ShareConfirmState shareConfirmState = new ShareConfirmState();
    public final ShareConfirmWaitState shareConfirmWaitState = new ShareConfirmWaitState();
    public final DataReadyState dataReadyState = new DataReadyState();
    public final DataReadyWaitState dataReadyWaitState = new DataReadyWaitState();
    public final DataShareState dataShareState = new DataShareState();
    /**
     * Network info most recently pushed by the master. ShareConfirmWaitState stores it so
     * DataReadyState.enter can apply it. When ShareConfirmState or DataReadyState exits, it is
     * cleared after an unsolicited failure is sent for its slot.
     */
    public MasterSlaveNetworkInfoUpdate lastNetworkInfo = null;
    /**
     * The single setup data call request still waiting for an answer, and a newer request replaces
     * it. processDataCallResponse answers it once network info for the same slot is in. Otherwise
     * dataCallFailCause fails it on the 109 timeout or when ShareConfirmState exits.
     */
    public DmtpMessageWrap pendingSetupDataCall = null;
    /**
     * One flag for slot 0 and one for slot 1. A flag is set when the local side asks for a data
     * call on that slot and cleared on deactivate, and slot ids outside 0..1 are never stored.
     * Reconnecting needs at least one flag set.
     */
    public boolean[] slotRequested = new boolean[2];
    /**
     * Set once the user has answered the confirm notification or ShareConfirmState has been
     * entered. While it is true, CtrlReadyWaitState stops re-showing the notification after a
     * failed config check. CtrlReadyState.exit resets it to false.
     */
    public boolean userConfirmed = false;
    public Context mContext;
    public P2pEnablerSlave mP2pEnabler;
    public ShareConfigSlave mShareConfig;
    public DataShareRecorder mDataShareRecorder;
    public DmtpClientSlave dmtpClient;

    static {
        DEFAULT_VALUE = 0;
    }

    /**
     * Wires the shared helpers to this machine's looper and handler, registers receivers and an
     * observer whose callbacks run on that handler, restores today's usage total, builds the state
     * tree and starts in DefaultState.
     */
    public VirtualDataSlave(Context context, Looper looper) {
        super("VirtualDataSlave", context, looper);
        // Shutdown saves today's usage to a system setting. A change of the default data
        // subscription pushes the default back to the slot the master reported.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override // android.content.BroadcastReceiver
            public void onReceive(Context context, Intent intent) {
                // Stores "<today's LocalDate>,<dailyDataUsage>", e.g. today's date followed by
                // ",52000". The constructor reads this back and keeps the number only when the
                // date part matches today.
                if ("android.intent.action.ACTION_SHUTDOWN".equals(intent.getAction())) {
                    VirtualDataSlave.this.logd("ACTION_SHUTDOWN start");
                    ShareConfigSlave shareConfig = ShareConfigSlave.getInstance();
                    long j = VirtualDataSlave.this.dailyDataUsage;
                    String str = LocalDate.now().toString() + "," + j;
                    VirtualDataUtils.logDebug("ShareConfigSlave", "saveDayDataUsage " + str);
                    Settings.System.putString(shareConfig.context.getContentResolver(), "oplus.radio.data.slave_share_data_usage", str);
                } else if ("android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED".equals(intent.getAction())) {
                    // A missing extra gives -1, which is ignored, so no slot lookup and no message
                    // 23 follow.
                    int intExtra = intent.getIntExtra("subscription", -1);
                    if (intExtra != -1) {
                        int phoneId = SubscriptionManager.getPhoneId(intExtra);
                        DmtpClientSlave dmtpClientSlave = VirtualDataSlave.this.dmtpClient;
                        VirtualDataUtils.logDebug(dmtpClientSlave.tag, "updateDefaultDataSubId: " + phoneId + intExtra);
                        try {
                            SubscriptionManager systemService = (SubscriptionManager) dmtpClientSlave.context.getSystemService("telephony_subscription_service");
                            // defaultDataSlot is the slot derived from the master's answer to
                            // request 211 in CtrlReadyState.enter. If the new default is on
                            // another phone and the saved slot is valid, each valid sub id of the
                            // saved slot is set as default in turn, so with several ids the last
                            // one wins.
                            int i = dmtpClientSlave.defaultDataSlot;
                            if (i != phoneId && SubscriptionManager.isValidSlotIndex(i)) {
                                int[] subId = SubscriptionManager.getSubId(dmtpClientSlave.defaultDataSlot);
                                VirtualDataUtils.logDebug(dmtpClientSlave.tag, "get local subids: " + Arrays.toString(subId));
                                if (subId != null && subId.length != 0) {
                                    for (int i2 : subId) {
                                        if (i2 != -1) {
                                            systemService.setDefaultDataSubId(i2);
                                            VirtualDataUtils.logDebug(dmtpClientSlave.tag, "updateDefaultDataSubId set default subId " + i2);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            String str2 = dmtpClientSlave.tag;
                            EffectUtils.logExceptionMessage(e, EffectUtils.newBuilderWith("updateDefaultDataSubId failed!"), str2);
                        }
                        // Message 23 makes CtrlReadyState push the master's smart DDS value again.
                        // It is sent even when setting the default failed, and no shown state
                        // handles it outside CtrlReadyState and its children.
                        VirtualDataSlave.this.getHandler().sendEmptyMessage(23);
                    }
                }
            }
        };
        // Runs on this machine's handler. On a change of the global primary slot setting it reads
        // the slot from CellularNetworkMonitor and forwards it through dmtpClient.
        ContentObserver contentObserver = new ContentObserver(getHandler()) {
            @Override // android.database.ContentObserver
            public void onChange(boolean z, Uri uri) {
                // The slot is re-read from the monitor, not from the changed Uri, so the value
                // sent is whatever the monitor reports at that moment.
                int primaryDataSlot = CellularNetworkMonitor.getInstance().getPrimaryDataSlot();
                VirtualDataSlave.this.logd(EffectUtils.concatWithInt("OPLUS_MULTI_SIM_NETWORK_PRIMARY_SLOT change ", primaryDataSlot));
                VirtualDataSlave.this.dmtpClient.updateNetworkPrimarySlot(primaryDataSlot);
            }
        };
        this.mContext = context;
        this.isPad = false;
        logd("VirtualDataSlave start");
        P2pEnablerSlave p2pEnablerSlave = P2pEnablerSlave.getInstance();
        this.mP2pEnabler = p2pEnablerSlave;
        p2pEnablerSlave.init(context, looper);
        ShareConfigSlave shareConfigSlave = ShareConfigSlave.getInstance();
        this.mShareConfig = shareConfigSlave;
        Handler handler = getHandler();
        shareConfigSlave.context = context;
        shareConfigSlave.messageHandler = handler;
        // ShareConfigSlave's fields are set directly here. messageHandler is this machine's
        // handler, workHandler runs on the machine's looper and uiHandler on the main looper.
        shareConfigSlave.workHandler = shareConfigSlave.new ShareConfigHandler(looper);
        shareConfigSlave.uiHandler = new Handler(Looper.getMainLooper());
        shareConfigSlave.createNotificationChannel2(shareConfigSlave.context);
        LocalChangeMonitor localChangeMonitor = LocalChangeMonitor.getInstance();
        LocaleChangeListener localeChangeListener = shareConfigSlave.availabilityListener;
        // The listener is added while holding the listeners list's own lock.
        synchronized (localChangeMonitor.listeners) {
            localChangeMonitor.listeners.add(localeChangeListener);
        }
        IntentFilter confirmFilter = new IntentFilter();
        confirmFilter.addAction("intent_action_confirm_notify");
        confirmFilter.addAction("intent_action_confirm_button");
        confirmFilter.addAction("intent_action_no_more_remind");
        // Confirm-notification actions are delivered only from senders holding the named
        // permission, and are handled on workHandler.
        shareConfigSlave.context.registerReceiver(new ShareConfigReceiver(shareConfigSlave), confirmFilter, "oplus.permission.OPLUS_COMPONENT_SAFE", shareConfigSlave.workHandler);
        DataShareRecorder dataShareRecorder = DataShareRecorder.getInstance();
        this.mDataShareRecorder = dataShareRecorder;
        dataShareRecorder.mContext = context;
        // The recorder's handler uses this machine's looper, so its DATE_CHANGED receiver and the
        // upload task that recordExit posts both run there.
        dataShareRecorder.handler = new Handler(looper);
        IntentFilter dateFilter = new IntentFilter();
        dateFilter.addAction("android.intent.action.DATE_CHANGED");
        dataShareRecorder.mContext.registerReceiver(new RecorderReceiver(dataShareRecorder), dateFilter, null, dataShareRecorder.handler);
        DmtpClientSlave dmtpClientSlave = new DmtpClientSlave(context, looper, this);
        this.dmtpClient = dmtpClientSlave;
        registerCallbacks(dmtpClientSlave);
        // Startup resets: the no-more-remind setting is written as "false", the channel is marked
        // unavailable and the P2P channel is released, so the machine starts with no channel held.
        Settings.System.putString(ShareConfigSlave.getInstance().context.getContentResolver(), "oplus.radio.data.slave_data_disremind_enable", "false");
        ShareConfigSlave.getInstance().setChannelAvailable(false);
        this.mP2pEnabler.releaseChannel(true);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.ACTION_SHUTDOWN");
        intentFilter.addAction("android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED");
        context.registerReceiver(broadcastReceiver, intentFilter, null, getHandler());
        context.getContentResolver().registerContentObserver(Settings.Global.getUriFor("oplus_customize_multi_sim_network_primary_slot"), false, contentObserver);
        // Restores today's usage. A saved "date,bytes" value counts only if its date equals
        // today's LocalDate. Another date, a malformed value or a parse error leaves 0, while
        // today's date with 52000 gives dailyDataUsage 52000.
        String string = Settings.System.getString(ShareConfigSlave.getInstance().context.getContentResolver(), "oplus.radio.data.slave_share_data_usage");
        VirtualDataUtils.logDebug("ShareConfigSlave", "getSaveDayDataUsage return " + string);
        long j = 0;
        if (!TextUtils.isEmpty(string)) {
            try {
                String[] split = string.split(",");
                // Any split other than exactly two parts is skipped and keeps 0.
                if (split.length == 2) {
                    String localDate = LocalDate.now().toString();
                    if (!split[0].equals(localDate)) {
                        VirtualDataUtils.logError("ShareConfigSlave", "date change! " + split[0] + "->" + localDate);
                    } else {
                        j = Long.parseLong(split[1]);
                    }
                }
            } catch (Exception e) {
                EffectUtils.logExceptionMessage(e, EffectUtils.newBuilderWith("getSaveDayDataUsage failed!"), "ShareConfigSlave");
            }
        }
        this.dailyDataUsage = j;
        logd(EffectUtils.newBuilderWith("get mDayStatsUsage return ").append(this.dailyDataUsage).toString());
        // The second argument is the parent. A transition between states under one parent, such as
        // DataReadyState to ShareConfirmWaitState, exits only up to that shared parent, so
        // ShareConfirmState.exit does not run.
        addState(this.defaultState);
        addState(this.idleState, this.defaultState);
        addState(this.ctrlReadyState, this.defaultState);
        addState(this.ctrlReadyWaitState, this.ctrlReadyState);
        addState(this.shareConfirmState, this.ctrlReadyState);
        addState(this.shareConfirmWaitState, this.shareConfirmState);
        addState(this.dataReadyState, this.shareConfirmState);
        addState(this.dataReadyWaitState, this.dataReadyState);
        addState(this.dataShareState, this.dataReadyState);
        logd("unsoliDataCallChangeFail send setup_data_call response ");
        // Before start, an unsolicited data call list with an empty payload goes out for slot 0.
        // This is the same notice that unsoliDataCallChangeFail sends.
        this.dmtpClient.sendUnsoliDataCallList(0, new byte[0]);
        // DefaultState.enter immediately routes to CtrlReadyState or IdleState according to
        // dmtpSessionAvailable.
        setInitialState(this.defaultState);
        setDbg(true);
        start();
    }

    /**
     * Sends the unsolicited data call list for slot i with an empty payload, where
     * unsoliDataCallChangeSucc sends an encoded response. Callers use it when a share is released
     * or its state is left.
     */
    public static void unsoliDataCallChangeFail(VirtualDataSlave virtualDataSlave, int i) {
        virtualDataSlave.logd("unsoliDataCallChangeFail send setup_data_call response ");
        virtualDataSlave.dmtpClient.sendUnsoliDataCallList(i, new byte[0]);
    }

    /**
     * Returns true when slot 0 or slot 1 is flagged. Both entries are read and there is no early
     * exit.
     */
    public static boolean isAnySlotRequested(VirtualDataSlave virtualDataSlave) {
        boolean z = false;
        for (int i = 0; i < 2; i++) {
            if (virtualDataSlave.slotRequested[i]) {
                z = true;
            }
        }
        return z;
    }

    /**
     * Acks the deactivate request with an empty reply before clearing the slot's flag. A parse
     * failure is only logged, so no reply goes out and no flag changes.
     */
    public static void processDeactivateDataCall(VirtualDataSlave virtualDataSlave, DmtpMessageWrap dmtpMessageWrap) {
        try {
            SlaveDeactivateDataCallRequest parseFrom = SlaveDeactivateDataCallRequest.parseFrom(dmtpMessageWrap.data);
            virtualDataSlave.logd("processDeactivateDataCall " + parseFrom);
            virtualDataSlave.dmtpClient.replyTo(dmtpMessageWrap, new byte[0]);
            int slotId = parseFrom.getSlotId();
            // A slot id outside 0..1 is still acked but changes no flag.
            if (slotId >= 0 && slotId < 2) {
                virtualDataSlave.slotRequested[slotId] = false;
            }
        } catch (Exception e) {
            virtualDataSlave.loge(EffectUtils.newBuilderWith("processDeactivateDataCall ").append(e.getMessage()).toString());
        }
    }

    /**
     * Builds an unsolicited success response with serial 0, cause 0, retry hint -1 and active 2
     * from the master's info and the local addresses. dataCallResponseAfterNetworkInfo uses it
     * when network info arrives with no request pending. Nothing is sent if both addresses are
     * null.
     */
    public static void unsoliDataCallChangeSucc(VirtualDataSlave virtualDataSlave, MasterSlaveNetworkInfoUpdate masterSlaveNetworkInfoUpdate, LinkAddress linkAddress, LinkAddress linkAddress2) {
        if (linkAddress == null && linkAddress2 == null) {
            virtualDataSlave.logd("unsoliDataCallChangeSucc ovnetAddr is null " + linkAddress + "," + linkAddress2);
            return;
        }
        SlaveSetupDataCallResponse.Builder newBuilder = SlaveSetupDataCallResponse.newBuilder();
        newBuilder.setSlotId(masterSlaveNetworkInfoUpdate.getSlotId());
        newBuilder.setSerial(0);
        newBuilder.setCause(0);
        newBuilder.setSuggestedRetryTime(-1);
        newBuilder.setCid(masterSlaveNetworkInfoUpdate.getCid());
        newBuilder.setActive(2);
        // A missing protocolType counts as 0. Type 0 carries only the IPv4 address; type 2 carries
        // both, adding IPv6 only when it is global preferred; type 1 carries only IPv6. Any other
        // value adds no address.
        int protocolType = masterSlaveNetworkInfoUpdate.hasProtocolType() ? masterSlaveNetworkInfoUpdate.getProtocolType() : 0;
        newBuilder.setType(protocolType);
        virtualDataSlave.logd(new StringBuilder().append("unsoliDataCallChangeSucc set setup data call addr:").append(VirtualDataUtils.isVlogEnabled() ? linkAddress : Boolean.valueOf(linkAddress != null)).append("v6:").append(linkAddress2).toString());
        if (protocolType == 0 && linkAddress != null) {
            newBuilder.addAddresses(VirtualDataUtils.addressToString(linkAddress.getAddress()));
        } else if (protocolType == 2) {
            if (linkAddress != null) {
                newBuilder.addAddresses(VirtualDataUtils.addressToString(linkAddress.getAddress()));
            }
            if (linkAddress2 != null && linkAddress2.isGlobalPreferred()) {
                newBuilder.addAddresses(VirtualDataUtils.addressToString(linkAddress2.getAddress()));
            }
        } else if (protocolType == 1 && linkAddress2 != null) {
            newBuilder.addAddresses(VirtualDataUtils.addressToString(linkAddress2.getAddress()));
        }
        // DNS servers and gateways are copied from the master's cellular network unchanged.
        newBuilder.addAllDnses(masterSlaveNetworkInfoUpdate.getCellularDnsesList());
        newBuilder.addAllGateways(masterSlaveNetworkInfoUpdate.getCellularGatewaysList());
        // Both MTUs take the smaller of the cellular MTU and the channel MTU, e.g. 1500 and 1400
        // give 1400.
        int min = Math.min(masterSlaveNetworkInfoUpdate.getCellularMtu(), masterSlaveNetworkInfoUpdate.getDataChannelMtu());
        newBuilder.setMtuv4(min);
        newBuilder.setMtuv6(min);
        SlaveSetupDataCallResponse build = newBuilder.build();
        virtualDataSlave.logd(EffectUtils.newBuilderWith("unsoliDataCallChangeSucc send setup_data_call response ").append(VirtualDataUtils.isVlogEnabled() ? build : Integer.valueOf(build.getSerial())).toString());
        // Sent for the slot in the network info, not for any requested slot.
        virtualDataSlave.dmtpClient.sendUnsoliDataCallList(masterSlaveNetworkInfoUpdate.getSlotId(), build.toByteArray());
    }

    /**
     * Maps the master's last config to a reason code, and the checks run in order so the last
     * match wins. Airplane mode (7) beats Wi-Fi off (3), then hotspot on (4), data share off (5)
     * and cell data off (6). With no match the previous reason stays, and with no remote config
     * nothing is recorded.
     */
    public static void updateRemoteDisconnectReason(VirtualDataSlave virtualDataSlave) {
        if (virtualDataSlave.lastConfig != null) {
            virtualDataSlave.logd(EffectUtils.newBuilderWith("updateRemoteDisconnectReason ").append(virtualDataSlave.lastConfig).toString());
            VdConfigUpdate vdConfigUpdate = virtualDataSlave.lastConfig;
            if (!vdConfigUpdate.cellDataEnabled) {
                virtualDataSlave.disconnectReason = 6;
            }
            if (!vdConfigUpdate.dataShareEnabled) {
                virtualDataSlave.disconnectReason = 5;
            }
            if (vdConfigUpdate.wifiApEnabled) {
                virtualDataSlave.disconnectReason = 4;
            }
            if (!vdConfigUpdate.wifiEnabled) {
                virtualDataSlave.disconnectReason = 3;
            }
            if (vdConfigUpdate.airPlaneEnabled) {
                virtualDataSlave.disconnectReason = 7;
            }
            // The recorder gets the reason even when no check matched and it still holds an older
            // value.
            virtualDataSlave.mDataShareRecorder.updateDataChannelLostReason(virtualDataSlave.disconnectReason);
        }
    }

    /**
     * Uses the same scheme for the local config with codes 8 to 13. The order gives airplane mode
     * (12) top priority and Wi-Fi connected (13) the lowest, so cell data off with Wi-Fi connected
     * gives 11. The result always goes to the recorder.
     */
    public static void updateLocalDisconnectReason(VirtualDataSlave virtualDataSlave, VdConfigUpdate vdConfigUpdate) {
        virtualDataSlave.logd("updateLocalDisconnectReason " + vdConfigUpdate);
        if (vdConfigUpdate.wifiConnected) {
            virtualDataSlave.disconnectReason = 13;
        }
        if (!vdConfigUpdate.cellDataEnabled) {
            virtualDataSlave.disconnectReason = 11;
        }
        if (!vdConfigUpdate.dataShareEnabled) {
            virtualDataSlave.disconnectReason = 10;
        }
        if (vdConfigUpdate.wifiApEnabled) {
            virtualDataSlave.disconnectReason = 9;
        }
        if (!vdConfigUpdate.wifiEnabled) {
            virtualDataSlave.disconnectReason = 8;
        }
        if (vdConfigUpdate.airPlaneEnabled) {
            virtualDataSlave.disconnectReason = 12;
        }
        virtualDataSlave.mDataShareRecorder.updateDataChannelLostReason(virtualDataSlave.disconnectReason);
    }

    /**
     * Writes 1 or 0 to the share_available system setting according to getDataCallEnabled, which
     * needs both sides to be share-ready.
     */
    public static void updateShareAvailableFlag(VirtualDataSlave virtualDataSlave) {
        if (virtualDataSlave.getDataCallEnabled()) {
            virtualDataSlave.logd("ShareConfig datacall Enabled ,set available flag ");
            Settings.System.putInt(virtualDataSlave.mContext.getContentResolver(), "oplus.radio.data.share_available", 1);
            return;
        }
        Settings.System.putInt(virtualDataSlave.mContext.getContentResolver(), "oplus.radio.data.share_available", 0);
    }

    /**
     * Fails the pending setup request, if any, with cause i and a 3000 ms retry hint, then drops
     * it. A parse failure is logged and leaves the request stored.
     */
    public static void dataCallFailCause(VirtualDataSlave virtualDataSlave, int i) {
        try {
            virtualDataSlave.logd("dataCallFailCause " + virtualDataSlave.pendingSetupDataCall);
            DmtpMessageWrap dmtpMessageWrap = virtualDataSlave.pendingSetupDataCall;
            if (dmtpMessageWrap != null) {
                virtualDataSlave.processDataCallFail(virtualDataSlave.pendingSetupDataCall, SlaveSetupDataCallRequest.parseFrom(dmtpMessageWrap.data), i, 3000);
                virtualDataSlave.pendingSetupDataCall = null;
            }
        } catch (Exception e) {
            virtualDataSlave.loge(EffectUtils.newBuilderWith("dataCallFailCause get exception:").append(e.getMessage()).toString());
        }
    }

    /**
     * Returns true only when the current local config and the master's last config are both
     * share-ready. A null remote config, as after CtrlReadyState.exit, gives false.
     */
    public final boolean getDataCallEnabled() {
        VdConfigUpdate buildCurrentConfig = buildCurrentConfig();
        logd("getDataCallEnabled local[" + buildCurrentConfig + "] remote:[" + this.lastConfig + "]");
        return buildCurrentConfig.isShareReady() && this.lastConfig != null && this.lastConfig.isShareReady();
    }

    /**
     * Replies to a setup request with failure cause i and retry hint i2. The reply echoes the
     * request's slot and serial and sets zero cid, type and MTUs with active 0. Errors are only
     * logged.
     */
    public final void processDataCallFail(DmtpMessageWrap dmtpMessageWrap, SlaveSetupDataCallRequest slaveSetupDataCallRequest, int i, int i2) {
        try {
            logd("processDataCallFail slot:" + slaveSetupDataCallRequest.getSlotId() + " serial:" + slaveSetupDataCallRequest.getSerial() + " acc:" + slaveSetupDataCallRequest.getAccessNetwork() + ", reason:" + slaveSetupDataCallRequest.getReason());
            SlaveSetupDataCallResponse.Builder newBuilder = SlaveSetupDataCallResponse.newBuilder();
            newBuilder.setSlotId(slaveSetupDataCallRequest.getSlotId());
            newBuilder.setSerial(slaveSetupDataCallRequest.getSerial());
            newBuilder.setCause(i);
            newBuilder.setSuggestedRetryTime(i2);
            newBuilder.setCid(0);
            newBuilder.setActive(0);
            newBuilder.setType(0);
            newBuilder.setMtuv4(0);
            newBuilder.setMtuv6(0);
            this.dmtpClient.replyTo(dmtpMessageWrap, newBuilder.build().toByteArray());
        } catch (Exception e) {
            loge(EffectUtils.newBuilderWith("processDataCallFail ").append(e.getMessage()).toString());
        }
    }

    /**
     * Success reply to one setup request. It has the same shape as unsoliDataCallChangeSucc but
     * echoes the request's slot and serial and suggests a 3000 ms retry. Nothing is sent if both
     * addresses are null.
     */
    public final void processDataCallResponse(DmtpMessageWrap dmtpMessageWrap, SlaveSetupDataCallRequest slaveSetupDataCallRequest, LinkAddress linkAddress, LinkAddress linkAddress2, MasterSlaveNetworkInfoUpdate masterSlaveNetworkInfoUpdate) {
        try {
            if (linkAddress == null && linkAddress2 == null) {
                loge("processDataCallResponse ovnetAddr is null" + linkAddress + "," + linkAddress2);
                return;
            }
            SlaveSetupDataCallResponse.Builder newBuilder = SlaveSetupDataCallResponse.newBuilder();
            newBuilder.setSlotId(slaveSetupDataCallRequest.getSlotId());
            newBuilder.setSerial(slaveSetupDataCallRequest.getSerial());
            newBuilder.setCause(0);
            newBuilder.setSuggestedRetryTime(3000);
            newBuilder.setCid(masterSlaveNetworkInfoUpdate.getCid());
            newBuilder.setActive(2);
            int protocolType = masterSlaveNetworkInfoUpdate.hasProtocolType() ? masterSlaveNetworkInfoUpdate.getProtocolType() : 0;
            newBuilder.setType(protocolType);
            logd(new StringBuilder().append("processDataCallResponse set setup data call slot:").append(slaveSetupDataCallRequest.getSlotId()).append(", type:").append(protocolType).append(" addr:").append(VirtualDataUtils.isVlogEnabled() ? linkAddress : Boolean.valueOf(linkAddress != null)).append(" v6:").append(linkAddress2).toString());
            if (protocolType == 0 && linkAddress != null) {
                newBuilder.addAddresses(VirtualDataUtils.addressToString(linkAddress.getAddress()));
            } else if (protocolType == 2) {
                if (linkAddress != null) {
                    newBuilder.addAddresses(VirtualDataUtils.addressToString(linkAddress.getAddress()));
                }
                if (linkAddress2 != null && linkAddress2.isGlobalPreferred()) {
                    newBuilder.addAddresses(VirtualDataUtils.addressToString(linkAddress2.getAddress()));
                }
            } else if (linkAddress2 != null && protocolType == 1) {
                newBuilder.addAddresses(VirtualDataUtils.addressToString(linkAddress2.getAddress()));
            }
            newBuilder.addAllDnses(masterSlaveNetworkInfoUpdate.getCellularDnsesList());
            newBuilder.addAllGateways(masterSlaveNetworkInfoUpdate.getCellularGatewaysList());
            // The MTU rule matches unsoliDataCallChangeSucc: the lower of the cellular and channel
            // MTU is used for both families.
            int min = Math.min(masterSlaveNetworkInfoUpdate.getCellularMtu(), masterSlaveNetworkInfoUpdate.getDataChannelMtu());
            newBuilder.setMtuv4(min);
            newBuilder.setMtuv6(min);
            SlaveSetupDataCallResponse build = newBuilder.build();
            logd(new StringBuilder().append("processDataCallResponse send setup_data_call response slot:").append(VirtualDataUtils.isVlogEnabled() ? build : Integer.valueOf(build.getSerial())).toString());
            this.dmtpClient.replyTo(dmtpMessageWrap, build.toByteArray());
        } catch (Exception e) {
            loge(EffectUtils.newBuilderWith("processDataCallResponse failed!").append(e.getMessage()).toString());
        }
    }

    /**
     * The four removeReconnect helpers all clear message 10, the delayed reconnectAction retry,
     * and differ only in which caller uses them.
     */
    public static void removeReconnectOnLocalConfig(VirtualDataSlave virtualDataSlave) {
        virtualDataSlave.removeMessages(10);
    }

    public static void removeReconnectOnRemoteConfig(VirtualDataSlave virtualDataSlave) {
        virtualDataSlave.removeMessages(10);
    }

    public static void removeReconnectOnExit(VirtualDataSlave virtualDataSlave) {
        virtualDataSlave.removeMessages(10);
    }

    public static void removeReconnectOnConnected(VirtualDataSlave virtualDataSlave) {
        virtualDataSlave.removeMessages(10);
    }

    /**
     * Lets reconnectAction skip scheduling a second retry while one is already queued.
     */
    public static boolean hasReconnectMessage(VirtualDataSlave virtualDataSlave) {
        return virtualDataSlave.hasMessages(10);
    }

    /**
     * Message 109 is the 10000 ms setup data call timeout, whose handling fails the pending
     * request with cause 4356. The three removeDataCallTimeout helpers all clear it.
     */
    public static void removeDataCallTimeoutOnDeactivate(VirtualDataSlave virtualDataSlave) {
        virtualDataSlave.removeMessages(109);
    }

    /**
     * Message 26 drives updateIpv6Address polling in DataReadyState.
     */
    public static void removeIpv6UpdateMessage(VirtualDataSlave virtualDataSlave) {
        virtualDataSlave.removeMessages(26);
    }

    public static void removeDataCallTimeoutOnResponse(VirtualDataSlave virtualDataSlave) {
        virtualDataSlave.removeMessages(109);
    }

    /**
     * Message 19 is the 30000 ms usage refresh in DataShareState.
     */
    public static void removeStatsUpdateMessage(VirtualDataSlave virtualDataSlave) {
        virtualDataSlave.removeMessages(19);
    }

    /**
     * Message 114 resends the local P2P MAC every 1000 ms in CtrlReadyState, and both helpers
     * clear it.
     */
    public static void removeP2pMacRetryOnExit(VirtualDataSlave virtualDataSlave) {
        virtualDataSlave.removeMessages(114);
    }

    public static void removeP2pMacRetryMessage(VirtualDataSlave virtualDataSlave) {
        virtualDataSlave.removeMessages(114);
    }

    public static void removeDataCallTimeoutOnExit(VirtualDataSlave virtualDataSlave) {
        virtualDataSlave.removeMessages(109);
    }

    /**
     * Active while the DMTP session to the master is up. On entry it exchanges P2P MACs and
     * configs and asks for the master's primary slot, default data subscription and smart DDS
     * value, then moves straight to CtrlReadyWaitState. For all its child states it handles
     * session loss, MAC retries, DDS sync and local config changes that reach it.
     */
    public class CtrlReadyState extends ToggleState {
        /**
         * Smart DDS value last received from the master through message 110. The local value is
         * forced back to this value whenever the two differ.
         */
        private boolean mRemoteDdsSwitch = false;

        private CtrlReadyState() {
        }

        /**
         * Records a disconnect reason from the current local config, sends the config status to
         * the master and recomputes the data allow flag. The message itself is not read.
         */
        private void ctrlReadyLocalConfigChange(Message message) {
            VdConfigUpdate buildCurrentConfig = VirtualDataSlave.this.buildCurrentConfig();
            VirtualDataSlave.updateLocalDisconnectReason(VirtualDataSlave.this, buildCurrentConfig);
            VirtualDataSlave.this.dmtpClient.sendConfigStatusUpdate();
            VirtualDataSlave.this.updateDataAllowFlag(buildCurrentConfig);
        }

        /**
         * Broadcasts the Wi-Fi AP connect intent, limited to receivers holding the named
         * permission.
         */
        private void ctrlReadyRecvApEnabled() {
            VirtualDataSlave.this.logd("ctrlReadyRecvApEnabled");
            Intent intent = new Intent("com.oplus.wifi.apconnect");
            VirtualDataSlave.this.mContext.sendBroadcast(intent, "com.oplus.onet.permission.CONNECTIVITY");
        }

        private void ctrlReadyRecvLocalDdsSwitch(boolean z) {
            VirtualDataSlave.this.logd("ctrlReadyRecvLocalDdsSwitch " + z + ", remote:" + this.mRemoteDdsSwitch);
            // z is the local switch value from message 17. A mismatch pushes mRemoteDdsSwitch back
            // to the telephony layer, so the master's value wins.
            if (z != this.mRemoteDdsSwitch) {
                VirtualDataSlave.this.logw("ctrlReadyRecvLocalDdsSwitch warn change not match mRemoteDdsSwitch ");
                OplusTelephonyManager.getInstance(VirtualDataSlave.this.mContext).updateSmartDdsSwitch(this.mRemoteDdsSwitch);
            }
        }

        private void ctrlReadyRecvMasterDdsSwitch(boolean z) {
            VirtualDataSlave.this.logd("ctrlReadyRecvMasterDdsSwitch " + z + " current chanage " + VirtualDataSlave.this.ddsSwitched);
            // The master's value is stored first so that later local changes are checked against
            // it.
            this.mRemoteDdsSwitch = z;
            OplusTelephonyManager.getInstance(VirtualDataSlave.this.mContext).updateSmartDdsSwitch(z);
        }

        private void ctrlReadyRecvMasterP2pMacChange(String str) {
            VirtualDataSlave.this.logd(EffectUtils.concat("ctrlReadyRecvMasterP2pMacChange ", str));
            P2pDataChannel.getInstance().setRemoteMac(str);
        }

        @Override // com.oplus.nas.data.virtualdata.base.ToggleState, com.android.internal.util.StateMachine.State
        public void enter() {
            super.enter();
            // pendingFlag starts at -1, so exit shows a disconnect notification only if message 21
            // stored a positive flag during this session.
            VirtualDataSlave.this.pendingFlag = -1;
            VirtualDataSlave.this.desc = VirtualDataSlave.this.getRemoteModelName();
            // The DDS value is reset on each entry until the master sends one with message 110.
            this.mRemoteDdsSwitch = false;
            VirtualDataSlave.this.dmtpClient.requestP2pMacAddr();
            // This device's P2P MAC is sent right away, and messages 24 and 114 can send it again
            // later.
            VirtualDataSlave.this.dmtpClient.sendP2pMacAddr(P2pConnecter.getInstance().fetchThisDeviceAddr());
            VirtualDataSlave.this.dmtpClient.sendConfigStatusUpdate();
            final DmtpClientSlave dmtpClientSlave = VirtualDataSlave.this.dmtpClient;
            VirtualDataUtils.logDebug(dmtpClientSlave.tag, "sendToMasterGetNetworkPirmarySlot");
            try {
                // Request 210 asks the master for its primary cellular slot. The three requests
                // here are asynchronous, and their callbacks may run after the move to
                // CtrlReadyWaitState. Each send is wrapped separately, so one failure does not
                // stop the others. A nonzero status code is only logged.
                dmtpClientSlave.dmtpManager.sendRequest(210, new byte[0], new DmtpResponseCallback() {
                    @Override
                    public void onResponse(int i, byte[] bArr) {
                        if (i != 0) {
                            VirtualDataUtils.logError(dmtpClientSlave.tag, "failed:" + i);
                            return;
                        }
                        try {
                            SlavePrimaryCellularSlotResponse parseFrom = SlavePrimaryCellularSlotResponse.parseFrom(bArr);
                            VirtualDataUtils.logDebug(dmtpClientSlave.tag, "sendToMasterGetNetworkPirmarySlot return:" + parseFrom.getSrc());
                            CellularNetworkMonitor.getInstance().setCellularPrimarySlot(parseFrom.getSrc());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            final DmtpClientSlave dmtpClientSlave2 = VirtualDataSlave.this.dmtpClient;
            VirtualDataUtils.logDebug(dmtpClientSlave2.tag, "sendToMasterGetDataDefaultDataSub");
            try {
                // Request 211 returns a subscription id. It is mapped to a phone slot and saved in
                // defaultDataSlot, which the default-data-subscription receiver uses to restore
                // the default.
                dmtpClientSlave2.dmtpManager.sendRequest(211, new byte[0], new DmtpResponseCallback() {
                    @Override
                    public void onResponse(int i, byte[] bArr) {
                        if (i != 0) {
                            VirtualDataUtils.logError(dmtpClientSlave2.tag, "failed:" + i);
                            return;
                        }
                        try {
                            SlaveDefaultDataSubResponse parseFrom = SlaveDefaultDataSubResponse.parseFrom(bArr);
                            VirtualDataUtils.logDebug(dmtpClientSlave2.tag, "sendToMasterGetDataDefaultDataSub return:" + parseFrom.getSrc());
                            // An unknown subscription id maps to an invalid slot, which the
                            // receiver then skips through isValidSlotIndex.
                            dmtpClientSlave2.defaultDataSlot = SubscriptionManager.getPhoneId(parseFrom.getSrc());
                            VirtualDataUtils.logDebug(dmtpClientSlave2.tag, "sendToMasterGetDataDefaultDataSub return slot:" + dmtpClientSlave2.defaultDataSlot);
                            CellularNetworkMonitor.getInstance().setCellularDefaultSlot(dmtpClientSlave2.defaultDataSlot);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            final DmtpClientSlave dmtpClientSlave3 = VirtualDataSlave.this.dmtpClient;
            VirtualDataUtils.logDebug(dmtpClientSlave3.tag, "sendToMasterGetSmartDdsSwitch");
            try {
                // Request 207 tells DdsRequester whether a connection to the master is needed.
                dmtpClientSlave3.dmtpManager.sendRequest(207, new byte[0], new DmtpResponseCallback() {
                    @Override
                    public void onResponse(int i, byte[] bArr) {
                        if (i != 0) {
                            VirtualDataUtils.logError(dmtpClientSlave3.tag, "sendToMasterGetSmartDdsSwitch failed:" + i);
                            return;
                        }
                        try {
                            SlaveSmartDdsNeedUseMasterResponse parseFrom = SlaveSmartDdsNeedUseMasterResponse.parseFrom(bArr);
                            DdsRequester.getInstance().setNeedConnectMaster(parseFrom.getUseMaster());
                            VirtualDataUtils.logDebug(dmtpClientSlave3.tag, "sendToMasterGetSmartDdsSwitch return:" + parseFrom.getUseMaster());
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    }
                });
            } catch (Exception e3) {
                e3.printStackTrace();
            }
            // P2P connectivity checking runs only while in this state, and exit stops it.
            P2pDataChannel.getInstance().startCheckP2pConnected();
            UserNotifierManager.getInstance().showTelephonyConnectedNotification(false, VirtualDataSlave.this.desc);
            // The transition takes effect after enter returns, so CtrlReadyWaitState.enter then
            // sends the share request.
            VirtualDataSlave.this.transitionTo(VirtualDataSlave.this.ctrlReadyWaitState);
        }

        @Override // com.oplus.nas.data.virtualdata.base.ToggleState, com.android.internal.util.StateMachine.State
        public void exit() {
            // Cancels the connected notification and clears the notifier's last flag.
            UserNotifierManager userNotifierManager = UserNotifierManager.getInstance();
            userNotifierManager.notificationManager.cancel("share_data_notify_tag", 222);
            userNotifierManager.lastNotifyFlag = 0L;
            P2pDataChannel.getInstance().stopCheckP2pConnected();
            this.mRemoteDdsSwitch = false;
            VirtualDataSlave.this.userConfirmed = false;
            // lastConfig is cleared before updateDataAllowFlag, so the flag is computed with no
            // remote config.
            VirtualDataSlave.this.lastConfig = null;
            VirtualDataSlave.this.updateDataAllowFlag(VirtualDataSlave.this.buildCurrentConfig());
            // Shows a disconnect notification only for a positive flag from message 21; the -1 set
            // in enter shows none.
            if (VirtualDataSlave.this.pendingFlag > 0) {
                UserNotifierManager.getInstance().showTelephonyDisconnectedNotification(VirtualDataSlave.this.pendingFlag);
            }
            P2pDataChannel p2pDataChannel = P2pDataChannel.getInstance();
            // Clears the remote MAC flag and sets the local MAC back to the placeholder value
            // before the channel is released.
            p2pDataChannel.remoteMacSet = false;
            p2pDataChannel.localMacAddress = "02:00:00:00:00:00";
            VirtualDataSlave.this.mP2pEnabler.releaseChannel(true);
            // Sharing is reported as unavailable whatever the configs say, since no session is
            // left.
            Settings.System.putInt(VirtualDataSlave.this.mContext.getContentResolver(), "oplus.radio.data.share_available", 0);
            VirtualDataSlave.removeP2pMacRetryOnExit(VirtualDataSlave.this);
            super.exit();
        }

        @Override // com.oplus.nas.data.virtualdata.base.ToggleState, com.android.internal.util.StateMachine.State
        public boolean processMessage(Message message) {
            int i = message.what;
            if (i != 2) {
                if (i == 21) {
                    // arg1 is kept for exit, which shows it as the disconnect notification.
                    VirtualDataSlave.this.pendingFlag = message.arg1;
                    VirtualDataSlave.this.logd(EffectUtils.newBuilderWith("EVENT_ID_VIRTUALCOMM_EVENT:").append(VirtualDataSlave.this.pendingFlag).toString());
                } else if (i == 106) {
                    ctrlReadyRecvApEnabled();
                } else if (i == 110) {
                    ctrlReadyRecvMasterDdsSwitch(((Boolean) message.obj).booleanValue());
                } else if (i == 17) {
                    ctrlReadyRecvLocalDdsSwitch(((Boolean) message.obj).booleanValue());
                } else if (i == 23) {
                    // Message 23 comes from the default data subscription receiver and pushes the
                    // master's DDS value again.
                    OplusTelephonyManager.getInstance(VirtualDataSlave.this.mContext).updateSmartDdsSwitch(this.mRemoteDdsSwitch);
                } else if (i == 24) {
                    String str = (String) message.obj;
                    VirtualDataSlave.this.dmtpClient.sendP2pMacAddr(str);
                } else if (i == 113) {
                    ctrlReadyRecvMasterP2pMacChange((String) message.obj);
                } else if (i == 114) {
                    // Retries every 1000 ms until P2pConnecter reports a valid local address.
                    // Removing the message first keeps only one retry queued.
                    String localDeviceAddr = P2pConnecter.getInstance().getLocalDeviceAddr();
                    VirtualDataSlave.removeP2pMacRetryMessage(VirtualDataSlave.this);
                    if (P2pConnecter.getInstance().isValidDeviceAddr(localDeviceAddr)) {
                        VirtualDataSlave.this.dmtpClient.sendP2pMacAddr(localDeviceAddr);
                    } else {
                        VirtualDataSlave.this.sendMessageDelayed(114, 1000L);
                    }
                } else if (i == 9 || i == 11 || i == 12 || i == 13 || i == 14 || i == 16) {
                    ctrlReadyLocalConfigChange(message);
                } else {
                    return false;
                }
            } else if (!((Boolean) message.obj).booleanValue()) {
                // Reason 2 is a fallback. The remote check, then the local check, may overwrite
                // it, and the local one runs last so its match wins. lastConfig is still set here
                // because exit clears it only afterward.
                VirtualDataSlave.this.disconnectReason = 2;
                VirtualDataSlave.updateRemoteDisconnectReason(VirtualDataSlave.this);
                VirtualDataSlave.updateLocalDisconnectReason(VirtualDataSlave.this, VirtualDataSlave.this.buildCurrentConfig());
                VirtualDataSlave.this.transitionTo(VirtualDataSlave.this.idleState);
            }
            return true;
        }
    }

    /**
     * Waits until both devices allow sharing, asking the user through a confirm notification when
     * needed, then moves to ShareConfirmState. mConfirmReqMsg holds the master's confirm request
     * so it can be answered once the user decides.
     */
    public class CtrlReadyWaitState extends ToggleState {
        private DmtpMessageWrap mConfirmReqMsg = null;

        private CtrlReadyWaitState() {
        }

        /**
         * message.obj must be a Boolean. true sends the share request to the master again, and a
         * failed cast is only logged.
         */
        private void ctrlReadyConfigEnableChange(Message message) {
            try {
                boolean booleanValue = ((Boolean) message.obj).booleanValue();
                VirtualDataSlave.this.logd("ctrlReadyConfigEnableChange " + booleanValue);
                if (booleanValue) {
                    VirtualDataSlave.this.dmtpClient.sendToMasterShareRequest();
                }
            } catch (Exception e) {
                e.printStackTrace();
                VirtualDataSlave.this.loge("ctrlReadyConfigEnableChange failed!");
            }
        }

        /**
         * Does nothing while no SIM is active. With sharing possible on both sides it moves to
         * ShareConfirmState. Otherwise it shows the confirm notification, unless the user already
         * answered or chose no more reminders.
         */
        private void ctrlReadyWaitConfigUpdateConfirm() {
            VdConfigUpdate buildCurrentConfig = VirtualDataSlave.this.buildCurrentConfig();
            if (!CellularNetworkMonitor.getInstance().anySimActive) {
                VirtualDataSlave.this.logd("sim card is not loaded!");
                return;
            }
            VdConfigUpdate vdConfigUpdate = VirtualDataSlave.this.lastConfig;
            // A null remote config counts as not possible, so nothing moves on until the master's
            // config has arrived.
            boolean z = buildCurrentConfig.isSharingPossible() && vdConfigUpdate != null && vdConfigUpdate.isSharingPossible();
            VirtualDataSlave.this.logd("ctrlReadyConfigUpdateConfirm recv " + z + ",local:" + buildCurrentConfig + ", remount:" + VirtualDataSlave.this.lastConfig);
            if (z) {
                VirtualDataSlave.this.logd("config update, share enabled!!");
                VirtualDataSlave.this.transitionTo(VirtualDataSlave.this.shareConfirmState);
            } else if (VirtualDataSlave.this.userConfirmed) {
                VirtualDataSlave.this.logd("user have already choose false!");
            } else if (!ShareConfigSlave.getInstance().isNoMoreRemind()) {
                ShareConfigSlave.getInstance().showConfirmNotification(VirtualDataSlave.this.desc);
            }
        }

        /**
         * Runs the same checks as the config path but answers the master's request. It replies
         * allow=true when moving to ShareConfirmState and allow=false at once when reminders are
         * off. When the notification is shown, the reply waits for the user's answer. With no SIM,
         * or after the user already answered, no reply is sent.
         */
        private void ctrlReadyWaitRecvConfirm(Message message) {
            try {
                DmtpMessageWrap dmtpMessageWrap = (DmtpMessageWrap) message.obj;
                VirtualDataSlave.this.logd("ctrlReadyWaitRecvConfirm data:" + dmtpMessageWrap.data.length);
                MasterSlaveShareConfirmReq parseFrom = MasterSlaveShareConfirmReq.parseFrom(dmtpMessageWrap.data);
                VirtualDataSlave.this.logd("doCheckConfirm:" + parseFrom);
                int slotId = parseFrom.getSlotId();
                VirtualDataSlave.this.logd("ctrlReadyWaitRecvConfirm recv slot " + slotId);
                if (!CellularNetworkMonitor.getInstance().anySimActive) {
                    VirtualDataSlave.this.logd("sim is not loaded!");
                    return;
                }
                VdConfigUpdate buildCurrentConfig = VirtualDataSlave.this.buildCurrentConfig();
                VdConfigUpdate vdConfigUpdate = VirtualDataSlave.this.lastConfig;
                boolean z = buildCurrentConfig.isSharingPossible() && vdConfigUpdate != null && vdConfigUpdate.isSharingPossible();
                VirtualDataSlave.this.logd("ctrlReadyWaitRecvConfirm recv " + z + ",local:" + buildCurrentConfig + ", remount:" + VirtualDataSlave.this.lastConfig);
                if (z) {
                    VirtualDataSlave.this.logd("share enabled, so resp to master");
                    MasterSlaveShareConfirmRsp build = MasterSlaveShareConfirmRsp.newBuilder().setAllow(z).build();
                    VirtualDataSlave.this.dmtpClient.replyTo(dmtpMessageWrap, build.toByteArray());
                    VirtualDataSlave.this.transitionTo(VirtualDataSlave.this.shareConfirmState);
                } else if (VirtualDataSlave.this.userConfirmed) {
                    VirtualDataSlave.this.logd("user have already choose false!");
                } else if (!ShareConfigSlave.getInstance().isNoMoreRemind()) {
                    ShareConfigSlave.getInstance().showConfirmNotification(VirtualDataSlave.this.desc);
                    // Only the most recent deferred request is kept, and the user's answer replies
                    // to it.
                    this.mConfirmReqMsg = dmtpMessageWrap;
                } else {
                    MasterSlaveShareConfirmRsp build2 = MasterSlaveShareConfirmRsp.newBuilder().setAllow(false).build();
                    VirtualDataSlave.this.dmtpClient.replyTo(dmtpMessageWrap, build2.toByteArray());
                }
            } catch (Exception e) {
                e.printStackTrace();
                VirtualDataSlave.this.loge(EffectUtils.appendExceptionMessage(e, EffectUtils.newBuilderWith("doCheckConfirm failed!")));
            }
        }

        private void ctrlReadyWaitUserConfirmResult(Message message) {
            boolean booleanValue = ((Boolean) message.obj).booleanValue();
            VirtualDataSlave.this.logd("ctrlReadyWaitUserConfirmResult " + booleanValue);
            // Any answer sets userConfirmed, so later failed checks stop re-prompting.
            VirtualDataSlave.this.userConfirmed = true;
            if (booleanValue) {
                VirtualDataSlave.this.transitionTo(VirtualDataSlave.this.shareConfirmState);
            } else {
                // A "no" shows the confirm notification again.
                ShareConfigSlave.getInstance().showConfirmNotification(VirtualDataSlave.this.desc);
            }
            // The deferred master request, if any, gets the same answer. The reply goes out before
            // exit and enter run, because a transition takes effect only after processMessage
            // returns.
            if (this.mConfirmReqMsg != null) {
                MasterSlaveShareConfirmRsp build = MasterSlaveShareConfirmRsp.newBuilder().setAllow(booleanValue).build();
                VirtualDataSlave.this.dmtpClient.replyTo(this.mConfirmReqMsg, build.toByteArray());
                this.mConfirmReqMsg = null;
            }
        }

        @Override // com.oplus.nas.data.virtualdata.base.ToggleState, com.android.internal.util.StateMachine.State
        public void enter() {
            super.enter();
            // Every entry asks the master to share.
            VirtualDataSlave.this.dmtpClient.sendToMasterShareRequest();
        }

        @Override // com.oplus.nas.data.virtualdata.base.ToggleState, com.android.internal.util.StateMachine.State
        public void exit() {
            // Cancels the confirm notification directly and also posts a cancel step to the UI
            // handler.
            ShareConfigSlave.getInstance().notificationManager.cancel("share_data_confirm_notify_tag", 222);
            ShareConfigSlave shareConfigSlave = ShareConfigSlave.getInstance();
            VirtualDataUtils.logDebug("ShareConfigSlave", "cancelNotifyUserConfirm");
            shareConfigSlave.uiHandler.post(new androidx.activity.d_2(shareConfigSlave, 19));
            super.exit();
        }

        @Override // com.oplus.nas.data.virtualdata.base.ToggleState, com.android.internal.util.StateMachine.State
        public boolean processMessage(Message message) {
            int i = message.what;
            if (i == 8) {
                ctrlReadyWaitUserConfirmResult(message);
                return true;
            } else if (i == 9 || i == 11 || i == 12 || i == 13 || i == 14 || i == 16) {
                ctrlReadyConfigEnableChange(message);
                VirtualDataSlave.updateShareAvailableFlag(VirtualDataSlave.this);
                return false;
            } else if (i == 18) {
                ctrlReadyWaitConfigUpdateConfirm();
                return true;
            } else if (i == 101) {
                ctrlReadyWaitRecvConfirm(message);
                return true;
            } else if (i == 15) {
                VirtualDataSlave.updateRemoteDisconnectReason(VirtualDataSlave.this);
                ctrlReadyWaitConfigUpdateConfirm();
                VirtualDataSlave.updateShareAvailableFlag(VirtualDataSlave.this);
                return true;
            }
            return false;
        }
    }

    /**
     * Entered once sharing is agreed. It marks the channel available, confirms to the master and
     * drops straight into ShareConfirmWaitState. As parent of the data states it answers later
     * confirm requests with allow=true and stops the channel when either config stops allowing
     * data calls. Its exit fails anything still pending.
     */
    public class ShareConfirmState extends ToggleState {
        private ShareConfirmState() {
        }

        /**
         * Runs the same steps as CtrlReadyState's local change, plus a refresh of the disconnect
         * notification. Errors are only logged.
         */
        private void shareConfirmLocalConfigChange(Message message) {
            try {
                VdConfigUpdate buildCurrentConfig = VirtualDataSlave.this.buildCurrentConfig();
                VirtualDataSlave.updateLocalDisconnectReason(VirtualDataSlave.this, buildCurrentConfig);
                VirtualDataSlave.this.dmtpClient.sendConfigStatusUpdate();
                VirtualDataSlave.this.updateDataAllowFlag(buildCurrentConfig);
                shareConfirmUpdateException(buildCurrentConfig);
            } catch (Exception e) {
                e.printStackTrace();
                VirtualDataSlave.this.loge("shareConfirmLocalConfigChange failed!");
            }
        }

        private void shareConfirmRecvMasterConfirm(Message message) {
            try {
                DmtpMessageWrap dmtpMessageWrap = (DmtpMessageWrap) message.obj;
                VirtualDataSlave.this.logd("ctrlReadyWaitRecvConfirm data:" + dmtpMessageWrap.data.length);
                MasterSlaveShareConfirmReq parseFrom = MasterSlaveShareConfirmReq.parseFrom(dmtpMessageWrap.data);
                VirtualDataSlave.this.logd("doCheckConfirm:" + parseFrom);
                // In this state the master's confirm request is always allowed.
                MasterSlaveShareConfirmRsp build = MasterSlaveShareConfirmRsp.newBuilder().setAllow(true).build();
                VirtualDataSlave.this.dmtpClient.replyTo(dmtpMessageWrap, build.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
                VirtualDataSlave.this.loge(EffectUtils.appendExceptionMessage(e, EffectUtils.newBuilderWith("ShareConfirmRecvMasterConfirm ")));
            }
        }

        /**
         * A "yes" refreshes the share config and confirms to the master again. A "no" only logs an
         * error.
         */
        private void shareConfirmRecvUserConfirmResult(Message message) {
            boolean booleanValue = ((Boolean) message.obj).booleanValue();
            VirtualDataSlave.this.logd("shareConfirmRecvUserConfirmResult " + booleanValue);
            VirtualDataSlave.this.userConfirmed = true;
            if (booleanValue) {
                VirtualDataSlave.this.updateDataShareConfig();
                VirtualDataSlave.this.dmtpClient.sendToMasterConfirmUpdate();
                return;
            }
            VirtualDataSlave.this.loge("shareConfirmRecvUserConfirmResult cannot get here!");
        }

        /**
         * The message is not read. The remote reason, the allow flag and the notification are
         * refreshed from lastConfig and the current local config.
         */
        private void shareConfirmRemoteStatusUpdate(Message message) {
            try {
                VdConfigUpdate buildCurrentConfig = VirtualDataSlave.this.buildCurrentConfig();
                VirtualDataSlave.updateRemoteDisconnectReason(VirtualDataSlave.this);
                VirtualDataSlave.this.updateDataAllowFlag(buildCurrentConfig);
                shareConfirmUpdateException(buildCurrentConfig);
            } catch (Exception e) {
                e.printStackTrace();
                VirtualDataSlave.this.loge("shareConfirmRemoteStatusUpdate failed!");
            }
        }

        /**
         * buildRequestFlags(false, local, remote) produces the flags passed to the disconnect
         * notification.
         */
        private void shareConfirmUpdateException(VdConfigUpdate vdConfigUpdate) {
            int buildRequestFlags = VirtualDataSlave.this.buildRequestFlags(false, vdConfigUpdate, VirtualDataSlave.this.lastConfig);
            UserNotifierManager.getInstance().updateDataDisconnectNotification(false, VirtualDataSlave.this.desc, buildRequestFlags);
        }

        @Override // com.oplus.nas.data.virtualdata.base.ToggleState, com.android.internal.util.StateMachine.State
        public void enter() {
            super.enter();
            // Marks the user as confirmed and updates the share config before the channel is
            // marked available and the master is told.
            VirtualDataSlave.this.userConfirmed = true;
            VirtualDataSlave.this.updateDataShareConfig();
            VirtualDataSlave.this.mShareConfig.setChannelAvailable(true);
            VirtualDataSlave.this.dmtpClient.sendToMasterConfirmUpdate();
            // The move to the wait state happens after enter returns, and that state's enter
            // starts the first connection attempt.
            VirtualDataSlave.this.transitionTo(VirtualDataSlave.this.shareConfirmWaitState);
        }

        @Override // com.oplus.nas.data.virtualdata.base.ToggleState, com.android.internal.util.StateMachine.State
        public void exit() {
            // Steps in order: the recorder stops with the current reason, the setup timeout is
            // removed and any pending request fails with 4355, then an unsolicited failure goes
            // out for lastNetworkInfo's slot. After that the channel is marked unavailable and
            // released.
            DataShareRecorder.getInstance().connectEventStop(VirtualDataSlave.this.disconnectReason);
            VirtualDataSlave.removeDataCallTimeoutOnExit(VirtualDataSlave.this);
            VirtualDataSlave.dataCallFailCause(VirtualDataSlave.this, 4355);
            MasterSlaveNetworkInfoUpdate masterSlaveNetworkInfoUpdate = VirtualDataSlave.this.lastNetworkInfo;
            if (masterSlaveNetworkInfoUpdate != null) {
                VirtualDataSlave.unsoliDataCallChangeFail(VirtualDataSlave.this, masterSlaveNetworkInfoUpdate.getSlotId());
                VirtualDataSlave.this.lastNetworkInfo = null;
            }
            VirtualDataSlave.this.mShareConfig.setChannelAvailable(false);
            VirtualDataSlave.this.mP2pEnabler.releaseChannel(false);
            super.exit();
        }

        @Override // com.oplus.nas.data.virtualdata.base.ToggleState, com.android.internal.util.StateMachine.State
        public boolean processMessage(Message message) {
            int i = message.what;
            if (i == 8) {
                shareConfirmRecvUserConfirmResult(message);
                return true;
            } else if (i != 9 && i != 11 && i != 12 && i != 13 && i != 14 && i != 16) {
                if (i == 101) {
                    VirtualDataSlave.this.logd("EVENT_ID_RECV_MASTER_CONFIRM");
                    shareConfirmRecvMasterConfirm(message);
                    return true;
                } else if (i != 15) {
                    return false;
                } else {
                    shareConfirmRemoteStatusUpdate(message);
                    VirtualDataSlave.updateShareAvailableFlag(VirtualDataSlave.this);
                    if (!VirtualDataSlave.this.getDataCallEnabled()) {
                        VirtualDataSlave.removeReconnectOnRemoteConfig(VirtualDataSlave.this);
                        P2pEnablerSlave.getInstance().releaseChannel(true);
                        VirtualDataSlave.updateRemoteDisconnectReason(VirtualDataSlave.this);
                        DataShareRecorder.getInstance().connectEventStop(VirtualDataSlave.this.disconnectReason);
                    }
                    return true;
                }
            }
            shareConfirmLocalConfigChange(message);
            VirtualDataSlave.updateShareAvailableFlag(VirtualDataSlave.this);
            if (!VirtualDataSlave.this.getDataCallEnabled()) {
                VirtualDataSlave.removeReconnectOnLocalConfig(VirtualDataSlave.this);
                P2pEnablerSlave.getInstance().releaseChannel(true);
                VirtualDataSlave.updateLocalDisconnectReason(VirtualDataSlave.this, VirtualDataSlave.this.buildCurrentConfig());
                DataShareRecorder.getInstance().connectEventStop(VirtualDataSlave.this.disconnectReason);
            }
            return true;
        }
    }

    /**
     * Waits below DataReadyState until cellular data is available. Message 3, or an already-set
     * cellularDataAvailable on entry, moves to DataShareState.
     */
    public class DataReadyWaitState extends ToggleState {
        private DataReadyWaitState() {
        }

        @Override // com.oplus.nas.data.virtualdata.base.ToggleState, com.android.internal.util.StateMachine.State
        public void enter() {
            super.enter();
            // The move happens at once when cellular data was already available before entry, so
            // message 3 is not needed.
            if (VirtualDataSlave.this.cellularDataAvailable) {
                VirtualDataSlave.this.logd("already enter Cellular available");
                VirtualDataSlave.this.transitionTo(VirtualDataSlave.this.dataShareState);
            }
        }

        @Override // com.oplus.nas.data.virtualdata.base.ToggleState, com.android.internal.util.StateMachine.State
        public void exit() {
            super.exit();
        }

        @Override // com.oplus.nas.data.virtualdata.base.ToggleState, com.android.internal.util.StateMachine.State
        public boolean processMessage(Message message) {
            if (message.what != 3) {
                return false;
            }
            VirtualDataSlave.this.transitionTo(VirtualDataSlave.this.dataShareState);
            return true;
        }
    }

    /**
     * No DMTP session. Only message 2 with true leaves, going to CtrlReadyState. A false value is
     * consumed, and everything else goes to DefaultState.
     */
    public class IdleState extends ToggleState {
        private IdleState() {
        }

        @Override // com.oplus.nas.data.virtualdata.base.ToggleState, com.android.internal.util.StateMachine.State
        public void enter() {
            super.enter();
        }

        @Override // com.oplus.nas.data.virtualdata.base.ToggleState, com.android.internal.util.StateMachine.State
        public void exit() {
            super.exit();
        }

        @Override // com.oplus.nas.data.virtualdata.base.ToggleState, com.android.internal.util.StateMachine.State
        public boolean processMessage(Message message) {
            if (message.what != 2) {
                return false;
            }
            if (((Boolean) message.obj).booleanValue()) {
                VirtualDataSlave.this.transitionTo(VirtualDataSlave.this.ctrlReadyState);
            }
            return true;
        }
    }

    /**
     * Brings up the P2P data channel and collects setup requests and network info until the
     * channel is connected and data calls are allowed, then moves to DataReadyState. Retries are
     * paced by message 10, posted 15000 ms after each attempt, or 5000 ms after entry when the
     * last loss had reason 14.
     */
    public class ShareConfirmWaitState extends ToggleState {
        private static final long DATA_P2P_PREEMPTED_RETRY_DELAY_TIME = 5000;
        private static final long DATA_RECONNECT_DELAY_TIME = 15000;

        private ShareConfirmWaitState() {
        }

        /**
         * Reconnect needs both configs share-ready and at least one slot requested, and a null
         * remote config gives false.
         */
        private boolean getReConnectEnable() {
            VdConfigUpdate buildCurrentConfig = VirtualDataSlave.this.buildCurrentConfig();
            VirtualDataSlave.this.logd("getReConnectEnable local[" + buildCurrentConfig + "] remote:[" + VirtualDataSlave.this.lastConfig + "] + " + VirtualDataSlave.isAnySlotRequested(VirtualDataSlave.this));
            return buildCurrentConfig.isShareReady() && VirtualDataSlave.this.lastConfig != null && VirtualDataSlave.this.lastConfig.isShareReady() && VirtualDataSlave.isAnySlotRequested(VirtualDataSlave.this);
        }

        /**
         * Skips when reconnect is disabled or message 10 is already queued, so triggers inside the
         * 15000 ms window make no further attempt.
         */
        private void reconnectAction() {
            boolean reConnectEnable = getReConnectEnable();
            boolean hasReconnect = VirtualDataSlave.hasReconnectMessage(VirtualDataSlave.this);
            VirtualDataSlave.this.logd("reconnectAction:" + reConnectEnable + "," + hasReconnect);
            if (reConnectEnable && !hasReconnect) {
                VirtualDataSlave.this.log("reconnect data channel");
                DataShareRecorder dataShareRecorder = DataShareRecorder.getInstance();
                // Opens a connect event under the recorder's lock unless one is already open, in
                // which case it only logs.
                synchronized (dataShareRecorder.lock) {
                    if (dataShareRecorder.currentEvent != null) {
                        VirtualDataUtils.logError("DataShareRecord", "connectStatsStart mConnectEventTemp is not null!!!!");
                    } else {
                        dataShareRecorder.currentEvent = new DataShareRecorder.ConnectEvent();
                        dataShareRecorder.currentEvent.startTime = SystemClock.elapsedRealtime();
                    }
                }
                P2pEnablerSlave p2pEnablerSlave = VirtualDataSlave.this.mP2pEnabler;
                Log.d("P2pEnablerSlave", "requireChannel");
                // Requests the channel inline. It clears the P2P enabler's messages 1 and 2 and
                // marks the enable action. A preempted failure is closed with event reason 15 and
                // reset. Then it enables P2P and schedules the enabler's message 2 after 5000 ms.
                p2pEnablerSlave.mHandler.removeMessages(1);
                p2pEnablerSlave.mHandler.removeMessages(2);
                p2pEnablerSlave.mEnableAction = true;
                if (p2pEnablerSlave.mFailedReason == P2pEnablerSlave.P2pEnableFailedReason.P2P_ENABLE_FAILED_REASON_PREEMPTED) {
                    DataShareRecorder.getInstance().connectEventStop(15);
                    p2pEnablerSlave.mFailedReason = P2pEnablerSlave.P2pEnableFailedReason.P2P_ENABLE_FAILED_REASON_UNKNOWN;
                }
                p2pEnablerSlave.enableP2p();
                p2pEnablerSlave.mHandler.sendEmptyMessageDelayed(2, 5000L);
                // Queues the next attempt. exit and a successful connect remove it.
                VirtualDataSlave.this.sendMessageDelayed(10, 15000L);
                // If the channel is already up, it goes straight on; otherwise message 1 reports
                // the connection later.
                if (VirtualDataSlave.this.dataChannelConnected) {
                    VirtualDataSlave.this.transitionTo(VirtualDataSlave.this.dataReadyState);
                }
            }
        }

        /**
         * z holds the slot's earlier flag, so only the first request for a slot reaches the master
         * with a 10000 ms timeout. For example, if slot 1 is asked twice, the first request sends
         * and arms 109 and the second only becomes the pending request. When data calls are not
         * allowed, the request fails at once with 4355 and retry hint -1, but its slot flag stays
         * set.
         */
        private void shareConfirmWaitRecvDataCall(Message message) {
            try {
                DmtpMessageWrap dmtpMessageWrap = (DmtpMessageWrap) message.obj;
                SlaveSetupDataCallRequest parseFrom = SlaveSetupDataCallRequest.parseFrom(dmtpMessageWrap.data);
                int slotId = parseFrom.getSlotId();
                boolean z = false;
                if (slotId >= 0 && slotId < 2) {
                    z = VirtualDataSlave.this.slotRequested[slotId];
                    VirtualDataSlave.this.slotRequested[slotId] = true;
                }
                VirtualDataSlave.this.logd("shareConfirmWaitRecvDataCall slot:" + parseFrom.getSlotId() + " serial:" + parseFrom.getSerial() + " acc:" + parseFrom.getAccessNetwork() + ", reason:" + parseFrom.getReason());
                boolean dataCallEnabled = VirtualDataSlave.this.getDataCallEnabled();
                VirtualDataSlave.this.logd("needDataCall " + dataCallEnabled);
                if (dataCallEnabled) {
                    VirtualDataSlave.this.pendingSetupDataCall = dmtpMessageWrap;
                    if (!z) {
                        VirtualDataSlave.this.logd("isSetupDataCall is false, sendToMasterSetupDataCall, slot:" + slotId);
                        VirtualDataSlave.this.dmtpClient.sendToMasterSetupDataCall();
                        VirtualDataSlave.this.sendMessageDelayed(109, 10000L);
                    }
                    // reconnectAction runs for every allowed request, so a new request can start a
                    // channel attempt when none is queued.
                    reconnectAction();
                    return;
                }
                SlaveSetupDataCallResponse.Builder newBuilder = SlaveSetupDataCallResponse.newBuilder();
                newBuilder.setSlotId(parseFrom.getSlotId());
                newBuilder.setSerial(parseFrom.getSerial());
                newBuilder.setCause(4355);
                newBuilder.setSuggestedRetryTime(-1);
                newBuilder.setCid(0);
                newBuilder.setActive(0);
                newBuilder.setType(0);
                newBuilder.setMtuv4(0);
                newBuilder.setMtuv6(0);
                SlaveSetupDataCallResponse build = newBuilder.build();
                VirtualDataSlave.this.logd("send setup_data_call response " + build);
                VirtualDataSlave.this.dmtpClient.replyTo(dmtpMessageWrap, build.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
                VirtualDataSlave.this.loge(EffectUtils.appendExceptionMessage(e, EffectUtils.newBuilderWith("shareConfirmWaitRecvDataCall exception ")));
            }
        }

        /**
         * Acks and clears the slot flag first. When a request is pending and the slot id read from
         * it matches, the pending request is dropped and releaseChannel(false) is called. Its
         * timeout is then removed and the master is told to deactivate.
         */
        private void shareConfirmWaitRecvDeactivateDataCall(Message message) {
            try {
                VirtualDataSlave.processDeactivateDataCall(VirtualDataSlave.this, (DmtpMessageWrap) message.obj);
                if (VirtualDataSlave.this.pendingSetupDataCall != null) {
                    SlaveDeactivateDataCallRequest parseFrom = SlaveDeactivateDataCallRequest.parseFrom(((DmtpMessageWrap) message.obj).data);
                    if (parseFrom.getSlotId() == SlaveDeactivateDataCallRequest.parseFrom(VirtualDataSlave.this.pendingSetupDataCall.data).getSlotId()) {
                        VirtualDataSlave.this.pendingSetupDataCall = null;
                        VirtualDataSlave.this.mP2pEnabler.releaseChannel(false);
                        VirtualDataSlave.removeDataCallTimeoutOnDeactivate(VirtualDataSlave.this);
                        VirtualDataSlave.this.dmtpClient.sendToMasterDeactivateDataCall();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                VirtualDataSlave.this.loge(EffectUtils.appendExceptionMessage(e, EffectUtils.newBuilderWith("dataReadyRecvDeactivateDataCall ")));
            }
        }

        /**
         * Stores the info for DataReadyState to apply and replies with code 0. No interface is set
         * up in this state.
         */
        private void shareConfirmWaitRecvMasterNetworkInfo(Message message) {
            try {
                DmtpMessageWrap dmtpMessageWrap = (DmtpMessageWrap) message.obj;
                MasterSlaveNetworkInfoUpdate parseFrom = MasterSlaveNetworkInfoUpdate.parseFrom(dmtpMessageWrap.data);
                VirtualDataSlave.this.logd("shareConfirmWaitRecvMasterNetworkInfo slot:" + parseFrom.getSlotId() + " value:" + (VirtualDataUtils.isVlogEnabled() ? parseFrom : "request(no detail"));
                VirtualDataSlave.this.lastNetworkInfo = parseFrom;
                MasterSlaveNetworkInfoResp build = MasterSlaveNetworkInfoResp.newBuilder().setCode(0).setSlotId(parseFrom.getSlotId()).build();
                VirtualDataSlave.this.dmtpClient.replyTo(dmtpMessageWrap, build.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
                VirtualDataSlave.this.loge(EffectUtils.appendExceptionMessage(e, EffectUtils.newBuilderWith("shareConfirmWaitRecvMasterNetworkInfo failed!")));
            }
        }

        @Override // com.oplus.nas.data.virtualdata.base.ToggleState, com.android.internal.util.StateMachine.State
        public void enter() {
            super.enter();
            // Reason 14, set when the channel dropped, delays the first attempt by 5000 ms through
            // message 10, which calls reconnectAction.
            if (VirtualDataSlave.this.disconnectReason == 14) {
                VirtualDataSlave.this.logd("wait some time to reconnect since p2p lost may Be preempted ");
                VirtualDataSlave.this.sendMessageDelayed(10, 5000L);
                return;
            }
            reconnectAction();
        }

        @Override // com.oplus.nas.data.virtualdata.base.ToggleState, com.android.internal.util.StateMachine.State
        public void exit() {
            // Drops the queued retry so it does not fire after leaving.
            VirtualDataSlave.removeReconnectOnExit(VirtualDataSlave.this);
            super.exit();
        }

        @Override // com.oplus.nas.data.virtualdata.base.ToggleState, com.android.internal.util.StateMachine.State
        public boolean processMessage(Message message) {
            int i = message.what;
            // Message 1 reports the channel state. Connected with data calls allowed moves on;
            // anything else sets reason 14, which the next entry of this state uses to delay its
            // first attempt.
            if (i == 1) {
                if (VirtualDataSlave.this.dataChannelConnected && VirtualDataSlave.this.getDataCallEnabled()) {
                    VirtualDataSlave.removeReconnectOnConnected(VirtualDataSlave.this);
                    VirtualDataSlave.this.transitionTo(VirtualDataSlave.this.dataReadyState);
                } else {
                    VirtualDataSlave.this.disconnectReason = 14;
                }
            } else if (i == 102) {
                shareConfirmWaitRecvMasterNetworkInfo(message);
            } else if (i == 103) {
                shareConfirmWaitRecvDataCall(message);
            } else if (i == 108) {
                shareConfirmWaitRecvDeactivateDataCall(message);
            } else if (i == 109) {
                // The 10000 ms setup timeout fails the pending request with cause 4356.
                VirtualDataSlave.dataCallFailCause(VirtualDataSlave.this, 4356);
            } else if (i == 9 || i == 11 || i == 12 || i == 13 || i == 14 || i == 15 || i == 16) {
                reconnectAction();
                return false;
            } else if (i == 10) {
                reconnectAction();
            } else {
                return false;
            }
            return true;
        }
    }

    /**
     * Active while data flows. It counts bytes on the cellular interface from a baseline taken at
     * entry, refreshes day and month usage every 30000 ms through message 19, and reports them to
     * the master and to the usage notification. On exit it records session stats.
     */
    public class DataShareState extends ToggleState {
        private static final int GET_STATS_INTVL_TIME = 30000;
        private long mCurStatsUsage = 0;
        private long mEnterTime = 0;
        private String mIfaceName = "";
        private long mRxBytesCurr;
        private long mRxBytesStart;
        private long mSaveDayUsage = 0;
        private long mTxBytesCurr;
        private long mTxBytesStart;
        private LocalDate mUsageDay;

        private DataShareState() {
        }

        /**
         * Reads the interface's total received and sent byte counters from TrafficStats.
         */
        private Pair<Long, Long> getCurStats(String str) {
            return new Pair<>(Long.valueOf(TrafficStats.getRxBytes(str)), Long.valueOf(TrafficStats.getTxBytes(str)));
        }

        /**
         * Closes the connect event with reason 1 and stamps the entry time that recordExit uses
         * for the duration.
         */
        private void recordEnter() {
            DataShareRecorder.getInstance().connectEventStop(1);
            this.mEnterTime = SystemClock.elapsedRealtime();
            VirtualDataSlave.this.logd(EffectUtils.newBuilderWith("recordEnter ").append(this.mEnterTime).append(",").append(this.mRxBytesStart).append(" bytes:").append(this.mTxBytesStart).append(" bytes").toString());
        }

        /**
         * Records the duration since entry and the bytes since the start counters. Those counters
         * move forward on a day change, so the bytes cover only the current day. A queued upload
         * is flushed first through addConnectStats, and reason 0 becomes 1.
         */
        private void recordExit() {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            VirtualDataSlave.this.logd("recordExit " + elapsedRealtime + "," + this.mRxBytesCurr + " bytes:" + this.mTxBytesCurr + " bytes");
            DataShareRecorder dataShareRecorder = VirtualDataSlave.this.mDataShareRecorder;
            long j = elapsedRealtime - this.mEnterTime;
            long currentTimeMillis = System.currentTimeMillis();
            long j2 = this.mRxBytesCurr - this.mRxBytesStart;
            long j3 = this.mTxBytesCurr - this.mTxBytesStart;
            int i = VirtualDataSlave.this.disconnectReason;
            if (dataShareRecorder.handler.hasCallbacks(dataShareRecorder.uploadTask)) {
                dataShareRecorder.handler.removeCallbacks(dataShareRecorder.uploadTask);
                dataShareRecorder.addConnectStats();
            }
            if (i == 0) {
                VirtualDataUtils.logDebug("DataShareRecord", "reason is null 11111");
                i = 1;
            }
            synchronized (dataShareRecorder.lock) {
                // Reason 14 is held as pendingStats and uploaded 500 ms later; other reasons are
                // added to the list at once. A later exit inside those 500 ms flushes the held
                // entry first.
                if (i != 14) {
                    dataShareRecorder.connectStatsList.add(new DataShareRecorder.ConnectStats(j, currentTimeMillis, j2, j3, i));
                } else {
                    dataShareRecorder.pendingStats = new DataShareRecorder.ConnectStats(j, currentTimeMillis, j2, j3, i);
                    dataShareRecorder.handler.postDelayed(dataShareRecorder.uploadTask, 500L);
                }
            }
        }

        private void updateCurStatsTask() {
            // On a new day the counters read last become the start and the saved day total is
            // dropped, so the day usage counts from the day change.
            LocalDate today = LocalDate.now();
            if (!today.equals(this.mUsageDay)) {
                this.mUsageDay = today;
                this.mRxBytesStart = this.mRxBytesCurr;
                this.mTxBytesStart = this.mTxBytesCurr;
                this.mSaveDayUsage = 0;
            }
            Pair<Long, Long> curStats = getCurStats(this.mIfaceName);
            this.mRxBytesCurr = curStats.first.longValue();
            this.mTxBytesCurr = curStats.second.longValue();
            this.mCurStatsUsage = (this.mRxBytesCurr - this.mRxBytesStart) + (this.mTxBytesCurr - this.mTxBytesStart);
            // Counters read below the start values give a negative sum, which is clamped to 0. For
            // example, a start of 9000 and a reading of 4000 give -5000, which becomes 0.
            if (this.mCurStatsUsage < 0) {
                VirtualDataSlave.this.loge(EffectUtils.newBuilderWith("mCurStatsUsage invalid! ").append(this.mCurStatsUsage).toString());
                this.mCurStatsUsage = 0L;
            }
            // Day usage is the day total taken at enter (0 after a day change) plus this session,
            // e.g. 10000 saved + 4000 = 14000 bytes.
            VirtualDataSlave.this.dailyDataUsage = this.mCurStatsUsage + this.mSaveDayUsage;
            // Month usage comes from CellularNetworkMonitor, not from these counters.
            VirtualDataSlave.this.dataUsage = CellularNetworkMonitor.getInstance().getCellularMonthUsage();
            VirtualDataSlave.this.dmtpClient.sendToMasterDataUsageUpdate(this.mCurStatsUsage, VirtualDataSlave.this.dailyDataUsage, VirtualDataSlave.this.dataUsage);
        }

        @Override // com.oplus.nas.data.virtualdata.base.ToggleState, com.android.internal.util.StateMachine.State
        public void enter() {
            super.enter();
            // Stops the P2P enabler's retry message 2 and clears its failure reason.
            P2pEnablerSlave p2pEnablerSlave = P2pEnablerSlave.getInstance();
            VirtualDataUtils.logDebug("P2pEnablerSlave", "stopP2pRetry");
            p2pEnablerSlave.mHandler.removeMessages(2);
            p2pEnablerSlave.mFailedReason = P2pEnablerSlave.P2pEnableFailedReason.P2P_ENABLE_FAILED_REASON_UNKNOWN;
            this.mIfaceName = VirtualDataSlave.this.cellularLinkProperties.getInterfaceName();
            Pair<Long, Long> curStats = getCurStats(this.mIfaceName);
            // The current counters become both start and current values, so session usage begins
            // at 0. mSaveDayUsage keeps the day total carried in from earlier sessions or from the
            // saved setting.
            this.mRxBytesStart = curStats.first.longValue();
            this.mTxBytesStart = curStats.second.longValue();
            this.mRxBytesCurr = this.mRxBytesStart;
            this.mTxBytesCurr = this.mTxBytesStart;
            this.mCurStatsUsage = 0;
            this.mSaveDayUsage = VirtualDataSlave.this.dailyDataUsage;
            this.mUsageDay = LocalDate.now();
            VirtualDataSlave.this.dataUsage = CellularNetworkMonitor.getInstance().getCellularMonthUsage();
            VirtualDataSlave.this.dmtpClient.sendToMasterUpdateShareConnected(true, "connected");
            VirtualDataSlave.this.dmtpClient.sendToMasterDataUsageUpdate(this.mCurStatsUsage, VirtualDataSlave.this.dailyDataUsage, VirtualDataSlave.this.dataUsage);
            // Starts the 30000 ms refresh chain, and each message 19 schedules the next one.
            VirtualDataSlave.this.sendMessageDelayed(19, 30000L);
            // The usage notification is shown only while Wi-Fi is not connected, and message 14
            // toggles it later.
            if (!VirtualDataSlave.this.buildCurrentConfig().wifiConnected) {
                UserNotifierManager.getInstance().showDataUsageNotification(false, VirtualDataSlave.this.desc, VirtualDataSlave.this.dailyDataUsage, VirtualDataSlave.this.dataUsage);
            }
            // Reason 1 is this session's default, and loss paths overwrite it before exit.
            VirtualDataSlave.this.disconnectReason = 1;
            recordEnter();
        }

        @Override // com.oplus.nas.data.virtualdata.base.ToggleState, com.android.internal.util.StateMachine.State
        public void exit() {
            // The refresh is stopped before a last update, so the totals sent and recorded include
            // traffic up to exit.
            VirtualDataSlave.removeStatsUpdateMessage(VirtualDataSlave.this);
            updateCurStatsTask();
            VirtualDataSlave.this.dmtpClient.sendToMasterUpdateShareConnected(false, "lost");
            UserNotifierManager.getInstance().cancelDataUsageNotification();
            VirtualDataSlave.this.updateDataAllowFlag(VirtualDataSlave.this.buildCurrentConfig());
            recordExit();
            super.exit();
        }

        @Override // com.oplus.nas.data.virtualdata.base.ToggleState, com.android.internal.util.StateMachine.State
        public boolean processMessage(Message message) {
            int i = message.what;
            if (i != 4) {
                if (i != 14) {
                    if (i == 19) {
                        updateCurStatsTask();
                        UserNotifierManager.getInstance().showDataUsageNotification(false, VirtualDataSlave.this.desc, VirtualDataSlave.this.dailyDataUsage, VirtualDataSlave.this.dataUsage);
                        VirtualDataSlave.this.sendMessageDelayed(19, 30000L);
                    } else if (i != 112) {
                        return false;
                    } else {
                        VirtualDataSlave.this.dmtpClient.sendToMasterUpdateShareConnected(true, "connected");
                    }
                } else {
                    boolean booleanValue = ((Boolean) message.obj).booleanValue();
                    VirtualDataSlave.this.logd("recv EVENT_ID_WIFI_CONNECT_STATE_CHANGE " + booleanValue);
                    if (booleanValue) {
                        UserNotifierManager.getInstance().cancelDataUsageNotification();
                    } else {
                        UserNotifierManager.getInstance().showDataUsageNotification(false, VirtualDataSlave.this.desc, VirtualDataSlave.this.dailyDataUsage, VirtualDataSlave.this.dataUsage);
                    }
                    return false;
                }
            } else {
                VirtualDataSlave.this.transitionTo(VirtualDataSlave.this.dataReadyWaitState);
            }
            return true;
        }
    }

    /**
     * Root of the tree. On entry it routes by DMTP session state. It also answers master and local
     * requests that no deeper state handles, failing setup and network info.
     */
    public class DefaultState extends ToggleState {
        private DefaultState() {
        }

        /**
         * Replies with code 1 to network info, where the data states reply with code 0.
         */
        private void recvMasterNetworkInfoFail(Message message) {
            try {
                DmtpMessageWrap dmtpMessageWrap = (DmtpMessageWrap) message.obj;
                MasterSlaveNetworkInfoUpdate parseFrom = MasterSlaveNetworkInfoUpdate.parseFrom(dmtpMessageWrap.data);
                MasterSlaveNetworkInfoResp build = MasterSlaveNetworkInfoResp.newBuilder().setCode(1).setSlotId(parseFrom.getSlotId()).build();
                VirtualDataSlave.this.dmtpClient.replyTo(dmtpMessageWrap, build.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
                VirtualDataSlave.this.loge(EffectUtils.appendExceptionMessage(e, EffectUtils.newBuilderWith("recvMasterNetworkInfoFail failed!")));
            }
        }

        /**
         * Fails the setup request with 4354 and retry hint -1 but still marks its slot requested,
         * so getReConnectEnable can pass once sharing is set up later.
         */
        private void recvSlaveSetupDataCallFail(Message message) {
            try {
                DmtpMessageWrap dmtpMessageWrap = (DmtpMessageWrap) message.obj;
                SlaveSetupDataCallRequest parseFrom = SlaveSetupDataCallRequest.parseFrom(dmtpMessageWrap.data);
                int slotId = parseFrom.getSlotId();
                if (slotId >= 0 && slotId < 2) {
                    VirtualDataSlave.this.slotRequested[slotId] = true;
                }
                VirtualDataSlave.this.processDataCallFail(dmtpMessageWrap, parseFrom, 4354, -1);
            } catch (Exception e) {
                e.printStackTrace();
                VirtualDataSlave.this.loge(EffectUtils.appendExceptionMessage(e, EffectUtils.newBuilderWith("recvSlaveSetupDataCallFail failed!")));
            }
        }

        @Override // com.oplus.nas.data.virtualdata.base.ToggleState, com.android.internal.util.StateMachine.State
        public void enter() {
            super.enter();
            // dmtpSessionAvailable picks the start state, and the transition takes effect after
            // enter returns.
            if (VirtualDataSlave.this.dmtpSessionAvailable) {
                VirtualDataSlave.this.transitionTo(VirtualDataSlave.this.ctrlReadyState);
            } else {
                VirtualDataSlave.this.transitionTo(VirtualDataSlave.this.idleState);
            }
        }

        @Override // com.oplus.nas.data.virtualdata.base.ToggleState, com.android.internal.util.StateMachine.State
        public void exit() {
            super.exit();
        }

        @Override // com.oplus.nas.data.virtualdata.base.ToggleState, com.android.internal.util.StateMachine.State
        public boolean processMessage(Message message) {
            int i = message.what;
            if (!(i == 9 || i == 16)) {
                if (i == 21) {
                    int i2 = message.arg1;
                    VirtualDataSlave.this.logd(EffectUtils.concatWithInt("EVENT_ID_VIRTUALCOMM_EVENT:", i2));
                    UserNotifierManager.getInstance().showTelephonyDisconnectedNotification(i2);
                    return true;
                } else if (i == 108) {
                    VirtualDataSlave.processDeactivateDataCall(VirtualDataSlave.this, (DmtpMessageWrap) message.obj);
                    return true;
                } else if (i == 102) {
                    recvMasterNetworkInfoFail(message);
                    return true;
                } else if (i == 103) {
                    recvSlaveSetupDataCallFail(message);
                    return true;
                } else if (!(i == 11 || i == 12 || i == 13 || i == 14)) {
                    return false;
                }
            }
            VirtualDataSlave.this.updateDataAllowFlag(VirtualDataSlave.this.buildCurrentConfig());
            return true;
        }
    }

    /**
     * Sets up the local virtual interface, named ovnet followed by the slot, from the master's
     * network info, and answers setup data call requests with its addresses. Its child states then
     * wait for cellular availability and count usage. Its exit takes the interface down, sends an
     * unsolicited failure and releases the channel.
     */
    public class DataReadyState extends ToggleState {
        private static final long UPDATE_IPV6_INTERVAL = 3000;
        private String mCellIfname;
        /**
         * IPv6 addresses last read from the interface, which updateIpv6Address sends to the
         * master.
         */
        private ArrayList<InetAddress> mCellIpv6List;
        private LinkAddress mOvnetAddrV4;
        private LinkAddress mOvnetAddrV6;
        /**
         * Set once the interface has been brought up during this entry. After that, further
         * network info only refreshes the IPv6 address.
         */
        private boolean mSetInterfaceUp;

        private DataReadyState() {
            this.mOvnetAddrV4 = null;
            this.mOvnetAddrV6 = null;
            this.mCellIfname = "";
            this.mSetInterfaceUp = false;
            this.mCellIpv6List = new ArrayList<>();
        }

        /**
         * Sends an unsolicited failure only when a slot was requested, then returns to
         * ShareConfirmWaitState. A parse error is logged and the state stays.
         */
        private void DataReadyRecvMasterDataRelease(Message message) {
            VirtualDataSlave.this.logd("ShareConfirmRecvMasterDataRelease");
            try {
                RemoteDataShareReleaseReq parseFrom = RemoteDataShareReleaseReq.parseFrom(((DmtpMessageWrap) message.obj).data);
                VirtualDataSlave.this.logd("RemoteDataShareReleaseReq:" + parseFrom);
                if (VirtualDataSlave.isAnySlotRequested(VirtualDataSlave.this)) {
                    int slotId = parseFrom.getSlotId();
                    parseFrom.getReason();
                    VirtualDataSlave.unsoliDataCallChangeFail(VirtualDataSlave.this, slotId);
                }
                VirtualDataSlave.this.transitionTo(VirtualDataSlave.this.shareConfirmWaitState);
            } catch (Exception e) {
                e.printStackTrace();
                VirtualDataSlave.this.loge(EffectUtils.newBuilderWith("ShareConfirmRecvMasterDataRelease ").append(e.getMessage()).toString());
            }
        }

        /**
         * The code 0 reply goes after setCellNetworkInfo, so it follows the interface setup and
         * any data call response. A parse failure sends no reply.
         */
        private void DataReadyRecvMasterNetworkInfo(Message message) {
            try {
                DmtpMessageWrap dmtpMessageWrap = (DmtpMessageWrap) message.obj;
                MasterSlaveNetworkInfoUpdate parseFrom = MasterSlaveNetworkInfoUpdate.parseFrom(dmtpMessageWrap.data);
                VirtualDataSlave.this.logd("DataReadyRecvMasterNetworkInfo slot:" + parseFrom.getSlotId() + " value:" + (VirtualDataUtils.isVlogEnabled() ? parseFrom.toString() : "detail"));
                VirtualDataSlave.this.lastNetworkInfo = parseFrom;
                setCellNetworkInfo(parseFrom);
                MasterSlaveNetworkInfoResp build = MasterSlaveNetworkInfoResp.newBuilder().setCode(0).setSlotId(parseFrom.getSlotId()).build();
                VirtualDataSlave.this.dmtpClient.replyTo(dmtpMessageWrap, build.toByteArray());
            } catch (Exception e) {
                VirtualDataSlave.this.loge(EffectUtils.appendExceptionMessage(e, EffectUtils.newBuilderWith("recvMasterNetworkInfo failed! ")));
            }
        }

        /**
         * Applies network info saved in ShareConfirmWaitState; with none, setCellNetworkInfo only
         * logs.
         */
        private void checkSetupDataCallEnter() {
            VirtualDataSlave.this.logd(EffectUtils.newBuilderWith("checkSetupDataCallEnter networkInfo:").append(VirtualDataSlave.this.lastNetworkInfo != null).toString());
            setCellNetworkInfo(VirtualDataSlave.this.lastNetworkInfo);
        }

        /**
         * Refreshes the IPv6 address first. With no request pending it sends an unsolicited
         * success. A pending request for the same slot is answered, its timeout removed and the
         * request cleared. A request for another slot waits for later info or the 109 timeout. A
         * parse failure returns and keeps the request pending.
         */
        private void dataCallResponseAfterNetworkInfo(MasterSlaveNetworkInfoUpdate masterSlaveNetworkInfoUpdate) {
            VirtualDataSlave.this.logd(EffectUtils.newBuilderWith("dataCallResponseAfterNetworkInfo ").append(VirtualDataSlave.this.pendingSetupDataCall).toString());
            updateOvnetV6();
            DmtpMessageWrap dmtpMessageWrap = VirtualDataSlave.this.pendingSetupDataCall;
            if (dmtpMessageWrap == null) {
                VirtualDataSlave.unsoliDataCallChangeSucc(VirtualDataSlave.this, masterSlaveNetworkInfoUpdate, this.mOvnetAddrV4, this.mOvnetAddrV6);
                return;
            }
            int networkInfoSlotId;
            int requestSlotId;
            try {
                SlaveSetupDataCallRequest parseFrom = SlaveSetupDataCallRequest.parseFrom(dmtpMessageWrap.data);
                networkInfoSlotId = masterSlaveNetworkInfoUpdate.getSlotId();
                requestSlotId = parseFrom.getSlotId();
            } catch (Exception e) {
                VirtualDataSlave.this.logd("catch error " + e);
                return;
            }
            if (networkInfoSlotId != requestSlotId) {
                return;
            }
            DmtpMessageWrap pendingRequest = VirtualDataSlave.this.pendingSetupDataCall;
            try {
                VirtualDataSlave.this.processDataCallResponse(pendingRequest, SlaveSetupDataCallRequest.parseFrom(pendingRequest.data), this.mOvnetAddrV4, this.mOvnetAddrV6, masterSlaveNetworkInfoUpdate);
            } catch (Exception e) {
                VirtualDataSlave.this.loge(EffectUtils.newBuilderWith("processDataCallResponse failed!").append(e.getMessage()).toString());
            }
            // The timeout and pending request are cleared even if building the response failed, so
            // that request gets no later failure reply.
            VirtualDataSlave.removeDataCallTimeoutOnResponse(VirtualDataSlave.this);
            VirtualDataSlave.this.pendingSetupDataCall = null;
        }

        /**
         * Acks the request, tells the master, and leaves for ShareConfirmWaitState. That
         * transition runs this state's exit, which tears the interface down.
         */
        private void dataReadyRecvDeactivateDataCall(Message message) {
            VirtualDataSlave.processDeactivateDataCall(VirtualDataSlave.this, (DmtpMessageWrap) message.obj);
            VirtualDataSlave.this.dmtpClient.sendToMasterDeactivateDataCall();
            VirtualDataSlave.this.transitionTo(VirtualDataSlave.this.shareConfirmWaitState);
        }

        /**
         * Acts only when data calls are no longer allowed. It sends an unsolicited failure for
         * lastNetworkInfo's slot if any slot was requested, then returns to ShareConfirmWaitState.
         */
        private void dataReadyRecvRemoteConfigUpdate() {
            boolean dataCallEnabled = VirtualDataSlave.this.getDataCallEnabled();
            VirtualDataSlave.this.logd(new StringBuilder().append("dataReadyRecvRemoteConfigUpdate ").append(dataCallEnabled).append(",").append(VirtualDataSlave.isAnySlotRequested(VirtualDataSlave.this)).append(",").append(VirtualDataUtils.isVlogEnabled() ? VirtualDataSlave.this.lastNetworkInfo : Boolean.valueOf(VirtualDataSlave.this.lastNetworkInfo != null)).toString());
            if (!dataCallEnabled) {
                if (VirtualDataSlave.isAnySlotRequested(VirtualDataSlave.this)) {
                    MasterSlaveNetworkInfoUpdate masterSlaveNetworkInfoUpdate = VirtualDataSlave.this.lastNetworkInfo;
                    if (masterSlaveNetworkInfoUpdate != null) {
                        VirtualDataSlave.unsoliDataCallChangeFail(VirtualDataSlave.this, masterSlaveNetworkInfoUpdate.getSlotId());
                    }
                }
                VirtualDataSlave.this.transitionTo(VirtualDataSlave.this.shareConfirmWaitState);
            }
        }

        /**
         * Marks the slot first. With no network info yet, it stores the request, asks the master
         * and arms the 10000 ms timeout. With info for another slot, it stores the request and
         * arms the timeout without asking. With a match, it answers at once using the current
         * addresses.
         */
        private void dataReadyRecvSetupDataCall(Message message) {
            try {
                DmtpMessageWrap dmtpMessageWrap = (DmtpMessageWrap) message.obj;
                SlaveSetupDataCallRequest parseFrom = SlaveSetupDataCallRequest.parseFrom(dmtpMessageWrap.data);
                VirtualDataSlave.this.logd("recvSetupDataCall slot:" + parseFrom.getSlotId() + " serial:" + parseFrom.getSerial() + " acc:" + parseFrom.getAccessNetwork() + ", reason:" + parseFrom.getReason());
                int slotId = parseFrom.getSlotId();
                if (slotId >= 0 && slotId < 2) {
                    VirtualDataSlave.this.slotRequested[slotId] = true;
                }
                if (VirtualDataSlave.this.lastNetworkInfo == null) {
                    VirtualDataSlave.this.logd("dataReadyRecvSetupDataCall networkInfo is null, so save request");
                    VirtualDataSlave.this.pendingSetupDataCall = dmtpMessageWrap;
                    VirtualDataSlave.this.dmtpClient.sendToMasterSetupDataCall();
                    VirtualDataSlave.this.sendMessageDelayed(109, 10000L);
                    return;
                }
                MasterSlaveNetworkInfoUpdate masterSlaveNetworkInfoUpdate = VirtualDataSlave.this.lastNetworkInfo;
                if (masterSlaveNetworkInfoUpdate.getSlotId() != parseFrom.getSlotId()) {
                    VirtualDataSlave.this.logd("dataReadyRecvSetupDataCall networkInfo slot mismatch, waiting maybe update when dds switching");
                    VirtualDataSlave.this.pendingSetupDataCall = dmtpMessageWrap;
                    VirtualDataSlave.this.sendMessageDelayed(109, 10000L);
                    return;
                }
                updateOvnetV6();
                VirtualDataSlave.this.processDataCallResponse(dmtpMessageWrap, parseFrom, this.mOvnetAddrV4, this.mOvnetAddrV6, masterSlaveNetworkInfoUpdate);
            } catch (Exception e) {
                VirtualDataSlave.this.loge(EffectUtils.appendExceptionMessage(e, EffectUtils.newBuilderWith("recvSetupDataCall failed! ")));
            }
        }

        /**
         * Takes the first IPv4 address of dataLinkProperties and sets its last byte to -2, which
         * is 254 unsigned. If that fails, the original address is kept. Returns null when no
         * address is IPv4.
         */
        private LinkAddress getOvnetV4Addr() {
            Iterator<LinkAddress> it = VirtualDataSlave.this.dataLinkProperties.getLinkAddresses().iterator();
            while (true) {
                if (it.hasNext()) {
                    LinkAddress next = it.next();
                    if (next.isIpv4()) {
                        InetAddress address = next.getAddress();
                        try {
                            if (address instanceof Inet4Address) {
                                byte[] nextAddress = ((Inet4Address) InetAddress.getByAddress(address.getAddress())).getAddress();
                                nextAddress[3] = -2;
                                address = InetAddress.getByAddress(nextAddress);
                            }
                        } catch (Exception e) {
                            EffectUtils.logExceptionMessage(e, EffectUtils.newBuilderWith("getNextP2pIp "), "VirtualDataUtils");
                        }
                        return VirtualDataUtils.copyLinkAddressWithAddress(next, address);
                    }
                } else {
                    VirtualDataSlave.this.loge("getovnetv4 failed! no ipv4 addr");
                    return null;
                }
            }
        }

        /**
         * Chooses an IPv4 address for the local end on the data link's subnet by stepping the last
         * byte up from the link's own address. It skips 0, 255 (byte -1), its own address and the
         * master's channel address str. For example, with its own address at .254 and the peer at
         * .1, .255 and .0 are skipped, .1 is the peer, so .2 is used. Any exception gives null.
         */
        private LinkAddress getOvnetV4AddrByDoubleSide(LinkProperties linkProperties, String str) {
            try {
                Iterator<LinkAddress> it = linkProperties.getLinkAddresses().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        VirtualDataSlave.this.loge("cannot find ipv4 in data link");
                        return null;
                    }
                    LinkAddress next = it.next();
                    if (next.isIpv4()) {
                        InetAddress byName = InetAddress.getByName(str);
                        InetAddress address = next.getAddress();
                        byte[] address2 = address.getAddress();
                        InetAddress byAddress;
                        // pick the next host address that is neither reserved nor used by either side
                        do {
                            // Byte arithmetic wraps 127 to -128, which is 128 unsigned, and -1 to
                            // 0, so the search runs through every last-byte value.
                            address2[3]++;
                            byAddress = InetAddress.getByAddress(address2);
                        } while (address2[3] == 0 || address2[3] == -1 || byAddress.equals(address) || byAddress.equals(byName));
                        return VirtualDataUtils.copyLinkAddressWithAddress(next, byAddress);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                VirtualDataSlave.this.loge(EffectUtils.appendExceptionMessage(e, EffectUtils.newBuilderWith("getOvnetV4AddrByDoubleSide failed!")));
                return null;
            }
        }

        /**
         * Returns the first IPv4 address found on the named interface as a /32, or null when the
         * interface has none.
         */
        private LinkAddress getOvnetV4AddrByIface(String str) {
            ArrayList<InetAddress> arrayList;
            Pair<ArrayList<InetAddress>, ArrayList<InetAddress>> addressesByIface = VirtualDataUtils.getAddressesByIface(str);
            if (addressesByIface.first.size() != 0) {
                arrayList = addressesByIface.first;
            } else {
                arrayList = null;
            }
            if (arrayList == null) {
                VirtualDataSlave.this.loge("getovnetv4 failed! v4addrs is null");
                return null;
            }
            InetAddress inetAddress = null;
            Iterator<InetAddress> it = arrayList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                InetAddress next = it.next();
                if (next instanceof Inet4Address) {
                    inetAddress = next;
                    break;
                }
            }
            if (inetAddress != null) {
                VirtualDataSlave.this.logd("getOvnetV4AddrByIface get addr " + inetAddress);
                return new LinkAddress(inetAddress, 32);
            }
            VirtualDataSlave.this.loge("getovnetv4 failed! no ipv4 addr");
            return null;
        }

        /**
         * Prefers the first global preferred IPv6 address on the interface, as /64. If there is
         * none, it falls back to the first listed address as /64 even when that address is not
         * global. It returns null only when the list is empty or missing.
         */
        private LinkAddress getOvnetV6Addr(String str) {
            ArrayList<InetAddress> ipv6AddressesByIface = VirtualDataUtils.getIpv6AddressesByIface(str);
            if (ipv6AddressesByIface != null && ipv6AddressesByIface.size() != 0) {
                Iterator<InetAddress> it = ipv6AddressesByIface.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    InetAddress next = it.next();
                    if (next instanceof Inet6Address) {
                        LinkAddress linkAddress = new LinkAddress(next, 64);
                        if (linkAddress.isGlobalPreferred()) {
                            VirtualDataSlave.this.logd("getOvnetV6Addr get OK " + linkAddress);
                            return linkAddress;
                        }
                    }
                }
                VirtualDataSlave.this.loge("no global ipv6 address!");
                return new LinkAddress(ipv6AddressesByIface.get(0), 64);
            }
            VirtualDataSlave.this.loge(EffectUtils.concat("getOvnetV6Addr  failed! ", str));
            return null;
        }

        /**
         * Null info only logs, and a failed IPv4 choice returns with no data call response. If the
         * interface is already up, only the IPv6 address is refreshed. Otherwise it is brought up
         * only when no preferred slot is set (negative) or the preferred slot matches the info's
         * slot; a mismatch returns without a response.
         */
        private void setCellNetworkInfo(MasterSlaveNetworkInfoUpdate masterSlaveNetworkInfoUpdate) {
            if (masterSlaveNetworkInfoUpdate != null) {
                LinkAddress ovnetV4AddrByDoubleSide = getOvnetV4AddrByDoubleSide(VirtualDataSlave.this.dataLinkProperties, masterSlaveNetworkInfoUpdate.getDataChannelAddr());
                this.mOvnetAddrV4 = ovnetV4AddrByDoubleSide;
                if (ovnetV4AddrByDoubleSide == null) {
                    VirtualDataSlave.this.loge("get ovnet ipv4 failed!!!!!");
                    return;
                } else if (this.mSetInterfaceUp) {
                    VirtualDataSlave.this.logd("already set interface up!");
                    LinkAddress ovnetV6Addr = getOvnetV6Addr(this.mCellIfname);
                    this.mOvnetAddrV6 = ovnetV6Addr;
                    VirtualDataSlave.this.logd(EffectUtils.newBuilderWith("mOvnetAddrV6 get retry value! ").append(ovnetV6Addr).toString());
                } else {
                    int preferredSlot = VirtualDataSlave.this.getPreferredSlot();
                    if (preferredSlot < 0 || preferredSlot == masterSlaveNetworkInfoUpdate.getSlotId()) {
                        this.mSetInterfaceUp = true;
                        this.mCellIfname = EffectUtils.newBuilderWith("ovnet").append(masterSlaveNetworkInfoUpdate.getSlotId()).toString();
                        // Brings up ovnet followed by the slot number, using the chosen IPv4
                        // address.
                        NetworkCommand.getInstance().setInterfaceAddressUp(this.mCellIfname, this.mOvnetAddrV4);
                        // For protocol types 1 and 2 an IP client is started with the IPv4 address
                        // in both arguments, and message 26 starts IPv6 polling after 3000 ms.
                        // NoSuchMethodError is caught, so a missing platform method is only
                        // logged.
                        if (masterSlaveNetworkInfoUpdate.hasProtocolType() && (masterSlaveNetworkInfoUpdate.getProtocolType() == 2 || masterSlaveNetworkInfoUpdate.getProtocolType() == 1)) {
                            NetworkCommand networkCommand = NetworkCommand.getInstance();
                            String cellIfname = this.mCellIfname;
                            String ipv4Address = VirtualDataUtils.addressToString(this.mOvnetAddrV4.getAddress());
                            String ipv4Address2 = VirtualDataUtils.addressToString(this.mOvnetAddrV4.getAddress());
                            try {
                                networkCommand.networkManager.startIpClient(cellIfname, ipv4Address, ipv4Address2);
                            } catch (Exception | NoSuchMethodError e) {
                                VirtualDataUtils.logException("NetworkCommand", EffectUtils.newBuilderWithThreeStrings("startIpClient ", cellIfname, "  failed!").append(e.getMessage()).toString(), e);
                            }
                            VirtualDataSlave.this.sendMessageDelayed(26, 3000L);
                        }
                        // Binds the virtual interface to the data link's interface and to the
                        // master's channel addresses through reflection. "0" is passed when the
                        // info has no IPv6 channel address. The returned boolean is discarded and
                        // failures are logged.
                        NetworkCommand networkCommand2 = NetworkCommand.getInstance();
                        String cellIfname2 = this.mCellIfname;
                        String interfaceName = VirtualDataSlave.this.dataLinkProperties.getInterfaceName();
                        String dataChannelAddr = masterSlaveNetworkInfoUpdate.getDataChannelAddr();
                        String dataChannelAddrV6 = masterSlaveNetworkInfoUpdate.hasDataChannelAddrV6() ? masterSlaveNetworkInfoUpdate.getDataChannelAddrV6() : null;
                        try {
                            VirtualDataUtils.logDebug("NetworkCommand", "setVirtualDeviceBindInfo " + cellIfname2 + "," + interfaceName + "," + dataChannelAddr + "," + dataChannelAddrV6);
                            if (dataChannelAddrV6 == null) {
                                ((Boolean) ReflectUtils.invoke(networkCommand2.networkManager, "setVirtualDeviceBindInfo", new Class[]{String.class, String.class, String.class, String.class}, new Object[]{cellIfname2, interfaceName, dataChannelAddr, "0"})).booleanValue();
                            } else {
                                ((Boolean) ReflectUtils.invoke(networkCommand2.networkManager, "setVirtualDeviceBindInfo", new Class[]{String.class, String.class, String.class, String.class}, new Object[]{cellIfname2, interfaceName, dataChannelAddr, dataChannelAddrV6})).booleanValue();
                            }
                        } catch (Exception e) {
                            EffectUtils.logExceptionMessage(e, EffectUtils.newBuilderWith("setVirtualDeviceBindInfo exception: "), "NetworkCommand");
                        }
                        // Read right after setup, so the interface may not have a global IPv6
                        // address yet; updateOvnetV6 reads again whenever the stored one is not
                        // global preferred.
                        this.mOvnetAddrV6 = getOvnetV6Addr(this.mCellIfname);
                        VirtualDataSlave.this.logd(EffectUtils.newBuilderWith("mOvnetAddrV6 get value! ").append(this.mOvnetAddrV6).toString());
                    } else {
                        VirtualDataSlave.this.loge("setCellNetworkInfo: Invalid slot id in networkinfo! prefer slot id:" + preferredSlot);
                        return;
                    }
                }
                // Reached only after the IPv4 address was chosen and the slot check passed.
                dataCallResponseAfterNetworkInfo(masterSlaveNetworkInfoUpdate);
                return;
            }
            VirtualDataSlave.this.loge("networkInfo is null");
        }

        /**
         * Compares the interface's IPv6 list with mCellIpv6List. A changed count replaces the
         * cache, and with an equal count any address missing from the cache counts as a change. A
         * change sends the cache and the data link interface's MAC to the master as request 209.
         * Returns true only after a send with 3 or more cached addresses, which stops polling. For
         * example, a cache of 0 and 2 on the interface gives a cache of 2, a send and false; a
         * later read of 3 gives a cache of 3, a send and true.
         */
        private boolean updateIpv6Address() {
            ArrayList<InetAddress> ipv6AddressesByIface = VirtualDataUtils.getIpv6AddressesByIface(this.mCellIfname);
            int i = 0;
            int size = this.mCellIpv6List.size();
            if (ipv6AddressesByIface != null) {
                i = ipv6AddressesByIface.size();
            }
            boolean z = false;
            if (size != i) {
                this.mCellIpv6List.clear();
                // A count that drops to 0 empties the cache without sending anything.
                if (i != 0) {
                    this.mCellIpv6List.addAll(ipv6AddressesByIface);
                    z = true;
                }
            } else if (i != 0) {
                Iterator<InetAddress> it = ipv6AddressesByIface.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    } else if (!this.mCellIpv6List.contains(it.next())) {
                        z = true;
                        break;
                    }
                }
            }
            if (z) {
                final DmtpClientSlave dmtpClientSlave = VirtualDataSlave.this.dmtpClient;
                String interfaceName = VirtualDataSlave.this.dataLinkProperties.getInterfaceName();
                ArrayList<InetAddress> cellIpv6List = this.mCellIpv6List;
                try {
                    byte[] macAddress = VirtualDataUtils.getMacAddress(interfaceName);
                    VirtualDataUtils.logDebug(dmtpClientSlave.tag, "syncIpv6AddrToMaster update " + cellIpv6List + "," + Arrays.toString(macAddress));
                    SlaveMasterIpv6Sync build = SlaveMasterIpv6Sync.newBuilder().addAllIpv6(VirtualDataUtils.toAddressStrings(cellIpv6List)).setP2PMac(ByteString.copyFrom(macAddress)).build();
                    dmtpClientSlave.dmtpManager.sendRequest(209, build.toByteArray(), new SyncIpv6AddrCallback(dmtpClientSlave));
                } catch (Exception e) {
                    VirtualDataUtils.logException(dmtpClientSlave.tag, EffectUtils.newBuilderWith("syncIpv6AddrToMaster send msg failed ").append(e.getMessage()).toString(), e);
                }
                // With fewer than 3 addresses the method returns false even after sending, so
                // polling continues.
                if (this.mCellIpv6List.size() >= 3) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Keeps a global preferred IPv6 address. A null or non-global one is read again from
         * mCellIfname.
         */
        private void updateOvnetV6() {
            LinkAddress linkAddress = this.mOvnetAddrV6;
            if (linkAddress != null) {
                if (!linkAddress.isGlobalPreferred()) {
                    this.mOvnetAddrV6 = getOvnetV6Addr(this.mCellIfname);
                    return;
                }
                return;
            }
            this.mOvnetAddrV6 = getOvnetV6Addr(this.mCellIfname);
        }

        @Override // com.oplus.nas.data.virtualdata.base.ToggleState, com.android.internal.util.StateMachine.State
        public void enter() {
            super.enter();
            RequestSequence requestSequence;
            // The shared request sequence is created lazily under the class lock, and the
            // increment takes the same lock.
            synchronized (RequestSequence.class) {
                if (RequestSequence.sInstance == null) {
                    RequestSequence.sInstance = new RequestSequence();
                }
                requestSequence = RequestSequence.sInstance;
            }
            synchronized (RequestSequence.class) {
                // The counter wraps before reaching Integer.MAX_VALUE: MAX_VALUE - 1 increments to
                // MAX_VALUE, which is replaced by 1.
                if (++requestSequence.sequence >= Integer.MAX_VALUE) {
                    requestSequence.sequence = 1;
                }
            }
            final DmtpClientSlave dmtpClientSlave = VirtualDataSlave.this.dmtpClient;
            try {
                VirtualDataUtils.logDebug(dmtpClientSlave.tag, "sendToMasterNetworkInfoRequest");
                // Request 202 asks the master for fresh network info. The saved info below is
                // applied at once without waiting for it.
                dmtpClientSlave.dmtpManager.sendRequest(202, new byte[0], new NetworkInfoRequestCallback(dmtpClientSlave));
            } catch (Exception e) {
                e.printStackTrace();
                String tag = dmtpClientSlave.tag;
                EffectUtils.logExceptionMessage(e, EffectUtils.newBuilderWith("sendToMasterNetworkInfoRequest "), tag);
            }
            checkSetupDataCallEnter();
            // cellularDataAvailable picks the child state; otherwise message 3 later moves
            // DataReadyWaitState on.
            if (VirtualDataSlave.this.cellularDataAvailable) {
                VirtualDataSlave.this.transitionTo(VirtualDataSlave.this.dataShareState);
            } else {
                VirtualDataSlave.this.transitionTo(VirtualDataSlave.this.dataReadyWaitState);
            }
        }

        @Override // com.oplus.nas.data.virtualdata.base.ToggleState, com.android.internal.util.StateMachine.State
        public void exit() {
            this.mSetInterfaceUp = false;
            this.mCellIpv6List.clear();
            // Interface teardown runs only when an interface was named. It stops IPv6 polling and
            // the IP client, takes the interface down, clears the bind info and forgets the name.
            if (!TextUtils.isEmpty(this.mCellIfname)) {
                VirtualDataSlave.removeIpv6UpdateMessage(VirtualDataSlave.this);
                NetworkCommand networkCommand = NetworkCommand.getInstance();
                String cellIfname = this.mCellIfname;
                try {
                    networkCommand.networkManager.stopIpClient(cellIfname);
                } catch (Exception | NoSuchMethodError e) {
                    VirtualDataUtils.logException("NetworkCommand", EffectUtils.newBuilderWithThreeStrings("stopIpClient ", cellIfname, "  failed!").append(e.getMessage()).toString(), e);
                }
                NetworkCommand.getInstance().setInterfaceDown(this.mCellIfname);
                NetworkCommand networkCommand2 = NetworkCommand.getInstance();
                String cellIfname2 = this.mCellIfname;
                try {
                    VirtualDataUtils.logDebug("NetworkCommand", "clearVirtualDeviceBindInfo " + cellIfname2);
                    networkCommand2.networkManager.clearVirtualDeviceBindInfo(cellIfname2);
                } catch (Exception e) {
                    EffectUtils.logExceptionMessage(e, EffectUtils.newBuilderWith("setVirtualDeviceBindInfo exception: "), "NetworkCommand");
                }
                this.mCellIfname = "";
            }
            // Then comes an unsolicited failure for lastNetworkInfo's slot, followed by an address
            // reset and a channel release.
            MasterSlaveNetworkInfoUpdate masterSlaveNetworkInfoUpdate = VirtualDataSlave.this.lastNetworkInfo;
            if (masterSlaveNetworkInfoUpdate != null) {
                VirtualDataSlave.unsoliDataCallChangeFail(VirtualDataSlave.this, masterSlaveNetworkInfoUpdate.getSlotId());
                VirtualDataSlave.this.lastNetworkInfo = null;
            }
            this.mOvnetAddrV4 = null;
            this.mOvnetAddrV6 = null;
            VirtualDataSlave.this.mP2pEnabler.releaseChannel(true);
            super.exit();
        }

        @Override // com.oplus.nas.data.virtualdata.base.ToggleState, com.android.internal.util.StateMachine.State
        public boolean processMessage(Message message) {
            int i = message.what;
            if (i == 1) {
                if (!VirtualDataSlave.this.dataChannelConnected) {
                    VirtualDataSlave.this.disconnectReason = 14;
                    VdConfigUpdate buildCurrentConfig = VirtualDataSlave.this.buildCurrentConfig();
                    if (VirtualDataSlave.this.buildRequestFlags(false, buildCurrentConfig, VirtualDataSlave.this.lastConfig) == 0 && !buildCurrentConfig.cellDataEnabled && !buildCurrentConfig.wifiEnabled && !buildCurrentConfig.wifiConnected && buildCurrentConfig.screenOn) {
                        UserNotifierManager.getInstance().showDataDisconnectedNotification();
                    }
                    VirtualDataSlave.this.transitionTo(VirtualDataSlave.this.shareConfirmWaitState);
                }
            } else if (i != 15) {
                if (i != 26) {
                    if (i == 102) {
                        DataReadyRecvMasterNetworkInfo(message);
                    } else if (i != 103) {
                        switch (i) {
                            case 107:
                                DataReadyRecvMasterDataRelease(message);
                                break;
                            case 108:
                                dataReadyRecvDeactivateDataCall(message);
                                break;
                            case 109:
                                VirtualDataSlave.dataCallFailCause(VirtualDataSlave.this, 4356);
                                break;
                            default:
                                return false;
                        }
                    } else {
                        dataReadyRecvSetupDataCall(message);
                    }
                } else if (!updateIpv6Address()) {
                    // Polling repeats every 3000 ms until updateIpv6Address returns true or exit
                    // removes message 26.
                    VirtualDataSlave.this.sendMessageDelayed(26, 3000L);
                }
            } else {
                // Returns false afterward, so ShareConfirmState also refreshes reasons, flags and
                // the channel for the remote update.
                dataReadyRecvRemoteConfigUpdate();
                return false;
            }
            return true;
        }
    }
}

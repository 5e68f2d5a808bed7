package com.oplus.nas.data.virtualdata.master;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.android.internal.telephony.PhoneConstants;
import com.android.internal.telephony.TelephonyIntents;
import com.oplus.dmtp.client.DmtpMessageWrap;
import com.oplus.dmtp.client.DmtpResponseCallback;
import com.oplus.nas.data.virtualdata.base.DmtpClientBase;
import com.oplus.nas.data.virtualdata.base.ToggleState;
import com.oplus.nas.data.virtualdata.base.VirtualDataStateMachine;
import com.oplus.nas.data.virtualdata.comm.CellularNetworkMonitor;
import com.oplus.nas.data.virtualdata.comm.NetworkCommand;
import com.oplus.nas.data.virtualdata.comm.P2pConnecter;
import com.oplus.nas.data.virtualdata.comm.P2pDataChannel;
import com.oplus.nas.data.virtualdata.comm.UserNotifierManager;
import com.oplus.nas.data.virtualdata.comm.VdConfigUpdate;
import com.oplus.nas.data.virtualdata.comm.VirtualDataConfig;
import com.oplus.nas.data.virtualdata.comm.VirtualDataUtils;
import com.oplus.nas.data.virtualdata.comm.WifiStatusUtils;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * 代表控制端，核心业务逻辑
 * 1、切换网络转发
 * 2、和乙端交互开放网络
 */
public final class VirtualDataMaster extends VirtualDataStateMachine {
    public static final int DEFAULT_FLAG = 0;

    /**
     * Each state is created once and reused on every entry, so fields kept inside a state, such as
     * DataReadyState's interface names and DataShareState's wifi flag, survive between visits and
     * are reset only by that state's own enter or exit.
     */
    public final IdleState idleState = new IdleState();
    public final CtrlReadyState ctrlReadyState = new CtrlReadyState();
    public final CtrlReadyWaitState ctrlReadyWaitState = new CtrlReadyWaitState();
    public final ShareConfirmState shareConfirmState = new ShareConfirmState();
    public final ShareConfirmWaitState shareConfirmWaitState = new ShareConfirmWaitState();
    public final DataSetupState dataSetupState = new DataSetupState();
    public final DataSetupWaitState dataSetupWaitState = new DataSetupWaitState();
    public final DataReadyState dataReadyState = new DataReadyState();
    public final DataReadyWaitState dataReadyWaitState = new DataReadyWaitState();
    public final DataShareState dataShareState = new DataShareState();


    /**
     * Created in the constructor; startV6, stopV6 and the slave's IPv6 address sync read and
     * change its enabled flag and its forward lists.
     */
    public Ipv6TetheringMaster ipv6Forwarder;
    /**
     * Created in the constructor with this machine and registered for callbacks; the states send
     * their messages to the slave through it.
     */
    public DmtpClientMaster dmtpClient;


    /**
     * Set true on entering DataShareState and false on its exit or on message 7;
     * DataReadyState.enter reads it to go straight to DataShareState instead of
     * DataReadyWaitState.
     */
    public boolean dataShareActive = false;
    /**
     * Slot number taken from arg1 of the cellular-available message 3; it is sent with the share
     * confirm, the network info and the release request.
     */
    public int cellularSlot2 = 0;
    /**
     * Current usage value copied from the slave's usage update while sharing; the month and day
     * values go to fields not declared here.
     */
    public long currentDataUsage = 0;

    /**
     * Removes every queued message 212 from this machine's queue; case 212 calls it before
     * rescheduling so at most one retry stays queued.
     */
    public static void cancelPendingRetry(VirtualDataMaster instance) {
        instance.removeMessages(212);
    }


    /**
     * Also removes queued 212 messages; CtrlReadyState.exit calls it so the MAC retry loop stops
     * once the control session is left.
     */
    public static void  cancelPendingP2pRetry(VirtualDataMaster stateMachine) {
        stateMachine.removeMessages(212);
    }

    // Normal State : control channel not created
    // Transient State : when control channel is created
    public class IdleState extends ToggleState {
        private IdleState() {}

        @Override
        public void enter() {
            super.enter();

            // Checking the flag on entry moves on at once when the session is already available,
            // instead of waiting for a further message 2.
            if (dmtpSessionAvailable) {
                transitionTo(ctrlReadyState);
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case 2: {
                    // msg.obj carries session availability as a Boolean; an unavailable report is
                    // consumed with no change, since the machine is already idle.
                    boolean available = (Boolean) msg.obj;

                    if (available) {
                        transitionTo(ctrlReadyState);
                    }

                    break;
                }

                default: {
                    return false;
                }
            }

            return true;
        }


        @Override
        public void exit() {
            super.exit();
        }
    }

    /**
     * Root of the hierarchy and the initial state; its enter only redirects, and its
     * processMessage is the last handler for messages that the child states pass up.
     */
    public class DefaultState extends ToggleState {
        private DefaultState() {}

        @Override
        public void enter() {
            super.enter();

            // start() enters this state first; the session flag then picks the real starting
            // state.
            if (dmtpSessionAvailable) {
                transitionTo(ctrlReadyState);
            } else {
                transitionTo(idleState);
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                // cellular available
                case 3: {
                    // Only records the slot; outside ShareConfirmWaitState the cellular-available
                    // message causes no transition.
                    cellularSlot2 = msg.arg1;
                    break;
                }

                case 9:
                case 11:
                case 12:
                case 13:
                case 14:
                case 16: {
                    // Reached for these events only outside the CtrlReadyState subtree, which
                    // handles them itself; here the data allow flag is just rebuilt from the
                    // current config.
                    updateDataAllowFlag(buildCurrentConfig());
                    break;
                }

                // virtual comm event
                case 21: {
                    int flag = msg.arg1;

                    logd("EVENT_ID_VIRTUALCOMM_EVENT:" + flag);

                    // Outside the control session the disconnected notification is shown at once;
                    // CtrlReadyState instead stores the flag and shows it in its exit.
                    UserNotifierManager.getInstance().showTelephonyDisconnectedNotification(flag);

                    break;
                }

                default: {
                    return false;
                }
            }

            return true;
        }


        @Override
        public void exit() {
            super.exit();
        }
    }

    public class CtrlReadyState extends ToggleState {
        private CtrlReadyState() {}

        /**
         * Message 211 carries the remote P2P MAC as UTF-8 text, which is handed to P2pDataChannel;
         * a bad payload is only logged.
         */
        private void ctrlReadyRecvMasterP2pMacChange(Message msg) {
            try {
                byte[] response = ((DmtpMessageWrap) msg.obj).data;
                String mac = new String(response, StandardCharsets.UTF_8);

                logd("ctrlReadyRecvMasterP2pMacChange " + mac);

                P2pDataChannel.getInstance().setRemoteMac(mac);
            } catch (Exception e) {
                loge("ctrlReadyRecvMasterP2pMacChange err " + e);
            }
        }

        /**
         * Answers message 203 by sending the share confirm for the current slot, the same call
         * CtrlReadyWaitState.enter makes.
         */
        private void ctrlReadyRecvShareRequest() {
            logd("ctrlReadyRecvShareRequest");

            dmtpClient.sendDataShareConfirm(cellularSlot2);
        }

        @Override
        public void enter() {
            super.enter();

            // -1 means no disconnect flag is pending; case 21 overwrites it and exit shows a
            // notification only for a value above zero.
            pendingFlag = -1;
            desc = getRemoteModelName();

            // Opens the session by exchanging P2P MAC addresses and pushing config status, AP
            // state, primary slot, default data subscription and DDS switch state to the slave, in
            // that order, before the connected notification is shown.
            dmtpClient.requestP2pMacAddr();
            dmtpClient.sendP2pMacAddr(P2pConnecter.getInstance().fetchThisDeviceAddr());
            dmtpClient.sendConfigStatusUpdate();
            // The connection check started here is stopped in exit, so the two are paired across
            // one stay in this subtree.
            P2pDataChannel.getInstance().startCheckP2pConnected();

            if (WifiStatusUtils.getInstance().isWifiApEnabled()) {
                dmtpClient.sendWifiApEnabled();
            }
            
            int primarySlotId = CellularNetworkMonitor.getInstance().getPrimaryDataSlot();
            dmtpClient.updateNetworkPrimarySlot(primarySlotId);

            // The default data subscription is sent with its slot index; message 215 repeats the
            // same lookup later.
            int subId = SubscriptionManager.getDefaultDataSubscriptionId();
            int slotId = SubscriptionManager.getSlotIndex(subId);
            
            dmtpClient.updateDefaultDataSubId(slotId, subId);

            dmtpClient.updateSmartDdsSwitchToSlave(ddsSwitched);

            UserNotifierManager.getInstance().showTelephonyConnectedNotification(true, desc);
            VirtualDataConfig.getInstance().enableRadioModemShareFlag();

            // Enter moves on to CtrlReadyWaitState at once, so CtrlReadyState acts as the parent
            // that handles session-wide messages for the whole share subtree.
            transitionTo(ctrlReadyWaitState);
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case 9:
                case 12:
                case 13:
                case 14:
                case 16: {
                    // Config changes are forwarded to the slave and then used to rebuild the local
                    // data allow flag; message 15 below only rebuilds, without the send.
                    dmtpClient.sendConfigStatusUpdate();
                    updateDataAllowFlag(buildCurrentConfig());
                    break;
                }

                case 15: {
                    updateDataAllowFlag(buildCurrentConfig());
                    break;
                }

                // dmtp session event
                case 2: {
                    // A lost session drops back to idle; the transition runs the exit of each
                    // active state from the innermost out to this one, removing forwarding, the
                    // network request and notifications.
                    boolean available = (Boolean) msg.obj;

                    if (!available) {
                        transitionTo(idleState);
                    }

                    break;
                }

                case 11: {
                    dmtpClient.sendConfigStatusUpdate();
                    updateDataAllowFlag(buildCurrentConfig());

                    // msg.obj is the new AP state; only an enabled AP is announced to the slave,
                    // and disabling sends nothing beyond the config status update.
                    boolean apEnabled = (Boolean) msg.obj;

                    if (apEnabled) {
                        dmtpClient.sendWifiApEnabled();
                    }

                    break;
                }

                // virtual comm event
                case 21: {
                    int flag = msg.arg1;
                    // Stored instead of shown, so the disconnected notification appears when exit
                    // runs; a later event replaces an earlier one.
                    pendingFlag = flag;
                    logd("EVENT_ID_VIRTUALCOMM_EVENT:" + pendingFlag);
                    break;
                }

                case 203: {
                    ctrlReadyRecvShareRequest();
                    break;
                }

                case 211: {
                    ctrlReadyRecvMasterP2pMacChange(msg);
                    break;
                }

                // retry sending the local p2p mac until it is valid
                case 212: {
                    String mac = P2pConnecter.getInstance().getLocalDeviceAddr();

                    // Clearing queued retries first keeps a single pending 212; while
                    // isValidDeviceAddr rejects the local address, a new try is queued every 1000
                    // ms until it passes or exit cancels it.
                    cancelPendingRetry(VirtualDataMaster.this);

                    if (P2pConnecter.getInstance().isValidDeviceAddr(mac)) {
                        dmtpClient.sendP2pMacAddr(mac);
                    } else {
                        sendMessageDelayed(212, 1000L);
                    }

                    break;
                }

                case 24: {
                    // Message 24 carries a new local MAC as a String and forwards it without the
                    // validity check used by the retry.
                    String mac = (String) msg.obj;
                    dmtpClient.sendP2pMacAddr(mac);
                    break;
                }

                case 209: {
                    // 209 resends the stored ddsSwitched value, while 17 sends the Boolean carried
                    // in the message.
                    dmtpClient.updateSmartDdsSwitchToSlave(ddsSwitched);
                    break;
                }

                case 17: {
                    dmtpClient.updateSmartDdsSwitchToSlave((Boolean) msg.obj);
                    break;
                }

                case 214: {
                    // Primary slot and default data subscription are re-read when the message
                    // arrives, not taken from its payload.
                    int primarySlotId = CellularNetworkMonitor.getInstance().getPrimaryDataSlot();
                    dmtpClient.updateNetworkPrimarySlot(primarySlotId);
                    break;
                }
                
                case 215: {
                    int subId = SubscriptionManager.getDefaultDataSubscriptionId();
                    int slotId = SubscriptionManager.getSlotIndex(subId);
                    
                    dmtpClient.updateDefaultDataSubId(slotId, subId);
                    break;
                }

                default: {
                    return false;
                }
            }

            return true;
        }


        @Override
        public void exit() {
            // The connected notification is cancelled by its tag and id and the notifier's last
            // flag reset, so a later session starts from no notification state.
            UserNotifierManager notifierManager = UserNotifierManager.getInstance();
            notifierManager.notificationManager.cancel("share_data_notify_tag", 222);
            notifierManager.lastNotifyFlag = 0L;
            P2pDataChannel.getInstance().stopCheckP2pConnected();

            // Clearing lastConfig before the rebuild makes updateDataAllowFlag work from the
            // current config alone, with nothing left from the session.
            lastConfig = null;
            updateDataAllowFlag(buildCurrentConfig());

            // Shows the disconnect event stored by case 21 during the session; the -1 set on entry
            // means none arrived.
            if (pendingFlag > 0) {
                UserNotifierManager.getInstance().showTelephonyDisconnectedNotification(pendingFlag);
            }

            P2pDataChannel dataChannel = P2pDataChannel.getInstance();
            // Forgets the remote MAC by clearing its set flag and restoring the fixed default
            // address, until a message 211 in a later session sets it again.
            dataChannel.remoteMacSet = false;
            dataChannel.remoteMacAddress = "02:00:00:00:00:00";

            cancelPendingP2pRetry(VirtualDataMaster.this);

            super.exit();
        }
    }

    /**
     * Waits for the slave to allow the share; a confirm response with code 1 or a confirm update
     * with allow set moves on to ShareConfirmState, and anything else keeps waiting.
     */
    public class CtrlReadyWaitState extends ToggleState {
        private CtrlReadyWaitState() {}

        private void ctrlReadyWaitSlaveConfirmUpdate(Message msg) {
            try {
                byte[] buffer = ((DmtpMessageWrap) msg.obj).data;
                // The payload is a protobuf SlaveMasterShareConfirmUpdate; a parse failure is
                // caught and logged, leaving the state unchanged.
                OplusDataShareMsg.SlaveMasterShareConfirmUpdate rsp_msg = OplusDataShareMsg.SlaveMasterShareConfirmUpdate.parseFrom(buffer);

                logd("ctrlReadyWaitSlaveConfirmUpdate " + rsp_msg);

                if (rsp_msg.getAllow()) {
                    transitionTo(shareConfirmState);
                }
            } catch (Exception e) {
                e.printStackTrace();
                loge("OplusDataShareMsg.MasterSlaveShareConfirmRsp.parseFrom failed!" + e);
            }

        }

        private void ctrlReadyWaitSlaveConfirmRsp(Message msg) {
            // msg.obj is the Boolean request result and arg1 the code; only result true with code
            // 1 advances, any other pair is logged and the state stays.
            Boolean result = (Boolean) msg.obj;
            int code = msg.arg1;

            logd("EVENT_ID_RECV_SLAVE_CONFIRM_RSP: " + result + ", code:" + code);

            if (result) {
                if (code == 1) {
                    transitionTo(shareConfirmState);
                } else {
                    logd("not allowed!");
                }
            } else {
                logd("failed!");
            }

        }

        @Override
        public void enter() {
            super.enter();

            // Asks for the share confirm for cellularSlot2 as soon as the wait starts; the reply
            // arrives as message 201 or 206.
            dmtpClient.sendDataShareConfirm(cellularSlot2);
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case 201: {
                    ctrlReadyWaitSlaveConfirmRsp(msg);
                    break;
                }

                case 206: {
                    ctrlReadyWaitSlaveConfirmUpdate(msg);
                    break;
                }


                default: {
                    return false;
                }
            }
            return true;
        }


        @Override
        public void exit() {
            super.exit();
        }
    }

    /**
     * Holds the share once the slave allowed it: it owns the cellular network request driven by
     * slave messages 207 and 208 and releases it in exit, while its children handle setup,
     * forwarding and the active share.
     */
    public class ShareConfirmState extends ToggleState {
        private ShareConfirmState() {}

        private void confirmStateSlaveConfirmUpdate(Message msg) {
            try {
                byte[] buffer = ((DmtpMessageWrap) msg.obj).data;
                OplusDataShareMsg.SlaveMasterShareConfirmUpdate rsp_msg = OplusDataShareMsg.SlaveMasterShareConfirmUpdate.parseFrom(buffer);

                logd("ctrlReadyWaitSlaveConfirmUpdate " + rsp_msg);

                if (rsp_msg.getAllow()) {
                    // An allow update while already confirmed re-applies the share config; a
                    // disallowing update is ignored here.
                    updateDataShareConfig();
                }
            } catch (Exception e) {
                e.printStackTrace();
                loge("OplusDataShareMsg.MasterSlaveShareConfirmRsp.parseFrom failed!" + e);
            }

        }


        private void shareConfirmStatusUpdate(Message msg) {
            // Builds the current config and compares it with the machine-level lastConfig (this
            // local variable shadows that field) to get the flags for the disconnect notification.
            VdConfigUpdate lastConfig = buildCurrentConfig();
            int flag = buildRequestFlags(true, lastConfig, VirtualDataMaster.this.lastConfig);

            UserNotifierManager.getInstance().updateDataDisconnectNotification(true, desc, flag);

        }

        @Override
        public void enter() {
            super.enter();
            logd("mCellularDataState " + cellularDataAvailable);

            // The share config is applied before picking the next state: DataSetupState when
            // cellular data is available, otherwise ShareConfirmWaitState to wait for message 3.
            updateDataShareConfig();

            if (cellularDataAvailable) {
                transitionTo(dataSetupState);
            } else {
                transitionTo(shareConfirmWaitState);
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case 9:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16: {
                    shareConfirmStatusUpdate(msg);
                    // the parent states handle these messages as well
                    return false;
                }

                case 206: {
                    confirmStateSlaveConfirmUpdate(msg);
                    break;
                }

                case 207: {
                    logd("recv EVENT_ID_RECV_SLAVE_SETUP_DATA_CALL");

                    CellularNetworkMonitor monitor = CellularNetworkMonitor.getInstance();
                    try {
                        // The monitor flag blocks a second concurrent request; it is set only
                        // after requestNetwork returns, so a throwing request leaves it false and
                        // a later 207 can try again.
                        if (monitor.requestingNetwork) {
                            VirtualDataUtils.logDebug("CellularMonitor", "mDataCallSetup is already setup");
                            break;
                        }
                        // Asks for an internet-capable cellular network, with results delivered to
                        // the monitor's callback on the monitor's handler.
                        NetworkRequest request = new NetworkRequest.Builder()
                                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();
                        monitor.connectivityManager.requestNetwork(request, monitor.requestCallback, monitor.handler);
                        VirtualDataUtils.logDebug("CellularMonitor", "requestNetwork over");
                        monitor.requestingNetwork = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        VirtualDataUtils.logError("CellularMonitor", "requestNetwork failed!" + e);
                    }
                    break;
                }

                case 208: {

                    logd("EVENT_ID_RECV_SLAVE_DEACTIVATE_DATA_CALL");

                    // DataSetupState handles 208 the same way, so this handler is reached only
                    // while DataSetupState is not active.
                    CellularNetworkMonitor.getInstance().releaseNetwork();
                    break;
                }




                default: {
                    return false;
                }
            }

            return true;
        }


        @Override
        public void exit() {
            // Leaving the confirmed subtree for any reason releases the cellular network, so a
            // request made for the slave does not outlive the share.
            CellularNetworkMonitor.getInstance().releaseNetwork();
            super.exit();
        }
    }

    public class ShareConfirmWaitState extends ToggleState {
        private ShareConfirmWaitState() {}

        @Override
        public void enter() {
            super.enter();

            // Re-checking on entry moves on at once when cellular data is already available,
            // instead of waiting for a message 3 that has already been handled.
            if (cellularDataAvailable) {
                logd("already enter Cellular available");

                transitionTo(dataSetupState);
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case 3: {
                    logd("recv EVENT_ID_CELLULAR_AVAILABLE" + msg.arg1 + "," + msg.arg2 + ",");
                    // Records the slot from arg1 before setup so later network info and release
                    // messages use it; DefaultState's handler for 3 is not reached from here.
                    cellularSlot2 = msg.arg1;
                    transitionTo(dataSetupState);
                    break;
                }
                default: {
                    return false;
                }
            }

            return true;
        }


        @Override
        public void exit() {
            super.exit();
        }
    }

    /**
     * Parent for the phases that need the cellular network: it waits for the data channel in
     * DataSetupWaitState or goes to DataReadyState, and on cellular loss tells the slave and falls
     * back to ShareConfirmWaitState.
     */
    public class DataSetupState extends ToggleState {
        private DataSetupState() {}

        private void dataSetupCellularLost() {
            // Sends a RemoteDataShareReleaseReq with the current slot as request type 51; the
            // callback only logs the response code.
            DmtpClientBase client = dmtpClient;
            int slotId = cellularSlot2;
            DmtpResponseCallback callback = new DmtpResponseCallback() {
                @Override
                public void onResponse(int code, byte[] content) {
                    logd("sendRemoteReleaseDataShare rsp return " + code);
                }
            };

            // 4358: release reason sent to the slave
            VirtualDataUtils.logDebug(client.tag, "sendRemoteReleaseDataShare " + slotId + ",4358");
            boolean result;
            try {
                OplusDataShareMsg.RemoteDataShareReleaseReq request = OplusDataShareMsg.RemoteDataShareReleaseReq.newBuilder()
                        .setSlotId(slotId).setReason(4358).build();
                client.dmtpManager.sendRequest(51, request.toByteArray(), callback);
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                VirtualDataUtils.logError(client.tag, "sendRemoteReleaseDataShare failed!" + e);
                result = false;
            }

            logd("DataSetupCellularLost req return " + result);

            // Falls back whether or not the send threw; leaving DataSetupState runs the exits of
            // any active child first, so forwarding set up in DataReadyState is cleared.
            transitionTo(shareConfirmWaitState);
        }

        @Override
        public void enter() {
            super.enter();

            logd("mDataChannelState " + dataChannelConnected);

            // The data channel flag decides whether forwarding can start now or must wait for
            // message 1.
            if (dataChannelConnected) {
                transitionTo(dataReadyState);
            } else {
                transitionTo(dataSetupWaitState);
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                // Handled here as well as in ShareConfirmState, so a deactivate request while any
                // setup child is active stops at this level.
                case 208: {

                    logd("EVENT_ID_RECV_SLAVE_DEACTIVATE_DATA_CALL");

                    CellularNetworkMonitor.getInstance().releaseNetwork();
                    break;
                }

                // cellular lost
                case 4: {
                    dataSetupCellularLost();
                    break;
                }

                default: {
                    return false;
                }
            }

            return true;
        }


        @Override
        public void exit() {
            super.exit();
        }
    }

    /**
     * Waits for message 1 with a true result; a false result is consumed without a change.
     */
    public class DataSetupWaitState extends ToggleState {
        private DataSetupWaitState() {}

        @Override
        public void enter() {
            super.enter();
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    boolean result = (boolean) msg.obj;
                    if (result) {
                        transitionTo(dataReadyState);
                    }
                    break;
                }

                default: {
                    return false;
                }
            }

            return true;
        }

        @Override
        public void exit() {
            super.exit();
        }
    }

    /**
     * Sets up and maintains forwarding from the data channel interface to the cellular interface,
     * or to a stacked IPv4 link when one exists, and keeps the slave informed of the link details.
     */
    public class DataReadyState extends ToggleState {
        /**
         * Interface names used by the current forwarding rules; they stay null if enter returns
         * early and are cleared in exit after the rules are removed.
         */
        private String mCellularIface = null;
        private String mDataIface = null;
        private String mExtIface = null;
        private LinkProperties mStackLinkProperties = null;

        private DataReadyState() {}

        /**
         * Returns the first stacked link that reports an IPv4 address and lists an Inet4Address,
         * or null when there is none or iterating throws. E.g. a cellular link with one stacked
         * link holding an IPv4 address yields that link, whose interface becomes mExtIface.
         */
        private LinkProperties getXlatLinkProperties(LinkProperties cellular) {
            try {
                for (LinkProperties stacked : cellular.getStackedLinks()) {
                    if (stacked.hasIpv4Address()) {
                        String ifaceName = stacked.getInterfaceName();
                        logd("getXlatLinkInfo process iface " + ifaceName);

                        Iterator<InetAddress> iterator = stacked.getAddresses().iterator();
                        while (iterator.hasNext()) {
                            InetAddress inetAddress = iterator.next();
                            if (inetAddress instanceof Inet4Address) {
                                logd("get ipv4 addr " + inetAddress);
                                return stacked;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                loge("getXlatIface failed! " + e, e);
            }
            return null;
        }

        private void DataReadyRecvSlaveShareChange(Message msg) {
            try {
                byte[] response = ((DmtpMessageWrap) msg.obj).data;
                OplusDataShareMsg.SlaveMasterShareDataChange change_msg = OplusDataShareMsg.SlaveMasterShareDataChange.parseFrom(response);

                logd("DataReadyRecvSlaveShareChange " + change_msg);

                if (change_msg.getConnected()) {
                    transitionTo(dataShareState);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logd("DataReadyRecvSlaveShareChange exception:" + e);
            }
        }

        /**
         * Turns on IP forwarding, forwards and NATs dataIface to extIface, then starts IPv6
         * between dataIface and cellIface; IPv6 uses the cellular interface even when IPv4 goes
         * out through a stacked link.
         */
        private void setTrafficForward(String dataIface, String extIface, String cellIface) {
            NetworkCommand.getInstance().setIpForwardingEnabled(true);
            NetworkCommand.getInstance().startInterfaceForwarding(dataIface, extIface);
            NetworkCommand.getInstance().enableNat(dataIface, extIface);
            startV6(dataIface, cellIface);
        }

        /**
         * Undoes setTrafficForward in reverse, IPv6 first; the names that created the rules must
         * be passed to remove them.
         */
        private void clearTrafficForward(String dataIface, String extIface, String cellIface) {
            //先修改转发规则，再删除 napt 规则。
            stopV6(dataIface, cellIface);

            NetworkCommand.getInstance().stopInterfaceForwarding(dataIface, extIface);
            NetworkCommand.getInstance().disableNat(dataIface, extIface);
            NetworkCommand.getInstance().setIpForwardingEnabled(false);
        }

        private void startV6(String dataIface, String cellIface) {
            // IPv6 needs both the config flag and a global IPv6 address on the stored cellular
            // link properties; otherwise only a log line is written.
            if (!VirtualDataConfig.getInstance().mIsV6Support) {
                logd("v6 not support");
                return;
            }

            final LinkProperties redList_cellular_linkProperties = cellularLinkProperties;
            if (redList_cellular_linkProperties.hasGlobalIPv6Address()) {
                Ipv6TetheringMaster ipv6Forwarder = VirtualDataMaster.this.ipv6Forwarder;
                NetworkCommand command = NetworkCommand.getInstance();

                boolean result = false;
                try {
                    command.networkManager.startIpv6(dataIface, cellIface);
                    result = true;
                } catch (Exception | NoSuchMethodError e) {
                    VirtualDataUtils.logException("NetworkCommand", "startIpv6 " + dataIface + "," + cellIface + "  failed!" + e.getMessage(), e);
                }

                // Only after startIpv6 succeeds is the forwarder marked enabled and the upstream
                // forward attempted, using both interface indexes and the data interface's MAC.
                if (result) {
                    ipv6Forwarder.ipv6Enabled = true;

                    try {
                        NetworkInterface downNI = NetworkInterface.getByName(dataIface);
                        NetworkInterface upNI = NetworkInterface.getByName(cellIface);

                        // NetworkInterface.getByName returns null for an unknown name, so a
                        // missing interface ends in an exception that is caught and logged below.
                        int downIfindex = downNI.getIndex();
                        int upIfindex = upNI.getIndex();
                        byte[] downMacAddr = downNI.getHardwareAddress();

                        // A forward entry is keyed by its downstream and upstream index pair; an
                        // existing pair is logged instead of added twice, and a new entry is
                        // recorded only when TetheringCommand reports success.
                        boolean haveFwd = false;
                        for (Ipv6TetheringMaster.ForwardEntry entry : ipv6Forwarder.forwardEntries) {
                            if (entry.index == downIfindex && entry.slaveIndex == upIfindex) {
                                haveFwd = true;
                                break;
                            }
                        }
                        if (haveFwd) {
                            VirtualDataUtils.logError("TetheringMaster", "up forward rule is already added! " + dataIface + " ," + cellIface);
                        } else {
                            boolean fwdFlag = TetheringCommand.getInstance().startUpstreamIpv6Forwarding(downIfindex, upIfindex, downMacAddr);
                            if (fwdFlag) {
                                ipv6Forwarder.forwardEntries.add(new Ipv6TetheringMaster.ForwardEntry(downIfindex, upIfindex, downMacAddr));
                            }
                        }
                    } catch (Exception se) {
                        VirtualDataUtils.logException("TetheringMaster", "setDownForward failed!" + se.getMessage(), se);
                    }
                }
            } else {
                logd("cell has no ipv6 address!");
            }
        }

        private void stopV6(String dataIface, String cellIface) {
            Ipv6TetheringMaster ipv6Forwarder = VirtualDataMaster.this.ipv6Forwarder;

            // A disabled forwarder is only logged; the lists are still emptied and stopIpv6 still
            // called.
            if (!ipv6Forwarder.ipv6Enabled) {
                VirtualDataUtils.logError("TetheringMaster", "mEnableIpv6 is not enabled!");
            }

            // Both forward lists are handed element by element to the shared handlers and then
            // cleared, so the next startV6 begins with no recorded entries.
            ipv6Forwarder.ipv6Forwards.forEach(Ipv6ForwardRemover.INSTANCE);
            ipv6Forwarder.ipv6Forwards.clear();
            ipv6Forwarder.forwardEntries.forEach(Ipv6ForwardAdder.INSTANCE);
            ipv6Forwarder.forwardEntries.clear();

            NetworkCommand command = NetworkCommand.getInstance();
            try {
                command.networkManager.stopIpv6(dataIface, cellIface);
            } catch (Exception | NoSuchMethodError e) {
                VirtualDataUtils.logException("NetworkCommand", "stopIpv6 " + dataIface + "," + cellIface + "  failed!" + e.getMessage(), e);
            }
        }

        /**
         * Applies a new cellular LinkProperties from message 5 (the second of the Pair in
         * msg.obj): stores it, recomputes the outgoing interface, adjusts the forwarding rules and
         * resends the network info to the slave.
         */
        private void dataReadyRecvLinkChange(Message msg) {
            try {
                boolean result = true;
                boolean lastExtIface = false;
                int msgArg1 = msg.arg1;
                Pair msgObj = (Pair) msg.obj;

                logd("dataReadyRecvLinkChange " + msgArg1 + "," + msgObj.first + "," + VirtualDataUtils.linkPropertiesToString((LinkProperties) msgObj.second));

                LinkProperties cellular_linkProperties = (LinkProperties) msgObj.second;
                // True when forwarding was set up before this change, since the rules need both
                // names.
                lastExtIface = (mExtIface != null) && (mDataIface != null);

                mStackLinkProperties = getXlatLinkProperties(cellular_linkProperties);

                // Old names are saved before the fields change, because clearing must use the
                // names the rules were created with.
                String nowDevIface = mExtIface;

                String dataIface = mDataIface;
                String nowIface = mCellularIface;

                // 记录当前的 cellularLinkProperties
                cellularLinkProperties = cellular_linkProperties;

                // mDataIface is not touched here; only the cellular and outgoing names follow the
                // new link.
                mCellularIface = cellular_linkProperties.getInterfaceName();

                // 更新 iface info
                if (mStackLinkProperties != null) {
                    // result tells whether the new outgoing name is known and the data interface
                    // set, that is, whether rules can be set up now.
                    if (mStackLinkProperties.getInterfaceName() != null && mDataIface != null) {
                        result = true;
                    } else {
						result = false;
					}
                    mExtIface = mStackLinkProperties.getInterfaceName();
                } else {
                    if (cellular_linkProperties.getInterfaceName() != null && mDataIface != null) {
                        result = true;
                    } else {
						result = false;
					}
                    mExtIface = cellular_linkProperties.getInterfaceName();
                }

                // Both true rebuilds the rules only if the outgoing name changed; only result sets
                // up new rules; only lastExtIface removes the old ones; neither does nothing. E.g.
                // old mExtIface A and a new link without stacked IPv4 named B: A is cleared with
                // the old cellular name, then B set with the new one.
                if (lastExtIface && result) {
                    //更新
                    if (!mExtIface.equals(nowDevIface)) {
                        // Clearing uses the saved old names and setting the new fields; when the
                        // outgoing name is unchanged nothing is rebuilt, even if mCellularIface
                        // changed.
                        clearTrafficForward(dataIface, nowDevIface, nowIface);
                        setTrafficForward(dataIface, mExtIface, mCellularIface);
                    }
                } else if (result) {
                    // 新建
                    setTrafficForward(dataIface, mExtIface, mCellularIface);
                } else if (lastExtIface) {
                    // 清除
                    clearTrafficForward(dataIface, nowDevIface, nowIface);
                }

                logd("ext ipv4 iface change! " + nowDevIface + "->" + mExtIface + "," + mCellularIface);

                // The slave gets the new link details even when no rule changed, with the stacked
                // link, possibly null, included.
                dmtpClient.sendNetworkInfoToSlave(cellularSlot2, cellularLinkProperties, dataLinkProperties, mStackLinkProperties);
            } catch (Exception e) {
                e.printStackTrace();
                logd("dataReadyRecvLinkChange exception:" + e);
            }
        }

        private void processSlaveIpv6AddressSync(Message msg) {
            DmtpMessageWrap resp = (DmtpMessageWrap) msg.obj;

            try {
                // Passes the slave's IPv6 list and P2P MAC bytes to the forwarder with the current
                // data and cellular names; a parse or update failure is only logged.
                OplusDataShareMsg.SlaveMasterIpv6Sync parseFrom = OplusDataShareMsg.SlaveMasterIpv6Sync.parseFrom(resp.data);
                logd("processSlaveIpv6AddressSync " + parseFrom);
                ipv6Forwarder.updateSlaveIpv6(parseFrom.getIpv6List(), parseFrom.getP2PMac().toByteArray(), mDataIface, mCellularIface);
            } catch (Exception ex) {
                loge("processSlaveIpv6AddressSync failed!" + ex, ex);
            }
        }

        /**
         * Message 25 starts or stops IPv6 on the current names; startV6 still re-checks the config
         * flag and the cellular IPv6 address.
         */
        private void processV6SupportChange(boolean v6Support) {
            logd("processV6SupportChange " + v6Support);

            if (v6Support) {
                startV6(mDataIface, mCellularIface);
            } else {
                stopV6(mDataIface, mCellularIface);
            }
        }


        @Override
        public void enter() {
            super.enter();

            // Without both link properties enter returns before setting any name or transition, so
            // the machine stays in DataReadyState and its exit just logs.
            if (dataLinkProperties == null || cellularLinkProperties == null) {
                loge("mDataLinkProperties or mCellularLinkProperties is null " + VirtualDataUtils.linkPropertiesToString(cellularLinkProperties) + "," + VirtualDataUtils.linkPropertiesToString(dataLinkProperties));
                return;
            }

            mCellularIface = cellularLinkProperties.getInterfaceName();

            mDataIface = dataLinkProperties.getInterfaceName();


            // The stacked IPv4 link, when present, becomes the outgoing interface; otherwise the
            // cellular interface itself is used.
            mStackLinkProperties = getXlatLinkProperties(cellularLinkProperties);

            if (mStackLinkProperties != null) {
                mExtIface = mStackLinkProperties.getInterfaceName();
            } else {
                mExtIface = mCellularIface;
            }

            logd("mExtIface is " + mExtIface);

            setTrafficForward(mDataIface, mExtIface, mCellularIface);

            // The slave is told the cellular, data and stacked link details once forwarding is in
            // place.
            dmtpClient.sendNetworkInfoToSlave(cellularSlot2, cellularLinkProperties, dataLinkProperties, mStackLinkProperties);

            // dataShareActive lets the machine go straight to DataShareState instead of asking the
            // slave again through DataReadyWaitState.
            if (dataShareActive) {
                transitionTo(dataShareState);
            } else {
                transitionTo(dataReadyWaitState);
            }

        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {

                // data setup update
                case 1: {
                    boolean result = (boolean) msg.obj;
                    if (!result) {
                        // When the data channel drops, flags are computed between current and
                        // stored configs; the notification is shown only with no flag, a stored
                        // config, airplane mode, cellular data and wifi all off, and the screen
                        // on.
                        VdConfigUpdate currentConfig = buildCurrentConfig();
                        int flag = buildRequestFlags(true, currentConfig, lastConfig);

                        if (flag == 0) {
                            VdConfigUpdate config = lastConfig;
                            if ((config != null) && !config.airPlaneEnabled && !config.cellDataEnabled && !config.wifiConnected && config.screenOn) {
                                UserNotifierManager.getInstance().showDataDisconnectedNotification();
                            }
                        }

                        // Moving to the sibling DataSetupWaitState runs this state's exit, so the
                        // forwarding rules are removed until the channel comes back.
                        transitionTo(dataSetupWaitState);
                    }
                    break;
                }

                // cellular link properties update
                case 5: {
                    dataReadyRecvLinkChange(msg);
                    break;
                }

                case 202: {
                    logd("recv network info resp " + msg.arg1);
                    break;
                }

                case 204: {
                    logd("recv EVENT_ID_RECV_SLAVE_NETWORK_INFO_REQ");
                    // Answers the slave's network info request with the details currently held,
                    // including the stacked link found on entry or at the last link change.
                    dmtpClient.sendNetworkInfoToSlave(cellularSlot2, cellularLinkProperties, dataLinkProperties, mStackLinkProperties);
                    break;
                }

                case 205: {
                    // A change message from the slave moves to DataShareState only when it reports
                    // connected.
                    DataReadyRecvSlaveShareChange(msg);
                    break;
                }

                case 213: {
                    processSlaveIpv6AddressSync(msg);
                    break;
                }


                // ipv6 support change
                case 25: {
                    processV6SupportChange((Boolean) msg.obj);
                    break;
                }

                default: {
                    return false;
                }
            }

            return true;
        }


        @Override
        public void exit() {
            logd("exit: iface info:" + mCellularIface + "," + mDataIface + "," + mExtIface);

            // Rules are removed only when all three names are known; after an early return in
            // enter, or a link change that already cleared the rules, a name is null and only an
            // error is logged.
            if (mCellularIface != null && mDataIface != null && mExtIface != null) {
                //clear
                clearTrafficForward(mDataIface, mExtIface, mCellularIface);

                mCellularIface = null;
                mDataIface = null;
                mExtIface = null;
            } else {
                loge("DataReadyState exit interface is null");
            }

            super.exit();
        }
    }

    /**
     * Asks the slave to confirm that sharing is connected and waits for message 6 to enter
     * DataShareState; DataReadyState stays active above it, so forwarding stays in place.
     */
    public class DataReadyWaitState extends ToggleState {
        private DataReadyWaitState() {}

        @Override
        public void enter() {
            super.enter();

            final DmtpClientMaster client = dmtpClient;
            try {
                VirtualDataUtils.logDebug(client.tag, "sendToSlaveConfirmShareConnected ");
                // Sends request 108 with an empty payload; a throw is logged and the state keeps
                // waiting.
                client.dmtpManager.sendRequest(108, new byte[0], new DmtpClientMaster$8(client));
            } catch (Exception e) {
                e.printStackTrace();
                VirtualDataUtils.logError(client.tag, "sendToSlaveConfirmShareConnected " + e);
            }

        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case 6: {
                    transitionTo(dataShareState);
                    break;
                }

                default: {
                    return false;
                }
            }

            return true;
        }

        @Override
        public void exit() {
            super.exit();
        }
    }

    /**
     * The active share: follows lastConfig.wifiConnected to decide whether usage notifications are
     * shown, and leaves for DataReadyWaitState when the slave reports disconnection or message 7
     * arrives.
     */
    public class DataShareState extends ToggleState {
        /**
         * Last seen value of lastConfig.wifiConnected, used to detect edges on message 15 and to
         * block usage updates while it is true.
         */
        private boolean mLastSlaveWifiConnected = false;

        private DataShareState() {}

        private void DataShareRecvSlaveShareChange(Message msg) {
            try {
                byte[] response = ((DmtpMessageWrap) msg.obj).data;
                OplusDataShareMsg.SlaveMasterShareDataChange change_msg = OplusDataShareMsg.SlaveMasterShareDataChange.parseFrom(response);

                logd("DataReadyRecvSlaveShareChange " + change_msg);

                if (!change_msg.getConnected()) {
                    transitionTo(dataReadyWaitState);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logd("DataShareRecvSlaveShareChange " + e);
            }
        }

        private void ctrlReadyRecvDataUsageUpdate(Message msg) {
            try {
                byte[] response = ((DmtpMessageWrap) msg.obj).data;
                // The monthly, daily and current usage from the protobuf update are stored on the
                // machine, then the usage notification shows the daily and monthly values.
                OplusDataShareMsg.SlaveMasterDataUsageUpdate dataUsage = OplusDataShareMsg.SlaveMasterDataUsageUpdate.parseFrom(response);

                logd("ctrlReadyRecvDataUsageUpdate " + dataUsage);

                VirtualDataMaster.this.dataUsage = dataUsage.getDataUsageMonth();
                dailyDataUsage = dataUsage.getDataUsageDay();
                currentDataUsage = dataUsage.getDataUsageCur();

                UserNotifierManager.getInstance().showDataUsageNotification(true, desc, dailyDataUsage, VirtualDataMaster.this.dataUsage);
            } catch (Exception e) {
                loge("ctrlReadyRecvDataUsageUpdate failed!" + e);
            }

        }

        @Override
        public void enter() {
            super.enter();
            dataShareActive = true;
            // Takes a snapshot of lastConfig on entry, so lastConfig has to be non-null when this
            // state is entered.
            mLastSlaveWifiConnected = lastConfig.wifiConnected;
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {

                case 15: {
                    logd("recv EVENT_ID_REMOTE_CONFIG_STATUS_UPDATE " + mLastSlaveWifiConnected + "," + lastConfig.wifiConnected);

                    // Acts on edges only: true to false shows the usage notification with the
                    // stored totals, false to true cancels it; an unchanged value does nothing.
                    if (mLastSlaveWifiConnected && (!lastConfig.wifiConnected)) {
                        mLastSlaveWifiConnected = false;
                        UserNotifierManager.getInstance().showDataUsageNotification(true, desc, dailyDataUsage, dataUsage);
                    } else if ((!mLastSlaveWifiConnected) && lastConfig.wifiConnected) {
                        mLastSlaveWifiConnected = true;
                        UserNotifierManager.getInstance().cancelDataUsageNotification();
                    }

                    // the parent states handle this message as well
                    return false;
                }

                case 210: {
                    // Usage updates are ignored while wifi was last reported connected, so no
                    // usage notification appears then.
                    if (!mLastSlaveWifiConnected) {
                        ctrlReadyRecvDataUsageUpdate(msg);
                    }
                    break;
                }

                case 205: {
                    DataShareRecvSlaveShareChange(msg);
                    break;
                }

                case 7: {
                    // The move to DataReadyWaitState leaves DataReadyState active, so forwarding
                    // stays while the share is inactive.
                    dataShareActive = false;
                    transitionTo(dataReadyWaitState);
                    break;
                }

                default: {
                    return false;
                }
            }

            return true;
        }


        @Override
        public void exit() {
            // Recomputes the data allow flag now that the share is inactive and removes any usage
            // notification.
            dataShareActive = false;
            updateDataAllowFlag(buildCurrentConfig());
            UserNotifierManager.getInstance().cancelDataUsageNotification();
            super.exit();
        }
    }

    /**
     * Work is posted to the machine's handler so it runs in order with state messages; SIM card
     * state broadcasts, though registered, match neither branch and are only logged.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getHandler().post(()->{
                try {
                    logd("onReceive " + intent.getAction());
                    if (TelephonyManager.ACTION_SIM_APPLICATION_STATE_CHANGED.equals(intent.getAction())) {
                        Bundle extras = intent.getExtras();
                        if (extras != null) {
                            // Missing extras fall back to SIM_STATE_UNKNOWN and phone id -1; only
                            // a known phone id is forwarded to the slave.
                            int lastSimStatus = extras.getInt(TelephonyManager.EXTRA_SIM_STATE, TelephonyManager.SIM_STATE_UNKNOWN);
                            int phoneId = extras.getInt(PhoneConstants.PHONE_KEY,-1);
                            logd("ACTION_SIM_APPLICATION_STATE_CHANGED " + phoneId + "," + lastSimStatus);
                            if(phoneId != -1){
                                dmtpClient.updateSimAppStateToSlave(phoneId,lastSimStatus);
                            }
                        } else {
                            logd("extras is null!");
                        }
                    } else if(TelephonyIntents.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED.equals(intent.getAction())){
                        // An invalid subscription id is ignored; otherwise its phone id and the id
                        // are sent to the slave.
                        int subId = intent.getIntExtra(PhoneConstants.SUBSCRIPTION_KEY, SubscriptionManager.INVALID_SUBSCRIPTION_ID);
                        if (subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                            int phoneId = SubscriptionManager.getPhoneId(subId);
                            dmtpClient.updateDefaultDataSubId(phoneId,subId);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
               
            });
        }
    };

    /**
     * Field initialisers run after super(...) returns, so getHandler() is called once the
     * superclass is built; the change handler re-reads the primary slot from
     * CellularNetworkMonitor instead of reading the URI.
     */
    private ContentObserver observer = new ContentObserver(getHandler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            int primarySlotId = CellularNetworkMonitor.getInstance().getPrimaryDataSlot();
            logd("OPLUS_MULTI_SIM_NETWORK_PRIMARY_SLOT change " + primarySlotId);
            dmtpClient.updateNetworkPrimarySlot(primarySlotId);
        }
    };

    public VirtualDataMaster(Context context, Looper looper) {
        super("VirtualDataMaster", context, looper);
        // Kept local because no state transitions to it; it serves only as root and initial state.
        DefaultState defaultState = new DefaultState();

        isPad = true;
        log("VirtualDataMaster start");

        // The forwarder and dmtp client are created before receivers and states, so callbacks and
        // later state entries can use them.
        ipv6Forwarder = new Ipv6TetheringMaster(looper);
        dmtpClient = new DmtpClientMaster(context, looper, this);
        registerCallbacks(dmtpClient);

        IntentFilter intent = new IntentFilter();
        intent.addAction(TelephonyManager.ACTION_SIM_CARD_STATE_CHANGED);
        intent.addAction(TelephonyManager.ACTION_SIM_APPLICATION_STATE_CHANGED);
        intent.addAction(TelephonyIntents.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED);
        context.registerReceiver(mReceiver, intent, null, getHandler());

        // Watches only this exact settings URI, with descendants off, and notifies the observer on
        // the machine's handler.
        context.getContentResolver().registerContentObserver(Settings.Global.getUriFor(
                "oplus_customize_multi_sim_network_primary_slot"), false, observer);
        
        // DefaultState holds IdleState and CtrlReadyState; below that each level holds a wait
        // child and the next level, down to DataShareState under DataReadyState. A message a child
        // does not handle climbs this chain.
        addState(defaultState);
        addState(idleState, defaultState);
        addState(ctrlReadyState, defaultState);
        addState(ctrlReadyWaitState, ctrlReadyState);
        addState(shareConfirmState, ctrlReadyState);
        addState(shareConfirmWaitState, shareConfirmState);
        addState(dataSetupState, shareConfirmState);
        addState(dataSetupWaitState, dataSetupState);
        addState(dataReadyState, dataSetupState);
        addState(dataReadyWaitState, dataReadyState);
        addState(dataShareState, dataReadyState);
        // States are added before start(); start() then enters DefaultState, whose enter picks
        // IdleState or CtrlReadyState.
        setInitialState(defaultState);
        setDbg(true);
        start();
    }
}

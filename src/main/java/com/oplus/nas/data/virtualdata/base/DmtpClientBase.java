/*
 * Base for DMTP clients owned by a VirtualDataStateMachine. The constructor builds a handler on
 * the given looper and registers dmtpMessageCb with the DmtpClientManager singleton, and every
 * incoming event is re-posted onto that handler. Session availability fans out to the callbacks
 * set. Message 52 is handled here: the peer's config status is parsed and forwarded to the owner,
 * and the local status is sent back as the reply. Other message ids go to the subclass's
 * dispatchMessage. The send methods issue requests 52, 53 and 54 through the manager and report
 * only whether issuing the request threw.
 */
package com.oplus.nas.data.virtualdata.base;

import util.EffectUtils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.oplus.dmtp.client.DmtpMessageWrap;
import com.oplus.dmtp.client.DmtpResponseCallback;
import com.oplus.nas.data.virtualdata.comm.AirplaneModeMonitor;
import com.oplus.nas.data.virtualdata.comm.CellularNetworkMonitor;
import com.oplus.nas.data.virtualdata.comm.DmtpClientManager;
import com.oplus.nas.data.virtualdata.comm.ScreenStateMonitor;
import com.oplus.nas.data.virtualdata.comm.VdConfigUpdate;
import com.oplus.nas.data.virtualdata.comm.VirtualDataUtils;
import com.oplus.nas.data.virtualdata.comm.VirtualDataConfig;
import com.oplus.nas.data.virtualdata.comm.WifiStatusUtils;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.RemoteConfigStatusUpdate;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import actions.ConnectRunnable;

public abstract class DmtpClientBase {

    public Context context;
    public DmtpClientManager dmtpManager;
    public Handler handler;
    public VirtualDataStateMachine owner;
    /**
     * getClass runs on the concrete object, so the tag is the subclass's simple name.
     */
    public String tag = getClass().getSimpleName();

    /**
     * Listener for changes in control channel availability; the default body is empty, so
     * implementers override only what they use.
     */
    public interface IDmtpClientCb {
        default public void ctrlChannelChange(boolean available) {

        }
    };
    /**
     * Dispatch iterates this set while holding its monitor.
     */
    public final HashSet<IDmtpClientCb> callbacks = new HashSet<IDmtpClientCb>();

    public DmtpClientManager.DmtpMessageListener dmtpMessageCb = new DmtpClientManager.DmtpMessageListener() {

        @Override
        public void onSessionAvailable(boolean available) {
            VirtualDataUtils.logDebug(tag, "onSessionAvailable " + available);
            // Posted so callbacks run on this client's looper, not on the thread that delivered
            // the DMTP event.
            handler.post(() -> {
                synchronized (callbacks) {
                    for (IDmtpClientCb cb : callbacks) {
                        cb.ctrlChannelChange(available);
                    }
                }
            });
        }

        @Override
        public void onReceive(final DmtpMessageWrap wrapper) {
            handler.post(() -> {
                VirtualDataUtils.logDebug(tag, "onReceive:" + wrapper);
                // Message 52 is handled in the base class so every subclass answers config status
                // exchanges the same way; all other ids are delegated.
                switch (wrapper.msgId) {
                // remote config status update
                case 52: {
                    try {
                        VirtualDataUtils.logDebug(tag, "recvRemoteConfigStatusUpdate " + wrapper);
                        // Parsing comes first, so the owner learns the peer's state before the
                        // reply goes out. parseConfigStatus catches its own errors, so a bad
                        // payload still gets a reply, which is empty if buildConfigStatus fails.
                        parseConfigStatus(wrapper.data);
                        byte[] rsp = buildConfigStatus();
                        replyTo(wrapper, rsp);
                    } catch (Exception e) {
                        e.printStackTrace();
                        EffectUtils.logExceptionMessage(e, new StringBuilder("recvRemoteConfigStatusUpdate "), tag);
                    }
                    break;
                }
                default: {
                    dispatchMessage(wrapper);
                    break;
                }
                }
            });
        }
    };

    /**
     * The listener is registered at the end of construction, so messages can arrive from then on;
     * they are queued on handler until its looper runs them.
     */
    public DmtpClientBase(Context context, Looper looper, VirtualDataStateMachine owner) {
        this.context = context;
        this.owner = owner;
        handler = new Handler(looper);
        dmtpManager = DmtpClientManager.getInstance();
        dmtpManager.registerListener(dmtpMessageCb);
    }

    public abstract void dispatchMessage(DmtpMessageWrap wrapper);

    /**
     * Snapshots the local state from the monitor singletons into a RemoteConfigStatusUpdate. The
     * same bytes serve both replies and outgoing updates. Any exception yields an empty array,
     * which callers still send.
     */
    public final byte[] buildConfigStatus() {
        try {
            boolean airplaneModeOn = AirplaneModeMonitor.getInstance().mAirplaneModeOn;
            boolean wifiConfigOn = WifiStatusUtils.getInstance().isWifiEnabled();
            boolean wifiApConfigOn = WifiStatusUtils.getInstance().isWifiApEnabled();
            boolean wifiNetworkOn = WifiStatusUtils.getInstance().networkAvailable;
            boolean dataConfigOn = CellularNetworkMonitor.getInstance().dataEnabled;
            boolean dataSharing = VirtualDataConfig.getInstance().mDataSharedEnableConfig;
            boolean screenOn = ScreenStateMonitor.getInstance().screenOn;
            VirtualDataUtils.logDebug(tag, "genConfigStatusBytes start " + airplaneModeOn + "," + wifiConfigOn + ","
                    + wifiApConfigOn + "," + wifiNetworkOn + "," + dataConfigOn
                    + "," + dataSharing + "," + screenOn);

            return RemoteConfigStatusUpdate.newBuilder().setAirplaneEnabled(airplaneModeOn)
                    .setWifiEnabled(wifiConfigOn).setWifiApEnabled(wifiApConfigOn)
                    .setWifiConnected(wifiNetworkOn).setDataEnabled(dataConfigOn).setShareEnabled(dataSharing)
                    .setScreenOn(screenOn).build().toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            VirtualDataUtils.logError(tag, "genConfigStatusBytes failed!");
            return new byte[0];
        }
    }

    /**
     * Inverse of buildConfigStatus: the peer's bytes become a VdConfigUpdate, which is posted to
     * the owner's handler inside a ConnectRunnable so the state machine handles it on its own
     * thread. Bytes that fail to parse are logged and nothing is posted.
     */
    public final void parseConfigStatus(byte[] data) {
        try {
            RemoteConfigStatusUpdate update = RemoteConfigStatusUpdate.parseFrom(data);
            VirtualDataUtils.logDebug(tag, "parseConfigStatusRsp " + update);

            VdConfigUpdate config = new VdConfigUpdate();
            config.airPlaneEnabled = update.getAirplaneEnabled();
            config.wifiEnabled = update.getWifiEnabled();
            config.wifiApEnabled = update.getWifiApEnabled();
            config.wifiConnected = update.getWifiConnected();
            config.cellDataEnabled = update.getDataEnabled();
            config.dataShareEnabled = update.getShareEnabled();
            // screen is treated as on when the peer does not report it
            config.screenOn = (!update.hasScreenOn()) || update.getScreenOn();

            owner.handler.post(new ConnectRunnable(owner, config, 3));
        } catch (Exception e) {
            e.printStackTrace();
            EffectUtils.logExceptionMessage(e, new StringBuilder("parseConfigStatusRsp "), tag);
        }
    }

    /**
     * Sends the local status as request 52; the peer's response carries its own status and is
     * parsed like an incoming update. True only means the request was issued without throwing, not
     * that the peer answered.
     */
    public final boolean sendConfigStatusUpdate() {
        try {
            byte[] data = buildConfigStatus();
            VirtualDataUtils.logDebug(tag, "sendRemoteConfigStatusUpdate " + data.length);
            dmtpManager.sendRequest(52,
                                    data,
                                    new DmtpResponseCallback() {
                    @Override
                    public void onResponse(int status, byte[] response) {
                        VirtualDataUtils.logDebug(tag, "sendRemoteConfigStatusUpdate rsp");
                        // Response handling moves onto handler, the same thread onReceive uses.
                        handler.post(() -> {
                            VirtualDataUtils.logDebug(tag, "sendRemoteConfigStatusUpdate rsp return " + status + ","
                                    + response.length);
                            parseConfigStatus(response);
                        });
                    }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            EffectUtils.logExceptionMessage(e, new StringBuilder("sendRemoteConfigStatusUpdate failed!"), tag);
            return false;
        }
    }

    /**
     * The address string is sent as UTF-8 bytes in request 53; the response's status is only
     * logged. A null address throws inside the try and returns false.
     */
    public final boolean sendP2pMacAddr(String p2pMacAddr) {
        try {
            byte[] macAddrBytes = p2pMacAddr.getBytes(StandardCharsets.UTF_8);
            VirtualDataUtils.logDebug(tag, "sendRemoteP2pMacAddr " + macAddrBytes.length);
            dmtpManager.sendRequest(53, macAddrBytes, new DmtpResponseCallback() {
                @Override
                public void onResponse(int status, byte[] response) {
                    EffectUtils.logConcatenated("sendRemoteP2pMacAddr rsp :", status, tag);
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            EffectUtils.logExceptionMessage(e, new StringBuilder("sendRemoteP2pMacAddr failed!"), tag);
            return false;
        }
    }

    public final boolean requestP2pMacAddr() {
        VirtualDataUtils.logDebug(tag, "sendRemoteGetP2pMacAddrReq ");
        try {
            // Request 54 carries an empty payload; only the response status is logged, and its
            // payload is not read here.
            dmtpManager.sendRequest(54, new byte[0], new DmtpResponseCallback() {
                @Override
                public void onResponse(int status, byte[] response) {
                    EffectUtils.logConcatenated("sendRemoteP2pMacAddr rsp :", status, tag);
                }
            });
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sends rsp as the response paired with req directly through the manager's dmtpClient.
     */
    public final void replyTo(DmtpMessageWrap req, byte[] rsp) {
        VirtualDataUtils.logDebug(tag, "sendResponse " + req + "," + rsp.length);
        dmtpManager.dmtpClient.sendResponse(req, rsp);
    }

}

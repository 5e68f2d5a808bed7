package com.oplus.nas.data.virtualdata.slave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.OplusTelephonyManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import app.virtualdata.VirtualDataService;

import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.dmtp.client.DmtpClient;
import com.oplus.nas.data.virtualdata.comm.CellularNetworkMonitor;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.MasterSlaveShareConfirmReq;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.MasterSlaveShareConfirmRsp;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.SlaveMasterShareConfirmUpdate;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.SlaveSetupDataCallRequest;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.SlaveSetupDataCallResponse;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareRecord.DataShareRecord;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareRecord.DisconnectReason;
import com.oplus.virtualcomm.IVirtualCommService;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

import vendor.oplus.hardware.communicationcenter.CommCenterService;
import vendor.oplus.hardware.communicationcenter.DmtpMessage;
import vendor.oplus.hardware.communicationcenter.IDmtpClient;
import vendor.oplus.hardware.communicationcenter.IDmtpService;
import vendor.oplus.hardware.communicationcenter.TransportStats;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = VirtualDataSlaveTest.WifiP2pHost.class)
public class VirtualDataSlaveTest {
    final Application app = RuntimeEnvironment.getApplication();
    final List<DmtpMessage> toMaster = new CopyOnWriteArrayList<>();
    CommCenterService master;
    int masterSession;

    /** The host's Wi-Fi P2P service: no P2P group, and this device's P2P address. */
    @Implements(WifiP2pManager.class)
    public static class WifiP2pHost extends ShadowWifiP2pManager {
        @Implementation
        protected void requestNetworkInfo(WifiP2pManager.Channel c, WifiP2pManager.NetworkInfoListener listener) {
            listener.onNetworkInfoAvailable(null);
        }

        @Implementation
        protected void requestDeviceInfo(WifiP2pManager.Channel c, WifiP2pManager.DeviceInfoListener listener) {
            WifiP2pDevice device = new WifiP2pDevice();
            device.deviceAddress = "02:00:00:00:aa:01";
            listener.onDeviceInfoAvailable(device);
        }
    }

    @After
    public void tearDown() {
        for (CommCenterService c : new CommCenterService[] {master, CommCenterService.sInstance}) {
            if (c != null) {
                c.close();
            }
        }
        System.clearProperty("nas.dmtp.role");
        OplusFeatureConfigManager.setFeatures("");
    }

    void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(cond.getAsBoolean());
    }

    boolean sent(int msgType, int msgId) {
        return toMaster.stream().anyMatch(m -> m.msgType == msgType && m.msgId == msgId);
    }

    DmtpMessage fromMaster(int msgId, byte[] data) {
        DmtpMessage msg = new DmtpMessage();
        msg.msgType = 2;
        msg.msgId = msgId;
        msg.data = data;
        msg.reply = master.sendMessage(masterSession, msg, 0);
        return msg;
    }

    /** Starts the slave copy (device type 2) as the service does, linked to a recording master copy. */
    VirtualDataSlave bootSlave() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        OplusFeatureConfigManager.setFeatures("oplus.software.radio.virtualmodem_support");
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setDataEnabled(true);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
        System.setProperty("nas.dmtp.role", "slave");
        System.setProperty("nas.dmtp.port", String.valueOf(port));
        CommCenterService.sInstance = null;
        ReflectionHelpers.setStaticField(DmtpClient.class, "sDefault", null);
        master = new CommCenterService(true, port, "Phone").start();
        master.connect("master", new IDmtpClient.Stub() {
            public void onChannelAvailableChanged(boolean available) {}
            public void onFocusAudioDeviceChanged(int deviceType) {}
            public void onPowerSaveModeChanged(boolean p, boolean f) {}
            public void onLocalTopicBusinessChanged(byte[] b) {}
            public void onRemoteTopicBusinessChanged(byte[] b) {}
            public void onTransporStatsChanged(TransportStats s) {}
            public void onVirtualCommCapabilityChanged(boolean[] c) {}
            public void receiveMessage(int sessionId, DmtpMessage msg) {
                toMaster.add(msg);
            }
            public void sentToNetwork(byte[] data) {}
        });
        masterSession = master.openSession(1, 1, "virtualcomm", "datashred", false, 0);
        ShadowServiceManager.addBinderService(IDmtpService.DESCRIPTOR + "/default", IDmtpService.class,
                CommCenterService.fromSettings());
        ShadowServiceManager.addBinderService("IVirtualComm", IVirtualCommService.class, new IVirtualCommService.Stub() { });
        VirtualDataService.getInstance().start(app, Looper.getMainLooper());
        waitFor(() -> VirtualDataService.getInstance().initialized);
        return (VirtualDataSlave) VirtualDataService.getInstance().dataService;
    }

    /**
     * Control link up: the slave asks the master for its MAC and slots and requests sharing; a
     * master confirm arriving before consent waits for the user's tap, then is allowed. The RIL's
     * setup request outside sharing fails with 4354. Link down: back to Idle, share_available 0.
     */
    @Test
    public void controlLinkConsentAndLinkDown() throws Exception {
        VirtualDataSlave slave = bootSlave();
        for (int id : new int[] {54, 53, 52, 210, 211, 207, 201}) {
            final int msgId = id;
            waitFor(() -> sent(2, msgId));
        }
        assertEquals("CtrlReadyWaitState", slave.getCurrentState().getName());
        // the virtual-modem RIL asks for a data call before sharing is set up
        CommCenterService own = CommCenterService.sInstance;
        int serial = own.inject("virtualcomm", "datashred", 2, 302,
                SlaveSetupDataCallRequest.newBuilder().setSlotId(0).setSerial(7).build().toByteArray());
        waitFor(() -> own.localSent.stream().anyMatch(m -> m.msgType == 3 && m.msgId == serial));
        DmtpMessage rilReply = own.localSent.stream().filter(m -> m.msgType == 3 && m.msgId == serial).findFirst().get();
        SlaveSetupDataCallResponse rsp = SlaveSetupDataCallResponse.parseFrom(rilReply.data);
        assertEquals(4354, rsp.getCause());
        assertEquals(7, rsp.getSerial());

        CellularNetworkMonitor.getInstance().anySimActive = true;
        DmtpMessage confirm = fromMaster(101, MasterSlaveShareConfirmReq.newBuilder().setSlotId(0).build().toByteArray());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(nm).getNotification("share_data_confirm_notify_tag", 222) != null);
        assertFalse(sent(3, confirm.reply));
        Intent tap = new Intent("intent_action_confirm_button").putExtra("confirm", true);
        app.sendBroadcast(tap);
        waitFor(() -> sent(3, confirm.reply) && sent(2, 204));
        DmtpMessage allow = toMaster.stream().filter(m -> m.msgType == 3 && m.msgId == confirm.reply).findFirst().get();
        assertTrue(MasterSlaveShareConfirmRsp.parseFrom(allow.data).getAllow());
        DmtpMessage update = toMaster.stream().filter(m -> m.msgId == 204).findFirst().get();
        assertTrue(SlaveMasterShareConfirmUpdate.parseFrom(update.data).getAllow());
        assertEquals("true", Settings.System.getString(app.getContentResolver(), "oplus.radio.data.slave_channel_available"));
        waitFor(() -> shadowOf(nm).getNotification("share_data_confirm_notify_tag", 222) == null);

        master.close();
        waitFor(() -> "IdleState".equals(slave.getCurrentState().getName()));
        assertEquals(2, slave.disconnectReason);
        assertEquals(null, slave.lastConfig);
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "oplus.radio.data.share_available", -1));
        assertEquals("false", Settings.System.getString(app.getContentResolver(), "oplus.radio.data.slave_channel_available"));
    }
}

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
import android.os.Handler;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import com.google.protobuf.ByteString;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.SlaveMasterIpv6Sync;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Set;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import android.os.SystemClock;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareRecord.ConnectKpi;
import com.oplus.dmtp.client.DmtpMessageWrap;
import android.net.LinkAddress;
import android.net.INetworkStatsService;
import android.net.LinkProperties;
import android.net.TrafficStats;
import com.oplus.nas.data.virtualdata.comm.VdConfigUpdate;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.SlaveDeactivateDataCallRequest;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.SlaveMasterDataUsageUpdate;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.SlaveMasterShareDataChange;
import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.util.TimeZone;
import org.robolectric.shadows.ShadowNetwork;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.MasterSlaveSimStatusUpdate;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.MasterSlaveSmartDdsUpdate;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.MasterSlavePrimarySlotUpdate;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.RemoteDataShareReleaseReq;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.MasterSlaveNetworkInfoUpdate;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.RemoteConfigStatusUpdate;
import netd.NetworkManagementDaemon;
import com.oplus.network.IOplusNetworkManagementService;
import android.os.INetworkManagementService;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.NetworkInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.OplusTelephonyManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import app.virtualdata.VirtualDataService;

import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.dmtp.client.DmtpClient;
import com.oplus.nas.data.virtualdata.WifiP2pHost;
import com.oplus.nas.data.virtualdata.comm.AirplaneModeMonitor;
import com.oplus.nas.data.virtualdata.comm.CellularNetworkMonitor;
import com.oplus.nas.data.virtualdata.comm.DmtpClientManager;
import com.oplus.nas.data.virtualdata.comm.LocalChangeMonitor;
import com.oplus.nas.data.virtualdata.comm.NetworkCommand;
import com.oplus.nas.data.virtualdata.comm.P2pConnecter;
import com.oplus.nas.data.virtualdata.comm.P2pDataChannel;
import com.oplus.nas.data.virtualdata.comm.ScreenStateMonitor;
import com.oplus.nas.data.virtualdata.comm.UserNotifierManager;
import com.oplus.nas.data.virtualdata.comm.VirtualDataConfig;
import com.oplus.nas.data.virtualdata.comm.WifiStatusUtils;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.MasterSlaveShareConfirmReq;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.MasterSlaveShareConfirmRsp;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.SlaveMasterShareConfirmUpdate;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.SlaveSetupDataCallRequest;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.SlaveSetupDataCallResponse;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareRecord.DataShareRecord;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareRecord.DisconnectReason;
import com.oplus.virtualcomm.IVirtualCommService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import vendor.oplus.hardware.communicationcenter.CommCenterService;
import vendor.oplus.hardware.communicationcenter.DmtpMessage;
import vendor.oplus.hardware.communicationcenter.RecordingDmtpClient;
import vendor.oplus.hardware.communicationcenter.IDmtpService;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = WifiP2pHost.class)
public class VirtualDataSlaveTest {
    final Application app = RuntimeEnvironment.getApplication();
    final RecordingDmtpClient masterClient = new RecordingDmtpClient();
    final List<DmtpMessage> toMaster = masterClient.received;
    CommCenterService master;
    int masterSession;

    @Before
    public void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[] {VirtualDataService.class, DmtpClientManager.class, ShareConfigSlave.class,
                P2pEnablerSlave.class, DataShareRecorder.class, UserNotifierManager.class, ScreenStateMonitor.class,
                CellularNetworkMonitor.class, WifiStatusUtils.class, VirtualDataConfig.class, P2pDataChannel.class,
                P2pConnecter.class, NetworkCommand.class, AirplaneModeMonitor.class, LocalChangeMonitor.class,
                OplusTelephonyManager.class, DmtpClient.class, CommCenterService.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    @After
    public void tearDown() throws InterruptedException {
        VirtualDataService service = VirtualDataService.instance;
        if (service != null && service.workerThread != null) {
            service.workerThread.quit();
            service.workerThread.join(2000);
        }
        for (CommCenterService c : new CommCenterService[] {master, CommCenterService.sInstance}) {
            if (c != null) {
                c.close();
            }
        }
        System.clearProperty("nas.dmtp.role");
        OplusFeatureConfigManager.setFeatures("");
    }

    void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 1500 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(cond.getAsBoolean());
    }

    boolean sent(int msgType, int msgId) {
        return toMaster.stream().anyMatch(m -> m.msgType == msgType && m.msgId == msgId);
    }

    /** The slave's requests to the master with this id, oldest first. */
    List<DmtpMessage> requests(int msgId) {
        return toMaster.stream().filter(m -> m.msgType == 2 && m.msgId == msgId).collect(Collectors.toList());
    }

    /** The virtual-modem RIL asks for a data call (302); returns the serial the answer carries. */
    int setupDataCall(int slot, int serial) {
        return CommCenterService.sInstance.inject("virtualcomm", "datashred", 2, 302,
                SlaveSetupDataCallRequest.newBuilder().setSlotId(slot).setSerial(serial).build().toByteArray());
    }

    /** The RIL deactivates the data call of this slot (304); returns the serial the answer carries. */
    int deactivateDataCall(int slot) {
        return CommCenterService.sInstance.inject("virtualcomm", "datashred", 2, 304,
                SlaveDeactivateDataCallRequest.newBuilder().setSlotId(slot).build().toByteArray());
    }

    /** Whether the slave answered the RIL's request with this serial. */
    boolean answered(int serial) {
        return CommCenterService.sInstance.localSent.stream().anyMatch(m -> m.msgType == 3 && m.msgId == serial);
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
        master = new CommCenterService(true, port, "Phone").start();
        master.connect("master", masterClient);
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
        Settings.System.putString(app.getContentResolver(), "oplus.radio.data.slave_share_data_usage", "2000-01-01,7000");
        VirtualDataSlave slave = bootSlave();
        assertEquals(0, slave.dailyDataUsage); // another day's saved usage is not restored
        for (int id : new int[] {54, 53, 52, 210, 211, 207, 201}) {
            final int msgId = id;
            waitFor(() -> sent(2, msgId));
        }
        assertEquals("CtrlReadyWaitState", slave.getCurrentState().getName());
        // the virtual-modem RIL asks for a data call before sharing is set up
        int serial = setupDataCall(0, 7);
        SlaveSetupDataCallResponse rsp = answer(serial);
        assertEquals(4354, rsp.getCause());
        assertEquals(7, rsp.getSerial());

        CellularNetworkMonitor.getInstance().anySimActive = true;
        // "no more remind" refuses the master at once
        Settings.System.putString(app.getContentResolver(), "oplus.radio.data.slave_data_disremind_enable", "true");
        DmtpMessage refused = fromMaster(101, MasterSlaveShareConfirmReq.newBuilder().setSlotId(0).build().toByteArray());
        waitFor(() -> sent(3, refused.reply));
        assertFalse(MasterSlaveShareConfirmRsp.parseFrom(toMaster.stream()
                .filter(m -> m.msgType == 3 && m.msgId == refused.reply).findFirst().get().data).getAllow());
        Settings.System.putString(app.getContentResolver(), "oplus.radio.data.slave_data_disremind_enable", "false");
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

    /**
     * Stats: on DATE_CHANGED the recorder broadcasts its events and stats as one record and clears
     * them, averaging the delay of successful connects and counting each stat's reason; a
     * channel-lost stat takes the specific reason found later. A stat without a reason is sent
     * uncounted, and the lists are cleared.
     */
    @Test
    public void recorderUploadsOnDateChangeAndSendsStatsWithoutReason() throws Exception {
        DataShareRecorder recorder = DataShareRecorder.getInstance();
        recorder.mContext = app;
        recorder.handler = new Handler(Looper.getMainLooper());
        for (long[] event : new long[][] {{300, 0}, {501, 1}, {200, 15}}) {
            recorder.currentEvent = new DataShareRecorder.ConnectEvent();
            recorder.currentEvent.startTime = SystemClock.elapsedRealtime() - event[0];
            recorder.connectEventStop((int) event[1]);
        }
        for (int reason : new int[] {2, 14, 15}) {
            recorder.connectStatsList.add(new DataShareRecorder.ConnectStats(10, 5, 0, 0, reason));
        }
        recorder.pendingStats = new DataShareRecorder.ConnectStats(1000, 5, 300, 200, 14);
        recorder.updateDataChannelLostReason(8);
        recorder.addConnectStats();
        new RecorderReceiver(recorder).onReceive(app, new Intent("android.intent.action.DATE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.oplus.virtualcomm_stats", sent.get(0).getAction());
        DataShareRecord record = DataShareRecord.parseFrom(sent.get(0).getBundleExtra("data").getByteArray("data"));
        assertEquals(DisconnectReason.DATA_DISCONNECT_REASON_SUCC, record.getConnectEvent(0).getReason());
        assertEquals(DisconnectReason.DATA_DISCONNECT_REASON_PAD_WIFI_CLOSE, record.getConnectStats(3).getReason());
        ConnectKpi kpi = record.getConnectKpi();
        assertEquals(List.of(3, 2, 400L), List.of(kpi.getConnectTotalCount(), kpi.getConnectSuccCount(), kpi.getAvgConnectDelay()));
        assertEquals(List.of(1, 1, 1, 1), List.of(kpi.getCtrlLostCount(), kpi.getDataChannelLostCount(),
                kpi.getP2PChannelPreempted(), kpi.getPadWifiCloseCount()));
        assertEquals(500, record.getConnectKpi().getRxBytes() + record.getConnectKpi().getTxBytes());
        assertTrue(recorder.connectEventList.isEmpty() && recorder.connectStatsList.isEmpty());

        recorder.connectStatsList.add(new DataShareRecorder.ConnectStats(1, 1, 1, 1, 0));
        DataShareRecorder.uploadRecords(recorder);
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
        assertTrue(recorder.connectStatsList.isEmpty());
    }

    /**
     * P2P enabler: enabling asks the platform and retries every 5 s and on screen-on while wanted;
     * a plain release waits 5 s (and is skipped if enabling is wanted again), a forced one is at once.
     */
    @Test
    public void p2pEnablerRetriesAndReleases() {
        OplusTelephonyManager tm = OplusTelephonyManager.getInstance(app);
        P2pDataChannel.getInstance().init(app, Looper.getMainLooper());
        ScreenStateMonitor.getInstance().start(app, Looper.getMainLooper());
        P2pEnablerSlave enabler = P2pEnablerSlave.getInstance();
        enabler.init(app, Looper.getMainLooper());
        shadowOf(Looper.getMainLooper()).idle();
        tm.calls.clear();
        enabler.mEnableAction = true;
        assertTrue(enabler.enableP2p());
        enabler.mHandler.sendEmptyMessageDelayed(2, 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10100));
        assertEquals(3, tm.calls.size());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, tm.calls.size());
        assertTrue(tm.calls.stream().allMatch("enableWifiP2PByVirtualcomm true"::equals));

        enabler.releaseChannel(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(4, tm.calls.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("enableWifiP2PByVirtualcomm false", tm.calls.get(4));
        enabler.releaseChannel(false);
        enabler.mEnableAction = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(5, tm.calls.size());
        enabler.releaseChannel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, tm.calls.size());
    }

    NetworkManagementDaemon netd;
    final List<String> bound = new CopyOnWriteArrayList<>();

    /**
     * Both sides share-ready with slot 0 requested (serial 1): the slave asks the platform for P2P,
     * the host's P2P group comes up on the given interface, and the slave enters
     * DataReady and asks the master for its network info (202).
     */
    VirtualDataSlave bringUpDataChannel(String p2pIface) throws Exception {
        netd = new NetworkManagementDaemon();
        ShadowServiceManager.addBinderService("network_management", INetworkManagementService.class,
                netd.binder.queryLocalInterface("android.os.INetworkManagementService"));
        ShadowServiceManager.addBinderService("oplusnetworkmanagement", IOplusNetworkManagementService.class,
                new IOplusNetworkManagementService.Stub() {
                    public void startIpClient(String iface, String v4, String gw) {
                        bound.add("startIpClient " + iface);
                        ip("-6", "addr", "add", "2001:db8:1::2/64", "dev", iface, "nodad");
                    }
                    public void stopIpClient(String iface) { bound.add("stopIpClient " + iface); }
                    public boolean setVirtualDeviceBindInfo(String a, String b, String c, String d) {
                        return bound.add("bind " + a + "," + b + "," + c + "," + d);
                    }
                    public void clearVirtualDeviceBindInfo(String iface) { bound.add("clear " + iface); }
                    public void startIpv6(String down, String up) { }
                    public void stopIpv6(String down, String up) { }
                });
        VirtualDataSlave slave = bootSlave();
        waitFor(() -> sent(2, 201));
        CellularNetworkMonitor.getInstance().anySimActive = true;
        setupDataCall(0, 1);
        fromMaster(52, RemoteConfigStatusUpdate.newBuilder().setWifiEnabled(true).setDataEnabled(true)
                .setShareEnabled(true).setScreenOn(true).build().toByteArray());
        waitFor(() -> sent(2, 204) && master.p2pUp);

        // the host's Wi-Fi P2P brings the group up
        WifiP2pGroup group = new WifiP2pGroup();
        group.setInterface(p2pIface);
        WifiP2pDevice owner = new WifiP2pDevice();
        owner.deviceName = "Phone";
        group.setOwner(owner);
        shadowOf(app.getSystemService(WifiP2pManager.class)).setGroupInfo(P2pConnecter.getInstance().wifiP2pChannel, group);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra("networkInfo", info).putExtra("p2pGroupInfo", group));
        // the connecter checks the link 200 ms after the broadcast, on the paused clock
        waitFor(() -> P2pConnecter.getInstance().groupConnected);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor(() -> sent(2, 202));
        return slave;
    }

    /**
     * Data call: once the channel is up, the RIL's setup request is answered from the master's
     * network info for the preferred slot with ovnet0 at the next free host of the P2P subnet. The
     * master's release sends the RIL an empty list and tears ovnet0 down.
     */
    @Test
    public void dataCallOverP2pChannel() throws Exception {
        VirtualDataSlave slave = bringUpDataChannel("lo");
        CommCenterService own = CommCenterService.sInstance;
        int serial = setupDataCall(0, 2);
        waitFor(() -> sent(2, 205));
        // network info for a slot other than the preferred one (the default data SIM's) is ignored
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
        MasterSlaveNetworkInfoUpdate info = MasterSlaveNetworkInfoUpdate.newBuilder().setSlotId(1).setCid(5)
                .setCellularMtu(1500).setDataChannelMtu(1400).setProtocolType(0).setDataChannelAddr("127.0.0.2").build();
        DmtpMessage otherSlot = fromMaster(102, info.toByteArray());
        waitFor(() -> sent(3, otherSlot.reply));
        fromMaster(102, info.toBuilder().setSlotId(0).build().toByteArray());
        SlaveSetupDataCallResponse rsp = answer(serial);
        assertEquals(0, rsp.getCause());
        assertEquals(List.of("127.0.0.3"), rsp.getAddressesList());
        assertEquals(1400, rsp.getMtuv4());
        assertTrue(netd.calls.stream().anyMatch(c -> c.startsWith("setInterfaceConfig ovnet0")));
        assertFalse(netd.calls.stream().anyMatch(c -> c.startsWith("setInterfaceConfig ovnet1")));
        assertEquals(List.of("bind ovnet0,lo,127.0.0.2,0"), bound);

        int lists = (int) own.localSent.stream().filter(m -> m.msgId == 20005).count();
        fromMaster(51, RemoteDataShareReleaseReq.newBuilder().setSlotId(0).build().toByteArray());
        waitFor(() -> bound.contains("clear ovnet0"));
        waitFor(() -> own.localSent.stream().filter(m -> m.msgId == 20005).count() > lists);
        assertTrue(netd.calls.contains("setInterfaceDown ovnet0"));
        assertEquals("ShareConfirmWaitState", slave.getCurrentState().getName());
    }

    /** The slave's answer to the RIL's request with this serial. */
    SlaveSetupDataCallResponse answer(int serial) throws Exception {
        waitFor(() -> answered(serial));
        return SlaveSetupDataCallResponse.parseFrom(CommCenterService.sInstance.localSent.stream()
                .filter(m -> m.msgType == 3 && m.msgId == serial).findFirst().get().data);
    }

    /**
     * An answer carries the v4 address for protocol type 0, the v6 one for type 1 and both for
     * type 2, there the v6 one only when it is global; both MTUs are the smaller of the cellular
     * and channel MTU. Without any address nothing is answered.
     */
    @Test
    public void dataCallAnswerByProtocolType() throws Exception {
        VirtualDataSlave slave = bootSlave();
        LinkAddress v4 = new LinkAddress("192.168.49.3/32");
        LinkAddress global = new LinkAddress("2001:db8::3/64");
        String v6 = global.getAddress().getHostAddress();
        Object[][] cases = {
            {null, null, List.of()},
            {0, global, List.of("192.168.49.3")},
            {1, global, List.of(v6)},
            {2, global, List.of("192.168.49.3", v6)},
            {2, new LinkAddress("fe80::3/64"), List.of("192.168.49.3")}};
        for (int serial = 0; serial < cases.length; serial++) {
            DmtpMessageWrap request = new DmtpMessageWrap(2, 302, new byte[0]);
            request.serialNum = serial;
            request.local = true;
            Object type = cases[serial][0];
            slave.processDataCallResponse(request, SlaveSetupDataCallRequest.newBuilder().setSerial(serial).build(),
                    type == null ? null : v4, (LinkAddress) cases[serial][1], MasterSlaveNetworkInfoUpdate.newBuilder()
                            .setProtocolType(type == null ? 0 : (int) type).setCellularMtu(1280).setDataChannelMtu(1400).build());
            if (type != null) {
                SlaveSetupDataCallResponse rsp = answer(serial);
                assertEquals(cases[serial][2], rsp.getAddressesList());
                assertEquals(1280, rsp.getMtuv4());
                assertEquals(1280, rsp.getMtuv6());
            }
        }
        assertFalse(answered(0));
    }

    /**
     * Setup requests before the channel is up: refused at once (4355) while sharing is impossible;
     * the first request for a slot asks the master (205) and arms the 10 s timeout (4356), a repeat
     * only replaces the pending one; a deactivation drops the pending request of its own slot only.
     */
    @Test
    public void setupRequestsWhileWaitingForTheChannel() throws Exception {
        VirtualDataSlave slave = bootSlave();
        waitFor(() -> sent(2, 201));
        CellularNetworkMonitor.getInstance().anySimActive = true;
        RemoteConfigStatusUpdate ready = RemoteConfigStatusUpdate.newBuilder().setWifiEnabled(true)
                .setDataEnabled(true).setShareEnabled(true).setScreenOn(true).build();
        fromMaster(52, ready.toByteArray());
        waitFor(() -> sent(2, 204));
        fromMaster(52, ready.toBuilder().setShareEnabled(false).build().toByteArray());
        waitFor(() -> !slave.lastConfig.isShareReady());
        int refused = setupDataCall(1, 1);
        assertEquals(4355, answer(refused).getCause());
        assertFalse(sent(2, 205));

        fromMaster(52, ready.toByteArray());
        waitFor(() -> slave.lastConfig.isShareReady());
        int first = setupDataCall(0, 2);
        waitFor(() -> sent(2, 205));
        int repeat = setupDataCall(0, 3);
        waitFor(() -> slave.pendingSetupDataCall != null && slave.pendingSetupDataCall.serialNum == repeat);
        int otherSlot = deactivateDataCall(1);
        waitFor(() -> answered(otherSlot));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertEquals(4356, answer(repeat).getCause());
        assertEquals(1, requests(205).size());
        assertFalse(answered(first));
        assertFalse(sent(2, 206));

        int again = setupDataCall(0, 4);
        waitFor(() -> slave.pendingSetupDataCall != null && slave.pendingSetupDataCall.serialNum == again);
        deactivateDataCall(0);
        waitFor(() -> sent(2, 206));
        assertEquals(null, slave.pendingSetupDataCall);
    }

    /**
     * Disconnect reasons when several causes hold: remote airplane 7 > Wi-Fi off 3 > AP 4 >
     * sharing off 5 > cellular data off 6; local airplane 12 > Wi-Fi off 8 > AP 9 > sharing off
     * 10 > cellular data off 11 > Wi-Fi connected 13.
     */
    @Test
    public void disconnectReasonPrecedence() throws Exception {
        VirtualDataSlave slave = bootSlave();
        VdConfigUpdate remote = new VdConfigUpdate();
        remote.airPlaneEnabled = true;
        remote.wifiApEnabled = true;
        slave.lastConfig = remote;
        for (int expected : new int[] {7, 3, 4, 5, 6}) {
            VirtualDataSlave.updateRemoteDisconnectReason(slave);
            assertEquals(expected, slave.disconnectReason);
            if (expected == 7) remote.airPlaneEnabled = false;
            if (expected == 3) remote.wifiEnabled = true;
            if (expected == 4) remote.wifiApEnabled = false;
            if (expected == 5) remote.dataShareEnabled = true;
        }
        VdConfigUpdate local = new VdConfigUpdate();
        local.airPlaneEnabled = true;
        local.wifiApEnabled = true;
        local.wifiConnected = true;
        for (int expected : new int[] {12, 8, 9, 10, 11, 13}) {
            VirtualDataSlave.updateLocalDisconnectReason(slave, local);
            assertEquals(expected, slave.disconnectReason);
            if (expected == 12) local.airPlaneEnabled = false;
            if (expected == 8) local.wifiEnabled = true;
            if (expected == 9) local.wifiApEnabled = false;
            if (expected == 10) local.dataShareEnabled = true;
            if (expected == 11) local.cellDataEnabled = true;
        }
    }

    SlaveMasterDataUsageUpdate usageReport(int count) throws Exception {
        waitFor(() -> requests(208).size() >= count);
        return SlaveMasterDataUsageUpdate.parseFrom(requests(208).get(count - 1).data);
    }

    /**
     * Usage: with cellular up the slave reports the share connected (203) and every 30 s its usage
     * (208) from the cellular interface's counters; the day total starts from the one saved today.
     * A counter that went back counts 0; after a day change the day counts from the change.
     * Shutdown saves the day total under today's date. A lost channel ends the share (203); its
     * stat, held 500 ms for a more specific reason, is then uploaded.
     */
    @Test
    public void dataShareUsage() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
            Settings.System.putString(app.getContentResolver(), "oplus.radio.data.slave_share_data_usage",
                    LocalDate.now() + ",5000");
            long[] rmnet = {1000, 0, 500}; // rx bytes, rx packets, tx bytes
            ReflectionHelpers.setStaticField(TrafficStats.class, "sStatsService", Proxy.newProxyInstance(
                    INetworkStatsService.class.getClassLoader(), new Class<?>[] {INetworkStatsService.class},
                    (proxy, method, args) -> "rmnet0".equals(args[0]) ? rmnet[(int) args[1]] : 0L));
            VirtualDataSlave slave = bringUpDataChannel("lo");
            LinkProperties cellular = new LinkProperties();
            cellular.setInterfaceName("rmnet0");
            slave.networkCallback.onLinkPropertiesAvailable(0, ShadowNetwork.newInstance(100), cellular);
            assertEquals(5000, usageReport(1).getDataUsageDay());
            assertTrue(SlaveMasterShareDataChange.parseFrom(requests(203).get(0).data).getConnected());

            rmnet[0] = 4000;
            rmnet[2] = 1500;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            assertEquals(4000, usageReport(2).getDataUsageCur());
            assertEquals(9000, usageReport(2).getDataUsageDay());
            rmnet[0] = 100;
            rmnet[2] = 500;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            assertEquals(0, usageReport(3).getDataUsageCur());
            assertEquals(5000, usageReport(3).getDataUsageDay());

            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
            app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
            rmnet[0] = 600;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            assertEquals(500, usageReport(4).getDataUsageDay());
            app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
            waitFor(() -> (LocalDate.now() + ",500").equals(Settings.System.getString(app.getContentResolver(),
                    "oplus.radio.data.slave_share_data_usage")));

            // the P2P group goes: the share ends as channel lost (14), whose stat is held 500 ms
            DataShareRecorder recorder = DataShareRecorder.getInstance();
            Supplier<List<Intent>> uploads = () -> shadowOf(app).getBroadcastIntents().stream()
                    .filter(i -> "com.oplus.virtualcomm_stats".equals(i.getAction())).collect(Collectors.toList());
            waitFor(() -> uploads.get().size() == 1); // the date change's
            int changes = requests(203).size();
            app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
            waitFor(() -> !P2pConnecter.getInstance().groupConnected);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // the upload is posted after pendingStats is set: wait for it before the clock moves on
            waitFor(() -> recorder.handler.hasCallbacks(recorder.uploadTask));
            assertEquals(14, recorder.pendingStats.reason);
            waitFor(() -> requests(203).size() > changes); // carried to the master over the socket
            List<DmtpMessage> shareChanges = requests(203);
            assertFalse(SlaveMasterShareDataChange.parseFrom(shareChanges.get(shareChanges.size() - 1).data).getConnected());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            waitFor(() -> uploads.get().size() == 2);
            Intent stats = uploads.get().get(1);
            assertEquals(DisconnectReason.DATA_DISCONNECT_REASON_DATA_CHANNEL_LOST, DataShareRecord.parseFrom(
                    stats.getBundleExtra("data").getByteArray("data")).getConnectStats(0).getReason());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Runs ip(8) in the test JVM's own network namespace (`mvn test` starts it there). */
    static void ip(String... args) {
        assertEquals("network namespace (build/netns/bin/java)", "own", System.getenv("NAS_NETNS"));
        try {
            List<String> command = new ArrayList<>(List.of("ip"));
            command.addAll(List.of(args));
            assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * IPv6 over ovnet (protocol type 1), on interfaces made in the test's network namespace: ovnet0
     * takes the P2P subnet's next free host after the own .254, skipping .255, .0 and the master's
     * .1; the IP client is started and its address answered. The slave then polls ovnet0's IPv6
     * addresses every 3 s and sends each change (209) with the P2P interface's MAC, until three are
     * known.
     */
    @Test
    public void ipv6OverOvnet() throws Exception {
        ip("link", "add", "p2p0", "type", "veth", "peer", "name", "p2p0peer");
        ip("addr", "add", "192.168.49.254/24", "dev", "p2p0");
        ip("-6", "addr", "add", "fe80::254/64", "dev", "p2p0", "nodad");
        ip("link", "add", "ovnet0", "type", "veth", "peer", "name", "ovnet0peer");
        try {
            bringUpDataChannel("p2p0");
            int serial = setupDataCall(0, 2);
            waitFor(() -> sent(2, 205));
            fromMaster(102, MasterSlaveNetworkInfoUpdate.newBuilder().setSlotId(0).setCellularMtu(1500)
                    .setDataChannelMtu(1400).setProtocolType(1).setDataChannelAddr("192.168.49.1").build().toByteArray());
            List<String> v6 = new ArrayList<>(List.of(InetAddress.getByName("2001:db8:1::2").getHostAddress()));
            assertEquals(v6, answer(serial).getAddressesList());
            assertTrue(netd.calls.stream().anyMatch(c -> c.startsWith("setInterfaceConfig ovnet0") && c.contains("192.168.49.2/")));
            assertEquals(List.of("startIpClient ovnet0", "bind ovnet0,p2p0,192.168.49.1,0"), bound);

            ByteString mac = ByteString.copyFrom(NetworkInterface.getByName("p2p0").getHardwareAddress());
            for (int known = 1; known <= 4; known++) {
                if (known > 1) {
                    ip("-6", "addr", "add", "2001:db8:1::" + (known + 1) + "/64", "dev", "ovnet0", "nodad");
                    v6.add(InetAddress.getByName("2001:db8:1::" + (known + 1)).getHostAddress());
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                int syncs = Math.min(known, 3);
                waitFor(() -> requests(209).size() >= syncs);
                SlaveMasterIpv6Sync sync = SlaveMasterIpv6Sync.parseFrom(requests(209).get(syncs - 1).data);
                assertEquals(mac, sync.getP2PMac());
                assertEquals(Set.copyOf(v6.subList(0, syncs)), Set.copyOf(sync.getIpv6List()));
            }
            Thread.sleep(500);
            assertEquals(3, requests(209).size());
        } finally {
            ip("link", "del", "p2p0");
            ip("link", "del", "ovnet0");
        }
    }

    /**
     * Allow flag and notices: with sharing confirmed, turning local sharing off sends the local
     * config to the master (52), sets the allow flag's share-off bit, clears share_available and
     * posts the disconnect notice for that cause; turning it on again takes the notice away.
     */
    @Test
    public void localSharingSwitchUpdatesAllowFlagAndNotice() throws Exception {
        VirtualDataSlave slave = bootSlave();
        waitFor(() -> sent(2, 201));
        CellularNetworkMonitor.getInstance().anySimActive = true;
        fromMaster(52, RemoteConfigStatusUpdate.newBuilder().setWifiEnabled(true).setDataEnabled(true)
                .setShareEnabled(true).setScreenOn(true).build().toByteArray());
        waitFor(() -> sent(2, 204));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        int configs = requests(52).size();

        Settings.Global.putInt(app.getContentResolver(), "VCOMM_SHARE_NETWORK", 0);
        waitFor(() -> shadowOf(nm).getNotification("share_data_notify_tag", 222) != null);
        assertEquals(0x8, slave.dataAllowFlag & 0x8);
        assertEquals(10, slave.disconnectReason);
        // written on the slave's thread after the notice
        waitFor(() -> Settings.System.getInt(app.getContentResolver(), "oplus.radio.data.share_available", -1) == 0);
        waitFor(() -> requests(52).size() > configs);
        assertFalse(RemoteConfigStatusUpdate.parseFrom(requests(52).get(requests(52).size() - 1).data).getShareEnabled());

        Settings.Global.putInt(app.getContentResolver(), "VCOMM_SHARE_NETWORK", 1);
        waitFor(() -> shadowOf(nm).getNotification("share_data_notify_tag", 222) == null);
        assertEquals(0, slave.dataAllowFlag & 0x8);
        // written on the slave's thread after the notice
        waitFor(() -> Settings.System.getInt(app.getContentResolver(), "oplus.radio.data.share_available", -1) == 1);
    }

    /**
     * Mirroring the master: its primary slot goes to the setting, its smart DDS switch and SIM
     * refresh to the platform, its AP notice to a broadcast and its P2P address to the channel;
     * each is acknowledged.
     */
    @Test
    public void mirrorsTheMaster() throws Exception {
        bootSlave();
        waitFor(() -> sent(2, 201));
        OplusTelephonyManager tm = OplusTelephonyManager.getInstance(app);
        DmtpMessage[] asks = {
            fromMaster(106, MasterSlavePrimarySlotUpdate.newBuilder().setSlotId(1).build().toByteArray()),
            fromMaster(107, MasterSlaveSmartDdsUpdate.newBuilder().setChange(true).build().toByteArray()),
            fromMaster(104, MasterSlaveSimStatusUpdate.newBuilder().setSlotId(1).setState(10).build().toByteArray()),
            fromMaster(103, new byte[0]),
            fromMaster(53, "0a:00:00:00:00:02".getBytes(StandardCharsets.UTF_8))};
        for (DmtpMessage ask : asks) {
            waitFor(() -> sent(3, ask.reply));
        }
        waitFor(() -> tm.calls.contains("updateSmartDdsSwitch true"));
        assertTrue(tm.calls.contains("simProfileRefresh 1,true"));
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "oplus_customize_multi_sim_network_primary_slot"));
        waitFor(() -> "0a:00:00:00:00:02".equals(P2pDataChannel.getInstance().remoteMacAddress));
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.oplus.wifi.apconnect".equals(i.getAction())));
    }
}

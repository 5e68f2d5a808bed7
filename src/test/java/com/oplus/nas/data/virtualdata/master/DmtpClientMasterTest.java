/*
 * Tests the master side of the master/slave link by reading the messages it sends from a
 * CommCenterService session. setUp starts that center on a free local port and registers it under
 * the IDmtpService name. It installs a fresh DmtpClientManager singleton, sets the role property
 * to master, and starts VirtualDataService with a worker thread. The resulting data service is the
 * VirtualDataMaster under test. tearDown undoes each static or process-wide change (services,
 * threads, feature flags, singleton, property) so no test inherits another's state. sent() waits
 * for queued messages and returns what the center recorded.
 */
package com.oplus.nas.data.virtualdata.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemProperties;
import android.telephony.SubscriptionManager;

import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.dmtp.client.DmtpClient;
import com.oplus.dmtp.client.DmtpUrl;
import com.oplus.nas.data.virtualdata.WifiP2pHost;
import com.oplus.nas.data.virtualdata.comm.DmtpClientManager;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import vendor.oplus.hardware.communicationcenter.CommCenterService;
import vendor.oplus.hardware.communicationcenter.DmtpMessage;
import vendor.oplus.hardware.communicationcenter.IDmtpService;

/** The master's requests to the slave, read off a local session of the comm-center stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = WifiP2pHost.class)
public class DmtpClientMasterTest {
    /**
     * Name the DMTP client looks the service up by: the interface descriptor plus "/default".
     */
    static final String SERVICE = IDmtpService.DESCRIPTOR + "/default";
    CommCenterService center;
    VirtualDataMaster master;

    @Before
    public void setUp() throws Exception {
        // The feature must be on before the service starts, as the service reads it during start.
        OplusFeatureConfigManager.setFeatures("oplus.software.radio.virtualmodem_support");
        // Clears DmtpClient's cached default so it is rebuilt against this test's center.
        ReflectionHelpers.setStaticField(DmtpClient.class, "sDefault", null);
        int port;
        // Port 0 picks a free port; the socket is closed again so the center can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        center = new CommCenterService(true, port, "local").start();
        ShadowServiceManager.addBinderService(SERVICE, IDmtpService.class, center);
        DmtpClientManager manager = new DmtpClientManager();
        DmtpClientManager.instance = manager;
        // Must be set before initServices. The cast to VirtualDataMaster below holds only with the
        // master role.
        System.setProperty("nas.dmtp.role", "master");
        app.virtualdata.VirtualDataService service = new app.virtualdata.VirtualDataService();
        service.start(RuntimeEnvironment.getApplication(), Looper.getMainLooper());
        // Requests go to a local session, where the stand-in keeps them.
        manager.dmtpClient = manager.new DmtpSessionClient(new DmtpUrl(false, "virtualcomm", "datashred"));
        // initServices needs the worker thread, so it is created and started first.
        service.workerThread = new HandlerThread("VirtualDataService");
        service.workerThread.start();
        service.initServices();
        master = (VirtualDataMaster) service.dataService;
    }

    @After
    public void tearDown() {
        center.close();
        // The telephony stand-in may have started this copy's own comm center (port 47810).
        if (CommCenterService.sInstance != null) {
            CommCenterService.sInstance.close();
        }
        // Ends the master's handler thread so threads do not pile up across tests.
        master.getHandler().getLooper().quit();
        // DmtpClient keeps its own handler thread in a private field; it is quit if one was
        // started.
        HandlerThread t = ReflectionHelpers.getField(DmtpClient.getDefault(), "mHandlerThread");
        if (t != null) {
            t.quit();
        }
        // Removes the registration from ShadowServiceManager's static map, which otherwise
        // outlives the test.
        ReflectionHelpers.<java.util.Map<String, ?>>getStaticField(ShadowServiceManager.class, "binderServices").remove(SERVICE);
        OplusFeatureConfigManager.setFeatures("");
        DmtpClientManager.instance = null;
        System.clearProperty("nas.dmtp.role");
    }

    /**
     * The 100 ms sleep lets the worker thread hand messages to the center, and idling runs
     * main-looper work. The center's list is returned, so later calls see messages added since.
     */
    List<DmtpMessage> sent() throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        return center.localSent;
    }

    static LinkProperties link(String iface, String... addrs) {
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName(iface);
        for (String a : addrs) {
            lp.addLinkAddress(new LinkAddress(a));
        }
        return lp;
    }

    /** Protocol type, gateways per route, the stacked v6 link and the v4+v6 data channel rule. */
    @Test
    public void networkInfoFollowsTheLinks() throws Exception {
        DmtpClientMaster client = master.dmtpClient;
        LinkProperties cell = link("rmnet0", "10.0.0.2/24", "2409:8a00::2/64");
        // A null prefix makes a default route through this gateway; the cast picks the constructor
        // overload.
        cell.addRoute(new RouteInfo((android.net.IpPrefix) null, InetAddress.getByName("10.0.0.1"), "rmnet0"));
        InetAddress gw6 = InetAddress.getByName("fe80::1");
        cell.addRoute(new RouteInfo((android.net.IpPrefix) null, gw6, "rmnet0"));
        LinkProperties data = link("p2p0", "192.168.49.1/24", "fe80::2/64");
        // The data channel has no IPv6 address, so the call fails and sends nothing. That is why
        // only four messages are counted below.
        assertFalse(client.sendNetworkInfoToSlave(0, cell, link("p2p0", "192.168.49.1/24"), null));
        assertTrue(client.sendNetworkInfoToSlave(0, cell, data, null));
        assertTrue(client.sendNetworkInfoToSlave(0, link("rmnet0", "2409:8a00::2/64"), data, null));
        assertTrue(client.sendNetworkInfoToSlave(0, link("rmnet0", "10.0.0.2/24"), data, null));
        // An IPv6-only cell with a stacked v4 link counts as dual stack (type 2), and the stacked
        // address is sent too.
        assertTrue(client.sendNetworkInfoToSlave(0, link("rmnet0", "2409:8a00::2/64"), data, link("v4-rmnet0", "192.0.0.4/29")));
        List<DmtpMessage> sent = sent();
        assertEquals(4, sent.size());
        OplusDataShareMsg.MasterSlaveNetworkInfoUpdate first = OplusDataShareMsg.MasterSlaveNetworkInfoUpdate.parseFrom(sent.get(0).data);
        // Network-info updates go out as message id 102.
        assertEquals(102, sent.get(0).msgId);
        // Types traced below: v4+v6 gives 2, v6 only 1, v4 only 0.
        assertEquals(2, first.getProtocolType());
        // the host JVM writes IPv6 uncompressed, where Android writes "fe80::1"
        assertEquals(List.of("10.0.0.1", gw6.getHostAddress()), first.getCellularGatewaysList());
        // The data channel address sent is the IPv4 one, 192.168.49.1.
        assertEquals("192.168.49.1", first.getDataChannelAddr());
        assertEquals(0, first.getCid());
        assertEquals(1, OplusDataShareMsg.MasterSlaveNetworkInfoUpdate.parseFrom(sent.get(1).data).getProtocolType());
        assertEquals(0, OplusDataShareMsg.MasterSlaveNetworkInfoUpdate.parseFrom(sent.get(2).data).getProtocolType());
        OplusDataShareMsg.MasterSlaveNetworkInfoUpdate stacked = OplusDataShareMsg.MasterSlaveNetworkInfoUpdate.parseFrom(sent.get(3).data);
        assertEquals(2, stacked.getProtocolType());
        assertEquals(List.of("0.0.0.0"), stacked.getCellularGatewaysList());
        assertTrue(stacked.getCellularAddrsList().contains("192.0.0.4"));
    }

    /** Slot and sub checks against the active modem count; the CID lookup falls back to 0. */
    @Test
    public void slotRangeChecksAndCid() throws Exception {
        DmtpClientMaster client = master.dmtpClient;
        // Slots -1 and 5 lie outside the active modem count, and sub id -1 is refused, so none of
        // these send anything.
        assertFalse(client.updateNetworkPrimarySlot(-1));
        assertFalse(client.updateNetworkPrimarySlot(5));
        assertFalse(client.updateDefaultDataSubId(0, -1));
        assertFalse(client.updateSimAppStateToSlave(5, 1));
        assertTrue(client.updateSimAppStateToSlave(0, 10));
        // Only the accepted SIM state update is sent, as message id 104 carrying state 10.
        List<DmtpMessage> sent = sent();
        assertEquals(1, sent.size());
        assertEquals(104, sent.get(0).msgId);
        assertEquals(10, OplusDataShareMsg.MasterSlaveSimStatusUpdate.parseFrom(sent.get(0).data).getState());
        // getCid reads the nas.cid property. The finally clears it so the fallback check below and
        // later tests see it unset.
        System.setProperty("nas.cid", "4660");
        try {
            assertEquals(4660, client.getCid(0));
        } finally {
            System.clearProperty("nas.cid");
        }
        assertEquals(0, client.getCid(0));
    }

    /**
     * Control link up: the master asks for the slave's MAC, sends its own, its status and slots,
     * posts the "connected" notice and sets the modem share flag, then asks the slave to share.
     */
    @Test
    public void controlLinkUpAsksTheSlaveToShare() throws Exception {
        // Default data subscription 3 sits in slot 0, so the default-data update must name slot 0.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(3);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0).buildSubscriptionInfo());
        master.dmtpClient.dmtpMessageCb.onSessionAvailable(true);
        // Polls until message 101 (the share request) shows up. Each sent() waits 100 ms, so this
        // allows about five seconds.
        for (int i = 0; i < 50 && sent().stream().noneMatch(m -> m.msgId == 101); i++) { }
        // Full handshake order: 54, 53, 52, then 106, 105, 107, and 101 last.
        assertEquals(List.of(54, 53, 52, 106, 105, 107, 101), sent().stream().map(m -> m.msgId).collect(Collectors.toList()));
        // Index 4 is message 105, the default-data update.
        assertEquals(0, OplusDataShareMsg.MasterSlaveDefaultDataSubIdUpdate.parseFrom(sent().get(4).data).getSlotId());
        assertEquals("1", SystemProperties.get("sys.radio.data.modem_share_flag"));
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertTrue(shadowOf(nm).getNotification("share_telephony_notify_tag", 222) != null);
        // After the handshake the master waits in CtrlReadyWaitState.
        assertEquals("CtrlReadyWaitState", master.getCurrentState().getName());
    }
}

/*
 * Robolectric tests for the virtual-data communication pieces: the DMTP session manager's fan-out
 * to listeners, the exported API service's binder registration, the screen and cellular monitors,
 * the protobuf schemas and statistics reporting. Tests that record callbacks append to the shared
 * heard list. Work handed to a Handler runs only when the test idles that looper's shadow, so each
 * test idles before asserting. Monitors are driven by calling their callbacks or sending
 * broadcasts directly. Their listener lists are filled straight through their fields.
 */
package com.oplus.nas.data.virtualdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.telephony.SubscriptionManager;

import com.oplus.dmtp.client.DmtpMessageWrap;
import com.oplus.dmtp.client.DmtpUrl;
import com.oplus.nas.data.virtualdata.comm.CellularNetworkMonitor;
import com.oplus.nas.data.virtualdata.comm.DmtpClientManager;
import com.oplus.nas.data.virtualdata.comm.ScreenStateMonitor;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg.RemoteConfigStatusUpdate;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.util.ReflectionHelpers;

import oplus.util.OplusStatistics;
import stats.StatsReporter;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VirtualDataCommTest {
    /**
     * Callback log shared by the listeners in several tests, with entries such as "a:up true" or
     * "off". JUnit builds a new test instance per test method, so each test starts with an empty
     * list.
     */
    final List<String> heard = new ArrayList<>();

    /** Session manager: events go to every listener on its handler; a late listener hears "up" at once. */
    @Test
    public void sessionManagerFansOutSessionAndMessages() {
        // The manager posts listener callbacks on this handler, so they run only when the main
        // looper is idled.
        DmtpClientManager manager = new DmtpClientManager();
        manager.handler = new Handler(Looper.getMainLooper());
        // The session client is an inner class bound to this manager, and its callbacks reach the
        // manager's listeners.
        DmtpClientManager.DmtpSessionClient client =
                manager.new DmtpSessionClient(new DmtpUrl(true, "virtualcomm", "datashred"));
        manager.dmtpClient = client;
        manager.registerListener(listener("a"));
        // No session has come up yet, so registering a listener reports nothing.
        assertTrue(heard.isEmpty());
        client.onSessionAvailable(true);
        // Runs the posted "up" callback, so only "a" has heard it at this point.
        shadowOf(Looper.getMainLooper()).idle();
        // No idle follows this call, yet "b:up true" is already logged: a listener registered
        // after the session is up is told synchronously.
        manager.registerListener(listener("b"));
        assertEquals(List.of("a:up true", "b:up true"), heard);
        heard.clear();
        // The second constructor argument is the message id, logged here as "msg 52".
        client.onReceive(new DmtpMessageWrap(1, 52, new byte[] {7}));
        shadowOf(Looper.getMainLooper()).idle();
        // Sorted because the test fixes only which listeners hear the message, not their order.
        heard.sort(null);
        assertEquals(List.of("a:msg 52", "b:msg 52"), heard);
    }

    /**
     * Builds a listener that logs each callback under the given name.
     */
    DmtpClientManager.DmtpMessageListener listener(String name) {
        return new DmtpClientManager.DmtpMessageListener() {
            @Override
            public void onSessionAvailable(boolean available) {
                heard.add(name + ":up " + available);
            }

            @Override
            public void onReceive(DmtpMessageWrap msg) {
                heard.add(name + ":msg " + msg.msgId);
            }
        };
    }

    /**
     * IVirtualDataApi: the service is declared for other apps to bind. A client binder that came in
     * a Parcel, as from another process, registers once however often it asks, and once
     * unregistered hears no more flag changes.
     */
    @Test
    public void apiClientOfAnotherProcessRegistersOnceAndUnregisters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest entry must be exported, or other apps could not bind the service.
        assertTrue(app.getPackageManager().getServiceInfo(new ComponentName(app, VirtualDataApiService.class), 0).exported);
        VirtualDataApiService service = Robolectric.buildService(VirtualDataApiService.class).create().get();
        // The returned binder answers IVirtualDataApi transactions; callApi drives it by raw
        // transaction codes.
        IBinder api = service.onBind(new Intent());
        List<Integer> events = Collections.synchronizedList(new ArrayList<>());
        // Acts as the remote callback: it checks the callback interface token, logs the single int
        // argument (the flag value) and writes an empty reply. It does this for any transaction
        // code.
        Binder client = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.oplus.nas.data.virtualdata.IVirtualDataApiCallback");
                events.add(data.readInt());
                reply.writeNoException();
                return true;
            }
        };
        // Code 2 registers the client: 1 the first time, 0 for the same binder again, so it is
        // stored once.
        assertEquals(1, callApi(api, 2, client));
        assertEquals(0, callApi(api, 2, client));
        // Flag changes are forwarded on the service's handler, so its looper has to be idled
        // before the callback shows up in events.
        service.dataFlagCb.onDataAllowFlagChanged(7);
        shadowOf(service.handler.getLooper()).idle();
        assertEquals(List.of(7), events);
        // Code 3 unregisters and answers 1.
        assertEquals(1, callApi(api, 3, client));
        service.dataFlagCb.onDataAllowFlagChanged(8);
        shadowOf(service.handler.getLooper()).idle();
        // Flag 8 was raised after unregistering, so it never reaches the client.
        assertEquals(List.of(7), events);
    }

    /** Calls IVirtualDataApi with the client binder written in a Parcel; returns the int answer. */
    static int callApi(IBinder api, int code, IBinder client) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.oplus.nas.data.virtualdata.IVirtualDataApi");
        data.writeStrongBinder(client);
        api.transact(code, data, reply, 0);
        reply.readException();
        return reply.readInt();
    }

    /** Screen monitor: listeners hear each real change once. */
    @Test
    public void screenMonitorReportsChangesOnly() {
        Application app = RuntimeEnvironment.getApplication();
        // A singleton, given the app and the main looper so that the broadcasts below reach it.
        ScreenStateMonitor monitor = ScreenStateMonitor.getInstance();
        monitor.start(app, Looper.getMainLooper());
        monitor.listeners.add(new ScreenStateMonitor.ScreenStateListener() {
            @Override
            public void onScreenOff() {
                heard.add("off");
            }

            @Override
            public void onScreenOn() {
                heard.add("on");
            }
        });
        // SCREEN_ON, SCREEN_OFF, SCREEN_OFF, SCREEN_ON yields only "off", "on". The first
        // SCREEN_ON is dropped because the monitor already holds the screen as on, and the
        // repeated SCREEN_OFF is not a change.
        for (String action : new String[] {"android.intent.action.SCREEN_ON", "android.intent.action.SCREEN_OFF",
                "android.intent.action.SCREEN_OFF", "android.intent.action.SCREEN_ON"}) {
            app.sendBroadcast(new Intent(action));
            // Delivers each broadcast before the next is sent, so they are seen in order.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("off", "on"), heard);
    }

    /** Cellular monitor: a lost network is reported with its slot and is no longer the default. */
    @Test
    public void cellularLostNetworkIsDropped() {
        // Default data subscription 3 is placed in SIM slot 0 below. That is how the slot-0
        // network becomes the default.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(3);
        CellularNetworkMonitor monitor = new CellularNetworkMonitor();
        monitor.subscriptionManager = RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class);
        shadowOf(monitor.subscriptionManager).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0).buildSubscriptionInfo());
        // Network's int constructor is hidden, so reflection builds one with netId 100.
        Network network = ReflectionHelpers.callConstructor(Network.class, ReflectionHelpers.ClassParameter.from(int.class, 100));
        CellularNetworkMonitor.NetworkState state = new CellularNetworkMonitor.NetworkState(network);
        // The state is put straight into the map as ready in slot 0, so no real network callback
        // is needed.
        state.slotId = 0;
        state.ready = true;
        monitor.networkStates.put(network, state);
        assertEquals(network, monitor.getDefaultDataNetwork());
        monitor.listeners.add(new CellularNetworkMonitor.CellularListener() {
            public void onNetworkLost(int slotId, Network lost) {
                heard.add("lost " + slotId + " " + (lost == network));
            }

            public void onDataEnabledStateChanged(boolean enabled) { }

            public void onSimStateChanged(boolean enabled) { }

            public void onLinkPropertiesAvailable(int slotId, Network n, LinkProperties lp) { }

            public void onLinkPropertiesUpdated(int slotId, Network n, LinkProperties lp) { }
        });
        // The second onLost finds nothing tracked and reports nothing, so only one "lost" entry is
        // logged.
        monitor.networkCallback.onLost(network);
        monitor.networkCallback.onLost(network);
        assertEquals(List.of("lost 0 true"), heard);
        // Once lost, the network no longer counts as the default data network.
        assertNull(monitor.getDefaultDataNetwork());
    }

    /** Schemas: the config update round-trips, and an absent screen_on is told apart from false. */
    @Test
    public void dataShareMessagesRoundTrip() throws Exception {
        // screen_on is never set, so after parsing hasScreenOn is false while the two set flags
        // read true.
        RemoteConfigStatusUpdate sent = RemoteConfigStatusUpdate.newBuilder().setWifiEnabled(true).setShareEnabled(true).build();
        RemoteConfigStatusUpdate got = RemoteConfigStatusUpdate.parseFrom(sent.toByteArray());
        assertTrue(got.getWifiEnabled() && got.getShareEnabled());
        assertFalse(got.hasScreenOn());
        OplusDataShareRecord.DataShareRecord record = OplusDataShareRecord.DataShareRecord.newBuilder()
                .addConnectEvent(OplusDataShareRecord.ConnectEvent.newBuilder().setReason(
                        OplusDataShareRecord.DisconnectReason.DATA_DISCONNECT_REASON_ENABLE_P2P_PREEMPTED))
                .build();
        // getReasonValue gives the enum's wire number for the P2P-preempted reason.
        assertEquals(15, OplusDataShareRecord.DataShareRecord.parseFrom(record.toByteArray())
                .getConnectEvent(0).getReasonValue());
        // Re-encoding the parsed record gives identical bytes, so nothing is lost or reordered in
        // the round trip.
        assertArrayEquals(record.toByteArray(), OplusDataShareRecord.DataShareRecord.parseFrom(record.toByteArray()).toByteArray());
    }

    /** Statistics: report works before initialize (the data-share switch can report first). */
    @Test
    public void statsReportBeforeInitialize() {
        // No initialize call comes first, and the last argument is null; the event still lands in
        // OplusStatistics.reported.
        StatsReporter.report(RuntimeEnvironment.getApplication(), "2010207", "2010207004", null);
        assertEquals("2010207004", OplusStatistics.reported.get(OplusStatistics.reported.size() - 1).eventId);
    }
}

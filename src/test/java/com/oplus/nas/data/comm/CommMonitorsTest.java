/*
 * Checks the data monitors (network tracking, foreground apps, screen state, scene events, the TCP
 * handshake probe and the per-uid speed cache), each running on a dedicated HandlerThread looper.
 * setUp nulls each singleton so that getInstance builds a fresh one, clears the visible-window
 * list and starts the worker; tearDown quits the worker. Listener calls are appended as strings to
 * the shared got list, so each test checks both order and content with one list comparison. idle()
 * drains the main looper and then the worker before any assertion.
 */
package com.oplus.nas.data.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.OplusWindowManager;
import android.view.WindowManager;

import callback.EventCallback;

import com.oplus.app.OplusWindowInfo;
import com.oplus.deepthinker.sdk.app.aidl.eventfountain.DeviceEventResult;
import com.oplus.nas.data.datalimit.DataLimitServiceTest;
import com.oplus.network.OplusTrafficStats;
import com.oplus.network.stats.IfaceSpeedsValue;
import com.oplus.network.stats.IfaceSpeedsValueTotal;

import deepthinker.bridge.DeepThinkerBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommMonitorsTest {
    Context ctx;
    HandlerThread worker;
    Looper looper;
    final List<String> got = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        DataNetworkManager.instance = null;
        AppForegroundMonitor.instance = null;
        ScreenStateMonitor.instance = null;
        DataSceneEvent.instance = null;
        OplusWindowManager.visibleWindows.clear();
        worker = new HandlerThread("comm");
        worker.start();
        looper = worker.getLooper();
    }

    @After
    public void tearDown() {
        worker.quit();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(looper).idle();
    }

    static NetworkCapabilities caps(int transport) {
        return new NetworkCapabilities.Builder().addTransportType(transport).build();
    }

    static final NetworkCapabilities wifi = caps(NetworkCapabilities.TRANSPORT_WIFI);

    static LinkProperties iface(String name) {
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName(name);
        return lp;
    }

    /**
     * Turns each listener call into a string, for example "up 100 wlan0" or "rat 3->4".
     */
    DataNetworkManager.NetworkListener recorder() {
        return new DataNetworkManager.NetworkListener() {
            public void onNetworkConnected(int netId, String name, Network n) { got.add("up " + netId + " " + name); }
            public void onNetworkLost(int netId, String name, Network n) { got.add("lost " + netId + " " + name); }
            public void onNetworkRatChange(int oldType, int newType) { got.add("rat " + oldType + "->" + newType); }
            public void onVpnStateChange(boolean on) { got.add("vpn " + on); }
        };
    }

    @Test
    public void networkCallbackReportsUsableNetworksAndVpn() {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Drops Robolectric's default networks so that only the callbacks below are seen.
        shadowOf(cm).clearAllNetworks();
        DataNetworkManager dnm = DataNetworkManager.getInstance();
        dnm.init(ctx, looper);
        dnm.addListener(recorder());
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            // The VPN network is reported as "vpn true", not as an "up" entry.
            cb.onAvailable(new Network(100), wifi, iface("wlan0"), false);
            cb.onAvailable(new Network(200), caps(NetworkCapabilities.TRANSPORT_VPN), iface("tun0"), false);
            cb.onLost(new Network(100));
        }
        assertEquals(List.of("up 100 wlan0", "vpn true", "lost 100 wlan0"), got);
        // After the loss, the name lookup returns "" and no networks are left.
        assertEquals("", dnm.getInterfaceName(100));
        assertEquals(0, dnm.getAvailableNetworks().length);
    }

    @Test
    public void updateNetworksReportsTheDiffAndRenames() {
        DataNetworkManager dnm = DataNetworkManager.getInstance();
        dnm.addListener(recorder());
        HashMap<Integer, DataNetworkManager.NetworkInfoHolder> old = new HashMap<>();
        old.put(100, new DataNetworkManager.NetworkInfoHolder(new Network(100), wifi, iface("a")));
        old.put(101, new DataNetworkManager.NetworkInfoHolder(new Network(101), wifi, iface("b")));
        // The events from the first update are cleared, so only the diff against it is checked.
        dnm.updateNetworks(old);
        got.clear();
        HashMap<Integer, DataNetworkManager.NetworkInfoHolder> now = new HashMap<>();
        now.put(101, new DataNetworkManager.NetworkInfoHolder(new Network(101), wifi, iface("c")));
        now.put(102, new DataNetworkManager.NetworkInfoHolder(new Network(102), wifi, iface("d")));
        // 101 renamed from b to c shows up as "lost 101 b" then "up 101 c"; new 102 is "up";
        // removed 100 is reported lost last.
        dnm.updateNetworks(now);
        assertEquals(List.of("lost 101 b", "up 101 c", "up 102 d", "lost 100 a"), got);
    }

    @Test
    public void ratChangeMapsTheNetworkTypeToAGeneration() {
        DataNetworkManager dnm = DataNetworkManager.getInstance();
        dnm.addListener(recorder());
        dnm.mobileDataType = 3;
        // Each pair is a network type and its expected generation: 13→4, 20→5, 2→2, 15→3, 0→0. The
        // second 0 changes nothing, so only five rat entries appear.
        int[][] cases = {{13, 4}, {20, 5}, {2, 2}, {15, 3}, {0, 0}, {0, 0}};
        for (int[] c : cases) {
            // The task runs directly, so mobileDataType is updated before the assertion.
            new RatChangeTask(dnm.phoneStateCallback, c[0]).run();
            assertEquals(c[1], dnm.mobileDataType);
        }
        assertEquals(List.of("rat 3->4", "rat 4->5", "rat 5->2", "rat 2->3", "rat 3->0"), got);
    }

    @Test
    public void foregroundAppsComeFromVisibleWindowsWithAppUids() {
        // Of the three windows, only the application window of the installed package counts:
        // "android" and the toast are both left out.
        DataLimitServiceTest.install("com.example.video", 10050);
        OplusWindowManager.visibleWindows.add(new OplusWindowInfo(
                WindowManager.LayoutParams.TYPE_APPLICATION, "com.example.video", 0));
        OplusWindowManager.visibleWindows.add(new OplusWindowInfo(
                WindowManager.LayoutParams.TYPE_APPLICATION, "android", 0));
        OplusWindowManager.visibleWindows.add(new OplusWindowInfo(
                WindowManager.LayoutParams.TYPE_TOAST, "com.example.toast", 0));
        AppForegroundMonitor m = AppForegroundMonitor.getInstance();
        m.addAppChangeListener(new AppForegroundMonitor.AppChangeListener() {
            public void foregroundAppChange() { got.add("fg"); }
        });
        m.addForegroundListener((action, pkg, uid) -> got.add(action + " " + pkg + " " + uid));
        m.init(ctx, looper);

        assertEquals(List.of("com.example.video"), m.getForegroundApps());
        assertTrue(m.isForegroundUid(10050));
        assertEquals(10050, m.getUidByPackage("com.example.video"));
        assertEquals(-1, m.getUidByPackage("com.example.none"));
        // The package-added broadcast carries its uid; the app-change listener fires first, then
        // the foreground listener with the action, package and uid.
        ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.new"))
                .putExtra(Intent.EXTRA_UID, 10060));
        idle();
        assertEquals(List.of("fg", Intent.ACTION_PACKAGE_ADDED + " com.example.new 10060"), got);
    }

    @Test
    public void screenBroadcastsReachListeners() {
        ScreenStateMonitor s = ScreenStateMonitor.getInstance();
        s.init(ctx, looper);
        s.addScreenListener(new ScreenStateMonitor.ScreenListener() {
            public void screenOn() { got.add("on"); }
            public void screenOff() { got.add("off"); }
        });
        // USER_PRESENT produces no call; only screen off and screen on reach the listener.
        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ctx.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(List.of("off", "on"), got);
    }

    @Test
    public void sceneEventsTurnTheSceneOnAndOffAndReportConferences() {
        DataSceneEvent scene = DataSceneEvent.getInstance();
        DeepThinkerBridge.callbacks.clear();
        scene.listeners.add(new DataSceneEvent.ISceneEventChange() {
            public void sceneStateChange(boolean active) { got.add("scene " + active); }
            public void onConferenceEvent(String pkg, boolean active) { got.add("conf " + pkg + " " + active); }
        });
        scene.init(ctx, looper);
        assertTrue(scene.registered);
        // init registered the callback with the bridge; events are fed to it directly.
        EventCallback cb = DeepThinkerBridge.callbacks.values().iterator().next();

        // 211 with state 0 turns the scene on, and 211 with state 1 turns it off. 214 adds
        // nothing. 222 with state 2 and an inner changed_state of 0 reports com.meet's conference
        // as active.
        cb.onEventStateChanged(new DeviceEventResult(211, 0, "com.game", null));
        cb.onEventStateChanged(new DeviceEventResult(214, 0, "com.up", null));
        Bundle inner = new Bundle();
        inner.putInt("changed_state", 0);
        cb.onEventStateChanged(new DeviceEventResult(222, 2, "com.meet", inner));
        cb.onEventStateChanged(new DeviceEventResult(211, 1, "com.game", null));
        idle();
        assertEquals(List.of("scene true", "conf com.meet true", "scene false"), got);
    }

    @Test
    public void probeReportsDelayAndCancelDropsIt() throws Exception {
        LinkedBlockingQueue<Message> msgs = new LinkedBlockingQueue<>();
        Handler h = new Handler(looper, m -> msgs.add(Message.obtain(m)));
        TcpHandshakeDelayMeasurer t = TcpHandshakeDelayMeasurer.getInstance();
        // The delay value the supplier returns, 150, is expected back as the measured delay.
        Network net = DataLimitServiceTest.loopbackNetwork(300, () -> 150);

        // An empty URL returns -1 and starts no probe.
        assertEquals(-1, t.getTcpHandshakeDelay(net, h, 2, ""));
        int id = t.getTcpHandshakeDelay(net, h, 2, "http://probe.test/");
        // The result comes as a message: what is the caller's 2, arg1 the id returned above, arg2
        // 204, and obj the delay as a Long.
        Message m = msgs.poll(5, TimeUnit.SECONDS);
        assertEquals(2, m.what);
        assertEquals(id, m.arg1);
        assertEquals(204, m.arg2);
        assertEquals(150L, (long) (Long) m.obj);

        int cancelled = t.getTcpHandshakeDelay(net, h, 2, "http://probe.test/");
        // Cancelling by id means no message arrives within 1 s.
        t.cancelDelayTask(cancelled);
        assertEquals(null, msgs.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void computeSpeedsSplitsForegroundAndBackgroundOnTheInterface() {
        DataLimitServiceTest.install("com.example.video", 10050);
        OplusWindowManager.visibleWindows.add(new OplusWindowInfo(
                WindowManager.LayoutParams.TYPE_APPLICATION, "com.example.video", 0));
        AppForegroundMonitor.getInstance().init(ctx, looper);
        DataNetworkManager dnm = DataNetworkManager.getInstance();
        dnm.updateNetworks(new HashMap<>(
                Map.of(100, new DataNetworkManager.NetworkInfoHolder(new Network(100), wifi, iface("lo")))));
        int ifIndex = dnm.getInterfaceIndex(100);
        Map<Pair<Integer, Integer>, IfaceSpeedsValue> table = new HashMap<>();
        // The foreground uid 10050 and the background uid 10051 are on the interface; 10052 is on
        // another index and must be ignored.
        table.put(new Pair<>(10050, ifIndex), new IfaceSpeedsValue(100, 10));
        table.put(new Pair<>(10051, ifIndex), new IfaceSpeedsValue(300, 30));
        table.put(new Pair<>(10052, ifIndex + 1), new IfaceSpeedsValue(999, 99));
        OplusTrafficStats.uidSpeeds = new IfaceSpeedsValueTotal(table);
        TrafficSpeedCache cache = new TrafficSpeedCache();
        // Before start there is no sample, so the background rx speed is 0.
        assertEquals(0, cache.computeSpeeds(100).second.mRxSpeed);

        cache.start(looper);
        idle();
        // After start and idling, foreground gets 10050's 100 rx, background gets 10051's 300 rx
        // and 30 tx, and 10052's 999 is excluded.
        Pair<IfaceSpeedsValue, IfaceSpeedsValue> speeds = cache.computeSpeeds(100);
        assertEquals(100, speeds.first.mRxSpeed);
        assertEquals(300, speeds.second.mRxSpeed);
        assertEquals(30, speeds.second.mTxSpeed);
    }
}

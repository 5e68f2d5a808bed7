package com.oplus.nas.data.datalimit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.system.Os;
import android.view.OplusWindowManager;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import com.oplus.app.OplusWindowInfo;
import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.nas.data.comm.AppForegroundMonitor;
import com.oplus.nas.data.comm.DataNetworkManager;
import com.oplus.nas.data.comm.ScreenStateMonitor;
import com.oplus.nas.data.dpi.DpiManager;
import com.oplus.network.IDataLimitEventCb;
import com.oplus.network.IOplusNetworkCmdService;
import com.oplus.network.OlkManager;
import com.oplus.network.OplusNetworkStackManager;
import com.oplus.network.OplusTrafficStats;
import com.oplus.network.stats.SpeedsValue;
import com.oplus.network.stats.SpeedsValueTotal;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import oplus.util.OplusStatistics;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataLimitServiceTest {
    /** The "oplusnetcmd" daemon: records each command. */
    static class NetCmd extends IOplusNetworkCmdService.Stub {
        final List<String> cmds = Collections.synchronizedList(new ArrayList<>());

        @Override
        public String oplusNetdCmdParse(String cmd, int[] error) {
            cmds.add(cmd);
            return "success";
        }
    }

    /** A client of the binder: records events as "e netId value" and states as "s netId value". */
    static class EventCb implements IDataLimitEventCb {
        final List<String> got = Collections.synchronizedList(new ArrayList<>());
        final Binder binder = new Binder();

        public void dataLimitEvent(int netId, int event) {
            got.add("e " + netId + " " + event);
        }

        public void dataLimitStateChange(int netId, int state) {
            got.add("s " + netId + " " + state);
        }

        public IBinder asBinder() {
            return binder;
        }
    }

    static volatile long probeDelay;
    static final String FEATURE = "oplus.software.radio.data_limit";
    Context ctx;
    HandlerThread worker;
    Looper looper;
    NetCmd netCmd;
    DataLimitService svc;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        ShadowBinder.setCallingUid(1000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.DUMP);
        DataNetworkManager.instance = null;
        AppForegroundMonitor.instance = null;
        ScreenStateMonitor.instance = null;
        DataLimitConfig.instance = null;
        ThermalSpeedManager.INSTANCE = null;
        OplusTrafficStats.socketSpeeds = null;
        OplusNetworkStackManager.tcpCallbacks.clear();
        OlkManager.getInstance(ctx).callbacks.clear();
        OplusFeatureConfigManager.setFeatures("");
        probeDelay = 150;
        DpiManager.getInstance().uidTimestamps.clear();
        netCmd = new NetCmd();
        ShadowServiceManager.addBinderService("oplusnetcmd", IOplusNetworkCmdService.class, netCmd);
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        worker = new HandlerThread("datalimit");
        worker.start();
        looper = worker.getLooper();
        OplusWindowManager.visibleWindows.clear();
        OplusWindowManager.visibleWindows.add(new OplusWindowInfo(
                WindowManager.LayoutParams.TYPE_APPLICATION, "com.example.video", 0));
        DataNetworkManager.getInstance().init(ctx, looper);
        ScreenStateMonitor.getInstance().init(ctx, looper);
        AppForegroundMonitor.getInstance().init(ctx, looper);
    }

    @After
    public void tearDown() {
        worker.quit();
        ShadowBinder.reset();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(looper).idle();
    }

    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(cond.getAsBoolean());
    }

    DataLimitService start() {
        OplusFeatureConfigManager.setFeatures(FEATURE);
        svc = new DataLimitService(ctx, looper);
        idle();
        return svc;
    }

    /** A network whose connections all go to a loopback HTTP server answering 204 after delay ms. */
    public static Network loopbackNetwork(int netId, LongSupplier delay) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(delay.getAsLong()));
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
        URL to = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return new Network(netId) {
            @Override
            public URLConnection openConnection(URL url) throws IOException {
                return to.openConnection();
            }
        };
    }

    /** Brings a Wi-Fi network on "lo" up through the registered network callback. */
    Network bringUp(int netId) throws IOException {
        Network net = loopbackNetwork(netId, () -> probeDelay);
        NetworkCapabilities caps = new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName("lo");
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onAvailable(net, caps, lp, false);
        }
        idle();
        return net;
    }

    @Test
    public void featureAbsentThenObserverStartsEngine() {
        svc = new DataLimitService(ctx, looper);
        idle();
        assertFalse(netCmd.cmds.contains("opluslimitcmd enable all"));

        OplusFeatureConfigManager.setFeatures(FEATURE);
        idle();
        assertTrue(netCmd.cmds.contains("opluslimitcmd enable all"));
    }

    @Test
    public void badScoreWithBackgroundTrafficLimitsAndScreenOffClears() throws Exception {
        start();
        EventCb cb = new EventCb();
        svc.registerDataLimitEvent(cb);
        OplusTrafficStats.socketSpeeds = new SpeedsValueTotal(
                Map.of(0x5000L, new SpeedsValue(10050, Os.if_nametoindex("lo"), 3000, 1000)));
        bringUp(100);
        assertTrue(netCmd.cmds.contains("opluslimitcmd enable interface lo"));
        assertEquals(2, svc.getDataLimitState(100));

        OplusNetworkStackManager.tcpCallbacks.get(0).onNetworkQualityChange(100, 0, 30, false, 0, 0);
        waitFor(() -> cb.got.contains("e 100 1"));
        assertTrue(netCmd.cmds.contains("opluslimitcmd setrule lo down socket 20480 1400 1400"));
        assertEquals(1, svc.getDataLimitState(100));

        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        waitFor(() -> cb.got.contains("e 100 2"));
        assertTrue(netCmd.cmds.contains("opluslimitcmd clearrule lo"));
        assertEquals(0, svc.getDataLimitState(100));
    }

    @Test
    public void binderCallsAndPermission() {
        start();
        assertEquals(-1, svc.getDataLimitState(7));
        assertFalse(svc.clearThermalDataLimit(7));
        assertTrue(svc.setThermalDataLimit(7, 100, 200));
        assertEquals(200L, (long) ThermalSpeedManager.getInstance().getThermalSpeed(7).second);
        assertTrue(svc.clearThermalDataLimit(7));
        EventCb cb = new EventCb();
        svc.registerDataLimitEvent(cb);
        svc.unregisterDataLimitEvent(cb);

        ShadowBinder.setCallingUid(10077);
        try {
            svc.setThermalDataLimit(7, 1, 1);
            throw new AssertionError("no permission check");
        } catch (SecurityException expected) {
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.oplus.permission.safe.PERSISTENT");
        assertTrue(svc.setThermalDataLimit(7, 1, 1));
    }

    @Test
    public void dumpPrintsConfigOrHelp() {
        start();
        StringWriter out = new StringWriter();
        svc.dump(null, new PrintWriter(out, true), new String[] {"fetch", "datalimitconfig"});
        assertTrue(out.toString().contains("OPLUS_DATA_LIMIT_CONFIG"));
        out = new StringWriter();
        svc.dump(null, new PrintWriter(out, true), new String[] {"other"});
        assertTrue(out.toString().contains("help:"));
    }

    @Test
    public void thermalCapGoesToThePolicyAsMessage19() throws Exception {
        start();
        EventCb cb = new EventCb();
        svc.registerDataLimitEvent(cb);
        OplusTrafficStats.socketSpeeds = new SpeedsValueTotal(
                Map.of(0x6000L, new SpeedsValue(10051, Os.if_nametoindex("lo"), 3000, 1000)));
        bringUp(101);

        assertTrue(svc.setThermalDataLimit(101, 700, 650));
        waitFor(() -> cb.got.contains("e 101 1"));
        assertTrue(netCmd.cmds.stream().anyMatch(c -> c.startsWith("opluslimitcmd setrule lo up socket 24576 650 ")));
    }

    @Test
    public void configSettingAndOlkCallbacks() throws Exception {
        start();
        DataLimitConfig config = DataLimitConfig.getInstance(ctx, looper);
        Settings.System.putString(ctx.getContentResolver(), "oplus.radio.data_limit_config", "0");
        idle();
        assertFalse(config.engineerEnable);
        waitFor(() -> netCmd.cmds.contains("opluslimitcmd disable all"));

        OlkManager.OlkListener olk = OlkManager.getInstance(ctx).listeners(47).get(0);
        olk.setApBandwithCallback("com.example.meet", 4000, 800);
        olk.setRealTimeEventCallback("com.example.meet", 1);
        idle();
        assertEquals(4000, (int) config.appPriorityPairs.get("com.example.meet").first);
        olk.setApBandwithCallback("com.example.meet", 0, 0);
        idle();
        assertFalse(config.appPriorityPairs.containsKey("com.example.meet"));
    }

    void recheckAfter(long delayMs, String expectCmd) throws InterruptedException {
        probeDelay = delayMs;
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        idle();
        if (expectCmd != null) {
            waitFor(() -> netCmd.cmds.contains(expectCmd));
        }
    }

    @Test
    public void rechecksCutTheLimitUntilItSettlesAndTheRecordIsUploaded() throws Exception {
        start();
        EventCb cb = new EventCb();
        svc.registerDataLimitEvent(cb);
        OplusTrafficStats.socketSpeeds = new SpeedsValueTotal(
                Map.of(0x7000L, new SpeedsValue(10052, Os.if_nametoindex("lo"), 3000, 1000)));
        bringUp(102);
        OplusNetworkStackManager.tcpCallbacks.get(0).onNetworkQualityChange(102, 0, 30, false, 0, 0);
        waitFor(() -> cb.got.contains("e 102 1"));

        recheckAfter(300, "opluslimitcmd setrule lo down socket 28672 933 933");
        recheckAfter(600, "opluslimitcmd setrule lo down socket 28672 600 600");
        DataLimitRecorder.startTime = 1;
        OplusStatistics.reported.clear();
        recheckAfter(100, null);
        waitFor(() -> !OplusStatistics.reported.isEmpty());
        assertEquals("oplus_data_limit", OplusStatistics.reported.get(0).eventId);
    }

    @Test
    public void logkitSocketPrechecksAndOnlyLimitsFrom200msWithAGoodScore() throws Exception {
        start();
        EventCb cb = new EventCb();
        svc.registerDataLimitEvent(cb);
        DpiManager.getInstance().uidTimestamps.put("com.oplus.logkit", 0x1234ABCDL);
        OplusTrafficStats.socketSpeeds = new SpeedsValueTotal(
                Map.of(0x12340005L, new SpeedsValue(10053, Os.if_nametoindex("lo"), 3000, 1000)));
        bringUp(103);
        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        // 150 ms with no bad score goes back to waiting (and straight to the next precheck)
        waitFor(() -> Collections.frequency(cb.got, "s 103 0") >= 2);
        assertFalse(cb.got.contains("e 103 1"));

        probeDelay = 200;
        waitFor(() -> cb.got.contains("e 103 1"));
    }
}

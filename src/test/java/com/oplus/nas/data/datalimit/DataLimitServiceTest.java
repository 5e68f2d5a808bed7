/*
 * Drives the data-limit service and its helpers under Robolectric. They run on a dedicated worker
 * looper, with a recording network-command daemon registered as a binder service and loopback
 * networks brought up through the registered connectivity callbacks. Each test starts from shared
 * singletons reset in setUp. It pushes inputs such as TCP quality callbacks, broadcasts, settings
 * writes or OLK callbacks, idles both loopers, then checks the daemon's text commands, the
 * client's recorded events and the service state. Work that finishes off the loopers, such as the
 * HTTP probes, is awaited by polling with waitFor. Other tests call the config parser, command
 * builder, recorder, app manager and speed monitor directly.
 */
package com.oplus.nas.data.datalimit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.system.Os;
import android.util.Pair;
import android.view.OplusWindowManager;
import android.view.WindowManager;

import com.oplus.app.OplusWindowInfo;
import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.nas.data.comm.AppForegroundMonitor;
import com.oplus.nas.data.comm.DataNetworkManager;
import com.oplus.nas.data.comm.ScreenStateMonitor;
import com.oplus.nas.data.dpi.DpiManager;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.DpiLevel;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.DpiSpeedItem;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.ResponseGetDpiStreamSpeed;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.ResponseMessage;
import com.oplus.network.IDataLimitEventCb;
import com.oplus.network.IOplusNetworkCmdService;
import com.oplus.network.OlkManager;
import com.oplus.network.OplusNetworkStackManager;
import com.oplus.network.OplusTrafficStats;
import com.oplus.network.stats.IfaceSpeedsValue;
import com.oplus.network.stats.SpeedKey;
import com.oplus.network.stats.SpeedsValue;
import com.oplus.network.stats.SpeedsValueTotal;
import com.oplus.romupdate.RomUpdateProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

import kernel.CommNetlink;

import netd.OplusNetworkCmdDaemon;
import netlink.NetlinkManagerTest;

import oplus.util.OplusStatistics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric uses the plain Application class here rather than one declared in a manifest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataLimitServiceTest {
    /** A binder client: records events as "e netId value" and states as "s netId value". */
    static class EventCb implements IDataLimitEventCb {
        /**
         * The list is synchronized because the test thread polls it in waitFor while other threads
         * may add to it.
         */
        final List<String> got = Collections.synchronizedList(new ArrayList<>());
        /**
         * A fresh Binder for each client makes separate clients distinct binders.
         */
        final Binder binder = new Binder();

        public void dataLimitEvent(int netId, int event) { got.add("e " + netId + " " + event); }
        public void dataLimitStateChange(int netId, int state) { got.add("s " + netId + " " + state); }
        public IBinder asBinder() { return binder; }
    }

    /**
     * Milliseconds that each loopback HTTP reply adds to the Robolectric clock. It is volatile
     * because the server's handler thread reads it while a test changes it.
     */
    static volatile long probeDelay;
    /**
     * Once this feature is set, the service enables its engine, as
     * featureAbsentThenObserverStartsEngine checks.
     */
    static final String FEATURE = "oplus.software.radio.data_limit";
    Context ctx;
    HandlerThread worker;
    Looper looper;
    OplusNetworkCmdDaemon netCmd;
    DataLimitService svc;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Calls default to uid 1000, which binderCallsPermissionAndDump shows passes the
        // permission check before any extra permission is granted.
        ShadowBinder.setCallingUid(1000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.DUMP);
        // Nulling the shared instances makes each test build fresh monitors, config and thermal
        // manager instead of reusing ones bound to an earlier test's worker looper, which tearDown
        // has quit.
        DataNetworkManager.instance = null;
        AppForegroundMonitor.instance = null;
        ScreenStateMonitor.instance = null;
        DataLimitConfig.instance = null;
        ThermalSpeedManager.INSTANCE = null;
        // No socket speeds exist until a test calls socket().
        OplusTrafficStats.socketSpeeds = null;
        // Both callback lists are emptied so that tcpCallbacks.get(0) and listeners(47).get(0)
        // reach the service built by this test.
        OplusNetworkStackManager.tcpCallbacks.clear();
        OlkManager.getInstance(ctx).callbacks.clear();
        // Services an earlier test booted in this sandbox must not hear this test's feature switches
        // (they would register TCP-score and OLK callbacks beside the test's own).
        ReflectionHelpers.<Map<?, ?>>getField(OplusFeatureConfigManager.getInstance(), "mObservers").clear();
        // The feature is off by default; start() or the test itself turns it on.
        OplusFeatureConfigManager.setFeatures("");
        // The default of 150 ms stays below the 200 ms that the logkit test needs before a limit
        // is set.
        probeDelay = 150;
        DpiManager.getInstance().uidTimestamps.clear();
        // A fresh daemon means cmds() sees only this test's commands.
        netCmd = new OplusNetworkCmdDaemon();
        ShadowServiceManager.addBinderService("oplusnetcmd", IOplusNetworkCmdService.class, netCmd);
        // Only networks brought up by bringUp exist during the test.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        // The service and monitors post to this thread's looper, so idle() must drain it as well
        // as the main looper.
        worker = new HandlerThread("datalimit");
        worker.start();
        looper = worker.getLooper();
        OplusWindowManager.visibleWindows.clear();
        // One visible application window means the foreground monitor starts with one app in
        // front.
        OplusWindowManager.visibleWindows.add(new OplusWindowInfo(
                WindowManager.LayoutParams.TYPE_APPLICATION, "com.example.video", 0));
        DataNetworkManager.getInstance().init(ctx, looper);
        ScreenStateMonitor.getInstance().init(ctx, looper);
        AppForegroundMonitor.getInstance().init(ctx, looper);
    }

    @After
    public void tearDown() {
        // Quitting stops the worker thread; the singletons bound to its looper are dropped at the
        // next setUp.
        worker.quit();
        ShadowBinder.reset();
    }

    void idle() {
        // Two passes are made because a message run on one looper can post to the other, and a
        // single pass of each could leave that reply unrun.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(looper).idle();
        }
    }

    /** The text commands the daemon got, in order. */
    List<String> cmds() {
        // Holding the list's lock while streaming stops an append from another thread interleaving
        // with the copy.
        synchronized (netCmd.calls) {
            // Keeps only oplusNetdCmdParse calls and strips that prefix, so "oplusNetdCmdParse
            // opluslimitcmd disable all" becomes "opluslimitcmd disable all".
            return netCmd.calls.stream().filter(c -> c.startsWith("oplusNetdCmdParse "))
                    .map(c -> c.substring("oplusNetdCmdParse ".length())).collect(Collectors.toList());
        }
    }

    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Polls every 50 ms up to 100 times, about 5 s, before the final assert fails.
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(cond.getAsBoolean());
    }

    /** Starts the service with the feature on; its events go to the returned client. */
    EventCb start() {
        // The feature must be set before construction so the service sees it at start-up; idle()
        // then runs what the constructor posted.
        OplusFeatureConfigManager.setFeatures(FEATURE);
        svc = new DataLimitService(ctx, looper);
        idle();
        EventCb cb = new EventCb();
        svc.registerDataLimitEvent(cb);
        return cb;
    }

    static void socket(long cookie, int uid) throws Exception {
        // Installs one socket with the given cookie and uid on "lo", with speeds 3000 and 1000.
        // This gives the service traffic on the interface it can limit.
        OplusTrafficStats.socketSpeeds = new SpeedsValueTotal(
                Map.of(cookie, new SpeedsValue(uid, Os.if_nametoindex("lo"), 3000, 1000)));
    }

    /** A network whose connections all go to a loopback HTTP server answering 204 after delay ms. */
    public static Network loopbackNetwork(int netId, LongSupplier delay) throws IOException {
        // Port 0 lets the system pick a free loopback port; backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // Sleeps 100 ms of real time, then advances the Robolectric clock by the current
            // delay, so a request timed on that clock appears to take the delay. An interrupt only
            // ends the sleep early.
            try { Thread.sleep(100); } catch (InterruptedException e) { }
            ShadowSystemClock.advanceBy(Duration.ofMillis(delay.getAsLong()));
            // Status 204 with length -1 sends no body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
        URL to = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // Overriding openConnection sends every URL opened on this network to the loopback server,
        // whatever its host.
        return new Network(netId) {
            public URLConnection openConnection(URL url) throws IOException { return to.openConnection(); }
        };
    }

    /** Brings a Wi-Fi network on "lo" up through the registered network callback. */
    void bringUp(int netId) throws IOException {
        Network net = loopbackNetwork(netId, () -> probeDelay);
        NetworkCapabilities caps = new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName("lo");
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every registered callback gets onAvailable, so the service and each monitor all learn of
        // the network.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onAvailable(net, caps, lp, false);
        }
        idle();
    }

    /**
     * Without the feature, the constructor sends no enable command; setting the feature later
     * reaches the service through its feature observer.
     */
    @Test
    public void featureAbsentThenObserverStartsEngine() {
        svc = new DataLimitService(ctx, looper);
        idle();
        assertFalse(cmds().contains("opluslimitcmd enable all"));

        OplusFeatureConfigManager.setFeatures(FEATURE);
        idle();
        assertTrue(cmds().contains("opluslimitcmd enable all"));
    }

    @Test
    public void badScoreWithBackgroundTrafficLimitsAndScreenOffClears() throws Exception {
        EventCb cb = start();
        socket(0x5000L, 10050);
        bringUp(100);
        // A new network on "lo" enables limiting on that interface and reports state 2 before any
        // score arrives.
        assertTrue(cmds().contains("opluslimitcmd enable interface lo"));
        assertEquals(2, svc.getDataLimitState(100));

        // A score of 30 for netId 100, with socket traffic present, leads to event 1, a downlink
        // socket rule at 1400 and state 1.
        OplusNetworkStackManager.tcpCallbacks.get(0).onNetworkQualityChange(100, 0, 30, false, 0, 0);
        waitFor(() -> cb.got.contains("e 100 1"));
        assertTrue(cmds().contains("opluslimitcmd setrule lo down socket 20480 1400 1400"));
        assertEquals(1, svc.getDataLimitState(100));

        // Screen-off clears the interface's rules, sends event 2 and drops the state to 0.
        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        waitFor(() -> cb.got.contains("e 100 2"));
        assertTrue(cmds().contains("opluslimitcmd clearrule lo"));
        assertEquals(0, svc.getDataLimitState(100));
    }

    @Test
    public void binderCallsPermissionAndDump() {
        start();
        // NetId 7 has no network, so its state is -1, and clearing fails until a thermal limit has
        // been set.
        assertEquals(-1, svc.getDataLimitState(7));
        assertFalse(svc.clearThermalDataLimit(7));
        assertTrue(svc.setThermalDataLimit(7, 100, 200));
        // The stored pair's second value is the 200 argument.
        assertEquals(200L, (long) ThermalSpeedManager.getInstance().getThermalSpeed(7).second);
        assertTrue(svc.clearThermalDataLimit(7));
        // Unregistering a client that was never registered must not throw.
        svc.unregisterDataLimitEvent(new EventCb());

        // An app uid without the permission gets a SecurityException; granting PERSISTENT lets the
        // same call through.
        ShadowBinder.setCallingUid(10077);
        try {
            svc.setThermalDataLimit(7, 1, 1);
            throw new AssertionError("no permission check");
        } catch (SecurityException expected) {
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.oplus.permission.safe.PERSISTENT");
        assertTrue(svc.setThermalDataLimit(7, 1, 1));

        StringWriter out = new StringWriter();
        // "fetch datalimitconfig" prints the config keys; any other argument prints the help text.
        svc.dump(null, new PrintWriter(out, true), new String[] {"fetch", "datalimitconfig"});
        assertTrue(out.toString().contains("OPLUS_DATA_LIMIT_CONFIG"));
        out = new StringWriter();
        svc.dump(null, new PrintWriter(out, true), new String[] {"other"});
        assertTrue(out.toString().contains("help:"));
    }

    @Test
    public void thermalCapGoesToThePolicyAsMessage19() throws Exception {
        EventCb cb = start();
        socket(0x6000L, 10051);
        bringUp(101);

        assertTrue(svc.setThermalDataLimit(101, 700, 650));
        waitFor(() -> cb.got.contains("e 101 1"));
        // The 650 argument becomes the rate of an uplink socket rule; the rest of that command is
        // not checked.
        assertTrue(cmds().stream().anyMatch(c -> c.startsWith("opluslimitcmd setrule lo up socket 24576 650 ")));
    }

    @Test
    public void configSettingAndOlkCallbacks() throws Exception {
        start();
        DataLimitConfig config = DataLimitConfig.getInstance(ctx, looper);
        // Writing "0" to the setting clears engineerEnable, after which the engine is sent
        // "disable all".
        Settings.System.putString(ctx.getContentResolver(), "oplus.radio.data_limit_config", "0");
        idle();
        assertFalse(config.engineerEnable);
        waitFor(() -> cmds().contains("opluslimitcmd disable all"));

        OlkManager.OlkListener olk = OlkManager.getInstance(ctx).listeners(47).get(0);
        // The app's 4000 is stored as the first value of its priority pair; a later 0,0 call
        // removes the entry.
        olk.setApBandwithCallback("com.example.meet", 4000, 800);
        olk.setRealTimeEventCallback("com.example.meet", 1);
        idle();
        assertEquals(4000, (int) config.appPriorityPairs.get("com.example.meet").first);
        olk.setApBandwithCallback("com.example.meet", 0, 0);
        idle();
        assertFalse(config.appPriorityPairs.containsKey("com.example.meet"));
    }

    void recheckAfter(long delayMs, String expectCmd) throws InterruptedException {
        // Sets the next probe's delay, moves the Robolectric clock 5 s ahead so timed work comes
        // due, runs both loopers, and waits for the expected command when one is given.
        probeDelay = delayMs;
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        idle();
        if (expectCmd != null) {
            waitFor(() -> cmds().contains(expectCmd));
        }
    }

    @Test
    public void rechecksCutTheLimitUntilItSettlesAndTheRecordIsUploaded() throws Exception {
        EventCb cb = start();
        socket(0x7000L, 10052);
        bringUp(102);
        OplusNetworkStackManager.tcpCallbacks.get(0).onNetworkQualityChange(102, 0, 30, false, 0, 0);
        waitFor(() -> cb.got.contains("e 102 1"));

        // Each slower probe cuts the rate: 1400 after the first limit, 933 after a 300 ms probe,
        // and 600 after a 600 ms probe.
        recheckAfter(300, "opluslimitcmd setrule lo down socket 28672 933 933");
        recheckAfter(600, "opluslimitcmd setrule lo down socket 28672 600 600");
        // A non-zero startTime and an emptied report list mean the record uploaded after the 100
        // ms probe is the first one seen.
        DataLimitRecorder.startTime = 1;
        OplusStatistics.reported.clear();
        recheckAfter(100, null);
        waitFor(() -> !OplusStatistics.reported.isEmpty());
        assertEquals("oplus_data_limit", OplusStatistics.reported.get(0).eventId);
    }

    @Test
    public void logkitSocketPrechecksAndOnlyLimitsFrom200msWithAGoodScore() throws Exception {
        EventCb cb = start();
        DpiManager.getInstance().uidTimestamps.put("com.oplus.logkit", 0x1234ABCDL);
        socket(0x12340005L, 10053);
        bringUp(103);
        // Screen-on with the logkit entry and socket in place lets the prechecks run on network
        // 103.
        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        // 150 ms with no bad score goes back to waiting (and straight to the next precheck)
        waitFor(() -> Collections.frequency(cb.got, "s 103 0") >= 2);
        assertFalse(cb.got.contains("e 103 1"));

        // With probes now taking 200 ms, the next precheck leads to limit event 1.
        probeDelay = 200;
        waitFor(() -> cb.got.contains("e 103 1"));
    }

    /**
     * Registers the package with the given uid in the shadow package manager, so lookups between
     * package and uid resolve in the app tests.
     */
    public static void install(String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    DataLimitConfig config() {
        return DataLimitConfig.getInstance(ctx, looper);
    }

    /** The importance provider of the other app: a fixed score per package. */
    public static class Importance extends ContentProvider {
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // The map is wrapped in a HashMap because putSerializable takes a Serializable and
            // Map's static type is not one; it gives com.a a score of 60 and com.b a score of 30.
            out.putSerializable("ability_app_importance_param_0", new HashMap<>(Map.of("com.a", 60, "com.b", 30)));
            return out;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void configParsing() {
        DataLimitConfig c = config();
        // The expected map keeps a.b raised from 300 to 600 and c.d at 900. The empty key, the
        // entry with no colon, the non-numeric value and f:1000 are all absent.
        assertEquals(Map.of("a.b", 600, "c.d", 900), c.parseRateMap("a.b:300,c.d:900,:5,e,x:y,f:1000"));
        assertEquals(Set.of("a", "b"), c.parseAppList("a,,b"));
        assertTrue(c.parseAppList("").isEmpty());

        // The first field turns the feature on, the third sets low to 40, and the ninth sets
        // minRate to 700. The fourth field is 0, yet medium reads 50.
        c.configMap.put("OPLUS_DATA_LIMIT_CONFIG", "1,0,40,0,0,0,0,0,700");
        c.loadConfigs();
        assertTrue(c.featureEnabled);
        assertEquals(40, c.lowRateThreshold);
        assertEquals(50, c.mediumRateThreshold);
        assertEquals(700, c.minRate);
        // spaces are ignored, and parsing stops at a value that is not a number
        c.configMap.put("OPLUS_DATA_LIMIT_CONFIG", "1, 0, 30, x, 0, 0, 0, 0, 800");
        c.loadConfigs();
        assertEquals(30, c.lowRateThreshold);
        // minRate keeps the 700 from the previous load because the ninth field is never reached.
        assertEquals(700, c.minRate);

        // The check is true before any setting is written; "0,1" gives false and "1" gives true.
        assertTrue(c.isEngineerEnabled());
        Settings.System.putString(ctx.getContentResolver(), "oplus.radio.data_limit_config", "0,1");
        assertFalse(c.isEngineerEnabled());
        Settings.System.putString(ctx.getContentResolver(), "oplus.radio.data_limit_config", "1");
        assertTrue(c.isEngineerEnabled());

        // a first key right after the section tag is kept
        c.new DataLimitRomUpdateInfo().parseContentFromXML(
                "<f><defualtconfig><OPLUS_DPI_SPEED_APP>x.y</OPLUS_DPI_SPEED_APP></defualtconfig></f>");
        assertEquals("x.y", c.getConfig("OPLUS_DPI_SPEED_APP", ""));
    }

    @Test
    public void romUpdateBroadcastReloadsAndTellsListeners() {
        List<String> got = new ArrayList<>();
        config().addConfigChangeListener(new DataLimitConfig.IConfigChange() {
            public void featureEnableChange(boolean on) { got.add("enable " + on); }
            public void featureParamChange() { got.add("param"); }
        });
        // The provider is served at the rom-update authority so the broadcast can read version 5
        // of network_data_otunnelconfig, whose first field is 0.
        Robolectric.setupContentProvider(RomUpdateProvider.class, "com.oplus.romupdate.provider.db");
        RomUpdateProvider.publish(ctx, "network_data_otunnelconfig", 5, "<f><version>5</version><defualtconfig>"
                + "<OPLUS_DATA_LIMIT_CONFIG>0,0,30,50,0,0,3200,2,600,0,0</OPLUS_DATA_LIMIT_CONFIG>"
                + "</defualtconfig></f>");
        // The receiver requires this permission before it acts on the broadcast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("oplus.permission.OPLUS_COMPONENT_SAFE");
        ctx.sendBroadcast(new Intent("oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS").putStringArrayListExtra(
                "ROM_UPDATE_CONFIG_LIST", new ArrayList<>(List.of("network_data_otunnelconfig"))));
        idle();
        // The listeners hear the feature switch off first, then the parameter change.
        assertEquals(List.of("enable false", "param"), got);
    }

    @Test
    public void commandStrings() {
        DataLimitCmd cmd = new DataLimitCmd();
        assertTrue(cmd.setRule("wlan0", 0, new SpeedKey(2, 3, 7), 500, 900));
        cmd.deleteRule("wlan0", 1, new SpeedKey(5, 3, 9));
        cmd.setInterfaceEnabled("wlan0", false);
        cmd.setAllEnabled(false);
        // Direction 0 prints as "up" and 1 as "down"; SpeedKey type 2 prints as "dpiapp" and 5 as
        // "socket", each followed by the key's third value.
        assertEquals(List.of("opluslimitcmd setrule wlan0 up dpiapp 7 500 900",
                "opluslimitcmd delrule wlan0 down socket 9", "opluslimitcmd disable interface wlan0",
                "opluslimitcmd disable all"), cmds());
    }

    @Test
    public void mostFrequentApp() {
        DataLimitRecorder r = new DataLimitRecorder(ctx, DataNetworkManager.getInstance(), config());
        // "a" occurs twice, more than any other; an empty list gives "".
        assertEquals("a", r.mostFrequent(new ArrayList<>(List.of("b", "a", "c", "a"))));
        assertEquals("", r.mostFrequent(new ArrayList<>()));
    }

    @Test
    public void socketLimitsFollowTrafficTimesImportanceSquaredPerApp() {
        install("com.a", 10050);
        install("com.b", 10051);
        Robolectric.setupContentProvider(Importance.class, "0@com.oplus.deepthinker.provider.feature");
        DataLimitAppManager apps = new DataLimitAppManager(ctx, looper, AppForegroundMonitor.getInstance(), config());
        HashMap<SpeedKey, SpeedsValue> socks = new HashMap<>();
        SpeedKey a = new SpeedKey(5, 1, 1);
        SpeedKey b = new SpeedKey(5, 1, 2);
        socks.put(a, new SpeedsValue(10050, 1, 60, 40));
        socks.put(b, new SpeedsValue(10051, 1, 100, 0));
        // Each socket's share is its traffic times its importance squared. com.a has 100 * 60² =
        // 360000 and com.b has 100 * 30² = 90000, out of 450000. So 1000 splits into 800 and 200.
        HashMap<SpeedKey, Long> rates = apps.computeSocketLimitSpeeds(socks, 1000);
        assertEquals(800L, (long) rates.get(a));
        assertEquals(200L, (long) rates.get(b));
    }

    @Test
    public void netlinkSpeedRepliesFeedInterfaceSpeeds() throws Exception {
        // Netlink is connected first so that the canned replies under 13 and 12 answer the
        // monitor's speed requests.
        NetlinkManagerTest.connect();
        CommNetlink.INSTANCE.replies.put(13, reply(DpiLevel.DPI_LEVEL_UID, 10080, 10080, 500, 50));
        CommNetlink.INSTANCE.replies.put(12, reply(DpiLevel.DPI_LEVEL_APP, 1000, 77, 20, 2));
        bringUp(100);
        SpeedMonitor m = new SpeedMonitor(looper, config());
        shadowOf(looper).idle();
        m.featureEnabled = true;
        m.dpiManager.matchAllUidEnable = true;
        m.pendingUids.add(100);
        // The clock moves 2 s ahead before speeds are sampled.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));

        int ifIndex = Os.if_nametoindex("lo");
        Pair<Pair<IfaceSpeedsValue, IfaceSpeedsValue>, HashMap<SpeedKey, SpeedsValue>> s = m.getIfaceSpeeds(ifIndex);
        // The interface totals sum both replies: rx 500 + 20 = 520 and tx 50 + 2 = 52.
        assertEquals(520, s.first.second.mRxSpeed);
        assertEquals(52, s.first.second.mTxSpeed);
        // The UID-level item is keyed (1, ifIndex, uid 10080) and the app-level item is keyed (2,
        // ifIndex, dpiId 77).
        assertEquals(Set.of(new SpeedKey(1, ifIndex, 10080), new SpeedKey(2, ifIndex, 77)), s.second.keySet());
    }

    static ResponseMessage reply(DpiLevel level, int uid, long dpiId, long rx, long tx) throws Exception {
        int ifIndex = Os.if_nametoindex("lo");
        // Builds a speed response holding one item on "lo" with the given level, uid, dpiId and
        // rates.
        return ResponseMessage.newBuilder().setRspGetDpiStreamSpeed(ResponseGetDpiStreamSpeed.newBuilder()
                .addStreamUidSpeed(DpiSpeedItem.newBuilder().setUid(uid).setIfidx(ifIndex).setRxSpeed(rx)
                        .setTxSpeed(tx).setType(level).setDpiId(dpiId))).build();
    }

    @Test
    public void packageEventsAndConfigChangesUpdateTheSpeedUidSets() {
        SpeedMonitor m = new SpeedMonitor(looper, config());
        idle();
        for (String action : new String[] {Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED}) {
            // Adding the ota package puts its uid in blockedUids, and removing it takes the uid
            // out again.
            ctx.sendBroadcast(new Intent(action, Uri.parse("package:com.oplus.ota")).putExtra(Intent.EXTRA_UID, 10090));
            idle();
            assertEquals(action.endsWith("ADDED"), m.blockedUids.contains(10090));
        }

        install("com.android.vending", 10091);
        // With com.android.vending installed, message 2 to the config handler leaves its uid in
        // unlistedUids.
        config().romUpdateHandler.sendEmptyMessage(2);
        idle();
        assertTrue(m.unlistedUids.contains(10091));
    }

    @Test
    public void foregroundChangeToAMustLimitAppTellsLimitListeners() {
        DataLimitAppManager apps = new DataLimitAppManager(ctx, looper, AppForegroundMonitor.getInstance(), config());
        List<String> got = new ArrayList<>();
        apps.limitListeners.add(new DataLimitAppManager.AppLimitListener() {
            public void appMustLimitChange(boolean on) { got.add("must " + on); }
        });
        // A wemeet window becoming visible makes the foreground refresh report exactly one
        // must-limit change, to true.
        OplusWindowManager.visibleWindows.add(new OplusWindowInfo(
                WindowManager.LayoutParams.TYPE_APPLICATION, "com.tencent.wemeet.app", 0));
        AppForegroundMonitor.getInstance().refreshForegroundApps();
        idle();
        assertEquals(List.of("must true"), got);
        assertTrue(apps.foregroundApps.contains("com.tencent.wemeet.app"));
    }
}

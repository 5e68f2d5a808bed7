/*
 * Drives scenario scoring through the service started in setUp. Each test sets a fake foreground
 * app list, a network connection and kernel or telephony events, then checks which per-uid state
 * machines exist, which state they reach and which scores reach the registered listener. setUp
 * clears singleton fields by reflection so that each test gets fresh instances. It then turns on
 * the data_eval3 feature, maps uids to packages, and starts the monitor, the network manager and
 * the service on the main looper in that order. Time is the fake system clock, moved with advance.
 * Handler work runs through idle or the polling await helper, since some machines process messages
 * away from the test thread.
 */
package com.oplus.nas.data.datascore.scenarios;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.telephony.*;

import org.robolectric.RuntimeEnvironment;

import com.android.internal.util.IState;
import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.nas.data.comm.AppForegroundMonitor;
import com.oplus.nas.data.comm.DataNetworkManager;
import com.oplus.nas.data.datascore.DataScoreConfig;
import com.oplus.nas.data.datascore.DataScoreService;
import com.oplus.network.IOplusNetScoreChange;
import com.oplus.network.OlkManager;
import com.oplus.network.OplusNetworkKPI;

import kernel.NetScore;
import oplus.util.OplusStatistics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The data score v3 scenarios, started through DataScoreService.init with data_eval3 on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = com.oplus.nas.NetlinkNameShadow.class,
        instrumentedPackages = "com.oplus.nas.data.datascore.scenarios")
public class ScenariosTest {
    /**
     * Fake app uids. setUp maps each one to a package name, and maps uid 1000 separately to the
     * android package.
     */
    static final int GAME = 10001, OTHER = 10002, WECHAT = 10003, AWEME = 10004, SYSUI = 10005, LONG = 10006;
    Context ctx;
    ScenariosManager sm;
    /**
     * Each entry is {netId, old score, new score} as given to the listener. The list is
     * copy-on-write because the test thread reads it through await while callbacks add to it.
     */
    final List<int[]> scores = new CopyOnWriteArrayList<>();
    /**
     * Records only score changes and ignores KPI changes.
     */
    final IOplusNetScoreChange listener = new IOplusNetScoreChange.Stub() {
        public void networkScoreChange(int netId, int old, int now, boolean better, int dns, int o) {
            scores.add(new int[] {netId, old, now});
        }
        public void networkKPIChange(OplusNetworkKPI kpi) {}
    };

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Nulls every static field whose type is its own class, which covers the singleton
        // instance fields. getInstance then builds a new object in each test rather than returning
        // one left over from an earlier test.
        for (Class<?> c : new Class<?>[] {ScenariosManager.class, DataScoreService.class,
                AppForegroundMonitor.class, DataNetworkManager.class, DataScoreConfig.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        OplusFeatureConfigManager.setFeatures("oplus.software.radio.data_eval3");
        // Pairs of uid string and package name. The tests' type checks show that the scenario
        // class chosen for a uid depends on the package the package manager reports for it.
        String[][] apps = {{"" + GAME, "com.tencent.tmgp.sgame"}, {"" + OTHER, "org.example.app"},
                {"" + WECHAT, "com.tencent.mm"}, {"" + AWEME, "com.ss.android.ugc.aweme"},
                {"" + SYSUI, "com.android.systemui"}, {"" + LONG, "tv.danmaku.bili"}, {"1000", "android"}};
        for (String[] a : apps) {
            shadowOf(ctx.getPackageManager()).setPackagesForUid(Integer.parseInt(a[0]), a[1]);
        }
        // The monitor and network manager are started before the service, and the listener is
        // registered before idle runs the posted setup work. ScenariosManager is read only after
        // that.
        Looper main = Looper.getMainLooper();
        AppForegroundMonitor.getInstance().init(ctx, main);
        DataNetworkManager.getInstance().init(ctx, main);
        DataScoreService.getInstance().init(ctx, main);
        DataScoreService.getInstance().registerScoreChange(listener);
        idle();
        sm = ScenariosManager.getInstance();
        advance(1000); // scenario clocks are the fake clock: start past the 1 s gate
    }

    static void advance(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 200 times with a 10 ms sleep, about 2 s in all, and runs main-looper tasks each
     * round. It then asserts the condition, so a timeout fails the test instead of passing
     * unnoticed.
     */
    static void await(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(c.getAsBoolean());
    }

    /**
     * Arguments alternate a package name and an Integer uid: foreground("a", 1, "b", 2) puts two
     * entries, and no arguments leaves the map empty. The map is replaced under its own lock.
     * Listeners are then told from a copy of the listener list, so changes to that list during the
     * calls do not disturb the loop.
     */
    void foreground(Object... pkgUid) {
        AppForegroundMonitor m = AppForegroundMonitor.getInstance();
        synchronized (m.fgApps) {
            m.fgApps.clear();
            for (int i = 0; i < pkgUid.length; i += 2) {
                m.fgApps.put((String) pkgUid[i], (Integer) pkgUid[i + 1]);
            }
        }
        for (AppForegroundMonitor.AppChangeListener l : new ArrayList<>(m.appChangeListeners)) {
            l.foregroundAppChange();
        }
        idle();
    }

    /**
     * Hands the network to DataNetworkManager through its callback first, with INTERNET capability
     * and wifi or cellular transport. It idles so that manager has processed the network before
     * ScenariosManager.networkConnect is called.
     */
    Network connect(int netId, boolean cellular) {
        Network n = new Network(netId);
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName("lo");
        NetworkCapabilities nc = new NetworkCapabilities.Builder().addTransportType(cellular
                ? NetworkCapabilities.TRANSPORT_CELLULAR : NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        DataNetworkManager dnm = DataNetworkManager.getInstance();
        dnm.networkCallback.onAvailable(n, nc, lp, false);
        idle();
        sm.networkConnect(n);
        return n;
    }

    /**
     * Reads the private set list by reflection and copies it while locking the list object itself,
     * so the tests work on a snapshot.
     */
    @SuppressWarnings("unchecked")
    List<ScenariosManager.ScenariosSet> sets() throws Exception {
        Field f = ScenariosManager.class.getDeclaredField("mScenariosSets");
        f.setAccessible(true);
        synchronized (f.get(sm)) {
            return new ArrayList<>((List<ScenariosManager.ScenariosSet>) f.get(sm));
        }
    }

    /**
     * Returns the base machine of the first set with that uid, or null when the uid has no set;
     * tests use null to check that a set was removed.
     */
    NetworkScoreStateMachine machine(int uid) throws Exception {
        for (ScenariosManager.ScenariosSet s : sets()) {
            if (s.uid == uid) return s.baseScenarios;
        }
        return null;
    }

    static String state(NetworkScoreStateMachine m) {
        IState s = m.getCurrentState();
        return s == null ? "" : s.getName();
    }

    /**
     * Builds the kernel score array. Slot 0 is the link index, slots 1 and 2 stay 0, and the given
     * values follow from slot 3: kpi(2, 100, 200) sends {2, 0, 0, 100, 200}.
     */
    void kpi(int link, int... nine) {
        int[] v = new int[3 + nine.length];
        v[0] = link;
        System.arraycopy(nine, 0, v, 3, nine.length);
        NetScore.INSTANCE.notifyScore(v);
    }

    /**
     * Writes the eight KPI fields directly so that calculateScore can be called without any kernel
     * message.
     */
    void setKpi(NetworkScoreStateMachine m, int upRtt, int upPk, int upRePk, int upRate,
            int downRtt, int downPk, int downRePk, int downRate) {
        m.uplinkRtt = upRtt; m.uplinkPackets = upPk; m.uplinkRetransPackets = upRePk;
        m.uplinkRetransRate = upRate; m.downlinkRtt = downRtt; m.downlinkPackets = downPk;
        m.downlinkRetransPackets = downRePk; m.downlinkRetransRate = downRate;
    }

    @Test
    public void scenarioSetFollowsForegroundScreenAndNetwork() throws Exception {
        // Four apps are in the foreground but only two sets are expected, so uid 1000 and SYSUI
        // get no set here.
        foreground("com.tencent.tmgp.sgame", GAME, "org.example.app", OTHER,
                "android", 1000, "com.android.systemui", SYSUI);
        Network n = connect(100, false);
        assertEquals(2, sets().size());
        assertTrue(machine(GAME) instanceof GameScenarios);
        assertTrue(machine(OTHER) instanceof CommonScenario);
        NetworkScoreStateMachine game = machine(GAME);

        // Replacing the app list removes OTHER's set, keeps the very same GAME machine and adds a
        // machine for WECHAT. Among the kernel messages sent, at least one has type 2.
        foreground("com.tencent.tmgp.sgame", GAME, "com.tencent.mm", WECHAT);
        assertNull(machine(OTHER));
        assertSame(game, machine(GAME));
        assertTrue(machine(WECHAT) instanceof WeChatScenarioStateMachine);
        assertTrue(NetScore.INSTANCE.received.stream().anyMatch(r -> r[0] == 2));

        // Screen off drops every set, and screen on rebuilds the two sets from the unchanged
        // foreground list.
        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals(0, sets().size());
        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(2, sets().size());

        // Losing the network removes all sets, and the last kernel message sent has type 5.
        sm.networkLost(n);
        assertEquals(0, sets().size());
        int[] last = NetScore.INSTANCE.received.get(NetScore.INSTANCE.received.size() - 1);
        assertEquals(5, last[0]);
    }

    @Test
    public void kpiOfTheLinkIsScoredOthersIgnored() throws Exception {
        foreground("org.example.app", OTHER);
        connect(100, false);
        NetworkScoreStateMachine m = machine(OTHER);
        // A sample for a different link index produces no score change, even after a wait and an
        // idle.
        kpi(m.linkIndex + 1, 100, 200, 0, 0, 100, 200, 0, 0, 0);
        Thread.sleep(100);
        idle();
        assertTrue(scores.isEmpty());
        // heavy traffic, no retransmits: scenario 1 gives 100
        kpi(m.linkIndex, 100, 200, 0, 150, 100, 200, 0, -3, 0);
        await(() -> !scores.isEmpty());
        assertEquals(100, scores.get(0)[2]);
        // The sample carried retransmit rates 150 and -3, yet both stored rates are 0.
        assertEquals(0, m.uplinkRetransRate);
        assertEquals(0, m.downlinkRetransRate);
        // KPI is looked up per uid and network; a uid without a set gets null.
        assertEquals(200, sm.getUidKpi(OTHER, m.network).uplink_packets);
        assertNull(sm.getUidKpi(GAME, m.network));
        // below 60, the first good low-traffic sample keeps the score and the second recovers it
        advance(1100);
        m.score = 50;
        kpi(m.linkIndex, 200, 2, 0, 0, 200, 2, 0, 0, 0);
        kpi(m.linkIndex, 200, 2, 0, 0, 200, 2, 0, 0, 0);
        // 77 is 100 - 200 * 0.111 = 77.8, truncated. It is the low-traffic recovery that
        // calculateScoreBands checks step by step.
        await(() -> m.score != 50);
        assertEquals(77, m.score);
    }

    @Test
    public void lostNetworkDeletesTheLinkNoScenarioHolds() throws Exception {
        // Cleared first so that the type-4 and type-5 messages looked up below come from this test
        // alone.
        NetScore.INSTANCE.received.clear();
        // With no foreground app, connecting builds no set, yet a type-4 message for the link is
        // still sent.
        foreground();
        Network n = connect(100, false);
        assertEquals(0, sets().size());
        int[] added = NetScore.INSTANCE.received.stream().filter(r -> r[0] == 4).findFirst().get();
        DataNetworkManager.getInstance().networkCallback.onLost(n);
        idle();
        sm.networkLost(n);
        // The type-5 message must carry the same second value as the type-4 message, so the
        // deleted link is the one that was added.
        await(() -> NetScore.INSTANCE.received.stream().anyMatch(r -> r[0] == 5));
        assertTrue(NetScore.INSTANCE.received.stream().anyMatch(r -> r[0] == 5 && r[1] == added[1]));
    }

    @Test
    public void networkScoreAndRttQueries() throws Exception {
        foreground("com.tencent.tmgp.sgame", GAME, "org.example.app", OTHER);
        Network n = connect(100, false);
        // Before any machine has scored, the network score reads 77777. Once scores are set, it is
        // 55, the lower of 70 and 55, and the rtt is 300, the smaller of the two uplink rtts.
        assertEquals(77777, sm.getNetworkScore(n));
        machine(GAME).score = 70;
        machine(OTHER).score = 55;
        machine(GAME).uplinkRtt = 300;
        machine(OTHER).uplinkRtt = 900;
        assertEquals(55, sm.getNetworkScore(n));
        assertEquals(300, sm.getNetworkRtt(n));
        // After the loss the score keeps its last value of 55 and the rtt reads -1. Once 6 s of
        // fake time pass, the score reads -2.
        sm.networkLost(n);
        assertEquals(55, sm.getNetworkScore(n));
        assertEquals(-1, sm.getNetworkRtt(n));
        advance(6000);
        assertEquals(-2, sm.getNetworkScore(n));
    }

    @Test
    public void stuckProbeScoresByDelayBands() throws Exception {
        foreground("com.ss.android.ugc.aweme", AWEME);
        connect(100, false);
        AwemeScenario m = (AwemeScenario) machine(AWEME);
        // Every type-1 listener is told that the app's AP state is true, and the machine is then
        // awaited in DefaultState.
        for (OlkManager.OlkListener l : OlkManager.getInstance(ctx).listeners(1)) {
            l.setApStateCallback("com.ss.android.ugc.aweme", true);
        }
        idle();
        await(() -> state(m).equals("DefaultState"));
        Thread.sleep(50);
        // Message 29 carries the probe id in arg1 and the delay in obj. A matching id with 450 ms
        // gives score 45 and resets the id to -1.
        m.sendMessage(m.obtainMessage(29, m.mStuckProbeId, 0, 450L));
        await(() -> !scores.isEmpty());
        assertEquals(45, scores.get(0)[2]);
        assertEquals(-1, m.mStuckProbeId);
        // expiry scores 0 (after the 1 s limit on big jumps)
        advance(1100);
        // Message 30 is the probe expiry, scored 0. The advance above lets the drop from 45 to 0
        // pass the one-second limit on big jumps.
        m.sendMessage(30);
        await(() -> scores.size() == 2);
        assertEquals(0, scores.get(1)[2]);
        // each result clears the probe id, so three good results in a row go back to active
        for (int i = 0; i < 3; i++) {
            // arg1 of -1 matches the cleared probe id, so each 100 ms result is accepted.
            m.sendMessage(m.obtainMessage(29, -1, 0, 100L));
        }
        await(() -> state(m).equals("ActiveState"));
    }

    @Test
    public void weChatVideoAndStuckEvents() throws Exception {
        foreground("com.tencent.mm", WECHAT);
        connect(100, false);
        NetworkScoreStateMachine m = machine(WECHAT);
        // Video start leads to VideoState. A stuck report of true leads to DefaultState, false
        // leads back to VideoState with score 100, and video stop leads to ActiveState.
        sm.startVideo();
        await(() -> state(m).equals("VideoState"));
        sm.reportWeChatEvent(true);
        await(() -> state(m).equals("DefaultState"));
        sm.reportWeChatEvent(false);
        await(() -> state(m).equals("VideoState") && m.score == 100);
        sm.stopVideo();
        await(() -> state(m).equals("ActiveState"));
    }

    @Test
    public void gameBattleLatencyAndTelephonyRebind() throws Exception {
        foreground("com.tencent.tmgp.sgame", GAME);
        connect(100, false);
        GameScenarios m = (GameScenarios) machine(GAME);
        // The SIM state broadcast registers exactly one telephony callback, and the events below
        // are raised through it.
        ctx.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        idle();
        assertEquals(1, OplusTelephonyManager.callbacks.size());
        OplusTelephonyManager tm = new OplusTelephonyManager(ctx);
        Bundle on = new Bundle();
        on.putBoolean("gameState", true);
        // Event 3017 with gameState true enters BattleState. Event 3022 with latency 120 then
        // gives score 90, and a latency of -1 is not taken, so 120 remains.
        tm.raiseEvent(0, 3017, on);
        await(() -> state(m).equals("BattleState") && sm.isInGameBattle());
        Bundle lat = new Bundle();
        lat.putString("latency", "120");
        tm.raiseEvent(0, 3022, lat);
        await(() -> m.score == 90);
        lat.putString("latency", "-1");
        tm.raiseEvent(0, 3022, lat);
        Thread.sleep(100);
        assertEquals(120, m.latency);
        // Moves past one second so that the jump back to 100 at game end is not held by the
        // big-jump limit.
        advance(1100);
        on.putBoolean("gameState", false);
        tm.raiseEvent(0, 3017, on);
        await(() -> m.score == 100);

        // Binder death drops the callback, and it is registered again only after 5 s of fake time.
        OplusTelephonyManager.binderDied();
        idle();
        assertEquals(0, OplusTelephonyManager.callbacks.size());
        advance(5000);
        idle();
        assertEquals(1, OplusTelephonyManager.callbacks.size());
    }

    @Test
    public void cellularSignalRescoresGameWithRsrpPenalty() throws Exception {
        foreground("com.tencent.tmgp.sgame", GAME);
        connect(100, true);
        GameScenarios m = (GameScenarios) machine(GAME);
        TelephonyManager tm = ctx.getSystemService(TelephonyManager.class);
        // The subscription's manager is set first: setting the default data subscription already
        // broadcasts the change, and the machine's thread may take it at once.
        shadowOf(tm).setTelephonyManagerForSubscriptionId(1, tm);
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        ctx.sendBroadcast(new Intent("android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED"));
        await(() -> m.signalCallbackReady);
        m.latency = 120;
        // Only the NR part has values; its fourth constructor argument is the SS-RSRP of -118 that
        // the machine is awaited to read.
        SignalStrength ss = new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(),
                new CellSignalStrengthNr(-1, -1, -1, -118, -10, 5));
        shadowOf(tm).setSignalStrength(ss);
        await(() -> m.rsrp == -118 && !scores.isEmpty());
        DataScoreConfig c = DataScoreConfig.getInstance();
        // Latency 120 alone scores 90, as in the battle test. The bound is therefore 90 less a
        // penalty that scales with how far -118 lies below targetGoodRsrp, relative to the
        // good-to-worst range, times rsrpPercent.
        float rsrpPenalty = 90 * c.rsrpPercent * (c.targetGoodRsrp + 118f) / (c.targetGoodRsrp - c.targetWorstRsrp);
        assertTrue(scores.get(scores.size() - 1)[2] <= (int) (90 - rsrpPenalty));
    }

    @Test
    public void dailyProbeCountIsReportedAndReset() {
        // One probe for AWeMeScenarios and two for GameScenarios are counted in slots 2 and 3 of
        // the report, for a total of 3. The date change reports the counts and then resets every
        // slot to 0.
        sm.setTcpShakeCount("AWeMeScenarios");
        sm.setTcpShakeCount("GameScenarios");
        sm.setTcpShakeCount("GameScenarios");
        ctx.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        idle();
        OplusStatistics.Event e = OplusStatistics.reported.get(OplusStatistics.reported.size() - 1);
        assertEquals("network_score", e.eventId);
        assertEquals("1:0;2:1;3:2;4:0;5:0;all:3", e.values.get("ScoreProbeCount"));
        assertEquals("1:0;2:0;3:0;4:0;5:0;all:0", sm.getTcpHandShakeCount());
    }

    @Test
    public void calculateScoreBands() throws Exception {
        foreground("org.example.app", OTHER, "com.ss.android.ugc.aweme", AWEME,
                "com.tencent.mm", WECHAT, "tv.danmaku.bili", LONG);
        connect(100, false);
        NetworkScoreStateMachine common = machine(OTHER), aweme = machine(AWEME), wechat = machine(WECHAT);
        // downlink-heavy, avgRtt 400: common scenario 2 band 70 less 4, aweme band 59 less 4
        setKpi(common, 400, 10, 0, 0, 400, 100, 0, 0);
        setKpi(aweme, 400, 10, 0, 0, 400, 100, 0, 0);
        // Both machines get identical KPI, so the gap between 66 and 55 comes only from their
        // different bands.
        assertEquals(Integer.valueOf(66), common.calculateScore().first);
        assertEquals(Integer.valueOf(55), aweme.calculateScore().first);
        // wechat scenario 3 between 150 and 250 takes rtt / 100, as the other bands do
        setKpi(wechat, 200, 20, 0, 0, 200, 20, 0, 0);
        assertEquals("scenarios 3", wechat.calculateScore().second);
        assertEquals(Integer.valueOf(88), wechat.calculateScore().first);
        // low package recovery below 60: -1 first, then 100 - rtt * 0.111
        common.score = 50;
        setKpi(common, 200, 2, 0, 0, 200, 2, 0, 0);
        // The same KPI gives -1 on the first call and 77 on the second, so calculateScore keeps
        // state between calls while the score is below 60.
        assertEquals(Integer.valueOf(-1), common.calculateScore().first);
        assertEquals(Integer.valueOf(77), common.calculateScore().first);
        NetworkScoreStateMachine lv = machine(LONG);
        assertTrue(lv instanceof LongVideoScenarios);
        // band 59 (uplink retransmits over 30), weighted retransmits 3 cost 3, rtt 300 costs 3
        setKpi(lv, 300, 10, 0, 40, 300, 100, 0, 0);
        // 59 - 3 - 3 = 53.
        assertEquals(Integer.valueOf(53), lv.calculateScore().first);
    }

    @Test
    public void notifyGateRateLimitAndFailingListener() throws Exception {
        foreground("org.example.app", OTHER);
        connect(100, false);
        NetworkScoreStateMachine m = machine(OTHER);
        // The first added listener always throws and the second records the new score; both come
        // after the listener from setUp.
        DataScoreService.getInstance().registerScoreChange(new IOplusNetScoreChange.Stub() {
            public void networkScoreChange(int a, int b, int c, boolean d, int e, int f) throws RemoteException {
                throw new RemoteException("gone");
            }
            public void networkKPIChange(OplusNetworkKPI kpi) {}
        });
        List<Integer> heard = new ArrayList<>();
        DataScoreService.getInstance().registerScoreChange(new IOplusNetScoreChange.Stub() {
            public void networkScoreChange(int a, int b, int c, boolean d, int e, int f) {
                heard.add(c);
            }
            public void networkKPIChange(OplusNetworkKPI kpi) {}
        });
        // m.score changes only when a notify passes the gate, so each assertion below shows
        // whether that call was accepted.
        m.notifyScoreChange(80, "t");
        assertEquals(80, m.score);
        assertEquals(List.of(80), heard);   // a listener after the failing one still hears it
        m.notifyScoreChange(83, "t");        // change under 5: dropped
        assertEquals(80, m.score);
        m.notifyScoreChange(40, "t");        // big jump within 1 s: dropped
        assertEquals(80, m.score);
        advance(1100);
        m.notifyScoreChange(40, "t");
        assertEquals(40, m.score);
    }

    @Test
    public void gameLevelTiers() throws Exception {
        foreground("com.tencent.tmgp.sgame", GAME);
        connect(100, false);
        GameScenarios m = (GameScenarios) machine(GAME);
        // The eight configured latency thresholds map to scores from 100 down to 30 in steps of
        // 10, and one above the last threshold gives 0. Each step first advances 1.1 s so the
        // one-second limit on jumps does not hold the score back.
        int[] levels = DataScoreConfig.getInstance().gameLevels;
        int[] expect = {100, 90, 80, 70, 60, 50, 40, 30};
        // Starts from 77777, the value a machine reads before it has scored.
        m.score = 77777;
        for (int i = 0; i < 8; i++) {
            m.latency = levels[i];
            advance(1100);
            m.calcScore();
            assertEquals(expect[i], m.score);
        }
        m.latency = levels[7] + 1;
        advance(1100);
        m.calcScore();
        assertEquals(0, m.score);
    }
}

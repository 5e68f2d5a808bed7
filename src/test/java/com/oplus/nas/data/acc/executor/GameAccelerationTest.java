/*
 * Drives GameCelluarNetworkInfo through telephony events and checks what it sends to an in-process
 * AccService. setUp resets the shared static state of the telephony, thermal, network-stack,
 * collector and id helpers. It then installs one game with uid 10123, makes the info object the
 * singleton, and narrows its game list to that package. Events enter through telephony.raiseEvent,
 * and then the main looper is idled so that handler work runs against Robolectric's clock. Tests
 * that wait on netlink or on the id fetch add short real sleeps while they poll.
 */
package com.oplus.nas.data.acc.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.OplusTelephonyManager;

import app.network.info.NetworkInfoCollector;
import app.openid.log.OpenIdState;

import com.oplus.acc.gac.AccService;
import com.oplus.acc.gac.bean.LinkboostInfo;
import com.oplus.acc.gac.bean.LinkboostInfoBack;
import com.oplus.network.OplusNetworkStackManager;
import com.oplus.util.OplusHoraeThermalHelper;

import com.oplus.netlink.proto.OplusNetlinkMsgProto.NotifyGameMainServerIp;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.NotifyMessage;

import kernel.CommNetlink;
import monitor.Watchdog;
import netlink.NetlinkManagerTest;

import oplus.util.OplusStatistics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GameAccelerationTest {
    static final String GAME = "com.example.game";
    Application ctx;
    AccService acc;
    OplusTelephonyManager telephony;
    /**
     * This is a shared singleton, so setUp resets its listeners, availability and counters before
     * each test.
     */
    OplusHoraeThermalHelper thermal = OplusHoraeThermalHelper.getInstance();
    GameCelluarNetworkInfo info;

    @Before
    public void setUp() throws Exception {
        // Netlink is connected before the info object exists; later tests read the requests that
        // the info object sent through CommNetlink.INSTANCE.
        NetlinkManagerTest.connect();
        ctx = RuntimeEnvironment.getApplication();
        acc = new AccService();
        // Binding to AccService.COMPONENT hands back acc's binder, so the info object calls this
        // instance and its counters and lists record each call.
        shadowOf(ctx).setComponentNameAndServiceForBindService(AccService.COMPONENT, acc.binder);
        telephony = OplusTelephonyManager.getInstance(ctx);
        telephony.callbacks.clear();
        telephony.connectable = true;
        telephony.connectCount = 0;
        thermal.listeners.clear();
        thermal.available = true;
        thermal.addCount = 0;
        OplusNetworkStackManager.tcpCallbacks.clear();
        // Clearing these statics keeps one test from starting with an instance or id left over
        // from an earlier test.
        NetworkInfoCollector.instance = null;
        OpenIdState.openId = null;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = GAME;
        pkg.applicationInfo = new android.content.pm.ApplicationInfo();
        pkg.applicationInfo.packageName = GAME;
        pkg.applicationInfo.uid = 10123;
        shadowOf(ctx.getPackageManager()).installPackage(pkg);
        info = new GameCelluarNetworkInfo(ctx, Looper.getMainLooper());
        GameCelluarNetworkInfo.sInstance = info;
        // Lets the work posted by the constructor run first; gamePackages is overwritten only
        // afterwards.
        idle(0);
        info.gamePackages = new String[] {GAME};
    }

    void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Event 3024 carries the acceleration switch as a boolean; every other id carries gameInfo
     * JSON. For example, key GAME with value APP_FOREGROUND gives
     * {"PKG_NAME":"com.example.game","APP_FOREGROUND":"1"}.
     */
    void event(int id, String key, Object value) {
        Bundle b = new Bundle();
        if (id == 3024) {
            b.putBoolean("gameSwitch", (Boolean) value);
        } else {
            b.putString("gameInfo", "{\"PKG_NAME\":\"" + key + "\",\"" + value + "\":\"1\"}");
        }
        telephony.raiseEvent(0, id, b);
        // Runs what the event posted, so the assertions see its effects.
        idle(0);
    }

    /**
     * A foreground event for the game followed by switch-on; every test that needs a running
     * session starts with this.
     */
    void start() {
        event(3023, GAME, "APP_FOREGROUND");
        event(3024, null, true);
    }

    /**
     * Builds a LinkboostInfoBack through its Parcel creator. Fields are written in the order the
     * creator reads them: three strings, three longs, three null string arrays, the whitelist, and
     * then the wifi, cell and temperature values.
     */
    static LinkboostInfoBack back(String[] whiteList, int wifi, int cell, int temp) {
        Parcel p = Parcel.obtain();
        p.writeString("p");
        p.writeString("t");
        p.writeString("ip");
        p.writeLong(1);
        p.writeLong(2);
        p.writeLong(3);
        p.writeStringArray(null);
        p.writeStringArray(null);
        p.writeStringArray(null);
        p.writeStringArray(whiteList);
        p.writeInt(wifi);
        p.writeInt(cell);
        p.writeInt(temp);
        // Rewinds the parcel so the creator reads from the first field.
        p.setDataPosition(0);
        return LinkboostInfoBack.CREATOR.createFromParcel(p);
    }

    @Test
    public void switchOnBindsRegistersListenerAndSendsGameEvents() {
        start();
        assertTrue(info.isServiceBound);
        assertEquals(1, acc.registerCount);
        // Events 0, 1 and 2 must all be present; their order is not checked.
        assertTrue(acc.events.containsAll(java.util.List.of(0, 1, 2)));
        Parcel p = Parcel.obtain();
        // The first info sent must begin with the game's package name.
        acc.infos.get(0).writeToParcel(p, 0);
        p.setDataPosition(0);
        assertEquals(GAME, p.readString());
        assertEquals(1, telephony.connectCount);
        assertEquals(1, thermal.listeners.size());
        // Starting the game must report a 10002 statistic whose keymessage is "true".
        assertTrue(OplusStatistics.reported.stream().anyMatch(e -> "10002".equals(e.values.get("eventId"))
                && "true".equals(e.values.get("keymessage"))));
    }

    @Test
    public void backgroundEndsTheGameAfterTheTimerAndForegroundCancelsIt() {
        start();
        event(3023, GAME, "APP_BACKGROUND");
        // Returning to the foreground before the timeout cancels the pending end, so no event 4
        // follows even after 60 s.
        event(3023, GAME, "APP_FOREGROUND");
        idle(60000);
        assertFalse(acc.events.contains(4));
        event(3023, GAME, "APP_BACKGROUND");
        // Exactly BACKGROUND_TIMEOUT_MS is not yet enough to end the game. The extra 5000 ms lets
        // the end run: it sends event 4, unregisters once, unbinds and empties the sessions.
        idle(session.GameSession.BACKGROUND_TIMEOUT_MS);
        assertFalse(acc.events.contains(4));
        idle(5000);
        assertEquals(4, (int) acc.events.get(acc.events.size() - 1));
        assertEquals(1, acc.unregisterCount);
        assertFalse(info.isServiceBound);
        assertTrue(info.gameSessions.isEmpty());
    }

    @Test
    public void nothingIsDispatchedForAForeignPackageSwitchOffOrNoService() {
        start();
        acc.events.clear();
        // Each call breaks one guard in turn: a different current game, acceleration switched off,
        // then no service. None of them may reach acc.
        info.currentGamePkg = "com.example.other";
        info.sendGameEvent(3, GAME);
        info.currentGamePkg = GAME;
        info.accelerateEnabled = false;
        info.sendGameEvent(3, GAME);
        info.accelerateEnabled = true;
        info.accService = null;
        info.sendGameEvent(3, GAME);
        assertTrue(acc.events.isEmpty());
    }

    @Test
    public void retriesStopAtTheirCaps() {
        // Registration is refused, telephony will not connect and thermal adds fail; messages 16
        // and 18 then start the telephony and thermal retries.
        acc.registerResult = false;
        start();
        telephony.connectable = false;
        info.handler.sendEmptyMessage(16);
        thermal.available = false;
        thermal.addCount = 0;
        info.thermalRetryCount = 0;
        info.handler.sendEmptyMessage(18);
        idle(300000);
        // 300 s of clock lets every retry run out. That gives 5 register calls, 1 connect from
        // start plus 6 retries, and 11 thermal adds.
        assertEquals(5, acc.registerCount);
        assertEquals(1 + 6, telephony.connectCount);
        assertEquals(11, thermal.addCount);
    }

    /** The bind attempts reported (key log 10001) since the statistics were cleared. */
    static long bindAttempts() {
        // Counts the bind attempts recorded in the statistics.
        return OplusStatistics.reported.stream().filter(e -> "10001".equals(e.values.get("eventId"))).count();
    }

    /** With the acc app refusing the bind, each watchdog check binds once, MAX_RETRIES checks in all. */
    @Test
    public void refusedBindIsRetriedMaxRetriesTimes() {
        // Each bind to the component is refused; the statistics are cleared so that only this
        // test's attempts are counted.
        shadowOf(ctx).declareComponentUnbindable(AccService.COMPONENT);
        OplusStatistics.reported.clear();
        start();
        idle(600000);
        // The extra 1 is the first bind made by start().
        assertEquals(1 + Watchdog.MAX_RETRIES, bindAttempts());
    }

    /** A bind that throws leaves no bind in flight, so each watchdog check binds again. */
    @Test
    public void throwingBindIsRetriedMaxRetriesTimes() {
        // Each bind throws SecurityException; the statistics are cleared first for the same reason
        // as above.
        shadowOf(ctx).setThrowInBindService(new SecurityException("not allowed to bind"));
        OplusStatistics.reported.clear();
        start();
        idle(600000);
        assertEquals(1 + Watchdog.MAX_RETRIES, bindAttempts());
    }

    @Test
    public void diedBindingIsRetriedWhileTheGameRuns() {
        start();
        // A task whose top activity belongs to the game makes the game appear to be running when
        // the watchdog checks.
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.topActivity = new android.content.ComponentName(GAME, "A");
        task.baseActivity = task.topActivity;
        shadowOf(ctx.getSystemService(android.app.ActivityManager.class)).setTasks(java.util.List.of(task));
        info.accServiceConnection.onBindingDied(AccService.COMPONENT);
        assertFalse(info.isServiceBound);
        // After the watchdog's initial delay it binds again, so acc sees a second registration.
        idle(info.watchdog.initialDelayMs);
        assertTrue(info.isServiceBound);
        assertEquals(2, acc.registerCount);
    }

    @Test
    public void accAppCallbacksSetWhitelistThresholdsAndMode() {
        start();
        // Callback -4 sets the whitelist and the thresholds. A temperature of 0 leaves
        // thermalThreshold at 440, while 45 makes it 450 (45 × 10). The whitelist here has two
        // entries, so gamePackages becomes two long.
        acc.callBack(-4, back(new String[] {GAME, "g2"}, -70, -100, 0));
        assertEquals(440, info.thermalThreshold);
        assertEquals(-70, info.rssiHighThreshold);
        assertEquals(2, info.gamePackages.length);
        acc.callBack(-4, back(new String[] {GAME}, -70, -100, 45));
        assertEquals(450, info.thermalThreshold);
        // Callbacks -2 and -3 write accelerate_mode 1 and then 0 into Settings.Global.
        acc.callBack(-2, back(null, 0, 0, 0));
        assertEquals(1, Settings.Global.getInt(ctx.getContentResolver(), "persist.vendor.oplus.radio.linkgame.accelerate_mode", -1));
        acc.callBack(-3, back(null, 0, 0, 0));
        assertEquals(0, Settings.Global.getInt(ctx.getContentResolver(), "persist.vendor.oplus.radio.linkgame.accelerate_mode", -1));
        acc.events.clear();
        // Callback -1 yields events 3 and 15 once the looper is idled. The -4 callback whose
        // writeToParcel throws must not propagate out of callBack and must add no event, so the
        // list stays exactly [3, 15].
        acc.callBack(-1, back(null, 0, 0, 0));
        idle(0);
        acc.callBack(-4, new LinkboostInfoBack() {
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                throw new IllegalStateException();
            }
        });
        assertEquals(java.util.List.of(3, 15), acc.events);
    }

    @Test
    public void temperatureSendsEventsOnlyWhenCrossingTheThreshold() {
        start();
        acc.events.clear();
        // These four readings produce exactly one event 10 followed by one event 11; the other two
        // readings send nothing.
        thermal.pushTemperature(1, 44099);
        thermal.pushTemperature(1, 45000);
        thermal.pushTemperature(1, 43999);
        thermal.pushTemperature(1, 43000);
        assertEquals(java.util.List.of(10, 11), acc.events);
    }

    @Test
    public void wifiRssiSendsEventsOnlyWhenHeldPastTheThreshold() {
        start();
        WifiManager wifi = ctx.getSystemService(WifiManager.class);
        android.net.wifi.WifiInfo wifiInfo = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        // RSSI -110 is broadcast four times 3 s apart, then -120 three times. Nothing is sent
        // until the final broadcast, which yields event 6, so a low reading has to persist across
        // reports before an event is sent.
        shadowOf(wifiInfo).setRssi(-110);
        shadowOf(wifi).setConnectionInfo(wifiInfo);
        acc.events.clear();
        for (int i = 0; i < 4; i++) {
            ctx.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
            idle(3000);
        }
        shadowOf(wifiInfo).setRssi(-120);
        ctx.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        idle(5000);
        for (int i = 0; i < 2; i++) {
            ctx.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
            idle(3000);
        }
        assertTrue(acc.events.isEmpty());
        ctx.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        idle(0);
        assertEquals(java.util.List.of(6), acc.events);
        // A DDS switch broadcast with subscription -1 adds event 9.
        ctx.sendBroadcast(new Intent("org.codeaurora.intent.action.ACTION_DDS_SWITCH_DONE").putExtra("subscription", -1));
        idle(0);
        assertEquals(java.util.List.of(6, 9), acc.events);
    }

    @Test
    public void mainStreamIpFromTheKernelGoesIntoTheSessionAndIsReplayed() throws Exception {
        start();
        // Starting the session sends request 202 listing the game's uid 10123.
        assertEquals(java.util.List.of(10123),
                CommNetlink.INSTANCE.requests.get(202).getRequestSetGameMainStreamUid().getGameUidList());
        shadowOf(ctx.getPackageManager()).setPackagesForUid(10123, GAME);
        android.net.ConnectivityManager cm = ctx.getSystemService(android.net.ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(1, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, 1, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // The score (70, then 80 and 90) and the temperature pushed here feed the next info; the
        // wifi part checked below shows them.
        OplusNetworkStackManager.pushScore(1, 1, 70, true, 80, 90);
        thermal.pushTemperature(1, 3000);
        acc.infos.clear();
        // Kernel notification 201 carries battle IP 0x7f000001 for uid 10123, which must reach the
        // session as 127.0.0.1.
        CommNetlink.INSTANCE.notify(201, NotifyMessage.newBuilder().setNotifyGameMainServerIp(
                NotifyGameMainServerIp.newBuilder().setGameUid(10123).setBattleIp(0x7f000001)));
        // The notification is handled off the idled loop, so real sleeps alternate with idling
        // until a second info arrives or about 2 s pass.
        for (int i = 0; i < 200 && acc.infos.size() < 2; i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertEquals("127.0.0.1", info.gameSessions.get(GAME).ipAddress);
        Parcel p = Parcel.obtain();
        acc.infos.get(1).writeToParcel(p, 0);
        p.setDataPosition(0);
        assertEquals(GAME, p.readString());
        assertEquals("127.0.0.1", p.readString());
        p.readParcelable(com.oplus.acc.gac.bean.CellularInfo.class.getClassLoader());
        android.os.Parcelable wifi = p.readParcelable(com.oplus.acc.gac.bean.WifiInfo.class.getClassLoader());
        // Fields are read in write order: package, IP, the cellular and wifi parcelables, the
        // gameInfo JSON, and then the int 30.
        assertEquals("{\"PKG_NAME\":\"" + GAME + "\",\"GAME_PLAYING\":\"1\"}", p.readString());
        assertEquals(30, p.readInt());
        Parcel w = Parcel.obtain();
        wifi.writeToParcel(w, 0);
        w.setDataPosition(0);
        // The wifi part starts with a string array whose first entry is "DNS", followed by the
        // ints 80 and 90, and then 70.
        assertEquals("DNS", w.createStringArray()[0]);
        org.junit.Assert.assertArrayEquals(new int[] {80, 90}, w.createIntArray());
        assertEquals(70, w.readInt());
    }

    @Test
    public void gameSessionFetchesTheDuidOrDeliversTheCachedOne() throws Exception {
        PackageInfo std = new PackageInfo();
        std.packageName = "com.oplus.stdid";
        std.versionCode = 1;
        shadowOf(ctx.getPackageManager()).installPackage(std);
        // With com.oplus.stdid installed and nas.duid set, starting the game should produce the id
        // "duid-9".
        System.setProperty("nas.duid", "duid-9");
        start();
        // The fetch does not complete on the idled looper, so this polls with real sleeps for up
        // to about 2 s.
        for (int i = 0; i < 200 && OpenIdState.openId == null; i++) {
            Thread.sleep(10);
        }
        assertEquals("duid-9", OpenIdState.openId);
        // With a cached id and no sessions, message 1 must leave the cached id unchanged.
        OpenIdState.openId = "cached";
        info.gameSessions.clear();
        info.handler.sendEmptyMessage(1);
        idle(0);
        Thread.sleep(100);
        assertEquals("cached", OpenIdState.openId);
    }

    @Test
    public void specialGameIsTrackedWhilePlayingAndEndsAtOnce() {
        // Listed as both special and self-loading, the game is tracked through GAME_PLAYING.
        // Playing "1" sends a second info and request 202 with uid 10123. Playing "0" empties the
        // dispatcher's uid list. A later background event ends the session after only
        // BACKGROUND_TIMEOUT_MS, without the extra 5000 ms the plain case needs.
        info.specialGamePackages = new String[] {GAME};
        info.selfLoadingGamePackages = new String[] {GAME};
        start();
        acc.infos.clear();
        Bundle playing = new Bundle();
        playing.putString("gameInfo", "{\"PKG_NAME\":\"" + GAME + "\",\"GAME_PLAYING\":\"1\"}");
        telephony.raiseEvent(0, 3023, playing);
        idle(0);
        assertEquals(2, acc.infos.size());
        assertEquals(java.util.List.of(10123),
                CommNetlink.INSTANCE.requests.get(202).getRequestSetGameMainStreamUid().getGameUidList());
        playing.putString("gameInfo", "{\"PKG_NAME\":\"" + GAME + "\",\"GAME_PLAYING\":\"0\"}");
        telephony.raiseEvent(0, 3023, playing);
        idle(0);
        assertTrue(info.gameEventDispatcher.uidList.isEmpty());
        event(3023, GAME, "APP_BACKGROUND");
        idle(session.GameSession.BACKGROUND_TIMEOUT_MS);
        assertEquals(4, (int) acc.events.get(acc.events.size() - 1));
        assertFalse(info.isServiceBound);
    }
}

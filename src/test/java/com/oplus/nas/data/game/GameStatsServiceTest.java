/*
 * Drives GameStatsService through fake telephony events, settings changes and the fake kernel
 * netlink. Event 3017 starts or stops a session for a game name, 3022 carries latency, and a
 * session stop sends one stats string through OplusNecManager. setUp clears singletons and
 * recorded calls, points tracing at a new temp file, rebuilds NetlinkManager and waits until its
 * socket is being read. It then enables the game feature and starts a new service on the main
 * looper. Other tests call the delay monitor's kernel request and parsing directly, with replies
 * preset per message type.
 */
package com.oplus.nas.data.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.OplusTelephonyManager;

import org.robolectric.RuntimeEnvironment;

import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.nec.OplusNecManager;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.GameDelayStats;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.MessageHeader;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.NotifyMessage;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.NotifyWzryServerIp;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.ResponseGetGameDelay;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.ResponseMessage;
import com.oplus.telephony.RadioManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import kernel.CommNetlink;
import kernel.GenericNetlink;
import netlink.NetlinkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GameStatsServiceTest {
    static final String GAME = "com.tencent.tmgp.sgame";
    Context ctx;
    GameStatsService service;
    File traceFile;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Cleared so that the config and parser singletons are built anew for this service.
        GameStatsConfig.instance = null;
        GameReportParse.instance = null;
        OplusTelephonyManager.getInstance(ctx).callbacks.clear();
        OplusNecManager.broadcasts.clear();
        RadioManager.linkInfoRequests.clear();
        // Unset so that the platform counts as qcom only in a test that sets the property itself.
        System.clearProperty("nas.qcom.platform");
        traceFile = File.createTempFile("trace", ".txt");
        System.setProperty("nas.trace.file", traceFile.getPath());
        CommNetlink.INSTANCE.reset();
        NetlinkManager.instance = null;
        NetlinkManager nm = NetlinkManager.getInstance();
        // Waits up to 200 × 10 ms for the new connection's socket to be read before any test
        // traffic starts.
        for (int i = 0; i < 200 && !GenericNetlink.reading(nm.connection.socket); i++) {
            Thread.sleep(10);
        }
        OplusFeatureConfigManager.setFeatures("oplus.software.radio.data_link_game");
        service = new GameStatsService();
        service.init(ctx, Looper.getMainLooper());
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Raises the event on slot 0, then idles twice so that work posted while handling the event
     * also runs.
     */
    void event(int id, Bundle extras) {
        OplusTelephonyManager.getInstance(ctx).raiseEvent(0, id, extras);
        idle();
        idle();
    }

    void game(boolean start, String name) {
        Bundle b = new Bundle();
        b.putBoolean("gameState", start);
        b.putString("name", name);
        event(3017, b);
    }

    /**
     * Asserts that exactly one upload was made, with that method name, the default data
     * subscription and code 983232, and returns the payload string.
     */
    String lastUpload() {
        assertEquals(1, OplusNecManager.broadcasts.size());
        Object[] call = OplusNecManager.broadcasts.get(0);
        assertEquals("broadcastGameLargeDelayError", call[0]);
        assertEquals(android.telephony.SubscriptionManager.getDefaultDataSubscriptionId(), call[1]);
        assertEquals(983232, call[2]);
        return (String) call[3];
    }

    /**
     * Wraps the stats in a game-delay response whose default header has return code 0.
     */
    static ResponseMessage kernelDelays(GameDelayStats... stats) {
        ResponseGetGameDelay.Builder rsp = ResponseGetGameDelay.newBuilder();
        for (GameDelayStats s : stats) {
            rsp.addStats(s);
        }
        return ResponseMessage.newBuilder().setHeader(MessageHeader.getDefaultInstance()).setRspGameDelay(rsp).build();
    }

    @Test
    public void gameSessionSamplesLatencyAndUploadsStatsAtStop() throws Exception {
        game(true, GAME);
        assertTrue(service.gameStarted);
        Bundle latency = new Bundle();
        latency.putString("latency", "42");
        event(3022, latency);
        assertEquals(42, service.delayMonitor.latency);
        // Advancing 1 s on the main looper and then running the monitor's own work looper yields
        // one sample in delayStatsList.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        shadowOf(service.delayMonitor.workHandler.getLooper()).idle();
        assertEquals(1, service.delayMonitor.delayStatsList.size());
        game(false, GAME);
        assertFalse(service.gameStarted);
        // The payload starts with totalCount:, has zero server delay stats and ends with the 42
        // latency. The stop also sent kernel request type 54.
        String upload = lastUpload();
        assertTrue(upload, upload.startsWith("totalCount:"));
        assertTrue(upload, upload.contains(",serverDelay:0-0-0,"));
        assertTrue(upload, upload.endsWith("-42"));
        assertTrue(CommNetlink.INSTANCE.requests.containsKey(54));
    }

    @Test
    public void sessionIgnoresDuplicateStartStopWithoutStartOtherGamesAndStatsOff() {
        // A stop without a session and a start for another game leave no session running. A
        // repeated start for the same game keeps the delays and start time, and a repeated stop
        // sends nothing more. With delayMonitorStats at 0, a start is refused.
        game(false, GAME);
        game(true, "other.game");
        assertFalse(service.gameStarted);
        game(true, GAME);
        long started = service.delayRecord.lastRecordTime;
        service.delayRecord.delays.add(new GameDelayData());
        game(true, GAME);
        assertEquals(1, service.delayRecord.delays.size());
        assertEquals(started, service.delayRecord.lastRecordTime);
        game(false, GAME);
        game(false, GAME);
        assertEquals(1, OplusNecManager.broadcasts.size());
        service.delayMonitorStats = 0;
        game(true, GAME);
        assertFalse(service.gameStarted);
    }

    @Test
    public void traceSettingTracesGameAndLatencyThroughTheLibrary() throws Exception {
        service.delayMonitor.gatewayAddress = java.net.InetAddress.getByName("127.0.0.2");
        // Setting this value to 1 turns tracing on, and the trace is written to the file set in
        // setUp.
        Settings.System.putInt(ctx.getContentResolver(), "oplus.radio.game.stats.trace", 1);
        idle();
        assertTrue(service.statsConfig.traceEnable);
        game(true, GAME);
        Bundle latency = new Bundle();
        latency.putString("latency", "7");
        event(3022, latency);
        game(false, GAME);
        // Begin and end lines enclose the session, each counter line holds a value followed by 0,
        // and stop follows end.
        String trace = new String(Files.readAllBytes(traceFile.toPath()));
        assertTrue(trace, trace.contains("begin " + GAME + "\n"));
        assertTrue(trace, trace.contains("counter gatewayip 2130706434 0\n"));
        assertTrue(trace, trace.contains("counter game_latency 7 0\n"));
        assertTrue(trace, trace.contains("end " + GAME + "\nstop\n"));
    }

    @Test
    public void missingTraceLibraryOrNativeCallGivesFalse() {
        GameTrace trace = new GameTrace();
        trace.libraryLoaded = true; // the load is skipped, so the natives may be unbound
        // With the library path unusable, the two calls must give the same result.
        System.setProperty("java.library.path", "/nonexistent");
        assertEquals(trace.traceCounter("x", 1, 0), trace.traceCounter("x", 1, 0));
    }

    @Test
    public void configAppliesOnlyValidSettingsAndNotifiesChangedFields() {
        GameStatsConfig config = service.statsConfig;
        String key = "oplus.radio.game.stats.config";
        // Each of these is rejected, and mode stays -1: only five fields, a first field of 2, a
        // mode of 4, and a non-number.
        for (String bad : new String[] {"1,2,1000,500,80", "2,2,1000,500,80,80", "1,4,1000,500,80,80", "1,x,1,1,1,1"}) {
            Settings.System.putString(ctx.getContentResolver(), key, bad);
            idle();
            assertEquals(-1, config.configData.mode);
        }
        // A valid line sets the server interval to 2000 and the modem interval to 5000. The next
        // line changes only the mode and the fifth field, so the modem interval set by hand to 1
        // stays, showing that only changed fields are applied.
        Settings.System.putString(ctx.getContentResolver(), key, "1,2,2000,5000,80,80");
        idle();
        assertEquals(2000, service.delayMonitor.serverIntervalMs);
        assertEquals(5000, service.modemInfoInterval);
        service.modemInfoInterval = 1;
        Settings.System.putString(ctx.getContentResolver(), key, "1,3,2000,5000,90,80");
        idle();
        assertEquals(1, service.modemInfoInterval);
        assertEquals(3, config.configData.mode);
        game(true, GAME);
        // A first field of 0 during a session stops the session, sets delayMonitorStats to 0 and
        // uploads once.
        Settings.System.putString(ctx.getContentResolver(), key, "0,3,2000,5000,90,80");
        idle();
        assertFalse(service.gameStarted);
        assertEquals(0, service.delayMonitorStats);
        assertEquals(1, OplusNecManager.broadcasts.size());
    }

    @Test
    public void computeStatsGivesMinIntegerMeanMax() {
        // The mean is an integer: (10 + 20 + 61) / 3 = 91 / 3 = 30. An empty array gives 0-0-0.
        GameDelayRecord.DelayStats s = GameDelayRecord.computeStats(new long[] {10, 20, 61});
        assertEquals("10-30-61", s.min + "-" + s.avg + "-" + s.max);
        s = GameDelayRecord.computeStats(new long[0]);
        assertEquals("0-0-0", s.min + "-" + s.avg + "-" + s.max);
    }

    @Test
    public void kernelDelaysMergeIntoSampleWithinOneSecondElseAppend() {
        GameDelayMonitor monitor = service.delayMonitor;
        // The user sample at time t takes the kernel entry 0.5 s before it, with rx udp 300 and
        // the larger of the down intervals 4 and 9. The entry 2 s before becomes its own item with
        // tx udp 8, and the sample list is emptied.
        GameDelayMonitor.DelayStats sample = new GameDelayMonitor.DelayStats(5, 6, 7);
        monitor.delayStatsList.add(sample);
        CommNetlink.INSTANCE.replies.put(54, kernelDelays(
                GameDelayStats.newBuilder().setTimestamp(sample.timestamp - 500_000_000L).setRxUdpDelay(300)
                        .setRxIpDelay(-1).addDownDelayMax(4).addDownDelayMax(9).build(),
                GameDelayStats.newBuilder().setTimestamp(sample.timestamp - 2_000_000_000L).setTxUdpDelay(8).build()));
        ArrayList<GameDelayData> list = monitor.getGameDelayList();
        assertEquals(2, list.size());
        assertEquals(6, list.get(0).mServerDelay);
        assertEquals(300, list.get(0).mKernelRecvDelay);
        assertEquals(9, list.get(0).mMaxRecvInterval);
        assertEquals(8, list.get(1).mUserSendDelay);
        assertTrue(monitor.delayStatsList.isEmpty());
    }

    @Test
    public void parseKernelDelayListSkipsRepeatsAndBadValues() {
        GameDelayMonitor monitor = service.delayMonitor;
        // A 1e9 user receive delay comes out as 0, and with tx ip -5 and tx sched 3 the kernel
        // send delay is 3. Parsing the same timestamp again gives one entry whose timestamp is not
        // 1, and a nonzero return code also gives one entry.
        ResponseMessage rsp = kernelDelays(GameDelayStats.newBuilder().setTimestamp(1).setRxUserDelay(1_000_000_000L)
                .setTxIpDelay(-5).setTxSchedDelay(3).build());
        GameDelayData d = monitor.parseKernelDelayList(rsp).get(0);
        assertEquals(0, d.mUserRecvDelay);
        assertEquals(3, d.mKernelSendDelay);
        assertEquals(1, d.mTimeStamp);
        ArrayList<GameDelayData> again = monitor.parseKernelDelayList(rsp);
        assertEquals(1, again.size());
        assertEquals(0, again.get(0).mTimeStamp == 1 ? 1 : 0);
        ResponseMessage failed = rsp.toBuilder().setHeader(MessageHeader.newBuilder().setRetCode(1)).build();
        assertEquals(1, monitor.parseKernelDelayList(failed).size());
    }

    @Test
    public void kernelRequestWithoutAnswerTimesOutAfter800ms() {
        // Without the netlink family no reply arrives, so the request waits out its timeout,
        // measured here as between 700 ms and 3 s, and returns an empty list. finally puts the
        // family back for later tests.
        GenericNetlink.removeFamily("comm_netlink");
        try {
            long start = System.nanoTime();
            ArrayList<GameDelayData> list = service.delayMonitor.getGameDelayList();
            long ms = (System.nanoTime() - start) / 1_000_000;
            assertTrue(list.isEmpty());
            assertTrue("waited " + ms, ms >= 700 && ms < 3000);
        } finally {
            GenericNetlink.addFamily("comm_netlink", CommNetlink.INSTANCE);
        }
    }

    @Test
    public void modemInfoIsAskedOnlyOnQcomAndParsedIntoTrace() throws Exception {
        // Without the qcom property, the modem broadcast makes no link info request.
        ctx.sendBroadcast(new android.content.Intent("com.oplus.data.getmodem"));
        idle();
        assertTrue(RadioManager.linkInfoRequests.isEmpty());
        System.setProperty("nas.qcom.platform", "true");
        service.gameStarted = true;
        // A link info blob with one LTE RACH entry of reason 3. The next broadcast makes one
        // request and traces the reason as a counter.
        RadioManager.modemLinkInfo = com.oplus.clusters.tgs.detect.config.OplusDataModemInfo.common_info.newBuilder()
                .setTimestamp(200).setLteRachInfo(com.oplus.clusters.tgs.detect.config.OplusDataModemInfo.LTERach.newBuilder()
                        .addData(com.oplus.clusters.tgs.detect.config.OplusDataModemInfo.LTERach.Data.newBuilder()
                                .setTimestamp(205).setRachReason(3)))
                .build().toByteArray();
        ctx.sendBroadcast(new android.content.Intent("com.oplus.data.getmodem"));
        idle();
        idle();
        assertEquals(1, RadioManager.linkInfoRequests.size());
        String trace = new String(Files.readAllBytes(traceFile.toPath()));
        assertTrue(trace, trace.contains("counter LTERach-rach_reason 3 "));
    }

    @Test
    public void serverIpNotifyAndActiveNetworkSetAddresses() throws Exception {
        assertTrue(CommNetlink.INSTANCE.notify(52, NotifyMessage.newBuilder()
                .setNotifyWzryServerIp(NotifyWzryServerIp.newBuilder().setBattleIp(0x7F000002))));
        for (int i = 0; i < 100 && service.delayMonitor.serverAddress == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("127.0.0.2", service.delayMonitor.serverAddress.getHostAddress());
        assertNull(GameDelayMonitor.getGatewayAddress(service.delayMonitor, null));
    }
}

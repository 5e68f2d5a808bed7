/*
 * Robolectric tests for a client singleton that binds to a comm center registered in the shadow
 * service manager, opens sessions, sends requests and routes incoming messages to callbacks.
 * Before each test the feature is on and the cached singleton is cleared. Afterwards the comm
 * centers are closed, the client's handler thread quits, the binder is unregistered and the
 * features are cleared. Bind retries and request timeouts run by advancing the shadow clock and
 * idling the client's looper. Callbacks append strings to a shared event list that tests poll with
 * waitFor.
 */
package com.oplus.dmtp.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.oplus.content.OplusFeatureConfigManager;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import vendor.oplus.hardware.communicationcenter.CommCenterService;
import vendor.oplus.hardware.communicationcenter.DmtpMessage;
import vendor.oplus.hardware.communicationcenter.RecordingDmtpClient;
import vendor.oplus.hardware.communicationcenter.IDmtpService;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DmtpClientTest {
    static final String FEATURE = "oplus.software.radio.virtualmodem_support";
    /**
     * The name the client looks the service up by is the interface descriptor plus "/default".
     */
    static final String SERVICE = IDmtpService.DESCRIPTOR + "/default";
    /**
     * Callback and handler threads write to this list, hence a copy-on-write list.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    CommCenterService local;
    CommCenterService peer;
    int peerSession;
    final RecordingDmtpClient peerClient = new RecordingDmtpClient();
    /**
     * Points to the same list object that the recording client holds, so messages the peer
     * receives appear here.
     */
    final List<DmtpMessage> peerGot = peerClient.received;

    @Before
    public void setUp() throws Exception {
        OplusFeatureConfigManager.setFeatures(FEATURE);
        // Clears the cached instance so getDefault builds a new client that sees this test's
        // feature setting.
        ReflectionHelpers.setStaticField(DmtpClient.class, "sDefault", null);
    }

    @After
    public void tearDown() {
        for (CommCenterService s : new CommCenterService[] {local, peer}) {
            if (s != null) {
                s.close();
            }
        }
        // The thread is null when the feature was off, as the feature-off test asserts.
        HandlerThread t = ReflectionHelpers.getField(DmtpClient.getDefault(), "mHandlerThread");
        if (t != null) {
            t.quit();
        }
        // Removing the registration keeps a later test's client from finding this test's binder.
        ReflectionHelpers.<java.util.Map<String, ?>>getStaticField(ShadowServiceManager.class, "binderServices")
                .remove(SERVICE);
        OplusFeatureConfigManager.setFeatures("");
    }

    /**
     * Polls every 10 ms for at most 500 tries, about 5 seconds, then asserts once more so a
     * condition that never came true fails the test.
     */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(cond.getAsBoolean());
    }

    /** Registers this copy's comm center and, with a peer, links it to a second one over loopback. */
    void startCommCenters(boolean withPeer) throws Exception {
        int port;
        // Opening port 0 gets a free port number. The socket is closed and the number goes to both
        // centers, local and peer.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        local = new CommCenterService(true, port, "local").start();
        register();
        if (withPeer) {
            peer = new CommCenterService(false, port, "peer").start();
            peer.connect("peer", peerClient);
            peerSession = peer.openSession(1, 1, "virtualcomm", "datashred", false, 0);
            // The wait makes sure the local center reports the link before any request is sent.
            waitFor(() -> local.isLinked());
        }
    }

    /** Starts this copy's comm center alone and waits until the client has bound to it. */
    DmtpClient availableClient() throws Exception {
        startCommCenters(false);
        DmtpClient client = DmtpClient.getDefault();
        // Advancing 3 seconds lets a pending bind retry run on the client's looper.
        advance(3000);
        waitFor(client::isServiceAvailable);
        return client;
    }

    void register() {
        // The bind-retry test calls this again after replacing the local center, so the same name
        // then leads to the new binder.
        ShadowServiceManager.addBinderService(SERVICE, IDmtpService.class, local);
    }

    /**
     * Message events carry the callback's type, so a test can tell which of several callbacks
     * received a message. Type and session are set before the callback is added.
     */
    DmtpClientCallback recorder(int type, int session) {
        DmtpClientCallback cb = new DmtpClientCallback() {
            public void onMessage(int sessionId, DmtpMessageWrap m) {
                events.add("msg" + mCallbackType + ":" + m.msgId);
            }
            public void onServiceAvailableChanged(boolean available) {
                events.add("service:" + available);
            }
            public void onRemoteTopicBusinessChanged(byte[] b) {
                events.add("remote:" + b.length);
            }
            public void onPeerCommCenterServiceDied() {
                events.add("peerDied");
            }
        };
        cb.mCallbackType = type;
        cb.mSessionId = session;
        DmtpClient.getDefault().addCallback(cb);
        return cb;
    }

    DmtpResponseCallback response() {
        return new DmtpResponseCallback() {
            public void onResponse(int code, byte[] data) {
                // Records the code and the data as UTF-8 text, for example "0 pong" or "-1 Service
                // unavailable".
                events.add(code + " " + new String(data, StandardCharsets.UTF_8));
            }
        };
    }

    static void advance(long ms) {
        // Moves the shadow clock forward and runs everything now due on the client's handler
        // thread. Delayed retries and timeouts fire without real waiting.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        HandlerThread t = ReflectionHelpers.getField(DmtpClient.getDefault(), "mHandlerThread");
        org.robolectric.Shadows.shadowOf(t.getLooper()).idle();
    }

    @Test
    public void featureOffGivesNoThreadAndDefaults() {
        // With the feature off there is no handler thread, and calls return defaults: not
        // available, session 0 and a null capability.
        OplusFeatureConfigManager.setFeatures("");
        DmtpClient client = DmtpClient.getDefault();
        assertNull(ReflectionHelpers.getField(client, "mHandlerThread"));
        assertFalse(client.isServiceAvailable());
        assertEquals(0, client.openSession(1, "t", "b", true));
        assertNull(client.getVirtualCommCapability());
    }

    @Test
    public void bindRetriesUntilRegisteredAndRebindsAfterDeath() throws Exception {
        DmtpClient client = DmtpClient.getDefault();
        recorder(0, -1);
        assertFalse(client.isServiceAvailable());
        // The client existed before the service did. Registering the service and advancing 3
        // seconds lets a retry bind it, and the first client id is 1.
        startCommCenters(false);
        advance(3000);
        waitFor(() -> events.contains("service:true"));
        assertEquals(1, client.getClientId());
        events.clear();
        // Killing the binder reports unavailability. A new center under the same name is bound
        // again after 500 ms of clock.
        local.die();
        waitFor(() -> events.contains("service:false"));
        local = new CommCenterService(true, 0, "again");
        register();
        advance(500);
        waitFor(() -> events.contains("service:true"));
        assertTrue(client.isServiceAvailable());
    }

    @Test
    public void requestReachesPeerAndReplyCompletesCallbackOnce() throws Exception {
        startCommCenters(true);
        List<DmtpMessageWrap> got = new CopyOnWriteArrayList<>();
        // The provider records every message it receives and answers it with "ok".
        DmtpProviderClient provider = new DmtpProviderClient(new DmtpUrl(true, "virtualcomm", "datashred")) {
            @Override
            public void onReceive(DmtpMessageWrap message) {
                got.add(message);
                sendResponse(message, "ok".getBytes(StandardCharsets.UTF_8));
            }
        };
        waitFor(provider::isSessionAvailable);
        // Request 52 reaches the peer, which answers with type 3 and uses the request's reply
        // field as the id.
        provider.sendRequestToPeer(52, "ping".getBytes(StandardCharsets.UTF_8), response());
        waitFor(() -> !peerGot.isEmpty());
        DmtpMessage req = peerGot.remove(0);
        assertEquals(52, req.msgId);
        DmtpMessage rsp = new DmtpMessage();
        rsp.msgType = 3;
        rsp.msgId = req.reply;
        rsp.data = "pong".getBytes(StandardCharsets.UTF_8);
        // The same response is sent twice, yet the test expects one "0 pong" event in the end, so
        // a completed request ignores a second reply.
        peer.sendMessage(peerSession, rsp, 0);
        peer.sendMessage(peerSession, rsp, 0);
        waitFor(() -> events.contains("0 pong"));
        // the peer asks in turn; the provider's reply names the peer's serial
        DmtpMessage ask = new DmtpMessage();
        ask.msgType = 2;
        ask.msgId = 7;
        // The serial returned by sendMessage is the id that the provider's response must carry.
        int serial = peer.sendMessage(peerSession, ask, 0);
        waitFor(() -> !peerGot.isEmpty());
        assertEquals(7, got.get(0).msgId);
        assertEquals(3, peerGot.get(0).msgType);
        assertEquals(serial, peerGot.get(0).msgId);
        // After 15 seconds of clock the completed request must not also report a timeout, so the
        // list still holds only the one reply.
        advance(15000);
        Thread.sleep(100);
        assertEquals(List.of("0 pong"), events);
        // link down: the peer-died marker makes the session unavailable
        peer.close();
        waitFor(() -> !provider.isSessionAvailable());
    }

    @Test
    public void failedRequestsReportTheirCodes() throws Exception {
        DmtpClient client = DmtpClient.getDefault();
        DmtpRequest req = new DmtpRequest.Builder().setUrl(new DmtpUrl(true, "virtualcomm", "datashred"))
                .setMsgId(52).build();
        // With no bound service, executing reports -1 "Service unavailable" and sending on session
        // 0 reports 200 "Session unavailable".
        client.excute(req, response(), 0);
        client.sendRequestBySession(0, req, response(), 0);
        waitFor(() -> events.size() == 2);
        assertTrue(events.containsAll(List.of("-1 Service unavailable", "200 Session unavailable")));
        events.clear();
        availableClient();
        // Once bound, an empty topic gives 100 "Url is Wrong", and then the valid url fails with
        // -5 "serialNum err", in that order.
        client.excute(new DmtpRequest.Builder().setUrl(new DmtpUrl(true, "", "b")).build(), response(), 0);
        client.excute(req, response(), 0);
        waitFor(() -> events.size() == 2);
        assertEquals(List.of("100 Url is Wrong", "-5 serialNum err"), events);
    }

    @Test
    public void localRequestsStayLocalAndTimeOutOnce() throws Exception {
        DmtpClient client = availableClient();
        DmtpUrl ril = new DmtpUrl(false, "virtualcomm", "ril0");
        for (int i = 0; i < 2; i++) {
            // Two relied requests go to the same local url. The session is opened once, as
            // asserted below, and each request is sent locally.
            client.excute(new DmtpRequest.Builder().setUrl(ril).setMsgId(20005).setRely(true).build(), response(), 0);
            advance(5000);
        }
        waitFor(() -> local.localSent.size() == 2);
        assertEquals(1, local.calls.stream().filter(c -> c.startsWith("openSession")).count());
        // Another 10 seconds let both requests pass their timeout. Each reports 400 "timeout"
        // once, checked again after a 100 ms pause.
        advance(10000);
        waitFor(() -> events.size() == 2);
        Thread.sleep(100);
        assertEquals(List.of("400 timeout", "400 timeout"), events);
    }

    @Test
    public void leavingPowerSaveReachesTheCommCenter() throws Exception {
        DmtpClient client = availableClient();
        client.notifyPowerSaveMode(false);
        // No wait comes before this check, so the call is on the center's log by the time
        // notifyPowerSaveMode returns.
        assertTrue(local.calls.contains("notifyPowerSaveMode false"));
    }

    @Test
    public void requestGoesOnlyToTypeTwoCallbackOfItsSession() throws Exception {
        DmtpClient client = availableClient();
        // Three callbacks are added: type 0 on this session, type 2 on another session and type 2
        // on this session. The injected type 2 message with id 302 must reach only the last.
        int session = client.openSession(1, "virtualcomm", "ril1", true);
        recorder(0, session);
        recorder(2, session + 1);
        recorder(2, session);
        local.inject("virtualcomm", "ril1", 2, 302, new byte[0]);
        waitFor(() -> !events.isEmpty());
        Thread.sleep(100);
        assertEquals(List.of("msg2:302"), events);
    }

    @Test
    public void twoByteTopicPayloadsAreMarkersOnly() throws Exception {
        DmtpClient client = availableClient();
        recorder(0, -1);
        DmtpClientAidlStub stub = ReflectionHelpers.getField(client, "mAidlStub");
        // The first two-byte payload gives a peer-died event and the second gives nothing. Only
        // the three-byte payload reaches onRemoteTopicBusinessChanged, as "remote:3".
        stub.onRemoteTopicBusinessChanged(new byte[] {94, (byte) 161});
        stub.onRemoteTopicBusinessChanged(new byte[] {94, 1});
        stub.onRemoteTopicBusinessChanged(new byte[] {94, 1, 2});
        waitFor(() -> events.size() == 2);
        Thread.sleep(100);
        assertEquals(List.of("peerDied", "remote:3"), events);
    }

    @Test
    public void hidlStubCarriesChannelMessages() throws Exception {
        DmtpClient client = DmtpClient.getDefault();
        HandlerThread t = ReflectionHelpers.getField(client, "mHandlerThread");
        List<String> seen = new CopyOnWriteArrayList<>();
        // This handler runs on the client's own thread and records what, arg1 and obj of each
        // message the stub posts.
        android.os.Handler handler = new android.os.Handler(t.getLooper()) {
            public void handleMessage(android.os.Message msg) {
                seen.add(msg.what + ":" + msg.arg1 + ":" + msg.obj);
            }
        };
        DmtpRequest req = new DmtpRequest.Builder().setUrl(new DmtpUrl(false, "a", "b")).setMsgId(9)
                .setBody(new byte[] {1, 2}).setRely(true).build();
        // A request becomes a channel message and then a wrapper with the same body. Converting
        // the wrapper back gives an equal message.
        fenronix.ChannelMessage cm = DmtpMessageWrap.convertHidlDtmpRequest(req);
        cm.reply = 5;
        DmtpMessageWrap wrap = new DmtpMessageWrap(cm);
        assertArrayEquals(new byte[] {1, 2}, wrap.data);
        assertEquals(cm, wrap.covertHidlDmtpMessage());
        // receiveMessage(4, ...) posts MSG_RECEIVE_MESSAGE with arg1 4 and a wrapper whose text
        // matches one built from the same message.
        new DmtpClientHidlStub(handler, client).receiveMessage(4, cm);
        waitFor(() -> !seen.isEmpty());
        assertEquals(DmtpClient.MSG_RECEIVE_MESSAGE + ":4:" + wrap, seen.get(0));
    }
}

/*
 * Drives NetlinkManager and NetlinkClient against the fake comm_netlink family in CommNetlink,
 * whose single INSTANCE all tests share through KERNEL. Each test first calls connect(), which
 * resets that fake, drops the singleton and builds a new manager, so every test starts from a
 * fresh connection. A request travels from sendRequest through the fake kernel and back through
 * the receive loop, then reaches either a Handler as an AsyncResult or a consumer along with the
 * caller's data; notifications go to listeners keyed by event id. The lower tests call
 * dispatchMessage, sendToKernel, nextSequence and readFirstShortAttr directly to pin down
 * filtering, padding and wrapping rules.
 */
package netlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.oplus.netlink.proto.OplusNetlinkMsgProto.DpiLevel;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.DpiSpeedItem;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.MessageHeader;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.NotifyGameMainServerIp;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.NotifyMessage;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.RequestGetAllUidSpeed;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.RequestMessage;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.RequestSetDpiMatchAllUidEable;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.ResponseMessage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kernel.CommNetlink;
import kernel.GenericNetlink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetlinkManagerTest {
    static final CommNetlink KERNEL = CommNetlink.INSTANCE;

    /** Starts the manager and waits until its receive loop blocks. */
    public static NetlinkManager connect() throws InterruptedException {
        KERNEL.reset();
        NetlinkManager.instance = null;
        NetlinkManager nm = NetlinkManager.getInstance();
        // Polls at most 200 times with 10 ms sleeps, about 2 seconds, until the socket is blocked
        // in a read; it returns either way, so a manager that never connects still comes back to
        // the caller.
        for (int i = 0; i < 200 && !GenericNetlink.reading(nm.connection.socket); i++) {
            Thread.sleep(10);
        }
        return nm;
    }

    @After
    public void tearDown() {
        // Tests remove or replace the comm_netlink family, so the shared fake is registered again
        // after each one, ready for the next test's connect().
        GenericNetlink.addFamily("comm_netlink", KERNEL);
    }

    @Test
    public void connectsAndRegistersItsPort() throws Exception {
        NetlinkManager nm = connect();
        assertTrue(nm.isConnected());
        assertSame(nm.connection.socket, KERNEL.port);

        // a failed receive ends the thread, which unregisters (attr 2) and closes the socket
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Finds the receive thread by its name; join then waits up to 2 seconds for its
            // cleanup before the port is checked.
            if (t.getName().equals("netlink-comm_netlink")) {
                t.interrupt();
                t.join(2000);
            }
        }
        assertNull(KERNEL.port);
    }

    @Test
    public void messageReplyCarriesResponseAndErrorForRetCode() throws Exception {
        NetlinkManager nm = connect();
        // A nonzero return code from the fake kernel still yields the response, plus an exception
        // whose message is error: followed by the code, here error:5.
        KERNEL.retCode = 5;
        HandlerThread thread = new HandlerThread("reply");
        thread.start();
        LinkedBlockingQueue<AsyncResult> got = new LinkedBlockingQueue<>();
        // The reply is delivered on a separate looper thread and put into the queue, so poll can
        // wait for it with a timeout.
        Handler handler = new Handler(thread.getLooper(), m -> got.add((AsyncResult) m.obj));
        RequestMessage.Builder req = RequestMessage.newBuilder().setRequestSetDpiMatchAllUidEable(
                RequestSetDpiMatchAllUidEable.newBuilder().setEnable(1));

        // 14 is the event id; the test reads it back from the response header and also uses it as
        // the key the fake kernel stored the request under.
        assertTrue(nm.sendRequest(14, req, handler.obtainMessage(2)));

        AsyncResult ar = got.poll(2, TimeUnit.SECONDS);
        assertEquals(14, ((ResponseMessage) ar.result).getHeader().getEventId());
        assertEquals("error:5", ar.exception.getMessage());
        assertEquals(1, KERNEL.requests.get(14).getRequestSetDpiMatchAllUidEable().getEnable());
        // Answering a request removes its entry from pendingRequests.
        assertTrue(nm.connection.pendingRequests.isEmpty());
    }

    @Test
    public void consumerReplyHandsBackData() throws Exception {
        NetlinkManager nm = connect();
        LinkedBlockingQueue<NetlinkManager.ResponseResult> got = new LinkedBlockingQueue<>();
        // The fake kernel holds uid 10123 with speeds 500 and 50, which come back below as rx and
        // tx for interface 3.
        KERNEL.uidSpeeds.put(10123, new long[] {500, 50});
        RequestMessage.Builder req = RequestMessage.newBuilder().setRequestGetAllUidSpeed(
                RequestGetAllUidSpeed.newBuilder().addIfidx(3).setSpeedSize(1));

        assertTrue(nm.sendRequest(13, req, "caller", got::add));

        NetlinkManager.ResponseResult r = got.poll(2, TimeUnit.SECONDS);
        // The caller's data object is handed back unchanged together with the response.
        assertEquals("caller", r.data);
        assertEquals(ResponseMessage.ResponseDataCase.RSPGETDPISTREAMSPEED,
                r.response.getResponseDataCase());
        DpiSpeedItem item = r.response.getRspGetDpiStreamSpeed().getStreamUidSpeed(0);
        assertEquals(DpiLevel.DPI_LEVEL_UID, item.getType());
        assertEquals(10123, item.getDpiId());
        assertEquals(3, item.getIfidx());
        assertEquals(500, item.getRxSpeed());
        assertEquals(50, item.getTxSpeed());
    }

    @Test
    public void notifyReachesListenersOfItsEventOnly() throws Exception {
        NetlinkManager nm = connect();
        LinkedBlockingQueue<NotifyMessage> got201 = new LinkedBlockingQueue<>();
        List<Integer> got52 = new ArrayList<>();
        nm.registerListener(201, (id, msg) -> got201.add(msg));
        // The listener for 52 is a control: a notify for 201 must not reach it.
        nm.registerListener(52, (id, msg) -> got52.add(id));

        assertTrue(KERNEL.notify(201, NotifyMessage.newBuilder().setNotifyGameMainServerIp(
                NotifyGameMainServerIp.newBuilder().setGameUid(10200).setBattleIp(0x0a000001))));

        NotifyMessage msg = got201.poll(2, TimeUnit.SECONDS);
        assertEquals(10200, msg.getNotifyGameMainServerIp().getGameUid());
        assertTrue(got52.isEmpty());
    }

    @Test
    public void unknownFamilyLeavesItUnconnectedAndDropsTheRequest() throws Exception {
        // With the family removed the manager stays unconnected; sendRequest then returns false
        // and queues nothing.
        GenericNetlink.removeFamily("comm_netlink");
        NetlinkManager nm = connect();

        assertFalse(nm.isConnected());
        assertFalse(nm.sendRequest(11, RequestMessage.newBuilder(), null));
        assertTrue(nm.connection.pendingRequests.isEmpty());
    }

    @Test
    public void dispatchDropsErrorsOtherCmdsOtherAttrsAndUnknownIds() throws Exception {
        NetlinkClient client = connect().connection;
        List<Object> served = new ArrayList<>();
        // Registers request 77 by hand; each of the next four messages differs from a proper reply
        // in exactly one field.
        client.pendingRequests.put(77, new NetlinkClient.PendingRequest("d", served::add));
        byte[] rsp77 = ResponseMessage.newBuilder()
                .setHeader(MessageHeader.newBuilder().setRequestId(77)).build().toByteArray();
        byte[] rsp78 = ResponseMessage.newBuilder()
                .setHeader(MessageHeader.newBuilder().setRequestId(78)).build().toByteArray();
        short fam = client.familyId;

        // Family id 2 instead of client.familyId.
        dispatch(client, GenericNetlink.message((short) 2, 2, 0, (short) 4, rsp77));
        // Command 1 instead of 2.
        dispatch(client, GenericNetlink.message(fam, 1, 0, (short) 4, rsp77));
        // Attribute type 5 instead of 4.
        dispatch(client, GenericNetlink.message(fam, 2, 0, (short) 5, rsp77));
        // Request id 78, for which nothing is pending.
        dispatch(client, GenericNetlink.message(fam, 2, 0, (short) 4, rsp78));
        assertTrue(served.isEmpty());
        assertEquals(1, client.pendingRequests.size());

        // Family, command 2, attribute type 4 and request id 77 all match, so the consumer runs
        // once and the entry is removed.
        dispatch(client, GenericNetlink.message(fam, 2, 0, (short) 4, rsp77));
        assertEquals(1, served.size());
        assertTrue(client.pendingRequests.isEmpty());
    }

    /**
     * Wraps the bytes in native order, because netlink headers are laid out in host byte order.
     */
    private static void dispatch(NetlinkClient client, byte[] msg) {
        NetlinkClient.dispatchMessage(client,
                ByteBuffer.wrap(msg).order(ByteOrder.nativeOrder()));
    }

    @Test
    public void sendToKernelPadsToFourBytes() throws Exception {
        NetlinkClient client = connect().connection;
        List<byte[]> sent = new ArrayList<>();
        GenericNetlink.addFamily("comm_netlink", (fd, hdr, cmd, attrs) -> {
            byte[] rest = new byte[attrs.remaining()];
            attrs.get(rest);
            sent.add(rest);
            // 32 is the 16-byte netlink header, plus the 4-byte generic netlink header, plus the
            // 12-byte padded attribute.
            assertEquals(32, hdr.nlmsg_len);
        });

        assertTrue(client.sendToKernel((short) 7, new byte[] {1, 2, 3, 4, 5}));

        // Expected attribute: length 9 (4-byte header plus 5 payload bytes), type 7, the payload,
        // then three zero bytes padding 9 up to 12.
        ByteBuffer attr = ByteBuffer.allocate(12).order(ByteOrder.nativeOrder())
                .putShort((short) 9).putShort((short) 7).put(new byte[] {1, 2, 3, 4, 5});
        assertArrayEquals(attr.array(), sent.get(0));
    }

    @Test
    public void sequenceWrapsToOneBeforeMaxInt() throws Exception {
        NetlinkClient client = connect().connection;
        // Starting two below Integer.MAX_VALUE, the next value is 0x7ffffffe, and the one after
        // that wraps to 1 instead of reaching 0x7fffffff.
        client.sequence = 0x7ffffffd;
        assertEquals(0x7ffffffe, client.nextSequence());
        assertEquals(1, client.nextSequence());
    }

    @Test
    public void readFirstShortAttrSkipsPaddedAttrsAndStopsAtZeroLength() {
        // An attribute of length 5 and type 2 holding one byte, padded to 8, followed at offset 8
        // by an attribute of length 6 and type 1 holding the short 33.
        ByteBuffer found = ByteBuffer.allocate(16).order(ByteOrder.nativeOrder())
                .putShort((short) 5).putShort((short) 2).put((byte) 9).position(8)
                .putShort((short) 6).putShort((short) 1).putShort((short) 33);
        found.flip();
        // flip sets the limit to 10 and limit(16) widens it again; the scan steps over the first
        // attribute by its padded length 8 and returns 33.
        assertEquals(33, GenlMsgHdr.readFirstShortAttr(found.limit(16)));

        ByteBuffer zero = ByteBuffer.allocate(12).order(ByteOrder.nativeOrder())
                .putShort((short) 0).putShort((short) 2).position(4)
                .putShort((short) 6).putShort((short) 1).putShort((short) 33);
        // A zero length in the first attribute ends the scan with 0, so the 33 behind it is never
        // read.
        assertEquals(0, GenlMsgHdr.readFirstShortAttr(zero.position(0)));
    }
}

/*
 * Opens a generic netlink socket on a background thread, looks up the id of the family named by a
 * fixed string, and then receives kernel messages in an endless loop. sendToKernel wraps each
 * outgoing serialized protobuf request in a netlink header, a generic netlink header and one
 * attribute. NetlinkManager stores a PendingRequest under the sequence number that it sends as the
 * request id. dispatchMessage unwraps incoming messages the same way, then either completes the
 * matching PendingRequest's Message or Consumer, or hands notify messages to the listeners
 * registered for the event id. The thread sets socket, pid and familyId, which senders read, and
 * each listener or request collection is guarded by locking on the collection itself.
 */
package netlink;

import android.net.util.SocketUtils;
import android.os.AsyncResult;
import android.os.Message;
import android.os.Process;
import android.system.Os;
import android.util.Log;

import com.oplus.netlink.proto.OplusNetlinkMsgProto.MessageHeader;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.NotifyMessage;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.RequestMessage;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.ResponseMessage;
import com.oplus.network.utils.netlink.NetlinkSocket;
import com.oplus.network.utils.netlink.StructNlAttr;
import com.oplus.network.utils.netlink.StructNlMsgHdr;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Consumer;

import netlink.NetlinkManager.NotifyListener;
import netlink.NetlinkManager.ResponseResult;
import netlink.NetlinkManager.StateListener;

public final class NetlinkClient {

    private static final String TAG = "OplusNetlinkConnect";

    /**
     * Number of failed socket creations after which the connect thread stops retrying and goes on
     * to bind.
     */
    private int MAX_INIT_FAIL = 5;

    /**
     * Records how the reply to one outstanding request is delivered. requestType 1 completes an
     * android Message, and 2 calls a Consumer with a ResponseResult that carries data back to the
     * caller.
     */
    public static final class PendingRequest {
        public int requestType;

        // Used for RESP that need to be served with Message.
        public Message message;

        public Object data;

        // Used for RESP that need to be served with Consumer<ResponseResult>.
        public Consumer<ResponseResult> consumer;

        public PendingRequest(Message message) {
            this.requestType = 1; // Message
            this.message = message;
        }

        public PendingRequest(Object from, Consumer<ResponseResult> consumer) {
            this.requestType = 2; // Consumer<ResponseResult>
            this.data = from;
            this.consumer = consumer;
        }
    }

    // netlink socket fd
    public FileDescriptor socket = null;

    // the local netlink port id (process id and thread id).
    public int pid = 0;

    // generic netlink family id.
    public short familyId = 0;

    /**
     * Last sequence number handed out by nextSequence; it is only changed under sequenceLock.
     */
    public int sequence = 0;

    // use sequenceLock lock sequence
    public final Object sequenceLock = new Object();

    // key:sequence number
    public final HashMap<Integer, PendingRequest> pendingRequests =
            new HashMap<Integer, PendingRequest>();

    /**
     * Listeners told about connection changes; notifyStateListeners iterates it while holding a
     * lock on this set.
     */
    public final HashSet<StateListener> stateListeners = new HashSet<StateListener>();

    // key:eventId, value:listener
    public final HashMap<Integer, HashSet<NotifyListener>> notifyListeners =
            new HashMap<Integer, HashSet<NotifyListener>>();

    // NetlinkClient construct
    public NetlinkClient() {
        // Setup and receiving both run on this thread, so the constructor returns at once. Until
        // the family lookup finishes, familyId is 0 and every sendToKernel call returns false.
        Thread connectThread = new Thread("netlink-comm_netlink") {
            @Override
            public void run() {
                Log.d(TAG, "OplusNetlinkConnect start tid=" + Thread.currentThread().getId());

                try {
                    int initFailCount = 0;

                    // Retries with a sleep that grows linearly: after failures 1 to 5 it waits 5,
                    // 10, 15, 20 and 25 seconds. The loop ends on success or after MAX_INIT_FAIL
                    // failures.
                    do {
                        try {
                            // Create a NETLINK_GENERIC socket.
                            socket =
                                NetlinkSocket.forProto(16);
                        } catch (Exception e) {
                            Log.e(TAG, "NetlinkSocket.forProto(StructGenlNetlinkMsg" +
                                ".NETLINK_GENERIC) failed " + e.getMessage(), e);
                        }

                        if (socket == null) {
                            initFailCount++;
                            Log.d(TAG, "mNlfd is null, initFailCount=" + initFailCount);

                            // Increase waiting time by failure number
                            long sleepTime = 1000 * 5 * initFailCount;
                            try {
                                Thread.sleep(sleepTime);
                            } catch (InterruptedException ie) {
                                // ignored, retry right away
                            }
                        }
                    } while (socket == null && initFailCount < MAX_INIT_FAIL);

                    // Create a socket address to bind to.
                    // In case of failure, we bubble up the error to the caller
                    // which will fall back as appropriate.
                    pid = (Process.myPid() << 16) | Process.myTid();
                    // The port id puts the process id in the high 16 bits and the thread id in the
                    // low 16. The same value is written as nlmsg_pid in each outgoing header.
                    Os.bind(socket, SocketUtils.makeNetlinkSocketAddress(pid, 0));

                    // Connect to the kernel.
                    NetlinkSocket.connectToKernel(socket);

                    // query genl family id, then register
                    Log.d(TAG, "genlGetFamilyId(): result=" +
                        queryFamilyId(NetlinkClient.this));
                    // This must come after queryFamilyId, because sendToKernel refuses to send
                    // while familyId is 0. If the lookup failed, this message is not sent.
                    sendToKernel((short) 1, null);

                    // notify state listener connect success
                    notifyStateListeners(NetlinkClient.this, true);

                    // Blocking receive loop with an 8192-byte buffer. It only ends through an
                    // exception, which reaches the catch below.
                    for (;;) {
                        ByteBuffer buf = NetlinkSocket.recvMessage(socket, 8192, 0L);
                        dispatchMessage(NetlinkClient.this, buf);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "netlink excpetion!!! exit!!" + e.getMessage());

                    // After any failure in setup or receiving, a type-2 message is attempted, the
                    // state listeners are told, and the finally block closes the socket.
                    sendToKernel((short) 2, null);
                    notifyStateListeners(NetlinkClient.this, false);
                } finally {
                    try {
                        SocketUtils.closeSocket(socket);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        connectThread.start();
    }

    /**
     * Asks the generic netlink controller for the family id synchronously, before the receive loop
     * starts, so the reply read here cannot be taken by dispatchMessage.
     */
    public static boolean queryFamilyId(NetlinkClient instance) {
        FileDescriptor mNlfd = instance.socket;
        if (null == mNlfd) {
            return false;
        }

        try {
            Log.d(TAG, "enter getFamilyId()!");

            // get family id
            StructNlMsgHdr req = new StructNlMsgHdr();
            // 40 bytes is 16 for the netlink header, plus 4 for the generic header, plus 17 for
            // the attribute (4 header + 12 name bytes + 1), giving 37 rounded up to 40. The array
            // starts zero-filled, so the byte after the name is 0.
            req.nlmsg_len = 40;
            req.nlmsg_type = 16;                    //genl control id;
            req.nlmsg_flags = 1;                    //NLM_F_REQUEST
            req.nlmsg_pid = instance.pid;

            Log.d(TAG, "nlmsg_pid:" + req.nlmsg_pid);

            //generic nl message attr template
            StructNlAttr attrHdr = new StructNlAttr();
            attrHdr.nla_len = 17;
            attrHdr.nla_type = 2;                   //family name
            attrHdr.nla_value = "comm_netlink".getBytes(Charset.defaultCharset());

            // pack msg, genl_msghdr + nlattr
            int bytesLen = (((req.nlmsg_len - 1) / 4) + 1) * 4;
            byte[] bytes = new byte[req.nlmsg_len];
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
            byteBuffer.order(ByteOrder.nativeOrder());

            //nlmsg_hdr
            req.pack(byteBuffer);

            //genl_msghdr
            byteBuffer.put((byte) 3);                                   // cmd: get family
            byteBuffer.put((byte) 1);                                   // version
            byteBuffer.putShort((short) 0);                             // reserved

            // nlattr
            attrHdr.pack(byteBuffer);

            // send msg
            int n = NetlinkSocket.sendMessage(instance.socket, bytes, 0, bytesLen, 300L);
            // A partial send counts as failure and leaves familyId at 0.
            if (bytesLen != n) {
                Log.e(TAG, "NetlinkSocket.sendMessage error!");
                return false;
            } else {
                Log.e(TAG, "NetlinkSocket.sendMessage success!");
            }

            // receive msg
            ByteBuffer rcvBytes = NetlinkSocket.recvMessage(instance.socket, 8192, 0L);
            if (null == rcvBytes) {
                Log.d(TAG, "rcvBytes is null!");
                return false;
            }

            // parse nlmsg_hdr
            StructNlMsgHdr rcvNlmsgHdr = StructNlMsgHdr.parse(rcvBytes);
            if (null == rcvNlmsgHdr) {
                Log.d(TAG, "rcvNlmsgHdr is null!");
                return false;
            }

            // check receive error msg
            if (rcvNlmsgHdr.nlmsg_type == 2) {
                Log.d(TAG, "recevice netlink NLMSG_ERROR msg!!!");
                return false;
            }

            // parse genl_msghdr
            GenlMsgHdr rcvGenlMsgHdr = GenlMsgHdr.parse(rcvBytes);
            // A missing generic header is only logged; the attribute scan below still runs.
            if (null != rcvGenlMsgHdr) {
                Log.d(TAG, "rcvGenlMsgHdr:cmd:" + rcvGenlMsgHdr.cmd + ",version:" +
                        rcvGenlMsgHdr.version);
                Log.d(TAG, "rcvBytes2:" + rcvBytes.toString());
            } else {
                Log.d(TAG, "rcvGenlMsgHdr is null");
            }

            // parse nlattr
            short id = GenlMsgHdr.readFirstShortAttr(rcvBytes);

            // set familyId
            instance.familyId = id;
            Log.d(TAG, "getFamilyId:id=" + instance.familyId);

            // Returns true even when no id attribute was found; familyId then stays 0 and
            // NetlinkManager.isConnected stays false.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Exception when sendToKernel:" + e.getMessage(), e);
        }

        return false;
    }

    // notify state listener when status change
    public static void notifyStateListeners(NetlinkClient instance, boolean connected) {
        // The connected flag is not passed on, so listeners only learn that the state changed and
        // can check NetlinkManager.isConnected themselves.
        synchronized (instance.stateListeners) {
            for (StateListener entry : instance.stateListeners) {
                entry.onStateChanged();
            }
        }
    }

    // process receive msg from kernel
    public static void dispatchMessage(NetlinkClient instance, ByteBuffer buf) {
        // parse nlmsg_hdr
        StructNlMsgHdr rcvNlmsgHdr = StructNlMsgHdr.parse(buf);
        // Malformed headers and NLMSG_ERROR messages are dropped without touching pendingRequests.
        if (rcvNlmsgHdr == null) {
            Log.e(TAG, "nlmsghdr == null");
            return;
        } else if (rcvNlmsgHdr.nlmsg_type == 2) {
            Log.e(TAG, "recevice netlink NLMSG_ERROR msg!");
            return;
        }

        // dispatch msg, skip nlmsg_hdr (16 bytes)
        buf.position(16);
        GenlMsgHdr genlMsgHdr = GenlMsgHdr.parse(buf);
        // Only generic command 2 is dispatched; any other command is logged and discarded.
        if (genlMsgHdr == null) {
            Log.e(TAG, "genlMsgHdr is null");
            return;
        } else if (genlMsgHdr.cmd != 2) {
            Log.e(TAG, "genlMsgHdr cmd check failed! " + genlMsgHdr.cmd);
            return;
        }

        // skip nlmsg_hdr + genl_msghdr (4 bytes)
        buf.position(20);
        StructNlAttr attrHdr = StructNlAttr.parse(buf);
        if (attrHdr == null) {
            Log.e(TAG, "attrHdr is null");
            return;
        }
        // payload starts after the attribute header (4 bytes)
        buf.position(24);
        // The limit confines protobuf parsing to the attribute payload, which is 20 header bytes
        // plus nla_len. For example, nla_len 36 gives limit 56 and a 32-byte payload from offset
        // 24, so alignment padding is excluded.
        buf.limit(attrHdr.nla_len + 24 - 4);
        // Type 4 carries a ResponseMessage that answers a pending request, and type 6 carries a
        // NotifyMessage for event listeners. Other types are logged and ignored.
        switch(attrHdr.nla_type) {
           case 4:
               try {
                   ResponseMessage rspMsg = ResponseMessage.parseFrom(buf);
                   if (rspMsg == null) {
                       Log.e(TAG, "rsp msg is null!");
                       return;
                   }
                   if (!rspMsg.hasHeader()) {
                       Log.e(TAG, "has no header!");
                       return;
                   }
                   MessageHeader header = rspMsg.getHeader();
                   // Any requests passed to netlink service should have
                   // a matching response.
                   PendingRequest request = null;
                   // Lookup and removal happen under one lock, so each pending entry is delivered
                   // at most once even if the same request id arrives twice.
                   synchronized (instance.pendingRequests) {
                       request = instance.pendingRequests.get(header.getRequestId());
                       instance.pendingRequests.remove(header.getRequestId());
                   }
                   // Request ids that are unknown or already answered are ignored.
                   if (request == null) {
                       Log.d(TAG, "processResponseMsg msg is null!");
                       return;
                   }
                   if(request.requestType == 1){
                        if (request.message != null) {
                            AsyncResult asyncResult = AsyncResult.forMessage(request.message);
                            asyncResult.result = rspMsg;
                            // A nonzero retCode still delivers the response, but it also sets the
                            // exception so the handler can tell a failure apart.
                            if (header.getRetCode() != 0) {
                                asyncResult.exception =
                                    new Throwable("error:" + header.getRetCode());
                            }
                            // The reply is handled on the Message target's handler thread, not on
                            // this receive thread.
                            request.message.sendToTarget();
                        }
                    }
                   else if (request.requestType == 2) {
                       if (request.consumer != null) {
                           // The consumer runs on the receive thread, so a slow consumer delays
                           // every later message.
                           ResponseResult result = new ResponseResult(rspMsg, request.data);
                           request.consumer.accept(result);
                       }
                   }
               } catch (Exception e) {
                   e.printStackTrace();
                   Log.e(TAG, "parse rsp msg failed!");
                   return;
               }
               break;
           case 6:
                try {
                    NotifyMessage informMessage = NotifyMessage.parseFrom(buf);
                    if (informMessage == null) {
                        Log.e(TAG, "parse informMessage failed!");
                        return;
                    }
                    if (!informMessage.hasHeader()) {
                        Log.e(TAG, "informMessage has no header!");
                        return;
                    }
                    MessageHeader header = informMessage.getHeader();
                    HashSet<NotifyListener> eventListener = null;

                    // event Listener use for lock notifyListeners
                    synchronized (instance.notifyListeners) {
                        // Linear search over all registered event ids; the Integer key is unboxed
                        // to compare it with the header's event id.
                        for (Map.Entry<Integer, HashSet<NotifyListener>> entry :
                            instance.notifyListeners.entrySet()) {
                            if (entry.getKey() == header.getEventId()) {
                                eventListener = entry.getValue();
                                break;
                            }
                        }

                        if (eventListener != null) {
                            // Listeners run on the receive thread while the map lock is held, so
                            // registerListener called from another thread waits until all of them
                            // return.
                            eventListener.forEach(new NotifyDispatcher(header, informMessage));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "parse rsp msg failed!");
                    return;
                }
                break;
            default:
                Log.e(TAG, "unsupport attrHdr.nla_type " + attrHdr.nla_type);
                break;
        }
    }

    // return next sequence
    public final int nextSequence() {
        synchronized (sequenceLock) {
            // Values cycle through 1 to 0x7ffffffe: reaching 0x7fffffff resets to 1, so 0 is never
            // returned. The first call returns 1.
            if (++sequence == 0x7fffffff) {
                sequence = 1;
            }
            return sequence;
        }
    }

    //send msg to kernel
    public final boolean sendToKernel(short nlmsg_type, byte[] data) {
        // The connect thread must set both first, so every send before a successful family lookup
        // returns false.
        if ((null == socket) || (0 == familyId)) {
            Log.e(TAG, "param invalid " + socket + "," + familyId);
            return false;
        }
        try {
            StructNlMsgHdr req = new StructNlMsgHdr();
            int bytesLen = (data == null ? 0 : data.length);
            // nlmsg_hdr + genl_msghdr + attribute header
            req.nlmsg_len = 24 + bytesLen;
            // The total length is rounded up to a multiple of 4. For example, 10 payload bytes
            // give 34, which becomes 36, and the 2 padding bytes stay zero.
            req.nlmsg_len = (((req.nlmsg_len - 1) / 4) + 1) * 4;
            // The family id goes in nlmsg_type, which is how generic netlink routes a message to
            // its family.
            req.nlmsg_type = familyId;
            req.nlmsg_flags = 1;
            req.nlmsg_pid = pid;

            // msg header in msg payload
            StructNlAttr attrHdr = new StructNlAttr();
            // The attribute length counts the 4-byte header plus the payload but not the padding,
            // e.g. 14 for 10 payload bytes.
            attrHdr.nla_len = (short) (4 +
                    (data == null ? 0 : data.length));
            // The caller's type code travels as the attribute type, the same field dispatchMessage
            // switches on for incoming messages.
            attrHdr.nla_type = nlmsg_type;

            byte[] bytes = new byte[req.nlmsg_len];
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
            byteBuffer.order(ByteOrder.nativeOrder());

            // nlmsg_hdr
            req.pack(byteBuffer);

            // genl_msghdr
            byteBuffer.put((byte)1);                            // cmd
            byteBuffer.put((byte)1);                            // version
            byteBuffer.putShort((short) 0);                     //reserved

            // attribute header
            attrHdr.pack(byteBuffer);
            // Forces the payload to start at offset 24, whatever position attrHdr.pack left.
            byteBuffer.position(24);

            // payload
            if (null != data) {
                byteBuffer.put(data);
            }

            // send msg
            int n = NetlinkSocket.sendMessage(socket, bytes, 0, req.nlmsg_len, 300L);
            if (n != req.nlmsg_len) {
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Exception when sendToKernel:" + e.getMessage(), e);
        }

        return false;
    }

    /**
     * Stamps the builder with a header carrying the request id, the event id and retCode 0, then
     * serializes it and sends it as attribute type 3. dispatchMessage later uses the request id in
     * the response header to find the matching PendingRequest.
     */
    public final boolean sendRequestMsgInner(int requestId, int eventId,
            RequestMessage.Builder builder) {
        RequestMessage request = builder.setHeader(MessageHeader.newBuilder()
                .setRequestId(requestId).setEventId(eventId).setRetCode(0)).build();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            request.writeTo(stream);
        } catch (IOException e) {
            Log.d(TAG, "sendRequestMsgInner writeTo failed, " + e.getMessage());
            return false;
        }
        return sendToKernel((short) 3, stream.toByteArray());
    }
}

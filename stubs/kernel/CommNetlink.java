// Stands in for the kernel module behind the "comm_netlink" generic netlink family: attr 1/2
// register/unregister the sender's port, attr 3 carries a RequestMessage answered by a genl cmd 2
// message with attr 4 ResponseMessage (same requestId/eventId). Records the last request per
// event; tests set retCode and reply data and push attr-6 notifies.
package kernel;

import com.oplus.netlink.proto.OplusNetlinkMsgProto.DpiLevel;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.DpiSpeedItem;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.MessageHeader;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.NotifyMessage;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.RequestGetAllUidSpeed;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.RequestMessage;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.ResponseGetDpiStreamSpeed;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.ResponseGetGameDelay;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.ResponseMessage;
import com.oplus.network.utils.netlink.StructNlAttr;
import com.oplus.network.utils.netlink.StructNlMsgHdr;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CommNetlink implements GenericNetlink.Family {
    public static final CommNetlink INSTANCE = new CommNetlink();

    /** The registered port, or null. */
    public volatile FileDescriptor port;
    public volatile short familyId;
    /** retCode put in every reply. */
    public volatile int retCode;
    /** Last request per eventId. */
    public final Map<Integer, RequestMessage> requests = new ConcurrentHashMap<>();
    /** Reply body per eventId (header is set here); events without one get a default. */
    public final Map<Integer, ResponseMessage> replies = new ConcurrentHashMap<>();
    /** rx/tx speed per uid for the items of event 13. */
    public final Map<Integer, long[]> uidSpeeds = new ConcurrentHashMap<>();

    /** Forgets the port, requests and test settings. */
    public void reset() {
        port = null;
        retCode = 0;
        requests.clear();
        replies.clear();
        uidSpeeds.clear();
    }

    @Override
    public void onMessage(FileDescriptor from, StructNlMsgHdr hdr, int cmd, ByteBuffer attrs) {
        familyId = hdr.nlmsg_type;
        StructNlAttr attr = StructNlAttr.parse(attrs);
        if (attr == null) {
            return;
        }
        switch (attr.nla_type) {
            case 1:
                port = from;
                break;
            case 2:
                if (port == from) {
                    port = null;
                }
                break;
            case 3:
                try {
                    RequestMessage req = RequestMessage.parseFrom(attr.nla_value);
                    requests.put(req.getHeader().getEventId(), req);
                    reply(from, hdr.nlmsg_pid, req);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /** Pushes a notify (attr 6) to the registered port; false when none is registered. */
    public boolean notify(int eventId, NotifyMessage.Builder msg) {
        FileDescriptor fd = port;
        if (fd == null) {
            return false;
        }
        msg.setHeader(MessageHeader.newBuilder().setEventId(eventId));
        GenericNetlink.deliver(fd,
                GenericNetlink.message(familyId, 2, 0, (short) 6, msg.build().toByteArray()));
        return true;
    }

    private void reply(FileDescriptor to, int pid, RequestMessage req) {
        int event = req.getHeader().getEventId();
        ResponseMessage.Builder rsp = replies.containsKey(event)
                ? replies.get(event).toBuilder() : ResponseMessage.newBuilder();
        if (!replies.containsKey(event)) {
            if (event == 12) {
                rsp.setRspGetDpiStreamSpeed(ResponseGetDpiStreamSpeed.getDefaultInstance());
            } else if (event == 13) {
                rsp.setRspGetDpiStreamSpeed(uidItems(req.getRequestGetAllUidSpeed()));
            } else if (event == 54) {
                rsp.setRspGameDelay(ResponseGetGameDelay.getDefaultInstance());
            }
        }
        rsp.setHeader(MessageHeader.newBuilder().setRequestId(req.getHeader().getRequestId())
                .setEventId(event).setRetCode(retCode));
        GenericNetlink.deliver(to,
                GenericNetlink.message(familyId, 2, pid, (short) 4, rsp.build().toByteArray()));
    }

    /** One DPI_LEVEL_UID item per uidSpeeds entry and requested interface, dpiId = uid. */
    private ResponseGetDpiStreamSpeed uidItems(RequestGetAllUidSpeed req) {
        ResponseGetDpiStreamSpeed.Builder b = ResponseGetDpiStreamSpeed.newBuilder();
        for (int ifidx : req.getIfidxList()) {
            for (Map.Entry<Integer, long[]> entry : uidSpeeds.entrySet()) {
                int uid = entry.getKey();
                long[] speed = entry.getValue();
                b.addStreamUidSpeed(DpiSpeedItem.newBuilder().setUid(uid).setIfidx(ifidx)
                        .setRxSpeed(speed[0]).setTxSpeed(speed[1])
                        .setType(DpiLevel.DPI_LEVEL_UID).setDpiId(uid));
            }
        }
        return b.build();
    }
}

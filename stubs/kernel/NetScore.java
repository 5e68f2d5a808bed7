// Stands in for the kernel module behind the "net_score" generic netlink family (TCP link scores):
// records each message's attribute type with its ints (1 enable, 2 foreground uids, 4/5 add/remove
// link), keeps the sender's socket, and sends it cmd-1 attr-8 score notices.
package kernel;

import com.oplus.network.utils.netlink.StructNlAttr;
import com.oplus.network.utils.netlink.StructNlMsgHdr;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NetScore implements GenericNetlink.Family {
    public static final NetScore INSTANCE = new NetScore();

    /** The socket that last sent to the family, or null. */
    public volatile FileDescriptor port;
    public volatile short familyId;
    /** Each message received: its attribute type, then the attribute's ints. */
    public final List<int[]> received = new CopyOnWriteArrayList<>();

    @Override
    public void onMessage(FileDescriptor from, StructNlMsgHdr hdr, int cmd, ByteBuffer attrs) {
        port = from;
        familyId = hdr.nlmsg_type;
        StructNlAttr attr = StructNlAttr.parse(attrs);
        if (attr == null) {
            return;
        }
        ByteBuffer value = ByteBuffer.wrap(attr.nla_value).order(ByteOrder.nativeOrder());
        int[] msg = new int[1 + value.remaining() / 4];
        msg[0] = attr.nla_type;
        for (int i = 1; i < msg.length; i++) {
            msg[i] = value.getInt();
        }
        received.add(msg);
    }

    /** Sends attr 8 {link, up, down[, 9 KPI ints]} to the port; false when none has sent yet. */
    public boolean notifyScore(int... values) {
        FileDescriptor fd = port;
        if (fd == null) {
            return false;
        }
        ByteBuffer value = ByteBuffer.allocate(values.length * 4).order(ByteOrder.nativeOrder());
        for (int v : values) {
            value.putInt(v);
        }
        GenericNetlink.deliver(fd, GenericNetlink.message(familyId, 1, 0, (short) 8, value.array()));
        return true;
    }
}

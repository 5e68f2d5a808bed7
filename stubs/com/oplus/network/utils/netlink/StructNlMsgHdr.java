// Stands in for the platform's netlink message header (struct nlmsghdr) class; native byte order.
package com.oplus.network.utils.netlink;

import java.nio.ByteBuffer;

public class StructNlMsgHdr {
    public int nlmsg_len;
    public short nlmsg_type;
    public short nlmsg_flags;
    public int nlmsg_seq;
    public int nlmsg_pid;

    /** Reads 16 bytes from the position; null when fewer remain. */
    public static StructNlMsgHdr parse(ByteBuffer buf) {
        if (buf == null || buf.remaining() < 16) {
            return null;
        }
        StructNlMsgHdr h = new StructNlMsgHdr();
        h.nlmsg_len = buf.getInt();
        h.nlmsg_type = buf.getShort();
        h.nlmsg_flags = buf.getShort();
        h.nlmsg_seq = buf.getInt();
        h.nlmsg_pid = buf.getInt();
        return h;
    }

    public void pack(ByteBuffer buf) {
        buf.putInt(nlmsg_len);
        buf.putShort(nlmsg_type);
        buf.putShort(nlmsg_flags);
        buf.putInt(nlmsg_seq);
        buf.putInt(nlmsg_pid);
    }
}

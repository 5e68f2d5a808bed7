/*
 * Reads and writes the 4-byte generic netlink header (a command byte, a version byte and a
 * reserved short) at the buffer's current position, and scans netlink attributes for the first one
 * of type 1. When NetlinkClient reads the family-id reply, it calls parse and then
 * readFirstShortAttr, so parse has already consumed the header when the scan over the attributes
 * begins.
 */
package netlink;

import com.oplus.network.utils.netlink.StructNlAttr;

import java.nio.ByteBuffer;

/**
 * struct genlmsghdr
 */
public final class GenlMsgHdr {
    public static GenlMsgHdr parse(ByteBuffer buf) {
        // Fewer than 4 remaining bytes cannot hold cmd, version and reserved, so null is returned
        // and the position is left where it was.
        if (buf == null || buf.remaining() < 4) {
            return null;
        } else {
            final GenlMsgHdr struct = new GenlMsgHdr(0);
            struct.cmd = buf.get();
            struct.version = buf.get();
            struct.reserved = buf.getShort();
            return struct;
        }
    }

    public static short readFirstShortAttr(ByteBuffer buf) {
        while (buf.position() < buf.limit()) {
            final StructNlAttr nlattr = StructNlAttr.peek(buf);
            if (nlattr == null) {
                break;
            }
            if (nlattr.nla_type == (short) 1) {
                // This is an NLA of the type we're looking for.
                buf.position(buf.position() + 4);
                // The 4-byte attribute header was only peeked, so the position is moved past it
                // before the short value is read.
                return buf.getShort();
            } else {
                // A zero length would never move the position and would loop forever, so the scan
                // stops. Any other attribute is skipped rounded up to 4 bytes, e.g. nla_len 6
                // moves 8 bytes.
                if (nlattr.nla_len == 0) {
                    break;
                } else {
                    // skip the attribute, aligned to 4 bytes
                    buf.position(buf.position() + ((nlattr.nla_len - 1) / 4 + 1) * 4);
                }
            }
        }
        // 0 means no type-1 attribute was found. queryFamilyId then stores 0, and sendToKernel
        // treats that as not ready.
        return 0;
    }

    public static GenlMsgHdr parseWithKind(ByteBuffer buf) {
        if (buf.remaining() < 4) {
            return null;
        } else {
            final GenlMsgHdr struct = new GenlMsgHdr(1);
            struct.cmd = buf.get();
            struct.version = buf.get();
            struct.reserved = buf.getShort();
            return struct;
        }
    }

    public final void write(ByteBuffer buf) {
        buf.put(cmd);
        buf.put(version);
        buf.putShort(reserved);
    }

    public final int kind;
    public byte cmd;
    public byte version;
    public short reserved;

    public GenlMsgHdr(int kind) {
        this.kind = kind;
        cmd = 0;
        version = 0;
        reserved = 0;
    }
}

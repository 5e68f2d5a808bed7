// Stands in for the platform's netlink attribute (struct nlattr) class; native byte order.
package com.oplus.network.utils.netlink;

import java.nio.ByteBuffer;

public class StructNlAttr {
    public short nla_len;
    public short nla_type;
    public byte[] nla_value;

    /** Reads the header and value and moves past the 4-byte aligned attribute; null when short. */
    public static StructNlAttr parse(ByteBuffer buf) {
        StructNlAttr a = peek(buf);
        if (a == null || a.nla_len < 4 || buf.remaining() < a.nla_len) {
            return null;
        }
        buf.position(buf.position() + 4);
        a.nla_value = new byte[a.nla_len - 4];
        buf.get(a.nla_value);
        buf.position(Math.min(buf.limit(), buf.position() + ((4 - a.nla_len % 4) % 4)));
        return a;
    }

    /** Reads the 4-byte header and leaves the position where it was; null when short. */
    public static StructNlAttr peek(ByteBuffer buf) {
        if (buf == null || buf.remaining() < 4) {
            return null;
        }
        StructNlAttr a = new StructNlAttr();
        a.nla_len = buf.getShort(buf.position());
        a.nla_type = buf.getShort(buf.position() + 2);
        return a;
    }

    /** Writes the header and the value, if any. */
    public void pack(ByteBuffer buf) {
        buf.putShort(nla_len);
        buf.putShort(nla_type);
        if (nla_value != null) {
            buf.put(nla_value);
        }
    }
}

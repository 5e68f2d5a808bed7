// Stands in for the kernel's generic netlink (NETLINK_GENERIC) in this process: one receive queue
// per socket, the control family (type 16) that resolves family names, and a registry of the
// families the kernel modules add ("comm_netlink" from the start).
package kernel;

import android.system.ErrnoException;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TimeUnit;

import com.oplus.network.utils.netlink.StructNlAttr;
import com.oplus.network.utils.netlink.StructNlMsgHdr;

public final class GenericNetlink {
    /** A kernel module's family: gets each message sent to its id, attrs at the position. */
    public interface Family {
        void onMessage(FileDescriptor from, StructNlMsgHdr hdr, int cmd, ByteBuffer attrs);
    }

    private static final byte[] CLOSED = new byte[0];
    private static final Map<FileDescriptor, LinkedTransferQueue<byte[]>> sockets =
            new ConcurrentHashMap<>();
    private static final Map<String, Short> ids = new ConcurrentHashMap<>();
    private static final Map<Short, Family> families = new ConcurrentHashMap<>();
    private static short nextId = 32;

    static {
        addFamily("comm_netlink", CommNetlink.INSTANCE);
    }

    /** Registers (or replaces) a family and returns its id. */
    public static synchronized short addFamily(String name, Family family) {
        Short id = ids.get(name);
        if (id == null) {
            id = nextId++;
            ids.put(name, id);
        }
        families.put(id, family);
        return id;
    }

    public static synchronized void removeFamily(String name) {
        Short id = ids.remove(name);
        if (id != null) {
            families.remove(id);
        }
    }

    public static FileDescriptor open(int protocol) throws ErrnoException {
        if (protocol != 16) {
            throw new ErrnoException("socket", 93); // EPROTONOSUPPORT
        }
        FileDescriptor fd = new FileDescriptor();
        sockets.put(fd, new LinkedTransferQueue<>());
        return fd;
    }

    public static void connect(FileDescriptor fd) throws ErrnoException {
        queue(fd, "connect");
    }

    /** Closes the socket: a blocked or later recv fails with EBADF. */
    public static void close(FileDescriptor fd) {
        LinkedTransferQueue<byte[]> q = sockets.remove(fd);
        if (q != null) {
            q.add(CLOSED);
        }
    }

    public static int send(FileDescriptor fd, byte[] bytes, int offset, int count)
            throws ErrnoException {
        queue(fd, "sendto");
        ByteBuffer buf = ByteBuffer.wrap(bytes, offset, count).slice().order(ByteOrder.nativeOrder());
        StructNlMsgHdr hdr = StructNlMsgHdr.parse(buf);
        if (hdr == null || buf.remaining() < 4) {
            throw new ErrnoException("sendto", 22); // EINVAL
        }
        int cmd = buf.get();
        buf.position(20);
        if (hdr.nlmsg_type == 16) {
            control(fd, hdr, cmd, buf);
        } else {
            Family family = families.get(hdr.nlmsg_type);
            if (family == null) {
                deliver(fd, error(hdr, -2)); // ENOENT
            } else {
                family.onMessage(fd, hdr, cmd, buf);
            }
        }
        return count;
    }

    /** Blocks for the next message on the socket (timeoutMs 0: no limit). */
    public static byte[] recv(FileDescriptor fd, long timeoutMs) throws ErrnoException {
        LinkedTransferQueue<byte[]> q = queue(fd, "recvfrom");
        byte[] msg;
        try {
            msg = timeoutMs > 0 ? q.poll(timeoutMs, TimeUnit.MILLISECONDS) : q.take();
        } catch (InterruptedException e) {
            throw new ErrnoException("recvfrom", 4); // EINTR
        }
        if (msg == null) {
            throw new ErrnoException("recvfrom", 11); // EAGAIN
        }
        if (msg == CLOSED) {
            q.add(CLOSED);
            throw new ErrnoException("recvfrom", 9); // EBADF
        }
        return msg;
    }

    /** Whether a reader is blocked on the socket with nothing queued. */
    public static boolean reading(FileDescriptor fd) {
        LinkedTransferQueue<byte[]> q = fd == null ? null : sockets.get(fd);
        return q != null && q.hasWaitingConsumer();
    }

    /** Queues a message for the socket to receive. */
    public static void deliver(FileDescriptor fd, byte[] msg) {
        LinkedTransferQueue<byte[]> q = sockets.get(fd);
        if (q != null) {
            q.add(msg);
        }
    }

    /** Frames nlmsghdr + genlmsghdr(cmd) + one attribute, padded to 4 bytes. */
    public static byte[] message(short type, int cmd, int pid, short attrType, byte[] value) {
        int valueLen = value == null ? 0 : value.length;
        byte[] bytes = new byte[(24 + valueLen + 3) & ~3];
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
        StructNlMsgHdr hdr = new StructNlMsgHdr();
        hdr.nlmsg_len = bytes.length;
        hdr.nlmsg_type = type;
        hdr.nlmsg_pid = pid;
        hdr.pack(buf);
        buf.put((byte) cmd).put((byte) 1).putShort((short) 0);
        StructNlAttr attr = new StructNlAttr();
        attr.nla_len = (short) (4 + valueLen);
        attr.nla_type = attrType;
        attr.nla_value = value;
        attr.pack(buf);
        return bytes;
    }

    /** CTRL_CMD_GETFAMILY (3) with CTRL_ATTR_FAMILY_NAME (2) → CTRL_ATTR_FAMILY_ID (1). */
    private static void control(FileDescriptor fd, StructNlMsgHdr hdr, int cmd, ByteBuffer attrs) {
        Short id = null;
        StructNlAttr attr = StructNlAttr.parse(attrs);
        if (cmd == 3 && attr != null && attr.nla_type == 2) {
            String name = new String(attr.nla_value, StandardCharsets.UTF_8);
            int end = name.indexOf('\0');
            id = ids.get(end < 0 ? name : name.substring(0, end));
        }
        if (id == null) {
            deliver(fd, error(hdr, -2)); // ENOENT
            return;
        }
        byte[] value = ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort(id).array();
        deliver(fd, message((short) 16, 1, hdr.nlmsg_pid, (short) 1, value));
    }

    /** NLMSG_ERROR (2): the error code followed by the offending header. */
    private static byte[] error(StructNlMsgHdr req, int errno) {
        ByteBuffer buf = ByteBuffer.allocate(36).order(ByteOrder.nativeOrder());
        StructNlMsgHdr hdr = new StructNlMsgHdr();
        hdr.nlmsg_len = 36;
        hdr.nlmsg_type = 2;
        hdr.nlmsg_pid = req.nlmsg_pid;
        hdr.pack(buf);
        buf.putInt(errno);
        req.pack(buf);
        return buf.array();
    }

    private static LinkedTransferQueue<byte[]> queue(FileDescriptor fd, String call)
            throws ErrnoException {
        LinkedTransferQueue<byte[]> q = fd == null ? null : sockets.get(fd);
        if (q == null) {
            throw new ErrnoException(call, 9); // EBADF
        }
        return q;
    }
}

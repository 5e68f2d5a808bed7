// Stands in for the platform's netlink socket helper; sockets go to the in-process kernel
// stand-in kernel.GenericNetlink.
package com.oplus.network.utils.netlink;

import android.system.ErrnoException;

import java.io.FileDescriptor;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kernel.GenericNetlink;

public class NetlinkSocket {
    public static FileDescriptor forProto(int protocol) throws ErrnoException {
        return GenericNetlink.open(protocol);
    }

    public static void connectToKernel(FileDescriptor fd) throws ErrnoException {
        GenericNetlink.connect(fd);
    }

    public static int sendMessage(FileDescriptor fd, byte[] bytes, int offset, int count,
            long timeoutMs) throws ErrnoException {
        return GenericNetlink.send(fd, bytes, offset, count);
    }

    /** Blocks for the next message (timeoutMs 0: no limit); the buffer is at position 0. */
    public static ByteBuffer recvMessage(FileDescriptor fd, int bufsize, long timeoutMs)
            throws ErrnoException, InterruptedIOException {
        byte[] msg = GenericNetlink.recv(fd, timeoutMs);
        ByteBuffer buf = ByteBuffer.wrap(msg, 0, Math.min(msg.length, bufsize));
        buf.order(ByteOrder.nativeOrder());
        return buf;
    }
}

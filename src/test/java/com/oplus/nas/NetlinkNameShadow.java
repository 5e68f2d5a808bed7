package com.oplus.nas;

import android.system.NetlinkSocketAddress;
import android.system.Os;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The host's getsockname for the kernel stand-in's netlink sockets: a port id per socket. */
@Implements(Os.class)
public class NetlinkNameShadow {
    static final Map<FileDescriptor, Integer> PORTS = new ConcurrentHashMap<>();

    @Implementation
    protected static SocketAddress getsockname(FileDescriptor fd) {
        return new NetlinkSocketAddress(PORTS.computeIfAbsent(fd, k -> PORTS.size() + 1), 0);
    }
}

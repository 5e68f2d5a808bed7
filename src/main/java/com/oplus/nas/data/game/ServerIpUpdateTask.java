/*
 * Applies a netlink notification on the GameDelayMonitor handler's thread: for message type 52 it
 * reads the game battle server IP and stores it as the monitor's serverAddress, then records it as
 * a trace counter when tracing is on. Other types are ignored.
 */
package com.oplus.nas.data.game;

import com.oplus.nas.data.comm.NetworkUtils;
import com.oplus.netlink.proto.OplusNetlinkMsgProto;

import java.net.InetAddress;
import java.util.Objects;

public final class ServerIpUpdateTask implements Runnable {
    public final GameDelayMonitor monitor;
    public final int what;
    public final OplusNetlinkMsgProto.NotifyMessage message;

    @Override
    public void run() {
        GameDelayMonitor gameDelayMonitor = monitor;
        int i = what;
        OplusNetlinkMsgProto.NotifyMessage notifyMessage = message;
        Objects.requireNonNull(gameDelayMonitor);
        // Only type 52 is acted on; it matches the type the monitor registers for.
        if (i == 52) {
            try {
                if (!notifyMessage.hasNotifyWzryServerIp()) {
                    NetworkUtils.logErrorWithTag("GameStatsDelay", "no wzry server ip!");
                    return;
                }
                // The battle IP arrives as a big-endian packed int
                int battleIp = notifyMessage.getNotifyWzryServerIp().getBattleIp();
                // The shifts emit the four octets from the highest to the lowest byte. For
                // example, 0x0A000001 gives 10.0.0.1.
                gameDelayMonitor.serverAddress =
                        InetAddress.getByAddress(
                                new byte[]{
                                        (byte) ((battleIp >> 24) & 255),
                                        (byte) ((battleIp >> 16) & 255),
                                        (byte) ((battleIp >> 8) & 255),
                                        (byte) (battleIp & 255),
                                });
                // The counter goes through ipToInt, so this IPv4 address is logged as its unsigned
                // 32-bit value.
                if (gameDelayMonitor.tracing) {
                    GameTrace.getInstance()
                            .traceCounter(
                                    "serverip",
                                    Integer.toUnsignedLong(gameDelayMonitor.ipToInt(gameDelayMonitor.serverAddress)),
                                    0);
                }
                NetworkUtils.logDebugWithTag(
                        "GameStatsDelay", "getWzryServerIp update");
            } catch (Exception e) {
                e.printStackTrace();
                NetworkUtils.logError("unknown host data");
            }
        }
    }

    public ServerIpUpdateTask(GameDelayMonitor gameDelayMonitor, int i, OplusNetlinkMsgProto.NotifyMessage notifyMessage) {
        this.monitor = gameDelayMonitor;
        this.what = i;
        this.message = notifyMessage;
    }
}

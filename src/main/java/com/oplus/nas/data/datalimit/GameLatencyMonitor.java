package com.oplus.nas.data.datalimit;

import java.util.function.Consumer;

import netlink.NetlinkManager;

/**
 * Netlink reply handler of SpeedMonitor, chosen by kind. Kind 1 is the reply to request 13 (all
 * uid speeds), which carries the same speed items as the DPI stream reply.
 */
public final class GameLatencyMonitor implements Consumer<NetlinkManager.ResponseResult> {
    public final SpeedMonitor monitor;
    public final int kind;

    public GameLatencyMonitor(SpeedMonitor monitor, int kind) {
        this.monitor = monitor;
        this.kind = kind;
    }

    @Override
    public void accept(NetlinkManager.ResponseResult result) {
        switch (kind) {
            case 1:
                monitor.onDpiSpeedResponse(result);
                break;
            default:
                break;
        }
    }
}

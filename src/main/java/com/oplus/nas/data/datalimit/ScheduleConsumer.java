package com.oplus.nas.data.datalimit;

import netlink.NetlinkManager;

import java.util.function.Consumer;

/**
 * A Consumer chosen by action. Action 0 removes a record id from DataLimitRecorder.records; any
 * other action passes a netlink response to the SpeedMonitor target.
 */
public final class ScheduleConsumer implements Consumer {
    public final int action;
    public final Object target;

    public ScheduleConsumer(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void accept(Object data) {
        switch (action) {
            case 0:
                ((DataLimitRecorder) target).records.remove((Integer) data);
                break;
            default:
                NetlinkManager.ResponseResult result = (NetlinkManager.ResponseResult) data;
                ((SpeedMonitor) target).onDpiSpeedResponse(result);
                break;
        }
    }
}

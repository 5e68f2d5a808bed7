package com.oplus.nas.data.datalimit;

import netlink.NetlinkManager;

import java.util.HashMap;
import java.util.function.Consumer;

/**
 * Holds two unrelated jobs, chosen by type. Type 0 counts each String in a HashMap. Any other type
 * passes a netlink response to SpeedMonitor.onDpiSpeedResponse.
 */
public final class KeyCountConsumer implements Consumer {
    public final int type;
    public final Object target;

    public KeyCountConsumer(Object obj, int i) {
        this.type = i;
        this.target = obj;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        switch (this.type) {
            case 0:
                HashMap hashMap = (HashMap) this.target;
                String str = (String) obj;
                // A key seen for the first time starts at 1. For example, [a, b, a] ends as a=2,
                // b=1.
                if (hashMap.containsKey(str)) {
                    hashMap.put(str, Integer.valueOf(((Integer) hashMap.get(str)).intValue() + 1));
                    return;
                } else {
                    hashMap.put(str, 1);
                    return;
                }
            default:
                SpeedMonitor speedMonitor = (SpeedMonitor) this.target;
                NetlinkManager.ResponseResult responseResult = (NetlinkManager.ResponseResult) obj;
                Integer num = SpeedMonitor.SYSTEM_UID;
                speedMonitor.onDpiSpeedResponse(responseResult);
                return;
        }
    }
}

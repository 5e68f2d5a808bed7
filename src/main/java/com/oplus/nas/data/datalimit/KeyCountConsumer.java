/*
 * One Consumer that does one of two jobs, chosen by type. Type 0 counts string occurrences into a
 * HashMap<String, Integer> target. Any other type passes a NetlinkManager.ResponseResult to the
 * target SpeedMonitor's onDpiSpeedResponse.
 */
package com.oplus.nas.data.datalimit;

import netlink.NetlinkManager;

import java.util.HashMap;
import java.util.function.Consumer;

public final class KeyCountConsumer implements Consumer {
    public final int type;
    public final Object target;

    public KeyCountConsumer(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        switch (this.type) {
            case 0:
                HashMap counts = (HashMap) this.target;
                String key = (String) obj;
                // The first time a key appears it stores 1, and each later time adds 1, so
                // "x","x","y" ends as {x=2, y=1}.
                if (counts.containsKey(key)) {
                    counts.put(key, Integer.valueOf(((Integer) counts.get(key)).intValue() + 1));
                    return;
                } else {
                    counts.put(key, 1);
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

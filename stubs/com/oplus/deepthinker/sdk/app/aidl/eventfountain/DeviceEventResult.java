/* Stand-in for another app's library: the DeepThinker event client SDK (eventfountain.DeviceEventResult). */
package com.oplus.deepthinker.sdk.app.aidl.eventfountain;

import android.os.Bundle;

public class DeviceEventResult {
    private final int eventType;
    private final int status;
    private final String pkg;
    private final Bundle extra;

    public DeviceEventResult(int eventType, int status, String pkg, Bundle extra) {
        this.eventType = eventType;
        this.status = status;
        this.pkg = pkg;
        this.extra = extra;
    }

    public int e() {
        return eventType;
    }

    public int b() {
        return status;
    }

    public String k() {
        return pkg;
    }

    public Bundle i() {
        return extra;
    }
}

package com.oplus.dmtp.client;

import android.os.SystemClock;

/**
 * Gets the one result of a request: 0 with the peer's reply, or an error code with its text.
 */
public abstract class DmtpResponseCallback {
    private final long mCreateTime = SystemClock.elapsedRealtime();

    public abstract void onResponse(int code, byte[] data);

    public long createTime() {
        return mCreateTime;
    }
}

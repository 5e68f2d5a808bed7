/*
 * Forwards data connection changes on the default data subscription to the manager's handler as a
 * RatChangeTask carrying the network type. Service state changes are received but ignored.
 */
package com.oplus.nas.data.comm;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

public final class PhoneStateCallback extends PhoneStateListener {
    private static final String TAG = "DataNetwork";
    public final DataNetworkManager outer;

    public PhoneStateCallback(DataNetworkManager o) {
        super();
        outer = o;
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
    }
    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
        NetworkUtils.logDebugWithTag(TAG,"onDataConnectionStateChanged " + state + ", " + networkType);
        outer.handler.post(new RatChangeTask(this, networkType));
    }
}

/* Stand-in for the phone maker's platform callback interface of the data-limit service (com.oplus.network.IDataLimitEventCb). */
package com.oplus.network;

import android.os.IBinder;

public interface IDataLimitEventCb {
    void dataLimitEvent(int netId, int event);

    void dataLimitStateChange(int netId, int state);

    IBinder asBinder();
}

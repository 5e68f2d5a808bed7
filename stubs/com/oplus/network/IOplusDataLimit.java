/*
 * Stand-in for the phone maker's platform binder interface of the data-limit service
 * (com.oplus.network.IOplusDataLimit). Only the local Binder side that the service extends.
 */
package com.oplus.network;

import android.os.Binder;
import android.os.IInterface;

public interface IOplusDataLimit extends IInterface {
    boolean setThermalDataLimit(int netId, long rxRate, long txRate);

    boolean clearThermalDataLimit(int netId);

    int getDataLimitState(int netId);

    void registerDataLimitEvent(IDataLimitEventCb cb);

    void unregisterDataLimitEvent(IDataLimitEventCb cb);

    abstract class Stub extends Binder implements IOplusDataLimit {
        public static final String DESCRIPTOR = "com.oplus.network.IOplusDataLimit";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}

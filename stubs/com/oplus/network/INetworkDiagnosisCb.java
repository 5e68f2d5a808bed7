/*
 * Stand-in for the platform's AIDL callback com.oplus.network.INetworkDiagnosisCb, through which a
 * diagnosis result goes back to its caller. Local binders only.
 */
package com.oplus.network;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface INetworkDiagnosisCb extends IInterface {
    void onFinish(int code, String info) throws RemoteException;

    abstract class Stub extends Binder implements INetworkDiagnosisCb {
        private static final String DESCRIPTOR = "com.oplus.network.INetworkDiagnosisCb";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static INetworkDiagnosisCb asInterface(IBinder binder) {
            return binder == null ? null : (INetworkDiagnosisCb) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

/*
 * Stand-in for the platform's "oplusnetcmd" binder interface (com.oplus.network.IOplusNetworkCmdService),
 * the network-command daemon. Local binders only; tests register a scripted or recording fake.
 */
package com.oplus.network;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOplusNetworkCmdService extends IInterface {
    String oplusNetdCmdParse(String cmd, int[] error) throws RemoteException;

    boolean ipForwardingEnableSet(String owner, boolean enable) throws RemoteException;

    abstract class Stub extends Binder implements IOplusNetworkCmdService {
        private static final String DESCRIPTOR = "com.oplus.network.IOplusNetworkCmdService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOplusNetworkCmdService asInterface(IBinder binder) {
            return binder == null ? null : (IOplusNetworkCmdService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

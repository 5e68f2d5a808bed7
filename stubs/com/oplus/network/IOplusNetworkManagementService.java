/*
 * Stand-in for the platform's "oplusnetworkmanagement" binder interface
 * (com.oplus.network.IOplusNetworkManagementService). Local binders only; each area adds the
 * members its code calls.
 */
package com.oplus.network;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOplusNetworkManagementService extends IInterface {
    void startIpv6(String downstreamIface, String upstreamIface) throws RemoteException;

    void stopIpv6(String downstreamIface, String upstreamIface) throws RemoteException;

    void startIpClient(String iface, String ipv4Address, String gateway) throws RemoteException;

    void stopIpClient(String iface) throws RemoteException;

    boolean setVirtualDeviceBindInfo(String iface, String dataIface, String dataChannelAddr, String dataChannelAddrV6)
            throws RemoteException;

    void clearVirtualDeviceBindInfo(String iface) throws RemoteException;

    abstract class Stub extends Binder implements IOplusNetworkManagementService {
        private static final String DESCRIPTOR = "com.oplus.network.IOplusNetworkManagementService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from another process gives null here, unlike AIDL's generated asInterface,
         * which wraps it in a proxy.
         */
        public static IOplusNetworkManagementService asInterface(IBinder binder) {
            return binder == null ? null : (IOplusNetworkManagementService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

/*
 * Stand-in for the platform's AIDL interface of the "oplusnetworkstack" binder (its real name is not
 * in the code): just the calls OplusNetworkStackService forwards. Local binders only.
 */
package com.oplus.network;

import android.net.Network;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOplusNetworkStack extends IInterface {
    String DESCRIPTOR = "com.oplus.network.IOplusNetworkStack";

    int getNetworkScore(Network network) throws RemoteException;

    int getNetworkRtt(Network network) throws RemoteException;

    OplusNetworkKPI getUidKpi(int uid, Network network) throws RemoteException;

    void registerScoreChange(IOplusNetScoreChange callback) throws RemoteException;

    void unregisterScoreChange(IOplusNetScoreChange callback) throws RemoteException;

    void updateVideoNetwork(boolean isStartVideo) throws RemoteException;

    void startVideo() throws RemoteException;

    void stopVideo() throws RemoteException;

    void startDiagnosis(Network network, INetworkDiagnosisCb callback) throws RemoteException;

    abstract class Stub extends Binder implements IOplusNetworkStack {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOplusNetworkStack asInterface(IBinder binder) {
            // For a binder from another process, queryLocalInterface finds nothing and this stub
            // returns null, where a generated AIDL stub wraps the binder in a proxy.
            return binder == null ? null : (IOplusNetworkStack) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

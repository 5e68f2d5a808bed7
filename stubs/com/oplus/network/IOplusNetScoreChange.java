// Stands in for the platform's network-score callback interface that client apps implement.
package com.oplus.network;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOplusNetScoreChange extends IInterface {
    void networkScoreChange(int netId, int oldScore, int newScore, boolean better, int dnsScore, int tcpScore) throws RemoteException;

    void networkKPIChange(OplusNetworkKPI kpi) throws RemoteException;

    /**
     * Unlike AIDL-generated Stubs, it attaches no descriptor for queryLocalInterface.
     */
    abstract class Stub extends Binder implements IOplusNetScoreChange {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

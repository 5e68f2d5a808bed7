/*
 * Stand-in for the platform's "oplusnetcmd" binder interface (com.oplus.network.IOplusNetworkCmdService),
 * the network-command daemon. Local binders only; the host publishes netd.OplusNetworkCmdDaemon,
 * and a test may publish a scripted one in its place.
 */
package com.oplus.network;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOplusNetworkCmdService extends IInterface {
    String oplusNetdCmdParse(String cmd, int[] error) throws RemoteException;

    boolean ipForwardingEnableSet(String owner, boolean enable) throws RemoteException;

    boolean tetherOffloadRuleAdd(int downstreamIfIndex, byte[] srcMac, byte[] in6Addr, int upstreamIfIndex,
            byte[] outSrcMac, byte[] outDstMac, int protocol, int mtu) throws RemoteException;

    boolean tetherOffloadRuleRemove(int downstreamIfIndex, byte[] srcMac, byte[] in6Addr) throws RemoteException;

    boolean startUpstreamIpv6Forwarding(int downstreamIfIndex, int upstreamIfIndex, byte[] netId,
            byte[] srcMac, byte[] dstMac, int mtu) throws RemoteException;

    boolean stopUpstreamIpv6Forwarding(int downstreamIfIndex, int upstreamIfIndex, byte[] netId) throws RemoteException;

    abstract class Stub extends Binder implements IOplusNetworkCmdService {
        private static final String DESCRIPTOR = "com.oplus.network.IOplusNetworkCmdService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from another process gives null here, unlike AIDL's generated asInterface,
         * which wraps it in a proxy.
         */
        public static IOplusNetworkCmdService asInterface(IBinder binder) {
            return binder == null ? null : (IOplusNetworkCmdService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

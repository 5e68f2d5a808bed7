// Stands in for the platform's network system manager service: keeps the registered network
// event callbacks, so that a run or a test can fire onDnsEvent on them.
package com.oplus.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OplusNetworkSysManager {
    public interface IOplusNetworkEventCb {
        void onDnsEvent(int netId, int eventType, int returnCode, int latencyMs, String hostname,
                String[] ipAddresses, int ipAddressCount, int uid);
    }

    private static final OplusNetworkSysManager INSTANCE = new OplusNetworkSysManager();

    public final List<IOplusNetworkEventCb> callbacks = new CopyOnWriteArrayList<>();

    public static OplusNetworkSysManager getInstance() {
        return INSTANCE;
    }

    public void registerNetworkEventCb(IOplusNetworkEventCb cb) {
        callbacks.add(cb);
    }
}

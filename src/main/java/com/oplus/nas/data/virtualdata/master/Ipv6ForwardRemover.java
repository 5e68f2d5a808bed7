/*
 * Takes an InetAddress and a ForwardEntry, in the key and value order of ipv6Forwards, and removes
 * the tether offload rule for that address on the entry's slaveIndex.
 */
package com.oplus.nas.data.virtualdata.master;

import java.net.InetAddress;
import java.util.function.BiConsumer;

public final class Ipv6ForwardRemover implements BiConsumer {
    public static final Ipv6ForwardRemover INSTANCE = new Ipv6ForwardRemover();

    @Override // java.util.function.BiConsumer
    public final void accept(Object obj, Object obj2) {
        InetAddress inetAddress = (InetAddress) obj;
        TetheringCommand.getInstance().tetherOffloadRuleRemove(((Ipv6TetheringMaster.ForwardEntry) obj2).slaveIndex, inetAddress);
    }
}

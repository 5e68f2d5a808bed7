/*
 * Takes a ForwardEntry and asks the TetheringCommand singleton to stop upstream IPv6 forwarding,
 * passing the entry's index, slaveIndex and hardwareAddress; anything other than a ForwardEntry
 * throws ClassCastException.
 */
package com.oplus.nas.data.virtualdata.master;

import java.util.function.Consumer;

public final class Ipv6ForwardAdder implements Consumer {
    public static final Ipv6ForwardAdder INSTANCE = new Ipv6ForwardAdder();

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        Ipv6TetheringMaster.ForwardEntry forwardEntry = (Ipv6TetheringMaster.ForwardEntry) obj;
        TetheringCommand.getInstance().stopUpstreamIpv6Forwarding(forwardEntry.index, forwardEntry.slaveIndex, forwardEntry.hardwareAddress);
    }
}

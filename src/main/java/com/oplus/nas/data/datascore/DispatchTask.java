/*
 * A Runnable that carries a target and an argument and chooses its action by type. 0 clears a
 * socket priority, 1 passes a KPI to a TcpScoreListener, 2 hands a DNS event to every listener of
 * a DataScoreDns, and any other value initializes a DataScoreService with a Context. Both objects
 * must match the classes the chosen case casts to.
 */
package com.oplus.nas.data.datascore;

import android.content.Context;

import com.oplus.network.OlkStreamParam;
import com.oplus.network.OplusNetworkKPI;

public final class DispatchTask implements Runnable {
    public final int type;
    public final Object target;
    public final Object argument;

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                // Here the target is the String and the argument is the stream parameter.
                DataScoreService$5.dispatchClearSocketPriority((String) this.target, (OlkStreamParam) this.argument);
                return;
            case 1:
                TcpScoreListener.dispatchKpi((TcpScoreListener) this.target, (OplusNetworkKPI) this.argument);
                return;
            case 2: {
                DataScoreDns dns = (DataScoreDns) this.target;
                DataScoreDns.DnsEvent event = (DataScoreDns.DnsEvent) this.argument;
                // Listeners run while dns.lock is held, so they must not block for long.
                // dnsProcessCount drops only after every listener has returned.
                synchronized (dns.lock) {
                    for (DataScoreDns.IDnsEventListener listener : dns.listeners) {
                        listener.onDnsEvent(event);
                    }
                    // The count goes down once per delivered type-2 task, inside the same lock as
                    // the delivery.
                    dns.dnsProcessCount--;
                    return;
                }
            }
            default:
                DataScoreService.dispatchInit((DataScoreService) this.target, (Context) this.argument);
                return;
        }
    }

    public DispatchTask(Object target, Object argument, int type) {
        this.type = type;
        this.target = target;
        this.argument = argument;
    }
}

/*
 * Forwards netlink callbacks to one DataScoreCalc. A TCP score change for the calc's interface
 * index becomes message 2, with the uplink and downlink scores as its arguments. Each KPI report
 * is posted to the calc's handler as a DispatchTask, and handleKpi passes reports whose link index
 * matches to every registered listener.
 */
package com.oplus.nas.data.datascore;

import android.os.RemoteException;

import com.oplus.network.IOplusNetScoreChange;
import com.oplus.network.OplusNetworkKPI;

public final class TcpScoreListener implements DataScoreNetlink.NetScoreListener {
    public final DataScoreCalc calc;

    public TcpScoreListener(DataScoreCalc calc) {
        this.calc = calc;
    }

    /**
     * Holds the same lock as DataScoreCalc.notifyScore. A RemoteException from one listener is
     * logged and the rest still get the KPI.
     */
    private void handleKpi(OplusNetworkKPI kpi) {
        synchronized (this.calc.netScoreChanges) {
            if (kpi.link_index == this.calc.ifIndex) {
                for (IOplusNetScoreChange change : this.calc.netScoreChanges) {
                    try {
                        change.networkKPIChange(kpi);
                        this.calc.log("EVENT_TCP_KPI_CHANGE2");
                    } catch (RemoteException e) {
                        this.calc.log("notifyScore fail!");
                    }
                }
            }
        }
    }

    @Override
    public void onTcpScoreChange(int linkIndex, int uplinkScore, int downlinkScore) {
        this.calc.log("tcpScoreChange:link_index=" + linkIndex + " mIfIndex=" + this.calc.ifIndex + " mNetId=" + this.calc.netId + " uplinkScore=" + uplinkScore + " downlinkScore=" + downlinkScore);
        // Scores for other interfaces are dropped.
        if (linkIndex == this.calc.ifIndex) {
            this.calc.sendMessage(2, uplinkScore, downlinkScore);
        }
    }

    @Override
    public void onNetworkKpi(OplusNetworkKPI kpi) {
        this.calc.handler.post(new DispatchTask(this, kpi, 1));
    }

    /**
     * Static entry point into the private handleKpi for callers outside this class.
     */
    public static void dispatchKpi(TcpScoreListener listener, OplusNetworkKPI kpi) {
        listener.handleKpi(kpi);
    }
}

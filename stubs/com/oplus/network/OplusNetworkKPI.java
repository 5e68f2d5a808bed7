// Stands in for the platform's link KPI data class (round-trip time, packets, retransmissions, rate).
package com.oplus.network;

public class OplusNetworkKPI {
    public int link_index;
    public int uplink_srtt;
    public int uplink_packets;
    public int uplink_retrans_packets;
    public int uplink_retrans_rate;
    public int downlink_srtt;
    public int downlink_packets;
    public int downlink_retrans_packets;
    public int downlink_retrans_rate;
    public int downlink_rate;

    @Override
    public String toString() {
        return "OplusNetworkKPI{link_index=" + link_index + ", uplink_srtt=" + uplink_srtt
                + ", uplink_packets=" + uplink_packets + ", uplink_retrans_packets=" + uplink_retrans_packets
                + ", uplink_retrans_rate=" + uplink_retrans_rate + ", downlink_srtt=" + downlink_srtt
                + ", downlink_packets=" + downlink_packets + ", downlink_retrans_packets=" + downlink_retrans_packets
                + ", downlink_retrans_rate=" + downlink_retrans_rate + ", downlink_rate=" + downlink_rate + "}";
    }
}

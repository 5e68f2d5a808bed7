/*
 * Handles DNS results from the network event callback. For host names matching a fixed pattern, it
 * collects their IPv4 answers as packed ints and sends them with the host name as a netlink
 * request, all on the DpiDns handler's thread.
 */
package com.oplus.nas.data;

import com.oplus.nas.data.comm.NetworkUtils;
import com.oplus.netlink.proto.OplusNetlinkMsgProto;
import com.oplus.network.OplusNetworkSysManager;

import netlink.NetlinkManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

class OplusDpiDns$1 implements OplusNetworkSysManager.IOplusNetworkEventCb {
    public final DpiDns dpiDns;

    public OplusDpiDns$1(DpiDns dpiDns) {
        this.dpiDns = dpiDns;
    }

    @Override
    public void onDnsEvent(int netId, int returnCode, int latency, int error, String dnsQueryName, String[] dnsQueryAddr, int uid, int pid) {
        // The work runs on the handler's thread, not on the thread that delivered the event.
        this.dpiDns.handler.post(() -> {
            if (dnsQueryName.matches("logstore-\\w*.vendorcloud.example")) {
                OplusNetlinkMsgProto.RequestSetLogSteamIp.Builder logBuilder = OplusNetlinkMsgProto.RequestSetLogSteamIp.newBuilder();
                logBuilder.setHostName(dnsQueryName);
                if (dnsQueryAddr.length > 0) {
                    InetAddress dnsInet;
                    for (String host : dnsQueryAddr) {
                        try {
                            // Each answer is parsed with getByName; failures are logged and
                            // skipped, and non-IPv4 results are skipped as well.
                            dnsInet = InetAddress.getByName(host);
                        } catch (UnknownHostException e) {
                            dnsInet = null;
                            NetworkUtils.logErrorWithTag("OplusDpiDns", "get logkitIp failed!");
                        }
                        if (dnsInet instanceof Inet4Address) {
                            // pack the IPv4 address into an int, most significant byte first
                            int ip = 0;
                            byte[] addr = dnsInet.getAddress();
                            for (int i = 0; i <= 3; i++) {
                                ip |= (addr[i] & 0xFF) << ((3 - i) * 8);
                            }
                            logBuilder.addIpAddr(ip);
                        }
                    }
                }
                // The request is sent even when no IPv4 address was added, carrying only the host
                // name. The reply message comes from the same handler, and the return value of
                // sendRequest is only logged.
                OplusNetlinkMsgProto.RequestMessage.Builder messageBuilder =
                        OplusNetlinkMsgProto.RequestMessage.newBuilder()
                                .setRequestSetLogSteamIp(logBuilder);
                NetworkUtils.logDebugWithTag("OplusDpiDns", "send logkit dns message success with return"
                        + NetlinkManager.getInstance().sendRequest(101, messageBuilder,
                        dpiDns.handler.obtainMessage(1)));
            }
        });
    }
}

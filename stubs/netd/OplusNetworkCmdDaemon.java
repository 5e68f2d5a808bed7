/*
 * Stand-in for the platform's "oplusnetcmd" daemon (com.oplus.network.IOplusNetworkCmdService),
 * which on a phone runs text commands (data-limit rules, ip rule and iptables checks, traceroute)
 * and sets up forwarding and tethering offload in the kernel. It commands nothing: it records each
 * call as "name arg,arg" in calls and answers as a carried-out call, "success" to a text command
 * and true to the others. The host publishes it as "oplusnetcmd".
 */
package netd;

import com.oplus.network.IOplusNetworkCmdService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class OplusNetworkCmdDaemon extends IOplusNetworkCmdService.Stub {
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Override
    public String oplusNetdCmdParse(String cmd, int[] error) {
        record("oplusNetdCmdParse", cmd);
        return "success";
    }

    @Override
    public boolean ipForwardingEnableSet(String owner, boolean enable) {
        return record("ipForwardingEnableSet", owner, enable);
    }

    @Override
    public boolean tetherOffloadRuleAdd(int downstreamIfIndex, byte[] srcMac, byte[] in6Addr, int upstreamIfIndex,
            byte[] outSrcMac, byte[] outDstMac, int protocol, int mtu) {
        return record("tetherOffloadRuleAdd", downstreamIfIndex, srcMac, in6Addr, upstreamIfIndex, outSrcMac,
                outDstMac, protocol, mtu);
    }

    @Override
    public boolean tetherOffloadRuleRemove(int downstreamIfIndex, byte[] srcMac, byte[] in6Addr) {
        return record("tetherOffloadRuleRemove", downstreamIfIndex, srcMac, in6Addr);
    }

    @Override
    public boolean startUpstreamIpv6Forwarding(int downstreamIfIndex, int upstreamIfIndex, byte[] netId,
            byte[] srcMac, byte[] dstMac, int mtu) {
        return record("startUpstreamIpv6Forwarding", downstreamIfIndex, upstreamIfIndex, netId, srcMac, dstMac, mtu);
    }

    @Override
    public boolean stopUpstreamIpv6Forwarding(int downstreamIfIndex, int upstreamIfIndex, byte[] netId) {
        return record("stopUpstreamIpv6Forwarding", downstreamIfIndex, upstreamIfIndex, netId);
    }

    private boolean record(String name, Object... args) {
        calls.add(NetworkManagementDaemon.describe(name, args));
        return true;
    }
}

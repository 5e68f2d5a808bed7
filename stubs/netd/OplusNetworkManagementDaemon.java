/*
 * Stand-in for the platform's "oplusnetworkmanagement" daemon
 * (com.oplus.network.IOplusNetworkManagementService), which on a phone starts IPv6 forwarding and
 * the IP client on an interface and binds a virtual data interface to its channel. It commands
 * nothing: it records each call as "name arg,arg" in calls and answers as a carried-out call (true
 * where a result is asked). The host publishes it as "oplusnetworkmanagement".
 */
package netd;

import com.oplus.network.IOplusNetworkManagementService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class OplusNetworkManagementDaemon extends IOplusNetworkManagementService.Stub {
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void startIpv6(String downstreamIface, String upstreamIface) {
        calls.add(NetworkManagementDaemon.describe("startIpv6", downstreamIface, upstreamIface));
    }

    @Override
    public void stopIpv6(String downstreamIface, String upstreamIface) {
        calls.add(NetworkManagementDaemon.describe("stopIpv6", downstreamIface, upstreamIface));
    }

    @Override
    public void startIpClient(String iface, String ipv4Address, String gateway) {
        calls.add(NetworkManagementDaemon.describe("startIpClient", iface, ipv4Address, gateway));
    }

    @Override
    public void stopIpClient(String iface) {
        calls.add(NetworkManagementDaemon.describe("stopIpClient", iface));
    }

    @Override
    public boolean setVirtualDeviceBindInfo(String iface, String dataIface, String dataChannelAddr,
            String dataChannelAddrV6) {
        calls.add(NetworkManagementDaemon.describe("setVirtualDeviceBindInfo", iface, dataIface, dataChannelAddr,
                dataChannelAddrV6));
        return true;
    }

    @Override
    public void clearVirtualDeviceBindInfo(String iface) {
        calls.add(NetworkManagementDaemon.describe("clearVirtualDeviceBindInfo", iface));
    }
}

/*
 * Process-wide wrapper around system binder services that installs and removes IPv6 tethering
 * offload rules. It also starts and stops upstream IPv6 forwarding between a downstream interface
 * and the data channel interface. The single instance binds its service proxies in the
 * constructor. Every command goes to the oplusnetcmd proxy and returns that call's boolean, or
 * false on any exception or NoSuchMethodError. After such a failure all proxies are looked up
 * again, so a service that restarted or was not yet registered can be reached on the next call.
 */
package com.oplus.nas.data.virtualdata.master;

import android.net.MacAddress;
import android.os.INetworkManagementService;
import android.os.ServiceManager;
import android.system.OsConstants;

import com.oplus.nas.data.virtualdata.comm.VirtualDataUtils;
import com.oplus.network.IOplusNetworkCmdService;
import com.oplus.network.IOplusNetworkManagementService;

import java.net.InetAddress;
import java.util.Arrays;

public final class TetheringCommand {
    /**
     * An all-zero MAC, passed as the source MAC when adding or removing an offload rule and as
     * both MACs when starting forwarding.
     */
    public static final MacAddress anyMacAddress = MacAddress.fromString("00:00:00:00:00:00");
    public static TetheringCommand instance;
    public INetworkManagementService networkManagement = null;
    public IOplusNetworkManagementService oplusNetworkManagement = null;
    public IOplusNetworkCmdService oplusNetworkCmd = null;

    public TetheringCommand() {
        bindServices();
    }

    public static TetheringCommand getInstance() {
        synchronized (TetheringCommand.class) {
            if (instance == null) {
                instance = new TetheringCommand();
            }
            return instance;
        }
    }

    /**
     * Adds a rule keyed by the downstream interface, the zero MAC and the IPv6 address bytes. The
     * rule forwards to the data channel interface with the given MAC pair and the IPv6 EtherType.
     * A null ipv6Addr throws inside the try, which rebinds and returns false.
     */
    public boolean tetherOffloadRuleAdd(int downstreamIfIndex, int dataChannelIfIndex,
            InetAddress ipv6Addr, byte[] srcMac, byte[] dstMac) {
        try {
            byte[] MacSrc = TetheringCommand.anyMacAddress.toByteArray();
            byte[] In6Addr = ipv6Addr.getAddress();
            VirtualDataUtils.logDebug("TetheringCommand", "tetherOffloadRuleAdd "
                    + downstreamIfIndex + "," + dataChannelIfIndex + "," + Arrays.toString(srcMac) + "," + Arrays.toString(dstMac));
            return oplusNetworkCmd.tetherOffloadRuleAdd(downstreamIfIndex,
                    MacSrc, In6Addr, dataChannelIfIndex, srcMac, dstMac, OsConstants.ETH_P_IPV6, 1500);
        } catch (Exception | NoSuchMethodError e) {
            bindServices();
            e.printStackTrace();
            VirtualDataUtils.logError("TetheringCommand", "tetherOffloadRuleAdd failed!" + e.getMessage());
            return false;
        }
    }

    /**
     * Removes the rule under the same key tetherOffloadRuleAdd builds (downstream index, zero MAC,
     * IPv6 bytes), so ipv6Addr must match the address used when the rule was added.
     */
    public boolean tetherOffloadRuleRemove(int downstreamIfIndex, InetAddress ipv6Addr) {
        try {
            byte[] MacSrc = TetheringCommand.anyMacAddress.toByteArray();
            byte[] In6Addr = ipv6Addr.getAddress();
            VirtualDataUtils.logDebug("TetheringCommand", "tetherOffloadRuleRemove " + downstreamIfIndex + "," + ipv6Addr);
            return oplusNetworkCmd.tetherOffloadRuleRemove(downstreamIfIndex, MacSrc, In6Addr);
        } catch (Exception | NoSuchMethodError e) {
            bindServices();
            e.printStackTrace();
            VirtualDataUtils.logError("TetheringCommand", "tetherOffloadRuleRemove failed!" + e.getMessage());
            return false;
        }
    }

    public boolean startUpstreamIpv6Forwarding(int downstreamIfIndex, int dataChannelIfIndex, byte[] networkNetId) {
        try {
            VirtualDataUtils.logDebug("TetheringCommand", "startUpstreamIpv6Forwarding " + downstreamIfIndex +
                    "," + dataChannelIfIndex + "," + Arrays.toString(networkNetId));
            byte[] MacSrc = TetheringCommand.anyMacAddress.toByteArray();
            byte[] MacDst = TetheringCommand.anyMacAddress.toByteArray();
            return oplusNetworkCmd.startUpstreamIpv6Forwarding(downstreamIfIndex,
                    dataChannelIfIndex, networkNetId, MacSrc, MacDst, 1500);
        } catch (Exception | NoSuchMethodError e) {
            bindServices();
            e.printStackTrace();
            VirtualDataUtils.logError("TetheringCommand", "startUpstreamIpv6Forwarding failed!" + e.getMessage());
            return false;
        }
    }

    /**
     * Takes the same interface pair and net id given to startUpstreamIpv6Forwarding, without the
     * MAC arguments that start passes.
     */
    public boolean stopUpstreamIpv6Forwarding(int downstreamIfIndex, int dataChannelIfIndex, byte[] networkNetId) {
        try {
            VirtualDataUtils.logDebug("TetheringCommand", "stopUpstreamIpv6Forwarding " + downstreamIfIndex + "," + dataChannelIfIndex);
            return oplusNetworkCmd.stopUpstreamIpv6Forwarding(downstreamIfIndex,
                    dataChannelIfIndex, networkNetId);
        } catch (Exception | NoSuchMethodError e) {
            bindServices();
            e.printStackTrace();
            VirtualDataUtils.logError("TetheringCommand", "stopUpstreamIpv6Forwarding failed!" + e.getMessage());
            return false;
        }
    }

    /**
     * Runs from the constructor and from every failure path. It looks up each service by name and
     * wraps it. An unregistered service yields a null proxy, whose first use throws and so leads
     * to another bind.
     */
    public void bindServices() {
        networkManagement = INetworkManagementService.Stub.asInterface(ServiceManager.getService("network_management"));
        oplusNetworkManagement = IOplusNetworkManagementService.Stub.asInterface(ServiceManager.getService("oplusnetworkmanagement"));
        oplusNetworkCmd = IOplusNetworkCmdService.Stub.asInterface(ServiceManager.getService("oplusnetcmd"));
        VirtualDataUtils.logDebug("TetheringCommand", "service is " + networkManagement + "," +
                oplusNetworkManagement + "," + oplusNetworkCmd);
    }
}

/*
 * Singleton wrapper over system networking binder services used to build a shared data path: NAT
 * between two interfaces, IP forwarding, interface address and up/down state, and forwarding
 * between interface pairs. The command methods log, call the service, and report a caught
 * exception as false instead of letting it escape. Most return true once the call completes;
 * setIpForwardingEnabled returns the service's own answer. The constructor fetches the service
 * proxies, and bindServices fetches them again after some failures so a stale or missing proxy is
 * replaced for the next call.
 */
package com.oplus.nas.data.virtualdata.comm;

import android.net.InterfaceConfiguration;
import android.net.LinkAddress;
import android.os.INetworkManagementService;
import android.os.ServiceManager;

import com.oplus.network.IOplusNetworkCmdService;
import com.oplus.network.IOplusNetworkManagementService;

import util.EffectUtils;

public final class NetworkCommand {
    public static NetworkCommand instance;
    public IOplusNetworkCmdService networkCmdService = null;
    public INetworkManagementService networkManagement = null;
    public IOplusNetworkManagementService networkManager = null;

    public NetworkCommand() {
        bindServices();
    }

    public static NetworkCommand getInstance() {
        synchronized (NetworkCommand.class) {
            if (instance == null) {
                instance = new NetworkCommand();
            }
            return instance;
        }
    }

    /**
     * The failing call is not retried; the proxies are fetched again so that the next call uses
     * fresh ones. enableNat and both forwarding methods follow the same pattern.
     */
    public final boolean disableNat(String ifname, String ifname2) {
        try {
            VirtualDataUtils.logDebug("NetworkCommand", "disableNat " + ifname + "," + ifname2);
            this.networkManagement.disableNat(ifname, ifname2);
            return true;
        } catch (Exception e) {
            bindServices();
            e.printStackTrace();
            EffectUtils.logExceptionMessage(e, new StringBuilder().append("disableNat failed!"), "NetworkCommand");
            return false;
        }
    }

    public final boolean enableNat(String ifname, String ifname2) {
        try {
            VirtualDataUtils.logDebug("NetworkCommand", "enableNat " + ifname + "," + ifname2);
            this.networkManagement.enableNat(ifname, ifname2);
            return true;
        } catch (Exception e) {
            bindServices();
            e.printStackTrace();
            EffectUtils.logExceptionMessage(e, new StringBuilder().append("enableNat failed!"), "NetworkCommand");
            return false;
        }
    }

    public final boolean setIpForwardingEnabled(boolean enable) {
        try {
            VirtualDataUtils.logDebug("NetworkCommand", "ipForwardingEnableSet " + enable);
            // Unlike the NAT methods, a failure here does not re-bind. The fixed string is passed
            // through as the first argument of every call.
            return this.networkCmdService.ipForwardingEnableSet("VIRTUAL_DATA_SHARE", enable);
        } catch (Exception e) {
            EffectUtils.logExceptionMessage(e, EffectUtils.newBuilderWith("ipForwardingEnableSet exception: "), "NetworkCommand");
            return false;
        }
    }

    public final boolean setInterfaceAddressUp(String name, LinkAddress linkAddress) {
        try {
            // The link address is printed only when verbose logging is on; otherwise the log shows
            // just whether it is non-null.
            VirtualDataUtils.logDebug("NetworkCommand", "setInterfaceAddressUp " + name + "," + (VirtualDataUtils.isVlogEnabled() ? linkAddress : Boolean.valueOf(linkAddress != null)) + "," + true);
            InterfaceConfiguration interfaceConfiguration = new InterfaceConfiguration();
            interfaceConfiguration.setInterfaceUp();
            interfaceConfiguration.setLinkAddress(linkAddress);
            // One call applies both the up flag and the address from the configuration built
            // above.
            this.networkManagement.setInterfaceConfig(name, interfaceConfiguration);
            VirtualDataUtils.logDebug("NetworkCommand", "setInterfaceAddressUp voer");
            return true;
        } catch (Exception e) {
            EffectUtils.logExceptionMessage(e, EffectUtils.newBuilderWith("setInterfaceAddressUp exception!"), "NetworkCommand");
            return false;
        }
    }

    public final boolean setInterfaceDown(String ifname) {
        try {
            VirtualDataUtils.logDebug("NetworkCommand", "setInterfaceDown " + ifname);
            // If bringing the interface down throws, its addresses are left in place and false is
            // returned.
            this.networkManagement.setInterfaceDown(ifname);
            this.networkManagement.clearInterfaceAddresses(ifname);
            return true;
        } catch (Exception e) {
            EffectUtils.logExceptionMessage(e, EffectUtils.newBuilderWith("setInterfaceDown failed!"), "NetworkCommand");
            return false;
        }
    }

    public final boolean startInterfaceForwarding(String ifname, String ifname2) {
        try {
            VirtualDataUtils.logDebug("NetworkCommand", "startInterfaceForwarding " + ifname + "," + ifname2);
            // Looked up by reflection on the proxy's runtime class. If no such method exists,
            // NoSuchMethodException lands in the catch and the result is false; an error from the
            // remote call, wrapped by invoke, ends the same way.
            this.networkManagement.getClass().getMethod("startInterfaceForwarding", String.class, String.class).invoke(this.networkManagement, ifname, ifname2);
            return true;
        } catch (Exception e) {
            bindServices();
            e.printStackTrace();
            EffectUtils.logExceptionMessage(e, new StringBuilder().append("startInterfaceForwarding failed!"), "NetworkCommand");
            return false;
        }
    }

    public final boolean stopInterfaceForwarding(String ifname, String ifname2) {
        try {
            VirtualDataUtils.logDebug("NetworkCommand", "stopInterfaceForwarding " + ifname + "," + ifname2);
            this.networkManagement.getClass().getMethod("stopInterfaceForwarding", String.class, String.class).invoke(this.networkManagement, ifname, ifname2);
            return true;
        } catch (Exception e) {
            bindServices();
            e.printStackTrace();
            EffectUtils.logExceptionMessage(e, new StringBuilder().append("stopInterfaceForwarding failed!"), "NetworkCommand");
            return false;
        }
    }

    /**
     * asInterface yields null when a service is not registered; the matching field is then null,
     * and the next call on it fails inside that method's catch and returns false.
     */
    public final void bindServices() {
        this.networkManagement = INetworkManagementService.Stub.asInterface(ServiceManager.getService("network_management"));
        this.networkManager = IOplusNetworkManagementService.Stub.asInterface(ServiceManager.getService("oplusnetworkmanagement"));
        this.networkCmdService = IOplusNetworkCmdService.Stub.asInterface(ServiceManager.getService("oplusnetcmd"));
    }
}

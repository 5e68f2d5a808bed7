/*
 * Static helpers shared by the virtual-data code: they inspect network interfaces, format
 * addresses and link properties for logs, copy a LinkAddress with a new address, and gate logging.
 * Interface lookups go through NetworkInterface and split addresses by family. The narrower
 * getters return null rather than an empty list when a family is absent. Either of two debug
 * properties enables all four log helpers, and a separate vlog property decides whether
 * linkPropertiesToString prints full values or only counts.
 */
package com.oplus.nas.data.virtualdata.comm;

import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.StringJoiner;

public final class VirtualDataUtils {
    public static final int DEFAULT_FLAG;

    static {
        DEFAULT_FLAG = 0;
        "0123456789abcdef".toCharArray();
    }

    /**
     * Each address goes through addressToString, so the result drops the leading slash and any
     * scope suffix; a null list throws.
     */
    public static ArrayList<String> toAddressStrings(List<InetAddress> in) {
        ArrayList<String> ret = new ArrayList();
        for (InetAddress addr : in) {
            ret.add(addressToString(addr));
        }
        return ret;
    }

    /**
     * Builds a space-joined summary wrapped in braces; null input yields the string null.
     */
    public static String linkPropertiesToString(LinkProperties lp) {
        if (lp == null) {
            return "null";
        }
        StringJoiner joiner = new StringJoiner(" ", "{", "}");
        // With vlog off, the address, DNS, P-CSCF, validated private DNS and route lists show only
        // their size, and the DHCP server, proxy and NAT64 prefix show only as on markers. For
        // example, two link addresses print as LinkAddresses: [ 2 ], and none print as
        // LinkAddresses: [ ].
        boolean afl = isVlogEnabled();
        if (lp.getInterfaceName() != null) {
            joiner.add("InterfaceName:");
            joiner.add(lp.getInterfaceName());
        }
        joiner.add("LinkAddresses: [");
        if (!lp.getAllLinkAddresses().isEmpty()) {
            if (afl) {
                joiner.add(TextUtils.join(",", lp.getAllLinkAddresses()));
            } else {
                joiner.add(String.valueOf(lp.getAllLinkAddresses().size()));
            }
        }
        joiner.add("]");
        joiner.add("DnsAddresses: [");
        if (!lp.getDnsServers().isEmpty()) {
            if (afl) {
                joiner.add(TextUtils.join(",", lp.getDnsServers()));
            } else {
                joiner.add(String.valueOf(lp.getDnsServers().size()));
            }
        }
        joiner.add("]");
        if (lp.isPrivateDnsActive()) {
            joiner.add("UsePrivateDns: true");
        }
        if (lp.getPrivateDnsServerName() != null) {
            joiner.add("PrivateDnsServerName:");
            joiner.add(lp.getPrivateDnsServerName());
        }
        // The P-CSCF and validated private DNS sections appear only when they are non-empty,
        // whereas the link address, DNS and route sections always print their brackets.
        if (!lp.getPcscfServers().isEmpty()) {
            joiner.add("PcscfAddresses: [");
            if (afl) {
                joiner.add(TextUtils.join(",", lp.getPcscfServers()));
            } else {
                joiner.add(String.valueOf(lp.getPcscfServers().size()));
            }
            joiner.add("]");
        }
        if (!lp.getValidatedPrivateDnsServers().isEmpty()) {
            if (afl) {
                StringJoiner dnses = new StringJoiner(",", "ValidatedPrivateDnsAddresses: [", "]");
                for (InetAddress dns : lp.getValidatedPrivateDnsServers()) {
                    dnses.add(dns.getHostAddress());
                }
                joiner.add(dnses.toString());
            } else {
                joiner.add(", ValidatedPrivateDnsAddresses: " + lp.getValidatedPrivateDnsServers().size());
            }
        }
        joiner.add("Domains:");
        // A null domain string is appended as the text null by StringJoiner.
        joiner.add(lp.getDomains());
        joiner.add("MTU:");
        joiner.add(Integer.toString(lp.getMtu()));
        if (lp.isWakeOnLanSupported()) {
            joiner.add("WakeOnLanSupported: true");
        }
        if (lp.getDhcpServerAddress() != null) {
            joiner.add("ServerAddress: ");
            joiner.add(afl ? lp.getDhcpServerAddress().toString() : "ON");
        }
        if (lp.getCaptivePortalApiUrl() != null) {
            joiner.add("CaptivePortalApiUrl: " + lp.getCaptivePortalApiUrl());
        }
        if (lp.getCaptivePortalData() != null) {
            joiner.add("CaptivePortalData: " + lp.getCaptivePortalData());
        }
        if (lp.getTcpBufferSizes() != null) {
            joiner.add("TcpBufferSizes:");
            joiner.add(lp.getTcpBufferSizes());
        }
        joiner.add("Routes: [");
        if (!lp.getRoutes().isEmpty()) {
            if (afl) {
                joiner.add(TextUtils.join(",", lp.getRoutes()));
            } else {
                joiner.add(String.valueOf(lp.getRoutes().size()));
            }
        }
        joiner.add("]");
        if (lp.getHttpProxy() != null) {
            joiner.add("HttpProxy:");
            if (afl) {
                joiner.add(lp.getHttpProxy().toString());
            } else {
                joiner.add("on");
            }
        }
        if (lp.getNat64Prefix() != null) {
            joiner.add("Nat64Prefix:");
            if (afl) {
                joiner.add(lp.getNat64Prefix().toString());
            } else {
                joiner.add("on");
            }
        }
        Collection<LinkProperties> stackedLinks = lp.getStackedLinks();
        if (!stackedLinks.isEmpty()) {
            StringJoiner stack = new StringJoiner(",", "Stacked: [", "]");
            for (LinkProperties stackedLp : stackedLinks) {
                // Stacked links are rendered by LinkProperties.toString, not by this method, so
                // the vlog setting does not shape them.
                stack.add("[ " + stackedLp + " ]");
            }
            joiner.add(stack.toString());
        }
        return joiner.toString();
    }

    /**
     * Returns a pair holding the IPv4 addresses first and the IPv6 addresses second; an unknown
     * interface name gives two empty lists.
     */
    public static Pair<ArrayList<InetAddress>, ArrayList<InetAddress>> getAddressesByIface(String ifname) {
        ArrayList<InetAddress> allAddressesV4 = new ArrayList();
        ArrayList<InetAddress> allAddressesV6 = new ArrayList();
        NetworkInterface networkInterface = null;
        try {
            // A SocketException is printed and treated like an absent interface.
            networkInterface = NetworkInterface.getByName(ifname);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        if (networkInterface == null) {
            return new Pair(allAddressesV4, allAddressesV6);
        }
        Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
        while (inetAddresses.hasMoreElements()) {
            InetAddress inetAddress = inetAddresses.nextElement();
            if (inetAddress instanceof Inet4Address) {
                logDebug("VirtualDataUtils", "getAddrByIfname " + ifname + " has v4 addr ");
                allAddressesV4.add(inetAddress);
            } else if (inetAddress instanceof Inet6Address) {
                logDebug("VirtualDataUtils", "getAddrByIfname " + ifname + " has v6 addr ");
                allAddressesV6.add(inetAddress);
            }
        }
        logDebug("VirtualDataUtils", "getAddrByIfname " + ifname + " has addr count v4:" + allAddressesV4.size() + ",v6:" + allAddressesV6.size());
        return new Pair(allAddressesV4, allAddressesV6);
    }

    /**
     * Returns null unless the interface has at least one IPv4 and at least one IPv6 address;
     * otherwise the IPv4 addresses come first, followed by the IPv6 ones.
     */
    public static ArrayList<InetAddress> getAllAddressesByIface(String ifname) {
        Pair inetAddressPair = getAddressesByIface(ifname);
        if (((ArrayList) inetAddressPair.first).size() == 0) {
            return null;
        }
        if (((ArrayList) inetAddressPair.second).size() == 0) {
            return null;
        }
        ArrayList<InetAddress> allInetAddresses = new ArrayList();
        allInetAddresses.addAll((Collection) inetAddressPair.first);
        allInetAddresses.addAll((Collection) inetAddressPair.second);
        return allInetAddresses;
    }

    /**
     * Returns the IPv6 list itself, or null when it is empty.
     */
    public static ArrayList<InetAddress> getIpv6AddressesByIface(String ifname) {
        Pair inetAddressPair = getAddressesByIface(ifname);
        if (((ArrayList) inetAddressPair.second).size() == 0) {
            return null;
        }
        return (ArrayList) inetAddressPair.second;
    }

    /**
     * For an unknown interface, getByName returns null and the call fails, which lands in the
     * catch and gives six zero bytes. An interface without a hardware address returns null
     * instead.
     */
    public static byte[] getMacAddress(String iface) {
        try {
            byte[] mac = NetworkInterface.getByName(iface).getHardwareAddress();
            logDebug("VirtualDataUtils", "getIfaceMacAddress return:" + Arrays.toString(mac));
            return mac;
        } catch (Exception ex) {
            logError("VirtualDataUtils", "get mac address for iface failed!");
            return new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
        }
    }

    /**
     * Builds a LinkAddress through its (InetAddress, int, int, int) constructor, found by
     * reflection, pairing the new address with the old prefix length, flags and scope. If that
     * constructor is missing or throws, the old address is returned unchanged.
     */
    public static LinkAddress copyLinkAddressWithAddress(LinkAddress oldAddress, InetAddress address) {
        try {
            return (LinkAddress) LinkAddress.class.getConstructor(new Class[]{InetAddress.class, Integer.TYPE, Integer.TYPE, Integer.TYPE}).newInstance(new Object[]{address, Integer.valueOf(oldAddress.getPrefixLength()), Integer.valueOf(oldAddress.getFlags()), Integer.valueOf(oldAddress.getScope())});
        } catch (Exception e) {
            VirtualDataUtils.logException("VirtualDataUtils", "getLinkAddressFromOld failed!", e);
            return oldAddress;
        }
    }

    /**
     * Either property set to true enables logging; both are read on every call, so a change takes
     * effect on the next log line.
     */
    public static boolean isAlwaysOnEnabled() {
        if (SystemProperties.getBoolean("persist.sys.alwayson.enable", false)) {
            return true;
        }
        return SystemProperties.getBoolean("persist.sys.assert.panic", false);
    }

    /**
     * Each of the four log helpers writes only when isAlwaysOnEnabled is true; otherwise the
     * message is dropped, although callers still build the string.
     */
    public static void logDebug(String tag, String str) {
        if (isAlwaysOnEnabled()) {
            Log.d(tag, str);
        }
    }

    public static void logError(String tag, String str) {
        if (isAlwaysOnEnabled()) {
            Log.e(tag, str);
        }
    }

    public static void logException(String tag, String str, Throwable t) {
        if (isAlwaysOnEnabled()) {
            Log.e(tag, str, t);
        }
    }

    public static void logWarning(String tag, String str) {
        if (isAlwaysOnEnabled()) {
            Log.w(tag, str);
        }
    }

    /**
     * Read on each call by linkPropertiesToString to choose full values over counts.
     */
    public static boolean isVlogEnabled() {
        return SystemProperties.getBoolean("persist.radio.nas.vlog", false);
    }

    public static String addressToString(InetAddress in) {
        return in.toString().trim().replaceAll("^/|%\\w+", "");
    }
}

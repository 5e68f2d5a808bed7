/*
 * Keeps the tether offload rules for global IPv6 addresses in step with the list of addresses
 * reported for a slave interface. Each updateSlaveIpv6 call adds a rule for every new global
 * preferred address and then deletes the rule for any recorded address missing from the latest
 * list. ipv6Forwards is the shared record between calls: an address is stored only after its add
 * succeeds. Nothing happens unless ipv6Enabled is true, and any failure during a pass makes the
 * call return false.
 */
package com.oplus.nas.data.virtualdata.master;

import android.net.LinkAddress;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.oplus.nas.data.virtualdata.comm.VirtualDataUtils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class Ipv6TetheringMaster {
    /**
     * updateSlaveIpv6 logs an error and returns false at once while this is false.
     */
    public boolean ipv6Enabled = false;
    public final HashSet<ForwardEntry> forwardEntries = new HashSet<>();
    /**
     * Global address to the entry holding both interface indexes; the key set is what the next
     * updateSlaveIpv6 call compares against.
     */
    public final HashMap<InetAddress, ForwardEntry> ipv6Forwards = new HashMap<>();

    public static final class ForwardEntry {
        public int index;
        public byte[] hardwareAddress;
        public int slaveIndex;

        public ForwardEntry(int i, int i2, byte[] bArr) {
            this.index = i;
            this.slaveIndex = i2;
            this.hardwareAddress = bArr;
        }

        // The last address is accepted but not kept.
        public ForwardEntry(int i, int i2, byte[] bArr, byte[] bArr2) {
            this(i, i2, bArr);
        }
    }

    /**
     * requireNonNull makes construction fail at once if TetheringCommand has no instance.
     */
    public Ipv6TetheringMaster(Looper looper) {
        new Handler(looper);
        Objects.requireNonNull(TetheringCommand.getInstance());
        Log.d("TetheringCommand", "NetworkRouteCmd start");
    }

    /**
     * The list holds address strings, str names the interface whose index and hardware address are
     * used, str2 names the interface recorded as slaveIndex, and bArr is passed through to the
     * rule add.
     */
    public final boolean updateSlaveIpv6(List<String> list, byte[] bArr, String str, String str2) {
        if (!this.ipv6Enabled) {
            VirtualDataUtils.logError("TetheringMaster", "ipv6 not enabled!");
            return false;
        }
        try {
            // Collects every global address seen in this call, whether newly added or already
            // present, so the sweep below keeps it.
            final HashSet hashSet = new HashSet();
            // getByName returns null for an unknown interface name, so getIndex throws and the
            // catch returns false before any rule changes.
            NetworkInterface byName = NetworkInterface.getByName(str);
            NetworkInterface byName2 = NetworkInterface.getByName(str2);
            final int index = byName.getIndex();
            final int index2 = byName2.getIndex();
            final byte[] hardwareAddress = byName.getHardwareAddress();
            Iterator it = list.iterator();
            while (it.hasNext()) {
                InetAddress byName3 = InetAddress.getByName((String) it.next());
                if (byName3 instanceof Inet6Address) {
                    Inet6Address inet6Address = (Inet6Address) byName3;
                    if (new LinkAddress(inet6Address, 64).isGlobalPreferred()) {
                        VirtualDataUtils.logDebug("TetheringMaster", "get ipv6 global " + byName3);
                        // An address that already has a rule is not added again but is still
                        // marked as seen below.
                        if (this.ipv6Forwards.containsKey(byName3)) {
                            VirtualDataUtils.logDebug("TetheringMaster", "ipv6 " + byName3 + " is already set!");
                        } else {
                            // The entry is recorded only when the add reports success, so a failed
                            // address is tried again on the next call.
                            if (TetheringCommand.getInstance().tetherOffloadRuleAdd(index2, index, byName3, hardwareAddress, bArr)) {
                                this.ipv6Forwards.put(inet6Address, new ForwardEntry(index, index2, hardwareAddress, bArr));
                            }
                        }
                        hashSet.add(byName3);
                        continue;
                    }
                }
                VirtualDataUtils.logDebug("TetheringMaster", "get ipv6 local " + byName3);
            }
            // Removes rules for addresses missing from this list; for example, a map of {A, B} and
            // a list [B, C] adds C and deletes A. it2.remove() is used so the map can be changed
            // while it is being walked.
            Iterator it2 = this.ipv6Forwards.entrySet().iterator();
            while (it2.hasNext()) {
                Map.Entry entry = (Map.Entry) it2.next();
                if (!hashSet.contains(entry.getKey())) {
                    VirtualDataUtils.logDebug("TetheringMaster", "del ipv6 forward! " + entry.getKey());
                    TetheringCommand.getInstance().tetherOffloadRuleRemove(((ForwardEntry) entry.getValue()).slaveIndex, (InetAddress) entry.getKey());
                    it2.remove();
                }
            }
            return true;
        } catch (Exception e) {
            VirtualDataUtils.logException("TetheringMaster", "updateSlaveIpv6 failed!" + e.getMessage(), e);
            return false;
        }
    }
}

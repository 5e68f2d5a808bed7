package ifacestats;

import java.util.HashMap;

/**
 * The interfaces that data-limit policies are bound to, keyed by netId: ifIndex and whether it is
 * Wi-Fi.
 */
public final class IfaceRegistry {
    public static final HashMap<Integer, int[]> IFACES = new HashMap<>();

    public static void register(int netId, int ifIndex, boolean isWifi) {
        synchronized (IFACES) {
            IFACES.put(netId, new int[] {ifIndex, isWifi ? 1 : 0});
        }
    }

    public static void unregister(int netId, int ifIndex) {
        synchronized (IFACES) {
            int[] iface = IFACES.get(netId);
            if (iface != null && iface[0] == ifIndex) {
                IFACES.remove(netId);
            }
        }
    }
}

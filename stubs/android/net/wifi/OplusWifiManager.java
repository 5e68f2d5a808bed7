/*
 * Stand-in for the phone maker's Wi-Fi extension (android.net.wifi.OplusWifiManager). It answers
 * from static settings that a run or test sets; it records the packages asked about.
 */
package android.net.wifi;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class OplusWifiManager {
    /** SLA work mode: 1 dual Wi-Fi, 2 SLA, 0 neither. */
    public static int slaWorkMode = 0;
    public static int routerBoostState = 0;
    public static final List<String> routerBoostQueries = new ArrayList<>();

    public OplusWifiManager(Context context) {
    }

    public int getSlaWorkMode() {
        return slaWorkMode;
    }

    public int getORouterBoostSate(String packageName) {
        routerBoostQueries.add(packageName);
        return routerBoostState;
    }
}

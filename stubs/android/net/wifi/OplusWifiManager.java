/* Stand-in for the phone maker's Wi-Fi extension (android.net.wifi.OplusWifiManager); no second station here. */
package android.net.wifi;

import android.content.Context;

public class OplusWifiManager {
    public static WifiInfo sta2Info;

    public OplusWifiManager(Context context) {
    }

    public WifiInfo getOplusSta2ConnectionInfo() {
        return sta2Info;
    }
}

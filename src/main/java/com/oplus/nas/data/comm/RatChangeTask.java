/*
 * Runs on the manager's handler, maps a reported mobile network type to a generation, and notifies
 * listeners when the result differs from the stored mobileDataType.
 */
package com.oplus.nas.data.comm;

public final class RatChangeTask implements Runnable {
    private static final String TAG = "DataNetwork";
    public final PhoneStateCallback owner;
    public final int ratType;

    public RatChangeTask(PhoneStateCallback i, int t) {
        owner = i;
        ratType = t;
    }

    @Override
    public void run() {
        // map the network type to its generation (2 to 5), 0 when unknown
        int type;
        // Example: 13 gives 4 and 20 gives 5, while any value not listed, 0 included, gives 0.
        switch (ratType) {
            case 1:
            case 2:
            case 4:
            case 7:
            case 11:
            case 16:
                type = 2;
                break;
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
            case 15:
            case 17:
                type = 3;
                break;
            case 13:
            case 18:
            case 19:
                type = 4;
                break;
            case 20:
                type = 5;
                break;
            default:
                type = 0;
                break;
        }
        try {
            // type is never -1, so a stored -1 always counts as a change. The stored value may
            // also be a raw RIL value from getRilDataRadioType. Listeners get the stored value
            // before it is overwritten: with 2 stored and type 4, they get onNetworkRatChange(2,
            // 4), and then 4 is stored.
            if (owner.outer.mobileDataType != type) {
                synchronized (owner.outer.listeners) {
                    for (DataNetworkManager.NetworkListener ne : owner.outer.listeners) {
                        try {
                            ne.onNetworkRatChange(owner.outer.mobileDataType, type);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                NetworkUtils.logDebugWithTag(TAG,"onNetworkRatChange " + owner.outer.mobileDataType + "->" + type);
                owner.outer.mobileDataType = type;
            }
        } catch (Exception e) {
            e.printStackTrace();
            NetworkUtils.logDebugWithTag(TAG,"onDataConnectionStateChanged failed!" + e.getMessage());
        }
    }
}

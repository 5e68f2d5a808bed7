/* Stand-in for the phone maker's platform traffic-stats value (com.oplus.network.stats.IfaceSpeedsValue). */
package com.oplus.network.stats;

public class IfaceSpeedsValue {
    public long mRxSpeed;
    public long mTxSpeed;

    public IfaceSpeedsValue(long rxSpeed, long txSpeed) {
        mRxSpeed = rxSpeed;
        mTxSpeed = txSpeed;
    }

    @Override
    public String toString() {
        return "IfaceSpeedsValue{rx=" + mRxSpeed + ",tx=" + mTxSpeed + "}";
    }
}

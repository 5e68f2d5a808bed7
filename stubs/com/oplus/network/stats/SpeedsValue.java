/* Stand-in for the phone maker's platform traffic-stats value (com.oplus.network.stats.SpeedsValue). */
package com.oplus.network.stats;

public class SpeedsValue {
    public int mUid;
    public int mIfindex;
    public long mRxSpeed;
    public long mTxSpeed;

    public SpeedsValue(int uid, int ifindex, long rxSpeed, long txSpeed) {
        mUid = uid;
        mIfindex = ifindex;
        mRxSpeed = rxSpeed;
        mTxSpeed = txSpeed;
    }

    @Override
    public String toString() {
        return "SpeedsValue{uid=" + mUid + ",if=" + mIfindex + ",rx=" + mRxSpeed + ",tx=" + mTxSpeed + "}";
    }
}

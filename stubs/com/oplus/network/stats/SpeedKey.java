/* Stand-in for the phone maker's platform traffic-stats key (com.oplus.network.stats.SpeedKey). */
package com.oplus.network.stats;

import java.util.Objects;

public class SpeedKey {
    public final int mKeyType;
    public final int mIfindex;
    public final long value;

    public SpeedKey(int keyType, int ifindex, long value) {
        this.mKeyType = keyType;
        this.mIfindex = ifindex;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SpeedKey k && k.mKeyType == mKeyType && k.mIfindex == mIfindex && k.value == value;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mKeyType, mIfindex, value);
    }

    @Override
    public String toString() {
        return "SpeedKey{" + mKeyType + "," + mIfindex + "," + value + "}";
    }
}

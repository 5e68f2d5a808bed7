// Stands in for the solver library's object pools (the pools of constraintlayout-core's Cache).
package w;

import androidx.core.util.Pools;

public final class d_2<T> extends Pools.SimplePool<T> {
    public d_2() {
        super(256);
    }
}

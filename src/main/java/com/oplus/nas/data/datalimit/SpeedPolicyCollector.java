package com.oplus.nas.data.datalimit;

import android.content.pm.PackageManager;

import com.oplus.network.stats.SpeedsValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.BiConsumer;

/**
 * A BiConsumer for Map.forEach over a speed map. The key is ignored; each SpeedsValue is passed
 * with the shared set and result list to DataLimitPolicy.collectPackage.
 */
public final class SpeedPolicyCollector implements BiConsumer {
    public final HashSet packageSet;
    public final PackageManager packageManager;
    public final ArrayList resultList;

    public SpeedPolicyCollector(HashSet packageSet, PackageManager packageManager, ArrayList resultList) {
        this.packageSet = packageSet;
        this.packageManager = packageManager;
        this.resultList = resultList;
    }

    @Override
    public void accept(Object first, Object second) {
        HashSet packageSet = this.packageSet;
        PackageManager packageManager = this.packageManager;
        ArrayList packageList = this.resultList;
        DataLimitPolicy.collectPackage(packageSet, packageManager, packageList, (SpeedsValue) second);
    }
}

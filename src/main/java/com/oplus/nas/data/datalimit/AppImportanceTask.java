/*
 * Queries one user's app importance values through the app manager, rekeys each entry with a
 * non-empty package key by appending the user id, and merges them into a result map that several
 * such tasks can share. The latch counts down once per task, so a caller that started one task per
 * user can wait for all of them and then read the combined map. Query failures are logged and
 * still end in a countdown.
 */
package com.oplus.nas.data.datalimit;

import android.text.TextUtils;

import com.oplus.nas.data.comm.NetworkUtils;
import util.EffectUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public final class AppImportanceTask implements Runnable {
    public final DataLimitAppManager limitApps;
    public final int userId;
    public final HashMap inputMap;
    public final Map resultMap;
    public final CountDownLatch latch;

    public AppImportanceTask(DataLimitAppManager limitApps, int userId, HashMap inputMap, Map resultMap, CountDownLatch latch) {
        this.limitApps = limitApps;
        this.userId = userId;
        this.inputMap = inputMap;
        this.resultMap = resultMap;
        this.latch = latch;
    }

    @Override
    public final void run() {
        DataLimitAppManager limitApps = this.limitApps;
        int userId = this.userId;
        HashMap inputMap = this.inputMap;
        Map resultMap = this.resultMap;
        CountDownLatch latch = this.latch;
        Objects.requireNonNull(limitApps);
        // Results are gathered locally and merged in one putAll, so the shared map gets either
        // this user's full set or nothing.
        HashMap results = new HashMap();
        try {
            Map userMap = limitApps.queryAppImportanceByUser(userId, inputMap);
            if (userMap != null) {
                for (Map.Entry entry : (Set<Map.Entry>) userMap.entrySet()) {
                    if (!TextUtils.isEmpty((CharSequence) entry.getKey())) {
                        NetworkUtils.logDebugWithTag("DataLimitApps", "getAppImportanceResultByUser result->" + ((String) entry.getKey()) + "," + entry.getValue());
                        // Keys are stored as "<package>|<userId>"
                        results.put(((String) entry.getKey()) + "|" + userId, (Integer) entry.getValue());
                    }
                }
            }
        } catch (Exception e) {
            NetworkUtils.logErrorWithThrowable("DataLimitApps", EffectUtils.newBuilderWith("getAppImportanceResultByUser exception:").append(e.getMessage()).toString(), e);
        }
        // Reached on success and after a caught exception, so a failed query adds an empty map
        // instead of skipping the merge.
        resultMap.putAll(results);
        // Always reached after the merge, so a waiter on the latch is not left blocked by one
        // user's failed query.
        latch.countDown();
    }
}

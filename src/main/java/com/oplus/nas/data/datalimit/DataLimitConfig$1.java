/*
 * Watches the data-limit system setting and, when the value computed by isEngineerEnabled flips,
 * stores it on the owning config and sends message 1 on its handler so listeners are re-told the
 * combined enable flag.
 */
package com.oplus.nas.data.datalimit;

import android.database.ContentObserver;
import android.os.Handler;

import com.oplus.nas.data.comm.NetworkUtils;

class DataLimitConfig$1 extends ContentObserver {
    public final DataLimitConfig owner;

    public DataLimitConfig$1(DataLimitConfig dataLimitConfig, Handler handler) {
        super(handler);
        this.owner = dataLimitConfig;
    }

    @Override
    public void onChange(boolean selfChange) {
        DataLimitConfig dataLimitConfig = DataLimitConfig.instance;
        DataLimitConfig dataLimitConfig2 = this.owner;
        boolean engineerEnable = dataLimitConfig2.isEngineerEnabled();
        // Compared with the cached flag so repeated notifications for an unchanged setting send no
        // message.
        if (engineerEnable != dataLimitConfig2.engineerEnable) {
            NetworkUtils.logDebugWithTag("DataLimitConfig", "mEngineerEnable update " + dataLimitConfig2.engineerEnable + "->" + engineerEnable);
            dataLimitConfig2.engineerEnable = engineerEnable;
            dataLimitConfig2.romUpdateHandler.sendEmptyMessage(1);
        }
    }
}

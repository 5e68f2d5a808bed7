/*
 * Receives the ROM update broadcast and, when its list names the owner's filter name, re-reads
 * configuration on the owner's handler thread. applyConfigChanges refreshes the owner from the
 * provider, compares each key's current value with the string cached at the last load, and then
 * reloads through loadConfigs. A change in whether numeric slot 0 is zero sends message 1, and any
 * differing string sends message 2, so listeners learn of enable changes apart from parameter
 * changes. Both messages can go out in one pass.
 */
package com.oplus.nas.data.datalimit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oplus.nas.data.comm.NetworkUtils;

import java.util.ArrayList;

class DataLimitConfig$2 extends BroadcastReceiver {
    public final DataLimitConfig owner;

    public DataLimitConfig$2(DataLimitConfig dataLimitConfig) {
        super();
        this.owner = dataLimitConfig;
    }

    /**
     * Order matters: the comparisons run against the cached strings before loadConfigs overwrites
     * them, so calling loadConfigs first would hide every parameter change.
     */
    private void applyConfigChanges() {
        this.owner.refreshFromProvider();
        DataLimitConfig dataLimitConfig = this.owner;
        boolean isFeatureParaChanged = false;
        int isFeatureEnableChanged = 0;
        try {
            // A key absent from the map yields the default given here, and when that matches the
            // cached string the key counts as unchanged.
            if (!dataLimitConfig.getConfig("OPLUS_FORCE_LIMIT_APP", "jusUnknownApp").equals(dataLimitConfig.forceLimitAppConfig)) {
                isFeatureParaChanged = true;
            }
            if (!dataLimitConfig.getConfig("OPLUS_MUST_LIMIT_APP", "jusUnknownApp").equals(dataLimitConfig.mustLimitAppConfig)) {
                isFeatureParaChanged = true;
            }
            if (!dataLimitConfig.getConfig("OPLUS_HIGH_LIMIT_ACTIVITY", "jusUnknownHighLimitActivity").equals(dataLimitConfig.highLimitActivityConfig)) {
                isFeatureParaChanged = true;
            }
            if (!dataLimitConfig.getConfig("OPLUS_MEDIUM_LIMIT_ACTIVITY", "jusUnknownMediumLimitActivity").equals(dataLimitConfig.mediumLimitActivityConfig)) {
                isFeatureParaChanged = true;
            }
            if (!dataLimitConfig.getConfig("OPLUS_LOW_LIMIT_ACTIVITY", "jusUnknownLowLimitActivity").equals(dataLimitConfig.lowLimitActivityConfig)) {
                isFeatureParaChanged = true;
            }
            if (!dataLimitConfig.getConfig("OPLUS_TX_LIMIT_ACTIVITY", "jusUnknownTxActivity").equals(dataLimitConfig.txLimitActivityConfig)) {
                isFeatureParaChanged = true;
            }
            if (!dataLimitConfig.getConfig("OPLUS_IGNORE_LIMIT_APP", "jusUnknownApp").equals(dataLimitConfig.ignoreLimitAppConfig)) {
                isFeatureParaChanged = true;
            }
            if (!dataLimitConfig.getConfig("OPLUS_LIMIT_SPEED_WHITE_APPS", "jusUnknownApp").equals(dataLimitConfig.speedWhiteAppConfig)) {
                isFeatureParaChanged = true;
            }
            if (!dataLimitConfig.getConfig("OPLUS_DPI_SPEED_APP", "jusUnknownApp").equals(dataLimitConfig.dpiSpeedAppConfig)) {
                isFeatureParaChanged = true;
            }
            if (!dataLimitConfig.getConfig("CHECK_NETWORK_SERVER", "justUnknownHost").equals(dataLimitConfig.networkServerHost)) {
                isFeatureParaChanged = true;
            }
            if (!dataLimitConfig.getConfig("OPLUS_DATA_LIMIT_CONFIG", "0,0,0,0,0,0,0,0,0,0,0").equals(dataLimitConfig.configValuesString)) {
                isFeatureParaChanged = true;
            }
        } catch (Exception e) {
            // An exception ends the comparisons early, so keys not yet checked count as unchanged,
            // but the reload below still runs.
            NetworkUtils.logDebugWithTag("DataLimitConfig", "isFeatureParaChanged : get exception : " + e.getMessage());
        }
        // Captured before loadConfigs recomputes featureEnabled, and the new state is read
        // straight from configValues[0]; e.g. old true and slot 0 now 0 marks an enable change.
        boolean oldFeatureEnable = dataLimitConfig.featureEnabled;
        dataLimitConfig.loadConfigs();
        if (oldFeatureEnable != (dataLimitConfig.configValues[0] != 0)) {
            isFeatureEnableChanged = 1;
        }
        if (isFeatureEnableChanged != 0 || isFeatureParaChanged) {
            if (isFeatureEnableChanged != 0) {
                NetworkUtils.logDebugWithTag("DataLimitConfig", "FeatureEnableChanged");
                dataLimitConfig.romUpdateHandler.obtainMessage(1).sendToTarget();
            }
            if (isFeatureParaChanged) {
                NetworkUtils.logDebugWithTag("DataLimitConfig", "FeatureParaChanged");
                dataLimitConfig.romUpdateHandler.obtainMessage(2).sendToTarget();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkUtils.logDebugWithTag("DataLimitConfig", this + ", " + this.owner.filterName + ", onReceive intent = " + intent);
        try {
            if (intent != null) {
                // Only a broadcast whose extra list names this owner's filter name triggers a
                // reload; a missing extra is ignored.
                ArrayList<String> updatedXmlList = intent.getStringArrayListExtra("ROM_UPDATE_CONFIG_LIST");
                if (updatedXmlList != null) {
                    if (updatedXmlList.contains(this.owner.filterName)) {
                        // Deferred to the handler queue, so the reload runs after onReceive
                        // returns and in order with messages 1 and 2.
                        this.owner.romUpdateHandler.post(this::applyConfigChanges);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

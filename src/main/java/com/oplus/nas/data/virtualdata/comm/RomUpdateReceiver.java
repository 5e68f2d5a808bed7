/*
 * Passes a ROM-update broadcast on to its owning VirtualDataConfig, asking it to reload only when
 * the broadcast's updated-config list names that config's filter.
 */
package com.oplus.nas.data.virtualdata.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public final class RomUpdateReceiver extends BroadcastReceiver {
    public final VirtualDataConfig owner;

    public RomUpdateReceiver(VirtualDataConfig config) {
        this.owner = config;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        VirtualDataUtils.logDebug("VirtualDataConfig", this + ", " + this.owner.filterName + ", onReceive intent = " + intent);
        if (intent != null) {
            try {
                ArrayList<String> list = intent.getStringArrayListExtra("ROM_UPDATE_CONFIG_LIST");
                // A missing list, or one without this filter name, leaves the config untouched.
                if (list != null && list.contains(this.owner.filterName)) {
                    // The reload is posted to the owner's handler rather than run inside
                    // onReceive.
                    this.owner.mThreadHandler.post(() -> this.owner.refreshFromProvider());
                }
            } catch (Exception e) {
                VirtualDataUtils.logWarning("VirtualDataConfig", "getUpdateFromProvider maybe Exception!" + e);
            }
        }
    }
}

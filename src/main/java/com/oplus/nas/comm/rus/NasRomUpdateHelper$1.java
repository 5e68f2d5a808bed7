/*
 * Listener the update observer calls for the helper's filter name. It logs when the debug property
 * is set, then reloads from the provider, printing any exception rather than rethrowing it.
 */
package com.oplus.nas.comm.rus;

import android.content.Context;
import android.util.Log;

import com.oplus.romupdate.RomUpdateObserver;

class NasRomUpdateHelper$1 implements RomUpdateObserver.OnReceiveListener {
    public final NasRomUpdateHelper helper;

    public NasRomUpdateHelper$1(NasRomUpdateHelper helper) {
        this.helper = helper;
    }

    public void onReceive(Context context) {
        try {
            if (NasRomUpdateHelper.assertPanic) {
                Log.d("NasRomUpdateHelper", " onReceive " + this.helper.filterName);
            }
            helper.refreshFromProvider();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

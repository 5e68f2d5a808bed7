/*
 * Application that creates the data module once the device has finished booting. onCreate
 * registers a boot-completed receiver. If the boot property already reads "1", it initialises at
 * once and unregisters the receiver; otherwise the receiver triggers initialisation later. The
 * initialized flag makes any repeat call return early.
 */
package com.oplus.nas;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemProperties;
import android.util.Log;

import com.oplus.nas.data.DataModule;

import util.EffectUtils;

public class App extends Application {
    private final static String TAG = "NAS-APP";
    public boolean initialized = false;
    public DataModule mDataModule;
    public BootReceiver bootReceiver = new BootReceiver();

    public App() {
        super();
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        Log.d(TAG, "nas app start!");

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        registerReceiver(bootReceiver, filter);

        // Covers the app starting after boot, when the broadcast has already gone out.
        if ("1".equals(SystemProperties.get("sys.boot_completed"))) {
            initDataModule();
            unregisterReceiver(bootReceiver);
        }
    }

    class BootReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            initDataModule();
        }
    }

    public final void initDataModule() {
        Log.d(TAG, " app init start");
        if (initialized) {
            Log.d(TAG, "already init!");
            return;
        }
        // Set before construction, so a constructor that throws is not retried and mDataModule
        // stays null.
        initialized = true;
        try {
            mDataModule =
                    new DataModule(this);
            Log.d(TAG, "mDataModule return " + mDataModule);
        } catch (Exception e) {
            Log.e(TAG, EffectUtils.newBuilderWith("mDataModule exception: ").append(e.getMessage()).toString());
        }
    }
}

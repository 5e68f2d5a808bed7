/*
 * Service that only logs its creation; onBind returns null, so a client binding to it receives no
 * binder.
 */
package com.oplus.nas;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class CoreService extends Service {
    private static final String TAG = "CoreService";

    @Override
    public final void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
    }

    @Override
    public final IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind --");
        return null;
    }
}

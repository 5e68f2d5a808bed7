/*
 * Service connection whose connect and disconnect callbacks only write a log line; the binder
 * passed on connect is neither kept nor used.
 */
package com.oplus.nas.data;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public final class OplusNetworkStackService$StackServiceConnection implements ServiceConnection {

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Log.d("OplusNetworkStackService", "onServiceConnected");
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName componentName) {
        Log.d("OplusNetworkStackService", "onServiceDisconnected");
    }
}

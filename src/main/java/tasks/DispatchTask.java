/*
 * Only type 1 does anything. It treats target as a VirtualDataApiService.DataFlagCallback and
 * sends value to each client of that service, holding the clients set's lock for the whole loop.
 */
package tasks;

import android.os.RemoteException;
import android.util.Log;

import app.virtualdata.VirtualDataApiCallback;

import com.oplus.nas.data.virtualdata.VirtualDataApiService;

/**
 * Type 1: tells every client of the allow-flag callback's service the new flag.
 */
public final class DispatchTask implements Runnable {
    public final Object target;
    public final int value;
    public final int type;

    public DispatchTask(Object target, int value, int type) {
        this.target = target;
        this.value = value;
        this.type = type;
    }

    @Override
    public void run() {
        // Any other type leaves run with no effect.
        if (this.type == 1) {
            VirtualDataApiService service = ((VirtualDataApiService.DataFlagCallback) this.target).service;
            synchronized (service.clients) {
                for (VirtualDataApiCallback client : service.clients) {
                    try {
                        // A RemoteException from one client is logged, and the loop goes on to the
                        // rest.
                        client.notifyEvent(this.value);
                    } catch (RemoteException e) {
                        Log.e("VirtualDataApiService", "notifyEvent failed " + client, e);
                    }
                }
            }
        }
    }
}

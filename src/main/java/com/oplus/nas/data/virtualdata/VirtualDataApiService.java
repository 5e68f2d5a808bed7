/*
 * Exposes a binder stub to bound clients and keeps the service registered as a data-allow-flag
 * listener with the VirtualDataService singleton. onCreate starts a private handler thread and
 * tries to register dataFlagCb directly. If that fails, it listens for DMTP session availability
 * and retries the registration three seconds after a session appears. Flag changes are handed to
 * that thread as DispatchTask runnables, and onDestroy removes every listener before stopping the
 * thread.
 */
package com.oplus.nas.data.virtualdata;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.oplus.nas.data.virtualdata.base.VirtualDataStateMachine;
import com.oplus.nas.data.virtualdata.comm.DmtpClientManager;
import com.oplus.nas.data.virtualdata.comm.VirtualDataUtils;

import app.virtualdata.VirtualDataApiCallback;
import app.virtualdata.VirtualDataApiStub;
import app.virtualdata.VirtualDataService;

import tasks.DispatchTask;

import java.util.HashSet;

public class VirtualDataApiService extends Service {
    private static final String TAG = "VirtualDataApiService";

    /**
     * Callbacks of bound clients; binderDied and onDestroy both touch this set only while holding
     * its own monitor.
     */
    public final HashSet<VirtualDataApiCallback> clients = new HashSet<>();

    /**
     * Bound to one client callback: when that client's binder dies, this recipient unlinks itself
     * and drops the client from clients, so the set keeps no dead binders.
     */
    public final class BinderDeathRecipient implements IBinder.DeathRecipient {
        public VirtualDataApiCallback client;
        public BinderDeathRecipient(VirtualDataApiCallback client) {
            this.client = client;
            Log.d(TAG, "MyDeathRecipient " + this.client);
        }

        @Override
        public final void binderDied() {
            Log.e(TAG, "binderDied! " + this.client);
            this.client.asBinder().unlinkToDeath(this, 0);
            synchronized (clients) {
                clients.remove(client);
            }
        }
    }

    /**
     * Binder handed out by onBind; the service field gives the stub's code a path back to this
     * service instance.
     */
    public final class ServiceStub extends VirtualDataApiStub {
        public final VirtualDataApiService service = VirtualDataApiService.this;
    }

    /**
     * Retries the registration that failed in onCreate; dataCbRegistered makes repeated
     * session-available events harmless, since after one successful addCallback later runs only
     * log.
     */
    private final class RegisterCbTask implements Runnable {
        @Override
        public void run() {
            if (!dataCbRegistered) {
              boolean res = VirtualDataService.getInstance().addCallback(dataFlagCb);
              VirtualDataUtils.logDebug(TAG, "onSessionAvailable registerDataShareEventCb " + res);
              // On a false result the flag stays false, so the next session-available event
              // schedules another attempt.
              if (res) {
                  dataCbRegistered = true;
              }
            } else {
              VirtualDataUtils.logDebug(TAG, "is already registered!");
            }
        }
    }

    /**
     * Registered with DmtpClientManager only when the direct registration in onCreate returned
     * false.
     */
    private final class SessionCallback implements DmtpClientManager.DmtpMessageListener {
        @Override
        public void onSessionAvailable(boolean available) {
            VirtualDataUtils.logDebug(TAG, "onSessionAvailable " + available);

            if (available) {
                // Example: a session reported available at time t registers at t+3000 ms; if
                // unavailable arrives before then, removeCallbacks cancels the pending attempt and
                // nothing is registered.
                handler.postDelayed(registerTask, 3000);
            } else {
                handler.removeCallbacks(registerTask);
            }
        }
    }

    /**
     * Set to true either by onCreate or by RegisterCbTask, and only once addCallback has returned
     * true.
     */
    public boolean dataCbRegistered = false;
    public Handler handler;
    public HandlerThread handlerThread;
    public final RegisterCbTask registerTask = new RegisterCbTask();
    public final SessionCallback sessionCb = new SessionCallback();

    /**
     * Receives flag changes from the state machine and re-posts them, so they are processed on
     * this service's handler thread rather than the caller's.
     */
    public class DataFlagCallback implements VirtualDataStateMachine.DataAllowListener {
        public final VirtualDataApiService service = VirtualDataApiService.this;

        @Override
        public void onDataAllowFlagChanged(int flag) {
            Log.d(TAG, "dataAllowFlagUpdate " + flag);
            // Before onCreate has built the handler, a flag change is dropped instead of queued.
            if (handler != null) {
                handler.post(new DispatchTask(this, flag, 1));
            }
        }
    }

    public DataFlagCallback dataFlagCb = new DataFlagCallback();
    public final ServiceStub serviceStub = new ServiceStub();

    @Override
    public final IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind start!");
        return serviceStub;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        Log.d(TAG, "sqh start");
        // The thread and handler are built once; a second onCreate on the same instance reuses
        // them.
        if (handler == null) {
            handlerThread = new HandlerThread("VirtualDataApiService");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        } else {
            VirtualDataUtils.logDebug(TAG, "thread is already create!");
        }

        boolean res = VirtualDataService.getInstance().addCallback(dataFlagCb);
        VirtualDataUtils.logDebug(TAG, "VirtualDataService register cb return " + res);
        // Falling back to the session listener defers registration until a DMTP session exists,
        // and then RegisterCbTask performs it.
        if (!res) {
            DmtpClientManager.getInstance().registerListener(sessionCb);
        } else {
            dataCbRegistered = true;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "sqh destroy");
        // Cancels a pending retry first, so it cannot register dataFlagCb again after the removal
        // below.
        handler.removeCallbacks(registerTask);
        DmtpClientManager dmtpManager = DmtpClientManager.getInstance();
        VirtualDataUtils.logDebug("DmtpClientUtils", "unregisterClientMsg " + sessionCb);
        // Removes sessionCb straight from the manager's listener set, under that set's lock.
        synchronized (dmtpManager.listeners) {
            dmtpManager.listeners.remove(sessionCb);
        }
        VirtualDataService dataService = VirtualDataService.getInstance();
        // The state machine's listener set is reached through dataService only once the service is
        // initialized; otherwise nothing is removed.
        if (!dataService.initialized) {
            VirtualDataUtils.logDebug("VirtualDataService", "getVirtualDataAllowFlag not init");
        } else {
            VirtualDataStateMachine stateMachine = dataService.dataService;
            synchronized (stateMachine.listeners) {
                stateMachine.listeners.remove(dataFlagCb);
            }
        }
        synchronized (clients) {
            clients.clear();
        }
        // quitSafely runs the messages that are already due and then stops the looper; it comes
        // last because the earlier steps still use handler.
        handlerThread.quitSafely();
    }
}

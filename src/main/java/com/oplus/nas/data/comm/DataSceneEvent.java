/*
 * Tracks one state for each scene (video, video mode, game, live video, download and conference)
 * from DeepThinker device events, and tells listeners when any scene becomes active or all go
 * idle. init must run first: it builds the handlers, client and manager, then registers the event
 * callback. Registration runs again when the service broadcasts its startup, and the registered
 * flag blocks a second success. SceneEventCallback writes the scene fields and sceneActive and
 * calls notifySceneState.
 */
package com.oplus.nas.data.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import callback.EventCallback;

import com.oplus.deepthinker.sdk.app.aidl.eventfountain.Event;
import com.oplus.deepthinker.sdk.app.aidl.eventfountain.EventConfig;

import deepthinker.client.DeepThinkerClient;
import deepthinker.DeepThinkerManager;
import deepthinker.RemoteDefaults;
import deepthinker.SdkLogger;

import devicedomain.DeviceDomainManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import remote.DeepThinkerRemote;

public final class DataSceneEvent {
    /**
     * Lazily created singleton; getInstance creates it under the class lock.
     */
    public static DataSceneEvent instance;
    public DeepThinkerClient serviceClient = null;
    public DeepThinkerManager manager = null;
    public Context context;
    /**
     * Each scene field starts at 0. SceneEventCallback sets it to 1 for event status 0, to 0 for
     * status 1 and to 2 for any other status.
     */
    public int videoScene = 0;
    public int videoModeScene = 0;
    public int gameScene = 0;
    public int videoLiveScene = 0;
    public int downloadScene = 0;
    public int conferenceScene = 0;
    /**
     * True while the sum of the scene fields is positive, so listeners hear only real transitions.
     */
    public boolean sceneActive = false;
    /**
     * Set only when registration returns 1, so later startup broadcasts return early.
     */
    public boolean registered = false;
    public ArrayList<ISceneEventChange> listeners = new ArrayList<>();
    public Handler mainHandler;
    public Handler workHandler;
    public EventCallback eventCallback = new SceneEventCallback(this);
    /**
     * Reruns registration when the service announces startup, which retries a failed first attempt
     * from init.
     */
    public final BroadcastReceiver startupReceiver = new BroadcastReceiver() {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "oplus.intent.action.DEEPTHINKER_EVENTFOUNTAIN_STARTUP")) {
                DataSceneEvent.this.registerDeepThinker2();
            }
        }
    };

    /**
     * Calls sceneStateChange on each listener in list order; a listener that keeps the default
     * method ignores the call.
     */
    public void notifySceneState(boolean active) {
        Iterator<ISceneEventChange> it = this.listeners.iterator();
        while (it.hasNext()) {
            ISceneEventChange next = it.next();
            next.sceneStateChange(active);
        }
    }

    public static DataSceneEvent getInstance() {
        synchronized (DataSceneEvent.class) {
            if (instance == null) {
                instance = new DataSceneEvent();
            }
            return instance;
        }
    }

    /**
     * Must run once before events arrive. The startup receiver runs on looper and only accepts
     * senders that hold the given permission. The client gets the worker thread and a three-thread
     * pool.
     */
    public void init(Context context, Looper looper) {
        this.context = context;
        this.mainHandler = new Handler(looper);
        HandlerThread handlerThread = new HandlerThread("deepthinThread");
        handlerThread.start();
        this.workHandler = new Handler(handlerThread.getLooper());
        this.serviceClient = new DeepThinkerClient(context, Executors.newFixedThreadPool(3), this.workHandler);
        this.manager = new DeepThinkerManager(context);
        this.manager.serviceHolder.remoteSupplier = new DeepThinkerBridgeSupplier(this);
        // Registers at once, and also listens for the startup broadcast so that a failure here can
        // be retried.
        registerDeepThinker2();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("oplus.intent.action.DEEPTHINKER_EVENTFOUNTAIN_STARTUP");
        context.registerReceiver(this.startupReceiver, intentFilter, "com.oplus.permission.safe.AI_APP", this.mainHandler);
    }

    /**
     * Subscribes the callback to event ids 205, 209, 210, 211, 212, 214 and 222. A result of 1
     * means success, 128 a RemoteException, and 16 a null callback or an empty event set; only 1
     * sets registered.
     */
    public void registerDeepThinker2() {
        if (this.registered) {
            NetworkUtils.logDebugWithTag("DataSceneEvent", "DeepThinker already registered");
            return;
        }
        NetworkUtils.logDebug("registerDeepThinker()");
        HashSet hashSet = new HashSet();
        hashSet.add(new Event(205));
        hashSet.add(new Event(209));
        hashSet.add(new Event(211));
        hashSet.add(new Event(212));
        hashSet.add(new Event(210));
        hashSet.add(new Event(214));
        hashSet.add(new Event(222));
        EventConfig eventConfig = new EventConfig(hashSet);
        EventCallback eventCallback = this.eventCallback;
        DeviceDomainManager domainManager = this.manager.deviceDomainManager;
        int result;
        if (eventCallback != null && !((HashSet) eventConfig.b()).isEmpty()) {
            try {
                // The registration key joins the hash code and the pid as text, so hash 1234 and
                // pid 567 give "1234567".
                int hashCode = eventCallback.hashCode();
                int myPid = android.os.Process.myPid();
                Supplier<DeepThinkerRemote> remoteSupplier = domainManager.serviceHolder.remoteSupplier;
                DeepThinkerRemote service;
                // Fall back to the default remote when no live service is available.
                if (remoteSupplier == null || (service = remoteSupplier.get()) == null) {
                    SdkLogger.debug("ServiceHolder", "getRemote: call default!");
                    service = RemoteDefaults.defaultRemote;
                }
                result = service.registerEventCallback(String.valueOf(hashCode) + myPid, eventCallback, eventConfig);
            } catch (RemoteException e) {
                SdkLogger.error("DeviceDomainManager", "registerEventCallback", e);
                result = 128;
            }
        } else {
            boolean debugEnabled = SdkLogger.debugEnabled;
            Log.e("DeepThinkerSDK",
                    "[APP] DeviceDomainManager: registerEventCallback invalid para. null or without request config.");
            result = 16;
        }
        if (result == 1) {
            NetworkUtils.logDebugWithTag("DataSceneEvent", "DeepThinkerManager register success!");
            this.registered = true;
        } else {
            NetworkUtils.logDebugWithTag("DataSceneEvent", "DeepThinkerManager register failed!");
        }
    }

    public interface ISceneEventChange {
        default void onConferenceEvent(String str, boolean active) {
        }

        default void sceneStateChange(boolean active) {
        }
    }
}

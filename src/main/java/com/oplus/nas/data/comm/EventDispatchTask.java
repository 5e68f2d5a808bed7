/*
 * Runnable that carries two objects and a code, used to run broadcast and event-result handling on
 * a handler thread. Code 0 passes a SceneEventCallback and a DeviceEventResult to
 * SceneEventCallback.handleEventResult, code 1 passes a DataNetworkReceiver and an Intent to
 * DataNetworkReceiver.handleIntent, and any other code treats the pair as a ScreenReceiver and its
 * intent. The objects must match the code, since each branch casts them and a mismatch throws
 * ClassCastException.
 */
package com.oplus.nas.data.comm;

import android.content.Intent;

import com.oplus.deepthinker.sdk.app.aidl.eventfountain.DeviceEventResult;

public final class EventDispatchTask implements Runnable {
    public final Object first;
    public final Object second;
    public final int what;

    @Override
    public final void run() {
        switch (this.what) {
            case 0:
                SceneEventCallback.handleEventResult((SceneEventCallback) this.first, (DeviceEventResult) this.second);
                break;
            case 1:
                DataNetworkReceiver.handleIntent((DataNetworkReceiver) this.first, (Intent) this.second);
                break;
            default: {
                // ScreenStateMonitor posts code 2, which lands here.
                ScreenStateMonitor.ScreenReceiver receiver = (ScreenStateMonitor.ScreenReceiver) this.first;
                Intent intent = (Intent) this.second;
                ScreenStateMonitor monitor = receiver.getMonitor();
                String action = intent.getAction();
                // A switch on a null string throws NullPointerException; ScreenReceiver drops
                // intents with an empty action before posting.
                switch (action) {
                    case "android.intent.action.SCREEN_OFF":
                        NetworkUtils.logDebugWithTag("DataNwEvent", "event ACTION_SCREEN_OFF");
                        // Listeners are called under the list lock, in registration order.
                        synchronized (monitor.screenListeners) {
                            for (ScreenStateMonitor.ScreenListener listener : monitor.screenListeners) {
                                listener.screenOff();
                            }
                        }
                        break;
                    case "android.intent.action.SCREEN_ON":
                        NetworkUtils.logDebugWithTag("DataNwEvent", "event ACTION_SCREEN_ON");
                        synchronized (monitor.screenListeners) {
                            for (ScreenStateMonitor.ScreenListener listener : monitor.screenListeners) {
                                listener.screenOn();
                            }
                        }
                        break;
                    case "android.intent.action.USER_PRESENT":
                        // User-present is only logged; no listener is called.
                        NetworkUtils.logDebugWithTag("DataNwEvent", "event ACTION_USER_PRESENT");
                        break;
                    default:
                        NetworkUtils.logDebug("unknown action " + intent.getAction());
                        break;
                }
                break;
            }
        }
    }

    /**
     * The code is the third argument, though it is assigned first.
     */
    public EventDispatchTask(Object obj, Object obj2, int i) {
        this.what = i;
        this.first = obj;
        this.second = obj2;
    }
}

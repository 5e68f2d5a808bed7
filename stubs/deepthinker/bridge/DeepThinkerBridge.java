/*
 * Stand-in for another app's library: the DeepThinker event client SDK (deepthinker.bridge.DeepThinkerBridge): the connected remote. Here it is an in-process fake of the
 * other app that keeps each registered callback, so a test can fire events.
 */
package deepthinker.bridge;

import callback.EventCallback;

import com.oplus.deepthinker.sdk.app.aidl.eventfountain.EventConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import remote.DeepThinkerRemote;

public class DeepThinkerBridge implements DeepThinkerRemote {
    public static final Map<String, EventCallback> callbacks = new LinkedHashMap<>();

    @Override
    public int registerEventCallback(String key, EventCallback callback, EventConfig config) {
        synchronized (callbacks) {
            callbacks.put(key, callback);
        }
        return 1;
    }
}

/* Stand-in for another app's library: the DeepThinker event client SDK (callback.EventCallback). */
package callback;

import com.oplus.deepthinker.sdk.app.aidl.eventfountain.DeviceEventResult;

public abstract class EventCallback {
    public abstract void onEventStateChanged(DeviceEventResult result);
}

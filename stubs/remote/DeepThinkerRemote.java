/* Stand-in for another app's library: the DeepThinker event client SDK (remote.DeepThinkerRemote). */
package remote;

import android.os.RemoteException;

import callback.EventCallback;

import com.oplus.deepthinker.sdk.app.aidl.eventfountain.EventConfig;

public interface DeepThinkerRemote {
    int registerEventCallback(String key, EventCallback callback, EventConfig config) throws RemoteException;
}

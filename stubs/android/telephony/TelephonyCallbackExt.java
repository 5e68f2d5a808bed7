/*
 * Stand-in for the platform's telephony callback extension (android.telephony.TelephonyCallbackExt);
 * only the virtual-comm state listener is called here.
 */
package android.telephony;

import com.oplus.virtualcomm.VirtualCommServiceState;

public class TelephonyCallbackExt {
    public interface VirtualCommServiceStateListener {
        void onVirtualcommServiceStateChanged(VirtualCommServiceState state);
    }
}

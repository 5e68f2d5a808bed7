package virtualmms;

import android.content.Context;
import android.os.Looper;

/**
 * Started by DataModule when the virtual-modem feature is on. Nothing in the tree says what it
 * does beyond being created once and started on the data module's looper, so start does nothing.
 */
public final class VirtualMmsService {
    public static VirtualMmsService instance;

    public VirtualMmsService() {
    }

    public void start(Context context, Looper looper) {
    }
}

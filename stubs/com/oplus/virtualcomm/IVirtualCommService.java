/*
 * Stand-in for the platform's virtual-comm service binder (com.oplus.virtualcomm.IVirtualCommService,
 * published as "IVirtualComm"); the app only checks that it is there.
 */
package com.oplus.virtualcomm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IVirtualCommService extends IInterface {
    String DESCRIPTOR = "com.oplus.virtualcomm.IVirtualCommService";

    abstract class Stub extends Binder implements IVirtualCommService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVirtualCommService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IVirtualCommService ? (IVirtualCommService) local : () -> binder;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

/*
 * Binder interface for a one-method event callback: asInterface turns a client's binder into the
 * in-process object or a proxy, and the proxy sends the event id as a two-way transaction with
 * code 1.
 */
package app.virtualdata;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface VirtualDataApiCallback extends IInterface {
    void notifyEvent(int event) throws RemoteException;

    public static abstract class VirtualDataApiCallbackStub extends Binder implements VirtualDataApiCallback {
        public static final int FLAG_NONE = 0;

        /**
         * A null binder gives null, which the service reports as a missing callback.
         */
        public static VirtualDataApiCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.oplus.nas.data.virtualdata.IVirtualDataApiCallback");
            if (queryLocalInterface != null && (queryLocalInterface instanceof VirtualDataApiCallback)) {
                return (VirtualDataApiCallback) queryLocalInterface;
            }
            return new VirtualDataApiCallbackProxy(iBinder);
        }

        public static final class VirtualDataApiCallbackProxy implements VirtualDataApiCallback {
            public IBinder remote;

            public VirtualDataApiCallbackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public final void notifyEvent(int event) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.nas.data.virtualdata.IVirtualDataApiCallback");
                    data.writeInt(event);
                    // A false return from transact is not acted on; readException still runs and
                    // rethrows any exception the remote side wrote.
                    if (!this.remote.transact(1, data, reply, 0)) {
                        int ignoredFlag = VirtualDataApiCallbackStub.FLAG_NONE;
                    }
                    reply.readException();
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            /** Two proxies of one binder are one client. */
            @Override
            public boolean equals(Object other) {
                // Each asInterface call on a remote binder builds a new proxy, so comparing the
                // wrapped binders lets an unregister call match the proxy that was stored at
                // register.
                return other instanceof VirtualDataApiCallbackProxy && ((VirtualDataApiCallbackProxy) other).remote.equals(remote);
            }

            @Override
            public int hashCode() {
                // Matches equals, so hash-based collections find that same entry.
                return remote.hashCode();
            }
        }
    }
}

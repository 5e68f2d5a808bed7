/*
 * Declares the Binder service interface for pushing LinkboostInfo by index and for registering or
 * removing AccActionListener callbacks. Stub.asInterface returns the in-process implementation
 * when the binder has one and otherwise wraps the binder in Proxy2. Each Proxy2 method obtains a
 * data and a reply parcel, writes the interface token and its arguments, sends a fixed transaction
 * code (1 dispatchInfo, 2 registerListener, 3 unregisterListener), rethrows any exception the
 * service reported and recycles both parcels in finally.
 */
package acc.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.oplus.acc.gac.bean.LinkboostInfo;

public interface AccServiceInterface
extends IInterface {
    public void dispatchInfo(int index, LinkboostInfo linkboostInfo) throws RemoteException;

    public boolean registerListener(AccActionListener listener) throws RemoteException;

    public void unregisterListener(AccActionListener listener) throws RemoteException;

    public static abstract class Stub
    extends Binder
    implements AccServiceInterface {
        public static final int NO_VERSION = 0;

        /**
         * Returns null for a null binder; otherwise it prefers the local object, so calls within
         * the same process skip parcelling.
         */
        public static AccServiceInterface asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("com.oplus.acc.gac.bean.AccServiceInterface");
            if (iInterface != null && iInterface instanceof AccServiceInterface) {
                return (AccServiceInterface)iInterface;
            }
            return new Proxy2(iBinder);
        }

        public static final class Proxy2
        implements AccServiceInterface {
            public IBinder mRemote;

            public Proxy2(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public final void dispatchInfo(int index, LinkboostInfo linkboostInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.acc.gac.bean.AccServiceInterface");
                    data.writeInt(index);
                    // The argument is marked present with 1 and its fields are written inline
                    // right after that marker.
                    data.writeInt(1);
                    linkboostInfo.writeToParcel(data, 0);
                    if (!this.mRemote.transact(1, data, reply, 0)) {
                        int noVersion = Stub.NO_VERSION;
                    }
                    // readException throws any exception the service reported, before the reply
                    // body is read.
                    reply.readException();
                    // A non-zero marker means the service sent the object back, and its fields are
                    // copied into the caller's instance, so linkboostInfo works as an in-out
                    // argument.
                    if (reply.readInt() != 0) {
                        linkboostInfo.readFromParcel(reply);
                    }
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean registerListener(AccActionListener accActionListener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.acc.gac.bean.AccServiceInterface");
                    // Sends the listener's binder so the service can call back into it; a null
                    // listener is sent as a null binder.
                    data.writeStrongBinder(accActionListener != null ? accActionListener.asBinder() : null);
                    if (!this.mRemote.transact(2, data, reply, 0)) {
                        int noVersion = Stub.NO_VERSION;
                    }
                    reply.readException();
                    // The service's boolean result travels as an int, where non-zero means true.
                    return reply.readInt() != 0;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void unregisterListener(AccActionListener accActionListener) throws RemoteException {
                IBinder iBinder;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.acc.gac.bean.AccServiceInterface");
                    if (accActionListener != null) {
                        iBinder = accActionListener.asBinder();
                    } else {
                        iBinder = null;
                    }
                    // Sends the listener's own binder, the same object registerListener sends for
                    // that listener.
                    data.writeStrongBinder(iBinder);
                    if (!this.mRemote.transact(3, data, reply, 0)) {
                        int noVersion = Stub.NO_VERSION;
                    }
                    reply.readException();
                }
                finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final IBinder asBinder() {
                return this.mRemote;
            }
        }
    }
}

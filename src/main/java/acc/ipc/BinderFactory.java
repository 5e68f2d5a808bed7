/*
 * Declares a Binder interface whose one call returns another IBinder from the remote side. Proxy2
 * is the calling side: it writes the interface token and an int 0, sends transaction code 1,
 * rethrows any reported exception, reads the returned binder and recycles both parcels.
 */
package acc.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BinderFactory
extends IInterface {
    IBinder getBinder() throws RemoteException;

    public static abstract class Stub
    extends Binder
    implements BinderFactory {
        public static final int NO_VERSION = 0;

        public static final class Proxy2
        implements BinderFactory {
            public IBinder mRemote;

            public Proxy2(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public final IBinder getBinder() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.acc.gac.bean.IBinderFactory");
                    // The int 0 after the token is the only argument this transaction sends.
                    data.writeInt(0);
                    if (!this.mRemote.transact(1, data, reply, 0)) {
                        int noVersion = Stub.NO_VERSION;
                    }
                    reply.readException();
                    // The result is read as a strong binder reference, and it is null if the
                    // service wrote a null binder.
                    return reply.readStrongBinder();
                }
                finally {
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

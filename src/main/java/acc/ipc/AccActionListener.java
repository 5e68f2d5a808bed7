/*
 * Declares a Binder callback interface that carries an action code and an optional
 * LinkboostInfoBack payload. Stub is the receiving side: asInterface returns the local object when
 * the binder lives in this process and otherwise wraps it in Proxy2, and onTransact unpacks
 * transaction 1 and calls doAccActionListener. Proxy2 also holds the single process-wide default
 * implementation that setDefaultImpl installs and getDefaultImpl returns.
 */
package acc.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.oplus.acc.gac.bean.LinkboostInfoBack;

public interface AccActionListener
extends IInterface {
    public void doAccActionListener(int action, LinkboostInfoBack info);

    public static abstract class Stub
    extends Binder
    implements AccActionListener {
        private static final String DESCRIPTOR = "com.oplus.acc.gac.bean.AccActionListener";
        public static final int TRANSACTION_doAccActionListener = 1;

        public Stub() {
            // Registering this object under the descriptor makes queryLocalInterface on the same
            // binder return it, so asInterface skips the proxy.
            this.attachInterface(this, "com.oplus.acc.gac.bean.AccActionListener");
        }

        /**
         * Returns null for a null binder; the instanceof check stops another interface registered
         * under the same descriptor from being cast.
         */
        public static AccActionListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface("com.oplus.acc.gac.bean.AccActionListener");
            if (iInterface != null && iInterface instanceof AccActionListener) {
                return (AccActionListener)iInterface;
            }
            return new Proxy2(iBinder);
        }

        public static AccActionListener getDefaultImpl() {
            return Proxy2.sDefaultImpl;
        }

        /**
         * Succeeds at most once per process: a null argument leaves the slot empty and returns
         * false, and any call after a successful one throws.
         */
        public static boolean setDefaultImpl(AccActionListener accActionListener) {
            if (Proxy2.sDefaultImpl == null) {
                if (accActionListener != null) {
                    Proxy2.sDefaultImpl = accActionListener;
                    return true;
                }
                return false;
            }
            throw new IllegalStateException("setDefaultImpl() called twice");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes other than 1 and the interface query go to Binder, which handles its own
            // system codes or returns false.
            if (code != 1) {
                if (code != IBinder.INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString("com.oplus.acc.gac.bean.AccActionListener");
                return true;
            }
            // Rejects the call unless the parcel starts with the matching interface token.
            data.enforceInterface("com.oplus.acc.gac.bean.AccActionListener");
            int action = data.readInt();
            LinkboostInfoBack linkboostInfoBack;
            // A leading int marks whether the payload follows: 0 means null, any other value means
            // a parcelled LinkboostInfoBack comes next.
            if (data.readInt() != 0) {
                linkboostInfoBack = LinkboostInfoBack.CREATOR.createFromParcel(data);
            } else {
                linkboostInfoBack = null;
            }
            this.doAccActionListener(action, linkboostInfoBack);
            // The payload is written back after the call with the same 0/1 marker, so changes the
            // listener makes to it reach the caller; the return-value flag tells the parcelable it
            // is being written as a reply.
            reply.writeNoException();
            if (linkboostInfoBack != null) {
                reply.writeInt(1);
                linkboostInfoBack.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } else {
                reply.writeInt(0);
            }
            return true;
        }

        public static final class Proxy2
        implements AccActionListener {
            public static AccActionListener sDefaultImpl;
            public IBinder mRemote;

            public Proxy2(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public final IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public final void doAccActionListener(int action, LinkboostInfoBack info) {
                throw new UnsupportedOperationException();
            }
        }
    }
}

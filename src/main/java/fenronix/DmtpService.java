/*
 * Client side of the DMTP HIDL service. getService looks up the default instance and returns
 * either the in-process implementation or a DmtpServiceProxy, and the proxy turns each interface
 * method into one binder transaction. Every proxy method writes the service's interface token,
 * then its arguments in a fixed order, and sends them under a fixed transaction code. For two-way
 * calls it checks the reply status before reading the result, and it always releases the reply
 * parcel in a finally block. Callbacks flow back through a DmtpClientCallback passed to
 * registerCallback.
 */
package fenronix;

import android.os.HidlSupport;
import android.os.HwBinder;
import android.os.HwBlob;
import android.os.HwParcel;
import android.os.IHwBinder;
import android.os.IHwInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Objects;

public interface DmtpService extends IHwInterface {
    void enableChannel(int session_id, boolean enable) throws RemoteException;

    int registerCallback(String pkgName, DmtpClientCallback callback) throws RemoteException;

    void reset(boolean enter) throws RemoteException;

    /**
     * Unlike the other methods it declares no RemoteException; the proxy links the recipient to
     * the remote binder with cookie 0 and returns linkToDeath's result.
     */
    boolean bindDeathRecipient(IHwBinder.DeathRecipient deathRecipient);

    ArrayList<Boolean> getVirtualCommCapability() throws RemoteException;

    /**
     * The proxy requires msg to be non-null and returns the service's int32 reply.
     */
    int sendChannelMessage(int sessionId, ChannelMessage msg, int flags) throws RemoteException;

    void setVirtualCommCapability(ArrayList<Boolean> data) throws RemoteException;

    boolean isChannelAvailable() throws RemoteException;

    boolean isPowerSaveMode() throws RemoteException;

    void notifyFocusAudioDevice(int device_type) throws RemoteException;

    int registerAsChannel(int channel) throws RemoteException;

    int closeSession(int type) throws RemoteException;

    int connectChannel(String pkg, boolean virtual) throws RemoteException;

    void sendData(int session_id, ArrayList<Byte> data) throws RemoteException;

    /**
     * The proxy appends a fixed int32 0 after these five arguments.
     */
    int openSession(int id_type, int open_type, String user_id, String device_id, boolean video_open) throws RemoteException;

    int queryStatus(String user) throws RemoteException;

    /**
     * Looks up the "default" instance with the retry argument set to true. Returns null when the
     * lookup yields null, when the interface-chain check finds no match, or when that check throws
     * RemoteException.
     */
    static DmtpService getService() throws RemoteException {
        IHwBinder hidl_manager_base = HwBinder.getService("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpService", "default", true);
        if (hidl_manager_base != null) {
            IHwInterface iface = hidl_manager_base.queryLocalInterface("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpService");
            // queryLocalInterface yields a DmtpService only when the implementation lives in this
            // process; otherwise the remote binder is wrapped in a proxy.
            if (iface == null || !(iface instanceof DmtpService)) {
                DmtpServiceProxy proxy = new DmtpServiceProxy(hidl_manager_base);
                try {
                    // The proxy is only returned if the remote's interface chain includes this service
                    HwParcel _hidl_request = new HwParcel();
                    _hidl_request.writeInterfaceToken("android.hidl.base@1.0::IBase");
                    HwParcel _hidl_reply = new HwParcel();
                    ArrayList<String> _hidl_out_descriptors;
                    try {
                        // This base code is the one the stub answers with interfaceChain.
                        // verifySuccess throws RemoteException on a failed status; the catch below
                        // turns that into a null result.
                        proxy.remote.transact(256067662, _hidl_request, _hidl_reply, 0);
                        _hidl_reply.verifySuccess();
                        _hidl_request.releaseTemporaryStorage();
                        _hidl_out_descriptors = _hidl_reply.readStringVector();
                    } finally {
                        // Releasing in finally frees the reply parcel whether the read succeeds or
                        // throws.
                        _hidl_reply.release();
                    }
                    for (String descriptor : _hidl_out_descriptors) {
                        if (descriptor.equals("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpService")) {
                            return proxy;
                        }
                    }
                } catch (RemoteException e) {
                }
            } else {
                return (DmtpService) iface;
            }
        }
        return null;
    }

    public static final class DmtpServiceProxy implements DmtpService {
        /**
         * The remote binder is the proxy's only state, and every call goes through it.
         */
        public IHwBinder remote;

        public DmtpServiceProxy(IHwBinder remote) {
            this.remote = remote;
        }

        public final int hashCode() {
            // Hashing by the remote binder gives two proxies for one binder the same hash, in line
            // with interfacesEqual in equals.
            return this.remote.hashCode();
        }

        public final boolean equals(Object other) {
            return HidlSupport.interfacesEqual(this, other);
        }

        public final boolean bindDeathRecipient(IHwBinder.DeathRecipient recipient) {
            return this.remote.linkToDeath(recipient, 0);
        }

        public final IHwBinder asBinder() {
            return this.remote;
        }

        public final String toString() {
            try {
                StringBuilder sb = new StringBuilder();
                HwParcel _hidl_request = new HwParcel();
                _hidl_request.writeInterfaceToken("android.hidl.base@1.0::IBase");
                HwParcel _hidl_reply = new HwParcel();
                String _hidl_out_descriptor;
                try {
                    this.remote.transact(256136003, _hidl_request, _hidl_reply, 0);
                    _hidl_reply.verifySuccess();
                    _hidl_request.releaseTemporaryStorage();
                    _hidl_out_descriptor = _hidl_reply.readString();
                } finally {
                    _hidl_reply.release();
                }
                sb.append(_hidl_out_descriptor);
                sb.append("@Proxy");
                return sb.toString();
            } catch (RemoteException ex) {
                return "[class or subclass of vendor.oplus.hardware.fenronix_compat@1.0::IDmtpService]@Proxy";
            }
        }

        public final int openSession(int id_type, int open_type, String user_id, String device_id, boolean video_open) throws RemoteException {
            HwParcel _hidl_request = new HwParcel();
            _hidl_request.writeInterfaceToken("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpService");
            // Arguments go out as id_type, open_type, user_id, device_id and video_open, then a
            // fixed int32 0 the caller cannot set. The service reads them in this order under code
            // 5 and replies with an int32.
            _hidl_request.writeInt32(id_type);
            _hidl_request.writeInt32(open_type);
            _hidl_request.writeString(user_id);
            _hidl_request.writeString(device_id);
            _hidl_request.writeBool(video_open);
            _hidl_request.writeInt32(0);
            HwParcel _hidl_reply = new HwParcel();
            try {
                this.remote.transact(5, _hidl_request, _hidl_reply, 0);
                // A failed status throws RemoteException here, so the read below is skipped; the
                // finally block still releases the reply.
                _hidl_reply.verifySuccess();
                _hidl_request.releaseTemporaryStorage();
                return _hidl_reply.readInt32();
            } finally {
                _hidl_reply.release();
            }
        }

        public final int queryStatus(String user) throws RemoteException {
            HwParcel _hidl_request = new HwParcel();
            _hidl_request.writeInterfaceToken("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpService");
            _hidl_request.writeString(user);
            // The second string is always the fixed "123", never taken from the caller.
            _hidl_request.writeString("123");
            HwParcel _hidl_reply = new HwParcel();
            try {
                this.remote.transact(8, _hidl_request, _hidl_reply, 0);
                _hidl_reply.verifySuccess();
                _hidl_request.releaseTemporaryStorage();
                return _hidl_reply.readInt32();
            } finally {
                _hidl_reply.release();
            }
        }

        public final int registerCallback(String pkgName, DmtpClientCallback callback) throws RemoteException {
            HwParcel _hidl_request = new HwParcel();
            _hidl_request.writeInterfaceToken("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpService");
            _hidl_request.writeString(pkgName);
            // A null callback is sent as a null binder. Otherwise the callback's own binder is
            // sent, and the service calls back into it through CallbackStub.onTransact.
            _hidl_request.writeStrongBinder(callback == null ? null : callback.asBinder());
            HwParcel _hidl_reply = new HwParcel();
            try {
                this.remote.transact(1, _hidl_request, _hidl_reply, 0);
                _hidl_reply.verifySuccess();
                _hidl_request.releaseTemporaryStorage();
                return _hidl_reply.readInt32();
            } finally {
                _hidl_reply.release();
            }
        }

        public final int closeSession(int type) throws RemoteException {
            HwParcel _hidl_request = new HwParcel();
            _hidl_request.writeInterfaceToken("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpService");
            _hidl_request.writeInt32(type);
            HwParcel _hidl_reply = new HwParcel();
            try {
                this.remote.transact(6, _hidl_request, _hidl_reply, 0);
                _hidl_reply.verifySuccess();
                _hidl_request.releaseTemporaryStorage();
                return _hidl_reply.readInt32();
            } finally {
                _hidl_reply.release();
            }
        }

        public final int connectChannel(String pkg, boolean virtual) throws RemoteException {
            HwParcel _hidl_request = new HwParcel();
            _hidl_request.writeInterfaceToken("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpService");
            _hidl_request.writeString(pkg);
            _hidl_request.writeBool(virtual);
            // Two fixed strings, "123" then "321", follow pkg and virtual.
            _hidl_request.writeString("123");
            _hidl_request.writeString("321");
            HwParcel _hidl_reply = new HwParcel();
            try {
                this.remote.transact(7, _hidl_request, _hidl_reply, 0);
                _hidl_reply.verifySuccess();
                _hidl_request.releaseTemporaryStorage();
                return _hidl_reply.readInt32();
            } finally {
                _hidl_reply.release();
            }
        }

        public final void sendData(int session_id, ArrayList<Byte> data) throws RemoteException {
            HwParcel _hidl_request = new HwParcel();
            _hidl_request.writeInterfaceToken("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpService");
            _hidl_request.writeInt32(session_id);
            _hidl_request.writeInt8Vector(data);
            HwParcel _hidl_reply = new HwParcel();
            try {
                // Flag 1 makes this a one-way call. transact returns without waiting, no status is
                // checked and nothing is read, so an error inside the service is not reported
                // back.
                this.remote.transact(20, _hidl_request, _hidl_reply, 1);
                _hidl_request.releaseTemporaryStorage();
            } finally {
                _hidl_reply.release();
            }
        }

        public final void enableChannel(int session_id, boolean enable) throws RemoteException {
            HwParcel _hidl_request = new HwParcel();
            _hidl_request.writeInterfaceToken("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpService");
            _hidl_request.writeInt32(session_id);
            _hidl_request.writeBool(enable);
            HwParcel _hidl_reply = new HwParcel();
            try {
                // Uses the same one-way pattern as sendData: code 19, no status check and no
                // result.
                this.remote.transact(19, _hidl_request, _hidl_reply, 1);
                _hidl_request.releaseTemporaryStorage();
            } finally {
                _hidl_reply.release();
            }
        }

        /**
         * Carries the power-save state and a flag, as the AIDL notifyPowerSaveMode does.
         */
        public final void reset(boolean enter) throws RemoteException {
            HwParcel _hidl_request = new HwParcel();
            _hidl_request.writeInterfaceToken("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpService");
            // enter goes out as the first bool and the second bool is always true. Code 15 replies
            // with only a status.
            _hidl_request.writeBool(enter);
            _hidl_request.writeBool(true);
            HwParcel _hidl_reply = new HwParcel();
            try {
                this.remote.transact(15, _hidl_request, _hidl_reply, 0);
                _hidl_reply.verifySuccess();
                _hidl_request.releaseTemporaryStorage();
            } finally {
                _hidl_reply.release();
            }
        }

        public final ArrayList<Boolean> getVirtualCommCapability() throws RemoteException {
            HwParcel _hidl_request = new HwParcel();
            _hidl_request.writeInterfaceToken("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpService");
            HwParcel _hidl_reply = new HwParcel();
            try {
                this.remote.transact(13, _hidl_request, _hidl_reply, 0);
                _hidl_reply.verifySuccess();
                _hidl_request.releaseTemporaryStorage();
                // The capability list comes back as a bool vector read straight from the reply.
                return _hidl_reply.readBoolVector();
            } finally {
                _hidl_reply.release();
            }
        }

        public final int sendChannelMessage(int sessionId, ChannelMessage msg, int flags) throws RemoteException {
            HwParcel _hidl_request = new HwParcel();
            _hidl_request.writeInterfaceToken("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpService");
            _hidl_request.writeInt32(sessionId);
            // Throws NullPointerException before the message is marshalled, though the token and
            // session id are already written.
            Objects.requireNonNull(msg);
            // Mirrors the stub's decoding of code 8. For msgType 2 and data [7, 8], the header
            // gets count 2 at offset 24 and a false ownership flag at 28, and a 2-byte child blob
            // carries 7 and 8.
            HwBlob _hidl_blob = new HwBlob(32);
            _hidl_blob.putInt8(0, msg.msgType);
            _hidl_blob.putBool(1, msg.local);
            _hidl_blob.putInt32(4, msg.msgId);
            _hidl_blob.putInt32(8, msg.reply);
            _hidl_blob.putInt32(12, msg.reserve);
            int _hidl_vec_size = msg.data.size();
            _hidl_blob.putInt32(8 + 16, _hidl_vec_size);
            _hidl_blob.putBool(12 + 16, false);
            HwBlob childBlob = new HwBlob(_hidl_vec_size * 1);
            for (int _hidl_index_0 = 0; _hidl_index_0 < _hidl_vec_size; _hidl_index_0++) {
                // Unboxing each element throws NullPointerException if the list holds a null.
                childBlob.putInt8((long) (_hidl_index_0 * 1), msg.data.get(_hidl_index_0).byteValue());
            }
            // putBlob at offset 16 links the child as the vector's buffer, so writeBuffer sends
            // the parent and child together.
            _hidl_blob.putBlob(16, childBlob);
            _hidl_request.writeBuffer(_hidl_blob);
            // flags follows the buffer, so the service reads the session id, the message and then
            // flags.
            _hidl_request.writeInt32(flags);
            HwParcel _hidl_reply = new HwParcel();
            try {
                this.remote.transact(18, _hidl_request, _hidl_reply, 0);
                _hidl_reply.verifySuccess();
                _hidl_request.releaseTemporaryStorage();
                return _hidl_reply.readInt32();
            } finally {
                _hidl_reply.release();
            }
        }

        public final void setVirtualCommCapability(ArrayList<Boolean> data) throws RemoteException {
            HwParcel _hidl_request = new HwParcel();
            _hidl_request.writeInterfaceToken("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpService");
            // Sent as a bool vector under code 16; the reply carries only a status.
            _hidl_request.writeBoolVector(data);
            HwParcel _hidl_reply = new HwParcel();
            try {
                this.remote.transact(16, _hidl_request, _hidl_reply, 0);
                _hidl_reply.verifySuccess();
                _hidl_request.releaseTemporaryStorage();
            } finally {
                _hidl_reply.release();
            }
        }

        public final boolean isChannelAvailable() throws RemoteException {
            HwParcel _hidl_request = new HwParcel();
            _hidl_request.writeInterfaceToken("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpService");
            HwParcel _hidl_reply = new HwParcel();
            try {
                this.remote.transact(9, _hidl_request, _hidl_reply, 0);
                _hidl_reply.verifySuccess();
                _hidl_request.releaseTemporaryStorage();
                // Reads a single bool result from code 9.
                return _hidl_reply.readBool();
            } finally {
                _hidl_reply.release();
            }
        }

        public final boolean isPowerSaveMode() throws RemoteException {
            HwParcel _hidl_request = new HwParcel();
            _hidl_request.writeInterfaceToken("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpService");
            HwParcel _hidl_reply = new HwParcel();
            try {
                this.remote.transact(12, _hidl_request, _hidl_reply, 0);
                _hidl_reply.verifySuccess();
                _hidl_request.releaseTemporaryStorage();
                // Reads a single bool result from code 12.
                return _hidl_reply.readBool();
            } finally {
                _hidl_reply.release();
            }
        }

        public final void notifyFocusAudioDevice(int device_type) throws RemoteException {
            HwParcel _hidl_request = new HwParcel();
            _hidl_request.writeInterfaceToken("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpService");
            _hidl_request.writeInt32(device_type);
            HwParcel _hidl_reply = new HwParcel();
            try {
                // Code 17 returns no value, but its status is still checked.
                this.remote.transact(17, _hidl_request, _hidl_reply, 0);
                _hidl_reply.verifySuccess();
                _hidl_request.releaseTemporaryStorage();
            } finally {
                _hidl_reply.release();
            }
        }

        public final int registerAsChannel(int channel) throws RemoteException {
            HwParcel _hidl_request = new HwParcel();
            _hidl_request.writeInterfaceToken("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpService");
            _hidl_request.writeInt32(channel);
            HwParcel _hidl_reply = new HwParcel();
            try {
                this.remote.transact(3, _hidl_request, _hidl_reply, 0);
                _hidl_reply.verifySuccess();
                _hidl_request.releaseTemporaryStorage();
                // Code 3 replies with an int32, returned as is.
                return _hidl_reply.readInt32();
            } finally {
                _hidl_reply.release();
            }
        }
    }
}

/*
 * Declares the callbacks a service can make into a client, plus a binder stub that receives them.
 * A client subclasses CallbackStub, implements the nine callback methods and can pass the object
 * to DmtpService.registerCallback. Incoming transactions then arrive in onTransact, which checks
 * the interface token, unpacks the arguments from the parcel in the order they were written and
 * calls the matching method. Codes 1 to 9 map to the callbacks and send no reply. The large base
 * codes answer the standard HIDL base queries such as interfaceChain, ping and getDebugInfo.
 */
package fenronix;

import android.os.HidlSupport;
import android.os.HwBinder;
import android.os.HwBlob;
import android.os.HwParcel;
import android.os.IHwBinder;
import android.os.IHwInterface;
import android.os.NativeHandle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import android.hidl.base.V1_0.DebugInfo;

public interface DmtpClientCallback extends IHwInterface {

    /**
     * The stub is itself the binder: asBinder returns this. The object handed to registerCallback
     * is therefore the one the remote side transacts with.
     */
    public static abstract class CallbackStub extends HwBinder implements DmtpClientCallback {
        public IHwBinder asBinder() {
            return this;
        }

        /**
         * Lists the client descriptor first, then the base interface; the interfaceChain branch of
         * onTransact returns this list as a string vector.
         */
        public final ArrayList<String> interfaceChain() {
            return new ArrayList<>(Arrays.asList(new String[]{"vendor.oplus.hardware.fenronix_compat@1.0::IDmtpClient", "android.hidl.base@1.0::IBase"}));
        }

        /**
         * Does nothing, so a base debug request gets only a success status.
         */
        public void debug(NativeHandle fd, ArrayList<String> options) {
        }

        public final String interfaceDescriptor() {
            return "vendor.oplus.hardware.fenronix_compat@1.0::IDmtpClient";
        }

        /**
         * Each entry must be exactly 32 bytes, or the hash-chain branch of onTransact throws
         * IllegalArgumentException. The two entries line up with the two descriptors in
         * interfaceChain, in the same order.
         */
        public final ArrayList<byte[]> getHashChain() {
            return new ArrayList<>(Arrays.asList(new byte[][]{new byte[]{20, 26, -3, -6, -113, 111, 25, -68, 29, 86, -96, 8, 92, 97, -40, -106, 48, -108, -41, -51, 39, 68, 33, -16, -107, -128, -83, 0, 87, -47, 126, 97}, new byte[]{-20, 127, -41, -98, -48, 45, -6, -123, -68, 73, -108, 38, -83, -82, 62, -66, 35, -17, 5, 36, -13, -51, 105, 87, 19, -109, 36, -72, 59, 24, -54, 76}}));
        }

        public final void setHALInstrumentation() {
        }

        /**
         * Returns true without keeping the recipient; unlinkToDeath below does the same.
         */
        public final boolean linkToDeath(IHwBinder.DeathRecipient recipient, long cookie) {
            return true;
        }

        public final void ping() {
        }

        /**
         * Only pid is set here; the getDebugInfo branch of onTransact writes the struct's other
         * two fields as zero.
         */
        public final DebugInfo getDebugInfo() {
            DebugInfo info = new DebugInfo();
            info.pid = HidlSupport.getPidIfSharable();
            return info;
        }

        public final void notifySyspropsChanged() {
            // The notifySyspropsChanged branch sends no reply after this runs.
            HwBinder.enableInstrumentation();
        }

        public final boolean unlinkToDeath(IHwBinder.DeathRecipient recipient) {
            return true;
        }

        /**
         * Dispatches on the transaction code. Every branch first calls enforceInterface with the
         * expected descriptor, so a parcel written for another interface is rejected before any
         * argument is read. Arguments must be read in exactly the order the sender wrote them;
         * reading them in another order would misparse the parcel.
         */
        public void onTransact(int _hidl_code, HwParcel _hidl_request, HwParcel _hidl_reply, int _hidl_flags) {
            int _hidl_index_0_2;
            // Codes 1 to 9 are the client callbacks; none of these branches writes a status or
            // sends a reply.
            switch (_hidl_code) {
                case 1:
                    _hidl_request.enforceInterface("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpClient");
                    onChannelAvailableChanged(_hidl_request.readBool());
                    return;
                case 2:
                    _hidl_request.enforceInterface("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpClient");
                    onFocusAudioDeviceChanged(_hidl_request.readInt32());
                    return;
                case 3:
                    _hidl_request.enforceInterface("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpClient");
                    // Two bools are read in order, the first bound to powerSaveMode and the second
                    // to flag.
                    onPowerSaveModeChanged(_hidl_request.readBool(), _hidl_request.readBool());
                    return;
                case 4:
                    _hidl_request.enforceInterface("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpClient");
                    onLocalTopicBusinessChanged(_hidl_request.readInt8Vector());
                    return;
                case 5:
                    _hidl_request.enforceInterface("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpClient");
                    onRemoteTopicBusinessChanged(_hidl_request.readInt8Vector());
                    return;
                case 6:
                    _hidl_request.enforceInterface("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpClient");
                    // The stats arrive as one 48-byte buffer. 64-bit values sit at 0, 8, 16 and 32
                    // and 32-bit values at 24 and 40; the gaps after the 32-bit fields keep the
                    // next 64-bit field 8-byte aligned.
                    TransportStats stats = new TransportStats();
                    HwBlob _hidl_blob = _hidl_request.readBuffer(48L);
                    stats.statAt0 = _hidl_blob.getInt64(0);
                    stats.statAt8 = _hidl_blob.getInt64(8);
                    stats.statAt16 = _hidl_blob.getInt64(16);
                    stats.statAt24 = _hidl_blob.getInt32(24);
                    stats.statAt32 = _hidl_blob.getInt64(32);
                    stats.statAt40 = _hidl_blob.getInt32(40);
                    onTransporStatsChanged(stats);
                    return;
                case 7:
                    _hidl_request.enforceInterface("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpClient");
                    onVirtualCommCapabilityChanged(_hidl_request.readBoolVector());
                    return;
                case 8:
                    _hidl_request.enforceInterface("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpClient");
                    // This int32 precedes the message buffer in the parcel and is passed unchanged
                    // as receiveMessage's id.
                    int _hidl_index_0_0 = _hidl_request.readInt32();
                    ChannelMessage msg = new ChannelMessage();
                    // Uses a 32-byte layout: msgType at 0, local at 1, msgId at 4, reply at 8 and
                    // reserve at 12. The data vector header starts at 16 and holds its element
                    // count at 24. sendChannelMessage writes the same layout.
                    HwBlob _hidl_blob2 = _hidl_request.readBuffer(32L);
                    msg.msgType = _hidl_blob2.getInt8(0);
                    msg.local = _hidl_blob2.getBool(1);
                    msg.msgId = _hidl_blob2.getInt32(4);
                    msg.reply = _hidl_blob2.getInt32(8);
                    msg.reserve = _hidl_blob2.getInt32(12);
                    int _hidl_vec_size = _hidl_blob2.getInt32(16 + 8);
                    // The payload is a separate buffer embedded under the vector header at offset
                    // 16, sized count times one byte. For a count of 3, a 3-byte buffer is read
                    // and bytes 0, 1 and 2 are appended in order.
                    HwBlob blob = _hidl_request.readEmbeddedBuffer((long) (_hidl_vec_size * 1), _hidl_blob2.handle(), 16 + 0, true);
                    // Clearing first keeps data exactly equal to the received payload.
                    msg.data.clear();
                    for (_hidl_index_0_2 = 0; _hidl_index_0_2 < _hidl_vec_size; _hidl_index_0_2++) {
                        msg.data.add(Byte.valueOf(blob.getInt8((long) (_hidl_index_0_2 * 1))));
                    }
                    receiveMessage(_hidl_index_0_0, msg);
                    return;
                case 9:
                    _hidl_request.enforceInterface("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpClient");
                    sentToNetwork(_hidl_request.readInt8Vector());
                    return;
                default:
                    // Base-interface codes are checked in a second switch. They enforce the base
                    // descriptor, and most of them write status 0 and send a reply, unlike the
                    // callbacks.
                    switch (_hidl_code) {
                        case 256067662:
                            _hidl_request.enforceInterface("android.hidl.base@1.0::IBase");
                            ArrayList<String> _hidl_out_descriptors = interfaceChain();
                            _hidl_reply.writeStatus(0);
                            _hidl_reply.writeStringVector(_hidl_out_descriptors);
                            _hidl_reply.send();
                            return;
                        case 256131655:
                            _hidl_request.enforceInterface("android.hidl.base@1.0::IBase");
                            debug(_hidl_request.readNativeHandle(), _hidl_request.readStringVector());
                            _hidl_reply.writeStatus(0);
                            _hidl_reply.send();
                            return;
                        case 256136003:
                            _hidl_request.enforceInterface("android.hidl.base@1.0::IBase");
                            String _hidl_out_descriptor = interfaceDescriptor();
                            _hidl_reply.writeStatus(0);
                            _hidl_reply.writeString(_hidl_out_descriptor);
                            _hidl_reply.send();
                            return;
                        case 256398152:
                            _hidl_request.enforceInterface("android.hidl.base@1.0::IBase");
                            ArrayList<byte[]> _hidl_out_hashchain = getHashChain();
                            _hidl_reply.writeStatus(0);
                            // The hash chain is sent as a vector. A 16-byte header holds the child
                            // pointer at 0, the element count at 8 and a false ownership flag at
                            // 12, with one child blob of 32 bytes per hash. With two hashes the
                            // child is 64 bytes, holding the hashes at offsets 0 and 32.
                            HwBlob _hidl_blob3 = new HwBlob(16);
                            int _hidl_vec_size2 = _hidl_out_hashchain.size();
                            _hidl_blob3.putInt32(8, _hidl_vec_size2);
                            _hidl_blob3.putBool(12, false);
                            HwBlob childBlob = new HwBlob(_hidl_vec_size2 * 32);
                            for (int _hidl_index_0 = 0; _hidl_index_0 < _hidl_vec_size2; _hidl_index_0++) {
                                long _hidl_array_offset_1 = (long) (_hidl_index_0 * 32);
                                byte[] _hidl_array_item_1 = _hidl_out_hashchain.get(_hidl_index_0);
                                if (_hidl_array_item_1 == null || _hidl_array_item_1.length != 32) {
                                    throw new IllegalArgumentException("Array element is not of the expected length");
                                }
                                childBlob.putInt8Array(_hidl_array_offset_1, _hidl_array_item_1);
                            }
                            _hidl_blob3.putBlob(0, childBlob);
                            _hidl_reply.writeBuffer(_hidl_blob3);
                            _hidl_reply.send();
                            return;
                        case 256462420:
                            _hidl_request.enforceInterface("android.hidl.base@1.0::IBase");
                            // No status or reply is sent for this code; the notifySyspropsChanged
                            // branch below behaves the same way.
                            setHALInstrumentation();
                            return;
                        case 256921159:
                            _hidl_request.enforceInterface("android.hidl.base@1.0::IBase");
                            ping();
                            _hidl_reply.writeStatus(0);
                            _hidl_reply.send();
                            return;
                        case 257049926:
                            _hidl_request.enforceInterface("android.hidl.base@1.0::IBase");
                            DebugInfo _hidl_out_info = getDebugInfo();
                            _hidl_reply.writeStatus(0);
                            Objects.requireNonNull(_hidl_out_info);
                            // The 24-byte DebugInfo struct gets pid at 0. The int64 at 8 and the
                            // int32 at 16 are written as zero whatever getDebugInfo returned.
                            HwBlob _hidl_blob4 = new HwBlob(24);
                            _hidl_blob4.putInt32(0, _hidl_out_info.pid);
                            _hidl_blob4.putInt64(8 + 0, 0L);
                            _hidl_blob4.putInt32(16 + 0, 0);
                            _hidl_reply.writeBuffer(_hidl_blob4);
                            _hidl_reply.send();
                            return;
                        case 257120595:
                            _hidl_request.enforceInterface("android.hidl.base@1.0::IBase");
                            notifySyspropsChanged();
                            return;
                        default:
                            // Unknown codes are dropped without a reply.
                            return;
                    }
            }
        }

        /**
         * Only the exact client descriptor yields this object; any other string, including null,
         * returns null.
         */
        public IHwInterface queryLocalInterface(String descriptor) {
            if ("vendor.oplus.hardware.fenronix_compat@1.0::IDmtpClient".equals(descriptor)) {
                return this;
            }
            return null;
        }

        public void registerAsService(String serviceName) throws RemoteException {
            // Registers this binder under the given instance name; a RemoteException from
            // registration reaches the caller.
            registerService(serviceName);
        }

        public String toString() {
            // Gives the client descriptor followed by "@Stub".
            return interfaceDescriptor() + "@Stub";
        }
    }

    IHwBinder asBinder();

    void onChannelAvailableChanged(boolean available);

    void onFocusAudioDeviceChanged(int deviceType);

    void onLocalTopicBusinessChanged(ArrayList<Byte> topicBusiness);

    void onPowerSaveModeChanged(boolean powerSaveMode, boolean flag);

    void onRemoteTopicBusinessChanged(ArrayList<Byte> topicBusiness);

    void onTransporStatsChanged(TransportStats transportStats);

    void onVirtualCommCapabilityChanged(ArrayList<Boolean> capability);

    /**
     * id is the int32 that onTransact reads ahead of the message buffer.
     */
    void receiveMessage(int id, ChannelMessage channelMessage);

    /**
     * Receives a byte vector through the same readInt8Vector path as the two topic callbacks.
     */
    void sentToNetwork(ArrayList<Byte> data);
}

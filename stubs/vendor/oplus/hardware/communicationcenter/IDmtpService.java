/*
 * Stand-in for the comm-center daemon's AIDL interface
 * (vendor.oplus.hardware.communicationcenter.IDmtpService), written from the calls in
 * com.oplus.dmtp.client.DmtpClient. In-process only: asInterface returns the local object.
 */
package vendor.oplus.hardware.communicationcenter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDmtpService extends IInterface {
    String DESCRIPTOR = "vendor.oplus.hardware.communicationcenter.IDmtpService";

    int connect(String name, IDmtpClient callback) throws RemoteException;

    int openSession(int clientId, int type, String topic, String business, boolean encrypted, int flag)
            throws RemoteException;

    int closeSession(int sessionId) throws RemoteException;

    int sendMessage(int sessionId, DmtpMessage msg, int flag) throws RemoteException;

    void createTopic(String topic, boolean persistent, String a, String b) throws RemoteException;

    void removeTopic(String topic, String a) throws RemoteException;

    void enableChannel(int type, boolean enable) throws RemoteException;

    int registerAsChannel(int clientId) throws RemoteException;

    void receiveFromNetwork(int appId, byte[] bytes) throws RemoteException;

    boolean[] getVirtualCommCapability() throws RemoteException;

    void notifyVirtualCommCapability(boolean[] capability) throws RemoteException;

    boolean isChannelAvailable() throws RemoteException;

    boolean isPowerSaveMode() throws RemoteException;

    void notifyPowerSaveMode(boolean enter, boolean flag) throws RemoteException;

    void notifyFocusAudioDevice(int deviceType) throws RemoteException;

    /**
     * Unlike a generated AIDL Stub, there is no onTransact, so cross-process calls never reach
     * these methods.
     */
    abstract class Stub extends Binder implements IDmtpService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Where generated code wraps a remote binder in a proxy, this gives null.
         */
        public static IDmtpService asInterface(IBinder binder) {
            return binder == null ? null : (IDmtpService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

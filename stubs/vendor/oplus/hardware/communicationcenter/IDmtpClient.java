/*
 * Stand-in for the comm-center daemon's AIDL client callback (name not in the tree); its calls
 * mirror the HIDL fenronix_compat IDmtpClient callbacks 1-9. In-process only.
 */
package vendor.oplus.hardware.communicationcenter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IDmtpClient extends IInterface {
    void onChannelAvailableChanged(boolean available);

    void onFocusAudioDeviceChanged(int deviceType);

    void onPowerSaveModeChanged(boolean powerSaveMode, boolean flag);

    void onLocalTopicBusinessChanged(byte[] topicBusiness);

    void onRemoteTopicBusinessChanged(byte[] topicBusiness);

    void onTransporStatsChanged(TransportStats stats);

    void onVirtualCommCapabilityChanged(boolean[] capability);

    void receiveMessage(int sessionId, DmtpMessage msg);

    void sentToNetwork(byte[] data);

    abstract class Stub extends Binder implements IDmtpClient {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

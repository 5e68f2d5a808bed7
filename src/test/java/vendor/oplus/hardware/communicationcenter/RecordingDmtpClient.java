/*
 * Implements IDmtpClient.Stub so a test can register it as a peer and afterwards inspect, through
 * received, which DMTP messages reached it.
 */
package vendor.oplus.hardware.communicationcenter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A peer's DMTP client for the tests: keeps the messages it receives and ignores the rest. */
public class RecordingDmtpClient extends IDmtpClient.Stub {
    /**
     * Copy-on-write, so a test can read the list while messages are added from another thread.
     */
    public final List<DmtpMessage> received = new CopyOnWriteArrayList<>();

    public void onChannelAvailableChanged(boolean available) {}
    public void onFocusAudioDeviceChanged(int deviceType) {}
    public void onPowerSaveModeChanged(boolean p, boolean f) {}
    public void onLocalTopicBusinessChanged(byte[] b) {}
    public void onRemoteTopicBusinessChanged(byte[] b) {}
    public void onTransporStatsChanged(TransportStats s) {}
    public void onVirtualCommCapabilityChanged(boolean[] c) {}
    /**
     * The session id is dropped; messages are kept in arrival order.
     */
    public void receiveMessage(int sessionId, DmtpMessage msg) {
        received.add(msg);
    }
    public void sentToNetwork(byte[] data) {}
}

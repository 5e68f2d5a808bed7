/*
 * Stand-in for the comm-center daemon's AIDL message parcelable (name not in the tree); fields
 * mirror the HIDL fenronix.ChannelMessage: reply carries a serial, reserve the rely flag.
 */
package vendor.oplus.hardware.communicationcenter;

public class DmtpMessage {
    public byte msgType;
    public boolean local;
    public int msgId;
    public int reply;
    public int reserve;
    public byte[] data = new byte[0];
}

/*
 * Stand-in for the comm-center daemon's AIDL transport-stats parcelable (name not in the tree);
 * fields mirror the HIDL fenronix.TransportStats.
 */
package vendor.oplus.hardware.communicationcenter;

public class TransportStats {
    public long statAt0;
    public long statAt8;
    public long statAt16;
    public int statAt24;
    public long statAt32;
    public int statAt40;
}

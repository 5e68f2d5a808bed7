package fenronix;

/**
 * Transport statistics struct of the HIDL comm center, read field by field in
 * DmtpClientCallback.onTransact (64-bit fields at 0, 8, 16 and 32, 32-bit fields at 24 and 40).
 */
public final class TransportStats {
    public long statAt0;
    public long statAt8;
    public long statAt16;
    public int statAt24;
    public long statAt32;
    public int statAt40;
}

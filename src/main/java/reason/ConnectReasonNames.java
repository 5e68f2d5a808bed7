package reason;

import com.oplus.nas.data.virtualdata.proto.OplusDataShareRecord.DisconnectReason;

/**
 * Maps the slave's disconnect reasons (1..15, named by EffectUtils.disconnectReasonName) to the
 * record's enum; any other value is the enum's zero value.
 */
public final class ConnectReasonNames {
    private ConnectReasonNames() {
    }

    public static DisconnectReason reasonValue(int reason) {
        DisconnectReason value = reason >= 1 && reason <= 15 ? DisconnectReason.forNumber(reason) : null;
        return value == null ? DisconnectReason.DATA_DISCONNECT_REASON_NONE : value;
    }
}

/*
 * Snapshot of device conditions for data sharing, with two predicates over it; screenOn and
 * wifiConnected feed only toString.
 */
package com.oplus.nas.data.virtualdata.comm;

import util.EffectUtils;

public final class VdConfigUpdate {
    public boolean airPlaneEnabled = false;
    public boolean cellDataEnabled = false;
    public boolean dataShareEnabled = false;
    public boolean screenOn = true;
    public boolean wifiApEnabled = false;
    public boolean wifiConnected = false;
    public boolean wifiEnabled = false;

    @Override
    public final String toString() {
        StringBuilder sb = EffectUtils.newBuilderWith("VdConfigUpdate{airPlaneEnabled=");
        sb.append(this.airPlaneEnabled);
        sb.append(", wifiEnabled=");
        sb.append(this.wifiEnabled);
        sb.append(", wifiApEnabled=");
        sb.append(this.wifiApEnabled);
        sb.append(", wifiConnected=");
        sb.append(this.wifiConnected);
        sb.append(", cellDataEnabled=");
        sb.append(this.cellDataEnabled);
        sb.append(", dataShareEnabled=");
        sb.append(this.dataShareEnabled);
        sb.append(", screenOn=");
        sb.append(this.screenOn);
        sb.append('}');
        return sb.toString();
    }

    /**
     * True only when airplane mode is off, Wi-Fi is on, the hotspot flag is off, cellular data is
     * on and sharing is enabled.
     */
    public final boolean isShareReady() {
        return !this.airPlaneEnabled && this.wifiEnabled && !this.wifiApEnabled && this.cellDataEnabled && this.dataShareEnabled;
    }

    /**
     * Same as isShareReady but ignores airplane mode: with airplaneEnabled true and the rest
     * satisfied, this returns true while isShareReady returns false.
     */
    public final boolean isSharingPossible() {
        return this.wifiEnabled && !this.wifiApEnabled && this.cellDataEnabled && this.dataShareEnabled;
    }
}

/*
 * Stand-in for the platform's virtual-comm link state (com.oplus.virtualcomm.VirtualCommServiceState),
 * made by the OplusTelephonyManager stand-in from the comm-center stand-in's link.
 */
package com.oplus.virtualcomm;

public class VirtualCommServiceState {
    private final int mConnectType;
    private final int mState;
    private final String mPeerDeviceModel;

    public VirtualCommServiceState(int connectType, int state, String peerDeviceModel) {
        mConnectType = connectType;
        mState = state;
        mPeerDeviceModel = peerDeviceModel;
    }

    public int getConnectType() {
        return mConnectType;
    }

    public int getState() {
        return mState;
    }

    public String getPeerDeviceModel() {
        return mPeerDeviceModel;
    }
}

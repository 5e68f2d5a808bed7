package com.oplus.dmtp.client;

/**
 * Listener of one DmtpClient user. Every event arrives on the DmtpClient thread; requests reach
 * only a callback of mCallbackType 2 whose getSessionId matches the receiving session.
 */
public abstract class DmtpClientCallback {
    public int mCallbackType;
    protected int mSessionId = -1;

    public int getSessionId() {
        return mSessionId;
    }

    public void onMessage(int sessionId, DmtpMessageWrap message) {
    }

    public void onServiceAvailableChanged(boolean available) {
    }

    public void onChannelAvailable(boolean available) {
    }

    public void onVirtualCommCapabilityChanged(boolean[] capability) {
    }

    public void onLocalTopicBusinessChanged(byte[] topicBusiness) {
    }

    public void onRemoteTopicBusinessChanged(byte[] topicBusiness) {
    }

    public void onPeerCommCenterServiceDied() {
    }

    public void onTransporStatsChanged(DmtpTransportStatsWrap stats) {
    }

    public void onPowerSaveModeChanged(boolean powerSave) {
    }
}

/*
 * Turns each AIDL callback into a Message for the DmtpClient handler, so the client handles events
 * on its handler's thread rather than on the binder thread the call arrives on. Booleans travel as
 * arg1 with 1 or 0, the session id travels as arg1, and payloads go in obj. Messages and stats are
 * wrapped in client types. Focus-audio changes and sentToNetwork are only logged.
 */
package com.oplus.dmtp.client;

import android.os.Handler;
import android.util.Log;

import vendor.oplus.hardware.communicationcenter.DmtpMessage;
import vendor.oplus.hardware.communicationcenter.IDmtpClient;
import vendor.oplus.hardware.communicationcenter.TransportStats;

/**
 * Callback the AIDL comm center calls: each call becomes one message on the DmtpClient handler.
 */
public final class DmtpClientAidlStub extends IDmtpClient.Stub {
    private static final String TAG = "DmtpClientAidlStub";
    private final Handler mHandler;
    private final DmtpClient mClient;

    public DmtpClientAidlStub(Handler handler, DmtpClient client) {
        mHandler = handler;
        mClient = client;
    }

    @Override
    public void onChannelAvailableChanged(boolean available) {
        mHandler.obtainMessage(DmtpClient.MSG_CHANNEL_AVAILABLE, available ? 1 : 0, 0).sendToTarget();
    }

    @Override
    public void onFocusAudioDeviceChanged(int deviceType) {
        Log.d(TAG, "onFocusAudioDeviceChanged:" + deviceType);
    }

    @Override
    public void onPowerSaveModeChanged(boolean powerSaveMode, boolean flag) {
        // Power-save changes go out under MSG_SCREEN_STATE, and the second flag is not forwarded.
        mHandler.obtainMessage(DmtpClient.MSG_SCREEN_STATE, powerSaveMode ? 1 : 0, 0).sendToTarget();
    }

    @Override
    public void onLocalTopicBusinessChanged(byte[] topicBusiness) {
        // The array itself is passed as obj, not a copy.
        mHandler.obtainMessage(DmtpClient.MSG_LOCAL_TOPIC_BUSINESS_CHANGED, topicBusiness).sendToTarget();
    }

    @Override
    public void onRemoteTopicBusinessChanged(byte[] topicBusiness) {
        mHandler.obtainMessage(DmtpClient.MSG_REMOTE_TOPIC_BUSINESS_CHANGED, topicBusiness).sendToTarget();
    }

    @Override
    public void onTransporStatsChanged(TransportStats stats) {
        mHandler.obtainMessage(DmtpClient.MSG_TRANSPORT_STATS, new DmtpTransportStatsWrap(stats)).sendToTarget();
    }

    @Override
    public void onVirtualCommCapabilityChanged(boolean[] capability) {
        mHandler.obtainMessage(DmtpClient.MSG_CAPABILITY_CHANGED, capability).sendToTarget();
    }

    @Override
    public void receiveMessage(int sessionId, DmtpMessage msg) {
        // The wrap is built on the calling thread before posting, and its data refers to the same
        // array as msg.data.
        mHandler.obtainMessage(DmtpClient.MSG_RECEIVE_MESSAGE, sessionId, 0, new DmtpMessageWrap(msg)).sendToTarget();
    }

    @Override
    public void sentToNetwork(byte[] data) {
        // mClient is used only to tag this log line.
        Log.d(TAG, "sentToNetwork:" + data.length + " client " + mClient.getClientId());
    }
}

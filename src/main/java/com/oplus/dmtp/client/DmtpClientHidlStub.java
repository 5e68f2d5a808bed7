/*
 * Does the same job as DmtpClientAidlStub for the HIDL interface. Every event goes to the
 * DmtpClient handler with the same message codes and argument layout, so the handler cannot tell
 * which transport delivered it. HIDL delivers byte and boolean lists as ArrayLists, and these are
 * copied into primitive arrays before posting.
 */
package com.oplus.dmtp.client;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

import fenronix.ChannelMessage;
import fenronix.DmtpClientCallback;
import fenronix.TransportStats;

/**
 * Callback the HIDL comm center calls: each call becomes one message on the DmtpClient handler,
 * with the HIDL vectors turned into arrays.
 */
public final class DmtpClientHidlStub extends DmtpClientCallback.CallbackStub {
    private static final String TAG = "DmtpClientHidlStub";
    private final Handler mHandler;
    private final DmtpClient mClient;

    public DmtpClientHidlStub(Handler handler, DmtpClient client) {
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
        // Only powerSaveMode reaches the handler, as arg1; the second flag is dropped.
        mHandler.obtainMessage(DmtpClient.MSG_SCREEN_STATE, powerSaveMode ? 1 : 0, 0).sendToTarget();
    }

    @Override
    public void onLocalTopicBusinessChanged(ArrayList<Byte> topicBusiness) {
        // toBytes copies the list into a new array, so the message does not share storage with the
        // caller's list.
        mHandler.obtainMessage(DmtpClient.MSG_LOCAL_TOPIC_BUSINESS_CHANGED,
                DmtpMessageWrap.toBytes(topicBusiness)).sendToTarget();
    }

    @Override
    public void onRemoteTopicBusinessChanged(ArrayList<Byte> topicBusiness) {
        mHandler.obtainMessage(DmtpClient.MSG_REMOTE_TOPIC_BUSINESS_CHANGED,
                DmtpMessageWrap.toBytes(topicBusiness)).sendToTarget();
    }

    @Override
    public void onTransporStatsChanged(TransportStats stats) {
        mHandler.obtainMessage(DmtpClient.MSG_TRANSPORT_STATS, new DmtpTransportStatsWrap(stats)).sendToTarget();
    }

    @Override
    public void onVirtualCommCapabilityChanged(ArrayList<Boolean> capability) {
        // Each element is unboxed and copied, so [true, false] becomes a two-element array with
        // the same values, and an empty list gives an empty array.
        boolean[] caps = new boolean[capability.size()];
        for (int i = 0; i < caps.length; i++) {
            caps[i] = capability.get(i);
        }
        mHandler.obtainMessage(DmtpClient.MSG_CAPABILITY_CHANGED, caps).sendToTarget();
    }

    @Override
    public void receiveMessage(int id, ChannelMessage channelMessage) {
        // id travels as arg1, in the same slot as the AIDL session id.
        mHandler.obtainMessage(DmtpClient.MSG_RECEIVE_MESSAGE, id, 0, new DmtpMessageWrap(channelMessage))
                .sendToTarget();
    }

    @Override
    public void sentToNetwork(ArrayList<Byte> data) {
        // Logs only the size of the sent data.
        Log.d(TAG, "sentToNetwork:" + data.size() + " client " + mClient.getClientId());
    }
}

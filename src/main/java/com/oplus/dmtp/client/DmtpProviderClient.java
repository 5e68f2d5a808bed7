/*
 * Keeps one DMTP session for the url's topic and business and tracks whether it can be used. The
 * constructor registers mCallback with the shared DmtpClient and opens the session when the
 * service is already up. Service changes open or clear the session id, and the peer's topic list
 * or its death sets mPeerHasTopic, all under the instance lock. Each of these paths ends in
 * updateAvailable, which reports only real changes. Sends and responses go out through the
 * callback's current session id.
 */
package com.oplus.dmtp.client;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One session to the peer's same topic and business. The session is available while the comm
 * center is bound, the session is open and the peer reports the same topic and business (the
 * remote topic-business payload is the "topic:business" entries, one a line); the peer-died
 * marker or service loss makes it unavailable. Requests to that session reach onReceive.
 */
public class DmtpProviderClient {
    private static final String TAG = "DmtpProviderClient";
    private final DmtpUrl mUrl;
    private final DmtpClient mClient = DmtpClient.getDefault();
    private boolean mPeerHasTopic;
    private volatile boolean mSessionAvailable;

    private final DmtpClientCallback mCallback = new DmtpClientCallback() {
        @Override
        public void onMessage(int sessionId, DmtpMessageWrap message) {
            onReceive(message);
        }

        @Override
        public void onServiceAvailableChanged(boolean available) {
            onServiceChanged(available);
        }

        @Override
        public void onRemoteTopicBusinessChanged(byte[] topicBusiness) {
            synchronized (DmtpProviderClient.this) {
                // Matches whole lines exactly. For example, payload "a:b\nc:d" with topic c and
                // business d gives true, while "c:d " or "c:d\r" does not.
                mPeerHasTopic = Arrays.asList(new String(topicBusiness, StandardCharsets.UTF_8).split("\n"))
                        .contains(mUrl.getTopic() + ":" + mUrl.getBusiness());
                updateAvailable();
            }
        }

        @Override
        public void onPeerCommCenterServiceDied() {
            synchronized (DmtpProviderClient.this) {
                mPeerHasTopic = false;
                updateAvailable();
            }
        }
    };

    public DmtpProviderClient(DmtpUrl url) {
        mUrl = url;
        mCallback.mCallbackType = 2;
        mClient.addCallback(mCallback);
        // Opens the session right away when the service is already available, instead of waiting
        // for a later change.
        if (mClient.isServiceAvailable()) {
            onServiceChanged(true);
        }
    }

    private synchronized void onServiceChanged(boolean available) {
        // A session id at or below zero means no session. A positive id is kept, so a repeated
        // available=true opens no second session.
        if (available && mCallback.mSessionId <= 0) {
            mCallback.mSessionId = mClient.openSession(1, mUrl.getTopic(), mUrl.getBusiness(), !mUrl.isUniversal());
            Log.d(TAG, "openSession " + mUrl + " -> " + mCallback.mSessionId);
        } else if (!available) {
            // The id -1 lets the next available=true open a fresh session. The peer flag is
            // cleared too, because it belonged to the lost connection.
            mCallback.mSessionId = -1;
            mPeerHasTopic = false;
        }
        updateAvailable();
    }

    private void updateAvailable() {
        // Both conditions are needed. Session id 5 with a peer lacking the topic gives false.
        boolean available = mCallback.mSessionId > 0 && mPeerHasTopic;
        // onSessionAvailable stores the new value itself, so an override that skips super leaves
        // mSessionAvailable unchanged and this comparison keeps firing.
        if (available != mSessionAvailable) {
            onSessionAvailable(available);
        }
    }

    public void onReceive(DmtpMessageWrap message) {
        Log.d(TAG, "onReceive " + message);
    }

    public void onSessionAvailable(boolean available) {
        mSessionAvailable = available;
        Log.d(TAG, "onSessionAvailable " + mUrl + " " + available);
    }

    public boolean isSessionAvailable() {
        return mSessionAvailable;
    }

    public void sendRequestToPeer(int type, byte[] body, DmtpResponseCallback callback) {
        DmtpRequest request = new DmtpRequest.Builder().setUrl(mUrl).setMsgId(type).setBody(body)
                .setRely(callback != null).build();
        mClient.sendRequestBySession(mCallback.getSessionId(), request, callback, 0);
    }

    public int sendResponse(DmtpMessageWrap request, byte[] body) {
        // Copies serialNum and then local from the request, tying this reply to that request.
        DmtpMessageWrap response = new DmtpMessageWrap(3, request.serialNum, body);
        response.local = request.local;
        return mClient.response(mCallback.getSessionId(), response, 0);
    }
}

/*
 * Process-wide hub for one DMTP provider session: a lazily created singleton holds the session
 * client, the handler its callbacks are posted to, and a set of listeners. DmtpSessionClient
 * receives incoming messages and session-state changes from the DMTP library and reposts each one
 * onto handler, so that work runs on the handler's thread rather than the library's callback
 * thread. sendRequest passes requests straight to the same client, so the client must be set
 * before any send.
 */
package com.oplus.nas.data.virtualdata.comm;

import android.os.Handler;

import com.oplus.dmtp.client.DmtpMessageWrap;
import com.oplus.dmtp.client.DmtpProviderClient;
import com.oplus.dmtp.client.DmtpResponseCallback;
import com.oplus.dmtp.client.DmtpUrl;

import java.util.HashSet;

import tasks.DataInitTask;

public final class DmtpClientManager {
    public static DmtpClientManager instance;
    public Handler handler;
    /**
     * Stays null until assigned; registerListener treats null as an unavailable session.
     */
    public DmtpSessionClient dmtpClient;
    /**
     * Guarded by synchronizing on the set itself; it is a HashSet, so registering the same
     * listener twice keeps one entry.
     */
    public final HashSet<DmtpMessageListener> listeners = new HashSet<>();

    public interface DmtpMessageListener {
        default void onSessionAvailable(boolean available) {
        }

        default void onReceive(DmtpMessageWrap dmtpMsg) {
        }
    }

    public static DmtpClientManager getInstance() {
        synchronized (DmtpClientManager.class) {
            if (instance == null) {
                instance = new DmtpClientManager();
            }
            return instance;
        }
    }

    public final void registerListener(DmtpMessageListener listener) {
        VirtualDataUtils.logDebug("DmtpClientUtils", "registerClientMsg " + listener);
        synchronized (this.listeners) {
            this.listeners.add(listener);
            DmtpSessionClient dmtpClient = this.dmtpClient;
            // Checked inside the lock so a listener that registers after the session came up still
            // gets onSessionAvailable(true) once; if the session is not up, the listener waits for
            // a later callback.
            boolean sessionAvailable = dmtpClient != null && dmtpClient.isSessionAvailable();
            if (sessionAvailable) {
                listener.onSessionAvailable(true);
            }
        }
    }

    public final void sendRequest(int type, byte[] data, DmtpResponseCallback callback) {
        this.dmtpClient.sendRequestToPeer(type, data, callback);
    }

    public final class DmtpSessionClient extends DmtpProviderClient {
        public final DmtpClientManager owner = DmtpClientManager.this;

        public DmtpSessionClient(DmtpUrl dmtpUrl) {
            super(dmtpUrl);
        }

        @Override // com.oplus.dmtp.client.DmtpProviderClient
        public final void onReceive(DmtpMessageWrap dmtpMsg) {
            super.onReceive(dmtpMsg);
            VirtualDataUtils.logDebug("DmtpClientUtils", "onReceive " + dmtpMsg);
            DmtpClientManager.this.handler.post(new DataInitTask(this, dmtpMsg, 4));
        }

        @Override // com.oplus.dmtp.client.DmtpProviderClient
        public final void onSessionAvailable(boolean available) {
            super.onSessionAvailable(available);
            VirtualDataUtils.logDebug("DmtpClientUtils", "onSessionAvailable " + available);
            DmtpClientManager.this.handler.post(new MainThreadTask(this, available, 2));
        }
    }
}

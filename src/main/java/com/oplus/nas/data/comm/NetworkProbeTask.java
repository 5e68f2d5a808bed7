/*
 * Times one HTTP request to a URL over a given Network and reports the result to a handler unless
 * the request was cancelled. It runs on TcpHandshakeDelayMeasurer's executor. When finished, it
 * removes its request id from owner.delayTasks and sends a message with what set to messageWhat,
 * arg1 to the request id, arg2 to the response code and obj to the elapsed milliseconds as a Long.
 * When the shared DelayTask is flagged cancelled, nothing is sent.
 */
package com.oplus.nas.data.comm;

import android.net.Network;
import android.os.Handler;
import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.net.URL;

public final class NetworkProbeTask implements Runnable {
    public final TcpHandshakeDelayMeasurer owner;
    public final String url;
    public final Network network;
    public final TcpHandshakeDelayMeasurer.DelayTask delayTask;
    public final int requestId;
    public final Handler handler;
    public final int messageWhat;

    public final void run() {
        NetworkUtils.logErrorWithTag("DataNwCheck", "probe network, start = " + url + "," + network);
        long startTime = SystemClock.elapsedRealtime();
        boolean connected = false;
        int responseCode = 0;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) network.openConnection(new URL(url));
            // Each phase is capped at 3 seconds, so an unresponsive server ends the probe with an
            // exception.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            // With redirects off, a 3xx reply is reported as its own code instead of being
            // followed.
            connection.setInstanceFollowRedirects(false);
            // Asks for the connection to be closed after the reply, so it is not kept for reuse.
            connection.setRequestProperty("Connection", "close");
            // getResponseCode connects and sends the request itself; if it throws, responseCode
            // stays 0 and connected stays false.
            responseCode = connection.getResponseCode();
            connection.connect();
            connected = true;
            NetworkUtils.logDebugWithTag("DataNwCheck", "ipconnection.connect over!");
        } catch (Exception e) {
            NetworkUtils.logErrorWithTag("DataNwCheck", "probe network, Exception ");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        NetworkUtils.logDebugWithTag("DataNwCheck", "probe network end !");
        if (delayTask.cancelled) {
            NetworkUtils.logWarnWithTag("DataNwCheck", "getTcpHandshakeDelay requestid  " + requestId + " stoped!");
        } else {
            // Example: a probe that fails after 1200 ms reports 4200 ms, while one that succeeds
            // after 150 ms reports 150 ms.
            long delay = SystemClock.elapsedRealtime() - startTime;
            // a probe that did not connect is charged the connect timeout on top
            if (!connected) {
                delay += 3000L;
            }
            synchronized (owner.delayTasks) {
                // Taken under the same lock cancelDelayTask uses, so a cancel cannot interleave
                // with this removal.
                owner.delayTasks.remove(Integer.valueOf(requestId));
            }
            handler.obtainMessage(messageWhat, requestId, responseCode, Long.valueOf(delay)).sendToTarget();
        }
    }
    /**
     * The fifth argument, defHandshakeTime, becomes requestId, and arg becomes the message what.
     */
    public NetworkProbeTask(TcpHandshakeDelayMeasurer tcpHandshakeDelayMeasurer, String netUrl, Network network, TcpHandshakeDelayMeasurer.DelayTask delayTask, int defHandshakeTime, Handler targetHandler, int arg) {
        this.owner = tcpHandshakeDelayMeasurer;
        this.url = netUrl;
        this.network = network;
        this.delayTask = delayTask;
        this.requestId = defHandshakeTime;
        this.handler = targetHandler;
        this.messageWhat = arg;
    }
}

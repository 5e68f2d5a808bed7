/*
 * Starts asynchronous probes that time an HTTP request over a given Network and returns an id for
 * each. getTcpHandshakeDelay allocates a positive id, records a DelayTask under it and schedules a
 * NetworkProbeTask on a shared two-thread pool; the probe later posts the delay to the caller's
 * handler with the id as arg1. cancelDelayTask only flags the task, so the probe still runs but
 * drops its result instead of posting it.
 */
package com.oplus.nas.data.comm;

import android.net.Network;
import android.os.Handler;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final public class TcpHandshakeDelayMeasurer {
    public static TcpHandshakeDelayMeasurer instance = null;

    public static final class DelayTask {
        /**
         * Once set by cancelDelayTask, the probe skips sending its result.
         */
        public boolean cancelled;

        public DelayTask() {
            this.cancelled = false;  // default false
        }
    }

    /**
     * Two threads, so at most two probes run at once and the rest wait in the queue.
     */
    public static ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(2);

    /**
     * Ids start at 1; requestCounter is only changed under counterLock.
     */
    public int requestCounter = 0;
    public final Object counterLock = new Object();

    public final HashMap<Integer, DelayTask> delayTasks = new HashMap<>();

    public static TcpHandshakeDelayMeasurer getInstance()
    {
        synchronized (TcpHandshakeDelayMeasurer.class) {
            if (instance == null) {
                instance = new TcpHandshakeDelayMeasurer();
            }
            return instance;
        }
    }

    /**
     * Unknown or already finished ids are ignored, since a probe removes its entry when it
     * reports.
     */
    public final void cancelDelayTask(int requestId) {
        synchronized (delayTasks) {
            DelayTask task = delayTasks.get(requestId);
            if (task != null) {
                task.cancelled = true;
                NetworkUtils.logDebugWithTag("DataNwCheck", "cancleDelayTask " + requestId);
            }
        }
    }

    public final int getTcpHandshakeDelay(final Network network, final Handler handler, final int arg, final String netUrl) {
        NetworkUtils.logDebugWithTag("DataNwCheck", "getTcpHandshakeDelay start");

        // A null or empty URL schedules nothing and returns -1, which a valid id never equals.
        if (netUrl != null && !TextUtils.isEmpty(netUrl)) {
            int rid;
            synchronized (counterLock) {
                requestCounter++;
                // Wrap-around: Integer.MAX_VALUE plus 1 overflows to -2147483648, which is reset
                // to 1, so ids stay positive.
                if (requestCounter < 0) {
                    requestCounter = 1;
                }
                rid = requestCounter;
            }

            final DelayTask task = new DelayTask();
            // Registered before scheduling, so a cancel issued right after this method returns
            // finds the task.
            synchronized (delayTasks) {
                delayTasks.put(rid, task);
            }

            // A zero delay runs the probe as soon as a pool thread is free.
            EXECUTOR.schedule(new NetworkProbeTask(this, netUrl, network, task, rid, handler, arg),
                0, TimeUnit.SECONDS);
            return rid;
        } else {
            NetworkUtils.logErrorWithTag("DataNwCheck", "netUrl is null");
            return -1;
        }
    }
}

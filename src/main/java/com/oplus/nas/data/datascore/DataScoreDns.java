/*
 * Watches system DNS events through an OplusNetworkSysManager callback that the constructor
 * registers, and does two separate things with each event. First, it publishes lookups slower than
 * one second into two Settings.System entries, one for the latency and one for the uid. These
 * writes are rate-limited by the last publish time, and both entries are set back to 0 once a fast
 * lookup follows a published slow one. Second, for events of type 1 slower than
 * config.validDnsLatency, it wraps the data in a DnsEvent and posts a DispatchTask to a handler on
 * the looper given at construction. A counter guarded by lock limits how many such tasks are
 * posted.
 */
package com.oplus.nas.data.datascore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.oplus.nas.data.comm.NetworkUtils;
import com.oplus.network.OplusNetworkSysManager;
import util.EffectUtils;

import java.util.ArrayList;

/**
 * The type Data score dns.
 */
public final class DataScoreDns {
    public Context context = null;
    public Handler handler = null;
    public ArrayList<IDnsEventListener> listeners = new ArrayList<IDnsEventListener>();
    public DataScoreConfig config = null;
    /**
     * Monitor for dnsProcessCount; the callback checks the counter, increments it and posts the
     * task inside one synchronized block on it.
     */
    public final Object lock = new Object();
    /**
     * Count of DNS tasks posted by the callback; once it is above 60, new events are logged and
     * dropped instead of posted.
     */
    public int dnsProcessCount = 0;
    /**
     * Uid of the slow lookup last written to settings; -1 here together with -1 in lastLatencyMs
     * means no report is published, and that is what keeps the reset branch from running.
     */
    public int latencyUid = -1;
    public int lastLatencyMs = -1;
    /**
     * Set at construction, so for the first second after construction no event can publish or
     * reset the settings.
     */
    public long lastNotifyTime = SystemClock.elapsedRealtime();

    /**
     * The type Dns event.
     */
    public class DnsEvent {
        /**
         * The Netd id.
         */
        public int netdId;
        /**
         * The Event type.
         */
        public int eventType;
        /**
         * The Return code.
         */
        public int returnCode;
        /**
         * The Latency ms.
         */
        public int latencyMs;
        /**
         * The Hostname.
         */
        public String hostname;
        /**
         * The Ip address.
         */
        public String[] ipAddress;
        /**
         * The Ip address count.
         */
        public int ipAddressCount;
        /**
         * The Uid.
         */
        public int uid;

        /**
         * Instantiates a new Dns event.
         *
         * @param netdId         the netd id
         * @param eventType      the event type
         * @param returnCode     the return code
         * @param latencyMs      the latency ms
         * @param hostname       the hostname
         * @param ipAddress      the ip address
         * @param ipAddressCount the ip address count
         * @param uid            the uid
         */
        public DnsEvent(int netdId, int eventType, int returnCode,
                        int latencyMs, String hostname, String[] ipAddress,
                        int ipAddressCount, int uid) {
            // Fields take the arguments as given; the ipAddress array reference is kept, not
            // copied, so the event shares that array with the callback's caller.
            this.netdId = netdId;
            this.eventType = eventType;
            this.returnCode = returnCode;
            this.latencyMs = latencyMs;
            this.hostname = hostname;
            this.ipAddress = ipAddress;
            this.ipAddressCount = ipAddressCount;
            this.uid = uid;
        }
    }

    /**
     * The interface Dns event listener.
     */
    public interface IDnsEventListener {
        /**
         * On dns event.
         *
         * @param dnsEvent the dns event
         */
        void onDnsEvent(DnsEvent dnsEvent);
    }

    /**
     * Registered by the constructor; if that registration throws, this callback never receives
     * events.
     */
    private final OplusNetworkSysManager.IOplusNetworkEventCb mCb =
            new OplusNetworkSysManager.IOplusNetworkEventCb() {
                @Override
                public void onDnsEvent(int netdId, int eventType, int returnCode,
                                       int latencyMs, String hostname, String[] ipAddress,
                                       int ipAddressCount, int uid) {
                    // Nothing is published or reset until 1000 ms after the last publish or reset,
                    // and between 1000 and 2000 ms an event with the same uid and latency as the
                    // last report is also skipped. Example: after a publish at time 10000 for uid
                    // 10123 at 1500 ms, an identical event at 11200 is skipped, while one at 12100
                    // passes.
                    long current = SystemClock.elapsedRealtime();
                    long interval = current - lastNotifyTime;
                    boolean needNotify = interval >= 1000L;
                    if (needNotify && (interval < 2000L)) {
                        if (latencyUid == uid && lastLatencyMs == latencyMs) {
                            needNotify = false;
                        }
                    }
                    if (needNotify) {
                        if (latencyMs > 1000) {
                            // The uid is turned into a package name so that apps, or hosts, whose
                            // name contains "google" are left out; that branch leaves the stored
                            // uid, latency and time unchanged, so the next slow event is checked
                            // against the old report.
                            String packageName = context.getPackageManager().getNameForUid(uid);
                            if ((packageName != null && packageName.contains("google"))
                                    || (hostname != null && hostname.contains("google"))) {
                                // 放过所有包名或者域名包含 google的 app
                                NetworkUtils.logDebugWithTag(
                                        "DataScoreDns", "ignore google app and host");
                            } else {
                                NetworkUtils.logDebugWithTag(
                                        "DataScoreDns", "notify latency more than 1000ms");
                                // The latency is written before the uid, and the fields set below
                                // record this report so that the rate limit and the reset branch
                                // compare against it.
                                Settings.System.putInt(
                                        context.getContentResolver(),
                                        "dns_latency_over_one_sec", latencyMs);
                                Settings.System.putInt(
                                        context.getContentResolver(),
                                        "dns_latency_over_one_sec_uid", uid);
                                latencyUid = uid;
                                lastLatencyMs = latencyMs;
                                lastNotifyTime = current;
                            }
                        } else if (latencyUid != -1 && lastLatencyMs != -1) {
                            // Reached only for a lookup of 1000 ms or less while a report is
                            // published: both settings go to 0 and the fields to -1, and the timer
                            // restarts, so a slow event within the next second is not published.
                            NetworkUtils.logDebugWithTag(
                                    "DataScoreDns", "reset dns_latency_over_one_sec");
                            Settings.System.putInt(
                                    context.getContentResolver(), "dns_latency_over_one_sec", 0);
                            Settings.System.putInt(
                                    context.getContentResolver(), "dns_latency_over_one_sec_uid",
                                    0);
                            latencyUid = -1;
                            lastLatencyMs = -1;
                            lastNotifyTime = current;
                        }
                    }
                    NetworkUtils.logDebugWithTag("DataScoreDns", "onDnsEvent netId:" + netdId
                            + ",eventType=" + eventType + ",returnCode=" + returnCode
                            + ",latencyMs=" + latencyMs + ",hostname=" + hostname + ",uid="
                                    + uid);
                    // A successful lookup reporting more than 100000 ms is dropped before
                    // dispatch, though the settings step above has already handled it.
                    if ((returnCode == 0) && (latencyMs > 100000)) {
                        return;
                    }
                    // Only type-1 events slower than config.validDnsLatency become DnsEvent
                    // objects; any other event stops here after logging.
                    if (eventType == 1) {
                        if (latencyMs > config.validDnsLatency) {
                            DnsEvent event = new DnsEvent(netdId, eventType, returnCode, latencyMs,
                                    hostname, ipAddress, ipAddressCount, uid);
                            synchronized (lock) {
                                // The limit check and the increment share the lock, so two
                                // concurrent callbacks cannot both pass at the limit; a count of
                                // 61 or more drops the event.
                                if (dnsProcessCount > 60) {
                                    NetworkUtils.logErrorWithTag("DataScoreDns",
                                            "max mDnsProcessCount");
                                    return;
                                }
                                dnsProcessCount++;
                                // The task carries this instance, the event and the code 2, and
                                // runs later on the handler's looper.
                                handler.post(new DispatchTask(DataScoreDns.this, event, 2));
                            }
                        }
                    }
                }
            };

    /**
     * Instantiates a new Data score dns.
     *
     * @param context the context
     * @param cfg     the cfg
     * @param looper  the looper
     */
    public DataScoreDns(Context context, DataScoreConfig cfg, Looper looper) {
        this.context = context;
        // The handler is bound to the looper passed in, so every task posted by the callback runs
        // on that looper's thread.
        handler = new Handler(looper);
        this.config = cfg;
        try {
            // A failure here is only logged; the object is still built, but it gets no DNS events.
            OplusNetworkSysManager.getInstance().registerNetworkEventCb(this.mCb);
        } catch (Exception e) {
            NetworkUtils.logErrorWithTag("DataScoreDns",
                    EffectUtils.newBuilderWith("dns init failed!")
                            .append(e.getMessage()).toString());
        }
    }
}

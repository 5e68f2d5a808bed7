/*
 * Keeps a quality score for one network, built from TCP KPI samples, DNS lookup events and
 * cellular signal and NR BLER readings, and reports score changes to a shared listener list. The
 * constructor builds the states and registers the DNS, KPI and broadcast listeners; setupStates
 * must then be called to build the state tree and start the machine in activeState. KPI samples
 * are copied into fields and posted as EVENT_NETWORK_KPI_CHANGE, so ActiveState runs
 * calculateScore and then notifyScoreChange on the machine's thread. Subclasses plug in through
 * the public on...Enter/Exit/Message hooks, and release undoes every registration before quitting.
 */
package com.oplus.nas.data.datascore.scenarios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthNr;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.widget.Toast;

import com.android.internal.util.RingBuffer;
import com.android.internal.util.State;
import com.android.internal.util.StateMachine;
import com.oplus.nas.data.comm.AppForegroundMonitor;
import com.oplus.nas.data.comm.DataNetworkManager;
import com.oplus.nas.data.comm.TcpHandshakeDelayMeasurer;
import com.oplus.nas.data.datascore.DataScoreConfig;
import com.oplus.nas.data.datascore.DataScoreDns;
import com.oplus.nas.data.datascore.DataScoreMessenger;
import com.oplus.nas.data.datascore.DataScoreNetlink;
import com.oplus.nas.data.datascore.DataScoreRecorder;
import com.oplus.network.IOplusNetScoreChange;
import com.oplus.network.OplusNetworkKPI;
import com.oplus.telephony.RadioManager;
import util.EffectUtils;

import java.util.ArrayList;
import java.util.List;

/** @noinspection All */
public abstract class NetworkScoreStateMachine extends StateMachine {
    /**
     * Used to register the broadcast receiver, look up the telephony service and show toasts.
     */
    protected Context context;

    protected Network network;
    /**
     * Copied from the network in the constructor; DNS events with any other netd id are ignored.
     */
    protected int netId;
    /**
     * Interface index for netId, read once in the constructor; KPI samples whose link_index
     * differs are dropped by KpiListener.
     */
    protected int linkIndex;
    /**
     * Holds the uid constructor argument, which is used to look up a package name when stats are
     * recorded.
     */
    protected int slotIndex;
    protected DataNetworkManager networkManager;
    /**
     * Asked by ActiveState for a TCP handshake delay, whose reply arrives as
     * EVENT_SCENARIO_INIT_CHECK_RESULT.
     */
    protected TcpHandshakeDelayMeasurer messageScheduler;
    protected DataScoreConfig config;
    protected DataScoreDns dnsMonitor;
    protected DataScoreMessenger kpiProvider;
    /**
     * Decides which DNS events count (foreground uids only) and supplies the package name passed
     * to the recorder.
     */
    protected AppForegroundMonitor uidFilter;
    protected DataScoreRecorder scoreRecorder;
    /**
     * List supplied by the caller and iterated under its own lock in notifyScoreChange, so other
     * users of the list should lock it too.
     */
    private ArrayList<IOplusNetScoreChange> scoreListeners;

    protected TelephonyManager telephonyManager;
    /**
     * Stays false until NrBlerState sees EVENT_REGISTER_SIGNAL_DONE; before that, signal callbacks
     * still update rsrp, rsrq and sinr but post no message.
     */
    protected boolean signalCallbackReady = false;

    /* state machine states */
    protected InactiveState inactiveState;
    /**
     * All three of these are children of nrBlerState, so a message a child does not handle goes up
     * to nrBlerState.
     */
    protected ActiveState activeState;
    protected DefaultState defaultState;
    protected NrBlerState nrBlerState;

    /**
     * Last accepted score, starting at 77777; calculateScore returns it unchanged in its
     * pass-through branches, and ActiveState tests for 77777 together with the low package
     * scenario.
     */
    protected int score = 77777;
    /**
     * Counts consecutive low-traffic samples that look good, so a score is produced only on the
     * second one in a row.
     */
    private int lowPackageCount = 0;

    //uplink and downlink kpi
    protected int uplinkRtt = -1;
    /**
     * All KPI fields hold -1 until the first matching sample arrives; the two retransmission rates
     * are then always kept within 0..100.
     */
    protected int uplinkPackets = -1;
    protected int uplinkRetransPackets = -1;
    protected int uplinkRetransRate = -1;
    protected int downlinkRtt = -1;
    protected int downlinkPackets = -1;
    protected int downlinkRetransPackets = -1;
    protected int downlinkRetransRate = -1;
    private int downlinkRate = -1;
    protected OplusNetworkKPI lastKpi = null;

    // dns
    protected int dnsScore = 0;
    /**
     * Raised by each foreground lookup slower than 5000 ms and lowered by each faster one.
     */
    private int dnsTimeoutCount = 0;
    /**
     * Keeps the latencies of the last HISTORY_SIZE (5) foreground lookups that did not time out.
     */
    private RingBuffer<Integer> latencyHistory;

    // signal
    protected int rsrp = -1;
    /**
     * Signal values stay -1 until a reading is not CellInfo.UNAVAILABLE, and then keep the last
     * available reading.
     */
    protected int rsrq = -1;
    protected int sinr = -1;
    /**
     * BLER readings are added to blerHistory only while this is above 1; the value also goes to
     * the recorder.
     */
    private float blerThreshold = -1;
    /**
     * Last NR BLER as a fraction: the raw keyInt divided by 10000.
     */
    protected double bler = -1;
    /**
     * Holds at most the last three nonzero BLER readings and is cleared whenever a reading of zero
     * arrives.
     */
    protected RingBuffer<Double> blerHistory = new RingBuffer(Double.class, 3);


    /**
     * Time of the last large or threshold-crossing change that was let through, used for the 1000
     * ms gap in notifyScoreChange.
     */
    private long lastNotifyTime;
    /**
     * Last toast shown, kept so it can be cancelled before the next one appears.
     */
    private Toast toast = null;

    /**
     * The machine name is name-netId-uid, so name "Score" with netId 100 and uid 10123 gives
     * "Score-100-10123". The signal callback is not registered here; it is registered only when
     * the default data subscription broadcast arrives for a cellular network. Callers must call
     * setupStates afterwards and release when done.
     */
    public NetworkScoreStateMachine(Context ctx, String name, int uid, Network n,
                                    DataNetworkManager networkManager,
                                    TcpHandshakeDelayMeasurer reqScheduler,
                                    DataScoreConfig config,
                                    DataScoreDns dnsResponseMonitor,
                                    DataScoreMessenger kpiProvider,
                                    AppForegroundMonitor afmHelper,
                                    DataScoreRecorder recorder,
                                    ArrayList listeners) {
        super(name + "-" + n.netId + "-" + uid);

        // The states are created before any listener is registered, so a callback that arrives
        // early still finds every state object in place.
        latencyHistory = new RingBuffer<>(Integer.class, HISTORY_SIZE);
        nrBlerState = new NrBlerState();
        inactiveState = new InactiveState();
        activeState = new ActiveState();
        defaultState = new DefaultState();

        scoreRecorder = recorder;
        uidFilter = afmHelper;
        this.context = ctx;
        this.slotIndex = uid;
        this.network = n;
        this.netId = n.netId;
        lastNotifyTime = 0;
        this.networkManager = networkManager;

        this.linkIndex = networkManager.getInterfaceIndex(this.netId);
        networkManager.getInterfaceName(this.netId);
        messageScheduler = reqScheduler;
        this.config = config;
        this.dnsMonitor = dnsResponseMonitor;
        // dnsListener belongs to this instance, so the check keeps the same object from being
        // added twice to the monitor's list.
        if (!this.dnsMonitor.listeners.contains(dnsListener)) {
            this.dnsMonitor.listeners.add(dnsListener);
        }

        this.kpiProvider = kpiProvider;
        this.kpiProvider.registerUpdate(kpiListener);
        lastKpi = new OplusNetworkKPI();
        this.scoreListeners = listeners;

        // listen for default data subscription changes
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction("android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED");
        // Passing the machine's handler makes onReceive run on the same thread that processes
        // state messages, so it shares fields with them without extra locking.
        this.context.registerReceiver(cellularReceiver, ifilter, null, getHandler());
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

    }

    /**
     * nrBlerState is the root and the other three states are its children, with activeState as the
     * starting state. StateMachine does not allow states to be added after start, so this must run
     * exactly once. This class makes no transitions, so the machine stays in activeState unless a
     * subclass calls transitionTo.
     */
    public void setupStates() {
        logd("initState");
        addState(nrBlerState);
        addState(inactiveState, nrBlerState);
        addState(activeState, nrBlerState);
        addState(defaultState, nrBlerState);
        setInitialState(activeState);
        start();
    }

    /** @hide */
    public void onBundleEvent(int what, Bundle bundle){}

    /**
     * NrBlerState calls these hooks. Whatever onNrBlerMessage returns becomes NrBlerState's
     * result, and that result decides whether the root reports a message as handled.
     */
    public void onNrBlerEnter(){}
    public void onNrBlerExit(){}
    public boolean onNrBlerMessage(Message message) { return false;}

    /**
     * onActiveMessage gets only the message codes that ActiveState's switch does not list.
     */
    public void onActiveEnter(){}
    public void onActiveExit(){}
    public boolean onActiveMessage(Message message) { return false;}

    public void onDefaultEnter(){}
    public void onDefaultExit(){}
    public boolean onDefaultMessage(Message message) { return false;}

    private void logMessage(String text) {
        logd(text);
    }

    /**
     * Returns false when the network has no capabilities, for example once it has gone away.
     */
    public final boolean isCellularNetwork() {
        NetworkCapabilities nc = networkManager.getNetworkCapabilities(this.network);
        boolean isCellular = nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        if (isCellular) {
            logd("current network is cellular");
            return true;
        }
        return false;
    }

    /**
     * When the default data subscription changes and this network is cellular, it moves the signal
     * callback to the new subscription's TelephonyManager. The callback is unregistered first so
     * it is never registered twice, and the handler's post is used as the executor so callbacks
     * run on the machine thread.
     */
    private class CellularReceiver extends BroadcastReceiver {
        public void onReceive(Context paramContext, Intent intent) {
            String action = intent.getAction();
            logd("onReceive " + action);
            switch (action) {
                case "android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED":
                    if (isCellularNetwork()) {
                        int slotId = SubscriptionManager.getDefaultDataSubscriptionId();
                        if (telephonyManager != null) {
                            telephonyManager.unregisterTelephonyCallback(signalStrengthCallback);
                            TelephonyManager subscriptionManager = telephonyManager.createForSubscriptionId(slotId);
                            subscriptionManager.registerTelephonyCallback(getHandler()::post, signalStrengthCallback);
                            // NrBlerState turns this into signalCallbackReady, so signal changes
                            // are posted to the machine only after a registration has been made.
                            sendMessage(EVENT_REGISTER_SIGNAL_DONE);
                        }
                    } else {
                        logd("current network is not cellurlar, not register signal callback");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private CellularReceiver cellularReceiver = new CellularReceiver();

    /**
     * Reads the first NR cell entry and falls back to LTE RSRP, RSRQ and RSSNR when there is none.
     * A value equal to CellInfo.UNAVAILABLE leaves the previous reading in place, so one missing
     * metric does not erase it.
     */
    private class SignalStrengthCallback extends TelephonyCallback implements TelephonyCallback.SignalStrengthsListener {

        public void onSignalStrengthsChanged(SignalStrength signalStrength) {

            int ssRsrp = 0;
            int ssRsrq = 0;
            int ssSinr = 0;
            List<CellSignalStrengthNr> signalList =
                    signalStrength.getCellSignalStrengths(CellSignalStrengthNr.class);
            if (signalList == null || signalList.isEmpty()) {
                ssRsrp = signalStrength.getLteRsrp();
                ssRsrq = signalStrength.getLteRsrq();
                ssSinr = signalStrength.getLteRssnr();
            } else {
                CellSignalStrengthNr nr = signalList.get(0);
                ssRsrp = nr.getSsRsrp();
                ssRsrq = nr.getSsRsrq();
                ssSinr = nr.getSsSinr();
            }
            if (ssRsrp != CellInfo.UNAVAILABLE) {
                rsrp = ssRsrp;
            }
            if (ssRsrq != CellInfo.UNAVAILABLE) {
                rsrq = ssRsrq;
            }
            if (ssSinr != CellInfo.UNAVAILABLE) {
                sinr = ssSinr;
            }

            logMessage("rsrp:" + rsrp + " rsrq:" + rsrq + " snr:" + sinr);
            if (signalCallbackReady) {
                sendMessage(NetworkScoreStateMachine.EVENT_SIGNAL_STRENGTH_CHANGED);
            }
        }
    }

    private SignalStrengthCallback signalStrengthCallback = new SignalStrengthCallback();

    /**
     * Logs and returns false for every message, so everything goes on to nrBlerState.
     */
    class InactiveState extends State {

        public void enter() {
            logd("InactiveState enter");
        }

        public void exit() {
            logd("InactiveState exit");
        }

        public boolean processMessage(Message msg) {
            logd("InactiveState processMessage not handle " + msg.what);
            return false;
        }
    }

    /**
     * Root state. It sets the signal-ready flag, runs the periodic BLER query and stores BLER
     * results, and then always hands the message to onNrBlerMessage, even after handling it
     * itself.
     */
    class NrBlerState extends State {

        public void enter() {
            onNrBlerEnter();
        }

        public void exit() {
            onNrBlerExit();
        }

        public boolean processMessage(Message msg) {
            switch(msg.what) {
                case EVENT_REGISTER_SIGNAL_DONE:
                    signalCallbackReady = true;
                    break;
                case EVENT_GET_NR_BLER:
                    logd("EVENT_GET_NR_BLER");
                    // The reply comes back later as EVENT_GET_NR_BLER_DONE, with the result and
                    // value in its data bundle.
                    RadioManager.getInstance().getNr5gBler(obtainMessage(EVENT_GET_NR_BLER_DONE));
                    // Each query schedules the next one, so a single EVENT_GET_NR_BLER starts a
                    // poll every QUERY_SIGNAL_PERIOD (2000 ms) that runs until the machine quits.
                    sendMessageDelayed(EVENT_GET_NR_BLER, QUERY_SIGNAL_PERIOD);
                    break;
                case EVENT_GET_NR_BLER_DONE: {
                    logd("EVENT_GET_NR_BLER_DONE");
                    Bundle b = msg.getData();
                    if (b == null) {
                        logd("bundle=null!");
                        break;
                    }
                    // Only result 0 is taken as a success; any other result leaves bler and the
                    // history unchanged.
                    int result = b.getInt("result");
                    if (result == 0) {
                        int value = b.getInt("keyInt");
                        logMessage("EVENT_GET_NR_BLER_DONE bler " + value);
                        // For example, keyInt 250 becomes a bler of 0.025.
                        bler = (double)value / 10000;
                        if (bler == 0) {
                            blerHistory.clear();
                        } else if (blerThreshold > 1) {
                            blerHistory.append(Double.valueOf(bler));
                        }
                    } else {
                        logd("EVENT_GET_NR_BLER_DONE not ok");
                    }
                    break;
                }
                default:
                    break;
            }
            return onNrBlerMessage(msg);
        }
    }

    /**
     * Handles KPI changes and DNS and handshake check results. KPI and DNS check results return
     * HANDLED. The small-package DNS and init results return NOT_HANDLED, so nrBlerState and its
     * hook also see them.
     */
    class ActiveState extends State {

        public void enter() {
            onActiveEnter();
        }

        public void exit() {
            onActiveExit();
        }

        public boolean processMessage(Message msg) {
            logd("ActiveState process message " + msg.what);
            switch (msg.what) {
                case EVENT_NETWORK_KPI_CHANGE:
                    log("ActiveState EVENT_NETWORK_KPI_CHANGE");
                    Pair<Integer, String> ret = calculateScore();
                    // This local shadows the score field, which still holds the previous accepted
                    // score until notifyScoreChange updates it.
                    int score = ret.first;
                    String scenarios = ret.second;
                    log("ActiveState EVENT_NETWORK_KPI_CHANGE score " + score + " scenarios" + scenarios);
                    // A low-traffic sample passes through the stored score, so while that score is
                    // still 77777 a handshake check to the configured URL is requested instead of
                    // a notification. A result of -1, the first good low-traffic sample, is not
                    // reported.
                    if (score == 77777 && "low package".equals(scenarios)) {
                        messageScheduler.getTcpHandshakeDelay(network, getHandler(), EVENT_SCENARIO_INIT_CHECK_RESULT, config.getNetCheckUrl());
                    } else if (score != -1) {
                        notifyScoreChange(score, scenarios);
                    }

                    break;
                case EVENT_DNS_CHECK_RESULT:
                    // msg.obj must be a boxed Long here; a lookup taking 1000 ms or more sets
                    // dnsScore to 50, and a faster one clears it.
                    long delayTime = (long) msg.obj;
                    logd("ActiveState EVENT_DNS_CHECK_RESULT dns check delay=" + delayTime);
                    if (delayTime >= 1000) {
                        logd("ActiveState set dns score to 50");
                        dnsScore = 50;
                    } else {
                        dnsScore = 0;
                    }
                    break;
                case EVENT_SMALL_PACKAGE_DNS_CHECK_EXPIRE:
                    logd("ActiveState EVENT_SMALL_PACKAGE_DNS_CHECK_EXPIRE");
                    // The expiry cancels any pending small-package result and reports a score of
                    // 50 directly.
                    removeMessages(EVENT_SMALL_PACKAGE_DNS_CHECK_RESULT);
                    notifyScoreChange(50, "scenarios 5");
                    return NOT_HANDLED;
                case EVENT_SMALL_PACKAGE_DNS_CHECK_RESULT:
                    logd("ActiveState EVENT_SMALL_PACKAGE_DNS_CHECK_RESULT");
                    // A result that arrives first cancels the expiry; a delay under 1000 ms also
                    // clears the timeout count and dnsScore.
                    removeMessages(EVENT_SMALL_PACKAGE_DNS_CHECK_EXPIRE);
                    long delay = (long) msg.obj;
                    if (delay < 1000) {
                        dnsTimeoutCount = 0;
                        dnsScore = 0;
                    }
                    return NOT_HANDLED;
                case EVENT_SCENARIO_INIT_CHECK_RESULT:
                    logd("ActiveState EVENT_SCENARIO_INIT_CHECK_RESULT");
                    long init_retsult = (long) msg.obj;
                    // A handshake under 400 ms with no retransmission in either direction reports
                    // 80 under the init scenario.
                    if (init_retsult < 400 && uplinkRetransRate == 0 && downlinkRetransRate == 0) {
                        notifyScoreChange(80, "init");
                        logd("ActiveState init 80");
                    }
                    return NOT_HANDLED;
                default:
                    return onActiveMessage(msg);
            }
            return HANDLED;
        }
    }

    /**
     * Simply forwards the enter, exit and message events to the onDefault hooks.
     */
    class DefaultState extends State {

        public void enter() {
            onDefaultEnter();
        }

        public void exit() {
            onDefaultExit();
        }

        public boolean processMessage(Message msg) {
            return onDefaultMessage(msg);
        }
    }

    /**
     * A crossing of config.badScore in either direction always goes ahead. Otherwise a nonzero
     * score within 5 of the current one, or a score of 77777, is dropped, while a zero or a change
     * of 5 or more goes ahead. With a badScore of 60, going from 62 to 58 goes ahead, going from
     * 70 to 73 is dropped, and going from 70 to 0 goes ahead.
     */
    public final void notifyScoreChange(int tmpScore , String scenasios) {
        logd("notifyScoreChange " + tmpScore);
        // Negative input is reported as 0. The -1 that calculateScore returns on the first good
        // low-traffic sample is not passed here.
        if (tmpScore < 0) {
            tmpScore = 0;
        }

        int lastScore = score;
        boolean notify = false;
        logd("needNotify lastScore=" + lastScore + " score=" + tmpScore);
        if ((lastScore < config.badScore) && (tmpScore >= config.badScore)) {
            logd("last score is bad, new score is ok");
            notify = true;
        } else if ((lastScore >= config.badScore) && (tmpScore < config.badScore)) {
            logd("last score is ok, new score is bad");
            notify = true;
        } else if (tmpScore != 0 && ((Math.abs(score - tmpScore) < 5) || tmpScore == 77777)) {
            logd("score diff < 5 or score invalid");
            notify = false;
        } else {
            notify = true;
        }

        if (!notify) {
            logd("not need notify score change, return");
            return;
        }

        // A change of more than 5, or one that crosses 60, is dropped entirely if it comes within
        // 1000 ms of the last such change; listeners are not told and score is not updated. A
        // debug toast is shown only when the system property is set.
        long curTime = System.currentTimeMillis();
        // large changes and crossings of 60 are rate limited
        if (Math.abs(score - tmpScore) > 5
                || (score < 60 && tmpScore >= 60)
                || (score > 60 && tmpScore <= 60)) {
            if ((curTime - lastNotifyTime) < 1000) {
                logd("in ban notify gap, return");
                return;
            }
            lastNotifyTime = curTime;
            String showToast = "totalScore:" + tmpScore + " " + scenasios;
            if (SystemProperties.getBoolean("persist.oplus.network.stack.show", false)) {
                getHandler().post(new ConnectRunnable(showToast));
            }
        }

        // The notify flag is reused here: it is true only when the new score lies within
        // 0..config.maxScore and is higher than the old one. So 40 to 70 gives true, and 70 to 40
        // gives false.
        if (tmpScore <= config.maxScore && tmpScore >= 0) {
            notify = score < tmpScore;
        } else {
            notify = false;
        }

        // Iteration holds the lock on the shared listener list. A RemoteException from one
        // listener is logged and the remaining listeners still receive this change, while score
        // is still updated and recorded below.
        synchronized (scoreListeners) {
            for (IOplusNetScoreChange l : scoreListeners) {
                try {
                    // score still holds the previous value at this point, because the field is
                    // updated only after every listener has been called.
                    l.networkScoreChange(this.network.getNetId(), score, tmpScore, notify, this.dnsScore, score);
                } catch (RemoteException e) {
                    logd("notifyScore fail!");
                }
            }
        }
        score = tmpScore;
        logd("recordPoint");

        logd("recordPoint");
        // Records the new score with the KPI and signal values that produced it, tagged with the
        // package name for the stored uid.
        scoreRecorder.recordStats(networkManager.getNetworkCapabilities(network), score,
                uidFilter.getPackageNameByUid(slotIndex), uplinkRtt, uplinkPackets,
                uplinkRetransPackets, uplinkRetransRate, downlinkRtt,
                downlinkPackets, downlinkRetransPackets, downlinkRetransRate,
                downlinkRate, rsrp, rsrq, sinr, blerThreshold, bler);
    }

    /**
     * Two main branches are chosen by traffic volume: eight or more packets in total go through
     * scenarios 1 to 5, and fewer go through the low package rules. Results come from EffectUtils
     * plus RTT penalties. The current score is returned unchanged in pass-through cases, and -1 is
     * returned for a first good low-traffic sample.
     */
    public Pair<Integer , String> calculateScore(){
        int totalScore;
        String scenarios;
        int muplink_packets;
        int mdownlink_packets;
        int avgRtt;
        int avgRetransrate;
        // Before any KPI sample arrives, both counts are -1, giving a total of -2, so the
        // low-traffic branch is taken.
        if ((downlinkPackets + uplinkPackets) >= 8) {
            lowPackageCount = 0;
            muplink_packets = uplinkPackets;
            mdownlink_packets = downlinkPackets;
            // When one direction's RTT is more than six times the other's, the smaller is used: up
            // 100 and down 700 give 100, while up 100 and down 500 give an average of 300.
            if (downlinkRtt > 6 * uplinkRtt
                    || uplinkRtt > 6 * downlinkRtt) {
                avgRtt = Math.min(uplinkRtt, downlinkRtt);
            } else {
                avgRtt = (uplinkRtt +downlinkRtt) / 2;
            }
            avgRetransrate = 0;
            // The two rates are weighted by each direction's share of all packets, counting
            // retransmissions. For example, up 10 packets at rate 0 and down 30 packets plus 10
            // retransmissions at rate 25 give 25*40/50 + 0 = 20.
            if ((muplink_packets + mdownlink_packets + uplinkRetransPackets + downlinkRetransPackets) != 0) {
                float uplinkPacketTotal = muplink_packets + uplinkRetransPackets;
                float downlinkPacketTotal = mdownlink_packets + downlinkRetransPackets;

                float packetTotal = (float)(uplinkPackets+downlinkPackets+
                        uplinkRetransPackets+downlinkRetransPackets);

                avgRetransrate = (int) ((float) downlinkRetransRate * (downlinkPacketTotal / packetTotal) +
                        (float) uplinkRetransRate * (uplinkPacketTotal / packetTotal));
            }

            // Scenario 1 needs more than 100 packets in either direction, uplink RTT under 1000
            // and an average retransmission rate under 20.
            if ((muplink_packets > 100 || mdownlink_packets > 100)
                    && (uplinkRtt < 1000) && (avgRetransrate < 20)) {
                logd("scenarios 1");
                totalScore = EffectUtils.computeRemainder(avgRetransrate, 100, 16, 800, 100);
                scenarios = "scenarios 1";
            } else {
                // Scenario 2 applies when downlink traffic, retransmissions included, exceeds six
                // times uplink traffic and there are more than 22 packets. The base is set by
                // avgRtt tiers, with avgRtt/100 subtracted above 150; avgRtt 400 uses base 70
                // minus 4.
                if ((mdownlink_packets + downlinkRetransPackets) > 6 * (muplink_packets + uplinkRetransPackets)
                        && ((muplink_packets + mdownlink_packets) > 22)) {
                    logd("scenarios 2 mdownlink_packets > 3 * muplink_packets avgRtt" + avgRtt + " avgRetransrate=" + avgRetransrate);
                    if (avgRtt > 450) {
                        totalScore = EffectUtils.computeRemainder(avgRetransrate, 59, 16, 800, 59) - avgRtt / 100;
                    } else if (avgRtt > 350) {
                        totalScore = EffectUtils.computeRemainder(avgRetransrate, 70, 16, 800, 70) - avgRtt / 100;
                    } else if (avgRtt > 250) {
                        totalScore = EffectUtils.computeRemainder(avgRetransrate, 80, 16, 800, 80) - avgRtt / 100;
                    } else if (avgRtt > 150) {
                        totalScore = EffectUtils.computeRemainder(avgRetransrate, 90, 16, 800, 90) - avgRtt / 100;
                    } else {
                        totalScore = EffectUtils.computeRemainder(avgRetransrate, 100, 16, 800, 100);
                    }
                    scenarios = "scenarios 2";
                } else {
                    // With 22 or fewer packets, scenario 4 applies when either rate is over 30 and
                    // avgRtt is over 500, and subtracts avgRtt/10. Otherwise scenario 5 keeps the
                    // current score.
                    if ((muplink_packets + mdownlink_packets) <= 22) {
                        if ((uplinkRetransRate > 30 || downlinkRetransRate > 30)
                                && avgRtt > 500) {
                            logd("scenarios 4 avgRtt" + avgRtt);
                            totalScore = EffectUtils.computeOffsetRatio(downlinkRetransRate, uplinkRetransRate, 59, 8, 800, 59) - avgRtt / 10;
                            scenarios = "scenarios 4";
                        } else {
                            logd("scenarios 5 mdnsScore=" + dnsScore);
                            totalScore = score;
                            scenarios = "scenarios 5";
                        }
                    } else {
                        // Scenario 3 uses uplinkRtt alone when uplink packets exceed half of
                        // downlink: up 20 and down 30 give 40 > 30, so uplinkRtt is used.
                        if (muplink_packets * 2 > mdownlink_packets) {
                            avgRtt = uplinkRtt;
                        }
                        logd("scenarios 3 muplink_packets + mdownlink_packets > 10 avgRtt" + avgRtt);
                        if (avgRtt > 450) {
                            totalScore = EffectUtils.computeOffsetRatio(downlinkRetransRate, uplinkRetransRate, 59, 8, 800, 59) - avgRtt / 100;
                        } else if (avgRtt > 350) {
                            totalScore = EffectUtils.computeOffsetRatio(downlinkRetransRate, uplinkRetransRate, 70, 8, 800, 70) - avgRtt / 100;
                        } else if (avgRtt > 250) {
                            totalScore = EffectUtils.computeOffsetRatio(downlinkRetransRate, uplinkRetransRate, 80, 8, 800, 80) - avgRtt / 100;
                        } else if (avgRtt > 150) {
                            totalScore = EffectUtils.computeOffsetRatio(downlinkRetransRate, uplinkRetransRate, 90, 8, 800, 90) - avgRtt / 100;
                        } else {
                            totalScore = EffectUtils.computeOffsetRatio(downlinkRetransRate, uplinkRetransRate, 100, 8, 800, 100) - avgRtt / 100;
                        }
                        scenarios = "scenarios 3";
                    }
                }
            }
        } else {
            logd("processNetworkKPIChange UL or DL package is small than 8");
            // Bad low-traffic conditions reset the good-sample counter and subtract uplinkRtt/10
            // from the EffectUtils result.
            if (uplinkRtt > 358 || (uplinkRtt > 200 && uplinkRetransRate == 100)
                    || (uplinkRetransRate == 100 && downlinkRetransRate == 100)) {
                totalScore = EffectUtils.computeOffsetRatio(downlinkRetransRate, uplinkRetransRate, 59, 8, 800, 59) - (uplinkRtt / 10);
                scenarios = "low package";
                lowPackageCount = 0;
            } else {
                // A good sample needs uplinkRtt under 358, a current score under 60 and no
                // retransmissions. Only the second in a row yields a score: uplinkRtt 90 gives 100
                // - 9.99, which is 90. The counter keeps rising afterwards, so a third good sample
                // returns -1 again. An uplinkRtt of exactly 358 matches neither test and passes
                // through.
                if (uplinkRtt < 358 && score < 60 && uplinkRetransRate == 0
                        && downlinkRetransRate == 0) {
                    lowPackageCount += 1;
                    if (lowPackageCount == 2) {
                        logd("rtt small 358 and not retrans");
                        totalScore = (int) (100 - (uplinkRtt * 1.11) / 10);
                        scenarios = "low package";
                    } else {
                        totalScore = -1;
                        scenarios = "low package";
                    }
                } else {
                    lowPackageCount = 0;
                    totalScore = score;
                    scenarios = "low package";
                }
            }
        }

        logd("totalScore:" + totalScore);
        return new Pair<>(totalScore, scenarios);
    }

    private KpiListener kpiListener = new KpiListener();

    /**
     * Accepts only samples for this network's interface index, copies them into the fields and
     * posts a message, so the score is calculated on the machine thread.
     */
    class KpiListener implements DataScoreNetlink.NetScoreListener
    {

        @Override
        public void onTcpScoreChange(int paramInt1, int paramInt2, int paramInt3)
        {
        }

        @Override
        public void onNetworkKpi(OplusNetworkKPI engine) {
            if (engine.link_index == linkIndex) {
                lastKpi = engine;
                uplinkRtt = engine.uplink_srtt;
                uplinkPackets = engine.uplink_packets;
                uplinkRetransPackets = engine.uplink_retrans_packets;
                int upRate = engine.uplink_retrans_rate;
                // rates outside 0..100 are treated as 0
                uplinkRetransRate = (upRate < 0 || upRate > 100) ? 0 : upRate;
                downlinkRtt = engine.downlink_srtt;
                downlinkPackets = engine.downlink_packets;
                downlinkRetransPackets = engine.downlink_retrans_packets;
                int downRate = engine.downlink_retrans_rate;
                downlinkRetransRate = (downRate >= 0 && downRate <= 100) ? downRate : 0;
                downlinkRate = engine.downlink_rate;

                sendMessage(EVENT_NETWORK_KPI_CHANGE);
            }
        }
    }

    /** @hide */
    protected static final int EVENT_NETWORK_KPI_CHANGE = 2;
    /** @hide */
    protected static final int EVENT_DNS_CHECK_RESULT = 3;
    protected static final int EVENT_SIGNAL_STRENGTH_CHANGED = 4;
    /** @hide */
    protected static final int EVENT_GET_NR_BLER = 24;
    protected static final int EVENT_GET_NR_BLER_DONE = 25;
    /**
     * Sent by the receiver after the signal callback is registered; nrBlerState handles it in any
     * child state.
     */
    protected static final int EVENT_REGISTER_SIGNAL_DONE = -2;
    private static final int EVENT_SMALL_PACKAGE_DNS_CHECK_RESULT = 26;
    private static final int EVENT_SMALL_PACKAGE_DNS_CHECK_EXPIRE = 27;
    private static final int EVENT_SCENARIO_INIT_CHECK_RESULT = 35;

    /**
     * Delay between NR BLER queries, in milliseconds.
     */
    private static final long QUERY_SIGNAL_PERIOD = 2000L;
    private static final int HISTORY_SIZE = 5;

    private DnsEventListener dnsListener = new DnsEventListener();

    /**
     * Counts foreground lookups on this netId only. Lookups over 5000 ms count as timeouts and are
     * kept out of the history; each success lowers the count. For example, three timeouts followed
     * by three successes bring the count back to 0 and clear dnsScore.
     */
    private class DnsEventListener implements DataScoreDns.IDnsEventListener {

        @Override
        public void onDnsEvent(DataScoreDns.DnsEvent event) {
            logd("onDnsEvent netdId is" + event.netdId + " and current netId is" + netId);
            if (event.netdId != netId) return;

            logd("onDnsEventProcess uid=" + event.uid + " latencyMs=" + event.latencyMs);

            if (uidFilter.isForegroundUid(event.uid)) {
                // lookups slower than 5s count as timeouts
                if (event.latencyMs > 5000) {
                    dnsTimeoutCount++;
                    if (dnsTimeoutCount % 5 == 0) {
                        logd("trigger ourself dns check");
                    }
                    return;
                }

                latencyHistory.append(event.latencyMs);
                // a successful lookup lowers the timeout count
                if (dnsTimeoutCount > 0) {
                    dnsTimeoutCount--;
                }

                if (dnsTimeoutCount == 0) {
                    dnsScore = 0;
                }
            }
        }
    }

    /**
     * Removes the signal callback, DNS listener, KPI listener and receiver, then quits at once,
     * discarding any queued messages, including the pending BLER query.
     */
    public final void release() {
        telephonyManager.unregisterTelephonyCallback(signalStrengthCallback);
        dnsMonitor.listeners.remove(dnsListener);
        kpiProvider.unregisterUpdate(kpiListener);
        context.unregisterReceiver(cellularReceiver);
        quitNow();
    }

    /**
     * Runs on the machine handler; it cancels any previous toast, ignoring errors from the cancel,
     * before showing a short one with the score text.
     */
    class ConnectRunnable implements Runnable {
        String mMessage;

        public ConnectRunnable(String msg) {
            mMessage = msg;
        }

        @Override
        public void run() {
            if (toast != null) {
                try {
                    toast.cancel();
                } catch (Exception e) {
                }
            }
            toast = Toast.makeText(context,
                    mMessage,
                    Toast.LENGTH_SHORT);
            toast.show();
        }
    }

}

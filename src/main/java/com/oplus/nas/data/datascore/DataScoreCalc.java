/*
 * Scores one network's quality as a state machine that runs on the supplied looper. TCP scores
 * from DataScoreMessenger, DNS lookups from DataScoreDns, and screen, config, QoE-stuck and
 * video-lag events all arrive as messages. The current state decides whether to adjust the score
 * directly or to run a TCP handshake check against config's check URL. A score is a TCP score
 * minus a DNS latency term that fades as DNS events age, and notifications pass through
 * notifyScore, which filters small moves, reports to DataScoreRecorder and calls each registered
 * IOplusNetScoreChange. DefaultState owns the messenger link for ifIndex and parents the idle,
 * checking, video and QoE-stuck states, while WaitingState sits outside it when the screen is off
 * and performs teardown after destroy.
 */
package com.oplus.nas.data.datascore;

import android.content.Context;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.widget.Toast;

import com.android.internal.util.RingBuffer;
import com.android.internal.util.State;
import com.android.internal.util.StateMachine;
import com.oplus.nas.data.comm.AppForegroundMonitor;
import com.oplus.nas.data.comm.DataNetworkManager;
import com.oplus.nas.data.comm.DataSceneEvent;
import com.oplus.nas.data.comm.DataSceneEvent.ISceneEventChange;
import com.oplus.nas.data.comm.NetworkUtils;
import com.oplus.nas.data.comm.ScreenStateMonitor;
import com.oplus.nas.data.comm.ScreenStateMonitor.ScreenListener;
import com.oplus.nas.data.comm.TcpHandshakeDelayMeasurer;
import com.oplus.nas.data.datascore.DataScoreConfig.IConfigChange;
import com.oplus.nas.data.datascore.DataScoreDns.DnsEvent;
import com.oplus.nas.data.datascore.DataScoreDns.IDnsEventListener;
import com.oplus.network.IOplusNetScoreChange;
import util.EffectUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Message codes: 1 checking handshake result, 2 TCP score change, 3 recheck timeout, 4 DNS event,
 * 6 screen on, 7 screen off, 8 destroy, 9 config change, 22 video stop, 23 frame-lag update, 24
 * video handshake result, 25 QoE stuck start, 26 QoE stuck end, 27 QoE handshake result. Reasons
 * passed to notifyScore: 0 TCP score change, 1 DNS, 3 redirect, 4 handshake check, 6 video.
 */
public final class DataScoreCalc extends StateMachine {
    /**
     * Milliseconds between DNS updates after which updateDnsEvent discards its history and starts
     * over with the new event.
     */
    private static final long DNS_CACHE_TIME = 5000;
    private static final int HTTP_REDIRECT_CODE_BASE = 300;
    private static final int HTTP_SERVER_ERROR_CODES_BASE = 500;
    private static final int INT_99999 = 99999;
    /**
     * Marks a missing uplink or downlink score in message 2, and a state with no outstanding
     * handshake request.
     */
    private static final int INT_INVALID = -1;
    /**
     * System property that, when true, makes notifyScore post each notified score as a toast.
     */
    private static final String TOAST_ENABLE_PROPERY = "persist.oplus.network.stack.show";
    /**
     * Runs on the machine's looper; TcpScoreListener posts its KPI dispatch tasks here.
     */
    public Handler handler;
    public Context context;
    /**
     * Target for the toast tasks posted by notifyScore.
     */
    public Handler toastHandler;
    public CheckingState checkingState = new CheckingState();
    public IdleState idleState = new IdleState();
    public VideoScoreState videoScoreState = new VideoScoreState();
    public QoeStuckState qoeStuckState = new QoeStuckState();
    public DefaultState defaultState = new DefaultState();
    public WaitingState waitingState = new WaitingState();
    /**
     * Accepted DNS events that are averaged into the DNS score; RingBuffer keeps 8, and appending
     * to a full buffer overwrites the oldest entry.
     */
    public RingBuffer<DnsEvent> dnsEventList = new RingBuffer(DnsEvent.class, 8);
    /**
     * Consecutive outlier DNS events held back by updateDnsEvent until five accumulate or a normal
     * event discards them.
     */
    public LinkedList<DnsEvent> cacheList = new LinkedList();
    /**
     * Raw latency of the last DNS event accepted into the average; the handshake checks copy it
     * into lastDnsScore.
     */
    public int lastOrgDnsScore = 0;
    /**
     * Compared with each DNS event's netd id, so events for other networks are dropped.
     */
    public int netId;
    /**
     * Filters TCP score and KPI reports and names the messenger link; stays 0 if its lookup throws
     * in the constructor.
     */
    public int ifIndex;
    public String ifName;
    /**
     * TCP part of the score; starts at 100 and is reset to 100 on each DefaultState entry.
     */
    public int lastTcpScore = 100;
    public Network network = null;
    public DataScoreConfig config = null;
    public DataNetworkManager netManager = null;
    public AppForegroundMonitor appMonitor = null;
    public DataScoreMessenger messenger = null;
    public DataSceneEvent sceneEvent = null;
    public ScreenStateMonitor dataEvent = null;
    public DataScoreDns dnsMonitor = null;
    public DataScoreRecorder recorder = null;
    /**
     * DNS latency term in milliseconds; getNotifyScore divides it by 100 before subtracting it.
     */
    public int lastDnsScore = 0;
    /**
     * Last score actually notified; the states compare it with config's bad, good and max scores
     * to decide whether a new result agrees with it.
     */
    public int lastTotalScore = 0;
    /**
     * Set for every DNS event, including those for other networks, before the netId filter; it
     * drives both the five-second reset in updateDnsEvent and the decay in getNotifyScore.
     */
    public long lastDnsEventTime = 0;
    public long lastDnsUpdateTime = 0;
    /**
     * Shared with the caller and used as the lock around listener callbacks here and in
     * TcpScoreListener.
     */
    public ArrayList<IOplusNetScoreChange> netScoreChanges = null;
    public IConfigChange configChange = new IConfigChange() {
        public final void featureParamChange() {
            // Message 9 makes DefaultState re-enter itself, whatever child state is active.
            DataScoreCalc.this.sendMessage(9);
        }
    };
    public ScreenListener eventChange = new ScreenListener() {
        public final void screenOn() {
            DataScoreCalc.this.log("mEventChange screenOn");
            // Only WaitingState handles message 6.
            DataScoreCalc.this.sendMessage(6);
        }

        public final void screenOff() {
            DataScoreCalc.this.log("mEventChange screenOff");
            // Message 7 takes any DefaultState child to WaitingState.
            DataScoreCalc.this.sendMessage(7);
        }
    };
    /**
     * Runs on the machine's looper: DataScoreDns posts each event to DataScoreService's handler,
     * whose looper the machine shares. It updates the DNS history, then queues message 4 so
     * IdleState can decide whether to recheck.
     */
    public IDnsEventListener dnsEventListener = new IDnsEventListener() {
        public final void onDnsEvent(DnsEvent event) {
            DataScoreCalc.this.lastDnsEventTime = SystemClock.elapsedRealtime();
            DataScoreCalc.this.log("onDnsEvent event.netdId=" + event.netdId + " mNetId=" + DataScoreCalc.this.netId);
            // Events for other networks still refreshed lastDnsEventTime above.
            if (event.netdId != DataScoreCalc.this.netId) {
                return;
            }
            // Only failures with these two codes from a foreground app are counted. Once the count
            // passes 8, each further one notifies score 0 and skips the DNS history, until a
            // success resets the count.
            if ((event.returnCode == 4 || event.returnCode == 7) && DataScoreCalc.this.appMonitor.isForegroundUid(event.uid)) {
                DataScoreCalc.this.dnsFailCount++;
                if (DataScoreCalc.this.dnsFailCount > 8) {
                    DataScoreCalc.this.notifyScore(1, 0);
                    return;
                }
            }
            if (event.returnCode == 0) {
                DataScoreCalc.this.dnsFailCount = 0;
            }
            // Clamps latency to config.maxDnsTimeout so one slow lookup cannot dominate the
            // average.
            event.latencyMs = Math.min(event.latencyMs, DataScoreCalc.this.config.maxDnsTimeout);
            DataScoreCalc.this.log("onDnsEvent latencyMs=" + event.latencyMs);
            DataScoreCalc.updateDnsEvent(DataScoreCalc.this, event);
            // Only IdleState acts on message 4, reading the clamped event from msg.obj.
            DataScoreCalc.this.sendMessage(4, event);
        }
    };
    /**
     * Lets the next notifyScore call bypass its filters; DefaultState.enter sets it again.
     */
    public boolean isFirstNotify = true;
    public boolean isCellular = false;
    /**
     * Receives the netlink TCP score and KPI callbacks for this instance.
     */
    public TcpScoreListener tcpScoreListener = new TcpScoreListener(this);
    public ISceneEventChange sceneEventChange = new ISceneEventChange() {
        public final void sceneStateChange(boolean scene) {
            // Only a scene turning on queues a message; a change to false is dropped.
            if (scene) {
                DataScoreCalc.this.sendMessage(5, 10000);
            }
        }
    };
    /**
     * Latency threshold supplied by updateQoeEvent and compared with QoeStuckState's handshake
     * results; it is -1 until the first update.
     */
    public int goodTcpLatency = -1;
    /**
     * Consecutive DNS failures from foreground apps, checked in onDnsEvent.
     */
    public int dnsFailCount = 0;
    /**
     * Once updateVideoFrameLag has run, IdleState sends recheck timeouts through VideoScoreState
     * instead of CheckingState.
     */
    public boolean isVideoLagOn = false;
    /**
     * Lag flag from the previous message 23; VideoScoreState reports 40 while it is true.
     */
    public boolean lastFrameLag = false;
    public Toast toast = null;

    /**
     * Runs one TCP handshake measurement, turns its delay into a score, then returns to IdleState.
     */
    public final class CheckingState extends State {
        /**
         * Id of the outstanding measurement, or -1; a result with any other id is stale.
         */
        public int requestId;

        public CheckingState() {
            this.requestId = -1;
        }

        public void enter() {
            // The result comes back to this machine's handler as message 1, with the id in arg1,
            // the HTTP result code in arg2 and the delay as a Long in obj.
            this.requestId = TcpHandshakeDelayMeasurer.getInstance().getTcpHandshakeDelay(DataScoreCalc.this.network, getHandler(), 1, DataScoreCalc.this.config.getNetCheckUrl());
            // When the request is refused there is no result to wait for, so control goes straight
            // back to IdleState.
            if (this.requestId == -1) {
                NetworkUtils.logErrorWithTag(DataScoreCalc.this.getName(), "getTcpHandshakeDelay get failed!");
                DataScoreCalc.this.transitionTo(DataScoreCalc.this.idleState);
            }
        }

        /**
         * Only handshake results and frame-lag updates are handled here; everything else is passed
         * up to DefaultState.
         */
        public boolean processMessage(Message msg) {
            DataScoreCalc dataScoreCalc;
            switch (msg.what) {
                case 1:
                    // A stale result is consumed but changes nothing, and the state keeps waiting
                    // for its own id.
                    if (msg.arg1 == this.requestId) {
                        int resultCode = msg.arg2;
                        long delay = ((Long) msg.obj).longValue();
                        DataScoreCalc.this.log("tcpHandShakeResult " + delay + "," + resultCode);
                        // Codes from 300 through 400 inclusive skip scoring and are reported with
                        // reason 3.
                        if (resultCode < DataScoreCalc.HTTP_REDIRECT_CODE_BASE || resultCode > 400) {
                            // A slow result matters only while the score is still in the good
                            // range. The check then disagrees with the score, so rather than
                            // lowering it, this notifies 88888 and asks for a recheck 10 seconds
                            // later.
                            if (delay > DataScoreCalc.this.config.badTcpLatency) {
                                if (DataScoreCalc.this.lastTotalScore >= DataScoreCalc.this.config.goodScore && DataScoreCalc.this.lastTotalScore <= DataScoreCalc.this.config.maxScore) {
                                    DataScoreCalc.this.log("notifyScoreChange!Real Network is becoming worse,ignore! recheckNetworkWork result=" + delay);
                                    DataScoreCalc.this.notifyScore(4, 88888);
                                    DataScoreCalc.this.sendMessageDelayed(3, 10000);
                                }
                            } else if (delay > DataScoreCalc.this.config.goodTcpLatency) {
                                // Middle latency sets maybeNormalScore, unless the current score
                                // already lies strictly between badScore and goodScore.
                                if (DataScoreCalc.this.lastTotalScore >= DataScoreCalc.this.config.goodScore || DataScoreCalc.this.lastTotalScore <= DataScoreCalc.this.config.badScore || DataScoreCalc.this.lastTotalScore > DataScoreCalc.this.config.maxScore) {
                                    dataScoreCalc = DataScoreCalc.this;
                                    dataScoreCalc.lastTcpScore = DataScoreCalc.this.config.maybeNormalScore;
                                    dataScoreCalc.lastDnsScore = DataScoreCalc.this.lastOrgDnsScore;
                                    DataScoreCalc.this.notifyScore(4, DataScoreCalc.this.getNotifyScore(DataScoreCalc.this.lastTcpScore, DataScoreCalc.this.lastDnsScore));
                                }
                            } else if (DataScoreCalc.this.lastTotalScore < DataScoreCalc.this.config.badScore) {
                                DataScoreCalc.this.log("notifyScoreChange!Real Network is becoming batter,ignore! recheckNetworkWork result=" + delay);
                                DataScoreCalc.this.notifyScore(4, 88888);
                                DataScoreCalc.this.sendMessageDelayed(3, 10000);
                            } else {
                                // Raises to goodScore from a middling score, or to bestScore if
                                // the score is already good. DNS history is cleared so old slow
                                // lookups stop pulling the score down.
                                if (DataScoreCalc.this.lastTotalScore < DataScoreCalc.this.config.goodScore || DataScoreCalc.this.lastTotalScore > DataScoreCalc.this.config.maxScore) {
                                    DataScoreCalc.this.lastTcpScore = DataScoreCalc.this.config.goodScore;
                                } else {
                                    DataScoreCalc.this.lastTcpScore = DataScoreCalc.this.config.bestScore;
                                }
                                DataScoreCalc.this.lastDnsScore = DataScoreCalc.this.lastOrgDnsScore;
                                DataScoreCalc.this.dnsEventList.clear();
                                dataScoreCalc = DataScoreCalc.this;
                                dataScoreCalc.notifyScore(4, dataScoreCalc.getNotifyScore(DataScoreCalc.this.lastTcpScore, DataScoreCalc.this.lastDnsScore));
                            }
                        } else {
                            DataScoreCalc.this.log("isCellularNetwork and redirect " + delay);
                            DataScoreCalc.this.notifyScore(3, DataScoreCalc.INT_99999);
                        }
                        // Cleared before leaving so that exit does not cancel a task that has
                        // already finished.
                        this.requestId = DataScoreCalc.INT_INVALID;
                        DataScoreCalc.this.transitionTo(DataScoreCalc.this.idleState);
                        break;
                    }
                    break;
                // A frame-lag update interrupts the check. Queued copies are removed first, then
                // the message is sent again, so the single new copy is handled by IdleState once
                // this transition completes; exit cancels the measurement.
                case 23:
                    DataScoreCalc.this.transitionTo(DataScoreCalc.this.idleState);
                    DataScoreCalc.this.removeVideoLagMessage(DataScoreCalc.this);
                    DataScoreCalc.this.sendMessage(23, msg.obj);
                    break;
                default:
                    return false;
            }
            return true;
        }

        /**
         * Exits also happen on screen off and on teardown, so an unfinished measurement is
         * cancelled here.
         */
        public void exit() {
            DataScoreCalc.this.log("CheckingState exit");
            if (this.requestId != -1) {
                TcpHandshakeDelayMeasurer.getInstance().cancelDelayTask(this.requestId);
                this.requestId = -1;
            }
        }
    }

    /**
     * Parent of the idle, checking, video and QoE-stuck states; it handles screen off, destroy and
     * config change for all of them.
     */
    public final class DefaultState extends State {
        public DefaultState() {
        }

        public void enter() {
            // Only the system PowerManager decides; the ScreenStateMonitor value is only logged.
            boolean isScreen = ((PowerManager) DataScoreCalc.this.context.getSystemService("power")).isScreenOn();
            DataScoreCalc dataScoreCalc = DataScoreCalc.this;
            StringBuilder append = new StringBuilder().append("DefaultState enter isScreen=").append(isScreen).append(" mDataEvent.isScreenOn()=");
            boolean eventScreenOn = DataScoreCalc.this.dataEvent.powerManager != null ? DataScoreCalc.this.dataEvent.powerManager.isScreenOn() : false;
            dataScoreCalc.log(append.append(eventScreenOn).toString());
            // Screen on: start fresh, with scores reset, the interface registered with the
            // messenger and a check run at once.
            if (isScreen) {
                DataScoreCalc.this.lastOrgDnsScore = 0;
                DataScoreCalc.this.lastTcpScore = 100;
                DataScoreCalc.this.lastDnsScore = 0;
                DataScoreCalc.this.isFirstNotify = true;
                DataScoreCalc.this.isCellular = false;
                DataScoreCalc.this.dnsFailCount = 0;
                // Paired with delNetworkLink in exit.
                DataScoreCalc.this.messenger.addNetworkLink(DataScoreCalc.this.ifIndex);
                DataScoreCalc.this.transitionTo(DataScoreCalc.this.checkingState);
                return;
            }
            // WaitingState is outside this hierarchy, so this transition runs exit.
            DataScoreCalc.this.transitionTo(DataScoreCalc.this.waitingState);
        }

        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case 7:
                    DataScoreCalc.this.transitionTo(DataScoreCalc.this.waitingState);
                    return true;
                case 8:
                    // Teardown has to happen in WaitingState. The deferred copy of message 8 is
                    // delivered again after the transition, and WaitingState then unregisters and
                    // quits.
                    DataScoreCalc.this.transitionTo(DataScoreCalc.this.waitingState);
                    DataScoreCalc.this.deferMessage(DataScoreCalc.this.obtainMessage(8));
                    return true;
                case 9:
                    // Targeting the active parent makes the StateMachine exit and re-enter it. The
                    // link is removed and added again, the scores are reset and a fresh check
                    // starts, or the machine waits if the screen is off.
                    DataScoreCalc.this.transitionTo(DataScoreCalc.this.defaultState);
                    return true;
                default:
                    return false;
            }
        }

        public void exit() {
            DataScoreCalc.this.log("DefaultState exit");
            // Leaving the hierarchy, on screen off or destroy, drops the interface from the
            // messenger.
            DataScoreCalc.this.messenger.delNetworkLink(DataScoreCalc.this.ifIndex);
        }
    }

    /**
     * Resting state that applies TCP score changes directly and decides when DNS, video or QoE
     * events call for a measurement.
     */
    public final class IdleState extends State {
        public IdleState() {
        }

        public void enter() {
            DataScoreCalc.this.log("IdleState enter");
        }

        public boolean processMessage(Message msg) {
            DataScoreCalc.this.log("IdleState processMessage msg.what=" + msg.what);
            int tcpUplinkScore;
            int tcpDownlinkScore;
            switch (msg.what) {
                case 2:
                    tcpUplinkScore = msg.arg1;
                    tcpDownlinkScore = msg.arg2;
                    // Picks the TCP score: the lower of the two when both are valid, the one valid
                    // value when only one is, and the message is ignored when both are -1. For
                    // example, uplink -1 and downlink 70 give 70.
                    if (tcpUplinkScore != DataScoreCalc.INT_INVALID && tcpDownlinkScore != DataScoreCalc.INT_INVALID) {
                        tcpUplinkScore = Math.min(tcpUplinkScore, tcpDownlinkScore);
                    } else if (tcpUplinkScore == DataScoreCalc.INT_INVALID || tcpDownlinkScore != DataScoreCalc.INT_INVALID) {
                        if (tcpUplinkScore != DataScoreCalc.INT_INVALID || tcpDownlinkScore == DataScoreCalc.INT_INVALID) {
                            return true;
                        }
                        tcpUplinkScore = tcpDownlinkScore;
                    }
                    // An unchanged TCP score notifies nothing.
                    if (tcpUplinkScore != DataScoreCalc.this.lastTcpScore) {
                        DataScoreCalc.this.lastTcpScore = tcpUplinkScore;
                        int score = DataScoreCalc.this.getNotifyScore(tcpUplinkScore, DataScoreCalc.this.lastDnsScore);
                        // A drop below badScore from above goodScore is verified by a check in 5
                        // seconds, unless a recheck is already queued; the score is still notified
                        // now.
                        if (score < DataScoreCalc.this.config.badScore && DataScoreCalc.this.lastTotalScore > DataScoreCalc.this.config.goodScore && !DataScoreCalc.this.hasPendingTimeout(DataScoreCalc.this)) {
                            DataScoreCalc.this.sendMessageDelayed(3, 5000);
                        }
                        DataScoreCalc.this.notifyScore(0, score);
                    }
                    return true;
                case 3:
                    // In video lag mode the recheck measures through VideoScoreState.
                    if (DataScoreCalc.this.isVideoLagOn) {
                        DataScoreCalc.this.transitionTo(DataScoreCalc.this.videoScoreState);
                    } else {
                        DataScoreCalc.this.transitionTo(DataScoreCalc.this.checkingState);
                    }
                    return true;
                case 4:
                    DnsEvent event = (DnsEvent) msg.obj;
                    DataScoreCalc.this.log("IdleState processMessage event.latencyMs=" + event.latencyMs + " mLastTotalScore=" + DataScoreCalc.this.lastTotalScore);
                    // Measures only when DNS contradicts the score: latency above badDnsLatency
                    // while the score is good, or below goodDnsLatency while it is bad.
                    if ((event.latencyMs > DataScoreCalc.this.config.badDnsLatency && DataScoreCalc.this.lastTotalScore >= DataScoreCalc.this.config.goodScore) || (event.latencyMs < DataScoreCalc.this.config.goodDnsLatency && DataScoreCalc.this.lastTotalScore <= DataScoreCalc.this.config.badScore)) {
                        DataScoreCalc.this.transitionTo(DataScoreCalc.this.checkingState);
                    }
                    return true;
                case 22:
                    DataScoreCalc.this.lastFrameLag = false;
                    DataScoreCalc.this.log("recheck after video stop");
                    DataScoreCalc.this.transitionTo(DataScoreCalc.this.checkingState);
                    return true;
                case 23:
                    boolean isFrameLag = ((Boolean) msg.obj).booleanValue();
                    DataScoreCalc dataScoreCalc = DataScoreCalc.this;
                    StringBuilder append = new StringBuilder().append("videoFrameLagUpdate lag=").append(isFrameLag).append(" mLastFrameLag=");
                    boolean lastFrameLag = DataScoreCalc.this.lastFrameLag;
                    dataScoreCalc.log(append.append(lastFrameLag).toString());
                    // A lag report counts only while the score is between badScore and maxScore
                    // inclusive; a cleared lag triggers an ordinary check.
                    if (isFrameLag) {
                        if (DataScoreCalc.this.lastTotalScore >= DataScoreCalc.this.config.badScore && DataScoreCalc.this.lastTotalScore <= DataScoreCalc.this.config.maxScore) {
                            if (DataScoreCalc.this.getCurrentState() != DataScoreCalc.this.videoScoreState) {
                                DataScoreCalc.this.transitionTo(DataScoreCalc.this.videoScoreState);
                            }
                        } else {
                            DataScoreCalc.this.log("lag, but score not match, so do nothing");
                        }
                    } else {
                        DataScoreCalc.this.transitionTo(DataScoreCalc.this.checkingState);
                    }
                    // Stored in every case, so VideoScoreState sees the latest lag flag.
                    DataScoreCalc.this.lastFrameLag = isFrameLag;
                    return true;
                case 25:
                    DataScoreCalc.this.transitionTo(DataScoreCalc.this.qoeStuckState);
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Rechecks are served only in IdleState, and leaving it cancels any that are queued.
         */
        public void exit() {
            DataScoreCalc.this.log("IdleState exit");
            DataScoreCalc.this.cancelRecheck(DataScoreCalc.this);
        }
    }

    /**
     * Entered on a QoE-stuck start. It uses its own handshake measurements to cap the TCP score at
     * 50 while the network seems stuck, and returns to IdleState on a stuck end or a fast
     * handshake.
     */
    public final class QoeStuckState extends State {
        public int requestId;
        /**
         * Delay in ms of the last matching measurement; -1 before the first one and after leaving.
         */
        public long qoeStuckDelay;

        public QoeStuckState() {
            this.requestId = -1;
            this.qoeStuckDelay = -1;
        }

        public void enter() {
            DataScoreCalc.this.log("QoeStuckState enter");
            // Entry skips the measurement when the score is already below badScore, and starts one
            // otherwise only if none is running; results arrive as message 27.
            if (DataScoreCalc.this.lastTotalScore < DataScoreCalc.this.config.badScore) {
                DataScoreCalc.this.log("QoeStuckState now total score < BADSCORE");
            } else if (this.requestId < 0) {
                this.requestId = TcpHandshakeDelayMeasurer.getInstance().getTcpHandshakeDelay(DataScoreCalc.this.network, getHandler(), 27, DataScoreCalc.this.config.getNetCheckUrl());
                DataScoreCalc.this.log("QoeStuckState getTcpHandshakeDelay return " + this.requestId);
            } else {
                DataScoreCalc.this.log("QoeStuckState last check is running!");
            }
        }

        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    int uplinkScore = msg.arg1;
                    int downlinkScore = msg.arg2;
                    DataScoreCalc.this.log("QoeStuckState processTcpScoreChange start!");
                    // Unlike IdleState, both scores being -1 sets the TCP score to 50 and
                    // notifies; otherwise the same lower-or-valid choice applies.
                    if (uplinkScore != DataScoreCalc.INT_INVALID && downlinkScore != DataScoreCalc.INT_INVALID) {
                        uplinkScore = Math.min(uplinkScore, downlinkScore);
                    } else if (uplinkScore == DataScoreCalc.INT_INVALID || downlinkScore != DataScoreCalc.INT_INVALID) {
                        if (uplinkScore != DataScoreCalc.INT_INVALID || downlinkScore == DataScoreCalc.INT_INVALID) {
                            DataScoreCalc.this.lastTcpScore = 50;
                            DataScoreCalc.this.notifyScore(0, DataScoreCalc.this.getNotifyScore(50, DataScoreCalc.this.lastDnsScore));
                            return true;
                        }
                        uplinkScore = downlinkScore;
                    }
                    // A changed score of at least badScore is capped at 50 when the last measured
                    // stuck delay exceeds config.goodTcpLatency. A delay of -1 means no
                    // measurement yet, so no cap is applied.
                    if (uplinkScore != DataScoreCalc.this.lastTcpScore && uplinkScore >= DataScoreCalc.this.config.badScore) {
                        if (this.qoeStuckDelay == -1) {
                            DataScoreCalc.this.log("QoeStuckState processTcpScoreChange mQoeStuckDelay is -1");
                        } else if (this.qoeStuckDelay > DataScoreCalc.this.config.goodTcpLatency) {
                            DataScoreCalc.this.log("QoeStuckState processTcpScoreChange mQoeStuckDelay > 500 ms");
                            uplinkScore = 50;
                        } else {
                            if (this.qoeStuckDelay > 150) {
                                DataScoreCalc.this.log("QoeStuckState processTcpScoreChange mQoeStuckDelay 150-500 ms");
                            } else {
                                DataScoreCalc.this.log("QoeStuckState processTcpScoreChange mQoeStuckDelay <= 150 ms");
                            }
                        }
                    }
                    // Unlike IdleState, the score is stored and notified even when it has not
                    // changed; notifyScore's own filter may still drop it.
                    DataScoreCalc.this.lastTcpScore = uplinkScore;
                    DataScoreCalc.this.notifyScore(0, DataScoreCalc.this.getNotifyScore(DataScoreCalc.this.lastTcpScore, DataScoreCalc.this.lastDnsScore));
                    return true;
                case 25:
                    // A repeated stuck start measures only when no request is running and the
                    // score is already below badScore, the opposite of the condition on entry.
                    if (this.requestId == -1 && DataScoreCalc.this.lastTotalScore < DataScoreCalc.this.config.badScore) {
                        DataScoreCalc.this.log("QoeStuckState EVENT_QOE_STUCK_START trigger tch handshake");
                        this.requestId = TcpHandshakeDelayMeasurer.getInstance().getTcpHandshakeDelay(DataScoreCalc.this.network, getHandler(), 27, DataScoreCalc.this.config.getNetCheckUrl());
                    }
                    return true;
                case 26:
                    this.qoeStuckDelay = -1;
                    DataScoreCalc.this.transitionTo(DataScoreCalc.this.idleState);
                    return true;
                case 27:
                    // Mismatched ids are dropped; after a matching result the id is cleared, so a
                    // later stuck start can measure again.
                    if (msg.arg1 == this.requestId) {
                        this.qoeStuckDelay = ((Long) msg.obj).longValue();
                        int result = msg.arg2;
                        long delay = ((Long) msg.obj).longValue();
                        DataScoreCalc.this.log("QoeStuckState tcpHandShakeResult " + delay + "," + result);
                        // Codes 300 to 399 are reported as redirects with reason 3; codes 500 to
                        // 599 are only logged.
                        if (result < DataScoreCalc.HTTP_REDIRECT_CODE_BASE || result >= 400) {
                            if (result < DataScoreCalc.HTTP_SERVER_ERROR_CODES_BASE || result >= 600) {
                                DataScoreCalc.this.log("QoeStuckState before tcpHandShakeResult delay: " + delay + " mLastTcpScore: " + DataScoreCalc.this.lastTcpScore + " mLastDnsScore: " + DataScoreCalc.this.lastDnsScore + " mLastTotalScore: " + DataScoreCalc.this.lastTotalScore);
                                DataScoreCalc.this.log("QoeStuckState handleHandShakeDelay goodTcpLatency=" + DataScoreCalc.this.goodTcpLatency);
                                // Compared with the goodTcpLatency passed to updateQoeEvent, not
                                // config.goodTcpLatency. Above it, the TCP score is capped at 50
                                // if the total lies between badScore and maxScore. From 151 ms up
                                // to that limit nothing changes. At 150 ms or less, message 26
                                // ends the stuck state.
                                if (delay > ((long) DataScoreCalc.this.goodTcpLatency)) {
                                    if (DataScoreCalc.this.lastTotalScore < DataScoreCalc.this.config.badScore || DataScoreCalc.this.lastTotalScore > DataScoreCalc.this.config.maxScore) {
                                        DataScoreCalc.this.log("QoeStuckState handleHandShakeDelay mLastTotalScore > MAX_SCORE or < BAD_SCORE: " + DataScoreCalc.this.lastTotalScore);
                                    } else {
                                        DataScoreCalc dataScoreCalc = DataScoreCalc.this;
                                        DataScoreCalc.this.lastTcpScore = 50;
                                        DataScoreCalc.this.lastDnsScore = DataScoreCalc.this.lastOrgDnsScore;
                                        dataScoreCalc.notifyScore(4, DataScoreCalc.this.getNotifyScore(50, DataScoreCalc.this.lastDnsScore));
                                    }
                                } else if (delay > 150) {
                                    DataScoreCalc.this.log("QoeStuckState handleHandShakeDelay QOE_TCP_MAX_DELAY <= delay < GOOD_TCP_LATENCY");
                                } else {
                                    DataScoreCalc.this.sendMessage(26);
                                }
                                DataScoreCalc.this.log("QoeStuckState after tcpHandShakeResult delay: " + delay + " mLastTcpScore: " + DataScoreCalc.this.lastTcpScore + " mLastDnsScore: " + DataScoreCalc.this.lastDnsScore + " mLastTotalScore: " + DataScoreCalc.this.lastTotalScore);
                            } else {
                                DataScoreCalc.this.log("QoeStuckState tcpHandShakeResult server error");
                            }
                        } else {
                            DataScoreCalc.this.log("QoeStuckState tcpHandShakeResult isCellularNetwork and redirect " + delay);
                            DataScoreCalc.this.notifyScore(3, DataScoreCalc.INT_99999);
                        }
                        this.requestId = -1;
                    }
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Cancels an outstanding measurement, as CheckingState does, so the next stuck-start can
         * measure again.
         */
        public void exit() {
            this.qoeStuckDelay = -1;
            if (this.requestId != -1) {
                TcpHandshakeDelayMeasurer.getInstance().cancelDelayTask(this.requestId);
                this.requestId = -1;
            }
            DataScoreCalc.this.log("QoeStuckState exit");
        }
    }

    /**
     * Measures the handshake delay while video lag is active, reports a video score with reason 6,
     * then returns to IdleState.
     */
    public final class VideoScoreState extends State {
        public int requestId;

        public VideoScoreState() {
            this.requestId = -1;
        }

        public void enter() {
            DataScoreCalc.this.log("VideoScoreState enter");
            // Starts a measurement, answered as message 24, unless one is already outstanding.
            if (this.requestId < 0) {
                this.requestId = TcpHandshakeDelayMeasurer.getInstance().getTcpHandshakeDelay(DataScoreCalc.this.network, getHandler(), 24, DataScoreCalc.this.config.getNetCheckUrl());
                DataScoreCalc.this.log("getTcpHandshakeDelay return " + this.requestId);
                return;
            }
            DataScoreCalc.this.log("last check is running!");
        }

        public boolean processMessage(Message msg) {
            switch (msg.what) {
                // Video stop: control goes to IdleState, and the message is sent again so
                // IdleState clears lastFrameLag and starts a check.
                case 22:
                    DataScoreCalc.this.transitionTo(DataScoreCalc.this.idleState);
                    DataScoreCalc.this.sendMessage(22);
                    return true;
                case 24:
                    DataScoreCalc.this.log("EVENT_VIDEO_HTTP_CHECK result");
                    // A stale result leaves the state waiting for its own id.
                    if (msg.arg1 != this.requestId) {
                        DataScoreCalc.this.log("request id not match!" + msg.arg1 + "," + this.requestId);
                        break;
                    }
                    // Cleared first so that exit will not cancel the finished task.
                    this.requestId = DataScoreCalc.INT_INVALID;
                    int result = msg.arg2;
                    long delay = ((Long) msg.obj).longValue();
                    DataScoreCalc.this.log("processVideoHttpCheck delay=" + delay);
                    // Holds the score the branches compute. It stays 0 when no branch sets it, for
                    // example a slow result while the total is already outside the good range.
                    AtomicInteger score = new AtomicInteger(0);
                    // Set to 0 when the result is a redirect, or when it disagrees with the
                    // current score and a recheck was queued; in those cases no video score is
                    // sent.
                    int nRtn = 1;
                    // Unlike CheckingState, redirects count only on cellular networks; on other
                    // networks the code is ignored and the delay is scored.
                    if (DataScoreCalc.this.isCellular && result >= DataScoreCalc.HTTP_REDIRECT_CODE_BASE && result <= 400) {
                        DataScoreCalc.this.log("isCellularNetwork and redirect " + delay);
                        DataScoreCalc.this.notifyScore(3, DataScoreCalc.INT_99999);
                        nRtn = 0;
                    } else {
                        DataScoreCalc.this.log("updateTotalScore mLastTotalScore=" + DataScoreCalc.this.lastTotalScore);
                        if (delay > DataScoreCalc.this.config.badTcpLatency) {
                            DataScoreCalc.this.log("updateTotalScore current is bad latency");
                            if (DataScoreCalc.this.lastTotalScore >= DataScoreCalc.this.config.goodScore && DataScoreCalc.this.lastTotalScore <= DataScoreCalc.this.config.maxScore) {
                                DataScoreCalc.this.log("notifyScoreChange!Real Network is becoming worse,ignore! recheckNetworkWork result=" + delay);
                                DataScoreCalc.this.notifyScore(4, 88888);
                                DataScoreCalc.this.sendMessageDelayed(3, 10000);
                                nRtn = 0;
                            }
                        } else if (delay > DataScoreCalc.this.config.goodTcpLatency) {
                            if (DataScoreCalc.this.lastTotalScore >= DataScoreCalc.this.config.goodScore || DataScoreCalc.this.lastTotalScore <= DataScoreCalc.this.config.badScore || DataScoreCalc.this.lastTotalScore > DataScoreCalc.this.config.maxScore) {
                                DataScoreCalc.this.lastTcpScore = DataScoreCalc.this.config.maybeNormalScore;
                                DataScoreCalc.this.lastDnsScore = DataScoreCalc.this.lastOrgDnsScore;
                                score.set(DataScoreCalc.this.getNotifyScore(DataScoreCalc.this.lastTcpScore, DataScoreCalc.this.lastDnsScore));
                            }
                        } else if (DataScoreCalc.this.lastTotalScore < DataScoreCalc.this.config.badScore) {
                            DataScoreCalc.this.log("notifyScoreChange!Real Network is becoming batter,ignore! recheckNetworkWork result=" + delay);
                            DataScoreCalc.this.notifyScore(4, 88888);
                            DataScoreCalc.this.sendMessageDelayed(3, 10000);
                            nRtn = 0;
                        } else {
                            if (DataScoreCalc.this.lastTotalScore < DataScoreCalc.this.config.goodScore || DataScoreCalc.this.lastTotalScore > DataScoreCalc.this.config.maxScore) {
                                DataScoreCalc.this.lastTcpScore = DataScoreCalc.this.config.goodScore;
                            } else {
                                DataScoreCalc.this.lastTcpScore = DataScoreCalc.this.config.bestScore;
                            }
                            DataScoreCalc.this.lastDnsScore = DataScoreCalc.this.lastOrgDnsScore;
                            DataScoreCalc.this.dnsEventList.clear();
                            score.set(DataScoreCalc.this.getNotifyScore(DataScoreCalc.this.lastTcpScore, DataScoreCalc.this.lastDnsScore));
                        }
                    }
                    if (nRtn == 0) {
                        DataScoreCalc.this.log("updateTotalScore return false!");
                    } else if (delay > 100) {
                        int videoScore;
                        if (DataScoreCalc.this.lastFrameLag) {
                            videoScore = 40;
                        } else {
                            videoScore = score.get();
                        }
                        DataScoreCalc.this.log("video httpCheckProcess get score " + videoScore);
                        // lastTotalScore carries zero weight, so this leaves the score unchanged:
                        // 40 gives (40*100 + total*0)/100 = 40.
                        videoScore = ((videoScore * 100) + (DataScoreCalc.this.lastTotalScore * 0)) / 100;
                        DataScoreCalc.this.log("videoScore " + videoScore);
                        DataScoreCalc.this.notifyScore(6, videoScore);
                    }
                    // Every matching result returns to IdleState; only stale ones keep this state
                    // active.
                    DataScoreCalc.this.transitionTo(DataScoreCalc.this.idleState);
                    break;
                default:
                    return false;
            }
            return true;
        }

        public void exit() {
            if (this.requestId != -1) {
                TcpHandshakeDelayMeasurer.getInstance().cancelDelayTask(this.requestId);
                this.requestId = -1;
            }
            DataScoreCalc.this.log("VideoScoreState exit");
        }
    }

    /**
     * Holds the machine outside DefaultState while the screen is off, and performs the final
     * teardown.
     */
    public final class WaitingState extends State {
        public WaitingState() {
        }

        /**
         * Anything other than screen on and destroy is unhandled here, including TCP, DNS and
         * config updates.
         */
        public boolean processMessage(Message msg) {
            DataScoreCalc.this.log("WatingState msg.what=" + msg.what);
            switch (msg.what) {
                case 6:
                    // Queued before re-entering DefaultState, whose entry starts its own check;
                    // IdleState serves this recheck if the machine is idle when it is due.
                    DataScoreCalc.this.sendMessageDelayed(3, 10000);
                    DataScoreCalc.this.transitionTo(DataScoreCalc.this.defaultState);
                    return true;
                case 8:
                    // Undoes each registration made in the constructor; quitNow then stops the
                    // machine ahead of any messages still queued.
                    DataScoreCalc.this.config.configChangeListeners.remove(DataScoreCalc.this.configChange);
                    synchronized (DataScoreCalc.this.dataEvent.screenListeners) {
                        DataScoreCalc.this.dataEvent.screenListeners.remove(DataScoreCalc.this.eventChange);
                    }
                    DataScoreCalc.this.dnsMonitor.listeners.remove(DataScoreCalc.this.dnsEventListener);
                    DataScoreCalc.this.sceneEvent.listeners.remove(DataScoreCalc.this.sceneEventChange);
                    DataScoreCalc.this.messenger.unregisterUpdate(DataScoreCalc.this.tcpScoreListener);
                    DataScoreCalc.this.messenger.delNetworkLink(DataScoreCalc.this.ifIndex);
                    DataScoreCalc.this.quitNow();
                    return true;
                default:
                    return false;
            }
        }

        public void enter() {
            DataScoreCalc.this.log("WatingState enter");
        }

        public void exit() {
            DataScoreCalc.this.log("WatingState exit");
        }
    }

    /**
     * Wires this instance to the shared monitors and starts the machine; DefaultState.enter runs
     * on the given looper once start() takes effect.
     */
    public DataScoreCalc(Context context, DataScoreConfig config, DataNetworkManager netMan, ScreenStateMonitor dataEvent, AppForegroundMonitor appMonitor, DataScoreMessenger messenger, DataSceneEvent sceneEvent, DataScoreDns dnsMonitor, DataScoreRecorder recorder, Network network, Looper looper, ArrayList<IOplusNetScoreChange> appNetScoreChanges) {
        super("DataScoreCalc-" + network.netId, looper);
        log("DataScoreCalc create");
        this.context = context;
        this.network = network;
        this.handler = new Handler(looper);
        // Looper.myLooper() is the constructing thread's looper, which need not be the machine's
        // looper.
        this.toastHandler = new Handler(Looper.myLooper());
        this.config = config;
        this.netManager = netMan;
        this.dataEvent = dataEvent;
        this.appMonitor = appMonitor;
        this.messenger = messenger;
        this.sceneEvent = sceneEvent;
        this.dnsMonitor = dnsMonitor;
        this.recorder = recorder;
        this.netScoreChanges = appNetScoreChanges;
        log("DataScoreCalc init");
        // A failure here is only logged; the states are still added and the machine is started
        // with whatever fields were already set.
        try {
            this.netId = network.netId;
            this.ifIndex = this.netManager.getInterfaceIndex(this.netId);
            this.ifName = this.netManager.getInterfaceName(this.netId);
            NetworkCapabilities networkCapabilities = this.netManager.getNetworkCapabilities(network);
            // Missing capabilities mean not cellular.
            boolean cellular = networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            this.isCellular = cellular;
            // The membership checks stop a listener that is already registered from being added a
            // second time.
            if (!this.config.configChangeListeners.contains(this.configChange)) {
                this.config.configChangeListeners.add(this.configChange);
            }
            this.dataEvent.addScreenListener(this.eventChange);
            if (!this.dnsMonitor.listeners.contains(this.dnsEventListener)) {
                this.dnsMonitor.listeners.add(this.dnsEventListener);
            }
            if (!this.sceneEvent.listeners.contains(this.sceneEventChange)) {
                this.sceneEvent.listeners.add(this.sceneEventChange);
            }
            this.messenger.registerUpdate(this.tcpScoreListener);
            log("DataScoreCalc init mIfName=" + this.ifName);
        } catch (Exception e) {
            String sb = new StringBuilder(EffectUtils.newBuilderWith("DataScoreCalc init failed!")).append(e.getMessage()).toString();
            NetworkUtils.logErrorWithTag(getName(), sb);
        }
        // The idle, checking, video and QoE-stuck states share DefaultState as their parent, so
        // its screen, destroy and config handling applies to all of them; WaitingState has no
        // parent.
        addState(this.defaultState);
        addState(this.idleState, this.defaultState);
        addState(this.checkingState, this.defaultState);
        addState(this.videoScoreState, this.defaultState);
        addState(this.qoeStuckState, this.defaultState);
        addState(this.waitingState);
        setDbg(false);
        setInitialState(this.defaultState);
        start();
        log("DataScoreCalc end");
    }

    public final void log(String message) {
        NetworkUtils.logDebugWithTag(getName(), message);
    }

    /**
     * Teardown goes through the message queue: DefaultState moves to WaitingState and defers
     * message 8, which WaitingState then uses to unregister and quit.
     */
    public final void destroy() {
        log("DataScoreCalc destroy mIfName=" + this.ifName);
        sendMessage(8);
    }

    /**
     * Integer mean of the buffered latencies, truncated, and 0 when the buffer is empty. For
     * example, 30, 40 and 45 give 115/3 = 38.
     */
    public final int getAvgLatency(RingBuffer<DnsEvent> buffer) {
        DnsEvent[] events = (DnsEvent[]) buffer.toArray();
        int sum = 0;
        for (DnsEvent e : events) {
            sum += e.latencyMs;
        }
        if (events.length == 0) {
            return 0;
        }
        return sum / events.length;
    }

    /**
     * Runs from onDnsEvent, on the machine's looper.
     */
    public static void updateDnsEvent(DataScoreCalc self, DnsEvent event) {
        // Keeps a filtered history of DNS latencies for this network, derives lastDnsScore from
        // it, and notifies when the change matters.
        int number = self.config.fgDnsFactor;
        int avg = self.getAvgLatency(self.dnsEventList);
        long currentTime = self.lastDnsEventTime;
        // More than 5 seconds since the last update: history, outliers and DNS scores start over
        // with this event alone, and nothing is notified. lastDnsUpdateTime is refreshed only by
        // events for this network.
        if (currentTime - self.lastDnsUpdateTime > DNS_CACHE_TIME) {
            self.log("updateDnsEvent clear Dns Event list for max dns timer");
            self.dnsEventList.clear();
            self.cacheList.clear();
            self.lastOrgDnsScore = 0;
            self.lastDnsScore = 0;
            self.lastDnsUpdateTime = self.lastDnsEventTime;
            self.dnsEventList.append(event);
            return;
        }
        self.lastDnsUpdateTime = currentTime;
        // Until the buffer holds five events, events are only stored and no score is computed.
        if (self.dnsEventList.size() < 5) {
            self.log("dns evnet list is " + self.dnsEventList.size() + ", smaller than 5, so return");
            self.dnsEventList.append(event);
            return;
        }
        // An event more than five times the current average is held as an outlier; an average of
        // 40 puts 250 in the cache. A normal event throws the held outliers away.
        if (event.latencyMs > avg * 5) {
            self.log("dns latency bigger than avg 5 times,add to cache");
            self.cacheList.add(event);
        } else {
            self.log("clear cache list");
            self.cacheList.clear();
        }
        // Five consecutive outliers are taken as the new normal and appended together, the current
        // event included; while fewer are held, the event changes no score.
        if (self.cacheList.size() == 5) {
            self.log("cache list reach max size,add to cal list");
            for (DnsEvent cacheEvent : self.cacheList) {
                self.dnsEventList.append(cacheEvent);
            }
            self.cacheList.clear();
        } else if (self.cacheList.size() == 0) {
            self.dnsEventList.append(event);
        } else {
            self.log("mCacheList size is not null,so return");
            return;
        }
        self.lastOrgDnsScore = event.latencyMs;
        avg = self.getAvgLatency(self.dnsEventList);
        self.log("updateDnsEvent mLastOrgDnsScore=" + self.lastOrgDnsScore + " avg=" + avg);
        if (avg != 0) {
            if (self.appMonitor.isForegroundUid(event.uid)) {
                self.log("DataScoreCalc updateDnsEvent isUidInFgApps");
                // For a foreground uid, fgDnsFactor is the percentage given to this event. With
                // weight 30, latency 200 and average 100: (200*30 + 70*100) / 100 = 130.
                self.lastDnsScore = ((event.latencyMs * number) + ((100 - number) * avg)) / 100;
            } else {
                self.lastDnsScore = avg;
            }
        } else {
            self.lastDnsScore = self.lastOrgDnsScore;
        }
        // Notifies on the first score, on any event slower than badDnsLatency, or on a fast event
        // while the total is below goodScore and the TCP score is positive.
        if (self.isFirstNotify || event.latencyMs > self.config.badDnsLatency || (event.latencyMs < self.config.goodDnsLatency && self.lastTotalScore < self.config.goodScore && self.lastTcpScore > 0)) {
            self.log("DataScoreCalc updateDnsEvent notifyScore");
            self.notifyScore(1, self.getNotifyScore(self.lastTcpScore, self.lastDnsScore));
        }
    }

    /**
     * Total score is the TCP score minus the DNS term in hundredths of ms, floored at 0. When the
     * newest DNS event is over 5 seconds old the DNS term is scaled by 5000/gap: TCP 100, DNS 3000
     * and a gap of 10000 ms give 3000*0.5 = 1500, then 15, so the result is 85.
     */
    public final int getNotifyScore(int tcpScore, int dnsScore) {
        log("DataScoreCalc getNotifyScore tcpScore=" + tcpScore + " dnsScore=" + dnsScore);
        // Milliseconds since the newest DNS event on any network.
        int timegap = (int) (SystemClock.elapsedRealtime() - this.lastDnsEventTime);
        if (timegap > 5000) {
            float percentage = 1.0f / (((float) timegap) / 5000.0f);
            dnsScore = (int) (((float) dnsScore) * percentage);
            log("DataScoreCalc getNotifyScore dnsScore=" + dnsScore + " percentage=" + percentage);
        }
        // Integer division, so a DNS term under 100 ms costs nothing.
        dnsScore /= 100;
        if (tcpScore - dnsScore < 0) {
            return 0;
        }
        return tcpScore - dnsScore;
    }

    /**
     * Filters, records and broadcasts a score. The first call always passes, as does crossing
     * badScore in either direction; otherwise a nonzero score within 4 of the last is dropped, and
     * 0 always passes. With badScore 60, going from 72 to 75 is dropped and going from 62 to 58
     * passes.
     */
    public final void notifyScore(int reason, int score) {
        log("notifyScore " + reason + "," + score);
        int lastScore = this.lastTotalScore;
        log("needNotify lastScore=" + lastScore + " score=" + score + " mIsFirstNotify=" + this.isFirstNotify);
        boolean needNotify = true;
        if (this.isFirstNotify) {
            this.isFirstNotify = false;
        } else if ((lastScore < this.config.badScore && score >= this.config.badScore) || (lastScore >= this.config.badScore && score < this.config.badScore)) {
            log(lastScore < this.config.badScore ? "last score is bad, new score is ok" : "last score is ok, new score is bad");
        } else if (score != 0 && Math.abs(lastScore - score) < 5) {
            log("score diff < 5");
            needNotify = false;
        }
        if (needNotify) {
            boolean betterScore;
            // Better only when the new score lies within 0 to maxScore and is above the previous
            // total.
            if (score <= this.config.maxScore && score >= 0 && this.lastTotalScore < score) {
                betterScore = true;
            } else {
                betterScore = false;
            }
            // Recorded before lastTotalScore changes; the callbacks below receive both the old and
            // the new totals.
            this.recorder.reportNetworkScore(score, reason, this.appMonitor.getForegroundApps(), this.lastTcpScore, this.lastDnsScore, this.netManager.getNetworkCapabilities(this.network), this.network, false);
            int originalTotalScore = this.lastTotalScore;
            this.lastTotalScore = score;
            log("really notifyscore better:" + betterScore + ", score:" + score);
            // Holds the same lock that TcpScoreListener uses for KPI callbacks. A RemoteException
            // from one listener is logged and the rest still hear the score.
            synchronized (this.netScoreChanges) {
                for (IOplusNetScoreChange change : this.netScoreChanges) {
                    try {
                        change.networkScoreChange(this.network.getNetId(), originalTotalScore, this.lastTotalScore, betterScore, this.lastDnsScore, this.lastTcpScore);
                    } catch (RemoteException e) {
                        log("notifyScore fail!");
                    }
                }
            }
            // Built on every notification; the toast is posted only when the property is enabled.
            String message = "TotalScore=" + score + ",-DnsScore=" + this.lastDnsScore + ",TcpScore=" + this.lastTcpScore + ",netid=" + this.network.getNetId();
            if (SystemProperties.getBoolean(TOAST_ENABLE_PROPERY, false)) {
                this.toastHandler.post(new ToastTask(this, message));
            }
        }
    }

    /**
     * True while a recheck (message 3) is queued; IdleState checks it so rechecks do not stack.
     */
    public static boolean hasPendingTimeout(DataScoreCalc self) {
        return self.hasMessages(3);
    }

    /**
     * The threshold is stored before the message is queued, so QoeStuckState compares its results
     * with it; the log shows the previous value.
     */
    public final void updateQoeEvent(boolean qoeStart, int goodTcpLatency) {
        log("updateQoeEvent: " + qoeStart + " goodTcpDelay=" + this.goodTcpLatency);
        this.goodTcpLatency = goodTcpLatency;
        if (qoeStart) {
            sendMessage(25);
        } else {
            sendMessage(26);
        }
    }

    /**
     * Turns on video lag mode, which routes IdleState's rechecks through VideoScoreState, and
     * keeps only the latest lag flag queued by first removing older message 23s.
     */
    public final void updateVideoFrameLag(boolean start) {
        log("updateVideoFrameLag");
        if (!this.isVideoLagOn) {
            this.isVideoLagOn = true;
            log("updateVideoFrameLag update to on");
        }
        removeMessages(23);
        sendMessage(23, Boolean.valueOf(start));
    }

    /**
     * Removes queued rechecks; IdleState calls it on exit.
     */
    public static void cancelRecheck(DataScoreCalc self) {
        self.removeMessages(3);
    }

    /**
     * Removes queued frame-lag updates so that a message sent again afterwards is the only copy.
     */
    public static void removeVideoLagMessage(DataScoreCalc self) {
        self.removeMessages(23);
    }
}

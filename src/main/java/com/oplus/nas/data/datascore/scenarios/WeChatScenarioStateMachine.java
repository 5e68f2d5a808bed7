/*
 * Runs the per-network score state machine for one app scenario and computes its score from
 * packet, retransmission and RTT counters held by the parent class. Every state is a child of
 * nrBlerState, so any message a child does not handle falls through to it. Messages 14, 15, 18 and
 * 19 move the machine between activeState, videoState and defaultState, which the logs call the
 * stuck state. calculateScore picks one of five scenario rules by traffic volume and direction,
 * and returns the score with a label naming the rule used.
 */
package com.oplus.nas.data.datascore.scenarios;

import android.content.Context;
import android.net.Network;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.android.internal.util.State;
import com.oplus.nas.data.comm.AppForegroundMonitor;
import com.oplus.nas.data.comm.DataNetworkManager;
import com.oplus.nas.data.comm.TcpHandshakeDelayMeasurer;
import com.oplus.nas.data.datascore.DataScoreConfig;
import com.oplus.nas.data.datascore.DataScoreDns;
import com.oplus.nas.data.datascore.DataScoreMessenger;
import com.oplus.nas.data.datascore.DataScoreRecorder;
import com.oplus.network.IOplusNetScoreChange;

import java.util.ArrayList;

import util.EffectUtils;

public final class WeChatScenarioStateMachine extends NetworkScoreStateMachine {
    /**
     * Built during field initialisation, which runs after super() and before the constructor body,
     * so it is non-null when setupStates adds it.
     */
    public VideoState videoState = new VideoState();

    public WeChatScenarioStateMachine(Context context, int netId, Looper looper, Network network, DataNetworkManager dataNetworkManager, TcpHandshakeDelayMeasurer tcpMeasurer, DataScoreConfig dataScoreConfig, DataScoreDns dataScoreDns, DataScoreMessenger dataScoreMessenger, AppForegroundMonitor appForegroundMonitor, DataScoreRecorder dataScoreRecorder, ArrayList<IOplusNetScoreChange> arrayList) {
        super(context, "WeChatScenarios", netId, network, dataNetworkManager, tcpMeasurer, dataScoreConfig, dataScoreDns, dataScoreMessenger, appForegroundMonitor, dataScoreRecorder, arrayList);
        // States must be registered before start(). setupStates does both, so the machine is
        // already running in activeState when the constructor returns.
        setupStates();
    }

    @Override
    public final void setupStates() {
        // nrBlerState is added first as the root, and each later addState names it as parent. A
        // false return from any child's handler therefore passes the message up to it.
        addState(this.nrBlerState);
        addState(this.inactiveState, this.nrBlerState);
        addState(this.activeState, this.nrBlerState);
        addState(this.defaultState, this.nrBlerState);
        addState(this.videoState, this.nrBlerState);
        setInitialState(this.activeState);
        start();
    }
    @Override
    public final boolean onActiveMessage(Message message) {
        int what = message.what;
        logd("ActiveState processActiveStateMessage " + what);
        boolean handleEvent = true;

        switch (what) {
            case 14:
                transitionTo(this.defaultState);
                break;
            case 19:
                log("ActiveState EVENT_WECHAT_VIDEO_START");
                transitionTo(this.videoState);
                break;
            default:
                handleEvent = false;
                break;
        }

        return handleEvent;
    }
    @Override
    public final Pair<Integer, String> calculateScore() {
        String str;
        int avgRetransRate = 0;
        // Only the uplink RTT feeds every threshold below; no downlink RTT is read.
        int avgRtt = this.uplinkRtt;
        int totalDownlinkPackets = this.downlinkPackets + this.uplinkPackets + this.downlinkRetransPackets + this.uplinkRetransPackets;
        // The zero check avoids a 0/0 division when no packets were counted in either direction.
        if (totalDownlinkPackets == 0) {
            avgRetransRate = 0;
        } else {
            // Weights each direction's retransmission rate by its share of all packets,
            // retransmissions included, then truncates to int. Example: 300 downlink and 100
            // uplink packets with no retransmissions, and rates of 10 and 30, give 0.75*10 +
            // 0.25*30 = 15.
            avgRetransRate = (int) ((((float) (this.downlinkPackets + this.downlinkRetransPackets)) / ((float) (this.downlinkPackets + this.downlinkRetransPackets + this.uplinkPackets + this.uplinkRetransPackets))) * ((float) this.downlinkRetransRate) + (((float) (this.uplinkPackets + this.uplinkRetransPackets)) / ((float) (this.downlinkPackets + this.downlinkRetransPackets + this.uplinkPackets + this.uplinkRetransPackets))) * ((float) this.uplinkRetransRate));
        }
        int score = 0;
        // Scenario 1 needs more than 200 packets in either direction, an RTT under 900 and a
        // blended rate under 20, so the example above qualifies. The branches are tried in order,
        // so each later one only sees traffic that failed the earlier tests.
        if ((this.downlinkPackets > 200 || this.uplinkPackets > 200) && avgRtt < 900 && avgRetransRate < 20) {
            logd("scenarios 1");
            score = EffectUtils.computeRemainder(avgRetransRate, 100, 16, 800, 100);
            str = "scenarios 1";
        } else if (this.downlinkPackets + this.downlinkRetransPackets > 6 * (this.uplinkPackets + this.uplinkRetransPackets) && this.uplinkPackets + this.downlinkPackets > 22) {
            logd("scenarios 2 mdownlink_packets > 3 * muplink_packets avgRtt" + avgRtt + " avgRetransrate=" + avgRetransRate);
            // RTT tiers run from the highest down, and the final else covers 101 to 200. Every
            // tier but the lowest subtracts avgRtt/100 using integer division, so an RTT of 450
            // takes 4 points off the base of 59.
            if (avgRtt > 430) {
                score = EffectUtils.computeRemainder(avgRetransRate, 59, 16, 800, 59) - (avgRtt / 100);
            } else if (avgRtt > 300) {
                score = EffectUtils.computeOffsetRatio(this.downlinkRetransRate, this.uplinkRetransRate, 70, 16, 800, 70) - (avgRtt / 100);
            } else if (avgRtt > 200) {
                score = EffectUtils.computeOffsetRatio(this.downlinkRetransRate, this.uplinkRetransRate, 80, 16, 800, 80) - (avgRtt / 100);
            } else if (avgRtt <= 100) {
                score = EffectUtils.computeOffsetRatio(this.downlinkRetransRate, this.uplinkRetransRate, 100, 16, 800, 100);
            } else {
                score = EffectUtils.computeOffsetRatio(this.downlinkRetransRate, this.uplinkRetransRate, 90, 16, 800, 90) - (avgRtt / 100);
            }
            str = "scenarios 2";
        } else if (this.uplinkPackets + this.downlinkPackets > 22) {
            logd("scenarios 3 muplink_packets + mdownlink_packets > 10 avgRtt" + avgRtt);
            if (avgRtt > 450) {
                score = EffectUtils.computeOffsetRatio(this.downlinkRetransRate, this.uplinkRetransRate, 59, 8, 800, 59) - (avgRtt / 100);
            } else if (avgRtt > 350) {
                score = EffectUtils.computeOffsetRatio(this.downlinkRetransRate, this.uplinkRetransRate, 70, 8, 800, 70) - (avgRtt / 100);
            } else if (avgRtt > 250) {
                score = EffectUtils.computeOffsetRatio(this.downlinkRetransRate, this.uplinkRetransRate, 80, 8, 800, 80) - (avgRtt / 100);
            } else if (avgRtt > 150) {
                score = EffectUtils.computeOffsetRatio(this.downlinkRetransRate, this.uplinkRetransRate, 90, 8, 800, 90) - (avgRtt / 100);
            } else {
                score = EffectUtils.computeOffsetRatio(this.downlinkRetransRate, this.uplinkRetransRate, 100, 8, 800, 100) - (avgRtt / 100);
            }
            str = "scenarios 3";
        } else if (this.uplinkPackets + this.downlinkPackets <= 22 && (this.uplinkRetransRate > 30 || this.downlinkRetransRate > 30) && avgRtt > 500) {
            logd("scenarios 4 avgRtt" + avgRtt);
            score = EffectUtils.computeOffsetRatio(this.downlinkRetransRate, this.uplinkRetransRate, 59, 8, 800, 59) - (avgRtt / 10);
            str = "scenarios 4";
        } else {
            logd("scenarios 5 mdnsScore=" + this.dnsScore);
            // With no packets and a zero uplink rate, the previous score is kept unchanged.
            if (this.uplinkPackets + this.downlinkPackets == 0 && this.uplinkRetransRate == 0) {
                score = this.score;
            } else if (this.uplinkRtt < 100 && this.uplinkRetransRate < 30) {
                score = EffectUtils.computeOffsetRatio(this.downlinkRetransRate, this.uplinkRetransRate, 100, 8, 800, 100) - (avgRtt / 100);
            } else if (this.uplinkRtt < 200) {
                score = EffectUtils.computeOffsetRatio(this.downlinkRetransRate, this.uplinkRetransRate, 90, 8, 800, 90) - (avgRtt / 100);
            } else if (this.uplinkRtt < 300) {
                score = EffectUtils.computeOffsetRatio(this.downlinkRetransRate, this.uplinkRetransRate, 80, 8, 800, 80) - (avgRtt / 100);
            } else if (this.uplinkRtt < 430) {
                score = EffectUtils.computeOffsetRatio(this.downlinkRetransRate, this.uplinkRetransRate, 70, 8, 800, 70) - (avgRtt / 100);
            } else {
                score = EffectUtils.computeOffsetRatio(this.downlinkRetransRate, this.uplinkRetransRate, 60, 8, 800, 60) - (avgRtt / 100);
            }
            str = "scenarios 5";
        }
        logd("totalScore:" + score);
        return new Pair<>(score, str);
    }
    @Override
    public final boolean onDefaultMessage(Message message) {
        int msgId = message.what;
        switch (msgId) {
            case 14:
                // Already stuck: the enter-stuck event is consumed without action.
                break;
            case 15:
                logd("StuckState EVENT_EXIT_WECHAT_STUCK");
                transitionTo(this.videoState);
                // After the move to videoState, a score of 100 is reported under this machine's
                // name. The transition itself takes effect only after this handler returns.
                notifyScoreChange(100, "WeChatScenarios");
                break;
            case 18:
                logd("StuckState EVENT_WECHAT_VIDEO_STOP");
                transitionTo(this.activeState);
                break;
            default:
                logd("StuckState not handle message " + msgId);
                return false;
        }
        return true;
    }
    @Override
    public final void onActiveEnter() {
    }
    @Override
    public final void onActiveExit() {
    }
    @Override
    public final void onDefaultEnter() {
        logd("StuckState enter");
    }
    @Override
    public final void onDefaultExit() {
        logd("StuckState exit");
    }

    /**
     * A child of nrBlerState, entered from activeState or defaultState. Message 14 goes to
     * defaultState and 18 goes back to activeState; all other messages are passed to the parent.
     */
    public final class VideoState extends State {
        @Override
        public final void enter() {
            WeChatScenarioStateMachine.this.logd("VideoState enter");
        }

        @Override
        public final boolean processMessage(Message message) {
            switch (message.what) {
                case 14:
                    WeChatScenarioStateMachine.this.logd("VideoState EVENT_ENTER_WECHAT_STUCK");
                    WeChatScenarioStateMachine.this.transitionTo(WeChatScenarioStateMachine.this.defaultState);
                    break;
                case 18:
                    WeChatScenarioStateMachine.this.logd("VideoState EVENT_WECHAT_VIDEO_STOP");
                    WeChatScenarioStateMachine.this.transitionTo(WeChatScenarioStateMachine.this.activeState);
                    break;
                default:
                    WeChatScenarioStateMachine.this.logd("VideoState not handle msg " + message.what);
                    return false;
            }
            return true;
        }

        @Override
        public final void exit() {
            WeChatScenarioStateMachine.this.logd("VideoState exit");
        }
    }
}

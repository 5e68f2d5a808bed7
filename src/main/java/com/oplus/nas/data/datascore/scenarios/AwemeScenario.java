/*
 * Scores network quality for a fixed set of short-video packages, using two states of the
 * inherited score state machine. In the active state it only waits for stuck report 28 from a
 * listed package; a stuck report moves it to the default state, which its logs call the stuck
 * state. Entering that state starts a TCP handshake probe when the score is above 60, and
 * schedules expiry message 30 after 1000. The probe result (29) or the expiry is turned into a
 * score by handleHandShakeDelay. Three good delays, or a not-stuck report, return to the active
 * state, while KPI message 2 is rescored through calculateScore. mStuckProbeId ties each result to
 * the probe in flight.
 */
package com.oplus.nas.data.datascore.scenarios;

import android.content.Context;
import android.net.Network;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.oplus.nas.data.comm.AppForegroundMonitor;
import com.oplus.nas.data.comm.DataNetworkManager;
import com.oplus.nas.data.comm.TcpHandshakeDelayMeasurer;
import com.oplus.nas.data.datascore.DataScoreConfig;
import com.oplus.nas.data.datascore.DataScoreDns;
import com.oplus.nas.data.datascore.DataScoreMessenger;
import com.oplus.nas.data.datascore.DataScoreRecorder;
import com.oplus.network.IOplusNetScoreChange;

import java.util.ArrayList;

/**
 * This class presents AWEME scenarios.
 */
public final class AwemeScenario extends NetworkScoreStateMachine {
    /** Packages whose stuck reports are handled by this scenario. */
    private static final String AVAILABLE_STUCK_PNS =
            "com.ss.android.ugc.aweme,com.ss.android.article.video,com.kuaishou.nebula,com.smile.gifmaker";

    /**
     * Id of the handshake probe in flight, or -1 when none; result messages with another id are
     * ignored.
     */
    public int mStuckProbeId = -1;
    /**
     * Count of good handshake delays since entering the default state; reaching three moves back
     * to the active state.
     */
    public int mNormalDelayCount = 0;
    /**
     * Last probe delay that was scored.
     */
    public long mLastHandShakeDelay = 0;


    public AwemeScenario(Context context, int slotId, Looper looper, Network network, DataNetworkManager dataNetworkManager,
            TcpHandshakeDelayMeasurer messageScheduler, DataScoreConfig dataScoreConfig, DataScoreDns dataScoreDns,
            DataScoreMessenger dataScoreMessenger, AppForegroundMonitor appForegroundMonitor,
            DataScoreRecorder dataScoreRecorder, ArrayList<IOplusNetScoreChange> listeners) {
        super(context, "AWeMeScenarios", slotId, network, dataNetworkManager, messageScheduler, dataScoreConfig, dataScoreDns, dataScoreMessenger, appForegroundMonitor, dataScoreRecorder, listeners);
        setupStates();
    }

    @Override
    public final void onActiveEnter() {

    }

    @Override
    public final void onActiveExit() {

    }

    @Override
    public final void onDefaultEnter() {
        // Every entry starts the good-delay count again.
        mNormalDelayCount = 0;
        logd("StuckState enter");
        // At a score of 60 or less no probe is started and the current score stands.
        if(score>60) {
            try {
                // 29: handshake probe result, 30: probe expired
                mStuckProbeId = messageScheduler.getTcpHandshakeDelay(network, getHandler(), 29, config.getNetCheckUrl());
                ScenariosManager.getInstance().setTcpShakeCount("AWeMeScenarios");
                // Message 30 fires after 1000 and is treated as a timed-out probe unless a result
                // arrives first.
                sendMessageDelayed(30, 1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onDefaultExit() {
        logd("StuckState exit");
        // Removing the expiry, cancelling the probe and clearing the id make any late result fail
        // the id check.
        removeMessages(30);
        if (mStuckProbeId != -1) {
            messageScheduler.cancelDelayTask(mStuckProbeId);
        }
        mStuckProbeId = -1;
    }

    @Override
    public final boolean onActiveMessage(Message msg) {
        int what = msg.what;
        boolean ret = true;
        logd("ActiveState processActiveStateMessage " + what);
        switch (what) {
            case 28: // stuck report of an app
                Bundle bundle = msg.getData();
                String packageName = bundle.getString("stuckPN");
                Boolean isStuck = bundle.getBoolean("isStuck");
                // A substring test on the comma-separated list, so a name matches if it occurs
                // anywhere in it; reports from other packages are still consumed here.
                if(!AVAILABLE_STUCK_PNS.contains(packageName)){
                    break;
                }
                // A report with isStuck false changes nothing in this state.
                if (isStuck) {
                    transitionTo(defaultState);
                }
                break;
            default:
                // Any other message returns false.
                ret = false;
                break;
        }
        return ret;
    }
    @Override
    public final Pair<Integer, String> calculateScore() {
        int tScore = 0;
        String scenarios = "scenarios";
        // With fewer than 8 packets in total, the score comes from uplink RTT, e.g. uplinkRtt 400
        // with retrans rates 0 up and 9 down gives 59 - 8 - 40 = 11.
        if ((downlinkPackets + uplinkPackets) < 8) {
            logd("processNetworkKPIChange UL or DL package is small than 8");
            if (uplinkRtt > 358 || (uplinkRtt > 200 && uplinkRetransRate == 100)) {
                tScore = 59 - (int) ((uplinkRetransRate + 8 * downlinkRetransRate) / 9.0) - (int) (uplinkRtt / 10.0);
            } else if (uplinkRtt < 358 && score < 60){
                logd("rtt small 358");
                tScore =  (int)( 100- uplinkRtt * 1.11/10);
            } else {
                tScore = score;
            }
            scenarios = "low package";
        } else {
            int avgRtt = 0;
            // When downlink RTT is more than 6 times uplink, or uplink more than 7 times downlink,
            // the smaller is used (up 50, down 400 gives 50); otherwise the mean.
            if (downlinkRtt > (uplinkRtt * 6) || (uplinkRtt > (downlinkRtt * 7))) {
                avgRtt = Math.min(uplinkRtt, downlinkRtt);
            } else {
                avgRtt = (uplinkRtt + downlinkRtt) / 2;
            }
            int avgRetransRate = 0;
            // Retransmission rates are weighted by each direction's share of packets, e.g. 100
            // downlink packets at rate 10 and none uplink give 10; no packets gives 0.
            int totalPackageNum = uplinkPackets + uplinkRetransPackets + downlinkPackets + downlinkRetransPackets;
            if (totalPackageNum != 0) {
                avgRetransRate = (int) (((float) (downlinkPackets + downlinkRetransPackets) / totalPackageNum) * downlinkRetransRate
                        +  ((float)(uplinkPackets + uplinkRetransPackets) / totalPackageNum) * uplinkRetransRate);
            }
            // Heavy traffic with a sound uplink scores near 100, e.g. avgRetransRate 32 gives 98.
            if (((downlinkPackets > 100 || uplinkPackets > 100) && (uplinkRtt < 400 && uplinkRetransRate < 20))) {
                logd("scenarios 1");
                tScore = 100 - (int) (avgRetransRate / 16.0);
                scenarios = "scenarios 1";
            } else if (downlinkPackets + downlinkRetransPackets > (uplinkPackets + uplinkRetransPackets) * 6 && (uplinkPackets + downlinkPackets) > 22) {
                logd("scenarios 2 mdownlink_packets > 3 * muplink_packets avgRtt" + avgRtt + " avgRetransrate=" + avgRetransRate);
                // With heavy uplink loss and a very slow downlink, the downlink RTT replaces the
                // average.
                if (uplinkRetransRate > 30 && downlinkRtt > 2000 && downlinkPackets > 30) {
                    avgRtt = downlinkRtt;
                }

                if (avgRtt > 350 || (avgRtt > 200 && uplinkRetransRate >= 75) || (downlinkRtt > 10000 && uplinkRtt > 150 && uplinkRetransRate >= 50)) {
                    tScore = 59 - (int) (avgRetransRate / 16.0) - avgRtt/100;
                } else if (avgRtt > 300) {
                    tScore = 70 - (int) (avgRetransRate / 16.0) - avgRtt/100;
                } else if (avgRtt > 200) {
                    tScore = 80 - (int) (avgRetransRate / 16.0) - avgRtt/100;
                } else if (avgRtt > 100) {
                    tScore = 90 - (int) (avgRetransRate / 16.0) - avgRtt/100;
                } else {
                    tScore = 100 - (int) (avgRetransRate / 16.0);
                }
                scenarios = "scenarios 2";
            } else if ((downlinkPackets + uplinkPackets) > 22) {
                // When uplink has more than half as many packets as downlink, uplink RTT decides
                // the tier.
                if((uplinkPackets*2 > downlinkPackets)){
                    avgRtt = uplinkRtt;
                }
                logd("scenarios 3 muplink_packets + mdownlink_packets > 10 avgRtt" + avgRtt);
                // Example: avgRtt 300, uplink rate 9 and downlink rate 0 give 80 - 1 - 3 = 76.
                if (avgRtt > 420) {
                    tScore = 59 - (int) ((uplinkRetransRate + 8 * downlinkRetransRate) / 9.0) - avgRtt/100;
                } else if (avgRtt > 350) {
                    tScore = 70 - (int) ((uplinkRetransRate + 8 * downlinkRetransRate) / 9.0) - avgRtt/100;
                } else if (avgRtt > 250) {
                    tScore = 80 - (int) ((uplinkRetransRate + 8 * downlinkRetransRate) / 9.0) - avgRtt/100;
                } else if (avgRtt > 150) {
                    tScore = 90 - (int) (avgRetransRate / 8.0) - avgRtt/100;
                } else {
                    tScore = 100 - (int) ((uplinkRetransRate + 9 * downlinkRetransRate) / 10.0) - avgRtt/100;
                }
                scenarios = "scenarios 3";
            } else if((downlinkPackets+uplinkPackets <= 22) && (uplinkRetransRate > 30 || downlinkRetransRate > 30) && avgRtt > 500){
                tScore = 59 - (int)((uplinkRetransRate +8*downlinkRetransRate)/9.0) - avgRtt/10;
                logd("scenarios 4 avgRtt" + avgRtt);
                scenarios = "scenarios 4";
            } else {
                logd("scenarios 5 mdnsScore=" + dnsScore);
                // Keeps the current score unless uplink RTT, downlink RTT or uplink loss crosses
                // these limits.
                if (((uplinkRtt <= 390) && (uplinkRtt <= 200 || uplinkRetransRate != 100)) &&
                        (downlinkRtt <= 950 || uplinkRetransRate < 50) && (uplinkRetransRate < 70)) {
                    tScore = score;
                } else {
                    tScore = 59 - (int)((uplinkRetransRate +8*downlinkRetransRate)/9.0) - uplinkRtt/10;
                }
                scenarios = "scenarios 5";
            }
        }
        logd("totalScore:" + tScore);
        // The label names the branch taken; onDefaultMessage uses only the score.
        return new Pair<>(tScore, scenarios);
    }

    @Override
    public final boolean onDefaultMessage(Message msg) {
        int what = msg.what;
        boolean ret = true;
        switch (what){
            case 30: // handshake probe expired
                logd("StuckState EVETNT_AWEME_RPOBE_EXPIRE");
                // On expiry a late result is removed and the probe cancelled, and it is scored as
                // a delay of 1000, which handleHandShakeDelay maps to 0.
                removeMessages(29);
                messageScheduler.cancelDelayTask(mStuckProbeId);
                handleHandShakeDelay(1000L);
                mStuckProbeId = -1;
                break;
            case 29: // handshake probe result: arg1 probe id, arg2 result code, obj delay
                int tcpHandShakeResult = 0;
                long tcpHandShakeDelay = 0;
                boolean checkDone = false;

                // Results from an earlier or cancelled probe are not handled.
                if(mStuckProbeId != msg.arg1){
                    ret = false;
                    break;
                }
                removeMessages(30);
                tcpHandShakeResult = msg.arg2;
                logd("tcpHandShakeResult " + tcpHandShakeResult);
                // Result codes 300 to 399 report the fixed score 99999 and 500 to 599 report
                // nothing; in both cases the delay is not scored and the message returns false.
                if(tcpHandShakeResult>=300 && tcpHandShakeResult < 400) {
                    logd("tcpHandShakeResult isCellularNetwork and redirect ");

                    notifyScoreChange(99999, "aweme");
                    checkDone = true;
                }else if(tcpHandShakeResult>=500 && tcpHandShakeResult < 600) {
                    logd("tcpHandShakeResult server error");
                    checkDone = true;
                }
                if(!checkDone) {
                    // msg.obj must hold a Long for this unboxing cast.
                    tcpHandShakeDelay = (long) msg.obj;
                    mLastHandShakeDelay = tcpHandShakeDelay;
                    logd("StuckState EVETNT_WECHAT_STUCK_RPOBE_RESULT delay " + tcpHandShakeDelay);
                    handleHandShakeDelay(tcpHandShakeDelay);
                    mStuckProbeId = -1;
                } else {
                    ret = false;
                }
                break;
            case 28: // stuck report of an app
                Bundle data = msg.getData();
                String packageName = data.getString("stuckPN");
                Boolean isStuck = data.getBoolean("isStuck");
                if(!AVAILABLE_STUCK_PNS.contains(packageName)){
                    ret = false;
                    break;
                }
                if(isStuck) {
                    // A new probe starts only when none is in flight and the score is above 60.
                    if (mStuckProbeId == -1) {
                        if (score > 60) {
                            mStuckProbeId = messageScheduler.getTcpHandshakeDelay(network, getHandler(), 29, config.getNetCheckUrl());
                            sendMessageDelayed(30, 1000L);
                        } else {
                            logd("StuckState current score is slow than 60, no need trigger handshake");
                        }
                    } else {
                        logd("StuckState mNetworkProbeId isn't -1");
                    }
                } else {
                    // A report that the app is no longer stuck returns to the active state at
                    // once.
                    transitionTo(activeState);
                }
                break;
            case 2: // network KPI changed
                log("StuckState EVENT_NETWORK_KPI_CHANGE");
                // KPI changes are rescored in this state; onActiveMessage returns false for
                // message 2.
                Pair<Integer, String> result = calculateScore();
                notifyScoreChange(result.first, "AWeMeScenarios");
                break;
            default:
                logd("StuckState not handle message " + what);
                ret = false;
        }
        return ret;
    }

    public final void handleHandShakeDelay(long delayTime){
        logd("handleHandShakeDelay");
        // Delays above 300 fall into bands of 100 that each lose 10 points, plus 1 per full 10
        // inside the band, e.g. 450 gives 50 - 5 = 45 and 401 gives 50; above 900 scores 0.
        if(delayTime > 300) {
            int bandScore;
            if (delayTime <= 400) {
                bandScore = (int) (60 - (delayTime - 300) / 10);
            } else if (delayTime <= 500) {
                bandScore = (int) (50 - (delayTime - 400) / 10);
            } else if (delayTime <= 600) {
                bandScore = (int) (40 - (delayTime - 500) / 10);
            } else if (delayTime <= 700) {
                bandScore = (int) (30 - (delayTime - 600) / 10);
            } else if (delayTime <= 800) {
                bandScore = (int) (20 - (delayTime - 700) / 10);
            } else if (delayTime <= 900) {
                bandScore = (int) (10 - (delayTime - 800) / 10);
            } else {
                bandScore = 0;
            }
            // A slow probe lowers the good-delay count by one rather than resetting it.
            if (mNormalDelayCount > 0) {
                mNormalDelayCount--;
            }
            notifyScoreChange(bandScore, "aweme");
            logd("handleHandShakeDelay mLastTotalScore " + score);
        }else{
            logd("handleHandShakeDelay current delay is good, mNormalDelayCount is " +  mNormalDelayCount);
            mNormalDelayCount ++;
            // The third net good delay returns to the active state.
            if(mNormalDelayCount >= 3){
                transitionTo(activeState);
            }
        }
    }
}

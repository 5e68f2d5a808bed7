/*
 * Scores network quality for a game as a state machine whose active, inactive and battle states
 * all sit under the NR BLER state. Bundle events become messages: battle start or end (9 or 10)
 * and latency reports (8). Active state moves to battle on 9 or 8, and battle moves back on 10.
 * While in active or battle state, message 7 samples total device traffic once a second in the
 * parent state; entering either state starts that loop and leaving it stops it. Latency reports in
 * battle, and signal changes (4) that no child consumes, run calcScore, which buckets latency and
 * subtracts weighted radio penalties before publishing.
 */
package com.oplus.nas.data.datascore.scenarios;

import android.content.Context;
import android.net.Network;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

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

/**
 * @Description Game场景算分
 */
public final class GameScenarios extends NetworkScoreStateMachine {
    /**
     * Battle child state of this machine; it is created before setupStates so addState can
     * register it, and it publishes 100 when left.
     */
    public BattleState battleState;
    /**
     * Latest valid game latency; it stays -1 until the first report, yet calcScore still reads it
     * when a signal change arrives first.
     */
    public long latency = -1;
    /**
     * Raw value parsed from the latest report, kept even when it is -1 and therefore not copied
     * into latency.
     */
    public long lastLatency = -1;
    /**
     * Byte baselines for the rate loop; -1 means no sample yet, so the next tick only records a
     * baseline.
     */
    public long lastRxBytes = -1;
    public long lastTxBytes = -1;
    /** Traffic in KB over the last 1 s tick; -1 until the second tick. */
    private float mLastRate = -1;

    public GameScenarios(Context c, int phoneId, Looper looper, Network network, DataNetworkManager dataNetworkManager, TcpHandshakeDelayMeasurer tcpHandshakeDelayMeasurer, DataScoreConfig config, DataScoreDns dnsMonitor, DataScoreMessenger dataScoreMessenger, AppForegroundMonitor appForegroundMonitor, DataScoreRecorder dataScoreRecorder, ArrayList<IOplusNetScoreChange> netScoreChangeCbs) {
        super(c, "GameScenarios", phoneId, network, dataNetworkManager, tcpHandshakeDelayMeasurer, config, dnsMonitor, dataScoreMessenger, appForegroundMonitor, dataScoreRecorder, netScoreChangeCbs);
        battleState = new BattleState();
        setupStates();
    }

    @Override
    public void onActiveEnter() {
        logd("ActiveState enter");
        // Starts the once-a-second traffic sampling loop that the NR BLER parent state handles.
        sendMessage(7);
        ScenariosManager scenariosManager = ScenariosManager.getInstance();
        // Asks the shared manager so a battle already in progress goes straight to battle state
        // without waiting for a 9 message.
        if (scenariosManager != null && scenariosManager.isInGameBattle()) {
            logd("in game battle and transit to battlestate");
            transitionTo(battleState);
        }
    }

    @Override
    public void onActiveExit() {
        logd("ActiveState exit");
        stopRateSampling();
    }

    /**
     * Cancels the pending self-rescheduled rate sample so the loop started on enter does not keep
     * running. The byte baseline is cleared so the next loop starts from a fresh sample.
     */
    private void stopRateSampling() {
        // Each tick reschedules itself, so the pending 7 must be removed; on an active-to-battle
        // move this exit runs before battle's enter sends a new 7, leaving one loop.
        removeMessages(7);
        lastRxBytes = -1;
        lastTxBytes = -1;
    }

    @Override
    public void onNrBlerEnter() {
    }

    @Override
    public void onNrBlerExit() {

    }

    @Override
    public void setupStates() {
        logd("initState");
        // NR BLER is the root, so messages a child does not handle, such as 7 and 4, fall through
        // to onNrBlerMessage.
        addState(nrBlerState);
        addState(inactiveState, nrBlerState);
        addState(activeState, nrBlerState);
        addState(battleState, nrBlerState);
        // Starts in active state, whose enter begins rate sampling and may jump to battle at once.
        setInitialState(activeState);
        /**最后调用start()方法开启状态机*/
        this.start();
    }

    @Override
    public void onBundleEvent(int action, Bundle bundle) {
        logd("onTelephonyEventReport"+action);
        switch (action) {
            // Battle start or end event: true becomes 9 and false becomes 10.
            case 3017:
                boolean isInBattle = bundle.getBoolean("gameState");
                sendMessage(isInBattle ? 9 : 10);
                logd("EVENT_DATA_GAME_BATTLE_SCENE state " + isInBattle);
                break;
            case 3022:
                // Latency is forwarded as the raw string and is parsed only in battle state.
                sendMessage(8, bundle.getString("latency"));
                logd("EVENT_GMAE_LATENCY_REPORT");
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onNrBlerMessage(Message msg) {
        switch (msg.what) {
            case 7:
                logd("DefaultState EVENT_GET_RATE");
                // Both baselines must be set; on the first tick only the baseline is stored, and
                // mLastRate keeps whatever value it had before.
                if (lastRxBytes != -1 && lastTxBytes != -1) {
                    // Example: totals rising by 150000 bytes between ticks give 150000 / 1000 =
                    // 150. The counters are read again below for the new baseline.
                    mLastRate = (TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes() - lastTxBytes - lastRxBytes) / 1000f;
                    lastRxBytes = TrafficStats.getTotalRxBytes();
                    lastTxBytes = TrafficStats.getTotalTxBytes();
                    logd("mLastRate:" + mLastRate);
                } else {
                    lastRxBytes = TrafficStats.getTotalRxBytes();
                    lastTxBytes = TrafficStats.getTotalTxBytes();
                }
                // Repeats every 1000 ms until removeMessages(7) runs on state exit.
                sendMessageDelayed(7, 1000);
                break;
            case 4:
                logd("DefaultState EVEN_SIGNAL_STRENGTHS_CHANGE");
                logd("processSignalStrengthChange");
                // Uses the current latency, or -1 before any report, with the latest signal
                // values.
                calcScore();
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public boolean onActiveMessage(Message msg) {
        int action = msg.what;
        logd("ActiveState processActiveStateMessage action=" + action);
        boolean retVal = true;
        switch (action) {
            case 9:
                logd("ActiveState EVENT_ENTER_GAME_BATTLE");
                transitionTo(battleState);
                break;
            case 8:
                logd("ActiveState EVETN_GAME_INFO");
                // The latency this message carries is not parsed here; only reports that arrive in
                // battle state update latency.
                transitionTo(battleState);
                break;
            default:
                retVal = false;
                break;
        }
        return retVal;
    }

    public void calcScore() {

        logd("calcScore latency " + latency);
        // gameLevels is indexed up to 7, so it needs at least 8 entries; thresholds are checked in
        // order, and the first one not below latency picks the score.
        int[] levels = config.gameLevels;
        int score;
        logd("calcScore levels8 " + levels[7]);
        // Example: with levels[0] 50 and levels[1] 80, latency 70 fails the first check and passes
        // the second, giving 90; latency above levels[7] gives 0.
        if (latency <= levels[0]) {
            score = 100;
        } else if (latency <= levels[1]) {
            score = 90;
        } else if (latency <= levels[2]) {
            score = 80;
        } else if (latency <= levels[3]) {
            score = 70;
        } else if (latency <= levels[4]) {
            score = 60;
        } else if (latency <= levels[5]) {
            score = 50;
        } else if (latency <= levels[6]) {
            score = 40;
        } else if (latency <= levels[7]) {
            score = 30;
        } else {
            score = 0;
        }

        // Radio penalties apply only on cellular networks; each one is a share of the latency
        // score, weighted by k1 to k5.
        if (isCellularNetwork()) {

            float k1 = config.ratePercent;
            float k2 = config.rsrpPercent;
            float k3 = config.rsrqPercent;
            float k4 = config.snrPercent;
            float k5 = config.blerPercent;
            logd("k1-k5:" + k1 + " " + k2 + " " + k3 + " " + k4 + " " + k5);
            float s1;
            // Rate penalty is the full score*k1 at or below the worst rate and scales linearly
            // between worst and good; for example good 100, worst 20, rate 60, score 80 and k1 0.2
            // give 80*0.2*(40/80) = 8.
            if (mLastRate != -1 && !(mLastRate >= config.targetGoodRate)) { //如果不小于良好阈值则认为良好拿不到分数
                if (mLastRate <= config.targetWorstRate) {
                    s1 = (score * k1);
                } else {
                    s1 = (float) (score * k1 * Math.abs((config.targetGoodRate - mLastRate) / (config.targetGoodRate - config.targetWorstRate)));
                }
            } else {
                s1 = 0;
            }

            float s2;
            // RSRP, RSRQ and SINR use the same linear scheme, with -1 marking an unknown value
            // that earns no penalty.
            if (rsrp != -1 && !(rsrp >= config.targetGoodRsrp)) { //如果不小于良好阈值则认为良好拿不到分数
                if (rsrp <= config.targetWorstRsrp) {
                    s2 = (score * k2);
                } else {
                    s2 = (float) (score * k2 * Math.abs((float) (config.targetGoodRsrp - rsrp) / (config.targetGoodRsrp - config.targetWorstRsrp)));
                }
            } else {
                s2 = 0;
            }

            float s3;
            if (rsrq != -1 && !(rsrq >= config.targetGoodRsrq)) { //如果不小于良好阈值则认为良好拿不到分数
                if (rsrq <= config.targetWorstRsrq) {
                    s3 = (score * k3);
                } else {
                    s3 = (float) (score * k3 * Math.abs((float) (config.targetGoodRsrq - rsrq) / (config.targetGoodRsrq - config.targetWorstRsrq)));
                }
            } else {
                s3 = 0;
            }

            float s4;
            if (sinr != -1 && !(sinr >= config.targetGoodSnr)) { //如果不小于良好阈值则认为良好拿不到分数
                if (sinr <= config.targetWorstSnr) {
                    s4 = (score * k4);
                } else {
                    s4 = (float) (score * k4 * Math.abs((float) (config.targetGoodSnr - sinr) / (config.targetGoodSnr - config.targetWorstSnr)));
                }
            } else {
                s4 = 0;
            }

            // bler 求和时按整数累加
            int blerSum = 0;
            // Each entry is added into an int, so the running sum is truncated after every step,
            // and the sum is divided by 3 whatever the history size.
            Double[] blers = blerHistory.toArray();
            for (Double tmp : blers) {
                logd("mBlers:" + tmp);
                blerSum += tmp;
            }
            double bler = blerSum / 3.0;
            float s5;
            // BLER penalty runs the other way: higher is worse, the full penalty applies above
            // targetWorstBler, and it is linear between the two thresholds.
            if (!(bler <= config.targetGoodBler)) {//如果bler不大于良好阈值则认为良好拿不到分数
                if (bler > config.targetWorstBler) {
                    s5 = (score * k5);
                } else {
                    s5 = (float) Math.abs(((score * k5) * (bler - config.targetGoodBler)) / (config.targetGoodBler - config.targetWorstBler));
                }
            } else {
                s5 = 0;
            }
            logd("rate:" + mLastRate + " rsrp:" + rsrp + " rsrq:" + rsrq + " snr:" + sinr + " bler:" + this.bler);
            logd("s_rate:" + s1 + " s_rsrp:" + s2 + " s_rsrq:" + s3 + " s_snr:" + s4 + " s_bler:" + s5);
            // Penalties are subtracted as floats and the total is truncated to int.
            score = (int) (score - s1 - s2 - s3 - s4 - s5);
        }
        logd("calcScore totalScore=" + score);
        notifyScoreChange(score, "game");
    }

    public final class BattleState extends State {
        @Override
        public void enter() {
            logd("BattleState enter");
            // Restarts sampling; when coming from active, that state's exit has just removed the
            // pending tick and cleared the baseline.
            sendMessage(7);
        }

        @Override
        public void exit() {
            logd("BattleState exit");
            stopRateSampling();
            // Publishes 100 on leaving battle, replacing the last in-battle score.
            notifyScoreChange(100, "game");
        }

        @Override
        public boolean processMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    logd("BattleState EVENT_EXIT_GAME_BATTLE");
                    transitionTo(activeState);
                    break;

                case 8:
                    String latency = (String) msg.obj;
                    // Long.parseLong throws NumberFormatException on a null or non-numeric report
                    // string.
                    lastLatency = Long.parseLong(latency);
                    logd("BattleState EVETN_GAME_INFO game lastLatency is" + lastLatency);
                    // -1 marks an invalid report; latency keeps its previous value and no score is
                    // computed.
                    if (lastLatency != -1) {
                        GameScenarios.this.latency = lastLatency;
                        calcScore();
                    } else {
                        logd("game latency invalid, not handle");
                    }
                    break;

                default:
                    return false;
            }
            return true;
        }
    }
}

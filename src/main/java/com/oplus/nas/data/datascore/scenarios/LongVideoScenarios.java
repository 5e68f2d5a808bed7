/*
 * Computes a long-video network score and a label naming the rule that produced it, from uplink
 * and downlink packet counts, retransmission counts and rates, RTTs, and the previous score held
 * by the base state machine. Under 8 packets the outcome turns on uplink RTT and the previous
 * score. Otherwise an effective RTT and a packet-weighted retransmission rate are derived, and
 * five scenarios are tried in order: heavy traffic, downlink-heavy, more than 22 packets, few
 * packets with heavy loss and high RTT, and a fallback. Most scores are an EffectUtils result for
 * an RTT tier minus an RTT deduction.
 */
package com.oplus.nas.data.datascore.scenarios;

import android.content.Context;
import android.net.Network;
import android.os.Looper;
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

import util.EffectUtils;

public final class LongVideoScenarios extends NetworkScoreStateMachine {
    public LongVideoScenarios(Context c, int phoneId, Looper looper, Network network, DataNetworkManager dataNetworkManager, TcpHandshakeDelayMeasurer tcpHandshakeDelayMeasurer, DataScoreConfig config, DataScoreDns dnsMonitor, DataScoreMessenger dataScoreMessenger, AppForegroundMonitor appForegroundMonitor, DataScoreRecorder dataScoreRecorder, ArrayList<IOplusNetScoreChange> netScoreChangeCbs) {
        super(c, "LongVideoScenarios", phoneId, network, dataNetworkManager, tcpHandshakeDelayMeasurer, config, dnsMonitor, dataScoreMessenger, appForegroundMonitor, dataScoreRecorder, netScoreChangeCbs);
        setupStates();
    }

    @Override
    public Pair<Integer, String> calculateScore() {
        int mRetransRateTotal;
        int mRTTTotal;
        int totalScore;

        String label;
        // With fewer than 8 packets in total, the score depends on RTT alone or keeps the previous
        // score.
        if (downlinkPackets + uplinkPackets < 8) {
            label = "low package";
            logd("processNetworkKPIChange UL or DL package is small than 8");
            // An uplink RTT of exactly 358 matches neither bound and keeps score.
            if (uplinkRtt > 358 || (uplinkRtt > 200 && uplinkRetransRate == 100)) {
                // Example: uplinkRtt 500 subtracts 50 from the EffectUtils result with base 59.
                totalScore = EffectUtils.computeOffsetRatio(downlinkRetransRate, uplinkRetransRate, 59, 8, 800, 59) - (uplinkRtt / 10);
            } else if (uplinkRtt < 358 && score < 60) {
                logd("rtt small 358");
                // Example, used only when the previous score is below 60: uplinkRtt 200 gives 100
                // - 22.2 = 77.8, truncated to 77.
                totalScore = (int) (100.0d - ((((double) uplinkRtt) * 1.11d) / 10.0d));
            } else {
                // Also reached when uplinkRtt is below 358 but the previous score is 60 or more,
                // so that score is kept.
                totalScore = score;
            }
        } else {
            // Example: up 100 and down 700 exceed six times, so 100 is used; up 100 and down 500
            // average to 300.
            if (downlinkRtt > uplinkRtt * 6 || uplinkRtt > downlinkRtt * 6) { //如果大下行和上行rtt相差6倍延时以最小的上下行为准
                mRTTTotal = Math.min(uplinkRtt, downlinkRtt);
            } else {
                mRTTTotal = (uplinkRtt + downlinkRtt) / 2;
            }
            int mTotalPackets = downlinkPackets + uplinkPackets + downlinkRetransPackets + uplinkRetransPackets;
            // Guards the division below; each direction's weight includes its retransmitted
            // packets.
            if (mTotalPackets == 0) {
                mRetransRateTotal = 0;
            } else {
                // Example: downlink 100 packets at rate 10 and uplink 100 at rate 30, out of 200
                // total, give 0.5*10 + 0.5*30 = 20, truncated to int.
                mRetransRateTotal = (int) (((((float) (downlinkPackets + downlinkRetransPackets)) / ((float) mTotalPackets)) * ((float) downlinkRetransRate)) + ((((float) (uplinkPackets + uplinkRetransPackets)) / ((float) mTotalPackets)) * ((float) uplinkRetransRate)));
            }
            // A busy link with low uplink RTT and low uplink loss is scored from the combined
            // retransmission rate only, with no RTT deduction.
            if ((downlinkPackets > 240 || uplinkPackets > 240) && uplinkRtt < 400 && uplinkRetransRate < 20) {
                label = "scenarios 1";
                logd("scenarios 1");
                totalScore = EffectUtils.computeRemainder(mRetransRateTotal, 100, 16, 800, 100);
            } else if ((downlinkRetransPackets + downlinkPackets > 6 * (uplinkRetransPackets + uplinkPackets)) && (uplinkPackets + downlinkPackets > 22)) {
                label = "scenarios 2";
                logd("scenarios 2 mdownlink_packets > 3 * muplink_packets avgRtt" + mRTTTotal + " avgRetransrate=" + mRetransRateTotal);
                // With heavy uplink loss and a slow, busy downlink, the downlink RTT replaces the
                // derived one.
                if (uplinkRetransRate > 30 && (downlinkRtt > 2000 && downlinkPackets > 30)) {
                    mRTTTotal = downlinkRtt;
                }
                // RTT tiers pick the base 59, 70, 80, 90 or 100, and the deduction is RTT/100 in
                // integer math; for example RTT 300 lands in tier 80 and subtracts 3.
                if (mRTTTotal >= 400 || (mRTTTotal > 200 && uplinkRetransRate > 30)) {
                    totalScore = EffectUtils.computeRemainder(mRetransRateTotal, 59, 16, 800, 59) - (mRTTTotal / 100);
                } else if (mRTTTotal > 350) {
                    totalScore = EffectUtils.computeRemainder(mRetransRateTotal, 70, 16, 800, 70) - (mRTTTotal / 100);
                } else if (mRTTTotal > 250) {
                    totalScore = EffectUtils.computeRemainder(mRetransRateTotal, 80, 16, 800, 80) - (mRTTTotal / 100);
                } else if (mRTTTotal > 150) {
                    totalScore = EffectUtils.computeRemainder(mRetransRateTotal, 90, 16, 800, 90) - (mRTTTotal / 100);
                } else {
                    totalScore = EffectUtils.computeRemainder(mRetransRateTotal, 100, 16, 800, 100);
                }
            } else if (uplinkPackets + downlinkPackets > 22) {
                label = "scenarios 3";
                // Uplink RTT is used when uplink packets are more than half the downlink count.
                if (uplinkPackets * 2 > downlinkPackets) {
                    mRTTTotal = uplinkRtt;
                }
                logd("scenarios 3 muplink_packets + mdownlink_packets > 10 avgRtt" + mRTTTotal);
                // Tiers work as in scenario 2 but the top bound is 420; the 90 tier uses the
                // combined rate, the others use the two per-direction rates, and even the 100 tier
                // deducts RTT/100.
                if (mRTTTotal > 420 || (mRTTTotal > 200 && uplinkRetransRate > 30)) {
                    totalScore = EffectUtils.computeOffsetRatio(downlinkRetransRate, uplinkRetransRate, 59, 8, 800, 59) - (mRTTTotal / 100);
                } else if (mRTTTotal > 350) {
                    totalScore = EffectUtils.computeOffsetRatio(downlinkRetransRate, uplinkRetransRate, 70, 8, 800, 70) - (mRTTTotal / 100);
                } else if (mRTTTotal > 250) {
                    totalScore = EffectUtils.computeOffsetRatio(downlinkRetransRate, uplinkRetransRate, 80, 8, 800, 80) - (mRTTTotal / 100);
                } else if (mRTTTotal > 150) {
                    totalScore = EffectUtils.computeRemainder(mRetransRateTotal, 90, 8, 800, 90) - (mRTTTotal / 100);
                } else {
                    totalScore = EffectUtils.computeOffsetRatio(downlinkRetransRate, uplinkRetransRate, 100, 9, 800, 100) - (mRTTTotal / 100);
                }
            } else if ((uplinkPackets + downlinkPackets <= 22) && ((uplinkRetransRate > 30 || downlinkRetransRate > 30) && mRTTTotal > 500)) {
                label = "scenarios 4";
                logd("scenarios 4 avgRtt" + mRTTTotal);
                totalScore = EffectUtils.computeOffsetRatio(downlinkRetransRate, uplinkRetransRate, 59, 8, 800, 59) - (mRTTTotal / 10);
            } else {
                label = "scenarios 5";
                logd("scenarios 5 mdnsScore=" + dnsScore);
                // dnsScore is only logged; severe uplink RTT or loss gives the 59 base minus
                // uplinkRtt/10, and anything else keeps the previous score.
                if (uplinkRtt > 390 || ((uplinkRtt > 200 && uplinkRetransRate == 100) || (downlinkRtt > 1000 && uplinkRetransRate >= 50) || uplinkRetransRate >= 70)) {
                    totalScore = EffectUtils.computeOffsetRatio(downlinkRetransRate, uplinkRetransRate, 59, 8, 800, 59) - (uplinkRtt / 10);
                } else {
                    totalScore = score;
                }
            }
        }
        logd(EffectUtils.concatWithInt("totalScore:", totalScore));
        return new Pair(totalScore, label);
    }
}

/*
 * Decodes one protobuf-encoded modem statistics report and replays every sampled metric as a named
 * counter on the game trace. parseModemData parses the bytes into a common_info message, then
 * walks a fixed sequence of optional sections: LTE radio figures, NR radio figures, IPA transmit
 * and receive counts, LTE and NR link-layer figures, and finally event indications. Within each
 * present section the data list is iterated in order. Each sample's timestamp is rebased through
 * toAbsoluteMicros using the caller's base value and the report's own timestamp, so all points of
 * one report share one reference. Any exception inside the parse-and-trace block is logged and
 * swallowed, and counters already emitted stay in place.
 */
package com.oplus.nas.data.game;

import com.oplus.clusters.tgs.detect.config.OplusDataModemInfo;
import com.oplus.nas.data.comm.NetworkUtils;
import util.EffectUtils;

/**
 * The class has no fields and only static methods, so calls keep no state between reports and each
 * call needs its own base timestamp from the caller.
 */
public final class GameModemDataParser {

    // Converts a modem sample timestamp to the trace time base, scaled by 1000000.
    public static long toAbsoluteMicros(long baseTimestampSeconds, long referenceTimestamp, long timestamp){
        // Rebases the sample against the report reference before scaling. For example, base 100,
        // reference 40 and sample 45 give a sum of 105 and a result of 105000000. All three terms
        // are added, so they must share one unit, and a sample earlier than the reference simply
        // lowers the sum. The multiplication is in long arithmetic, so a sum above about 9.2
        // trillion wraps around silently instead of throwing.
        return  (baseTimestampSeconds - referenceTimestamp + timestamp) * 1000 * 1000;
    }

    /**
     * Returns nothing and reports failure only through the error log. modemData must hold a
     * serialized common_info message. baseTimestampSeconds is the fixed value that every sample in
     * this report is rebased onto.
     */
    public static void parseModemData(long baseTimestampSeconds,byte[] modemData){
        // The array length is read before the try, so a null array raises NullPointerException to
        // the caller instead of being logged by the catch below.
        NetworkUtils.logDebugWithTag("GameModemData", "recvModemStats " + modemData.length);
        try {
            // Protobuf parsing throws on malformed bytes, which lands in the catch. An empty array
            // parses to a message with no sections set, so no counter is emitted at all.
            com.oplus.clusters.tgs.detect.config.OplusDataModemInfo.common_info common_info
                    = OplusDataModemInfo.common_info.parseFrom(modemData);
            // The message is turned into text for this log line, so its length grows with the
            // number of samples in the report.
            NetworkUtils.logDebugWithTag("GameModemData", "recvModemStats parse result:" + common_info);

            // lte rsrp snr info
            if(common_info.hasLteRsrpSnrInfo()){
                // Samples are traced in list order. All eleven fields are emitted for every
                // sample, even when a field holds the default zero.
                for(OplusDataModemInfo.LTERsrpSNR.Data data : common_info.getLteRsrpSnrInfo().getDataList()){
                    // Recomputed for each sample because only data.getTimestamp() varies.
                    // common_info.getTimestamp() and the base stay fixed for the whole call.
                    long timestamp = toAbsoluteMicros(baseTimestampSeconds,common_info.getTimestamp(),data.getTimestamp());
                    // Counter names are literal strings. Changing one changes the counter under
                    // which its values appear in the trace.
                    GameTrace.getInstance().traceCounter("LTERsrpSNR-earfcn", data.getEarfcn(),timestamp);
                    GameTrace.getInstance().traceCounter("LTERsrpSNR-pic", data.getPci(),timestamp);
                    GameTrace.getInstance().traceCounter("LTERsrpSNR-cc", data.getCc(),timestamp);
                    GameTrace.getInstance().traceCounter("LTERsrpSNR-rsrp0", data.getRsrp0(),timestamp);
                    GameTrace.getInstance().traceCounter("LTERsrpSNR-rsrp1", data.getRsrp1(),timestamp);
                    GameTrace.getInstance().traceCounter("LTERsrpSNR-rsrp2", data.getRsrp2(),timestamp);
                    GameTrace.getInstance().traceCounter("LTERsrpSNR-rsrp3", data.getRsrp3(),timestamp);
                    GameTrace.getInstance().traceCounter("LTERsrpSNR-snr0", data.getSnr0(),timestamp);
                    GameTrace.getInstance().traceCounter("LTERsrpSNR-snr1", data.getSnr1(),timestamp);
                    GameTrace.getInstance().traceCounter("LTERsrpSNR-snr2", data.getSnr2(),timestamp);
                    GameTrace.getInstance().traceCounter("LTERsrpSNR-snr3", data.getSnr3(),timestamp);
                }
            }

            // nr rsrp info
            if(common_info.hasNrRsrpInfo()){
                // Seven counters per NR sample. The NR snr values are handled by the separate
                // section below rather than paired here as in the LTE section.
                for(OplusDataModemInfo.NRRsrp.Data data : common_info.getNrRsrpInfo().getDataList()){
                    long timestamp = toAbsoluteMicros(baseTimestampSeconds,common_info.getTimestamp(),data.getTimestamp());
                    GameTrace.getInstance().traceCounter("NRRsrp-arfcn", data.getArfcn(),timestamp);
                    GameTrace.getInstance().traceCounter("NRRsrp-pic", data.getPci(),timestamp);
                    GameTrace.getInstance().traceCounter("NRRsrp-cc", data.getCc(),timestamp);
                    GameTrace.getInstance().traceCounter("NRRsrp-rsrp0", data.getRsrp0(),timestamp);
                    GameTrace.getInstance().traceCounter("NRRsrp-rsrp1", data.getRsrp1(),timestamp);
                    GameTrace.getInstance().traceCounter("NRRsrp-rsrp2", data.getRsrp2(),timestamp);
                    GameTrace.getInstance().traceCounter("NRRsrp-rsrp3", data.getRsrp3(),timestamp);
                }
            }

            // nr snr info
            if(common_info.hasNrSnrInfo()){
                // snrtype is emitted at the same timestamp as the four snr values, so each value
                // can be read together with the type in force for that sample.
                for(OplusDataModemInfo.NRSNR.Data data : common_info.getNrSnrInfo().getDataList()){
                    long timestamp = toAbsoluteMicros(baseTimestampSeconds,common_info.getTimestamp(),data.getTimestamp());
                    GameTrace.getInstance().traceCounter("NRSNR-snrtype", data.getSnrType(),timestamp);
                    GameTrace.getInstance().traceCounter("NRSNR-snr0", data.getSnr0(),timestamp);
                    GameTrace.getInstance().traceCounter("NRSNR-snr1", data.getSnr1(),timestamp);
                    GameTrace.getInstance().traceCounter("NRSNR-snr2", data.getSnr2(),timestamp);
                    GameTrace.getInstance().traceCounter("NRSNR-snr3", data.getSnr3(),timestamp);
                }
            }

            // ipa tx info
            if(common_info.hasIpaTxInfo()){
                // The four transmit counts are traced as given. No ratio or difference between
                // samples is computed here.
                for(OplusDataModemInfo.IPATx.Data data : common_info.getIpaTxInfo().getDataList()){
                    long timestamp = toAbsoluteMicros(baseTimestampSeconds,common_info.getTimestamp(),data.getTimestamp());
                    GameTrace.getInstance().traceCounter("IPATX-num_p_drop_pkts", data.getNumPDropPkts(),timestamp);
                    GameTrace.getInstance().traceCounter("IPATX-num_p_drop_bytes", data.getNumPDropBytes(),timestamp);
                    GameTrace.getInstance().traceCounter("IPATX-num_p_total_pkts", data.getNumPTotalPkts(),timestamp);
                    GameTrace.getInstance().traceCounter("IPATX-num_p_total_bytes", data.getNumPTotalBytes(),timestamp);
                }
            }

            // ipa rx info
            if(common_info.hasIpaRxInfo()){
                // The receive section traces a different field set from the transmit one, so the
                // tx and rx counter names do not line up one to one.
                for(OplusDataModemInfo.IPARx.Data data : common_info.getIpaRxInfo().getDataList()){
                    long timestamp = toAbsoluteMicros(baseTimestampSeconds,common_info.getTimestamp(),data.getTimestamp());
                    GameTrace.getInstance().traceCounter("IPARX-num_p_drop_excep_pkts", data.getNumPDropExcepPkts(),timestamp);
                    GameTrace.getInstance().traceCounter("IPARX-num_p_drop_excep_bytes", data.getNumPDropExcepBytes(),timestamp);
                    GameTrace.getInstance().traceCounter("IPARX-num_c_total_pkts", data.getNumCTotalPkts(),timestamp);
                    GameTrace.getInstance().traceCounter("IPARX-num_c_total_bytes", data.getNumCTotalBytes(),timestamp);
                }
            }

            // lte ul pdcp info
            if(common_info.hasLteUlPdcpDiscardInfo()){
                // Two byte counts per sample, both sharing the sample's rebased timestamp.
                for(OplusDataModemInfo.LTEULPdcpDiscard.Data data : common_info.getLteUlPdcpDiscardInfo().getDataList()){
                    long timestamp = toAbsoluteMicros(baseTimestampSeconds,common_info.getTimestamp(),data.getTimestamp());
                    GameTrace.getInstance().traceCounter("LTEUlPdcpDiscard-discard_sdu_bytes", data.getDiscardSduBytes(),timestamp);
                    GameTrace.getInstance().traceCounter("LTEUlPdcpDiscard-data_pdu_bytes", data.getDataPduBytes(),timestamp);
                }
            }

            // lte mac bsr
            if(common_info.hasLteMacBsrInfo()){
                // From here on most sections trace two fields per sample with the same pattern.
                // Adding a field means adding another traceCounter call that reuses this loop's
                // timestamp.
                for(OplusDataModemInfo.LTEMacBsr.Data data : common_info.getLteMacBsrInfo().getDataList()){
                    long timestamp = toAbsoluteMicros(baseTimestampSeconds,common_info.getTimestamp(),data.getTimestamp());
                    GameTrace.getInstance().traceCounter("LTEMacBsr-ul_grant_avg", data.getUlGrantAvg(),timestamp);
                    GameTrace.getInstance().traceCounter("LTEMacBsr-bsr_bytes_avg", data.getBsrBytesAvg(),timestamp);
                }

            }

            // lte rach info
            if(common_info.hasLteRachInfo()){
                // rach_reason and rach_result are traced as plain numbers, with no mapping to
                // names here.
                for(OplusDataModemInfo.LTERach.Data data : common_info.getLteRachInfo().getDataList()){
                    long timestamp = toAbsoluteMicros(baseTimestampSeconds,common_info.getTimestamp(),data.getTimestamp());
                    GameTrace.getInstance().traceCounter("LTERach-rach_reason", data.getRachReason(),timestamp);
                    GameTrace.getInstance().traceCounter("LTERach-rach_result", data.getRachResult(),timestamp);
                }

            }

            // lte tx bler info
            if(common_info.hasLteTxBlerInfo()){
                // Pass and fail counts are traced separately. A block error ratio is therefore
                // computed outside this code, for example 3 failures and 97 passes give 3 divided
                // by 100, which is 0.03.
                for(OplusDataModemInfo.LTETxBler.Data data : common_info.getLteTxBlerInfo().getDataList()){
                    long timestamp = toAbsoluteMicros(baseTimestampSeconds,common_info.getTimestamp(),data.getTimestamp());
                    GameTrace.getInstance().traceCounter("LTETxBler-pass_tb_count", data.getPassTbCount(),timestamp);
                    GameTrace.getInstance().traceCounter("LTETxBler-fail_tb_count", data.getFailTbCount(),timestamp);
                }

            }

            // lte tx power info
            if(common_info.hasLteTxPowerInfo()){
                // Both power figures are traced as the averages the modem reports, without further
                // scaling.
                for(OplusDataModemInfo.LTETxPower.Data data : common_info.getLteTxPowerInfo().getDataList()){
                    long timestamp = toAbsoluteMicros(baseTimestampSeconds,common_info.getTimestamp(),data.getTimestamp());
                    GameTrace.getInstance().traceCounter("LTETxPower-cal_tx_power_avg", data.getCalTxPowerAvg(),timestamp);
                    GameTrace.getInstance().traceCounter("LTETxPower-max_power_avg", data.getMaxPowerAvg(),timestamp);
                }

            }

            // lte rx bler info
            if(common_info.hasLteRxBlerInfo()){
                // Mirrors the transmit section with CRC pass and fail counts, so the same kind of
                // ratio applies on the receive side.
                for(OplusDataModemInfo.LTERxBler.Data data : common_info.getLteRxBlerInfo().getDataList()){
                    long timestamp = toAbsoluteMicros(baseTimestampSeconds,common_info.getTimestamp(),data.getTimestamp());
                    GameTrace.getInstance().traceCounter("LTERxBler-crc_pass_number", data.getCrcPassNumber(),timestamp);
                    GameTrace.getInstance().traceCounter("LTERxBler-crc_fail_number", data.getCrcFailNumber(),timestamp);
                }

            }

            // nr ul pdcp info
            if(common_info.hasNrUlPdcpDiscardInfo()){
                // Same two-field pattern as the LTE PDCP section, but with its own field names.
                for(OplusDataModemInfo.NRULPdcpDiscard.Data data : common_info.getNrUlPdcpDiscardInfo().getDataList()){
                    long timestamp = toAbsoluteMicros(baseTimestampSeconds,common_info.getTimestamp(),data.getTimestamp());
                    GameTrace.getInstance().traceCounter("NRUlPdcpDiscard-discard_bytes", data.getDiscardBytes(),timestamp);
                    GameTrace.getInstance().traceCounter("NRUlPdcpDiscard-total_rx_bytes", data.getTotalRxBytes(),timestamp);
                }
            }

            // nr mac bsr info
            if(common_info.hasNrMacBsrInfo()){
                // Field names match the LTE MAC section at the same position. Only the counter
                // prefix tells the two radio technologies apart in the trace.
                for(OplusDataModemInfo.NRMacBsr.Data data : common_info.getNrMacBsrInfo().getDataList()){
                    long timestamp = toAbsoluteMicros(baseTimestampSeconds,common_info.getTimestamp(),data.getTimestamp());
                    GameTrace.getInstance().traceCounter("NrMacBsr-ul_grant_avg", data.getUlGrantAvg(),timestamp);
                    GameTrace.getInstance().traceCounter("NrMacBsr-bsr_bytes_avg", data.getBsrBytesAvg(),timestamp);
                }
            }

            // nr rach info
            if(common_info.hasNrRachInfo()){
                // Same reason and result pair as the LTE RACH section, traced as raw numbers.
                for(OplusDataModemInfo.NRRach.Data data : common_info.getNrRachInfo().getDataList()){
                    long timestamp = toAbsoluteMicros(baseTimestampSeconds,common_info.getTimestamp(),data.getTimestamp());
                    GameTrace.getInstance().traceCounter("NRRach-rach_reason", data.getRachReason(),timestamp);
                    GameTrace.getInstance().traceCounter("NRRach-rach_result", data.getRachResult(),timestamp);
                }
            }

            // nr tx bler info
            if(common_info.hasNrTxBlerInfo()){
                // NR pass and fail block counts, traced separately like their LTE counterparts.
                for(OplusDataModemInfo.NRTxBler.Data data : common_info.getNrTxBlerInfo().getDataList()){
                    long timestamp = toAbsoluteMicros(baseTimestampSeconds,common_info.getTimestamp(),data.getTimestamp());
                    GameTrace.getInstance().traceCounter("NRTxBler-pass_tb_count", data.getPassTbCount(),timestamp);
                    GameTrace.getInstance().traceCounter("NRTxBler-fail_tb_count", data.getFailTbCount(),timestamp);
                }
            }

            // nr tx power info
            if(common_info.hasNrTxPowerInfo()){
                // The NR power fields differ from the LTE ones, so the counter names do not mirror
                // the LTE power section.
                for(OplusDataModemInfo.NRTxPower.Data data : common_info.getNrTxPowerInfo().getDataList()){
                    long timestamp = toAbsoluteMicros(baseTimestampSeconds,common_info.getTimestamp(),data.getTimestamp());
                    GameTrace.getInstance().traceCounter("NRTxPower-cal_transmit_power_avg", data.getCalTransmitPowerAvg(),timestamp);
                    GameTrace.getInstance().traceCounter("NRTxPower-phy_mtpl_avg", data.getPhyMtplAvg(),timestamp);
                }
            }

            // nr rx bler info
            if(common_info.hasNrRxBlerInfo()){
                // NR CRC pass and fail counts follow the same pattern as the LTE receive section.
                for(OplusDataModemInfo.NRRxBler.Data data : common_info.getNrRxBlerInfo().getDataList()){
                    long timestamp = toAbsoluteMicros(baseTimestampSeconds,common_info.getTimestamp(),data.getTimestamp());
                    GameTrace.getInstance().traceCounter("NRRxBler-crc_pass_number", data.getCrcPassNumber(),timestamp);
                    GameTrace.getInstance().traceCounter("NRRxBler-crc_fail_number", data.getCrcFailNumber(),timestamp);
                }
            }

            // event ind info
            if(common_info.hasEventIndInfo()){
                // Every indication emits its event type. The sub-infos below are checked
                // independently, not as alternatives, so an indication that carries several of
                // them emits all of their counters at the same timestamp.
                for(OplusDataModemInfo.EventIndInfo.Data data : common_info.getEventIndInfo().getDataList()){
                    long timestamp = toAbsoluteMicros(baseTimestampSeconds,common_info.getTimestamp(),data.getTimestamp());
                    // Protobuf's Value getter returns the enum's raw number. Values missing from
                    // the local enum definition are therefore still traced as their number.
                    GameTrace.getInstance().traceCounter("EventInd-event_ind_type", data.getTypeValue(),timestamp);
                    if(data.hasLteRrcServiceInfo()){
                        // The service status and both cause codes are traced as raw enum numbers
                        // through their Value getters.
                        GameTrace.getInstance().traceCounter("EventInd-rrcService-svc_status", data.getLteRrcServiceInfo().getSvcStatusValue(),timestamp);
                        GameTrace.getInstance().traceCounter("EventInd-rrcService-no_svc_cause", data.getLteRrcServiceInfo().getNoSvcCauseValue(),timestamp);
                        GameTrace.getInstance().traceCounter("EventInd-rrcService-rlf_cause", data.getLteRrcServiceInfo().getRlfCauseValue(),timestamp);
                    }
                    if(data.hasLteRrcMobilityInfo()){
                        GameTrace.getInstance().traceCounter("EventInd-LteRrcMobility-mobility_type", data.getLteRrcMobilityInfo().getMobilityTypeValue(),timestamp);
                        // Booleans become 1 or 0 because they are traced as counter values like
                        // the numeric fields.
                        GameTrace.getInstance().traceCounter("EventInd-LteRrcMobility-mobility_started", data.getLteRrcMobilityInfo().getMobilityStarted() ? 1L : 0L,timestamp);
                        GameTrace.getInstance().traceCounter("EventInd-LteRrcMobility-mobility_stopped", data.getLteRrcMobilityInfo().getMobilityStopped() ? 1L : 0L,timestamp);
                        GameTrace.getInstance().traceCounter("EventInd-LteRrcMobility-mobility_success_status", data.getLteRrcMobilityInfo().getMobilitySuccessStatus() ? 1L : 0L,timestamp);
                        GameTrace.getInstance().traceCounter("EventInd-LteRrcMobility-source_rat", data.getLteRrcMobilityInfo().getSourceRatValue(),timestamp);
                        GameTrace.getInstance().traceCounter("EventInd-LteRrcMobility-target_rat", data.getLteRrcMobilityInfo().getTargetRatValue(),timestamp);
                    }
                    // Connection release details. This is the only sub-info here that reaches into
                    // a further nested message without a presence check.
                    if(data.hasLteRrcConnRelInfo()){
                        GameTrace.getInstance().traceCounter("EventInd-LteRrcConnRel-rel_reason", data.getLteRrcConnRelInfo().getRelReasonValue(),timestamp);
                        GameTrace.getInstance().traceCounter("EventInd-LteRrcConnRel-rel_detail_reason", data.getLteRrcConnRelInfo().getRelDetailReasonValue(),timestamp);
                        GameTrace.getInstance().traceCounter("EventInd-LteRrcConnRel-load_balancing_tau_is_reqd", data.getLteRrcConnRelInfo().getLoadBalancingTauIsReqd()? 1L : 0L,timestamp);
                        // getRedirInfo is read without a presence check. Protobuf returns a
                        // default instance when the field is unset, so these three redirection
                        // counters then read 0.
                        GameTrace.getInstance().traceCounter("EventInd-LteRrcConnRel-redir_info-is_redir", data.getLteRrcConnRelInfo().getRedirInfo().getIsRedir()? 1L : 0L,timestamp);
                        GameTrace.getInstance().traceCounter("EventInd-LteRrcConnRel-redir_info-redir_rat", data.getLteRrcConnRelInfo().getRedirInfo().getRedirRatValue(),timestamp);
                        GameTrace.getInstance().traceCounter("EventInd-LteRrcConnRel-redir_info-cs_fallback_highPriority", data.getLteRrcConnRelInfo().getRedirInfo().getCsFallbackHighPriority()? 1L : 0L,timestamp);
                        // The extended wait time is traced as a plain number, without unit
                        // conversion.
                        GameTrace.getInstance().traceCounter("EventInd-LteRrcConnRel-extended_wait_time", data.getLteRrcConnRelInfo().getExtendedWaitTime(),timestamp);
                        GameTrace.getInstance().traceCounter("EventInd-LteRrcConnRel-non_nas_procedure_performed", data.getLteRrcConnRelInfo().getNonNasProcedurePerformed()? 1L : 0L,timestamp);
                    }
                    if(data.hasNr5GRrcMobilityInd()){
                        // Besides the six fields shared with the LTE mobility block, the NR
                        // mobility block adds is_epsfb and is_intra_ho_start at the end.
                        GameTrace.getInstance().traceCounter("EventInd-NrRrcMobility-mobility_type", data.getNr5GRrcMobilityInd().getMobilityTypeValue(),timestamp);
                        GameTrace.getInstance().traceCounter("EventInd-NrRrcMobility-mobility_started", data.getNr5GRrcMobilityInd().getMobilityStarted() ? 1L : 0L,timestamp);
                        GameTrace.getInstance().traceCounter("EventInd-NrRrcMobility-mobility_stopped", data.getNr5GRrcMobilityInd().getMobilityStopped() ? 1L : 0L,timestamp);
                        GameTrace.getInstance().traceCounter("EventInd-NrRrcMobility-mobility_success_status", data.getNr5GRrcMobilityInd().getMobilitySuccessStatus() ? 1L : 0L,timestamp);
                        GameTrace.getInstance().traceCounter("EventInd-NrRrcMobility-source_rat", data.getNr5GRrcMobilityInd().getSourceRatValue(),timestamp);
                        GameTrace.getInstance().traceCounter("EventInd-NrRrcMobility-target_rat", data.getNr5GRrcMobilityInd().getTargetRatValue(),timestamp);
                        GameTrace.getInstance().traceCounter("EventInd-NrRrcMobility-is_epsfb", data.getNr5GRrcMobilityInd().getIsEpsfb() ? 1L : 0L,timestamp);
                        GameTrace.getInstance().traceCounter("EventInd-NrRrcMobility-is_intra_ho_start", data.getNr5GRrcMobilityInd().getIsIntraHoStart() ? 1L : 0L,timestamp);
                    }
                    if(data.hasMm5GRegistrationStartInd()){
                        // Registration start carries a single counter, the registration type as
                        // its raw enum number.
                        GameTrace.getInstance().traceCounter("EventInd-MM5GRegStartInd-reg_type", data.getMm5GRegistrationStartInd().getRegTypeValue(),timestamp);
                    }
                    if(data.hasMm5GDetachInd()){
                        // Cause fields are read only when a cause is present, so a detach
                        // indication without one emits nothing from this block.
                        if(data.getMm5GDetachInd().hasCause()){
                            GameTrace.getInstance().traceCounter("EventInd-MM5GDetachInd-cause-proc_type", data.getMm5GDetachInd().getCause().getProcTypeValue(),timestamp);
                            GameTrace.getInstance().traceCounter("EventInd-MM5GDetachInd-cause-rrc_failure_cause", data.getMm5GDetachInd().getCause().getRrcFailureCauseValue(),timestamp);
                            GameTrace.getInstance().traceCounter("EventInd-MM5GDetachInd-cause-ota_cause", data.getMm5GDetachInd().getCause().getOtaCauseValue(),timestamp);
                            GameTrace.getInstance().traceCounter("EventInd-MM5GDetachInd-cause-proc_failure", data.getMm5GDetachInd().getCause().getProcFailureValue(),timestamp);
                            // The local cause sits one level deeper and is guarded separately.
                            // When it is absent, only its two counters are skipped and the timer
                            // below is still traced.
                            if(data.getMm5GDetachInd().getCause().hasLocalCause()){
                                GameTrace.getInstance().traceCounter("EventInd-MM5GDetachInd-cause-local_cause-state", data.getMm5GDetachInd().getCause().getLocalCause().getStateValue(),timestamp);
                                GameTrace.getInstance().traceCounter("EventInd-MM5GDetachInd-cause-local_cause-cause", data.getMm5GDetachInd().getCause().getLocalCause().getCauseValue(),timestamp);
                            }
                            // The timer is traced last for every present cause, whether or not a
                            // local cause was found.
                            GameTrace.getInstance().traceCounter("EventInd-MM5GDetachInd-cause-timer", data.getMm5GDetachInd().getCause().getTimer(),timestamp);
                        }
                    }
                }
            }

        }catch (Exception e){
            // Catches every exception, from parsing and from the trace calls alike. A failure
            // partway stops the remaining sections of this report, while earlier counters stay
            // recorded. Nothing is rethrown, so the caller cannot tell success from failure.
            NetworkUtils.logErrorWithTag("GameModemData", EffectUtils.newBuilderWith("parse modem data faile!").append(e.getMessage()).toString());
        }
    }

}

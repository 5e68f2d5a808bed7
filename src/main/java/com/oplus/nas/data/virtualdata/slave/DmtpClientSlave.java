/*
 * Slave end of a DMTP link to a master device. dispatchMessage sorts incoming messages by msgId:
 * most are posted to the state machine's handler under its own message code, and some change local
 * telephony settings directly. Handled messages are usually answered with an empty reply. The
 * sendToMaster methods encode protobuf payloads and send requests 201 to 208 through dmtpManager,
 * and their callbacks log the result code. defaultDataSlot and primarySlot remember the master's
 * most recent slot choices, and updateNetworkPrimarySlot relies on primarySlot to restore the
 * master's value.
 */
package com.oplus.nas.data.virtualdata.slave;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.OplusTelephonyManager;
import android.telephony.SubscriptionManager;

import com.android.internal.util.StateMachine;
import com.oplus.dmtp.client.DmtpClient;
import com.oplus.dmtp.client.DmtpMessageWrap;
import com.oplus.dmtp.client.DmtpRequest;
import com.oplus.dmtp.client.DmtpResponseCallback;
import com.oplus.dmtp.client.DmtpUrl;
import com.oplus.nas.data.virtualdata.base.DmtpClientBase;
import com.oplus.nas.data.virtualdata.base.VirtualDataStateMachine;
import com.oplus.nas.data.virtualdata.comm.VirtualDataUtils;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg;

import util.EffectUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class DmtpClientSlave extends DmtpClientBase {
    /**
     * Slot from the master's last message 105; stays -1 until the first one arrives.
     */
    public int defaultDataSlot = -1;
    /**
     * The state machine's own handler, so inbound events are handled on the state machine's looper
     * rather than on the DMTP callback thread.
     */
    public Handler handler3;
    /**
     * Slot from the master's last message 106; -1 counts as an invalid index, which turns off the
     * restore in updateNetworkPrimarySlot.
     */
    public int primarySlot = -1;

    /**
     * The state machine must also be a StateMachine, or the cast throws ClassCastException.
     */
    public DmtpClientSlave(Context context, Looper looper, VirtualDataStateMachine virtualDataStateMachine) {
        super(context, looper, virtualDataStateMachine);
        this.tag = "DmtpClientSlave";
        this.handler3 = ((StateMachine) virtualDataStateMachine).getHandler();
    }

    @Override
    public final void dispatchMessage(DmtpMessageWrap dmtpMessageWrap) {
        int i = dmtpMessageWrap.msgId;
        EffectUtils.logConcatenated("messageReceive ", i, this.tag);
        if (i != 51) {
            if (i == 302) {
                VirtualDataUtils.logDebug(this.tag, "recvSetupDataCall ");
                // The whole wrap is posted, and no reply is sent from here.
                this.handler3.obtainMessage(103, dmtpMessageWrap).sendToTarget();
            } else if (i != 304) {
                if (i != 53) {
                    if (i != 54) {
                        switch (i) {
                            case 101:
                                VirtualDataUtils.logDebug(this.tag, "recvMasterShareConfirm " + dmtpMessageWrap);
                                this.handler3.obtainMessage(101, dmtpMessageWrap).sendToTarget();
                                return;
                            case 102:
                                VirtualDataUtils.logDebug(this.tag, "recvMasterNetworkInfoUpdate ");
                                this.handler3.obtainMessage(102, dmtpMessageWrap).sendToTarget();
                                return;
                            case 103:
                                VirtualDataUtils.logDebug(this.tag, "recvMasterSlaveApEnabled " + dmtpMessageWrap);
                                // Unlike the other cases, the reply goes straight through
                                // dmtpClient.sendResponse, and it is sent before the state machine
                                // is told.
                                this.dmtpManager.dmtpClient.sendResponse(dmtpMessageWrap, new byte[0]);
                                this.handler3.sendEmptyMessage(106);
                                return;
                            case 104:
                                handleSimStatusUpdate(dmtpMessageWrap);
                                return;
                            case 105:
                                try {
                                    // If parsing fails, the catch logs the error and the master
                                    // receives no reply.
                                    OplusDataShareMsg.MasterSlaveDefaultDataSubIdUpdate parseFrom = OplusDataShareMsg.MasterSlaveDefaultDataSubIdUpdate.parseFrom(dmtpMessageWrap.data);
                                    int slotId = parseFrom.getSlotId();
                                    int subId = parseFrom.getSubId();
                                    this.defaultDataSlot = slotId;
                                    VirtualDataUtils.logDebug(this.tag, "recvMasterDefaultDataSubIdChange " + slotId + "," + subId);
                                    // Maps the master's slot to local subscription ids, and each
                                    // id other than -1 is made the default in turn, so the last
                                    // one wins; for example, [3, -1] sets 3.
                                    int[] subId2 = SubscriptionManager.getSubId(slotId);
                                    VirtualDataUtils.logDebug(this.tag, "get local subids: " + Arrays.toString(subId2));
                                    // A null or empty result sets nothing but still sends the
                                    // reply.
                                    if (subId2 != null && subId2.length != 0) {
                                        for (int i2 : subId2) {
                                            if (i2 != -1) {
                                                ((SubscriptionManager) this.context.getSystemService("telephony_subscription_service")).setDefaultDataSubId(i2);
                                                VirtualDataUtils.logDebug(this.tag, "recvMasterDefaultDataSubIdChange set default subId " + i2);
                                            }
                                        }
                                    }
                                    replyTo(dmtpMessageWrap, new byte[0]);
                                    return;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    EffectUtils.logExceptionMessage(e, EffectUtils.newBuilderWith("recvMasterDefaultDataSubIdChange erro:"), this.tag);
                                    return;
                                }
                            case 106:
                                try {
                                    int slotId2 = OplusDataShareMsg.MasterSlavePrimarySlotUpdate.parseFrom(dmtpMessageWrap.data).getSlotId();
                                    this.primarySlot = slotId2;
                                    // putInt returns whether the write succeeded; that result is
                                    // only logged, and the reply is sent either way.
                                    boolean putInt = Settings.Global.putInt(this.context.getContentResolver(), "oplus_customize_multi_sim_network_primary_slot", slotId2);
                                    VirtualDataUtils.logDebug(this.tag, "recvMasterPrimarySlotUpdate " + slotId2 + " return " + putInt);
                                    replyTo(dmtpMessageWrap, new byte[0]);
                                    return;
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                    EffectUtils.logExceptionMessage(e2, EffectUtils.newBuilderWith("recvMasterPrimarySlotUpdate erro:"), this.tag);
                                    return;
                                }
                            case 107:
                                try {
                                    boolean change = OplusDataShareMsg.MasterSlaveSmartDdsUpdate.parseFrom(dmtpMessageWrap.data).getChange();
                                    VirtualDataUtils.logDebug(this.tag, "recvMasterSmartDdsSwitch " + change);
                                    // The change flag is posted boxed as the message object.
                                    this.handler3.obtainMessage(110, Boolean.valueOf(change)).sendToTarget();
                                    replyTo(dmtpMessageWrap, new byte[0]);
                                    return;
                                } catch (Exception e3) {
                                    e3.printStackTrace();
                                    EffectUtils.logExceptionMessage(e3, EffectUtils.newBuilderWith("recvMasterPrimarySlotUpdate erro:"), this.tag);
                                    return;
                                }
                            case 108:
                                try {
                                    VirtualDataUtils.logDebug(this.tag, "recvMasterConfirmShareConnectedStateMsg ");
                                    // Message 112 carries no payload; the state machine only
                                    // learns that the confirmation arrived.
                                    this.handler3.obtainMessage(112).sendToTarget();
                                    replyTo(dmtpMessageWrap, new byte[0]);
                                    return;
                                } catch (Exception e4) {
                                    e4.printStackTrace();
                                    EffectUtils.logExceptionMessage(e4, EffectUtils.newBuilderWith("recvMasterConfirmShareConnectedStateMsg erro:"), this.tag);
                                    return;
                                }
                            default:
                                EffectUtils.logConcatenated("unknown event ", i, this.tag);
                                return;
                        }
                    } else {
                        try {
                            VirtualDataUtils.logDebug(this.tag, "recvMasterP2pMacReq ");
                            // The whole wrap is posted before the reply, and an exception from
                            // either step is only logged.
                            this.handler3.obtainMessage(114, dmtpMessageWrap).sendToTarget();
                            replyTo(dmtpMessageWrap, new byte[0]);
                        } catch (Exception e5) {
                            EffectUtils.logExceptionMessage(e5, EffectUtils.newBuilderWith("recvMasterP2pMacReq err "), this.tag);
                        }
                    }
                } else {
                    try {
                        // The payload is decoded as UTF-8 text, and the string rather than the
                        // wrap is posted.
                        String str = new String(dmtpMessageWrap.data, StandardCharsets.UTF_8);
                        VirtualDataUtils.logDebug(this.tag, "recvMasterP2pMacUpdate " + str);
                        this.handler3.obtainMessage(113, str).sendToTarget();
                        replyTo(dmtpMessageWrap, new byte[0]);
                    } catch (Exception e6) {
                        EffectUtils.logExceptionMessage(e6, EffectUtils.newBuilderWith("recvMasterP2pMacUpdate err "), this.tag);
                    }
                }
            } else {
                VirtualDataUtils.logDebug(this.tag, "recvSlaveDeactivateDataCall" + dmtpMessageWrap);
                // The deactivate request is posted without a reply from here.
                this.handler3.obtainMessage(108, dmtpMessageWrap).sendToTarget();
            }
        } else {
            VirtualDataUtils.logDebug(this.tag, "recvMasterReleaseDataShare " + dmtpMessageWrap);
            // The release is posted first, then acknowledged.
            this.handler3.obtainMessage(107, dmtpMessageWrap).sendToTarget();
            replyTo(dmtpMessageWrap, new byte[0]);
        }
    }

    /**
     * Only state 10 triggers a SIM profile refresh of that slot; other states are just logged. The
     * reply follows in both cases, but a parse failure sends no reply.
     */
    public final void handleSimStatusUpdate(DmtpMessageWrap dmtpMessageWrap) {
        try {
            OplusDataShareMsg.MasterSlaveSimStatusUpdate parseFrom = OplusDataShareMsg.MasterSlaveSimStatusUpdate.parseFrom(dmtpMessageWrap.data);
            int slotId = parseFrom.getSlotId();
            int state = parseFrom.getState();
            VirtualDataUtils.logDebug(this.tag, "recvMasterSimStatusUpdate " + slotId + "," + state);
            if (state == 10) {
                OplusTelephonyManager.getInstance(this.context).simProfileRefresh(slotId, true, new int[0]);
            }
            replyTo(dmtpMessageWrap, new byte[0]);
        } catch (Exception e) {
            e.printStackTrace();
            EffectUtils.logExceptionMessage(e, EffectUtils.newBuilderWith("recvMasterSimStatusUpdate failed! "), this.tag);
        }
    }

    /**
     * Request 204 always carries slot 0 with allow set to true.
     */
    public final void sendToMasterConfirmUpdate() {
        VirtualDataUtils.logDebug(this.tag, "sendToMasterConfirmUpdate true");
        try {
            this.dmtpManager.sendRequest(204, OplusDataShareMsg.SlaveMasterShareConfirmUpdate.newBuilder().setSlotId(0).setAllow(true).build().toByteArray(), new DmtpResponseCallback() {
                @Override
                public void onResponse(int i, byte[] bArr) {
                    EffectUtils.logConcatenated("sendToMasterConfirmUpdate rsp return ", i, DmtpClientSlave.this.tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            EffectUtils.logExceptionMessage(e, EffectUtils.newBuilderWith("sendToMasterConfirmUpdate "), this.tag);
        }
    }

    /**
     * Request 206 with an empty body; an exception is printed but not logged with the tag.
     */
    public final void sendToMasterDeactivateDataCall() {
        VirtualDataUtils.logDebug(this.tag, "sendToMasterDeactivateDataCall");
        try {
            this.dmtpManager.sendRequest(206, new byte[0], new DmtpResponseCallback() {
                @Override
                public void onResponse(int i, byte[] bArr) {
                    EffectUtils.logConcatenated("sendToMasterDeactivateDataCall rsp return ", i, DmtpClientSlave.this.tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request 205 with an empty body; an exception is only printed.
     */
    public final void sendToMasterSetupDataCall() {
        VirtualDataUtils.logDebug(this.tag, "sendToMasterSetupDataCall");
        try {
            this.dmtpManager.sendRequest(205, new byte[0], new DmtpResponseCallback() {
                @Override
                public void onResponse(int i, byte[] bArr) {
                    EffectUtils.logConcatenated("sendToMasterSetupDataCall rsp return ", i, DmtpClientSlave.this.tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request 201 with an empty body; the response code reaches the state machine as arg1 of
     * message 105.
     */
    public final void sendToMasterShareRequest() {
        try {
            VirtualDataUtils.logDebug(this.tag, "sendToMasterShareRequest");
            this.dmtpManager.sendRequest(201, new byte[0], new DmtpResponseCallback() {
                @Override
                public void onResponse(int i, byte[] bArr) {
                    EffectUtils.logConcatenated("sendToMasterShareRequest rsp return ", i, DmtpClientSlave.this.tag);
                    DmtpClientSlave.this.handler3.obtainMessage(105, i, 0).sendToTarget();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            EffectUtils.logExceptionMessage(e, EffectUtils.newBuilderWith("sendToMasterShareRequest "), this.tag);
        }
    }

    /**
     * Request 203 carries the connected flag and the reason text.
     */
    public final void sendToMasterUpdateShareConnected(boolean z, String str) {
        try {
            VirtualDataUtils.logDebug(this.tag, "sendToMasterUpdateShareConnected " + z + "," + str);
            this.dmtpManager.sendRequest(203, OplusDataShareMsg.SlaveMasterShareDataChange.newBuilder().setConnected(z).setReason(str).build().toByteArray(), new DmtpResponseCallback() {
                @Override
                public void onResponse(int i, byte[] bArr) {
                    EffectUtils.logConcatenated("sendToMasterShareConnected rsp return ", i, DmtpClientSlave.this.tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            EffectUtils.logExceptionMessage(e, EffectUtils.newBuilderWith("sendToMasterUpdateShareConnected "), this.tag);
        }
    }

    /**
     * Sends directly through DmtpClient.getDefault() rather than dmtpManager. i picks the channel:
     * 1 gives ril1, 2 gives ril2, and any other value, such as 0 or 5, gives ril0.
     */
    public final void sendUnsoliDataCallList(int i, byte[] bArr) {
        try {
            // A null bArr throws here, and the catch logs it before anything is sent.
            VirtualDataUtils.logDebug(this.tag, "unsoliDataCallList send:20005size:" + bArr.length);
            String str = "ril0";
            if (i != 1) {
                if (i == 2) {
                    str = "ril2";
                }
            } else {
                str = "ril1";
            }
            DmtpClient.getDefault().excute(new DmtpRequest.Builder().setUrl(new DmtpUrl(false, "virtualcomm", str)).setMsgId(20005).setBody(bArr).setRely(true).build(), new DmtpResponseCallback() {
                @Override
                public void onResponse(int i, byte[] bArr) {
                    EffectUtils.logConcatenated("unsoliDataCallList rsp return ", i, DmtpClientSlave.this.tag);
                }
            }, 4);
            VirtualDataUtils.logDebug(this.tag, "unsoliDataCallList over");
        } catch (Exception e) {
            e.printStackTrace();
            EffectUtils.logExceptionMessage(e, EffectUtils.newBuilderWith("unsoliDataCallList exception!"), this.tag);
        }
    }

    /**
     * j is the current usage, j2 the daily and j3 the monthly figure; the log line prints the
     * daily figure first.
     */
    public final void sendToMasterDataUsageUpdate(long j, long j2, long j3) {
        VirtualDataUtils.logDebug(this.tag, "updateDataUsageToMaster " + j2 + "," + j);
        try {
            this.dmtpManager.sendRequest(208, OplusDataShareMsg.SlaveMasterDataUsageUpdate.newBuilder().setDataUsageCur(j).setDataUsageDay(j2).setDataUsageMonth(j3).build().toByteArray(), new DmtpResponseCallback() {
                @Override
                public void onResponse(int i, byte[] bArr) {
                    EffectUtils.logConcatenated("updateDataUsageToMaster rsp return ", i, DmtpClientSlave.this.tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            EffectUtils.logExceptionMessage(e, EffectUtils.newBuilderWith("updateDataUsageToMaster failed! "), this.tag);
        }
    }

    /**
     * Restores the master's primary slot whenever the requested slot differs from it. For example,
     * with primarySlot 0, i = 1 writes 0 back, and i = 0 does nothing. While primarySlot is still
     * -1, nothing is written.
     */
    public final void updateNetworkPrimarySlot(int i) {
        VirtualDataUtils.logDebug(this.tag, "updateNetworkPrimarySlot start " + i);
        try {
            SubscriptionManager subscriptionManager = (SubscriptionManager) this.context.getSystemService("telephony_subscription_service");
            boolean z = true;
            if (i == this.primarySlot || !SubscriptionManager.isValidSlotIndex(this.primarySlot)) {
                z = false;
            }
            if (z) {
                VirtualDataUtils.logDebug(this.tag, "rollback local primarySlot change " + this.primarySlot);
                Settings.Global.putInt(this.context.getContentResolver(), "oplus_customize_multi_sim_network_primary_slot", this.primarySlot);
            }
        } catch (Exception e) {
            e.printStackTrace();
            EffectUtils.logExceptionMessage(e, EffectUtils.newBuilderWith("updateNetworkPrimarySlot failed!"), this.tag);
        }
    }
}

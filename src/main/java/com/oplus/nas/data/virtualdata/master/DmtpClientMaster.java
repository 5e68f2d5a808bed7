/*
 * Master side of a DMTP link with a slave device. It sends protobuf-encoded requests about
 * cellular data sharing (share confirmation, network addresses, soft AP, SIM state, default data
 * subscription, primary slot, smart DDS) and turns incoming slave messages into state machine
 * messages. Outgoing requests go through the inherited dmtpManager. Each send method returns true
 * once the request is handed over, not when the slave answers. Replies the state machine acts on,
 * share confirm and network info, are posted to its handler. In those messages arg1 carries the
 * result, and obj is a Boolean telling whether arg1 came from a parsed response.
 */
package com.oplus.nas.data.virtualdata.master;

import android.content.Context;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.OplusTelephonyManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;

import com.android.internal.util.StateMachine;
import com.oplus.dmtp.client.DmtpMessageWrap;
import com.oplus.dmtp.client.DmtpResponseCallback;
import com.oplus.nas.data.virtualdata.base.DmtpClientBase;
import com.oplus.nas.data.virtualdata.base.VirtualDataStateMachine;
import com.oplus.nas.data.virtualdata.comm.VirtualDataUtils;
import com.oplus.nas.data.virtualdata.proto.OplusDataShareMsg;

import v3.ReflectUtils;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DmtpClientMaster extends DmtpClientBase {
    /**
     * The state machine's own handler, so every message posted here is processed by the state
     * machine rather than in the DMTP callback.
     */
    public Handler handler2;

    public DmtpClientMaster(Context context, Looper looper, VirtualDataStateMachine machine) {
        super(context, looper, machine);
        tag = "DmtpClientMaster";

        this.handler2 = ((StateMachine) machine).getHandler();
    }

    @Override
    public final void dispatchMessage(DmtpMessageWrap messageWrap) {
        int id = messageWrap.msgId;
        VirtualDataUtils.logDebug(tag, "messageReceive " + id);
        // forward each slave message to the state machine and acknowledge it
        switch (id) {
            case 53:
                handler2.obtainMessage(211, messageWrap).sendToTarget();
                replyTo(messageWrap, new byte[0]);
                break;
            case 54:
                handler2.obtainMessage(212, messageWrap).sendToTarget();
                replyTo(messageWrap, new byte[0]);
                break;
            case 201:
                handler2.sendEmptyMessage(203);
                replyTo(messageWrap, new byte[0]);
                break;
            case 202:
                handler2.sendEmptyMessage(204);
                replyTo(messageWrap, new byte[0]);
                break;
            case 203:
                handler2.obtainMessage(205, messageWrap).sendToTarget();
                replyTo(messageWrap, new byte[0]);
                break;
            case 204:
                handler2.obtainMessage(206, messageWrap).sendToTarget();
                replyTo(messageWrap, new byte[0]);
                break;
            case 205:
                handler2.sendEmptyMessage(207);
                replyTo(messageWrap, new byte[0]);
                break;
            case 206:
                handler2.sendEmptyMessage(208);
                replyTo(messageWrap, new byte[0]);
                break;
            case 207:
                handler2.sendEmptyMessage(209);
                replyTo(messageWrap, new byte[0]);
                break;
            case 208:
                handler2.obtainMessage(210, messageWrap).sendToTarget();
                replyTo(messageWrap, new byte[0]);
                break;
            case 209:
                handler2.obtainMessage(213, messageWrap).sendToTarget();
                replyTo(messageWrap, new byte[0]);
                break;
            case 210:
                handler2.sendEmptyMessage(214);
                replyTo(messageWrap, new byte[0]);
                break;
            case 211:
                handler2.sendEmptyMessage(215);
                replyTo(messageWrap, new byte[0]);
                break;
            default:
                VirtualDataUtils.logDebug(tag, "unknown id " + id);
        }
    }

    /**
     * Asks the slave, via request 101, whether sharing is allowed for the given slot. The answer
     * reaches the state machine as message 201. A nonzero transport code gives (code, FALSE), a
     * null parse gives (-1, FALSE), and a parsed response gives (1 if allowed else 0, TRUE). For
     * example, an answered allow arrives as arg1 1 with obj TRUE.
     */
    public boolean sendDataShareConfirm(int subId) {
        try {
            VirtualDataUtils.logDebug(tag, "sendDataShareConfirm " + subId);
            OplusDataShareMsg.MasterSlaveShareConfirmReq req = OplusDataShareMsg.MasterSlaveShareConfirmReq.newBuilder()
                    .setSlotId(subId).build();
            VirtualDataUtils.logDebug(tag, "sendDataShareConfirm req:" + req.toByteArray().length);
            this.dmtpManager.sendRequest(101, req.toByteArray(), new DmtpResponseCallback() {
                public void onResponse(int code, byte[] responseData) {
                    VirtualDataUtils.logDebug(DmtpClientMaster.this.tag, "sendDataShareConfirm rsp " + code + "," + responseData.length);
                    if (code != 0) {
                        DmtpClientMaster.this.handler2.obtainMessage(201,
                                code, 0, Boolean.FALSE).sendToTarget();
                        return;
                    }
                    try {
                        OplusDataShareMsg.MasterSlaveShareConfirmRsp rsp = OplusDataShareMsg.MasterSlaveShareConfirmRsp.parseFrom(responseData);
                        if (rsp == null) {
                            DmtpClientMaster.this.handler2.obtainMessage(201,
                                    -1, 0, Boolean.FALSE).sendToTarget();
                        } else {
                            DmtpClientMaster.this.handler2.obtainMessage(201,
                                    rsp.getAllow() ? 1 : 0, 0, Boolean.TRUE).sendToTarget();
                        }
                    } catch (Exception e) {
                        // A parse exception is only logged, and no 201 message is posted for it.
                        e.printStackTrace();
                        VirtualDataUtils.logException(DmtpClientMaster.this.tag, "OplusDataShareMsg.MasterSlaveShareConfirmRsp.parseFrom failed!"
                                + e.getMessage(), e);
                    }
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            VirtualDataUtils.logException(tag, "sendDataShareConfirm failed!" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Builds the description the slave needs of this device's cellular link and data channel, then
     * sends it as request 102. The response comes back as message 202 in the same (result, parsed)
     * pattern as sendDataShareConfirm, with arg1 set to the response's code when parsing succeeds.
     */
    public boolean sendNetworkInfoToSlave(int phoneId, LinkProperties cellularAddresses,
            LinkProperties dataChannelAddresses, LinkProperties dataChannelAddressesV6) {
        try {
            VirtualDataUtils.logDebug(tag, "sendNetworkInfoToSlave " + phoneId + "," +
                    "cellular:" + VirtualDataUtils.linkPropertiesToString(cellularAddresses) + "," +
                    "dataChannel:" + VirtualDataUtils.linkPropertiesToString(dataChannelAddresses) + " " +
                    "stackLink: " + VirtualDataUtils.linkPropertiesToString(dataChannelAddressesV6));

            Inet4Address ipv4 = null;
            Inet6Address ipv6 = null;
            // Keeps the latest IPv4 and IPv6 address seen and stops as soon as both are set. For
            // example, [v4a, v4b, v6a, v6b] ends with v4b and v6a.
            for (InetAddress inetAddress : dataChannelAddresses.getAddresses()) {
                if (inetAddress instanceof Inet4Address) {
                    ipv4 = (Inet4Address)inetAddress;
                } else if (inetAddress instanceof Inet6Address) {
                    ipv6 = (Inet6Address)inetAddress;
                }
                if (ipv4 != null && ipv6 != null) {
                    break;
                }
            }
            Pair<Inet4Address, Inet6Address> dataChannelAddr = null;
            if (ipv4 != null && ipv6 != null) {
                dataChannelAddr = new Pair<>(ipv4, ipv6);
            }

            // The data channel must have both address families. A single-stack channel aborts
            // here, before anything is sent.
            if (dataChannelAddr == null) {
                VirtualDataUtils.logError(tag, "sendNetworkInfoToSlave data channel address invalid! " + dataChannelAddr);
                return false;
            }
            OplusDataShareMsg.MasterSlaveNetworkInfoUpdate.Builder builder = OplusDataShareMsg.MasterSlaveNetworkInfoUpdate
                    .newBuilder();
            builder.setSlotId(phoneId);
            List<String> cellularAddr = VirtualDataUtils.toAddressStrings(cellularAddresses.getAddresses());
            builder.addAllCellularAddrs(cellularAddr);
            List<InetAddress> cellularDnses = cellularAddresses.getDnsServers();
            builder.addAllCellularDnses(VirtualDataUtils.toAddressStrings(cellularDnses));

            // Adds one gateway string per cellular route, in route order.
            List<RouteInfo> routes = cellularAddresses.getAllRoutes();
            List<String> newGateways = new ArrayList<>();
            for (RouteInfo route : routes) {
                newGateways.add(VirtualDataUtils.addressToString(route.getGateway()));
            }
            builder.addAllCellularGateways(newGateways);

            int mtu = cellularAddresses.getMtu();
            builder.setCellularMtu(mtu);

            builder.setDataChannelAddr(VirtualDataUtils.addressToString(dataChannelAddr.first));
            int mtu2 = dataChannelAddresses.getMtu();
            builder.setDataChannelMtu(mtu2);
            builder.setCid(getCid(phoneId));

            // Protocol type is 2 when the cellular link has a global IPv6 address plus either IPv4
            // or separate v6 link properties. It is 1 when the link has only global IPv6, and 0
            // otherwise. For example, a cellular link with only IPv4 gives 0.
            if ((cellularAddresses.hasIpv4Address() || dataChannelAddressesV6 != null) && cellularAddresses.hasGlobalIPv6Address()) {
                builder.setProtocolType(2);
            } else if (cellularAddresses.hasGlobalIPv6Address()) {
                builder.setProtocolType(1);
            } else if (cellularAddresses.hasGlobalIPv6Address()) {
                String msg = "sendNetworkInfoToSlave invalid protocol type! " + cellularAddresses;
                if (VirtualDataUtils.isAlwaysOnEnabled()) {
                    Log.e("VirtualDataUtils", msg);
                }
                return false;
            } else {
                builder.setProtocolType(0);
            }
            // Set for every protocol type; the earlier check guarantees the IPv6 data channel
            // address exists.
            builder.setDataChannelAddrV6(VirtualDataUtils.addressToString(dataChannelAddr.second));
            if (dataChannelAddressesV6 != null) {
                builder.addAllCellularAddrs(VirtualDataUtils.toAddressStrings(dataChannelAddressesV6.getAddresses()));
                builder.addCellularGateways("0.0.0.0");
            }
            this.dmtpManager.sendRequest(102,
                    builder.build().toByteArray(), new DmtpResponseCallback() {
                        public void onResponse(int code, byte[] responseData) {
                            VirtualDataUtils.logDebug(DmtpClientMaster.this.tag, "sendNetworkInfoToSlave onResponse " + code + ", " + Arrays.toString(responseData));
                            if (code != 0) {
                                DmtpClientMaster.this.handler2.obtainMessage(202, code, 0, Boolean.FALSE).sendToTarget();
                                return;
                            }
                            try {
                                OplusDataShareMsg.MasterSlaveNetworkInfoResp resp =
                                        OplusDataShareMsg.MasterSlaveNetworkInfoResp.parseFrom(responseData);
                                if (resp == null) {
                                    DmtpClientMaster.this.handler2.obtainMessage(202, -1, 0,
                                            Boolean.FALSE).sendToTarget();
                                } else {
                                    DmtpClientMaster.this.handler2.obtainMessage(202, resp.getCode(),
                                            0, Boolean.TRUE).sendToTarget();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                VirtualDataUtils.logException(DmtpClientMaster.this.tag,
                                        "OplusDataShareMsg.MasterSlaveNetworkInfoResp.parseFrom failed!" + e.getMessage(), e);
                            }
                        }
                    });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            VirtualDataUtils.logException(tag, "sendDataChannelReady failed!" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Reads the cell id for the phone through a reflective call on OplusTelephonyManager. A result
     * of -1 maps to 0. So does any failure, such as a missing method or a null result failing to
     * unbox, so the cid field gets 0 instead of failing the send.
     */
    public int getCid(int phoneId) {
        try {
            OplusTelephonyManager manager = OplusTelephonyManager.getInstance(context);
            Class<?>[] paramTypes = new Class[1];
            paramTypes[0] = Integer.TYPE;
            Object[] paramVal = new Object[1];
            paramVal[0] = phoneId;
            int cid = (Integer)ReflectUtils.invokeMethod(manager, "getCellIdentityCid", paramTypes, paramVal);
            if (cid == -1) {
                VirtualDataUtils.logDebug(tag, "get cid failed! unknown");
                return 0;
            }
            return cid;
        } catch (Exception e) {
            VirtualDataUtils.logDebug(this.tag, "get cid failed!" + e.getMessage());
            return 0;
        }
    }

    /**
     * Sends an empty request 103 to the slave. Unlike the other senders it has no validation, no
     * catch and no return value, so an exception from sendRequest reaches the caller.
     */
    public void sendWifiApEnabled() {
        VirtualDataUtils.logDebug(tag, "sendWifiApEnabled start");
        dmtpManager.sendRequest(103, new byte[0], new DmtpResponseCallback() {
            public void onResponse(int code, byte[] response) {
                VirtualDataUtils.logDebug(tag, "sendWifiApEnabled response return " + code);
            }
        });
    }

    /**
     * Rejects subId -1 and any slot outside [0, active modem count); with two active modems only
     * slots 0 and 1 pass. A valid pair goes out as request 105, and the reply code is only logged.
     */
    public boolean updateDefaultDataSubId(int slotId, int subId) {
        VirtualDataUtils.logDebug(tag, "updateDefaultDataSubId start " + slotId + "," + subId);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (subId == -1 || (slotId < 0 || slotId >= tm.getActiveModemCount())) {
            VirtualDataUtils.logError(tag, "slot or subid invalid! " + slotId + "," + subId);
            return false;
        }
        try {
            OplusDataShareMsg.MasterSlaveDefaultDataSubIdUpdate.Builder builder = OplusDataShareMsg.MasterSlaveDefaultDataSubIdUpdate.newBuilder();
            builder.setSlotId(slotId);
            builder.setSubId(subId);
            dmtpManager.sendRequest(105,
                    builder.build().toByteArray(), new DmtpResponseCallback() {
                        public void onResponse(int i, byte[] bArr) {
                            VirtualDataUtils.logDebug(DmtpClientMaster.this.tag, "updateDefaultDataSubId rsp " + i);
                        }
                    });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            VirtualDataUtils.logException(tag, "updateDefaultDataSubId failed!" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Applies the same slot range check as updateDefaultDataSubId, then sends the slot as request
     * 106. The reply code is only logged.
     */
    public boolean updateNetworkPrimarySlot(int slotId) {
        VirtualDataUtils.logDebug(tag, "updateNetworkPrimarySlot start " + slotId);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (slotId < 0 || slotId >= tm.getActiveModemCount()) {
            VirtualDataUtils.logError(tag, "updateNetworkPrimarySlot slot or subid invalid! "
                    + slotId);
            return false;
        }
        try {
            OplusDataShareMsg.MasterSlavePrimarySlotUpdate.Builder builder =
                    OplusDataShareMsg.MasterSlavePrimarySlotUpdate.newBuilder();
            builder.setSlotId(slotId);
            dmtpManager.sendRequest(106,
                    builder.build().toByteArray(), new DmtpResponseCallback() {
                        public void onResponse(int i, byte[] bArr) {
                            VirtualDataUtils.logDebug(DmtpClientMaster.this.tag, "updateNetworkPrimarySlot rsp " + i);
                        }
                    });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            VirtualDataUtils.logException(tag, "updateNetworkPrimarySlot failed!" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * The slot must fall in [0, active modem count). The SIM state value is forwarded in request
     * 104 without any check.
     */
    public boolean updateSimAppStateToSlave(int simId, int simStatus) {
        VirtualDataUtils.logDebug(tag, "updateSimAppStateToSlave start " + simId + "," + simStatus);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (simId < 0 || simId >= tm.getActiveModemCount()) {
            VirtualDataUtils.logError(tag, "slot invalid! " + simId);
            return false;
        }
        try {
            OplusDataShareMsg.MasterSlaveSimStatusUpdate.Builder builder =
                    OplusDataShareMsg.MasterSlaveSimStatusUpdate.newBuilder();
            builder.setSlotId(simId);
            builder.setState(simStatus);
            dmtpManager.sendRequest(104,
                    builder.build().toByteArray(), new DmtpResponseCallback() {
                        public void onResponse(int i, byte[] bArr) {
                            VirtualDataUtils.logDebug(DmtpClientMaster.this.tag, "updateSimAppStateToSlave rsp " + i);
                        }
                    });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            VirtualDataUtils.logException(tag, "updateSimAppStateToSlave failed!" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Has no validation: the flag goes straight into request 107, and the reply code is only
     * logged.
     */
    public boolean updateSmartDdsSwitchToSlave(boolean z) {
        VirtualDataUtils.logDebug(tag, "updateSmartDdsSwitchToSlave start " + z);
        try {
            OplusDataShareMsg.MasterSlaveSmartDdsUpdate.Builder builder =
                    OplusDataShareMsg.MasterSlaveSmartDdsUpdate.newBuilder();
            builder.setChange(z);
            dmtpManager.sendRequest(107, builder.build().toByteArray(),
                    new DmtpResponseCallback() {
                        public void onResponse(int i, byte[] bArr) {
                            VirtualDataUtils.logDebug(DmtpClientMaster.this.tag, "updateSmartDdsSwitchToSlave rsp " + i);
                        }
                    });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            VirtualDataUtils.logException(tag, "updateSmartDdsSwitchToSlave failed!"
                    + e.getMessage(), e);
            return false;
        }
    }
}

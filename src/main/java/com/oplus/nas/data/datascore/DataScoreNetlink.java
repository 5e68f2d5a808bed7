/*
 * Builds and parses generic netlink messages for the kernel family named "net_score" over the
 * shared socket mNlfd. resolveFamilyId asks the netlink controller for that family's id and stores
 * it in the static mGenlfamilyId. sendToKernel refuses to send until both mNlfd and that id are
 * set, so resolveFamilyId must succeed before any config or uid update is sent. Incoming messages
 * go through handleKernelMessage, which passes score notifications to notifyTcpScoreChange. That
 * method posts the scores and any KPI block to mHandler, and from there to the shared static
 * mListeners.
 */
package com.oplus.nas.data.datascore;

import android.os.Handler;

import com.oplus.nas.data.comm.NetworkUtils;
import com.oplus.network.OplusNetworkKPI;
import com.oplus.network.utils.netlink.NetlinkSocket;
import com.oplus.network.utils.netlink.StructNlAttr;
import com.oplus.network.utils.netlink.StructNlMsgHdr;
import netlink.GenlMsgHdr;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;

public final class DataScoreNetlink {
    private static final String TAG = "DataScoreUtil";
    /**
     * Size of the buffer requested when reading the family-id reply.
     */
    private static final int MAX_RECV_BUF_SIZE = 8192;

    /**
     * Timeout passed to each NetlinkSocket.sendMessage call.
     */
    private static final long NETLINK_MSG_TIMEOUT = 300;

    /**
     * Name of the generic netlink family whose numeric id resolveFamilyId looks up; its length
     * fixes the 14-byte attribute built there.
     */
    private static final String GENL_NAME = "net_score";
    private static final int GENL_VERSION = 1;
    private static final byte GENL_CTRL_CMD_GETFAMILY = 3;

    /* generic netlink controller family id and its family name attribute */
    private static final short GENL_ID_CTRL = 16;
    private static final short CTRL_ATTR_FAMILY_NAME = 2;
    private static final short NLM_F_REQUEST = 1;

    /* header sizes of the netlink, generic netlink and attribute headers */
    private static final int NLMSG_HDR_LEN = 16;
    private static final int GENL_HDR_LEN = 4;
    private static final int NLA_HDR_LEN = 4;

    /**
     * Netlink message type of an error reply; both receive paths stop when they see it.
     */
    private static final int NLMSG_ERROR = 2;
    /**
     * Generic netlink command that carries score notifications; handleKernelMessage drops any
     * other command.
     */
    private static final byte NET_SCORE_DOWNLINK_CMD = 1;

    /* [netscore]-> OPPO_NET_SCORE_ATTR_TCP_SCORE_NOTIFY == 8
     * include the below value:
     * [uint32] link_index
     * [uint32] uplink_score
     * [uint32] downlink_score
     * optionally followed by nine [uint32] network KPI values
     */
    private static final int OPPO_NET_SCORE_ATTR_TCP_SCORE_NOTIFY = 8;

    public static FileDescriptor mNlfd = null;

    /**
     * Zero means the family id is still unresolved, and sendToKernel refuses to send until
     * resolveFamilyId replaces it.
     */
    public static short mGenlfamilyId = 0;

    public int mRttValue = 0;

    public static DataScoreNetlink sInstance = null;

    /**
     * Shared by every instance; its listeners are called on the handler's thread with each KPI
     * report.
     */
    public static ArrayList<NetScoreListener> mListeners = new ArrayList<>();
    /**
     * When null, score and KPI reports are still parsed but not delivered.
     */
    public Handler mHandler = null;
    /**
     * Placed in nlmsg_pid of every request this class builds.
     */
    public int mPid = 0;
    public int initFailCount = 0;

    /**
     * Receivers of kernel reports; notifyTcpScoreChange calls onNetworkKpi on them through
     * mHandler.
     */
    public interface NetScoreListener {
        void onTcpScoreChange(int linkIndex, int upLinkSocre, int downLinkScore);
        void onNetworkKpi(OplusNetworkKPI networkKpi);
    }

    /**
     * send netlink config data,32 bit to kernel module
     */
    public final boolean sendToKernel(short nlatype, int[] data) {
        // Both the socket and a resolved family id are required; the type range 0 to 8 only picks
        // which error is logged.
        if (mNlfd == null || mGenlfamilyId == 0) {
            if (nlatype >= 0 && nlatype < 9) {
                NetworkUtils.logErrorWithTag(TAG, "sendToKernel type[" + nlatype + "] failed, mNlfd=null !!!");
            } else {
                NetworkUtils.logErrorWithTag(TAG, "sendToKernel invalid message type:" + nlatype);
            }
            return false;
        }
        try {
            StructNlMsgHdr nlmsg = new StructNlMsgHdr();
            // Length is 16 netlink + 4 generic netlink + 4 attribute header bytes plus 4 per
            // value, e.g. 3 values give 36.
            nlmsg.nlmsg_len = (int) (24 + data.length * 4);
            nlmsg.nlmsg_type = mGenlfamilyId;
            nlmsg.nlmsg_flags = NLM_F_REQUEST;
            nlmsg.nlmsg_pid = mPid;

            StructNlAttr attr = new StructNlAttr();
            // Attribute length covers its own 4-byte header and the payload, e.g. 16 for 3 values.
            attr.nla_len = (short) (4 + data.length * 4);
            attr.nla_type = nlatype;

            byte[] message = new byte[nlmsg.nlmsg_len];
            final ByteBuffer bytebuffer = ByteBuffer.wrap(message);
            // Headers and payload are written in host byte order, as netlink expects.
            bytebuffer.order(ByteOrder.nativeOrder());
            nlmsg.pack(bytebuffer);
            // Generic netlink header: command 1, the family version, then 2 reserved zero bytes.
            bytebuffer.put((byte) 1);
            bytebuffer.put((byte)GENL_VERSION);
            bytebuffer.putShort((short)0);
            attr.pack(bytebuffer);
            // Moves to byte 24 so the values follow the three headers directly.
            bytebuffer.position(NLMSG_HDR_LEN + GENL_HDR_LEN + NLA_HDR_LEN);
            for (int i=0; i < data.length; i++) {
                bytebuffer.putInt(data[i]);
            }
            int ok = NetlinkSocket.sendMessage(mNlfd, message, 0, message.length,
                    NETLINK_MSG_TIMEOUT);
            // A short write counts as failure; the caller sees false and nothing is retried here.
            if (ok != message.length) {
                return false;
            }
            return true;
        } catch (Exception e) {
            NetworkUtils.logErrorWithTag(TAG, "Exception when sendToKernel:" + e);
        }
        return false;
    }

    /**
     * send all foreground uids to kernel
     */
    public final boolean updateAllUids(ArrayList<Integer> allForgroundApps) {
        // A null or empty list sends nothing and returns false.
        if (mNlfd == null || allForgroundApps == null || allForgroundApps.size() <= 0) {
            return false;
        }
        boolean ok;
        NetworkUtils.logDebugWithTag(TAG, "updateAllUids");
        // Payload is the count followed by each uid, e.g. [10001, 10002] becomes {2, 10001,
        // 10002}, a 36-byte message.
        int[] data = new int[allForgroundApps.size() + 1];
        int index = 0;
        data[index++] = allForgroundApps.size();
        for (final int uid : allForgroundApps) {
            data[index++] = uid;
        }
        // Attribute type 2 carries the uid list.
        ok = sendToKernel((short) 2, data);

        return ok;
    }

    /**
     * resolve the genetlink family id, used as the message type when sending to kernel
     */
    public static boolean resolveFamilyId(DataScoreNetlink netlink) {
        // Only the socket is needed here; a successful call is what lets sendToKernel send at all.
        if (mNlfd == null) {
            return false;
        }

        boolean br = false;
        try {
            NetworkUtils.logDebugWithTag(TAG, "enter genlGetFamilyId()!");

            StructNlMsgHdr nlmsghdr = new StructNlMsgHdr();

            // 16 netlink header bytes, 4 generic netlink header bytes and the name attribute make
            // 34, rounded up to 36 for 4-byte alignment.
            nlmsghdr.nlmsg_len = 36;
            nlmsghdr.nlmsg_type = GENL_ID_CTRL;
            nlmsghdr.nlmsg_flags = NLM_F_REQUEST;
            nlmsghdr.nlmsg_pid = netlink.mPid;
            NetworkUtils.logDebugWithTag(TAG, "nlmsg_pid:" + nlmsghdr.nlmsg_pid);

            StructNlAttr nlattr = new StructNlAttr();
            // 4 header bytes plus the 9-byte family name and a terminating zero; any byte not
            // written stays zero in the new array, which supplies that zero and the padding.
            nlattr.nla_len = 14;
            nlattr.nla_type = CTRL_ATTR_FAMILY_NAME;
            nlattr.nla_value = GENL_NAME.getBytes(Charset.defaultCharset());

            byte[] int_family = new byte[36];
            final ByteBuffer byteBuffer = ByteBuffer.wrap(int_family);
            byteBuffer.order(ByteOrder.nativeOrder());
            nlmsghdr.pack(byteBuffer);
            // The request goes to the controller family with the GETFAMILY command and version 1.
            byteBuffer.put(GENL_CTRL_CMD_GETFAMILY);
            byteBuffer.put((byte) 1);
            byteBuffer.putShort((short) 0);
            nlattr.pack(byteBuffer);

            final int bytesWritten = NetlinkSocket.sendMessage(mNlfd, int_family, 0,
                    int_family.length, NETLINK_MSG_TIMEOUT);
            if (bytesWritten != int_family.length) {
                NetworkUtils.logDebugWithTag(TAG, "NetlinkSocket.sendMessage error!");
            }
            else {
                // Reads a single reply, which the code expects to be the controller's answer.
                ByteBuffer rcvByteBuffer = NetlinkSocket.recvMessage(mNlfd, MAX_RECV_BUF_SIZE, 0);

                if (rcvByteBuffer == null){
                    NetworkUtils.logDebugWithTag(TAG, "rcvBytes is null!");
                }
                else {
                    StructNlMsgHdr rcvNlmsgHdr = StructNlMsgHdr.parse(rcvByteBuffer);

                    if (rcvNlmsgHdr == null) {
                        NetworkUtils.logDebugWithTag(TAG, "rcvNlmsgHdr is null!");
                    }
                    else {
                        // An error reply leaves mGenlfamilyId unchanged and returns false.
                        if (rcvNlmsgHdr.nlmsg_type == NLMSG_ERROR) {
                            NetworkUtils.logDebugWithTag(TAG, "recevice netlink NLMSG_ERROR msg!!!");
                        }
                        else {
                            GenlMsgHdr rcvGenlMsgHdr = GenlMsgHdr.parseWithKind(rcvByteBuffer);
                            if (rcvGenlMsgHdr != null) {
                                // The family id is read from the first attribute after the generic
                                // netlink header; only this path returns true.
                                mGenlfamilyId = GenlMsgHdr.readFirstShortAttr(rcvByteBuffer);
                                NetworkUtils.logDebugWithTag(TAG, "getFamilyId:id=" + mGenlfamilyId);
                                br = true;
                            }
                        }
                    }
                }
            }
        } catch (final Exception e) {
            NetworkUtils.logErrorWithTag(TAG, "Exception when sendToKernel:" + e);
        }

        return br;
    }

    /**
     * handle receive kernel message, callback and message
     */
    public static void handleKernelMessage(DataScoreNetlink netlink, ByteBuffer rcvByteBuffer){
        NetworkUtils.logDebugWithTag(TAG,"handleNetlinkRecvKernelMessage");
        // Each stage below moves the buffer to a fixed offset (16, 20, 24), so parsing does not
        // depend on how far the previous parse advanced.
        StructNlMsgHdr nlmsghdr = StructNlMsgHdr.parse(rcvByteBuffer);
        if (nlmsghdr == null) {
            NetworkUtils.logErrorWithTag(TAG, "nlmsghdr == null");
        } else if (nlmsghdr.nlmsg_type == NLMSG_ERROR) {
            NetworkUtils.logDebugWithTag(TAG, "recevice netlink NLMSG_ERROR msg!");
        }
        else {
            rcvByteBuffer.position(NLMSG_HDR_LEN);
            GenlMsgHdr rcvGenlMsgHdr = GenlMsgHdr.parseWithKind(rcvByteBuffer);
            if (rcvGenlMsgHdr == null) {
                NetworkUtils.logDebugWithTag(TAG, "genlMsgHdr is null!");
            }
            else {
                // Only the downlink score command is handled; other commands are logged and
                // dropped.
                if (rcvGenlMsgHdr.cmd != NET_SCORE_DOWNLINK_CMD) {
                    NetworkUtils.logDebugWithTag(TAG,"genetlink msg type error, not NET_SCORE_DOWNLINK_CMD!");
                }
                else {
                    rcvByteBuffer.position(NLMSG_HDR_LEN + GENL_HDR_LEN);
                    StructNlAttr attrHdr = StructNlAttr.parse(rcvByteBuffer);
                    if (attrHdr == null) {
                        NetworkUtils.logErrorWithTag(TAG, "attrHdr parse failed!!");
                    } else if (attrHdr.nla_type == OPPO_NET_SCORE_ATTR_TCP_SCORE_NOTIFY) {
                        NetworkUtils.logDebugWithTag(TAG, "handleNetlinkRecvKernelMessage:OPLUS_SCORE_MSG_REPORT_NETWORK_SCORE");
                        // Skips the 4-byte attribute header so the buffer points at link_index.
                        rcvByteBuffer.position(NLMSG_HDR_LEN + GENL_HDR_LEN + NLA_HDR_LEN);
                        netlink.notifyTcpScoreChange(rcvByteBuffer);
                    }
                    else {
                        NetworkUtils.logDebugWithTag(TAG,"handleNetlinkRecvKernelMessage:case6");
                        NetworkUtils.logWarnWithTag(TAG,"Received unknow message:type="+nlmsghdr.nlmsg_type);
                    }
                }
            }
        }
    }


    /** callback the tcp score change to listener */
    public final void notifyTcpScoreChange(ByteBuffer byteBuffer) {
        // The buffer must be at the first payload value, and the three reads must stay in this
        // order to match the kernel layout.
        final int linkIndex = byteBuffer.getInt();  // Need always keep parse sequence
        final int uplinkScore = byteBuffer.getInt();
        final int downlinkScore = byteBuffer.getInt();
        NetworkUtils.logDebugWithTag(TAG, "notifyTcpScoreChange link_index=" + linkIndex +
                " uplinkScore=" + uplinkScore + " downlinkScore=" + downlinkScore);
        // Without a handler the values are still consumed from the buffer, but no one is notified.
        if (null != mHandler) {
            TcpScoreNotifier notifier = new TcpScoreNotifier(linkIndex, uplinkScore, downlinkScore);
            mHandler.post(notifier);
        }

        NetworkUtils.logDebugWithTag(TAG, "notifyTcpScoreChange bytes remaining" + byteBuffer.remaining());
        // 36 bytes is nine 4-byte KPI values; a shorter tail means the report carries scores only,
        // and no KPI is built.
        if (byteBuffer.remaining() >= 36) {
            OplusNetworkKPI networkKPI = new OplusNetworkKPI();
            // link_index comes from the score header, not from the KPI block.
            networkKPI.link_index = linkIndex;
            networkKPI.uplink_srtt = byteBuffer.getInt();
            networkKPI.uplink_packets = byteBuffer.getInt();
            networkKPI.uplink_retrans_packets = byteBuffer.getInt();
            networkKPI.uplink_retrans_rate = byteBuffer.getInt();
            networkKPI.downlink_srtt = byteBuffer.getInt();
            networkKPI.downlink_packets = byteBuffer.getInt();
            networkKPI.downlink_retrans_packets = byteBuffer.getInt();
            networkKPI.downlink_retrans_rate = byteBuffer.getInt();
            networkKPI.downlink_rate = byteBuffer.getInt();
            NetworkUtils.logDebugWithTag(TAG, "notifyTcpScoreChange networkKPI" + networkKPI);
            if (null != mHandler) {
                // Listeners run on the handler's thread, not on the thread that read the netlink
                // message.
                mHandler.post(() -> {
                    for (NetScoreListener listener : mListeners) {
                        listener.onNetworkKpi(networkKPI);
                    }
                });
            }
        }
    }
}

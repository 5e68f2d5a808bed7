/*
 * A dedicated thread named "scorenetlink" that opens a netlink socket for protocol 16, connects it
 * to the kernel and records the port id. It then resolves the family id, enables TCP score
 * calculation with command 1, and receives messages of up to 8192 bytes in an endless loop,
 * passing each to DataScoreNetlink.handleKernelMessage. The socket is stored in the static mNlfd,
 * which sendToKernel also uses. Any exception is logged and ends the thread.
 */
package com.oplus.nas.data.datascore;

import android.system.NetlinkSocketAddress;
import android.system.Os;

import com.oplus.nas.data.comm.NetworkUtils;
import com.oplus.network.utils.netlink.NetlinkSocket;

import java.nio.ByteBuffer;

import util.EffectUtils;

public final class NetlinkListenerThread extends Thread {
    public final DataScoreNetlink scoreModule;

    public NetlinkListenerThread(DataScoreNetlink scoreModule) {
        super("scorenetlink");
        this.scoreModule = scoreModule;
    }

    @Override
    public final void run() {
        NetworkUtils.logDebugWithTag("DataScoreUtil", EffectUtils.newBuilderWith("initNetlink tid=").append(Thread.currentThread().getId()).toString());
        try {
            DataScoreNetlink.mNlfd = NetlinkSocket.forProto(16);
            // Retry socket creation a few times with a growing delay
            while (DataScoreNetlink.mNlfd == null) {
                this.scoreModule.initFailCount++;
                NetworkUtils.logDebugWithTag("DataScoreUtil", "mNlfd is null, initFailCount=" + this.scoreModule.initFailCount);
                // initFailCount persists in the module. Starting from 0, the sleeps are 2, 4 and 6
                // ms, and the fourth failure returns quietly, after four creation attempts in all.
                if (this.scoreModule.initFailCount > 3) {
                    return;
                }
                // Thread.sleep takes milliseconds, so the delays are very short.
                Thread.sleep((long) (this.scoreModule.initFailCount * 2));
                DataScoreNetlink.mNlfd = NetlinkSocket.forProto(16);
            }
            NetlinkSocket.connectToKernel(DataScoreNetlink.mNlfd);
            DataScoreNetlink dataScoreNetlink = this.scoreModule;
            // The kernel-assigned port id can only be read after connecting, and it is kept as
            // mPid.
            dataScoreNetlink.mPid = ((NetlinkSocketAddress) Os.getsockname(DataScoreNetlink.mNlfd)).getPortId();
            NetworkUtils.logDebugWithTag("DataScoreUtil", "netlink bind to port:" + this.scoreModule.mPid);
            // resolveFamilyId runs inside this log call, and its only use is to be logged, so
            // removing the log line would also remove the lookup.
            NetworkUtils.logDebugWithTag("DataScoreUtil", "genlGetFamilyId(): result=" + DataScoreNetlink.resolveFamilyId(this.scoreModule));
            NetworkUtils.logDebugWithTag("DataScoreUtil", "enableTcpScoreCal");
            // Sends command 1 with payload {1}, after the connection is made and the port and
            // family are known.
            this.scoreModule.sendToKernel((short) 1, new int[]{1});
            while (true) {
                ByteBuffer mRespMsg = NetlinkSocket.recvMessage(DataScoreNetlink.mNlfd, 8192, 0L);
                // Null receives are skipped, and the loop keeps listening.
                if (mRespMsg != null) {
                    DataScoreNetlink.handleKernelMessage(this.scoreModule, mRespMsg);
                }
            }
        } catch (Exception e) {
            NetworkUtils.logErrorWithThrowable("DataScoreUtil", EffectUtils.newBuilderWith("Exception when sendPidAndListen:tid=").append(Thread.currentThread().getId()).toString(), e);
        }
    }
}

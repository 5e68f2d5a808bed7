/*
 * Parses the kernel's reply to a game-delay netlink request and hands the result back to a caller
 * blocked in GameDelayMonitor.getGameDelayList. The array passed in is shared with that caller:
 * slot 0 is the answered flag and slot 1 is the parsed list.
 */
package com.oplus.nas.data.game;

import com.oplus.nas.data.comm.NetworkUtils;
import com.oplus.netlink.proto.OplusNetlinkMsgProto;

import java.util.Objects;
import java.util.function.Consumer;

import netlink.NetlinkManager;

public final class DelayResponseCallback implements Consumer {
    public final GameDelayMonitor owner;
    public final Object[] result;

    @Override
    public void accept(Object obj) {
        GameDelayMonitor gameDelayMonitor = owner;
        Object[] objArr = result;
        NetlinkManager.ResponseResult responseResult = (NetlinkManager.ResponseResult) obj;
        Objects.requireNonNull(gameDelayMonitor);
        // Parsing runs under the same lock the caller waits on, so slot 1 is written before the
        // flag is set. A parse failure still reaches the flag and the notify below, so the caller
        // is woken rather than left waiting for its timeout.
        synchronized (objArr) {
            try {
                OplusNetlinkMsgProto.ResponseMessage responseMessage = responseResult.response;
                NetworkUtils.logDebug("ResponseMessage: " + responseMessage);
                objArr[1] = gameDelayMonitor.parseKernelDelayList(responseMessage);
            } catch (Exception e) {
                e.printStackTrace();
                NetworkUtils.logErrorWithTag("GameStatsDelay", "parse game delay failed!");
            }
            // Mark the request as answered and wake the waiting caller
            objArr[0] = true;
            objArr.notifyAll();
        }
    }

    public DelayResponseCallback(GameDelayMonitor gameDelayMonitor, Object[] objArr) {
        this.owner = gameDelayMonitor;
        this.result = objArr;
    }
}

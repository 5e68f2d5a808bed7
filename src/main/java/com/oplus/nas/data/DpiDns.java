/*
 * Holds one handler on the worker looper and registers a network event callback that posts DNS
 * events to it.
 */
package com.oplus.nas.data;

import android.os.Handler;
import android.os.Looper;

import com.oplus.nas.data.comm.NetworkUtils;
import com.oplus.network.OplusNetworkSysManager;

import util.EffectUtils;

public final class DpiDns {

    public static DpiDns instance;
    public Handler handler;

    /**
     * The handler is created before registration because the callback posts every event to it; a
     * failed registration is only logged.
     */
    public final void bindLooper(Looper looper) {
        this.handler = new Handler(looper);

        try {
            OplusNetworkSysManager.getInstance().registerNetworkEventCb(new OplusDpiDns$1(this));
        } catch (Exception e) {
            NetworkUtils.logErrorWithTag("OplusDpiDns",
                    EffectUtils.newBuilderWith("register onDnsEvent failed!").append(e.getMessage()).toString());
        }
    }
}

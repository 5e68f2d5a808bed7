/*
 * Binder service that brings up the data module's singletons on the given looper, in a fixed order
 * in the constructor, and then forwards calls to them. Score, RTT, KPI, score-change registration
 * and video calls go straight to DataScoreService on the calling binder thread. Only
 * startDiagnosis is posted, as a NetworkDiagnosisTask on mHandler, so it runs on the module looper
 * and the binder call returns at once. Every component gets the same looper, so posted work and
 * their own handlers share one thread.
 */
package com.oplus.nas.data;

import android.content.Context;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import app.network.diagnosis.NetworkDiagnosisService;

import com.oplus.nas.data.comm.AppForegroundMonitor;
import com.oplus.nas.data.comm.DataNetworkManager;
import com.oplus.nas.data.comm.DataSceneEvent;
import com.oplus.nas.data.comm.ScreenStateMonitor;
import com.oplus.nas.data.comm.TrafficSpeedCache;
import com.oplus.nas.data.datascore.DataScoreService;
import com.oplus.nas.data.dpi.DpiManager;
import com.oplus.nas.data.datascore.NetworkDiagnosisTask;
import com.oplus.network.INetworkDiagnosisCb;
import com.oplus.network.IOplusNetScoreChange;
import com.oplus.network.IOplusNetworkStack;
import com.oplus.network.OplusNetworkKPI;

/**
 * The "oplusnetworkstack" binder. It starts the shared monitors, DPI, the data score service and
 * network diagnosis on the data module's looper, and forwards the binder calls to them.
 */
public final class OplusNetworkStackService extends IOplusNetworkStack.Stub {
    private final Handler mHandler;

    public OplusNetworkStackService(Context context, Looper looper) {
        // Built on the same looper handed to every component, so diagnosis tasks run on their
        // thread.
        mHandler = new Handler(looper);
        ScreenStateMonitor.getInstance().init(context, looper);
        AppForegroundMonitor.getInstance().init(context, looper);
        DataNetworkManager.getInstance().init(context, looper);
        DataSceneEvent.getInstance().init(context, looper);
        TrafficSpeedCache.getInstance().start(looper);
        DpiManager.getInstance().init(context, looper);
        DataScoreService.getInstance().init(context, looper);
        NetworkDiagnosisService.getInstance().init(context, looper);
    }

    @Override
    public int getNetworkScore(Network network) {
        // Runs on the binder thread, not the looper, like the other direct DataScoreService calls.
        return DataScoreService.getInstance().getNetworkScore(network);
    }

    @Override
    public int getNetworkRtt(Network network) {
        return DataScoreService.getInstance().getNetworkRtt(network);
    }

    @Override
    public OplusNetworkKPI getUidKpi(int uid, Network network) {
        return DataScoreService.getInstance().getUidKpi(uid, network);
    }

    @Override
    public void registerScoreChange(IOplusNetScoreChange callback) {
        DataScoreService.getInstance().registerScoreChange(callback);
    }

    @Override
    public void unregisterScoreChange(IOplusNetScoreChange callback) {
        DataScoreService.getInstance().unregisterScoreChange(callback);
    }

    @Override
    public void updateVideoNetwork(boolean isStartVideo) {
        DataScoreService.getInstance().updateVideoNetwork(isStartVideo);
    }

    @Override
    public void startVideo() {
        DataScoreService.getInstance().startVideo();
    }

    @Override
    public void stopVideo() {
        DataScoreService.getInstance().stopVideo();
    }

    @Override
    public void startDiagnosis(Network network, INetworkDiagnosisCb callback) {
        // Posting returns immediately, and the result is left to the task and its callback.
        mHandler.post(new NetworkDiagnosisTask(NetworkDiagnosisService.getInstance(), network, callback));
    }
}

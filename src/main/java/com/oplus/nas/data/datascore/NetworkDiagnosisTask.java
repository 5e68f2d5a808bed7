/*
 * One Runnable class with two constructors, each of which fixes the type. The
 * NetworkDiagnosisService form (type 1) starts a diagnosis of the network and reports to the
 * callback. The DataScoreService form (type 0) passes the AtomicInteger and the network on to
 * dispatchQueryNetworkScore. Because the constructor sets the type, the casts in run always match.
 */
package com.oplus.nas.data.datascore;

import android.net.Network;

import app.network.diagnosis.NetworkDiagnosisService;

import com.oplus.network.INetworkDiagnosisCb;

import java.util.concurrent.atomic.AtomicInteger;

public final class NetworkDiagnosisTask implements Runnable {
    public final int type;
    public final Object target;
    public final Network network;
    public final Object argument;

    public NetworkDiagnosisTask(NetworkDiagnosisService target, Network network, INetworkDiagnosisCb callback) {
        this.type = 1;
        this.target = target;
        this.network = network;
        this.argument = callback;
    }

    public NetworkDiagnosisTask(DataScoreService target, AtomicInteger score, Network network) {
        this.type = 0;
        this.target = target;
        // argument holds either the diagnosis callback or the score holder, depending on the
        // constructor.
        this.argument = score;
        this.network = network;
    }

    @Override
    public final void run() {
        if (this.type != 0) {
            ((NetworkDiagnosisService) this.target).startDiagnosis(this.network, (INetworkDiagnosisCb) this.argument);
        } else {
            // The AtomicInteger is passed through as-is to dispatchQueryNetworkScore.
            DataScoreService.dispatchQueryNetworkScore((DataScoreService) this.target, (AtomicInteger) this.argument, this.network);
        }
    }
}

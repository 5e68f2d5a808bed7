/*
 * Runs the shared network score state machine under the name "CommonScenarios", without overriding
 * any state hook or the score calculation.
 */
package com.oplus.nas.data.datascore.scenarios;

import android.content.Context;
import android.net.Network;
import android.os.Looper;

import com.oplus.nas.data.comm.AppForegroundMonitor;
import com.oplus.nas.data.comm.DataNetworkManager;
import com.oplus.nas.data.comm.TcpHandshakeDelayMeasurer;
import com.oplus.nas.data.datascore.DataScoreConfig;
import com.oplus.nas.data.datascore.DataScoreDns;
import com.oplus.nas.data.datascore.DataScoreMessenger;
import com.oplus.nas.data.datascore.DataScoreRecorder;
import com.oplus.network.IOplusNetScoreChange;

import java.util.ArrayList;

public final class CommonScenario extends NetworkScoreStateMachine {

    public CommonScenario(Context context, int slotId, Looper looper, Network network, DataNetworkManager dataNetworkManager,
            TcpHandshakeDelayMeasurer messageScheduler, DataScoreConfig dataScoreConfig, DataScoreDns dataScoreDns,
            DataScoreMessenger dataScoreMessenger, AppForegroundMonitor appForegroundMonitor,
            DataScoreRecorder dataScoreRecorder, ArrayList<IOplusNetScoreChange> listeners) {
        // Every argument except looper is passed on to the superclass.
        super(context, "CommonScenarios", slotId, network, dataNetworkManager, messageScheduler, dataScoreConfig, dataScoreDns, dataScoreMessenger, appForegroundMonitor, dataScoreRecorder, listeners);
        // States are built only after the superclass constructor has taken the collaborators.
        setupStates();
    }

}

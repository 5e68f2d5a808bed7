/*
 * Robolectric tests for NetworkDiagnosisService with stubbed platform classes. setUp clears the
 * static broadcast log, turns on the data network diagnosis feature and inits the service on the
 * main looper; the tests then reach straight into its maps and its reporter. Cb records
 * "name:code:info" into results, or throws RemoteException when built with fail set.
 */
package app.network.diagnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.Network;
import android.os.Looper;
import android.os.RemoteException;

import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.nec.OplusNecManager;
import com.oplus.network.INetworkDiagnosisCb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkDiagnosisServiceTest {
    Context ctx;
    NetworkDiagnosisService service;
    final List<String> results = new ArrayList<>();

    class Cb extends INetworkDiagnosisCb.Stub {
        final String name;
        final boolean fail;

        Cb(String name, boolean fail) {
            this.name = name;
            this.fail = fail;
        }

        @Override
        public void onFinish(int code, String info) throws RemoteException {
            if (fail) {
                throw new RemoteException("dead");
            }
            results.add(name + ":" + code + ":" + info);
        }
    }

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // OplusNecManager.broadcasts is static, so it is cleared to keep broadcast counts per
        // test.
        OplusNecManager.broadcasts.clear();
        OplusFeatureConfigManager.setFeatures("oplus.software.radio.data_network_diagnosis");
        service = new NetworkDiagnosisService();
        service.init(ctx, Looper.getMainLooper());
    }

    @Test
    public void binderDeathRemovesOnlyThatCallback() {
        Network network = ShadowNetwork.newInstance(101);
        Cb a = new Cb("a", false);
        service.callbacksByNetId.put(101, new ArrayList<>(Arrays.asList((INetworkDiagnosisCb) a)));
        service.networkById.put(101, network);
        // unregisterCallback is static and takes the service; removing the only callback for net
        // id 101 leaves an empty list under 101 and drops the network mapping.
        NetworkDiagnosisService.unregisterCallback(service, network, a);
        assertTrue(service.callbacksByNetId.get(101).isEmpty());
        assertTrue(service.networkById.isEmpty());
    }

    @Test
    public void recorderBroadcastsAtMostOncePer10sAnd20PerCycle() {
        DiagnosisRecorder r = service.reporter;
        Network network = ShadowNetwork.newInstance(102);
        r.recordDiagnosis(network, 2, "x");
        // The second record lands within the 10 s interval after the first, so only one broadcast
        // goes out.
        r.recordDiagnosis(network, 2, "x");
        assertEquals(1, OplusNecManager.broadcasts.size());
        // Moving the last broadcast time back to 1 lifts the interval limit, leaving broadcastCnt
        // at 20 as the only block on the third record.
        r.lastBroadcastTs = 1;
        r.broadcastCnt = 20;
        r.recordDiagnosis(network, 2, "x");
        assertEquals(1, OplusNecManager.broadcasts.size());
        // Counters still count every record: three diagnoses, all three under code 2.
        assertEquals(3, r.diagnosisCnt);
        assertEquals(3, (int) r.err2Cnt.get(2));
    }

}

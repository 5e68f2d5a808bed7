/*
 * Robolectric tests that boot the app through Host with chosen features, then check which services
 * started and that the network stack and data-limit binders answer. Shadows replace the service
 * registry, netlink naming and network resolution.
 */
package com.oplus.nas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.net.Network;

import com.oplus.nas.data.DpiDns;
import com.oplus.nas.data.acc.executor.GameCelluarNetworkInfo;
import com.oplus.nas.data.game.GameStatsService;
import com.oplus.network.INetworkDiagnosisCb;

import netlink.NetlinkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import virtualmms.VirtualMmsService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ServiceRegistryShadow.class, NetlinkNameShadow.class, NetworkResolverShadow.class})
public class AppStartTest {
    @Test
    public void bootStartsEveryServiceAndBothBindersAnswer() throws Exception {
        // No role is set and two features are on, data limit and game acceleration.
        App app = Host.boot("", "oplus.software.radio.data_limit,oplus.software.radio.game_accelerate");

        assertNotNull(app.mDataModule);
        assertTrue(NetlinkManager.getInstance().isConnected());
        assertNotNull(DpiDns.instance);
        assertNotNull(GameStatsService.instance);
        assertNotNull(GameCelluarNetworkInfo.sInstance);
        // virtualmodem_support is off: that part is skipped.
        assertNull(VirtualMmsService.instance);
        Network network = app.getSystemService(ConnectivityManager.class).getActiveNetwork();
        // No score calculation runs for a network that never connected, and no policy exists yet.
        assertEquals(-1, Host.networkStack().getNetworkScore(network));
        // The active network's netId has no data-limit policy, so the state is -1.
        assertEquals(-1, Host.dataLimit().getDataLimitState(network.getNetId()));
        // The data-limit engine switched the kernel's limits on through the host's "oplusnetcmd".
        assertTrue(Host.netCmd.calls.contains("oplusNetdCmdParse opluslimitcmd enable all"));
    }

    /** A diagnosis asked through "oplusnetworkstack" is answered, and its netId is free again. */
    @Test
    public void diagnosisThroughTheNetworkStackIsAnswered() throws Exception {
        App app = Host.boot("", "oplus.software.radio.data_network_diagnosis");
        Network network = app.getSystemService(ConnectivityManager.class).getActiveNetwork();
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        INetworkDiagnosisCb callback = new INetworkDiagnosisCb.Stub() {
            @Override
            public void onFinish(int code, String info) {
                answers.add(code + " " + info);
            }
        };
        // Each poll waits up to 20 seconds, and a null answer fails the test. The second request
        // on the same network checks that the first one released the netId.
        Host.networkStack().startDiagnosis(network, callback);
        assertNotNull(answers.poll(20, TimeUnit.SECONDS));
        Host.networkStack().startDiagnosis(network, callback);
        assertNotNull(answers.poll(20, TimeUnit.SECONDS));
    }
}

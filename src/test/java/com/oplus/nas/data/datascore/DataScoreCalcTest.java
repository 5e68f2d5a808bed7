/*
 * Checks the per-network score state machine that is built when a Wi-Fi network with internet
 * comes up on "lo". setUp clears the self-typed static singletons and blocks the TCP handshake
 * executor behind a latch, so a probe result arrives only when a test posts one. It also registers
 * a failing listener before a recording one. Tests post handshake results, TCP scores, KPIs and
 * stuck events to the calc, idle the main looper, and check its state, what the second listener
 * heard, and the probe tasks.
 */
package com.oplus.nas.data.datascore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.RemoteException;

import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.nas.data.comm.AppForegroundMonitor;
import com.oplus.nas.data.comm.DataNetworkManager;
import com.oplus.nas.data.comm.TcpHandshakeDelayMeasurer;
import com.oplus.network.IOplusNetScoreChange;
import com.oplus.network.OplusNetworkKPI;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The per-network data score (data_eval3 off): DataScoreService makes a DataScoreCalc for each network. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = com.oplus.nas.NetlinkNameShadow.class)
public class DataScoreCalcTest {
    final List<Integer> heard = new CopyOnWriteArrayList<>();
    final CountDownLatch probesHeld = new CountDownLatch(1);
    ScheduledExecutorService realProbes;
    DataScoreCalc calc;

    @Before
    public void setUp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[] {DataScoreService.class, AppForegroundMonitor.class,
                DataNetworkManager.class, DataScoreConfig.class}) {
            // Nulls every static field whose type is its own class, dropping instances kept from
            // earlier tests so that getInstance builds fresh ones.
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        OplusFeatureConfigManager.setFeatures("");
        // The handshake probes wait here, so a result comes only as a test hands it in.
        realProbes = TcpHandshakeDelayMeasurer.EXECUTOR;
        TcpHandshakeDelayMeasurer.EXECUTOR = Executors.newSingleThreadScheduledExecutor();
        // This first task holds the single thread on probesHeld, so later probe tasks queue behind
        // it; tearDown shuts the executor down and restores the original.
        TcpHandshakeDelayMeasurer.EXECUTOR.submit(() -> {
            probesHeld.await();
            return null;
        });
        Looper main = Looper.getMainLooper();
        AppForegroundMonitor.getInstance().init(ctx, main);
        DataNetworkManager.getInstance().init(ctx, main);
        DataScoreService.getInstance().init(ctx, main);
        idle();
        // This listener throws on every call, so the tests show the next listener is still
        // reached.
        DataScoreService.getInstance().registerScoreChange(new IOplusNetScoreChange.Stub() {
            public void networkScoreChange(int a, int b, int c, boolean d, int e, int f) throws RemoteException {
                throw new RemoteException("gone");
            }
            public void networkKPIChange(OplusNetworkKPI kpi) throws RemoteException {
                throw new RemoteException("gone");
            }
        });
        DataScoreService.getInstance().registerScoreChange(new IOplusNetScoreChange.Stub() {
            public void networkScoreChange(int netId, int old, int now, boolean better, int dns, int tcp) {
                heard.add(now);
            }
            public void networkKPIChange(OplusNetworkKPI kpi) {
                heard.add(kpi.uplink_srtt);
            }
        });
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName("lo");
        NetworkCapabilities nc = new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        // The manager's callback is called directly; after idle the service holds a calc under
        // netId 100.
        DataNetworkManager.getInstance().networkCallback.onAvailable(new Network(100), nc, lp, false);
        idle();
        calc = DataScoreService.getInstance().mScoreCalcs.get(100);
    }

    @After
    public void tearDown() {
        TcpHandshakeDelayMeasurer.EXECUTOR.shutdownNow();
        TcpHandshakeDelayMeasurer.EXECUTOR = realProbes;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scoresAndKpisReachEveryListenerPastADeadOne() {
        assertSame(calc.checkingState, calc.getCurrentState());
        // the handshake answers 700 ms, between good and bad latency: the maybe-normal score
        calc.sendMessage(1, calc.checkingState.requestId, 204, 700L);
        idle();
        assertSame(calc.idleState, calc.getCurrentState());
        // The TCP score of 80 is heard as the new score.
        calc.tcpScoreListener.onTcpScoreChange(calc.ifIndex, 80, 90);
        OplusNetworkKPI kpi = new OplusNetworkKPI();
        kpi.link_index = calc.ifIndex;
        kpi.uplink_srtt = 33;
        calc.tcpScoreListener.onNetworkKpi(kpi);
        idle();
        // The expected list holds 70 from the handshake, 80 from the TCP score, and 33 from the
        // KPI's uplink srtt.
        assertEquals(List.of(70, 80, 33), heard);
    }

    @Test
    public void stuckStopBeforeTheResultLetsTheNextStuckMeasure() {
        calc.sendMessage(1, calc.checkingState.requestId, 204, 700L);
        calc.updateQoeEvent(true, 500);
        idle();
        // The stuck start gets a request id above 0.
        int first = calc.qoeStuckState.requestId;
        assertTrue(first > 0);
        // A stop followed by a new start cancels the first delay task and begins one with a
        // different id.
        calc.updateQoeEvent(false, 500);
        calc.updateQoeEvent(true, 500);
        idle();
        assertTrue(TcpHandshakeDelayMeasurer.getInstance().delayTasks.get(first).cancelled);
        assertNotEquals(first, calc.qoeStuckState.requestId);
        assertTrue(calc.qoeStuckState.requestId > 0);
    }
}

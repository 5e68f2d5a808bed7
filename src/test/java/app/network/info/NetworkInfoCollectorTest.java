/*
 * Robolectric tests for NetworkInfoCollector's RSRP and network type lookups, both keyed on the
 * data radio technology, and for its network score callback. rat() builds a ServiceState with only
 * the RIL data radio technology set.
 */
package app.network.info;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import com.oplus.network.OplusNetworkStackManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkInfoCollectorTest {
    final NetworkInfoCollector net = new NetworkInfoCollector(RuntimeEnvironment.getApplication());

    static ServiceState rat(int rat) {
        ServiceState state = new ServiceState();
        state.setRilDataRadioTechnology(rat);
        return state;
    }

    @Test
    public void rsrpAndNetworkTypeFollowTheDataRat() {
        // LTE RSRP is -95 (second LTE argument) and NR SS-RSRP is -85 (fourth NR argument), so
        // each assertion shows which cell reading a RAT picks.
        SignalStrength ss = new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
                new CellSignalStrengthLte(-60, -95, -10, 10, 5, 1),
                new CellSignalStrengthNr(-90, -10, 10, -85, -10, 10));
        // NR (20) reads -85; LTE (14) and LTE_CA (19) read -95; UMTS (3) gives -120; a null
        // SignalStrength gives -1.
        assertEquals(-85, net.getRsrp(ss, rat(20)));
        assertEquals(-95, net.getRsrp(ss, rat(14)));
        assertEquals(-95, net.getRsrp(ss, rat(19)));
        assertEquals(-120, net.getRsrp(ss, rat(3)));
        assertEquals(-1, net.getRsrp(null, rat(14)));
        assertEquals("5G", net.getNetworkType(rat(20)));
        assertEquals("4G", net.getNetworkType(rat(19)));
        // UMTS (3) falls under "2/3G", and a null ServiceState gives an empty label.
        assertEquals("2/3G", net.getNetworkType(rat(3)));
        assertEquals("", net.getNetworkType(null));
    }

    @Test
    public void scoreCallbackFeedsTheScores() {
        // Clearing the static manager keeps state left by other tests out of the registration.
        NetworkInfoCollector.networkStackManager = null;
        net.registerNetworkScoreCallback();
        // The third, fifth and sixth pushed values land in the quality, bandwidth and delay
        // scores.
        OplusNetworkStackManager.pushScore(100, 1, 70, true, 80, 90);
        assertEquals(70, net.qualityScore);
        assertEquals(80, net.bandwidthScore);
        assertEquals(90, net.delayScore);
        // The callback's hashCode is its identity hash.
        assertEquals(System.identityHashCode(net.scoreCallback), net.scoreCallback.hashCode());
    }
}

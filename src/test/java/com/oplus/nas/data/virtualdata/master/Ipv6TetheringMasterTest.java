/*
 * Tests Ipv6TetheringMaster's sync of slave IPv6 offload rules and TetheringCommand's binder
 * handling against FakeNetCmd, which logs each daemon call as a line in calls. setUp clears the
 * TetheringCommand singleton so each test binds afresh. tearDown removes the "oplusnetcmd"
 * registration. Both interfaces are "lo", whose index comes from the host, so the interface
 * lookups succeed.
 */
package com.oplus.nas.data.virtualdata.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.oplus.network.IOplusNetworkCmdService;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Ipv6TetheringMasterTest {
    /** Recording fake of the "oplusnetcmd" daemon; refuses rules for addresses in {@code refuse}. */
    public static class FakeNetCmd extends IOplusNetworkCmdService.Stub {
        public final List<String> calls = new ArrayList<>();
        public final Set<String> refuse = new HashSet<>();

        /**
         * Formats raw address bytes as the host JVM does: IPv6 uncompressed, e.g.
         * "2409:8a00:0:0:0:0:0:3". The checked exception is wrapped.
         */
        static String addr(byte[] a) {
            try {
                return InetAddress.getByAddress(a).getHostAddress();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public String oplusNetdCmdParse(String cmd, int[] error) {
            calls.add("cmd " + cmd);
            return "";
        }

        public boolean ipForwardingEnableSet(String owner, boolean enable) {
            calls.add("ipForwarding " + enable);
            return true;
        }

        public boolean tetherOffloadRuleAdd(int down, byte[] srcMac, byte[] in6, int up, byte[] outSrc,
                byte[] outDst, int proto, int mtu) {
            calls.add("add " + down + " " + up + " " + addr(in6) + " " + proto + " " + mtu);
            // A refused address makes the add fail, so the master does not keep that rule.
            return !refuse.contains(addr(in6));
        }

        public boolean tetherOffloadRuleRemove(int down, byte[] srcMac, byte[] in6) {
            calls.add("remove " + down + " " + addr(in6));
            return true;
        }

        public boolean startUpstreamIpv6Forwarding(int down, int up, byte[] netId, byte[] s, byte[] d, int mtu) {
            calls.add("startUp " + down + " " + up);
            return true;
        }

        public boolean stopUpstreamIpv6Forwarding(int down, int up, byte[] netId) {
            calls.add("stopUp " + down + " " + up);
            return true;
        }
    }

    FakeNetCmd netCmd = new FakeNetCmd();
    Ipv6TetheringMaster master;
    int lo;

    @Before
    public void setUp() throws Exception {
        // Forces getInstance to build a new command object that binds anew.
        TetheringCommand.instance = null;
        master = new Ipv6TetheringMaster(Looper.getMainLooper());
        lo = NetworkInterface.getByName("lo").getIndex();
    }

    @After
    public void tearDown() {
        ReflectionHelpers.<java.util.Map<String, ?>>getStaticField(ShadowServiceManager.class, "binderServices")
                .remove("oplusnetcmd");
    }

    @Test
    public void slaveIpv6SyncAddsKeepsAndRemovesOffloadRules() {
        ShadowServiceManager.addBinderService("oplusnetcmd", IOplusNetworkCmdService.class, netCmd);
        TetheringCommand.getInstance().bindServices();
        // ipv6Enabled is still false, so the sync fails before any daemon call.
        assertFalse(master.updateSlaveIpv6(Arrays.asList("2409:8a00::1"), new byte[6], "lo", "lo"));
        assertTrue(netCmd.calls.isEmpty());

        master.ipv6Enabled = true;
        // Given in uncompressed form, to match what addr() produces.
        netCmd.refuse.add("2409:8a00:0:0:0:0:0:3");
        // fe80::1 gets no add call, so link-local addresses are skipped. Of the three adds, ::3 is
        // refused, which leaves two forwards.
        assertTrue(master.updateSlaveIpv6(
                Arrays.asList("2409:8a00::1", "fe80::1", "2409:8a00::2", "2409:8a00::3"), new byte[6], "lo", "lo"));
        assertEquals(Arrays.asList("add " + lo + " " + lo + " 2409:8a00:0:0:0:0:0:1 34525 1500",
                "add " + lo + " " + lo + " 2409:8a00:0:0:0:0:0:2 34525 1500",
                "add " + lo + " " + lo + " 2409:8a00:0:0:0:0:0:3 34525 1500"), netCmd.calls);
        assertEquals(2, master.ipv6Forwards.size());

        // A kept address is not added again, a refused one is tried again, a missing one is removed.
        netCmd.calls.clear();
        netCmd.refuse.clear();
        // Trace: ::2 is kept and not re-added, ::3 is tried again and now succeeds, ::1 is gone
        // and removed. The add comes before the remove, and two forwards remain.
        assertTrue(master.updateSlaveIpv6(Arrays.asList("2409:8a00::2", "2409:8a00::3"), new byte[6], "lo", "lo"));
        assertEquals(Arrays.asList("add " + lo + " " + lo + " 2409:8a00:0:0:0:0:0:3 34525 1500",
                "remove " + lo + " 2409:8a00:0:0:0:0:0:1"), netCmd.calls);
        assertEquals(2, master.ipv6Forwards.size());

        // An interface that does not exist fails the whole sync.
        assertFalse(master.updateSlaveIpv6(Arrays.asList("2409:8a00::4"), new byte[6], "nosuch0", "lo"));
    }

    @Test
    public void missingDaemonFailsThenRebinds() throws Exception {
        InetAddress a = InetAddress.getByName("2409:8a00::1");
        // Nothing is registered yet, so the call fails.
        assertFalse(TetheringCommand.getInstance().tetherOffloadRuleAdd(lo, lo, a, null, null));
        ShadowServiceManager.addBinderService("oplusnetcmd", IOplusNetworkCmdService.class, netCmd);
        // The proxy is looked up again only after a call fails: that call still returns false.
        assertFalse(TetheringCommand.getInstance().stopUpstreamIpv6Forwarding(lo, lo, null));
        assertTrue(TetheringCommand.getInstance().tetherOffloadRuleRemove(lo, a));
        assertEquals(Arrays.asList("remove " + lo + " 2409:8a00:0:0:0:0:0:1"), netCmd.calls);
    }
}

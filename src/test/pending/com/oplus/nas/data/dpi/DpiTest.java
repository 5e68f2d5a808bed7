package com.oplus.nas.data.dpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.oplus.nas.data.DpiDns;
import com.oplus.nas.data.comm.AppForegroundMonitor;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.RequestMessage;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.RequestSetDpiUid;
import com.oplus.network.OplusNetworkSysManager;
import com.oplus.romupdate.RomUpdateProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import kernel.CommNetlink;
import netlink.NetlinkManagerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DpiTest {
    static final CommNetlink KERNEL = CommNetlink.INSTANCE;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        NetlinkManagerTest.connect();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dnsEventOfTheLogHostSendsItsIpv4Addresses() {
        new DpiDns().bindLooper(Looper.getMainLooper());
        List<OplusNetworkSysManager.IOplusNetworkEventCb> cbs =
                OplusNetworkSysManager.getInstance().callbacks;
        OplusNetworkSysManager.IOplusNetworkEventCb cb = cbs.get(cbs.size() - 1);

        cb.onDnsEvent(100, 0, 0, 0, "www.example.com", new String[] {"10.0.0.1"}, 1, 10001);
        idle();
        assertNull(KERNEL.requests.get(101));

        cb.onDnsEvent(100, 0, 0, 0, "logstore-cn1.vendorcloud.example",
                new String[] {"10.1.2.3", "::1"}, 2, 10001);
        idle();
        RequestMessage req = KERNEL.requests.get(101);
        assertEquals("logstore-cn1.vendorcloud.example",
                req.getRequestSetLogSteamIp().getHostName());
        assertEquals(Arrays.asList(0x0a010203), req.getRequestSetLogSteamIp().getIpAddrList());
    }

    @Test
    public void configComesFromTheAssetThenFromANewerProviderRow() {
        DpiConfig config = new DpiConfig(app, Looper.getMainLooper());
        int[] told = new int[1];
        config.notifyListeners.add(new DpiConfig.IDpiConfigNotify() {
            @Override public void configChange() { told[0]++; }
        });
        idle();
        assertEquals(new HashSet<>(Arrays.asList("com.tencent.tmgp.sgame", "com.heytap.market",
                "com.oplus.logkit")), config.dpiApps);
        assertTrue(config.dpiEnabled);
        assertTrue(told[0] > 0);

        Robolectric.setupContentProvider(RomUpdateProvider.class, "com.oplus.romupdate.provider.db");
        shadowOf(app).grantPermissions("oplus.permission.OPLUS_COMPONENT_SAFE");
        // unindented: the section's first key directly follows the section tag
        RomUpdateProvider.publish(app, "network_data_dpiconfig", 2, "<filter-conf><version>2"
                + "</version><defualtconfig><OPLUS_DPI_APPS>a.b</OPLUS_DPI_APPS><OPLUS_DPI_EABLE>0"
                + "</OPLUS_DPI_EABLE></defualtconfig></filter-conf>");
        idle();
        assertEquals(new HashSet<>(Arrays.asList("a.b")), config.dpiApps);
        assertFalse(config.dpiEnabled);
    }

    @Test
    public void applyConfigSplitsAppsAndReadsEnable() {
        DpiConfig config = new DpiConfig(app, Looper.getMainLooper());
        config.configMap.put("OPLUS_DPI_APPS", "a;;b;");
        config.configMap.put("OPLUS_DPI_EABLE", "x");
        DpiConfig.applyConfig(config);
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), config.dpiApps);
        assertFalse(config.dpiEnabled);

        config.configMap.put("OPLUS_DPI_EABLE", "2");
        DpiConfig.applyConfig(config);
        assertTrue(config.dpiEnabled);
    }

    @Test
    public void managerSendsEnableAndUidsAfterInitAndOnPackageChanges() {
        PackageInfo market = new PackageInfo();
        market.packageName = "com.heytap.market";
        market.applicationInfo = new android.content.pm.ApplicationInfo();
        market.applicationInfo.packageName = market.packageName;
        market.applicationInfo.uid = 10200;
        shadowOf(app.getPackageManager()).installPackage(market);
        AppForegroundMonitor.getInstance().context = app;
        DpiManager.instance = null;
        DpiManager dpi = DpiManager.getInstance();

        dpi.init(app, Looper.getMainLooper());
        idle();
        assertEquals(1, KERNEL.requests.get(14).getRequestSetDpiMatchAllUidEable().getEnable());
        assertTrue(dpi.matchAllUidEnable);
        RequestSetDpiUid uids = KERNEL.requests.get(11).getRequsetSetDpiUid();
        assertEquals(10200, uids.getHaytapMarketUid());
        assertEquals(0, uids.getLogkitUid());

        dpi.uidCallback.onPackageEvent("android.intent.action.PACKAGE_ADDED", "com.oplus.logkit", 10300);
        idle();
        assertEquals(10300, KERNEL.requests.get(11).getRequsetSetDpiUid().getLogkitUid());

        dpi.uidCallback.onPackageEvent("android.intent.action.PACKAGE_REMOVED", "com.heytap.market", 10200);
        idle();
        uids = KERNEL.requests.get(11).getRequsetSetDpiUid();
        assertEquals(0, uids.getHaytapMarketUid());
        assertEquals(10300, uids.getLogkitUid());
    }
}

/*
 * Plays the platform's part in a boot. It publishes the daemon binders the app looks up, registers
 * a comm center when the settings give one, broadcasts boot completed and waits until the app's
 * worker thread has no work left. Afterwards networkStack and dataLimit fetch the two binders the
 * app published, and report writes a text summary of what started along with one answer from each
 * binder. Every boot replaces netCmd and networkManagement, so they hold only the last boot's
 * calls.
 */
package com.oplus.nas;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.IBinder;
import android.os.INetworkManagementService;
import android.os.Looper;
import android.os.ServiceManager;

import app.virtualdata.VirtualDataService;

import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.nas.data.DpiDns;
import com.oplus.nas.data.acc.executor.GameCelluarNetworkInfo;
import com.oplus.nas.data.game.GameStatsService;
import com.oplus.network.IOplusDataLimit;
import com.oplus.network.IOplusNetworkStack;
import com.oplus.virtualcomm.IVirtualCommService;

import netd.NetworkManagementDaemon;
import netd.OplusNetworkCmdDaemon;
import netd.OplusNetworkManagementDaemon;
import netlink.NetlinkManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import vendor.oplus.hardware.communicationcenter.CommCenterService;
import vendor.oplus.hardware.communicationcenter.IDmtpService;
import virtualmms.VirtualMmsService;

/** The host's part of a start: settings, the platform services the code looks up, and boot. */
final class Host {
    /** The daemons the last boot published, with what they were asked. */
    static OplusNetworkCmdDaemon netCmd;
    static OplusNetworkManagementDaemon networkManagement;

    private Host() {
    }

    /** Sets the phone role ("master", "slave" or "") and the features, then delivers boot. */
    static App boot(String role, String features) throws InterruptedException {
        // The comm center reads the role back from this system property, and an empty role is
        // stored as is.
        System.setProperty(CommCenterService.ROLE_PROPERTY, role);
        OplusFeatureConfigManager.setFeatures(features);
        // Each daemon is registered before the boot broadcast, so the app's lookups during start
        // find it.
        ServiceManager.addService("network_management", new NetworkManagementDaemon().binder);
        netCmd = new OplusNetworkCmdDaemon();
        ServiceManager.addService("oplusnetcmd", netCmd);
        networkManagement = new OplusNetworkManagementDaemon();
        ServiceManager.addService("oplusnetworkmanagement", networkManagement);
        ShadowServiceManager.addBinderService("IVirtualComm", IVirtualCommService.class,
                new IVirtualCommService.Stub() { });
        // fromSettings can return null, and then no comm center binder is registered.
        CommCenterService center = CommCenterService.fromSettings();
        if (center != null) {
            ShadowServiceManager.addBinderService(IDmtpService.DESCRIPTOR + "/default", IDmtpService.class, center);
        }
        App app = (App) RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the boot broadcast to the app's receivers.
        shadowOf(Looper.getMainLooper()).idle();
        // startServices and the work it posts run on the worker thread: wait until nothing is due.
        Looper worker = app.mDataModule.workerThread.getLooper();
        // A posted runnable is awaited for up to 60 seconds. The loop repeats while the worker
        // queue still has messages, since work that ran can post more.
        do {
            CountDownLatch ran = new CountDownLatch(1);
            new Handler(worker).post(ran::countDown);
            ran.await(60, TimeUnit.SECONDS);
        } while (!worker.getQueue().isIdle());
        return app;
    }

    static IOplusNetworkStack networkStack() {
        return IOplusNetworkStack.Stub.asInterface(ServiceManager.getService("oplusnetworkstack"));
    }

    /** The client of "oplusdatalimit" holds the permission the service asks of callers. */
    static IOplusDataLimit dataLimit() {
        // The permission is granted before each lookup, so calls on the returned interface pass
        // the service's permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.oplus.permission.safe.PERSISTENT");
        IBinder binder = ServiceManager.getService("oplusdatalimit");
        // queryLocalInterface returns the in-process implementation. The result is null when the
        // service was never published.
        return binder == null ? null : (IOplusDataLimit) binder.queryLocalInterface(IOplusDataLimit.Stub.DESCRIPTOR);
    }

    /** What started, and one answer through each binder. */
    static String report() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each line reads "label: value". Building the report calls dataLimit, which also grants
        // the permission.
        sb.append("binder oplusnetworkstack: ").append(networkStack() != null).append('\n');
        sb.append("binder oplusdatalimit: ").append(dataLimit() != null).append('\n');
        sb.append("NetlinkManager connected: ").append(NetlinkManager.getInstance().isConnected()).append('\n');
        sb.append("DpiDns bound: ").append(DpiDns.instance != null).append('\n');
        sb.append("GameStatsService started: ").append(GameStatsService.instance != null).append('\n');
        VirtualDataService virtualData = VirtualDataService.getInstance();
        // The implementation's class name is added only when the service is initialised.
        sb.append("VirtualDataService initialized: ").append(virtualData.initialized)
                .append(virtualData.initialized ? " as " + virtualData.dataService.getClass().getSimpleName() : "").append('\n');
        sb.append("GameCelluarNetworkInfo created: ").append(GameCelluarNetworkInfo.sInstance != null).append('\n');
        sb.append("oplusnetcmd asked: ").append(netCmd.calls).append('\n');
        sb.append("oplusnetworkmanagement asked: ").append(networkManagement.calls).append('\n');
        sb.append("VirtualMmsService started: ").append(VirtualMmsService.instance != null).append('\n');
        Network network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).getActiveNetwork();
        // The score line is skipped when the stack binder is absent, and the limit line when the
        // binder or the active network is missing.
        if (networkStack() != null) {
            sb.append("oplusnetworkstack.getNetworkScore(").append(network).append(") = ")
                    .append(networkStack().getNetworkScore(network)).append('\n');
        }
        if (dataLimit() != null && network != null) {
            sb.append("oplusdatalimit.getDataLimitState(").append(network.getNetId()).append(") = ")
                    .append(dataLimit().getDataLimitState(network.getNetId())).append('\n');
        }
        return sb.toString();
    }
}

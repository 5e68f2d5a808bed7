/*
 * Starts the networking back-end services on one shared worker thread. The constructor starts a
 * HandlerThread and posts an init task to it. startServices hands that thread's looper to each
 * service it creates, so their handlers share one thread. Each service is started in its own try
 * block, so a failure is logged and the later services still start.
 */
package com.oplus.nas.data;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ServiceManager;
import android.util.Slog;

import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.nas.data.acc.executor.GameCelluarNetworkInfo;
import com.oplus.nas.data.datalimit.DataLimitService;
import com.oplus.nas.data.game.GameStatsService;

import tasks.DataInitTask;

import netlink.NetlinkManager;

import app.virtualdata.VirtualDataService;

import virtualmms.VirtualMmsService;

public final class DataModule {
    /**
     * Started in the constructor. HandlerThread.getLooper waits until the looper exists, so later
     * calls get a ready looper.
     */
    public HandlerThread workerThread;

    public DataModule(Context context) {
        workerThread = new HandlerThread("OplusDataModule");
        workerThread.start();
        // The constructor returns at once; the init task runs later on the worker thread.
        new Handler(workerThread.getLooper()).post(new DataInitTask(this, context, 2));
    }

    public final void startServices(Context context) {

        // Obtains the netlink manager singleton first; the DNS callback later sends requests
        // through the same instance.
        NetlinkManager.getInstance();

        try {
            Slog.i("OplusDataModule", "Oplus NetworkStack Service");
            // Published through the system service manager, so other processes can look it up by
            // this name.
            ServiceManager.addService("oplusnetworkstack",
                    new OplusNetworkStackService(context, workerThread.getLooper()));
        } catch (Exception e) {
            Slog.e("OplusDataModule", "Failure starting Oplus NetworkStack Service", e);
        }

        try {
            Slog.i("OplusDataModule", "Oplus DataLimit Service");
            ServiceManager.addService("oplusdatalimit",
                    new DataLimitService(context, workerThread.getLooper()));
        } catch (Exception e) {
            Slog.e("OplusDataModule", "Failure starting Oplus DataLimit Service", e);
        }

        try {
            DpiDns dpiDns;
            // Lazy singleton created under the class lock, so concurrent callers share one
            // instance; bindLooper then registers its DNS callback.
            synchronized (DpiDns.class) {
                if (DpiDns.instance == null) {
                    DpiDns.instance = new DpiDns();
                }
                dpiDns = DpiDns.instance;
            }
            dpiDns.bindLooper(workerThread.getLooper());
        } catch (Exception e) {
            Slog.e("OplusDataModule", "OplusDpiDns init failed!", e);
        }
        try {
            // Game stats and virtual data share one try block, so an exception from the game stats
            // init also skips starting virtual data.
            GameStatsService gameStatsService;
            synchronized (GameStatsService.class) {
                if (GameStatsService.instance == null) {
                    GameStatsService.instance = new GameStatsService();
                }
                gameStatsService = GameStatsService.instance;
            }
            gameStatsService.init(context, workerThread.getLooper());
            VirtualDataService.getInstance().start(context, workerThread.getLooper());
        } catch (Exception e) {
            Slog.e("OplusDataModule", "other service init failed!", e);
        }
        try {
            // Created only when the feature flag is present; this block constructs the instance
            // and keeps it in sInstance, with no separate start call.
            if (OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.radio.game_accelerate")) {
                Slog.i("OplusDataModule", "Oplus GameAccelerate Service");
                Looper looper = workerThread.getLooper();
                synchronized (GameCelluarNetworkInfo.class) {
                    if (GameCelluarNetworkInfo.sInstance == null) {
                        GameCelluarNetworkInfo.sInstance = new GameCelluarNetworkInfo(context, looper);
                    }
                }
            }
        } catch (Exception e) {
            Slog.e("OplusDataModule", "Failure starting Oplus NetworkStack Service", e);
        }
        try {
            // Started only when the feature flag is present.
            if (OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.radio.virtualmodem_support")) {
                Slog.i("OplusDataModule", "Oplus VirtualMms Service");
                VirtualMmsService virtualMmsService;
                synchronized (VirtualMmsService.class) {
                    if (VirtualMmsService.instance == null) {
                        VirtualMmsService.instance = new VirtualMmsService();
                    }
                    virtualMmsService = VirtualMmsService.instance;
                }
                virtualMmsService.start(context, workerThread.getLooper());
            }
        } catch (Exception e) {
            Slog.e("OplusDataModule", "VirtualMmsService service init failed!", e);
        }
    }
}

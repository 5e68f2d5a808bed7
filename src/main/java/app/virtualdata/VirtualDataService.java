/*
 * Singleton that brings up the virtual data feature in stages. start checks device support and
 * registers a DMTP session listener; the first available session creates a worker thread and posts
 * work to it; initServices then starts the monitors and a master or slave state machine on that
 * thread. The initialized flag gates addCallback and the binder handlers, and initServices needs
 * workerThread to exist before it runs.
 */
package app.virtualdata;

import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ServiceManager;
import android.provider.Settings;
import android.telephony.OplusTelephonyManager;
import android.util.Log;

import androidx.activity.d_2;

import com.oplus.dmtp.client.DmtpUrl;
import com.oplus.nas.data.virtualdata.base.VirtualDataStateMachine;
import com.oplus.nas.data.virtualdata.comm.AirplaneModeMonitor;
import com.oplus.nas.data.virtualdata.comm.CellularNetworkMonitor;
import com.oplus.nas.data.virtualdata.comm.DmtpClientManager;
import com.oplus.nas.data.virtualdata.comm.LocalChangeMonitor;
import com.oplus.nas.data.virtualdata.comm.NetworkCommand;
import com.oplus.nas.data.virtualdata.comm.P2pDataChannel;
import com.oplus.nas.data.virtualdata.comm.ScreenStateMonitor;
import com.oplus.nas.data.virtualdata.comm.UserNotifierManager;
import com.oplus.nas.data.virtualdata.comm.VirtualDataUtils;
import com.oplus.nas.data.virtualdata.comm.VirtualDataConfig;
import com.oplus.nas.data.virtualdata.comm.WifiStatusUtils;
import com.oplus.nas.data.virtualdata.master.VirtualDataMaster;
import com.oplus.nas.data.virtualdata.slave.VirtualDataSlave;
import com.oplus.virtualcomm.IVirtualCommService;

import java.util.Objects;

import util.EffectUtils;

public final class VirtualDataService {
    public static VirtualDataService instance;
    public Context context;
    public VirtualDataStateMachine dataService;
    public HandlerThread workerThread;
    public Handler workerHandler;
    /**
     * Set on the first available session, so later sessions do not create a second worker thread.
     */
    public boolean initRequested = false;
    /**
     * Becomes true only after initServices has built a state machine; binder handlers check it
     * before they touch dataService.
     */
    public boolean initialized = false;
    public final DmtpClientManager.DmtpMessageListener sessionCallback = new DmtpClientManager.DmtpMessageListener() {
        @Override
        public final void onSessionAvailable(boolean available) {
            VirtualDataUtils.logDebug("VirtualDataService", "onSessionAvailable " + available);
            if (available) {
                if (VirtualDataService.this.initRequested) {
                    VirtualDataUtils.logDebug("VirtualDataService", "is already init!");
                    return;
                }
                VirtualDataService.this.initRequested = true;
                VirtualDataService.this.workerThread = new HandlerThread("VirtualDataService");
                VirtualDataService.this.workerThread.start();
                // The handler is bound to the new thread's looper, so the posted work runs off the
                // caller's thread.
                VirtualDataService.this.workerHandler = new Handler(VirtualDataService.this.workerThread.getLooper());
                VirtualDataService.this.workerHandler.post(new d_2(this, 15));
            }
        }
    };

    /**
     * The check and the creation both sit inside the class lock, so concurrent callers share one
     * instance.
     */
    public static VirtualDataService getInstance() {
        synchronized (VirtualDataService.class) {
            if (instance == null) {
                instance = new VirtualDataService();
            }
            return instance;
        }
    }

    public final void start(Context context, Looper looper) {
        this.context = context;
        Log.d("VirtualDataService", "VirtualDataService start");
        // Without virtual comm support the method returns before the listener is registered, so
        // this path never starts initialization.
        if (!OplusTelephonyManager.getInstance(this.context).isVirtualCommSupport()) {
            Log.w("VirtualDataService", "virtual connect is not enabled!");
            return;
        }
        DmtpClientManager dmtpClientManager = DmtpClientManager.getInstance();
        Objects.requireNonNull(dmtpClientManager);
        // The DMTP client's handler uses the caller's looper, because the worker thread does not
        // exist yet.
        dmtpClientManager.handler = new Handler(looper);
        DmtpUrl dmtpUrl = new DmtpUrl(true, "virtualcomm", "datashred");
        dmtpClientManager.dmtpClient = dmtpClientManager.new DmtpSessionClient(dmtpUrl);
        VirtualDataUtils.logDebug("DmtpClientUtils", EffectUtils.newBuilderWith("mDmtpClient status").append(dmtpClientManager.dmtpClient == null).toString());
        DmtpClientManager.getInstance().registerListener(this.sessionCallback);
    }

    public final void initWhenServiceReady() {
        // ServiceManager.getService gives null while the service is not registered, which leads to
        // the retry.
        IVirtualCommService commService = IVirtualCommService.Stub.asInterface(ServiceManager.getService("IVirtualComm"));
        Log.d("VirtualDataService", "initCheck -> " + commService);
        // A retry after 5000 ms goes through workerHandler, which must already exist.
        if (commService == null) {
            // Check again later until the virtual comm service is published
            this.workerHandler.postDelayed(new androidx.activity.e_2(this, 9), 5000L);
        } else {
            initServices();
        }
    }

    public final void initServices() {
        boolean airplaneModeOn;
        try {
            Log.d("VirtualDataService", "init later enter");
            Context context = this.context;
            // If the session callback has not yet created workerThread, this throws a
            // NullPointerException, which the catch below logs, and initialized stays false.
            Looper looper = this.workerThread.getLooper();
            VirtualDataConfig virtualDataConfig = VirtualDataConfig.sInstance;
            // The config singleton is created here only if it is still null, under its class lock
            // and with the worker looper.
            synchronized (VirtualDataConfig.class) {
                if (VirtualDataConfig.sInstance == null) {
                    VirtualDataConfig.sInstance = new VirtualDataConfig(context, looper);
                }
                virtualDataConfig = VirtualDataConfig.sInstance;
            }
            NetworkCommand networkCommand = NetworkCommand.getInstance();
            this.workerThread.getLooper();
            Objects.requireNonNull(networkCommand);
            Log.d("NetworkCommand", "NetworkRouteCmd start");
            // The monitors below all get the worker looper, so their callbacks share one thread
            // with the state machine.
            ScreenStateMonitor.getInstance().start(this.context, this.workerThread.getLooper());
            CellularNetworkMonitor.getInstance().start(this.context, this.workerThread.getLooper());
            WifiStatusUtils.getInstance().init(this.context, this.workerThread.getLooper());
            AirplaneModeMonitor airplaneModeMonitor = AirplaneModeMonitor.getInstance();
            Objects.requireNonNull(airplaneModeMonitor);
            airplaneModeMonitor.mHandler = new Handler(this.workerThread.getLooper());
            // Airplane mode broadcasts are delivered on the worker handler, not the main thread.
            context.registerReceiver(airplaneModeMonitor.mReceiver, new IntentFilter("android.intent.action.AIRPLANE_MODE"), null, airplaneModeMonitor.mHandler);
            ContentResolver contentResolver = context.getContentResolver();
            // The setting is read after the receiver is registered, so the monitor starts with the
            // current state; 1 means on, and a missing value counts as 0, off.
            if (Settings.Global.getInt(contentResolver, "airplane_mode_on", 0) != 1) {
                airplaneModeOn = false;
            } else {
                airplaneModeOn = true;
            }
            airplaneModeMonitor.mAirplaneModeOn = airplaneModeOn;
            P2pDataChannel.getInstance().init(this.context, this.workerThread.getLooper());
            UserNotifierManager.getInstance().start(this.context, this.workerThread.getLooper());
            LocalChangeMonitor.getInstance().start(this.context, this.workerThread.getLooper());
            // Type 1 builds the master and type 2 the slave; any other value is only logged.
            int virtualcommDeviceType = OplusTelephonyManager.getInstance(this.context).getVirtualcommDeviceType();
            if (virtualcommDeviceType == 1) {
                this.dataService = new VirtualDataMaster(this.context, this.workerThread.getLooper());
            } else if (virtualcommDeviceType == 2) {
                this.dataService = new VirtualDataSlave(this.context, this.workerThread.getLooper());
            } else {
                Log.e("VirtualDataService", "Unknown device type: " + virtualcommDeviceType);
            }
            // For an unknown device type on a first run dataService is still null, so initialized
            // stays false.
            this.initialized = this.dataService != null;
        } catch (Exception e) {
            Log.e("VirtualDataService", EffectUtils.newBuilderWith("init exception:").append(e.getMessage()).toString(), e);
        }
    }

    /**
     * Returns false before initialization; after it, returns the result of adding to the listener
     * set, under that set's own lock.
     */
    public final boolean addCallback(VirtualDataStateMachine.DataAllowListener dataAllowListener) {
        if (!this.initialized) {
            VirtualDataUtils.logDebug("VirtualDataService", "getVirtualDataAllowFlag not init");
            return false;
        }
        VirtualDataStateMachine virtualDataStateMachine = this.dataService;
        synchronized (virtualDataStateMachine.listeners) {
            return virtualDataStateMachine.listeners.add(dataAllowListener);
        }
    }
}

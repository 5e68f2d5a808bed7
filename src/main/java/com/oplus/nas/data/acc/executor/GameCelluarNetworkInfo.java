/*
 * Tracks a whitelisted game's lifecycle and the device's cellular, Wi-Fi and thermal state, and
 * forwards numbered events with a snapshot of that state to a bound acceleration service.
 * Telephony extension reports (event ids 3023 and 3024) and broadcasts arrive, become messages on
 * MyHandler's looper, and end in sendGameEvent, which builds a LinkboostInfo and calls
 * dispatchInfo. The service is bound on demand under lock. Its listener is registered through
 * message 17, and the service is unbound when no GameSession remains or the switch is turned off.
 * Mutable state lives in public fields shared by the callbacks, the handler and the static
 * helpers.
 */
package com.oplus.nas.data.acc.executor;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.OplusTelephonyManager;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import callback.OpenIdCallback;
import app.tormero.GameIpTracker;
import acc.ipc.AccActionListener;
import acc.ipc.AccServiceInterface;
import acc.ipc.BinderFactory;
import logging.AccLogger;
import monitor.Watchdog;
import app.network.info.NetworkInfoCollector;
import app.openid.log.CallbackReceiverWrapper;
import app.openid.log.IdFetchTask;
import app.openid.log.OpenIdState;
import session.GameSession;

import com.android.internal.util.ArrayUtils;
import com.oplus.acc.gac.bean.CellularInfo;
import com.oplus.acc.gac.bean.LinkboostInfo;
import com.oplus.acc.gac.bean.LinkboostInfoBack;
import com.oplus.util.OplusHoraeThermalHelper;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONObject;

// Game business processing
public final class GameCelluarNetworkInfo {
    public static GameCelluarNetworkInfo sInstance;

    /**
     * Guards the binding flags, accServiceConnection and every sendGameEvent call. The connection
     * callbacks, bindAccService, unbindAccService and the switch handler all hold it, so a bind,
     * an unbind and an event dispatch cannot interleave.
     */
    public final Object lock = new Object();
    /**
     * Holds the connection from a bindAccService call until a failed bind or unbindAccService sets
     * it back to null. unbindAccService treats a non-null value as the sign that there is
     * something to release.
     */
    public AccServiceConnection accServiceConnection;

    public GameIpTracker gameEventDispatcher;
    /**
     * Handler on the constructor's looper. It runs every numbered message, the telephony extension
     * reports, and the signal callbacks registered in updateDataSubscription.
     */
    public Handler handler = null;
    public Looper looper = null;
    public OplusTelephonyManager oplusTelephonyManager = null;
    /**
     * Null until onServiceConnected resolves the binder, and null again after
     * setServiceController(null); while it is null, sendGameEvent and registerAccCallback do
     * nothing.
     */
    public AccServiceInterface accService;
    public TelephonyManager telephonyManager;
    public ConnectivityManager connectivityManager = null;
    public NetworkInfoCollector netHelper;
    public Watchdog watchdog;
    /**
     * Slot index of the data subscription, or -1 when none is valid. It is the key into
     * serviceStates and the gate for the cellular half of buildLinkboostInfo.
     */
    public int ddsPhoneId = -1;
    /**
     * Slot of the other SIM, set only when more than one subscription is active and that slot has
     * a valid subscription; -1 otherwise.
     */
    public int nonDdsPhoneId = -1;
    /**
     * Threshold for the data SIM's RSRP in DdsSignalStrengthTelephonyCallback, used in both the
     * strong and the weak direction; the service's action -4 replaces it.
     */
    public int rssiLowThreshold = -110;
    /**
     * Threshold for Wi-Fi RSSI in handleReceiverIntent, again used in both directions; replaced by
     * action -4.
     */
    public int rssiHighThreshold = -110;
    /**
     * Last thermal reading after division by 100. It is compared with each new reading to detect a
     * crossing of thermalThreshold and is sent as the final int of every LinkboostInfo.
     */
    public int lastTemperature = 0;
    /**
     * Counts connectTelephonyManager attempts made while an OplusTelephonyManager instance exists;
     * reset on a successful connect.
     */
    public int connectRetryCount = 0;
    /**
     * Counts registerListener attempts in registerAccCallback, not bindService calls; only a
     * successful registration resets it.
     */
    public int bindRetryCount = 0;
    public int thermalRetryCount = 0;
    /**
     * Compared with the thermal reading divided by 100. Action -4 sets it to ten times the value
     * the service sends, or to 440 when that value is 0.
     */
    public int thermalThreshold = 440;
    /**
     * True from onServiceConnected (or onNullBinding) until a failure path or unbindAccService
     * clears it. Together with isBinding and accelerateEnabled it makes bindAccService return
     * early.
     */
    public boolean isServiceBound = false;
    /**
     * True only while a bindService call waits for its first connection callback, so a second bind
     * is not started meanwhile.
     */
    public boolean isBinding = false;
    /**
     * The return value of the last bindService call, cleared by unbindAccService; sendGameEvent
     * dispatches nothing while it is false.
     */
    public boolean bindResult = false;
    /**
     * Set only from the "gameSwitch" value of a 3024 report. While it is false, sendGameEvent,
     * bindAccService and postDelayedRetry do nothing.
     */
    public boolean accelerateEnabled = false;
    public boolean wifiConnected = false;
    /**
     * Set when the switch turns on. onServiceConnected then sends synthesized self-loading and
     * playing states for a non-special game and clears the flag.
     */
    public boolean pendingSpecialGame = false;
    /**
     * Last whitelisted package seen in a 3023 report. Most events are sent for it, and
     * sendGameEvent checks this field, not its own argument, against gamePackages.
     */
    public String currentGamePkg;
    /**
     * JSON game state read by buildLinkboostInfo. Callers assign it right before each
     * sendGameEvent(2, ...) because the builder reads this field rather than a parameter.
     */
    public String gameStateResult;
    /**
     * Each address stays empty until networkCallback sees a network of that transport.
     */
    public String wifiDnsIp = "";
    public String wifiTcpIp = "";
    public String cellularDnsIp = "";
    public String cellularTcpIp = "";
    public final Context context;
    /**
     * Latest samples from the two signal callbacks, read by buildLinkboostInfo; null until the
     * first callback arrives.
     */
    public SignalStrength ddsSignalStrength;
    public SignalStrength nonDdsSignalStrength;
    public DdsSignalStrengthTelephonyCallback ddsSignalCallback = new DdsSignalStrengthTelephonyCallback();
    public NonDdsSignalStrengthTelephonyCallback nonDdsSignalCallback = new NonDdsSignalStrengthTelephonyCallback();
    /**
     * Whitelist checked by handleGameInfo and sendGameEvent; the service's action -4 replaces the
     * whole array with its own list.
     */
    public String[] gamePackages = {"com.tencent.lolm", "com.tencent.tmgp.sgame", "com.tencent.tmgp.pubgmhd", "com.miHoYo.Yuanshen"};
    /**
     * Packages in this list report their own GAME_PLAYING state in 3023 reports. For any other
     * whitelisted package the code synthesizes GAME_SELF_LOADING and GAME_PLAYING states itself
     * (on connect, on IP restore and at game end) and starts or stops the UID check on foreground
     * and background reports.
     */
    public String[] specialGamePackages = {"com.tencent.lolm", "com.tencent.tmgp.sgame", "com.tencent.tmgp.pubgmhd", "com.tencent.tmgp.cf", "com.tencent.tmgp.speedmobile", "com.tencent.tmgp.cod", "com.tencent.KiHan"};
    /**
     * Special games for which handleGamePlaying sends GAME_SELF_LOADING "true" before the battle
     * start.
     */
    public String[] selfLoadingGamePackages = {"com.tencent.tmgp.cod", "com.tencent.KiHan", "com.tencent.tmgp.cf"};
    /**
     * One GameSession per package, created by message 1 and removed at game end; when the map
     * becomes empty the service is unbound.
     */
    public HashMap<String, GameSession> gameSessions = new HashMap<>();

    /**
     * Latest ServiceState per slot index, filled by both signal callbacks and by initGameSession;
     * -1 can appear as a key when no data slot is known.
     */
    public HashMap<Integer, ServiceState> serviceStates = new HashMap<>();

    /**
     * Binding callbacks for the acceleration service. Every state change happens under lock, so it
     * cannot race with bindAccService or unbindAccService. The failure paths release the binding
     * and restart the watchdog through postDelayedRetry while the current game is still running.
     */
    public class AccServiceConnection implements ServiceConnection {
        /**
         * Set once onBindingDied runs, so later onNullBinding calls on this instance are ignored.
         * bindAccService creates a new instance for each bind, so the flag never carries over to a
         * new bind.
         */
        private boolean mIsServiceConnectionDead = false;

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            synchronized (lock) {
                isServiceBound = true;
                isBinding = false;

                // The connection succeeded, so the watchdog's pending check is cancelled and its
                // counter reset.
                watchdog.retryCount = 0;
                watchdog.scheduler.cancel(watchdog.checkRunnable);
                try {
                    AccLogger.debug("OppoAccGac_StartAccProcess", "start process");
                    // The interface must be resolved before message 17 runs, because
                    // registerAccCallback does nothing while accService is null.
                    setServiceController(service);

                    // Removing first keeps a single registration attempt queued, even if a retry
                    // from an earlier connection is still pending.
                    handler.removeMessages(17);
                    handler.sendMessage(handler.obtainMessage(17));

                    // bindAccService sets bindResult while it still holds lock, and this callback
                    // waits for that lock, so bindResult is already true here and event 1 is not
                    // skipped.
                    sendGameEvent(1, currentGamePkg);

                    // A game outside specialGamePackages sends no GAME_PLAYING report. If the
                    // switch was turned on mid-game, the self-loading and playing states are sent
                    // here, and gameStateResult is assigned before each send because the builder
                    // reads that field. For special games the flag stays set.
                    if(pendingSpecialGame && !ArrayUtils.contains(specialGamePackages, currentGamePkg)) {
                        gameStateResult = netHelper.buildGameInfoJson(currentGamePkg, "GAME_SELF_LOADING", "true");
                        sendGameEvent(2, currentGamePkg);
                        gameStateResult = netHelper.buildGameInfoJson(currentGamePkg, "GAME_PLAYING", "1");
                        AccLogger.debug("OppoAccGac_EventToAcc_BattleStart", "GAME_PLAYING");
                        sendGameEvent(2, currentGamePkg);
                        AccLogger.debug("OppoAccGac_StartAccProcess", "send game playing to special game");
                        pendingSpecialGame = false;
                    }

                    AccLogger.debug("OppoAccGac_EventToAcc_GameStart", "game start");
                } catch (Exception e) {
                    // Any failure resets both flags, drops the interface and unbinds; a new
                    // attempt is scheduled only while the game is still running.
                    isServiceBound = false;
                    isBinding = false;
                    cleanupConnection();
                    unbindAccService();
                    if(netHelper.isAppRunning(currentGamePkg)) {
                        postDelayedRetry(GameCelluarNetworkInfo.this);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            synchronized (lock) {
                // Leaves isServiceBound and accServiceConnection as they are and drops only the
                // interface, so sendGameEvent skips every event until a new interface is set.
                isBinding = false;
                cleanupConnection();
            }
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // Set before taking the lock, so an onNullBinding that arrives afterwards returns at
            // once.
            mIsServiceConnectionDead = true;
            synchronized (lock) {
                AccLogger.debug("GameCelluarNetworkInfo", "onBindingDied");
                isBinding = false;
                isServiceBound = false;
                cleanupConnection();
                unbindAccService();
                if (netHelper.isAppRunning(currentGamePkg)) {
                    postDelayedRetry(GameCelluarNetworkInfo.this);
                }
            }
        }

        @Override
        public void onNullBinding(ComponentName name) {
            if (mIsServiceConnectionDead) {
                return;
            }
            synchronized (lock) {
                // Marks the service bound but leaves no interface, so bindAccService will not try
                // again and sendGameEvent skips every event.
                isBinding = false;
                isServiceBound = true;
                cleanupConnection();
            }
        }

        private void cleanupConnection() {
            setServiceController(null);
        }
    }

    /**
     * Registered in connectTelephonyManager. Each report is reposted to handler, so reports are
     * handled on the looper in arrival order, and any exception inside is swallowed.
     */
    public OplusTelephonyManager.ITelephonyExtCallback telephonyExtCallback = new OplusTelephonyManager.ITelephonyExtCallback() {
        @Override
        public void onbinderDied() {
        }

        @Override
        public void onTelephonyEventReport(int i, int eventId, Bundle bundle) {
            handler.post(() -> {
                try {
                    // A 3023 report carries a "gameInfo" JSON string. handleGameInfo runs at once
                    // and may queue messages 1, 12, 13 or 19; message 2 goes in behind them, so
                    // the state string is dispatched after those messages are handled.
                    if(eventId == 3023) {
                        handleGameInfo(GameCelluarNetworkInfo.this, bundle);

                        Message message = handler.obtainMessage(2, bundle);
                        handler.sendMessage(message);
                    }

                    // A 3024 report carries the switch in "gameSwitch". Turning it on marks the
                    // current game for the synthesized playing state and binds; turning it off
                    // unbinds. bindAccService takes lock again, which Java's reentrant monitors
                    // allow.
                    if(eventId == 3024) {
                        accelerateEnabled = bundle.getBoolean("gameSwitch");
                        AccLogger.debug("GameCelluarNetworkInfo", "Accelerate switch = " + accelerateEnabled);
                        if(accelerateEnabled) {
                            synchronized(lock) {
                                pendingSpecialGame = true;
                                bindAccService();
                            }
                        } else {
                            unbindAccService();
                        }
                    }
                } catch(Exception e) {
                }
            });
        }
    };

    // Restarts the bind watchdog from its initial delay
    public static void postDelayedRetry(GameCelluarNetworkInfo owner) {
        // Does nothing while the switch is off, so a connection that fails after acceleration was
        // disabled is not retried.
        if(owner.accelerateEnabled) {
            Watchdog watchdog = owner.watchdog;
            watchdog.retryCount = 0;
            watchdog.delayMs = watchdog.initialDelayMs;
            // Cancelling before posting leaves exactly one pending check, which runs
            // initialDelayMs later on the handler reached through the scheduler's owner.
            watchdog.scheduler.cancel(watchdog.checkRunnable);
            Runnable checkRunnable = watchdog.checkRunnable;
            long watchdogTimeout = watchdog.delayMs;
            watchdog.scheduler.owner.handler.postDelayed(checkRunnable, watchdogTimeout);
        }
    }

    /**
     * Stores the context and looper and creates MyHandler. The remaining setup is posted to that
     * handler, so it runs on the looper after the constructor returns.
     */
    public GameCelluarNetworkInfo(Context context, Looper looper) {
        this.context = context;
        this.looper = looper;

        handler = new MyHandler(this.looper);
        handler.post(new androidx.activity.d_2(this, 7));
    }

    /**
     * Registered on the data subscription's TelephonyManager with handler::post as executor, so
     * both methods run on the handler's thread. Each service state is stored for use by getRsrp on
     * the next signal samples.
     */
    public class DdsSignalStrengthTelephonyCallback extends TelephonyCallback implements TelephonyCallback.ServiceStateListener, TelephonyCallback.SignalStrengthsListener {
        private DdsSignalStrengthTelephonyCallback() {
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            // Keyed by the slot that is current when the callback fires; after a data switch the
            // new registration writes under the new ddsPhoneId.
            serviceStates.put(ddsPhoneId, serviceState);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            ServiceState serviceState = serviceStates.get(ddsPhoneId);
            // The service state may be null when no state was stored for this slot yet; getRsrp
            // receives it as it is.
            int rsrp = netHelper.getRsrp(signalStrength, serviceState);
            ddsSignalStrength = signalStrength;
            // Stronger than the threshold. The first qualifying sample stamps lastCheckTimeA and
            // lastUpdateTimeB and sets counterA to 1. Event 7 goes out when counterA is 1 and the
            // sample is more than 4000 ms after lastCheckTimeA. lastUpdateTimeB is refreshed on each
            // such sample, so only a gap of more than 4000 ms between samples resets the count.
            if (rsrp > rssiLowThreshold) {
                long currentTime = SystemClock.elapsedRealtime();
                Objects.requireNonNull(netHelper);
                boolean ret = false;
                if (currentTime - netHelper.lastUpdateTimeB > 4000) {
                    netHelper.counterA = 0;
                    netHelper.lastCheckTimeA = 0;
                }
                netHelper.lastUpdateTimeB = currentTime;
                if (currentTime - netHelper.lastCheckTimeA > 4000) {
                    if (netHelper.counterA == 0) {
                        netHelper.counterA++;
                        netHelper.lastCheckTimeA = currentTime;
                        netHelper.lastUpdateTimeB = currentTime;
                    } else if (netHelper.counterA == 1) {
                        netHelper.counterA++;
                        ret = true;
                    }
                }

                if (ret) {
                    sendGameEvent(7, currentGamePkg);
                    return;
                }
            }
            // Mirrors the strong branch using counterB, lastCheckTimeB and lastUpdateTimeA, and
            // sends event 5. A value exactly equal to rssiLowThreshold touches neither counter.
            // Example: weak samples at 10000, 12000 and 14500 ms send event 5 at 14500, and no
            // further event 5 goes out until a gap over 4000 ms resets counterB.
            if (rsrp < rssiLowThreshold) {
                long currentTime = SystemClock.elapsedRealtime();
                Objects.requireNonNull(netHelper);
                boolean ret = false;
                if (currentTime - netHelper.lastUpdateTimeA > 4000) {
                    netHelper.counterB = 0;
                    netHelper.lastCheckTimeB = 0;
                }
                netHelper.lastUpdateTimeA = currentTime;
                if (currentTime - netHelper.lastCheckTimeB > 4000) {
                    if (netHelper.counterB == 0) {
                        netHelper.counterB++;
                        netHelper.lastCheckTimeB = currentTime;
                        netHelper.lastUpdateTimeA = currentTime;
                    } else if (netHelper.counterB == 1) {
                        netHelper.counterB++;
                        ret = true;

                    }
                }
                if (ret) {
                    sendGameEvent(5, currentGamePkg);
                }
            }
        }
    }

    /**
     * Stores the state and the latest sample for the second SIM only. It sends no events; its
     * values fill index 1 of the cellular arrays in buildLinkboostInfo.
     */
    public class NonDdsSignalStrengthTelephonyCallback extends TelephonyCallback implements TelephonyCallback.ServiceStateListener, TelephonyCallback.SignalStrengthsListener {
        private NonDdsSignalStrengthTelephonyCallback() {
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            serviceStates.put(nonDdsPhoneId, serviceState);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            nonDdsSignalStrength = signalStrength;
        }
    }

    /**
     * Registered with the service by registerAccCallback. The service calls it with a negative
     * action code and a LinkboostInfoBack.
     */
    public AccActionListener accActionListener = new AccActionListener.Stub() {
        @Override
        public void doAccActionListener(int i, LinkboostInfoBack linkboostInfoBack) {
            try {
                AccLogger.debug("GameCelluarNetworkInfo", "doAccActionListener event" + i);
                    if(linkboostInfoBack == null) {
                        logDebug("acc info is null");
                        return;
                    }

                    // The object is written to a Parcel and read back to reach its fields. The
                    // reads below must follow exactly the order in which
                    // LinkboostInfoBack.writeToParcel writes them; adding or reordering a field
                    // there shifts every value read here.
                    Parcel p = Parcel.obtain();
                    linkboostInfoBack.writeToParcel(p, 0);
                    p.setDataPosition(0);
                    // skip the fields this listener does not use
                    p.readString();
                    p.readString();
                    p.readString();

                    p.readLong();
                    p.readLong();
                    p.readLong();

                    p.createStringArray();
                    p.createStringArray();
                    p.createStringArray();
                    String[] whiteList = p.createStringArray();

                    // These three ints are read for every action code but applied only for -4.
                    int RSSI_HIGH_THRESHOLD = p.readInt();
                    int RSSI_LOW_THRESHOLD = p.readInt();
                    int THERMAL_THRESHOLD = p.readInt();


                    // Codes -3 and -2 write 0 or 1 into a global setting, and -1 queues message 3,
                    // which sends event 3 from the handler thread; any other code changes nothing.
                    switch (i) {
                        case -4 :
                            // Replaces the whole whitelist, so packages missing from the new list
                            // stop receiving events from sendGameEvent.
                            gamePackages = whiteList;// whitelist
                            rssiHighThreshold = RSSI_HIGH_THRESHOLD;
                            rssiLowThreshold = RSSI_LOW_THRESHOLD;
                            thermalThreshold = 440;
                            // Example: a value of 45 gives a threshold of 450, which is compared
                            // with readings divided by 100; a value of 0 keeps the default 440.
                            if(THERMAL_THRESHOLD != 0) {
                            	thermalThreshold = THERMAL_THRESHOLD * 10;
                            	AccLogger.debug("GameCelluarNetworkInfo", "GameTheramalThreshold is "+ thermalThreshold);
                            }
                            break;
                        case -3 :
                        	Settings.Global.putInt(context.getContentResolver(), "persist.vendor.oplus.radio.linkgame.accelerate_mode", 0);
                        	break;
                        case -2 :
                        	Settings.Global.putInt(context.getContentResolver(), "persist.vendor.oplus.radio.linkgame.accelerate_mode", 1);
                        	break;
                        case -1 :
                            handler.sendMessage(handler.obtainMessage(3));
                            break;
                    }
                    p.recycle();
            } catch(Exception e) {
                // Any failure while reading or applying the values reports event 15 to the
                // service.
                sendGameEvent(15, currentGamePkg);
            }
        }
    };

    /**
     * Only onCapabilitiesChanged does any work; the other overrides just call the base class, and
     * onLost leaves the stored addresses in place.
     */
    public ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);

            if (network == null || networkCapabilities == null) {
                return;
            }
            // The "Dns" fields hold the IPv4 address and the "Tcp" fields the IPv6 address;
            // buildLinkboostInfo sends them as its DNS and TCP entries.
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                // A network that reports both transports counts as Wi-Fi, because that branch is
                // checked first.
                wifiDnsIp = netHelper.getIpv4Address(network);
                wifiTcpIp = netHelper.getIpv6Address(network);

            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                cellularDnsIp = netHelper.getIpv4Address(network);
                cellularTcpIp = netHelper.getIpv6Address(network);
            }
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
        }
    };

    /**
     * Internet access, over either Wi-Fi or cellular.
     */
    public NetworkRequest networkRequest = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();

    public BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Any exception is swallowed, including the NullPointerException that
                // handleReceiverIntent throws for an intent without an action.
                handleReceiverIntent(GameCelluarNetworkInfo.this, intent);
            }catch (Exception e) {
            }
        }
    };

    /**
     * Runs the numbered messages: 1 creates a session, 2 sends game state, 3 sends event 3, 4 ends
     * a game, 12 handles background, 13 and 19 start and stop the per-UID check, 14 removes an
     * ended session, 16 connects telephony, 17 registers the listener, and 18 adds the thermal
     * listener. One try covers every case, so a failing step drops that message silently.
     */
    public class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            try {
                switch(message.what) {
                    case 1:
                        initGameSession(GameCelluarNetworkInfo.this);
                        break;
                    case 14:
                        // The ended package is read from obj. Removing the session first means the
                        // size check counts only the games still open.
                        String endedPackage = (String) message.obj;
                        gameSessions.remove(endedPackage);
                        sendGameEvent(4, endedPackage);
                        if (gameSessions.size() == 0) {
                            AccLogger.debug("GameCelluarNetworkInfo", "no game background,unbind service");
                            unbindAccService();
                        }
                        break;

                    case 18:
                        // thermalRetryCount is incremented after registerThermalListener returns,
                        // so the method sees the count from before this attempt.
                        registerThermalListener();
                        thermalRetryCount++;
                        break;
                    case 17:
                        registerAccCallback(GameCelluarNetworkInfo.this);
                        break;
                    case 3:
                        // Message 3 comes from the service's action -1.
                        sendGameEvent(3, currentGamePkg);
                        break;
                    case 16:
                        connectTelephonyManager();
                        break;
                    case 2:
                        // obj is the bundle of a 3023 report. Its gameInfo string becomes
                        // gameStateResult unchanged, and nothing is sent when the bundle lacks
                        // that key.
                        Bundle bundle = (Bundle) message.obj;
                        gameStateResult = bundle.getString("gameInfo");
                        if (gameStateResult != null) {
                            sendGameEvent(2, currentGamePkg);
                        }
                        break;
                    case 12:
                        // APP_BACKGROUND: the session receives this handler's message 4 as
                        // pendingMessage and its own message 1 now. When pendingMessage is
                        // delivered is decided by GameSession; an APP_FOREGROUND report removes
                        // any still-queued session message 1.
                        GameSession session = gameSessions.get(currentGamePkg);
                        if (session != null) {
                            Message msg2 = handler.obtainMessage(4);
                            session.log("handleGameBackGoundMessage");
                            if(msg2 == null) {
                                session.log("message is null");
                            }
                            Message msg1 = session.handler.obtainMessage(1);
                            session.pendingMessage = msg2;
                            session.handler.sendMessage(msg1);
                        }
                        break;
                    case 4:
                        String packageName = (String) message.obj;
                        int uid = -1;
                        try {
                            // An unknown package leaves uid at -1, and the stop check still runs
                            // with it.
                            uid = netHelper.context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).uid;
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        // The stop check is only queued, so it runs after handleGameEnd has
                        // finished.
                        handler.sendMessage(handler.obtainMessage(19, uid));
                        handleGameEnd(GameCelluarNetworkInfo.this, packageName);
                        break;
                    case 13:
                        // Messages 13 and 19 carry a UID boxed as Integer in obj; -1 is passed on
                        // when the lookup failed.
                        int uidstart = (Integer) message.obj;
                        gameEventDispatcher.startCheck(uidstart);
                        break;
                    case 19:
                        int uidend = (Integer) message.obj;
                        gameEventDispatcher.stopCheck(uidend);
                        break;
                }
            } catch (Exception e) {

            }
        }
    };

    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Lets a bind be posted as a Runnable; it keeps bindAccService's early return when
            // already bound, binding or switched off.
            bindAccService();
        }
    };

    /**
     * Handles message 1 for currentGamePkg. It stores a new GameSession (replacing any under that
     * key), starts or reuses the open ID lookup, seeds the data slot on first use, then binds.
     */
    public static void initGameSession(GameCelluarNetworkInfo gameCelluarNetworkInfo) {
        GameSession gamesession = new GameSession(gameCelluarNetworkInfo.context, gameCelluarNetworkInfo.looper, gameCelluarNetworkInfo.currentGamePkg);
        gameCelluarNetworkInfo.gameSessions.put(gameCelluarNetworkInfo.currentGamePkg, gamesession);

        Context context = gameCelluarNetworkInfo.context;
        OpenIdCallback openIdCallback = new OpenIdCallback(gameCelluarNetworkInfo);
        CallbackReceiverWrapper callbackWrapper = new CallbackReceiverWrapper(openIdCallback);
        // Locking OpenIdState.class lets only one caller at a time check the cached id. While the
        // id is empty, each call starts a new IdFetchTask thread; a cached id is delivered to the
        // callback at once on this thread.
        synchronized (OpenIdState.class) {
            OpenIdState.appContext = context;
            if (TextUtils.isEmpty(OpenIdState.openId)) {
                new Thread(new IdFetchTask(context, callbackWrapper)).start();
            } else {
                if (!OpenIdState.openId.equals("")) {
                    String duid = OpenIdState.openId;
                    if (duid != null) {
                        OpenIdState.openId = duid;
                        openIdCallback.onDuidResult(duid);
                    }
                } else {
                    openIdCallback.onDuidResult(null);
                }
                Log.d("DuidUtils", "mDuid not null, mDuid = " + OpenIdState.openId);
            }
        }

        // Runs only while no data slot is known; later changes arrive through the data-switch
        // broadcast. updateDataSubscription may leave ddsPhoneId at -1, and the state is then
        // stored under key -1.
        if (gameCelluarNetworkInfo.ddsPhoneId == -1) {
            int dataSubId = SubscriptionManager.getActiveDataSubscriptionId();
            gameCelluarNetworkInfo.updateDataSubscription(dataSubId);
            TelephonyManager mTelMgrForDDS = gameCelluarNetworkInfo.telephonyManager.createForSubscriptionId(dataSubId);
            ServiceState serviceState = mTelMgrForDDS.getServiceStateForSubscriber(dataSubId);
            gameCelluarNetworkInfo.serviceStates.put(gameCelluarNetworkInfo.ddsPhoneId, serviceState);
        }

        // bindAccService returns early when a bind is already done or under way, so a second game
        // reuses the existing connection.
        gameCelluarNetworkInfo.bindAccService();
    }

    /**
     * A non-special game gets GAME_PLAYING "0" at once, and its session removal is deferred: the
     * session's message 2 is queued for 5000 ms, with this handler's message 14 stored as
     * endMessage to finish the removal. An APP_FOREGROUND within those 5 s removes that message 2.
     * A special game gets event 4 immediately, its session is removed, and the service is unbound
     * when none remain.
     */
    public static void handleGameEnd(GameCelluarNetworkInfo gameCelluarNetworkInfo, String packageName) {
        if (!ArrayUtils.contains(gameCelluarNetworkInfo.specialGamePackages, packageName)) {
            gameCelluarNetworkInfo.gameStateResult = gameCelluarNetworkInfo.netHelper.buildGameInfoJson(packageName, "GAME_PLAYING", "0");
            AccLogger.debug("OppoAccGac_EventToAcc_BattleEnd", "game playing end");
            gameCelluarNetworkInfo.sendGameEvent(2, packageName);

            GameSession gameession = gameCelluarNetworkInfo.gameSessions.get(packageName);
            if (gameession != null) {
                AccLogger.debug("OppoAccGac_EventToAcc_GameEnd", "GAME END");
                Message msg = gameCelluarNetworkInfo.handler.obtainMessage(14);
                gameession.log("handleSpecialGameMessage");
                gameession.endMessage = msg;
                gameession.handler.sendMessageDelayed(gameession.handler.obtainMessage(2), 5000);
            }
        } else {
            AccLogger.debug("OppoAccGac_EventToAcc_GameEnd", "GAME END");
            gameCelluarNetworkInfo.sendGameEvent(4, packageName);
            gameCelluarNetworkInfo.gameSessions.remove(packageName);
            if(gameCelluarNetworkInfo.gameSessions.size() == 0) {
                AccLogger.debug("GameCelluarNetworkInfo", "no game background,unbind service");
                gameCelluarNetworkInfo.unbindAccService();
            }
        }
    }

    /**
     * Handles message 17. It makes at most 5 registration attempts, 5000 ms apart, while
     * accService is set. Only a success resets bindRetryCount, and a success is followed by event
     * 0.
     */
    public static void registerAccCallback(GameCelluarNetworkInfo gameCelluarNetworkInfo) {
        Objects.requireNonNull(gameCelluarNetworkInfo);
        try {
            if(gameCelluarNetworkInfo.accService != null && gameCelluarNetworkInfo.bindRetryCount < 5) {
                gameCelluarNetworkInfo.bindRetryCount++;
                boolean bindResult = gameCelluarNetworkInfo.accService.registerListener(gameCelluarNetworkInfo.accActionListener);
                AccLogger.debug("GameCelluarNetworkInfo", "register acc call back result" + bindResult);
                if(bindResult) {
                    gameCelluarNetworkInfo.sendGameEvent(0, gameCelluarNetworkInfo.currentGamePkg);
                    gameCelluarNetworkInfo.bindRetryCount = 0;
                } else {
                    gameCelluarNetworkInfo.handler.sendMessageDelayed(gameCelluarNetworkInfo.handler.obtainMessage(17), 5000);
                }
            }
        } catch (Exception e) {
            // An exception also requeues message 17, which checks the counter again when it runs.
            gameCelluarNetworkInfo.handler.sendMessageDelayed(gameCelluarNetworkInfo.handler.obtainMessage(17), 5000);
        }
    }

    /**
     * Acts on three broadcast actions and returns for any other. An intent without an action
     * throws from requireNonNull.
     */
    public static  void handleReceiverIntent(GameCelluarNetworkInfo gameCelluarNetworkInfo, Intent intent) {
        Objects.requireNonNull(gameCelluarNetworkInfo);
        String action = intent.getAction();
        boolean ret = false;
        Objects.requireNonNull(action);
        switch (action) {
            case "org.codeaurora.intent.action.ACTION_DDS_SWITCH_DONE":
                AccLogger.debug("GameCelluarNetworkInfo", "receive dds change");
                // The new data subscription arrives in the "subscription" extra. A missing extra
                // gives -1, which updateDataSubscription treats as invalid, setting both slots to
                // -1.
                int dds_id = intent.getIntExtra("subscription", -1);
                gameCelluarNetworkInfo.updateDataSubscription(dds_id);
                break;
            case ConnectivityManager.CONNECTIVITY_ACTION:
                // Network type 1 is ConnectivityManager.TYPE_WIFI. Only a change of state is acted
                // on, and event 6 is sent only for connected to disconnected; reconnecting just
                // updates wifiConnected. A null connectivityManager makes the broadcast a no-op.
                if (gameCelluarNetworkInfo.connectivityManager != null) {
                    boolean isConnected = false;
                    NetworkInfo mNetworkInfo = gameCelluarNetworkInfo.connectivityManager.getNetworkInfo(1);
                    if (mNetworkInfo != null) {
                        isConnected = mNetworkInfo.isConnected();
                    }
                    if (gameCelluarNetworkInfo.wifiConnected != isConnected) {
                        gameCelluarNetworkInfo.wifiConnected = isConnected;
                        if (!isConnected) {
                            gameCelluarNetworkInfo.sendGameEvent(6, gameCelluarNetworkInfo.currentGamePkg);
                        }
                    }
                    break;
                }
                break;
            case WifiManager.RSSI_CHANGED_ACTION:
                // Uses the same two-sample, 4000 ms debounce as the data SIM's RSRP: counterD for
                // weak readings (event 6, the same event as Wi-Fi loss) and counterC for strong
                // ones (event 8). A reading equal to rssiHighThreshold changes nothing. Example:
                // with the threshold at -70, readings of -80 at 0, 3000 and 4500 ms send event 6
                // at 4500.
                int wifiRssi = gameCelluarNetworkInfo.netHelper.getWifiRssi();
                if (wifiRssi < gameCelluarNetworkInfo.rssiHighThreshold) {
                    NetworkInfoCollector mNetworkInfoCollector = gameCelluarNetworkInfo.netHelper;
                    Objects.requireNonNull(mNetworkInfoCollector);
                    long currentTime = SystemClock.elapsedRealtime();
                    if (currentTime - mNetworkInfoCollector.lastUpdateTimeD > 4000) {
                        mNetworkInfoCollector.counterD = 0;
                        mNetworkInfoCollector.lastCheckTimeD = 0;
                    }
                    mNetworkInfoCollector.lastUpdateTimeD = currentTime;

                    if (currentTime - mNetworkInfoCollector.lastCheckTimeD > 4000) {
                        if (mNetworkInfoCollector.counterD == 0) {
                            mNetworkInfoCollector.counterD++;
                            mNetworkInfoCollector.lastCheckTimeD = currentTime;
                            mNetworkInfoCollector.lastUpdateTimeD = currentTime;
                            ret = false;
                        } else if (mNetworkInfoCollector.counterD == 1) {
                            mNetworkInfoCollector.counterD++;
                            ret = true;
                        }
                    }
                    if (ret) {
                        gameCelluarNetworkInfo.sendGameEvent(6, gameCelluarNetworkInfo.currentGamePkg);
                        break;
                    } else {
                        return;
                    }
                }
                if (wifiRssi > gameCelluarNetworkInfo.rssiHighThreshold) {
                    NetworkInfoCollector mNetworkInfoCollector = gameCelluarNetworkInfo.netHelper;
                    Objects.requireNonNull(mNetworkInfoCollector);
                    long currentTime = SystemClock.elapsedRealtime();
                    if (currentTime - mNetworkInfoCollector.lastUpdateTimeC > 4000) {
                        mNetworkInfoCollector.counterC = 0;
                        mNetworkInfoCollector.lastCheckTimeC = 0;
                    }
                    mNetworkInfoCollector.lastUpdateTimeC = currentTime;

                    if (currentTime - mNetworkInfoCollector.lastCheckTimeC > 4000) {
                        if (mNetworkInfoCollector.counterC == 0) {
                            mNetworkInfoCollector.counterC++;
                            mNetworkInfoCollector.lastCheckTimeC = currentTime;
                            mNetworkInfoCollector.lastUpdateTimeC = currentTime;
                            ret = false;
                        } else if (mNetworkInfoCollector.counterC == 1) {
                            mNetworkInfoCollector.counterC++;
                            ret = true;
                        }
                    }
                    if (ret) {
                        gameCelluarNetworkInfo.sendGameEvent(8, gameCelluarNetworkInfo.currentGamePkg);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Parses a 3023 report and ignores packages outside gamePackages. Otherwise it makes the
     * package current and walks every key, including PKG_NAME itself, which matches no case. A
     * null key or value stops the walk; a JSON or number error aborts the remaining keys silently.
     */
    public static void handleGameInfo(GameCelluarNetworkInfo gameCelluarNetworkInfo, Bundle bundle) {
        Objects.requireNonNull(gameCelluarNetworkInfo);
        String gameInfo = bundle.getString("gameInfo");
        if (gameInfo != null) {
            try {
                JSONObject json = new JSONObject(gameInfo);
                String pkgName = json.getString("PKG_NAME");

                boolean isGame =  gameCelluarNetworkInfo.netHelper.containsString(pkgName, gameCelluarNetworkInfo.gamePackages);
                if(isGame) {
                    gameCelluarNetworkInfo.currentGamePkg = pkgName;
                    Iterator<String> iteratorGame = json.keys();
                    while (iteratorGame.hasNext()) {
                        String gameKey = iteratorGame.next();
                        String gameValue = json.getString(gameKey);
                        if (gameKey == null || gameValue == null) {
                            break;
                        }
                        AccLogger.debug("GameCelluarNetworkInfo", "gameevent = " + gameKey + "gamepkgname = " + gameCelluarNetworkInfo.currentGamePkg);
                        NetworkInfoCollector mNetworkInfoCollector = gameCelluarNetworkInfo.netHelper;
                        String gamePkgName = gameCelluarNetworkInfo.currentGamePkg;
                        Objects.requireNonNull(mNetworkInfoCollector);
                        // The UID is looked up again for each key and stays -1 for an unknown
                        // package.
                        int uid = -1;
                        try {
                            uid = mNetworkInfoCollector.context.getPackageManager().getApplicationInfo(gamePkgName, PackageManager.GET_META_DATA).uid;
                        } catch (PackageManager.NameNotFoundException e) {
                        }

                        switch (gameKey) {
                            // Message 12 starts the session's background handling. Non-special
                            // games also stop the UID check at once; special games stop it through
                            // handleGamePlaying when GAME_PLAYING "0" arrives.
                            case "APP_BACKGROUND":
                                gameCelluarNetworkInfo.handler.sendMessage(gameCelluarNetworkInfo.handler.obtainMessage(12));
                                if (!ArrayUtils.contains(gameCelluarNetworkInfo.specialGamePackages, gameCelluarNetworkInfo.currentGamePkg)) {
                                    AccLogger.debug("OppoAccGac_EventToAcc_BattleEnd", "special game playing end");
                                    gameCelluarNetworkInfo.handler.sendMessage(gameCelluarNetworkInfo.handler.obtainMessage(19, uid));
                                }
                                break;
                            case "APP_FOREGROUND":
                                // Non-special games restart the UID check. For an existing
                                // session, backgroundState is reset and its queued message 1 is
                                // removed, and for non-special games the 5 s end message 2 as
                                // well; without a session, message 1 creates one.
                                if(!ArrayUtils.contains(gameCelluarNetworkInfo.specialGamePackages, gameCelluarNetworkInfo.currentGamePkg)) {
                                    AccLogger.debug("OppoAccGac_EventToAcc_BattleStart", "special game playing");
                                    gameCelluarNetworkInfo.handler.sendMessage(gameCelluarNetworkInfo.handler.obtainMessage(13, uid));
                                }

                                if (gameCelluarNetworkInfo.gameSessions.containsKey(gameCelluarNetworkInfo.currentGamePkg)) {
                                    GameSession gameSession = gameCelluarNetworkInfo.gameSessions.get(gameCelluarNetworkInfo.currentGamePkg);
                                    gameSession.log("removeGameBackGoundMessage");
                                    gameSession.backgroundState = 0;
                                    gameSession.handler.removeMessages(1);
                                    if (!ArrayUtils.contains(gameCelluarNetworkInfo.specialGamePackages, gameCelluarNetworkInfo.currentGamePkg)) {
                                        gameSession = gameCelluarNetworkInfo.gameSessions.get(gameCelluarNetworkInfo.currentGamePkg);
                                        gameSession.log("removesSpecialGameDelayMessage");
                                        gameSession.handler.removeMessages(2);
                                    }
                                } else {
                                    gameCelluarNetworkInfo.handler.sendMessage(gameCelluarNetworkInfo.handler.obtainMessage(1));
                                }
                                break;
                            case "GAME_PLAYING":
                                boolean gamePlayingStart = false;
                                // Only special games act on this key. A value of 1 starts play and
                                // any other integer ends it; a non-numeric value throws and ends
                                // the walk.
                                if(Integer.parseInt(gameValue) == 1) {
                                    gamePlayingStart = true;
                                }

                                if(ArrayUtils.contains(gameCelluarNetworkInfo.specialGamePackages, gameCelluarNetworkInfo.currentGamePkg)) {
                                    gameCelluarNetworkInfo.handleGamePlaying(gamePlayingStart, uid);
                                }
                                break;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Re-targets the signal callbacks at the current data subscription and, when several are
     * active, at the other slot. It always ends with event 9, even when both slots end up -1.
     */
    public final void updateDataSubscription(int subscriptionId) {
        if (SubscriptionManager.isValidSubscriptionId(subscriptionId) && telephonyManager != null) {
            // SubscriptionManager.getPhoneId is used only when the subscription service is
            // available; otherwise the slot is -1.
            ddsPhoneId = (SubscriptionManager) netHelper.context.getSystemService("telephony_subscription_service") != null ? SubscriptionManager.getPhoneId(subscriptionId) : -1;
            // Unregistering before registering keeps a single registration of the data callback.
            telephonyManager.unregisterTelephonyCallback(ddsSignalCallback);
            TelephonyManager dds_telMgr = telephonyManager.createForSubscriptionId(subscriptionId);
            dds_telMgr.registerTelephonyCallback(handler::post, ddsSignalCallback);
            boolean isMultiVim = netHelper.subscriptionManager != null && netHelper.subscriptionManager.getActiveSubscriptionInfoCount() > 1;
            if (isMultiVim) {
                // the other SIM slot
                int nonDdsId = 1 - ddsPhoneId;
                // Example: data on slot 0 gives 1, data on slot 1 gives 0.
                nonDdsPhoneId = nonDdsId;
                int[] subId = SubscriptionManager.getSubId(nonDdsId);
                if(subId != null && subId.length > 0 && SubscriptionManager.isValidSubscriptionId(subId[0])) {
                    telephonyManager.unregisterTelephonyCallback(nonDdsSignalCallback);
                    TelephonyManager non_dds_telMgr = telephonyManager.createForSubscriptionId(subId[0]);
                    
                    non_dds_telMgr.registerTelephonyCallback(handler::post, nonDdsSignalCallback);
                } else {
                    // A slot without a valid subscription is reset to -1, so buildLinkboostInfo
                    // leaves index 1 of the cellular arrays at its defaults.
                    nonDdsPhoneId = -1;
                }
            } else {
                nonDdsPhoneId = -1;
            }
        } else {
            ddsPhoneId = -1;
            nonDdsPhoneId = -1;
        }
        sendGameEvent(9, currentGamePkg);
    }

    /**
     * Applies GAME_PLAYING for special games. An end stops the UID check; a start first sends
     * GAME_SELF_LOADING "true" for self-loading games, then starts the check.
     */
    public final void handleGamePlaying(boolean gamePlayingStart, int uid) {
        if(!gamePlayingStart) {
            handler.sendMessage(handler.obtainMessage(19, uid));
        }
        if(gamePlayingStart) {
            if(ArrayUtils.contains(selfLoadingGamePackages, currentGamePkg)) {
                AccLogger.debug("OppoAccGac_GameNeedToAdd_GameSelfLoading", "GAME_SELF_LOADING");
                gameStateResult = netHelper.buildGameInfoJson(currentGamePkg, "GAME_SELF_LOADING", "true");
                sendGameEvent(2, currentGamePkg);
            }
            AccLogger.debug("OppoAccGac_EventToAcc_BattleStart", "GAME_PLAYING");
            handler.sendMessage(handler.obtainMessage(13, uid));
        }
    }

    /**
     * Handles message 18. The listener reports crossings of thermalThreshold: event 10 when a
     * reading reaches it from below, event 11 when it drops back under. lastTemperature is updated
     * after each notification whether or not an event was sent.
     */
    public final void registerThermalListener() {
        boolean load = OplusHoraeThermalHelper.getInstance().addHoraeThermalStatusListener(context, new OplusHoraeThermalHelper.IThermalListener() {
            public void notifyThermalBroadCast(int i, int temp) {
                AccLogger.debug("GameCelluarNetworkInfo", "notifyThermalBroadCast level = " + i + " temp = " + (temp / 100) + "mTemp" + lastTemperature);

                int readTemp = temp / 100;
                // Example: threshold 440, lastTemperature 430, temp 44500 gives 445, which sends
                // event 10; a following temp 44800 gives 448 and sends nothing, since the previous
                // reading was already at or above 440.
                if(readTemp >= thermalThreshold && lastTemperature < thermalThreshold) {
                    AccLogger.debug("GameCelluarNetworkInfo", "Game Theramal is too high");
                    sendGameEvent(10, currentGamePkg);
                }
                else if (readTemp < thermalThreshold  && lastTemperature >= thermalThreshold) {
                    AccLogger.debug("GameCelluarNetworkInfo", "Game Theramal become low");
                    sendGameEvent(11, currentGamePkg);
                }

                lastTemperature = readTemp;
            }

            public void thermalLevel(int i) {
                logDebug("thermalLevel :" + i);
            }
        });
        // A failed registration is retried every 5000 ms while the count is below 10. Success or
        // reaching the limit sets the count to 0.
        if(!load && thermalRetryCount < 10) {
            handler.sendMessageDelayed(handler.obtainMessage(18), 5000);
        } else {
            thermalRetryCount = 0;
        }
    }

    /**
     * Handles message 16. Attempts are counted only when an instance exists; after six counted
     * failures the count exceeds 5 and the method stops. Every other failure, including a null
     * instance, requeues message 16 after 10000 ms.
     */
    public final void connectTelephonyManager() {
        if(connectRetryCount > 5) {
            AccLogger.debug("GameCelluarNetworkInfo", "up to max retry count,return");
            return;
        }
        oplusTelephonyManager = OplusTelephonyManager.getInstance(context);
        if(oplusTelephonyManager != null) {
            connectRetryCount++;
            if(oplusTelephonyManager.connect(true)) {
                AccLogger.debug("GameCelluarNetworkInfo", "connect to telemanager success");
                // Extension reports start arriving only after this registration, so the switch and
                // game reports depend on a successful connect.
                oplusTelephonyManager.registerCallbackExternal(telephonyExtCallback);
                connectRetryCount = 0;
                return;
            }
        }
        handler.sendMessageDelayed(handler.obtainMessage(16), 10000);
    }

    /**
     * Binds the acceleration service by explicit component when the switch is on and no bind is
     * done or under way. Key log 10001 marks the attempt and 10002 carries its result.
     */
    public final void bindAccService() {
        synchronized (lock){
            if(isServiceBound || isBinding || !accelerateEnabled) {
                AccLogger.warn("GameCelluarNetworkInfo", "mIsBound OR mIsBinding OR mAccSwitch not match");
                return;
            }

            netHelper.reportKeyLog(10001, "", currentGamePkg);
            isBinding = true;
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.oplus.acc.gac", "com.oplus.acc.gac.AccService"));
            // A new connection object for each bind, so the binding-died flag of an earlier one
            // does not carry over.
            accServiceConnection = new AccServiceConnection();

            try {
                boolean bindResult = context.bindService(intent, accServiceConnection, 67108929);
                // After a false result, unbindService releases the connection record the system
                // may still hold; the IllegalArgumentException for an unregistered connection is
                // ignored. The watchdog is then reset.
                if (!bindResult) {
                    isBinding = false;
                    try {
                        context.unbindService(accServiceConnection);
                    } catch (IllegalArgumentException e) {
                    }
                    accServiceConnection = null;
                    watchdog.reset();
                    netHelper.reportKeyLog(10002, "false", currentGamePkg);
                } else {
                    netHelper.reportKeyLog(10002, "true", currentGamePkg);
                }
                // Written while lock is still held, so onServiceConnected, which waits for the
                // same lock, sees the result before it sends events.
                this.bindResult = bindResult;
            } catch (Exception e) {
                isBinding = false;
                watchdog.reset();
                netHelper.reportKeyLog(10002, "false", currentGamePkg);
            }
        }
    }

    /**
     * Builds a LinkboostInfo by writing values in the order its CREATOR reads them: package,
     * session IP, CellularInfo, WifiInfo, gameStateResult and lastTemperature. The two inner
     * objects are built the same way from their own parcels, each recycled after use.
     */
    public final LinkboostInfo buildLinkboostInfo(String gamePkgName) {
        Parcel parcel = Parcel.obtain();
        parcel.writeString(gamePkgName);

        String ipInfo1 = "";
        GameSession gameSession = gameSessions.get(gamePkgName);
        if(gameSession != null) {
            // Without a session for the package, the IP entry is an empty string.
            ipInfo1 = gameSession.ipAddress;
        }
        parcel.writeString(ipInfo1);

        //cellular
        Parcel parcel3 = Parcel.obtain();
        // Index 0 holds the data SIM and index 1 the other SIM; without a data slot every cellular
        // value keeps these empty or zero defaults.
        String[] cellularMsgList = {"", ""};
        int[] cellularScoreList = new int[2];
        int  cellularTotalScore = 0;
        int ddsSignalStrengthInfo = 0;
        int rscpInfo2 = 0;
        String dds_simName = "";
        String non_dds_simName = "";
        String[] cellularnetworkInfo = {"", ""};
        int[] idList = {1, 2};
        String[] ipInfo3 = {"", ""};
        boolean[] uplinkBlocks = new boolean[2];

        if(ddsPhoneId != -1 ) {
            cellularMsgList[0] = "DNS";
            cellularMsgList[1] = "TCP";
            // The same netHelper scores also fill the Wi-Fi entries.
            cellularScoreList[0] = netHelper.bandwidthScore;
            cellularScoreList[1] = netHelper.delayScore;
            cellularTotalScore = netHelper.qualityScore;

            ServiceState serviceState = serviceStates.get(ddsPhoneId);
            ddsSignalStrengthInfo = netHelper.getRsrp(ddsSignalStrength, serviceState);
            dds_simName = netHelper.getOperatorName(serviceState);
            cellularnetworkInfo[0] = netHelper.getNetworkType(serviceState);

            netHelper.logDebug("uplinkBlockState:" + uplinkBlocks[0]);
            uplinkBlocks[0] = false;
            netHelper.logDebug("uplinkBlockState:" + uplinkBlocks[1]);
            uplinkBlocks[1] = false;
            ipInfo3[0] = cellularDnsIp;
            ipInfo3[1] = cellularTcpIp;
            AccLogger.debug("GameCelluarNetworkInfo", "dds operator" + dds_simName);
        }

        if(nonDdsPhoneId != -1) {
            ServiceState serviceState = serviceStates.get(nonDdsPhoneId);
            rscpInfo2 = netHelper.getRsrp(nonDdsSignalStrength, serviceState);
            non_dds_simName = netHelper.getOperatorName(serviceState);
            cellularnetworkInfo[1] = netHelper.getNetworkType(serviceState);

            AccLogger.debug("GameCelluarNetworkInfo", "non dds operator" + non_dds_simName);
        }

        // The write order must match CellularInfo's CREATOR; a change on either side shifts every
        // following field.
        parcel3.writeStringArray(cellularMsgList);
        parcel3.writeIntArray(cellularScoreList);
        parcel3.writeInt(cellularTotalScore);
        parcel3.writeIntArray(new int[]{ddsSignalStrengthInfo, rscpInfo2});
        parcel3.writeStringArray(new String[]{dds_simName, non_dds_simName});
        parcel3.writeStringArray(cellularnetworkInfo);
        parcel3.writeStringArray(ipInfo3);
        parcel3.writeIntArray(idList);
        parcel3.writeBooleanArray(uplinkBlocks);

        parcel3.setDataPosition(0);
        CellularInfo cellularInfo = (CellularInfo) CellularInfo.CREATOR.createFromParcel(parcel3);
        parcel3.recycle();

        AccLogger.debug("GameCelluarNetworkInfo", "celluar message, dns score" + cellularScoreList[0] + ", tcp score" + cellularScoreList[1] +
                ",total score" + cellularTotalScore + ", signalStrength" + ddsSignalStrengthInfo + ",uplinkBlockState " + uplinkBlocks[0]);
        parcel.writeParcelable(cellularInfo, 0);

        //wifi
        Parcel parcel2 = Parcel.obtain();
        String[] wifiMsgList = {"", ""};
        int[] wifiScoreList = new int[2];
        int wifiTotalScore = 0;
        String ssid = "";
        int[] wifiRssi = new int[2];
        boolean isTwoWifi = false;
        //ext message part
        boolean isRotuerWifi = false;
        boolean isSLAWifi = false;
        //wifi connected default id 1 second id 2
        String[] ipInfo2 = {"", ""};
        int[] idList2 = {1, 2};
        //check if wifi is connected first
        boolean isWifiConnected = false;
        // Uses netHelper's own ConnectivityManager and network type 1,
        // ConnectivityManager.TYPE_WIFI.
        if(netHelper.connectivityManager != null) {
            NetworkInfo mNetworkInfo = netHelper.connectivityManager.getNetworkInfo(1);
            if (mNetworkInfo != null) {
                isWifiConnected = mNetworkInfo.isConnected();
                }
            }

        if(isWifiConnected) {
            wifiMsgList[0] = "DNS";
            wifiMsgList[1] = "TCP";
            wifiScoreList[0] = netHelper.bandwidthScore;
            wifiScoreList[1] = netHelper.delayScore;
            wifiTotalScore = netHelper.qualityScore;

            wifiRssi[0] = netHelper.getWifiRssi();
            wifiRssi[1] = 0;
            ipInfo2[0] = wifiDnsIp;
            ipInfo2[1] = wifiTcpIp;

            try {
                WifiManager wifiManager = netHelper.wifiManager;
                if (wifiManager != null) {
                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    if (connectionInfo != null) {
                        ssid = connectionInfo.getSSID();
                    }
                }
            } catch (Exception e) {
                netHelper.logError("getWifiSsid failed!" + e.getMessage());
                ssid = "";
            }
            // getSSID wraps a UTF-8 name in quotes, so "\"HomeNet\"" becomes HomeNet.
            ssid = ssid.replace("\"", "");

            // dual Wi-Fi, router boost and SLA state
            isTwoWifi = netHelper.getSlaWorkMode() == 1;
            int routerBoostState;
            try {
                // The class is looked up by reflection; any failure along the way yields -1.
                Class<?> wifiManagerClass = Class.forName("android.net.wifi.OplusWifiManager");
                Constructor<?> constructor = wifiManagerClass.getConstructor(Context.class);
                Object oplusWifiManager = constructor.newInstance(netHelper.context);
                routerBoostState = (Integer) wifiManagerClass.getMethod("getORouterBoostSate", String.class).invoke(oplusWifiManager, currentGamePkg);
                netHelper.logDebug("getORouterBoostSate" + routerBoostState);
            } catch (Exception e) {
                netHelper.logError("getORouterBoostSate failed!" + e.getMessage());
                routerBoostState = -1;
            }
            // Any non-zero state, including the -1 from a failed lookup, sets the flag.
            isRotuerWifi = routerBoostState != 0;
            isSLAWifi = netHelper.getSlaWorkMode() == 2;
        }

        // The write order must match WifiInfo's CREATOR.
        parcel2.writeStringArray(wifiMsgList);
        parcel2.writeIntArray(wifiScoreList);
        parcel2.writeInt(wifiTotalScore);
        parcel2.writeIntArray(wifiRssi);
        parcel2.writeBoolean(isTwoWifi);
        parcel2.writeString(ssid);
        parcel2.writeStringArray(ipInfo2);
        parcel2.writeIntArray(idList2);
        parcel2.writeBoolean(isRotuerWifi);
        parcel2.writeBoolean(isSLAWifi);

        parcel2.setDataPosition(0);
        com.oplus.acc.gac.bean.WifiInfo wifiInfo = (com.oplus.acc.gac.bean.WifiInfo) com.oplus.acc.gac.bean.WifiInfo.CREATOR.createFromParcel(parcel2);
        parcel2.recycle();

        AccLogger.debug("GameCelluarNetworkInfo", "wifi message, total score" + wifiTotalScore + ", isTwoWifi" + isTwoWifi +
                ",isRouterBoost" + isRotuerWifi + ",isSla" + isSLAWifi + ", wifiRssi" + wifiRssi[0]);
        parcel.writeParcelable(wifiInfo, 0);
        // May be null. The last assigned value goes out with every event, not only event 2.
        parcel.writeString(gameStateResult);
        parcel.writeInt(lastTemperature);

        parcel.setDataPosition(0);
        LinkboostInfo ret = LinkboostInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return ret;
    }

    /**
     * Sends one event with a fresh snapshot under lock. The switch and the whitelist are checked
     * first, then that the bind succeeded and an interface exists.
     */
    public final void sendGameEvent(int gacGameEvent, String gamePackageName) {
        synchronized (lock) {
            try {
                // The whitelist check uses currentGamePkg, so an event for another package, such
                // as the end of a background game, depends on whether the current game is
                // whitelisted.
                if(netHelper.containsString(currentGamePkg, gamePackages) && accelerateEnabled) {
                    if(bindResult && accService != null) {
                        LinkboostInfo buildLinkboostInfo = buildLinkboostInfo(gamePackageName);
                        AccLogger.debug("OppoAccGac_SendGameEvent", "send event" + gacGameEvent + "to Acc");
                        if(buildLinkboostInfo != null) {
                            // Any exception, including a failed remote call, is swallowed, so a
                            // lost event is not resent.
                            accService.dispatchInfo(gacGameEvent, buildLinkboostInfo);
                        }
                    }
                } else {
                    logDebug("switch close or pkg not in whitelist");
                }
            } catch(Exception e) {
            }
        }
    }

    /**
     * Resolves the service interface from the binder returned by the connection, or clears it for
     * null. A RemoteException leaves accService as it was.
     */
    public final void setServiceController(IBinder binder) {
        try {
            logDebug("setServiceController start");
            if(binder == null) {
                logDebug("setServiceController null");
                accService = AccServiceInterface.Stub.asInterface(null);
            } else {
                // An in-process binder is used directly; otherwise a proxy wraps it, and the
                // factory's getBinder gives the binder for the service interface.
                IInterface localInterface = binder.queryLocalInterface("com.oplus.acc.gac.bean.IBinderFactory");
                BinderFactory binderFactory = localInterface instanceof BinderFactory
                        ? (BinderFactory) localInterface : new BinderFactory.Stub.Proxy2(binder);
                accService = AccServiceInterface.Stub.asInterface(binderFactory.getBinder());
            }
        }catch (RemoteException e){
        }
    }

    public final void unbindAccService() {
        synchronized (lock) {
            // The watchdog is stopped on every call, even when there is no connection to release.
            watchdog.retryCount = 0;
            watchdog.scheduler.cancel(watchdog.checkRunnable);
            if(accServiceConnection != null) {
                isServiceBound = false;
                isBinding = false;
                bindResult = false;

                try {
                    // Drops any queued registration attempt, so none runs after the interface is
                    // cleared.
                    handler.removeMessages(17);
                    if(accService != null) {
                        accService.unregisterListener(accActionListener);
                    }
                } catch (Exception e) {
                }

                // The interface is cleared before unbinding, so later sendGameEvent calls skip
                // dispatch.
                setServiceController(null);
                context.unbindService(accServiceConnection);
                accServiceConnection = null;
            }
        }
    }

    /**
     * Attaches a reported IP address to the session of the UID's first package. When the UID has
     * no packages the key " " is used, and the call does nothing unless a session exists under
     * that key.
     */
    public final void restoreIpAddress(int uid, String ipInfo) {
        try {
            NetworkInfoCollector mNetworkInfoCollector = netHelper;
            String[] gamePackageName = mNetworkInfoCollector.context.getPackageManager().getPackagesForUid(uid);
            String gamePkg;
            if(gamePackageName != null && gamePackageName.length != 0) {
                gamePkg = gamePackageName[0];
            } else {
                gamePkg = " ";
            }

            GameSession gameSession = gameSessions.get(gamePkg);
            if(ipInfo != null &&  gameSession != null) {
                AccLogger.debug("GameCelluarNetworkInfo", "ipinfo and ipaddress is not null" + gamePkg + "restore ip address" + ipInfo);
                gameSession.ipAddress = ipInfo;
                gameSession.log("restoreIpAddress = " + gameSession.ipAddress);

                // Non-special games receive the synthesized self-loading and playing states once
                // their IP is known, each assigned to gameStateResult right before its send.
                if(!ArrayUtils.contains(specialGamePackages, gamePkg)) {
                    gameStateResult = netHelper.buildGameInfoJson(gamePkg, "GAME_SELF_LOADING", "true");
                    sendGameEvent(2, gamePkg);

                    gameStateResult = netHelper.buildGameInfoJson(gamePkg, "GAME_PLAYING", "1");
                    AccLogger.debug("OppoAccGac_EventToAcc_BattleStart", "GAME_PLAYING");
                    sendGameEvent(2, gamePkg);
                }
            }
        } catch (Exception e) {
        }
    }

    public final void logDebug(String msg) {
        // Writes to the platform log under the class tag, unlike the AccLogger calls used
        // elsewhere.
        Log.d("GameCelluarNetworkInfo", msg);
    }
}

/*
 * Gathers network delay statistics for one game session at a time and reports them. init registers
 * callbacks with GameStatsConfig and GameReportParse, and each callback turns a config change or a
 * game start, stop or latency event into a numbered message on StatsHandler, so the work runs on
 * the looper passed to init. While a game runs, message 2 repeats every modemInfoInterval ms,
 * adding GameDelayMonitor samples to GameDelayRecord and emitting them as trace counters. On stop,
 * each metric is reduced to min-avg-max and sent as one string through a manager loaded by
 * reflection. init must run first, because the handler and every collaborator are created there.
 */
package com.oplus.nas.data.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.OplusTelephonyManager;
import android.telephony.SubscriptionManager;

import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.nas.data.comm.NetworkUtils;
import com.oplus.telephony.RadioManager;

import java.util.ArrayList;
import java.util.Iterator;

import util.EffectUtils;

public final class GameStatsService {
    public static GameStatsService instance;
    public Context context;
    /**
     * True from an accepted game start until stopGameMonitor; it makes a repeated start or stop a
     * logged no-op.
     */
    public boolean gameStarted = false;
    public GameReportParse gameStatsReport;
    public GameTrace gameTrace;
    /**
     * Name of the running game, kept so the trace event can be closed later by a trace toggle or a
     * stats change.
     */
    public String gameName = "";
    public Looper looper;
    public GameStatsConfig statsConfig;
    public GameDelayMonitor delayMonitor;
    public GameDelayRecord delayRecord;
    /**
     * Only the value 1 lets game start and stop events through; the setting defaults to 1 and
     * message 9 replaces it.
     */
    public int delayMonitorStats;
    /**
     * Period in ms of the repeating message 2, 10000 by default; a new value takes effect only the
     * next time message 2 is scheduled.
     */
    public long modemInfoInterval;
    public StatsHandler handler;

    /**
     * Must be called once before any message is handled; every listener it registers reports back
     * through handler, and trace changes, config changes and game events all do so as messages.
     */
    public final void init(Context context, Looper looper) {
        this.context = context;
        this.looper = looper;
        // The handler is built before the feature check, so it exists even when init returns
        // early; in that case statsConfig, delayMonitor and the other collaborators stay null.
        handler = new StatsHandler(this.looper);
        if (!OplusFeatureConfigManager.getInstance().hasFeature("oplus.software.radio.data_link_game")) {
            NetworkUtils.logDebugWithTag("GameStatsService", "linkgame feature is not enabled!");
            return;
        }
        NetworkUtils.logDebugWithTag("GameStatsService", "init start");
        gameTrace = GameTrace.getInstance();
        NetworkUtils.logDebugWithTag("GameTrace", "init");
        gameStatsReport = GameReportParse.getInstance();
        gameStatsReport.init(context, this.looper);
        statsConfig = GameStatsConfig.getInstance(context, this.looper);
        delayMonitor = new GameDelayMonitor(context, this.looper);
        delayRecord = new GameDelayRecord(context);
        // A missing setting yields 1, so delay stats are on unless the setting says otherwise.
        delayMonitorStats = Settings.System.getInt(statsConfig.context.getContentResolver(),
                "opulus.radio.delay.monitor.stats", 1);
        modemInfoInterval = Settings.System.getLong(statsConfig.context.getContentResolver(),
                "oplus.radio.modem.info.collect.intvl", 10000L);
        // The Boolean is passed as message 1, so trace start and stop happen on the handler's
        // looper rather than in the config callback.
        GameStatsConfig.TraceEnableListener traceEnableListener = enable -> {
            NetworkUtils.logDebugWithTag("GameStatsService", "onTraceEnableChange " + enable);
            handler.obtainMessage(1, enable).sendToTarget();
        };
        // Each registration holds the lock of the listener list it adds to.
        synchronized (statsConfig.traceEnableListeners) {
            statsConfig.traceEnableListeners.add(traceEnableListener);
        }
        // A new stats value arrives as message 9, whose obj must be an Integer for
        // onTraceDelayChange.
        GameStatsConfig.DelayMonitorListener delayMonitorStatsListener =
                stats -> handler.obtainMessage(9, stats).sendToTarget();
        synchronized (statsConfig.delayMonitorListeners) {
            statsConfig.delayMonitorListeners.add(delayMonitorStatsListener);
        }
        ModeChangeListener modeChangeListener = new ModeChangeListener();
        synchronized (statsConfig.modeListeners) {
            statsConfig.modeListeners.add(modeChangeListener);
        }
        // Unlike the other listeners this one writes the field directly instead of posting a
        // message; a scheduled message 2 keeps its old delay.
        GameStatsConfig.ModemIntervalListener modemIntervalListener = interval -> {
            modemInfoInterval = interval;
            NetworkUtils.logDebugWithTag("GameStatsService", "Modem info collect intvl change to " + modemInfoInterval);
        };
        synchronized (statsConfig.modemIntervalListeners) {
            statsConfig.modemIntervalListeners.add(modemIntervalListener);
        }
        statsConfig.addUlDelayAlertListener(new com.oplus.nas.data.game.UlDelayAlertListener());
        statsConfig.addDlDelayAlertListener(new com.oplus.nas.data.game.DlDelayAlertListener());
        // Start and stop carry the game name as obj; for latency only the long value goes on as
        // message 7, and the name is dropped.
        gameStatsReport.addListener(new GameReportParse.IGameEventCb() {
            @Override
            public final void onGameStart(String str) {
                handler.obtainMessage(3, str).sendToTarget();
            }

            @Override
            public final void onGameStop(String str) {
                handler.obtainMessage(4, str).sendToTarget();
            }

            @Override
            public final void onGameLatency(String str, long j) {
                handler.obtainMessage(7, j).sendToTarget();
            }
        });
        // Passing handler as the scheduler makes onReceive run on the handler's looper; the modem
        // request is then posted again to that same handler.
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                handler.post(() -> {
                    requestModemInfo();
                });
            }
        }, new IntentFilter("com.oplus.data.getmodem"), null, handler);
        NetworkUtils.logDebugWithTag("GameStatsService", "GameStatsService end");
    }

    /**
     * When no game is running nothing happens here, because onGameStart checks traceEnable itself
     * and opens the trace when a game begins.
     */
    public static void onTraceStateChange(GameStatsService service, Message message) {
        boolean enable = (Boolean) message.obj;
        NetworkUtils.logDebugWithTag("GameStatsService", "recvStatsModeChange " + enable);
        if (enable) {
            if (service.gameStarted) {
                service.gameTrace.startTrace();
                service.gameTrace.traceEventBegin(service.gameName);
            }
        } else if (service.gameStarted) {
            service.gameTrace.traceEventEnd(service.gameName);
            service.gameTrace.endTrace();
        }

    }

    /**
     * Accepts a start only when delay stats are on and no game is running, then opens tracing,
     * starts the record and schedules the two periodic loops.
     */
    public static void onGameStart(GameStatsService service, Message message) {
        if (service.delayMonitorStats != 1) {
            NetworkUtils.logDebugWithTag("GameStatsService", " delay monitor stats is off");
            return;
        }
        String str = (String) message.obj;
        NetworkUtils.logDebugWithTag("GameStatsService", "onGameStart " + str);
        if (service.gameStarted) {
            NetworkUtils.logDebugWithTag("GameStatsService", "game is already start!");
            return;
        }
        if (service.statsConfig.traceEnable) {
            service.gameTrace.startTrace();
            service.gameTrace.traceEventBegin(str);
            GameDelayMonitor tracingMonitor = service.delayMonitor;
            // The tracing flag makes sure the address counters are emitted once per trace session,
            // however many times this branch is reached.
            if (tracingMonitor.tracing) {
                NetworkUtils.logDebug("not need, trace already!");
            } else {
                tracingMonitor.tracing = true;
                // toUnsignedLong keeps an address whose int form is negative from showing as a
                // negative counter value.
                GameTrace.getInstance().traceCounter("gatewayip",
                        Integer.toUnsignedLong(tracingMonitor.ipToInt(tracingMonitor.gatewayAddress)), 0L);
                GameTrace.getInstance().traceCounter("serverip",
                        Integer.toUnsignedLong(tracingMonitor.ipToInt(tracingMonitor.serverAddress)), 0L);
            }
        }
        // gameName is set only after the trace event has begun with the same name, which
        // stopGameMonitor later uses to end it.
        service.gameName = str;
        service.gameStarted = true;
        GameDelayRecord record = service.delayRecord;
        NetworkUtils.logDebugWithTag("GameDelayRecord", "startRecord");
        // Old samples are cleared only when a new recording begins; if one is already running its
        // samples and start time are kept.
        synchronized (record.delays) {
            if (record.recording) {
                NetworkUtils.logDebugWithTag("GameDelayRecord", "record is running");
            } else {
                record.recording = true;
                record.delays.clear();
                // This timestamp becomes startTime in the string uploaded when the game stops.
                record.lastRecordTime = System.currentTimeMillis();
            }
        }
        GameDelayMonitor monitor = service.delayMonitor;
        // When tracing, the addresses are emitted again together with the transport bits of the
        // active network.
        if (monitor.tracing) {
            Network activeNetwork = monitor.connectivityManager.getActiveNetwork();
            GameTrace.getInstance().traceCounter("gatewayip",
                    Integer.toUnsignedLong(monitor.ipToInt(monitor.gatewayAddress)), 0L);
            GameTrace.getInstance().traceCounter("serverip",
                    Integer.toUnsignedLong(monitor.ipToInt(monitor.serverAddress)), 0L);
            GameTrace.getInstance().traceCounter("def_network", monitor.getNetworkTransportBits(activeNetwork), 0L);
        }
        // Starts the monitor's own message 1 after serverIntervalMs; stopGameMonitor removes it
        // again.
        monitor.handler.sendEmptyMessageDelayed(1, monitor.serverIntervalMs);
        // Clearing any pending message 2 first keeps just one periodic loop alive; the first run
        // comes one modemInfoInterval after the start.
        service.handler.removeMessages(2);
        service.handler.sendEmptyMessageDelayed(2, service.modemInfoInterval);
    }

    /**
     * Ignored while delay stats are off or when no game is running, so a stop without a matching
     * start does nothing.
     */
    public static void onGameStop(GameStatsService service, Message message) {
        if (service.delayMonitorStats != 1) {
            NetworkUtils.logDebugWithTag("GameStatsService", " delay monitor stats is off");
            return;
        }
        String str = (String) message.obj;
        NetworkUtils.logDebugWithTag("GameStatsService", "onGameStop " + str);
        if (!service.gameStarted) {
            NetworkUtils.logDebugWithTag("GameStatsService", "game is already over!");
            return;
        }
        service.stopGameMonitor(str);
    }

    /**
     * Ends the session in a fixed order: the periodic message 2 is cancelled first so no loop runs
     * after the stop, then the trace is closed, a last batch of samples is flushed into the
     * record, and only then is the record closed and summarized.
     */
    public final void stopGameMonitor(String str) {
        NetworkUtils.logDebugWithTag("GameStatsService", " delay monitor is end");
        handler.removeMessages(2);
        if (statsConfig.traceEnable) {
            if (!delayMonitor.tracing) {
                NetworkUtils.logDebug("not need, trace already not enabled!!");
            } else {
                delayMonitor.tracing = false;
            }
            gameTrace.traceEventEnd(str);
            gameTrace.endTrace();
        }
        gameStarted = false;
        // Runs while the record is still recording, so the samples taken since the last periodic
        // run are part of the upload.
        processGameStats();
        delayMonitor.handler.removeMessages(1);
        GameDelayRecord record = delayRecord;
        NetworkUtils.logDebugWithTag("GameDelayRecord", "stopRecord");
        // If no recording is running, the method returns here and nothing is uploaded.
        synchronized (record.delays) {
            if (!record.recording) {
                NetworkUtils.logDebugWithTag("GameDelayRecord", "record is not running!");
                return;
            }
            record.recording = false;
        }
        int size;
        long[] serverDelays;
        long[] gatewayDelays;
        long[] kernelSendDelays;
        long[] kernelRecvDelays;
        long[] userSendDelays;
        long[] userRecvDelays;
        long[] rxPackets;
        long[] txPackets;
        long[] maxRecvIntervals;
        long[] gameLatencies;
        // The samples are copied into arrays while the lock is held, so the statistics below work
        // on a stable snapshot.
        synchronized (record.delays) {
            NetworkUtils.logDebugWithTag("GameDelayRecord", "doUploadRecord size:" + record.delays.size());
            size = record.delays.size();
            serverDelays = new long[size];
            gatewayDelays = new long[size];
            kernelSendDelays = new long[size];
            kernelRecvDelays = new long[size];
            userSendDelays = new long[size];
            userRecvDelays = new long[size];
            rxPackets = new long[size];
            txPackets = new long[size];
            maxRecvIntervals = new long[size];
            gameLatencies = new long[size];
            for (int index = 0; index < size; index++) {
                GameDelayData data = record.delays.get(index);
                serverDelays[index] = data.mServerDelay;
                gatewayDelays[index] = data.mGatewayDelay;
                kernelSendDelays[index] = data.mKernelSendDelay;
                kernelRecvDelays[index] = data.mKernelRecvDelay;
                userSendDelays[index] = data.mUserSendDelay;
                userRecvDelays[index] = data.mUserRecvDelay;
                rxPackets[index] = data.mRxPackets;
                txPackets[index] = data.mTxPackets;
                maxRecvIntervals[index] = data.mMaxRecvInterval;
                gameLatencies[index] = data.mGameLatency;
            }
        }
        // The session spans from the recording start time to now, both in wall-clock ms.
        long startTime = record.lastRecordTime;
        long endTime = System.currentTimeMillis();
        GameDelayRecord.DelayStats serverStats = GameDelayRecord.computeStats(serverDelays);
        GameDelayRecord.DelayStats gatewayStats = GameDelayRecord.computeStats(gatewayDelays);
        GameDelayRecord.DelayStats kernelSendStats = GameDelayRecord.computeStats(kernelSendDelays);
        GameDelayRecord.DelayStats kernelRecvStats = GameDelayRecord.computeStats(kernelRecvDelays);
        GameDelayRecord.DelayStats userSendStats = GameDelayRecord.computeStats(userSendDelays);
        GameDelayRecord.DelayStats userRecvStats = GameDelayRecord.computeStats(userRecvDelays);
        GameDelayRecord.DelayStats rxStats = GameDelayRecord.computeStats(rxPackets);
        GameDelayRecord.DelayStats txStats = GameDelayRecord.computeStats(txPackets);
        GameDelayRecord.DelayStats maxRecvIntervalStats = GameDelayRecord.computeStats(maxRecvIntervals);
        GameDelayRecord.DelayStats gameLatencyStats = GameDelayRecord.computeStats(gameLatencies);
        // Each metric is written as name:min-avg-max; for example server delays 20, 35 and 50 with
        // an integer average would give serverDelay:20-35-50.
        String uploadString = "totalCount:" + (long) size + ", startTime:" + startTime + ", endTime:" + endTime
                + ",serverDelay:" + serverStats.min + "-" + serverStats.avg + "-" + serverStats.max
                + ",gatewayDelay:" + gatewayStats.min + "-" + gatewayStats.avg + "-" + gatewayStats.max
                + ",kernelSendDelay:" + kernelSendStats.min + "-" + kernelSendStats.avg + "-" + kernelSendStats.max
                + ",kernelRecvDelay:" + kernelRecvStats.min + "-" + kernelRecvStats.avg + "-" + kernelRecvStats.max
                + ",userSendDelay:" + userSendStats.min + "-" + userSendStats.avg + "-" + userSendStats.max
                + ",userRecvDelay:" + userRecvStats.min + "-" + userRecvStats.avg + "-" + userRecvStats.max
                + ",rxPackets:" + rxStats.min + "-" + rxStats.avg + "-" + rxStats.max
                + ",txPackets:" + txStats.min + "-" + txStats.avg + "-" + txStats.max
                + ",maxRecvIntvl:" + maxRecvIntervalStats.min + "-" + maxRecvIntervalStats.avg + "-"
                + maxRecvIntervalStats.max
                + ",gameLatency:" + gameLatencyStats.min + "-" + gameLatencyStats.avg + "-" + gameLatencyStats.max;
        NetworkUtils.logDebugWithTag("GameDelayRecord", "uploadString " + uploadString);
        try {
            // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) record.context.getSystemService("connectivity");
            Network activeNetwork = connectivityManager.getActiveNetwork();
            int subId;
            NetworkCapabilities networkCapabilities;
            // The data subscription is only reported when the active network is cellular.
            if (activeNetwork != null
                    && (networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)) != null
                    && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                subId = SubscriptionManager.getDefaultDataSubscriptionId();
            } else {
                // A subId of 0 is reported when there is no active network, when its capabilities
                // are null, or when it is not cellular.
                subId = 0;
            }
            // OplusNecManager is looked up by reflection since it is not part of the public SDK.
            Class<?> necManagerClass = Class.forName("com.oplus.nec.OplusNecManager");
            Object necManager = necManagerClass.getMethod("getInstance", Context.class).invoke(null, record.context);
            // The signature is (int, int, String), matching the call below with subId, the event
            // code and the summary string.
            Class<?>[] parameterTypes = new Class<?>[3];
            parameterTypes[1] = parameterTypes[0] = int.class;
            parameterTypes[2] = String.class;
            necManagerClass.getMethod("broadcastGameLargeDelayError", parameterTypes)
                    .invoke(necManager, subId, 983232, uploadString);
            NetworkUtils.logDebugWithTag("GameDelayRecord", "sendDataToNhs " + subId + "," + uploadString);
        } catch (Exception e) {
            NetworkUtils.logErrorWithTag("GameDelayRecord",
                    EffectUtils.newBuilderWith("sendDataToNhs failed!").append(e.getMessage()).toString());
        }
    }

    /**
     * A running game is stopped first, so its record is uploaded under the old setting; then the
     * new value decides whether later starts are accepted.
     */
    public static void onTraceDelayChange(GameStatsService service, Message message) {
        if (service.gameStarted) {
            service.stopGameMonitor(service.gameName);
        }
        service.delayMonitorStats = (Integer) message.obj;
        NetworkUtils.logDebugWithTag("GameStatsService", "RUS Delay Monitor stats changed to " + service.delayMonitorStats);
    }

    /**
     * Called by each periodic message 2 and once more at stop; it takes the monitor's current
     * sample list, adds it to the record, and traces it.
     */
    public final void processGameStats() {
        NetworkUtils.logDebugWithTag("GameStatsService", "processGameStats start!");
        ArrayList<GameDelayData> gameDelayList = delayMonitor.getGameDelayList();
        GameDelayRecord record = delayRecord;
        NetworkUtils.logDebugWithTag("GameDelayRecord", "addRecord " + gameDelayList);
        // The list is appended under the same lock that start, stop and the upload snapshot use.
        synchronized (record.delays) {
            record.delays.addAll(gameDelayList);
        }
        reportDelayStats(gameDelayList);
        // Modem info is requested only while tracing; its reply comes back as message 8.
        if (statsConfig.traceEnable) {
            requestModemInfo();
        }
    }

    /**
     * The latency only goes to the trace, with timestamp 0; it is not stored in the record here.
     */
    public static void onGameLatencyUpdate(GameStatsService service, Message message) {
        long latency = (Long) message.obj;
        NetworkUtils.logDebugWithTag("GameStatsService", "onGameLatencyUpdate " + latency);
        if (service.statsConfig.traceEnable) {
            service.gameTrace.traceCounter("game_latency", latency, 0L);
        }
    }

    /**
     * A null array would throw at the first log line; that exception is caught and logged by
     * handleMessage.
     */
    public final void onOtherStatsReceived(int type, byte[] bArr) {
        NetworkUtils.logDebugWithTag("GameStatsService", "recvOtherStats " + type + " " + bArr.length);
        switch (type) {
            case 1:
                NetworkUtils.logDebugWithTag("GameStatsService", "recvModemStats " + bArr.length);
                // Modem data is parsed only while tracing or while a game runs, and it is stamped
                // with elapsed time since boot.
                if (statsConfig.traceEnable || gameStarted) {
                    GameModemDataParser.parseModemData(SystemClock.elapsedRealtime(), bArr);
                    return;
                }
                return;
            // RF stats are only logged by length.
            case 2:
                NetworkUtils.logDebugWithTag("GameStatsService", "recvRfStats " + bArr.length);
                return;
            default:
                NetworkUtils.logDebugWithTag("GameStatsService", "unknown type " + type);
                return;
        }
    }

    /**
     * Only works where isQcomPlatform is true; elsewhere the request is skipped.
     */
    public final void requestModemInfo() {
        if (!OplusTelephonyManager.isQcomPlatform()) {
            NetworkUtils.logDebugWithTag("GameStatsService", "not qcom platform!");
            return;
        }
        NetworkUtils.logDebugWithTag("GameStatsService", "GetGameModemInfo");
        int preferredDataSubId = ((SubscriptionManager) context.getSystemService("telephony_subscription_service"))
                .getPreferredDataSubscriptionId();
        // The request goes by phone slot, so the preferred data subscription is first mapped to
        // its phone id.
        int phoneId = SubscriptionManager.getPhoneId(preferredDataSubId);
        NetworkUtils.logDebugWithTag("GameStatsService", "GetGameModemInfo get preferred " + preferredDataSubId + "preferPhoneId" + phoneId);
        // The reply is delivered to this handler as message 8.
        RadioManager.getInstance().getModemRadioLinkInfo(phoneId, handler.obtainMessage(8));
    }

    /**
     * Nothing is emitted unless tracing is on; each sample gives nine counters at its own
     * timestamp, and game latency is not among them.
     */
    public final void reportDelayStats(ArrayList<GameDelayData> arrayList) {
        if (statsConfig.traceEnable) {
            Iterator<GameDelayData> it = arrayList.iterator();
            while (it.hasNext()) {
                GameDelayData next = it.next();
                long j = next.mTimeStamp;
                gameTrace.traceCounter("serverDelay", next.mServerDelay, j);
                gameTrace.traceCounter("gatewayDelay", next.mGatewayDelay, j);
                gameTrace.traceCounter("kernelSendDelay", next.mKernelSendDelay, j);
                gameTrace.traceCounter("kernelRecvDelay", next.mKernelRecvDelay, j);
                gameTrace.traceCounter("userSendDelay", next.mUserSendDelay, j);
                gameTrace.traceCounter("userRecvDelay", next.mUserRecvDelay, j);
                gameTrace.traceCounter("rxPackets", next.mRxPackets, j);
                gameTrace.traceCounter("txPackets", next.mTxPackets, j);
                gameTrace.traceCounter("maxRecvIntvl", next.mMaxRecvInterval, j);
            }
        }
    }

    /**
     * Runs every state change on the looper passed to init. The codes are 1 trace toggle, 2
     * periodic sample run, 3 start, 4 stop, 5 other stats, 6 one-second trace loop, 7 latency, 8
     * modem reply and 9 stats setting.
     */
    public final class StatsHandler extends Handler {
        public StatsHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            NetworkUtils.logDebugWithTag("GameStatsService", "recv msg: " + message.what);
            // Every exception, including a bad cast of message.obj, is logged here, so one faulty
            // message does not end the looper thread.
            try {
                switch (message.what) {
                    case 1: {
                        GameStatsService.onTraceStateChange(GameStatsService.this, message);
                        break;
                    }
                    case 2: {
                        processGameStats();
                        // Message 2 schedules its own next run; the loop ends only when
                        // stopGameMonitor or onGameStart removes the pending message.
                        sendEmptyMessageDelayed(2, modemInfoInterval);
                        break;
                    }
                    case 3: {
                        GameStatsService.onGameStart(GameStatsService.this, message);
                        break;
                    }
                    case 4: {
                        GameStatsService.onGameStop(GameStatsService.this, message);
                        break;
                    }
                    case 5: {
                        onOtherStatsReceived(message.arg1, (byte[]) message.obj);
                        break;
                    }
                    case 6: {
                        ArrayList<GameDelayData> gameDelayList = delayMonitor.getGameDelayList();
                        reportDelayStats(gameDelayList);
                        // Once running, message 6 schedules itself again every 1000 ms, and
                        // nothing shown here removes it.
                        handler.sendEmptyMessageDelayed(6, 1000L);
                        break;
                    }
                    case 7: {
                        GameStatsService.onGameLatencyUpdate(GameStatsService.this, message);
                        break;
                    }
                    case 8: {
                        NetworkUtils.logDebugWithTag("GameStatsService", "GAME_MODEM_STATUS_RES");
                        Bundle data = message.getData();
                        if (data == null) {
                            NetworkUtils.logErrorWithTag("GameStatsService", "bundle is null");
                            break;
                        } else if (data.getInt("result") == 0) {
                            byte[] byteArray = data.getByteArray("keyByteArray");
                            if (byteArray != null) {
                                onOtherStatsReceived(1, byteArray);
                                break;
                            }
                        }
                        break;
                    }
                    case 9: {
                        // obj must be an Integer; it becomes the new delayMonitorStats value.
                        GameStatsService.onTraceDelayChange(GameStatsService.this, message);
                        break;
                    }
                    default: {
                        NetworkUtils.logErrorWithTag("GameStatsService", "unknown event!");
                        break;
                    }
                }
            } catch (Exception e) {
                NetworkUtils.logErrorWithTag("GameStatsService", EffectUtils.newBuilderWith("get exception!").append(e.getMessage()).toString());
            }
        }
    }
}

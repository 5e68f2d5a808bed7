/*
 * Runs one of several unrelated jobs, chosen by kind. Each case casts target to the type that kind
 * expects, and a kind not listed does nothing. Kinds 15 and 16 ignore target and use singletons
 * instead. The cases read and write their objects' fields directly, and the case comments place
 * kind 7 on its owner's handler and kind 9 on its owner's looper.
 */
package androidx.activity;

/**
 * A Runnable posted by several areas: run() does the work that {@code kind} names for the target.
 * Each area writes the kinds it posts.
 */
public final class d_2 implements Runnable {
    public final Object target;
    public final int kind;

    public d_2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        // If kind and target type don't match, the cast in that case throws ClassCastException
        // when run() executes, not when the runnable is posted.
        switch (this.kind) {
            case 7:
                setUpGameAcceleration((com.oplus.nas.data.acc.executor.GameCelluarNetworkInfo) this.target);
                break;
            case 8: {
                // foreground apps changed: recompute the four derived values, tell each flip
                com.oplus.nas.data.datalimit.DataLimitAppManager m = (com.oplus.nas.data.datalimit.DataLimitAppManager) this.target;
                // The three old values are captured before the update calls so that listeners are
                // told only about values that actually changed.
                boolean oldNoLimit = m.lastDonotLimit;
                boolean oldMustLimit = m.lastMustLimit;
                int oldScale = m.lastScale;
                // The tracker's foreground set and top activity are copied into the manager before
                // the four update calls run, in this fixed order.
                m.foregroundApps = m.stateTracker.getForegroundApps();
                m.topActivityName = m.stateTracker.topActivityName;
                m.updateDonotLimitState();
                m.updateAppNeedRate();
                m.updateMustLimitState();
                m.updateTopActivityScale();
                // Each listener gets up to three calls. appNoLimitChange receives the negation of
                // lastDonotLimit. topActivityScaleChange receives true when the scale rose, so 1
                // to 2 gives true and 2 to 1 gives false. If nothing changed, no listener is
                // called.
                for (com.oplus.nas.data.datalimit.DataLimitAppManager.AppLimitListener l : m.limitListeners) {
                    if (oldNoLimit != m.lastDonotLimit) {
                        l.appNoLimitChange(!m.lastDonotLimit);
                    }
                    if (oldMustLimit != m.lastMustLimit) {
                        l.appMustLimitChange(m.lastMustLimit);
                    }
                    if (oldScale != m.lastScale) {
                        l.topActivityScaleChange(m.lastScale > oldScale);
                    }
                }
                break;
            }
            case 9: {
                // SpeedMonitor start, on its looper
                com.oplus.nas.data.datalimit.SpeedMonitor s = (com.oplus.nas.data.datalimit.SpeedMonitor) this.target;
                // Registers for config and foreground changes, then fills the uid lists and copies
                // extraEnabled into featureEnabled.
                s.config.addConfigChangeListener(s.configChangeListener);
                s.uidManager.addForegroundListener(s.uidChangeListener);
                s.refreshUidLists();
                s.featureEnabled = s.config.extraEnabled;
                break;
            }
            case 10:
                com.oplus.nas.data.datascore.DataScoreService.dispatchStopVideo(
                        (com.oplus.nas.data.datascore.DataScoreService) target);
                break;
            case 13: {
                // One delay sample: RTTs to the gateway and the game server, and the last latency.
                com.oplus.nas.data.game.GameDelayMonitor monitor = (com.oplus.nas.data.game.GameDelayMonitor) target;
                // Both getServerDelay calls run on the posting thread before the lock is taken.
                // Only the add is guarded, so code that iterates delayStatsList needs the same
                // monitor to see a consistent list.
                com.oplus.nas.data.game.GameDelayMonitor.DelayStats stats = new com.oplus.nas.data.game.GameDelayMonitor.DelayStats(
                        monitor.getServerDelay(monitor.gatewayAddress), monitor.getServerDelay(monitor.serverAddress),
                        monitor.latency);
                synchronized (monitor.delayStatsList) {
                    monitor.delayStatsList.add(stats);
                }
                break;
            }
            case 15:
                // Reaches the service through getInstance. Unlike e_2's kind 9, target is not used
                // here.
                app.virtualdata.VirtualDataService.getInstance().initWhenServiceReady();
                break;
            case 16: { // ScreenStateMonitor's receiver: screen off
                com.oplus.nas.data.virtualdata.comm.ScreenStateMonitor monitor =
                        com.oplus.nas.data.virtualdata.comm.ScreenStateMonitor.getInstance();
                // The screenOn check means repeated screen-off broadcasts notify listeners only
                // once per on-to-off transition.
                if (monitor.screenOn) {
                    monitor.screenOn = false;
                    // Holding the list's monitor keeps other threads that also synchronize on it
                    // from changing the list mid-iteration.
                    synchronized (monitor.listeners) {
                        for (com.oplus.nas.data.virtualdata.comm.ScreenStateMonitor.ScreenStateListener l : monitor.listeners) {
                            l.onScreenOff();
                        }
                    }
                }
                break;
            }
            case 19:
                ((com.oplus.nas.data.virtualdata.slave.ShareConfigSlave) target).notificationManager
                        .cancel("share_data_confirm_notify_tag", 222);
                break;
            default:
                break;
        }
    }

    // Kind 7, on GameCelluarNetworkInfo's handler: helpers, receivers and callbacks, then the
    // telephony connect (msg 16) and thermal listener (msg 18).
    private static void setUpGameAcceleration(com.oplus.nas.data.acc.executor.GameCelluarNetworkInfo info) {
        android.content.Context context = info.context;
        info.netHelper = app.network.info.NetworkInfoCollector.getInstance(context);
        info.netHelper.registerNetworkScoreCallback();
        info.telephonyManager = context.getSystemService(android.telephony.TelephonyManager.class);
        info.connectivityManager = context.getSystemService(android.net.ConnectivityManager.class);
        info.gameEventDispatcher = new app.tormero.GameIpTracker(info.looper);
        info.watchdog = new monitor.Watchdog(info);
        // Because the receiver is registered with info.handler, its broadcasts run on the same
        // thread as the network callback and messages 16 and 18.
        android.content.IntentFilter filter =
                new android.content.IntentFilter("org.codeaurora.intent.action.ACTION_DDS_SWITCH_DONE");
        filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(android.net.wifi.WifiManager.RSSI_CHANGED_ACTION);
        // RECEIVER_EXPORTED lets broadcasts from outside this app reach the receiver.
        context.registerReceiver(info.stateReceiver, filter, null, info.handler, android.content.Context.RECEIVER_EXPORTED);
        info.connectivityManager.registerNetworkCallback(info.networkRequest, info.networkCallback, info.handler);
        // Messages 16 and 18 are sent last, after every field above is set, so their handlers find
        // the helpers and managers already in place.
        info.handler.sendEmptyMessage(16);
        info.handler.sendEmptyMessage(18);
    }
}

/*
 * Turns Wi-Fi P2P on and off through OplusTelephonyManager for the virtual data link, and keeps
 * retrying the enable while one is wanted. mEnableAction says whether P2P is wanted, and
 * mP2pDeviceConnected mirrors the virtual comm service state. Retries, screen events, state
 * changes and releases run as work on mHandler, so they run one at a time on its looper. init must
 * run first, since it sets mContext and mHandler and registers the screen and service-state
 * listeners.
 */
package com.oplus.nas.data.virtualdata.slave;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.OplusTelephonyManager;
import android.telephony.TelephonyCallbackExt;
import android.util.Log;

import com.oplus.nas.data.virtualdata.comm.P2pConnecter;
import com.oplus.nas.data.virtualdata.comm.P2pDataChannel;
import com.oplus.nas.data.virtualdata.comm.ScreenStateMonitor;
import com.oplus.nas.data.virtualdata.comm.VirtualDataUtils;
import com.oplus.virtualcomm.VirtualCommServiceState;

import java.util.Objects;
import java.util.concurrent.Executor;

public final class P2pEnablerSlave {

    private static final String TAG = "P2pEnablerSlave";
    public static P2pEnablerSlave instance;

    public Context mContext;

    /**
     * Whether P2P should stay enabled. It keeps the retry loop alive and makes a scheduled release
     * do nothing; releaseChannel clears it.
     */
    public boolean mEnableAction = false;

    /**
     * Outcome tag of the latest enableP2p call; releaseChannel resets it to UNKNOWN.
     */
    public P2pEnableFailedReason mFailedReason;
    /**
     * True when the service state has connect type bit 2 set and state 0. It is seeded in init and
     * updated by the state callback on mHandler.
     */
    public boolean mP2pDeviceConnected = false;

    public Handler mHandler;

    /**
     * Both delays are milliseconds passed to sendEmptyMessageDelayed.
     */
    private static final int TIME_RELEASE_DATA_CHANNEL = 5000;
    private static final int TIME_RETRY_P2P = 5000;
    private static final int EVENT_RELEASE_REAL_DATA_CHANNEL = 1;

    private static final int EVENT_P2P_DEVICE_RETRY = 2;
    private static final int EVENT_SCREEN_ON = 3;
    private static final int EVENT_SCREEN_OFF = 4;


    public final MyTelephonyCbExt mTelephonyCallback = new MyTelephonyCbExt();


    public class MyHandler extends Handler {

        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_RELEASE_REAL_DATA_CHANNEL:
                    releaseRealDataChannel();
                    break;
                case EVENT_P2P_DEVICE_RETRY:
                    VirtualDataUtils.logDebug(TAG, "EVENT_P2P_DEVICE_RETRY "
                            + mEnableAction
                            + mP2pDeviceConnected);
                    // While P2P is wanted, the retry re-arms itself every 5000 ms whether or not a
                    // device is connected. The loop ends when mEnableAction is false at the next
                    // tick, or when releaseChannel or a connect notice removes the pending retry.
                    if (mEnableAction) {
                        enableP2p();
                        mHandler.sendEmptyMessageDelayed(EVENT_P2P_DEVICE_RETRY, TIME_RETRY_P2P);
                    } else {
                        VirtualDataUtils.logDebug(TAG,
                                "mEnableAction or mP2pDeviceConnect not match, do not retry");
                    }
                    break;
                case EVENT_SCREEN_ON:
                    VirtualDataUtils.logDebug(TAG, "EVENT_SCREEN_ON");
                    // Screen on tries at once, then drops any pending retry before scheduling a
                    // new one, so retries do not pile up and the next comes 5000 ms after this
                    // attempt.
                    if (mEnableAction) {
                        enableP2p();
                        mHandler.removeMessages(EVENT_P2P_DEVICE_RETRY);
                        mHandler.sendEmptyMessageDelayed(EVENT_P2P_DEVICE_RETRY, TIME_RETRY_P2P);
                    }
                    break;
                case EVENT_SCREEN_OFF:
                    VirtualDataUtils.logDebug(TAG, "EVENT_SCREEN_OFF");
                    break;
                default:
                    break;
            }
        }
    }

    public static P2pEnablerSlave getInstance() {
        synchronized (P2pEnablerSlave.class) {
            if (instance == null) {
                instance = new P2pEnablerSlave();
            }
            return instance;
        }
    }

    /**
     * A return code of 0 from the telephony call means success.
     */
    public boolean disableP2p() {
        int result = OplusTelephonyManager.getInstance(mContext).enableWifiP2PByVirtualcomm(false);
        Log.d(TAG, "disableP2p return " + result);
        return result == 0;
    }

    public boolean enableP2p() {
        // Throws if P2pDataChannel has no instance yet.
        Objects.requireNonNull(P2pDataChannel.getInstance());
        // If P2P already reports a connection, no enable request is sent and the reason becomes
        // PREEMPTED; otherwise the request is sent and the reason is set to UNKNOWN whatever the
        // result.
        if (!P2pConnecter.getInstance().checkP2pConnected()) {
            int result =
                    OplusTelephonyManager.getInstance(mContext).enableWifiP2PByVirtualcomm(true);
            Log.d(TAG, "enableP2p return " + result);
            mFailedReason = P2pEnableFailedReason.P2P_ENABLE_FAILED_REASON_UNKNOWN;
            return result == 0;
        }
        mFailedReason = P2pEnableFailedReason.P2P_ENABLE_FAILED_REASON_PREEMPTED;
        VirtualDataUtils.logDebug(TAG,
                "enableP2p connected ,should not try enable P2pconnect again ");
        return false;
    }

    public void init(Context context, Looper looper) {
        mContext = context;
        mHandler = new MyHandler(looper);
        ScreenStateMonitor screenStateMonitor = ScreenStateMonitor.getInstance();
        ScreenStateMonitor.ScreenStateListener screenStateListener =
                new ScreenStateMonitor.ScreenStateListener() {
                    @Override
                    public void onScreenOff() {
                        VirtualDataUtils.logDebug(TAG, "on screen off");
                        mHandler.sendEmptyMessage(EVENT_SCREEN_OFF);
                    }

                    @Override
                    public void onScreenOn() {
                        VirtualDataUtils.logDebug(TAG, "on screen on");
                        mHandler.sendEmptyMessage(EVENT_SCREEN_ON);
                    }
                };
        // Synchronizes on the monitor's listener list, so this add cannot race with other threads
        // using it.
        synchronized (screenStateMonitor.listeners) {
            screenStateMonitor.listeners.add(screenStateListener);
        }

        // Seeds mP2pDeviceConnected from the current state, so the callback below reacts only to
        // real changes; a null state leaves it unchanged.
        VirtualCommServiceState state =
                OplusTelephonyManager.getInstance(mContext).getVirtualCommState();
        if (state == null) {
            VirtualDataUtils.logDebug(TAG, "getVirtualCommState is null");
        } else {
            VirtualDataUtils.logDebug(TAG,
                    "getVirtualCommState "
                            + state.getConnectType()
                            + ","
                            + state.getState());
            // connect type bit 2 set and state 0 means the p2p device is connected
            mP2pDeviceConnected = (state.getConnectType() & 2) != 0
                    && state.getState() == 0;

        }


        OplusTelephonyManager tm = OplusTelephonyManager.getInstance(mContext);
        Executor executor = mContext.getMainExecutor();
        // The callback is delivered on the main executor and reposts its work to mHandler.
        tm.registerTelephonyCallbackExt(0, executor, mTelephonyCallback);


    }

    /**
     * Marks P2P as no longer wanted and stops retries, then schedules the disable. With enforce,
     * any pending release is replaced by an immediate one. Without it, a release already pending
     * is kept, so its 5000 ms deadline is not pushed back; if none is pending, one is queued 5000
     * ms out. Returns the Handler's send result, or true when a release was already pending.
     */
    public boolean releaseChannel(boolean enforce) {
        Log.d(TAG, "releaseChannel");
        mEnableAction = false;
        mFailedReason = P2pEnableFailedReason.P2P_ENABLE_FAILED_REASON_UNKNOWN;
        mHandler.removeMessages(EVENT_P2P_DEVICE_RETRY);
        if (enforce) {
            VirtualDataUtils.logDebug(TAG, "force disconnect p2p ");
            if (mHandler.hasMessages(EVENT_RELEASE_REAL_DATA_CHANNEL)) {
                mHandler.removeMessages(EVENT_RELEASE_REAL_DATA_CHANNEL);
            }
            return mHandler.sendEmptyMessage(EVENT_RELEASE_REAL_DATA_CHANNEL);
        } else {
            if (mHandler.hasMessages(EVENT_RELEASE_REAL_DATA_CHANNEL)) {
                VirtualDataUtils.logDebug(TAG, "already have release event");
                return true;
            }
            return mHandler.sendEmptyMessageDelayed(EVENT_RELEASE_REAL_DATA_CHANNEL,
                    TIME_RELEASE_DATA_CHANNEL);
        }

    }

    private void releaseRealDataChannel() {
        VirtualDataUtils.logDebug(TAG, "releaseRealDataChannel");
        // If enabling was requested again during the release delay, P2P is kept on.
        if (mEnableAction) {
            VirtualDataUtils.logDebug(TAG, "need action, do not disable!");
            return;
        }
        disableP2p();
    }

    public enum P2pEnableFailedReason {
        P2P_ENABLE_FAILED_REASON_UNKNOWN,
        P2P_ENABLE_FAILED_REASON_PREEMPTED,
    }

    public class MyTelephonyCbExt extends TelephonyCallbackExt
            implements TelephonyCallbackExt.VirtualCommServiceStateListener {
        private MyTelephonyCbExt() {
        }

        @Override
        public void onVirtualcommServiceStateChanged(VirtualCommServiceState vcState) {
            VirtualDataUtils.logDebug(TAG, "onVirtualcommServiceStateChanged "
                    + vcState.getConnectType() + "," + vcState.getState());
            // Posted to mHandler so mP2pDeviceConnected is read and written on the same thread as
            // the retry logic.
            mHandler.post(()-> {
                boolean isConnected =
                        (vcState.getConnectType() & 2) != 0
                        && vcState.getState() == 0;
                // Acts only on a change. A new connection cancels the retry loop, and a lost
                // connection while P2P is wanted restarts it with a fresh 5000 ms delay.
                if (isConnected != mP2pDeviceConnected) {
                    VirtualDataUtils.logDebug(TAG,
                            "p2p device connected changed! " + mP2pDeviceConnected + "->"
                                    + isConnected);
                    mP2pDeviceConnected = isConnected;
                    if (mP2pDeviceConnected) {
                        mHandler.removeMessages(EVENT_P2P_DEVICE_RETRY);
                    } else if (mEnableAction) {
                        mHandler.removeMessages(EVENT_P2P_DEVICE_RETRY);
                        mHandler.sendEmptyMessageDelayed(EVENT_P2P_DEVICE_RETRY, TIME_RETRY_P2P);
                    }
                }
            });
        }
    }

}

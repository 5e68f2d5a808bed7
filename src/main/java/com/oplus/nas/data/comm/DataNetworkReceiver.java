/*
 * Receives the broadcasts registered in DataNetworkManager.init and replays them on the manager's
 * handler. There handleIntent moves the phone listener to a new default data subscription,
 * rebuilds the network map, handles second Wi-Fi state, or reacts to score changes. It reads and
 * writes the manager's fields directly, so it relies on handler and telephonyManager having been
 * set by init and registerPhoneListener.
 */
package com.oplus.nas.data.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public final class DataNetworkReceiver extends BroadcastReceiver {
    private static final String TAG = "DataNetwork";
    public final DataNetworkManager outer;

    public DataNetworkReceiver(DataNetworkManager o) {
        super();
        outer = o;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or one with an empty action is dropped before anything is posted.
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            NetworkUtils.logErrorWithTag(TAG,"error");
            return;
        }
        // Queuing the work puts it in the same order as the network callbacks and RAT tasks on
        // that thread.
        outer.handler.post(() -> handleIntent(this, intent));
    }

    public static void handleIntent(DataNetworkReceiver self, Intent intent) {
        try {
            NetworkUtils.logDebugWithTag(TAG,"recv broadcaset msg: " + intent.getAction());
            if (intent.getAction().equals("android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED")) {
                int subId = intent.getIntExtra("subscription", SubscriptionManager.INVALID_SUBSCRIPTION_ID);
                NetworkUtils.logDebugWithTag(TAG,"DDS change " + self.outer.defaultDataSubscriptionId + "->" + subId);
                // The listener moves in three steps: it is unregistered from the old subscription,
                // the id is replaced, then it is registered on the new one. Example: -1 to 2 skips
                // the unregister and listens on 2, while 2 to -1 only unregisters.
                if (SubscriptionManager.isValidSubscriptionId(self.outer.defaultDataSubscriptionId)) {
                    TelephonyManager tm = self.outer.telephonyManager.createForSubscriptionId(self.outer.defaultDataSubscriptionId);
                    tm.listen(self.outer.phoneStateCallback, PhoneStateListener.LISTEN_NONE);
                }

                self.outer.defaultDataSubscriptionId = subId;

                // mobileDataType is reseeded with the raw RIL value only when the new subscription
                // is valid.
                if (SubscriptionManager.isValidSubscriptionId(subId)) {
                    TelephonyManager tm = self.outer.telephonyManager.createForSubscriptionId(self.outer.defaultDataSubscriptionId);
                    tm.listen(self.outer.phoneStateCallback,
                            PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CELL_LOCATION
                                    | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

                    // update rat
                    ServiceState serviceState = self.outer.telephonyManager.getServiceStateForSubscriber(self.outer.defaultDataSubscriptionId);
                    self.outer.mobileDataType = self.outer.getRilDataRadioType(serviceState);
                }
            } else if (intent.getAction().equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
                self.outer.refreshNetworks();
            } else if (intent.getAction().equals("android.net.wifi2.STATE_CHANGE")) {
                DataNetworkManager.handleWifi2StateChange(self.outer, intent);
            } else if (intent.getAction().equals("android.net.wifi.WIFI_SCORE_CHANGE")) {
                boolean enableData = intent.getBooleanExtra("enableData", false);
                NetworkUtils.logDebugWithTag(TAG, "WIFI_SCORE_CHANGE enableData=" + enableData + " mIsSLAChangeNetwork=" + self.outer.slaChangeNetwork);
                // Example: with false stored and enableData true, the map is refreshed and true is
                // stored; a repeated true broadcast does nothing.
                if (self.outer.slaChangeNetwork != enableData) {
                    self.outer.refreshNetworks();
                    self.outer.slaChangeNetwork = enableData;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

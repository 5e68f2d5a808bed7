/*
 * Asks the user, through an ongoing notification, whether to share data with a named device, and
 * passes the answer on. showConfirmNotification posts it under tag share_data_confirm_notify_tag
 * and id 222, and ShareConfigReceiver turns its actions into updateUserResult calls.
 * updateUserResult stores the no-more-remind choice in Settings.System and sends message 8 with a
 * Boolean to messageHandler. createNotificationChannel2 must run with context set before a
 * notification is shown, because that is where notificationManager is assigned.
 */
package com.oplus.nas.data.virtualdata.slave;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.oplus.nas.R;
import com.oplus.nas.data.virtualdata.comm.LocalChangeMonitor;
import com.oplus.nas.data.virtualdata.comm.VirtualDataUtils;

import java.util.Arrays;

import util.EffectUtils;

public final class ShareConfigSlave {

    public static ShareConfigSlave instance;

    public Context context;
    public Handler messageHandler;
    public NotificationManager notificationManager;
    public ShareConfigHandler workHandler;
    public Handler uiHandler;

    public static ShareConfigSlave getInstance() {
        synchronized (ShareConfigSlave.class) {
            if (instance == null) {
                instance = new ShareConfigSlave();
            }
            return instance;
        }
    }

    /**
     * Uses this.context for the service but the parameter for the name, and does nothing when
     * this.context is null. Creating a channel with an existing id updates its name, which the
     * locale listener relies on.
     */
    public void createNotificationChannel2(Context context) {
        if (this.context == null) {
            VirtualDataUtils.logDebug("ShareConfigSlave", "createNotificationChannel fail ");
            return;
        }
        CharSequence channelName2 = context.getString(R.string.share_data_confirm_notify_name);
        notificationManager =
                (NotificationManager)
                        this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel =
                new NotificationChannel("share_data_confirm_notify_id", (String) channelName2, NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Only the exact string true counts, so a missing setting means reminders stay on.
     */
    public boolean isNoMoreRemind() {
        String disRemind =
                Settings.System.getString(context.getContentResolver(),
                        "oplus.radio.data.slave_data_disremind_enable");
        return !TextUtils.isEmpty(disRemind) && disRemind.equals("true");
    }


    /**
     * Stores the flag as the string true or false and returns whether the settings write
     * succeeded.
     */
    public boolean setChannelAvailable(boolean available) {
        VirtualDataUtils.logDebug("ShareConfigSlave", "updateChannelAvailable" + available);
        return Settings.System.putString(context.getContentResolver(),
                "oplus.radio.data.slave_channel_available", available ? "true" : "false");
    }


    /**
     * Does nothing if the confirmation is already showing, so repeated calls do not repost it. The
     * button sends intent_action_confirm_button with confirm true to ShareConfigReceiver. Tapping
     * the body opens the share settings screen in a fresh task, and the title is the title string
     * formatted with deviceName.
     */
    public void showConfirmNotification(String deviceName) {
        if (isConfirmNotificationRunning()) {
            return;
        }
        Resources resource = context.getResources();
        Notification notification;

        String text = resource.getString(R.string.virtual_data_share_message);
        Notification.Action action =
                new Notification.Action.Builder(
                        null,
                        resource.getString(R.string.virtual_data_share_confirm),
                        PendingIntent.getBroadcast(
                                context,
                                0,
                                new Intent("intent_action_confirm_button").putExtra(
                                        "confirm", true),
                                PendingIntent.FLAG_IMMUTABLE))
                        .build();
        Intent intent = new Intent("wireless.settings.VCOMM_SHARE_SETTINGS")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Notification.Builder builder =
                new Notification.Builder(context, "share_data_confirm_notify_id")
                        .setSmallIcon(R.drawable.icon_small)
                        .setWhen(System.currentTimeMillis())
                        .setShowWhen(true)
                        .setActions(action)
                        .setOngoing(true);
        builder.setContentTitle(String.format(resource
                .getString(R.string.virtual_data_share_title), deviceName));
        builder.setStyle(new Notification.BigTextStyle().bigText(text));
        builder.setContentIntent(PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        notification = builder.build();
        // Tag and id must match those checked in isConfirmNotificationRunning and cancelled in
        // ShareConfigReceiver.
        notificationManager.notify("share_data_confirm_notify_tag", 222, notification);
    }

    /**
     * Looks among this app's active notifications for id 222 with the confirmation tag. Any
     * exception is logged and treated as not running, so the caller goes on to post the
     * notification.
     */
    private boolean isConfirmNotificationRunning() {
        try {
            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
            VirtualDataUtils.logDebug("ShareConfigSlave",
                    "isConfirmNotificationRunning: " + Arrays.toString(notifications));
            for (StatusBarNotification notification : notifications) {
                if (notification.getId() == 222
                        && "share_data_confirm_notify_tag".equals(notification.getTag())) {
                    VirtualDataUtils.logDebug("ShareConfigSlave",
                            "isConfirmNotificationRunning is running! " + 222 + ","
                                    + "share_data_confirm_notify_tag");
                    return true;
                }
            }
        } catch (Exception e) {
            VirtualDataUtils.logDebug("ShareConfigSlave",
                    EffectUtils.newBuilderWith("isConfirmNotificationRunning failed! ")
                            .append(e.getMessage())
                            .toString());
        }
        return false;
    }

    /**
     * Leaves messages to Handler's default handling, which does nothing; work reaches this thread
     * through post, as the locale listener does.
     */
    public final class ShareConfigHandler extends Handler {
        public ShareConfigHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    /**
     * Turns the user's answer into message 8 on messageHandler carrying a Boolean that is TRUE
     * only when confirmed and noMoreRemind is false. With noMoreRemind, the setting read by
     * isNoMoreRemind is also written and confirmed is ignored; (true, true) stores true and sends
     * FALSE, while (false, true) sends TRUE.
     */
    public static void updateUserResult(
            final ShareConfigSlave shareConfigSlave, boolean noMoreRemind, boolean confirmed) {
        VirtualDataUtils.logDebug("ShareConfigSlave",
                "updateUserResult " + noMoreRemind + "," + confirmed);
        if (noMoreRemind) {
            Settings.System.putString(
                    shareConfigSlave.context.getContentResolver(),
                    "oplus.radio.data.slave_data_disremind_enable",
                    "true");
            shareConfigSlave.messageHandler.obtainMessage(8, Boolean.FALSE).sendToTarget();
        } else {
            if (confirmed) {
                shareConfigSlave.messageHandler.obtainMessage(8, Boolean.TRUE).sendToTarget();
            } else {
                shareConfigSlave.messageHandler.obtainMessage(8, Boolean.FALSE).sendToTarget();
            }

        }
    }

    /**
     * Posts the work to workHandler instead of running it in the callback, passing this.context so
     * the name string is read in the new locale; workHandler must be set before a locale change
     * arrives.
     */
    public LocalChangeMonitor.LocaleChangeListener availabilityListener =
            new LocalChangeMonitor.LocaleChangeListener() {
                @Override
                public final void onLocaleChanged() {
                    workHandler.post(() -> createNotificationChannel2(context));
                }
            };

}

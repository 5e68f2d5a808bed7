/*
 * Singleton that posts and clears the status-bar notifications for telephony sharing, data sharing
 * and shared-data usage. start must run first: it stores the context and handler, gets the
 * telephony manager, creates the three channels and subscribes to locale changes through
 * LocalChangeMonitor. Every notification is posted with a tag and id 222, so a new post with the
 * same tag replaces the one before it. updateDataDisconnectNotification maps a bit mask of
 * disconnect reasons to one message, skips reposting an unchanged reason and hides the
 * notification while the screen is off.
 */
package com.oplus.nas.data.virtualdata.comm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.telephony.OplusTelephonyManager;

import com.oplus.nas.R;

import java.util.Arrays;
import java.util.Locale;

import util.EffectUtils;

public final class UserNotifierManager {
    public static UserNotifierManager instance;
    public Context context;
    /**
     * Holds the single reason bit last posted on the data-disconnect notification; 0 means none is
     * recorded, so the next recognised reason posts.
     */
    public long lastNotifyFlag = 0L;
    public Handler handler;
    public NotificationManager notificationManager;
    /**
     * Registered with LocalChangeMonitor in start; each locale change posts a task to this
     * manager's handler, so the work runs on the looper given to start.
     */
    public LocalChangeMonitor.LocaleChangeListener screenListener = new LocalChangeMonitor.LocaleChangeListener() {

        @Override // com.oplus.nas.data.virtualdata.comm.LocalChangeMonitor.LocaleChangeListener
        public final void onLocaleChanged() {
            UserNotifierManager.this.handler.post(new androidx.activity.e_2(this, 14));
        }
    };
    public OplusTelephonyManager telephonyManager;

    public static UserNotifierManager getInstance() {
        synchronized (UserNotifierManager.class) {
            if (instance == null) {
                instance = new UserNotifierManager();
            }
            return instance;
        }
    }

    public final void createNotificationChannels(Context context) {
        // Returns early unless start has already stored a context, which is why start assigns it
        // before calling here.
        if (this.context == null) {
            VirtualDataUtils.logDebug("UserNotifierManager", "createNotificationChannel fail ");
            return;
        }
        String string = context.getString(R.string.share_telephony_notify_name);
        String string2 = context.getString(R.string.share_data_notify_name);
        String string3 = context.getString(R.string.share_data_usage_channel_name);
        this.notificationManager = (NotificationManager) this.context.getSystemService("notification");
        // The three channels get different importance levels: low for telephony, high for
        // data-disconnect alerts, default for the ongoing usage notification.
        this.notificationManager.createNotificationChannel(new NotificationChannel("share_telephony_notify_id", string, NotificationManager.IMPORTANCE_LOW));
        this.notificationManager.createNotificationChannel(new NotificationChannel("share_data_notify_id", string2, NotificationManager.IMPORTANCE_HIGH));
        this.notificationManager.createNotificationChannel(new NotificationChannel("share_data_usage_channel_id", string3, NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * Scales by powers of 1024 and keeps two truncated decimals. The value is multiplied by 100
     * before dividing, so integer division drops the remainder; the result is then split into a
     * whole part and hundredths. For 1536 bytes, 153600 / 1024 = 150, giving "1.50KB"; 1535 gives
     * 149 and "1.49KB", with no rounding up. Values below 1024, negatives included, print as raw
     * bytes.
     */
    public final String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        if (bytes < 1048576) {
            long div100Multi100 = (bytes * 100) / 1024;
            long div1001 = div100Multi100 / 100;
            long remainder = div100Multi100 % 100;
            StringBuilder sb = new StringBuilder();
            sb.append(div1001);
            sb.append(".");
            Locale locale = Locale.getDefault();
            Object[] objArr = {Long.valueOf(remainder)};
            // %02d pads the hundredths, so 1075 bytes becomes 107500 / 1024 = 104 and prints as
            // "1.04KB" rather than "1.4KB".
            sb.append(String.format(locale, "%02d", objArr));
            sb.append("KB");
            return sb.toString();
        } else if (bytes < 1073741824L) {
            long div100Multi1002 = (bytes * 100) / 1048576;
            long div1002 = div100Multi1002 / 100;
            long remainder2 = div100Multi1002 % 100;
            StringBuilder sb2 = new StringBuilder();
            sb2.append(div1002);
            sb2.append(".");
            Locale locale2 = Locale.getDefault();
            Object[] objArr2 = {Long.valueOf(remainder2)};
            sb2.append(String.format(locale2, "%02d", objArr2));
            sb2.append("MB");
            return sb2.toString();
        } else {
            // Every value from 1 GiB upward stays in GB; 1610612736 bytes gives 161061273600 /
            // 1073741824 = 150 and "1.50GB".
            long div100Multi100GB = (bytes * 100) / 1073741824;
            long div100GB = div100Multi100GB / 100;
            long remainderGB = div100Multi100GB % 100;
            StringBuilder sb3 = new StringBuilder();
            sb3.append(div100GB);
            sb3.append(".");
            Locale locale3 = Locale.getDefault();
            Object[] objArr3 = {Long.valueOf(remainderGB)};
            sb3.append(String.format(locale3, "%02d", objArr3));
            sb3.append("GB");
            return sb3.toString();
        }
    }

    /**
     * Order matters. context is assigned before createNotificationChannels, which bails out on a
     * null context, and handler is set before the locale listener is added, since that listener
     * posts to it.
     */
    public final void start(Context context, Looper looper) {
        this.context = context;
        this.handler = new Handler(looper);
        this.telephonyManager = OplusTelephonyManager.getInstance(this.context);
        createNotificationChannels(this.context);
        LocalChangeMonitor localChangeMonitor = LocalChangeMonitor.getInstance();
        LocalChangeMonitor.LocaleChangeListener localeChangeListener = this.screenListener;
        // Added under the set's lock, the same lock the monitor holds while it iterates; because
        // the set is a HashSet, repeat calls to start keep a single registration.
        synchronized (localChangeMonitor.listeners) {
            localChangeMonitor.listeners.add(localeChangeListener);
        }
    }

    /**
     * Asks the telephony service three capability questions, with 2 as the first argument for
     * master and 1 otherwise. The result is true only when capabilities 1 and 2 are both absent
     * and 3 is present, so 3 together with either of the others gives false.
     */
    public final boolean isShareCapable(boolean master) {
        if (master) {
            if (this.telephonyManager.hasVirtualCommCapability(2, 1) || this.telephonyManager.hasVirtualCommCapability(2, 2) || !this.telephonyManager.hasVirtualCommCapability(2, 3)) {
                return false;
            }
            return true;
        } else if (this.telephonyManager.hasVirtualCommCapability(1, 1) || this.telephonyManager.hasVirtualCommCapability(1, 2) || !this.telephonyManager.hasVirtualCommCapability(1, 3)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Posts an ongoing notification on the usage channel. The title names the peer, and the text
     * shows the received and then the transmitted totals, each formatted by formatBytes, with
     * wording chosen by role. Posting again replaces the previous one under the same tag and id,
     * which updates the numbers; cancelDataUsageNotification removes it.
     */
    public final void showDataUsageNotification(boolean master, String slave, long rx, long tx) {
        Resources resources = this.context.getResources();
        Notification.Builder builder = new Notification.Builder(this.context, "share_data_usage_channel_id");
        builder.setSmallIcon(R.drawable.icon_small).setWhen(System.currentTimeMillis()).setShowWhen(true).setOngoing(true);
        if (master) {
            builder.setContentTitle(String.format(resources.getString(R.string.share_data_running_title_master), slave));
        } else {
            builder.setContentTitle(String.format(resources.getString(R.string.share_data_running_title_slave), slave));
        }
        String rxStr = formatBytes(rx);
        String txStr = formatBytes(tx);
        String content = null;
        if (master) {
            // The role-specific string receives rxStr and then txStr, so its placeholders must
            // expect received before transmitted.
            content = String.format(resources.getString(R.string.share_data_running_content_master), rxStr, txStr);
        } else {
            content = String.format(resources.getString(R.string.share_data_running_content_slave), rxStr, txStr);
        }
        builder.setStyle(new Notification.BigTextStyle().bigText(content));
        // Tapping opens the sharing settings through this action; every notification in this class
        // uses the same intent and flags.
        Intent intent = new Intent("wireless.settings.VCOMM_SHARE_SETTINGS").setFlags(268468224);
        builder.setContentIntent(PendingIntent.getActivity(this.context, 0, intent, 167772160));
        Notification notification = builder.build();
        this.notificationManager.notify("share_data_usage_tag", 222, notification);
    }

    /**
     * Auto-cancels on tap. For each role, isShareCapable chooses between the string whose name
     * ends in _data_only and the plain _with_network one; slave fills the string's single
     * placeholder.
     */
    public final void showTelephonyConnectedNotification(boolean master, String slave) {
        String content;
        Resources resources = this.context.getResources();
        Notification.Builder builder = new Notification.Builder(this.context, "share_telephony_notify_id");
        builder.setSmallIcon(R.drawable.icon_small).setWhen(System.currentTimeMillis()).setShowWhen(true).setAutoCancel(true);
        builder.setContentTitle(resources.getString(R.string.share_telephony_title_connected));
        boolean shareCapable = isShareCapable(master);
        if (master) {
            if (shareCapable) {
                content = String.format(resources.getString(R.string.share_telephony_content_connected_master_with_network_data_only), slave);
            } else {
                content = String.format(resources.getString(R.string.share_telephony_content_connected_master_with_network), slave);
            }
        } else if (shareCapable) {
            content = String.format(resources.getString(R.string.share_telephony_content_connected_slave_with_network_data_only), slave);
        } else {
            content = String.format(resources.getString(R.string.share_telephony_content_connected_slave_with_network), slave);
        }
        builder.setStyle(new Notification.BigTextStyle().bigText(content));
        Intent intent = new Intent("wireless.settings.VCOMM_SHARE_SETTINGS").setFlags(268468224);
        builder.setContentIntent(PendingIntent.getActivity(this.context, 0, intent, 167772160));
        Notification notification = builder.build();
        // Uses the telephony tag, so it replaces a telephony-disconnected notification that is
        // showing, and the reverse.
        this.notificationManager.notify("share_telephony_notify_tag", 222, notification);
    }

    /**
     * Posts a fixed default data-disconnect message under the same tag and id that
     * updateDataDisconnectNotification uses, replacing whatever that showed, but leaves
     * lastNotifyFlag unchanged.
     */
    public final void showDataDisconnectedNotification() {
        VirtualDataUtils.logDebug("UserNotifierManager", "updateShareStateNotifyDataDisconnect");
        Resources resources = this.context.getResources();
        Notification.Builder builder = new Notification.Builder(this.context, "share_data_notify_id");
        builder.setSmallIcon(R.drawable.icon_small).setWhen(System.currentTimeMillis()).setShowWhen(true).setAutoCancel(true);
        builder.setContentTitle(resources.getString(R.string.share_data_disconnect_title));
        builder.setContentText(resources.getString(R.string.share_data_disconnect_content_default));
        Intent intent = new Intent("wireless.settings.VCOMM_SHARE_SETTINGS").setFlags(268468224);
        builder.setContentIntent(PendingIntent.getActivity(this.context, 0, intent, 167772160));
        Notification build = builder.build();
        this.notificationManager.notify("share_data_notify_tag", 222, build);
    }

    /**
     * type 10001 selects the plain disconnected text; any other value selects the cross-screen
     * text.
     */
    public final void showTelephonyDisconnectedNotification(int type) {
        Resources resources = this.context.getResources();
        Notification.Builder builder = new Notification.Builder(this.context, "share_telephony_notify_id");
        builder.setSmallIcon(R.drawable.icon_small).setWhen(System.currentTimeMillis()).setShowWhen(true).setAutoCancel(true);
        builder.setContentTitle(resources.getString(R.string.share_telephony_title_disconnected));
        if (type == 10001) {
            builder.setContentText(resources.getString(R.string.share_telephony_content_disconnected));
        } else {
            builder.setContentText(resources.getString(R.string.share_telephony_content_disconnected_cross_screen));
        }
        Intent intent = new Intent("wireless.settings.VCOMM_SHARE_SETTINGS").setFlags(268468224);
        builder.setContentIntent(PendingIntent.getActivity(this.context, 0, intent, 167772160));
        Notification build = builder.build();
        this.notificationManager.notify("share_telephony_notify_tag", 222, build);
    }

    /**
     * Returns false only when reason is 0, after cancelling the data notification and clearing
     * lastNotifyFlag; every other path returns true, whether it posts or skips. reason is a bit
     * mask, but only one bit is reported: the first set bit in a fixed priority order that depends
     * on the role.
     */
    public final boolean updateDataDisconnectNotification(boolean master, String slave, int reason) {
        String contentSlave;
        if (reason == 0) {
            VirtualDataUtils.logDebug("UserNotifierManager", "no error need to notify! and remove notify");
            this.notificationManager.cancel("share_data_notify_tag", 222);
            this.lastNotifyFlag = 0L;
            return false;
        }
        boolean isNotificationRunning = false;
        try {
            // Searches the active notifications for tag share_data_notify_tag with id 222. If it
            // is not showing, for instance because the user dismissed it, lastNotifyFlag is reset
            // so the same reason posts again. If the lookup throws, the flag is reset too, since
            // isNotificationRunning stays false.
            StatusBarNotification[] activeNotifications = this.notificationManager.getActiveNotifications();
            VirtualDataUtils.logDebug("UserNotifierManager", "isNotificationRunning: " + Arrays.toString(activeNotifications));
            int length = activeNotifications.length;
            int index = 0;
            while (true) {
                if (index >= length) {
                    break;
                } else if (activeNotifications[index].getId() == 222 && "share_data_notify_tag".equals(activeNotifications[index].getTag())) {
                    VirtualDataUtils.logDebug("UserNotifierManager", "isNotificationRunning is running! 222,share_data_notify_tag");
                    isNotificationRunning = true;
                    break;
                } else {
                    index++;
                }
            }
        } catch (Exception e) {
            EffectUtils.logExceptionMessage(e, EffectUtils.newBuilderWith("isNotificationRunning failed! "), "UserNotifierManager");
        }
        if (!isNotificationRunning) {
            this.lastNotifyFlag = 0;
        }
        EffectUtils.logConcatenated("updateShareStateNotifyDisConnectDataCfg start ", reason, "UserNotifierManager");
        long currentNotifyFlag = 0;
        Resources resources = this.context.getResources();
        Notification.Builder builder = new Notification.Builder(this.context, "share_data_notify_id");
        builder.setSmallIcon(R.drawable.icon_small).setWhen(System.currentTimeMillis()).setShowWhen(true);
        // Only the slave side gets a confirm button, which broadcasts intent_action_confirm_button
        // with the extra confirm set to true, and is made ongoing so it cannot be swiped away; the
        // master notification has neither.
        if (!master) {
            Intent confirmIntent = new Intent("intent_action_confirm_button").putExtra("confirm", true);
            PendingIntent confirmPendingIntent = PendingIntent.getBroadcast(this.context, 0, confirmIntent, PendingIntent.FLAG_IMMUTABLE);
            Notification.Action notifyAction = new Notification.Action.Builder(null, resources.getString(R.string.virtual_data_share_confirm), confirmPendingIntent).build();
            builder.setActions(notifyAction);
            builder.setOngoing(true);
        }
        builder.setContentTitle(resources.getString(R.string.share_data_disconnect_title));
        // Master priority is 32, 8, 16, 4, 32768, 8192. With reason 24 (8 | 16), bit 8 wins and
        // the default text is used; bit 16 is not reported while 8 stays set.
        if (master) {
            if ((((long) reason) & 32) != 0) {
                currentNotifyFlag = 32;
                contentSlave = resources.getString(R.string.share_data_disconnect_content_master_softap_on_master);
            } else if ((((long) reason) & 8) != 0) {
                currentNotifyFlag = 8;
                contentSlave = resources.getString(R.string.share_data_disconnect_content_default);
            } else if ((((long) reason) & 16) != 0) {
                currentNotifyFlag = 16;
                contentSlave = resources.getString(R.string.share_data_disconnect_content_master_wifi_off_on_master);
            } else if ((((long) reason) & 4) != 0) {
                currentNotifyFlag = 4;
                contentSlave = resources.getString(R.string.share_data_disconnect_content_default);
            } else if ((32768 & ((long) reason)) != 0) {
                currentNotifyFlag = 32768;
                contentSlave = String.format(resources.getString(R.string.share_data_disconnect_content_slave_softap_on_master), slave);
            } else if ((8192 & ((long) reason)) != 0) {
                currentNotifyFlag = 8192;
                contentSlave = resources.getString(R.string.share_data_disconnect_content_default_pad);
            } else {
                contentSlave = "";
            }
        } else if ((((long) reason) & 32) != 0) {
            currentNotifyFlag = 32;
            contentSlave = resources.getString(R.string.share_data_disconnect_content_slave_softap_on_slave);
        } else if ((((long) reason) & 8) != 0) {
            currentNotifyFlag = 8;
            contentSlave = resources.getString(R.string.share_data_disconnect_content_default_pad);
        } else if ((32768 & ((long) reason)) != 0) {
            currentNotifyFlag = 32768;
            contentSlave = String.format(resources.getString(R.string.share_data_disconnect_content_slave_softap_on_master), slave);
        } else if ((8192 & ((long) reason)) != 0) {
            currentNotifyFlag = 8192;
            contentSlave = resources.getString(R.string.share_data_disconnect_content_default);
        } else if ((16384 & ((long) reason)) != 0) {
            currentNotifyFlag = 16384;
            contentSlave = String.format(resources.getString(R.string.share_data_disconnect_content_master_wifi_off_on_slave), slave);
        } else if ((((long) reason) & 4096) != 0) {
            currentNotifyFlag = 4096;
            contentSlave = resources.getString(R.string.share_data_disconnect_content_default);
        } else if ((((long) reason) & 16) != 0) {
            currentNotifyFlag = 16;
            contentSlave = resources.getString(R.string.share_data_disconnect_content_slave_wifi_off_on_slave);
        } else {
            // A reason with none of the listed bits leaves the flag at 0 and the text empty.
            contentSlave = "";
        }
        // Skips reposting only when a recognised bit equals the one already shown. A flag of 0
        // never passes this test, so an unrecognised reason posts a notification with empty text
        // and leaves lastNotifyFlag at 0.
        if (!(currentNotifyFlag == 0 || currentNotifyFlag != this.lastNotifyFlag)) {
            VirtualDataUtils.logError("UserNotifierManager", "last flag not change!");
            return true;
        } else {
            this.lastNotifyFlag = currentNotifyFlag;
            builder.setContentText(contentSlave);
            Intent intent = new Intent("wireless.settings.VCOMM_SHARE_SETTINGS").setFlags(268468224);
            builder.setContentIntent(PendingIntent.getActivity(this.context, 0, intent, 167772160));
            // Screen state comes from ScreenStateMonitor, which reports on until its first
            // broadcast. Secret visibility hides the notification on a locked screen.
            if (!ScreenStateMonitor.getInstance().screenOn) {
                VirtualDataUtils.logDebug("UserNotifierManager", "screen is off, set notification as VISIBILITY_SECRET");
                builder.setVisibility(Notification.VISIBILITY_SECRET);
            }
            Notification build = builder.build();
            this.notificationManager.notify("share_data_notify_tag", 222, build);
            return true;
        }
    }

    /**
     * Removes only the usage notification; the data and telephony notifications share id 222 but
     * have other tags, so they stay.
     */
    public final void cancelDataUsageNotification() {
        this.notificationManager.cancel("share_data_usage_tag", 222);
    }
}

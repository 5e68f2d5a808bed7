/*
 * Handles the broadcasts behind the data-share confirmation notification. The confirm action
 * cancels the notification, using the same tag and id 222 that ShareConfigSlave posts it with, and
 * forwards the confirm extra. The notify action only cancels it, and the no-more-remind action
 * records that choice without cancelling.
 */
package com.oplus.nas.data.virtualdata.slave;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oplus.nas.data.virtualdata.comm.VirtualDataUtils;

public final class ShareConfigReceiver extends BroadcastReceiver {

    public final ShareConfigSlave shareConfigSlave;

    public ShareConfigReceiver(ShareConfigSlave shareConfigSlave) {
        this.shareConfigSlave = shareConfigSlave;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Intents without an action are logged and dropped, since none of the cases below could
        // match.
        if (intent == null || intent.getAction() == null) {
            VirtualDataUtils.logError("ShareConfigSlave", "onReceive intent is null");
            return;
        }
        VirtualDataUtils.logDebug("ShareConfigSlave", "getReceiver " + intent.getAction());

        if ("intent_action_confirm_button".equals(intent.getAction())) {
             shareConfigSlave.notificationManager.cancel("share_data_confirm_notify_tag", 222);
             // A missing extra reads as false and is reported as a refusal.
             boolean confirm = intent.getBooleanExtra("confirm", false);
             ShareConfigSlave.updateUserResult(shareConfigSlave, false, confirm);

        } else if ("intent_action_confirm_notify".equals(intent.getAction())) {
            shareConfigSlave.notificationManager.cancel("share_data_confirm_notify_tag", 222);

        } else if ("intent_action_no_more_remind".equals(intent.getAction())) {
            ShareConfigSlave.updateUserResult(shareConfigSlave, true, false);
        }
    }
}

/*
 * Type 1, built from a DataScoreCalc, replaces the calc's current toast with a new long one,
 * adding a SIM-card hint on cellular networks. Type 0 passes the text and an OlkStreamParam on to
 * dispatchSetSocketPriority.
 */
package com.oplus.nas.data.datascore;

import android.net.NetworkCapabilities;
import android.widget.Toast;

import com.oplus.network.OlkStreamParam;

import util.EffectUtils;

public final class ToastTask implements Runnable {
    public final int type;
    public final Object target;
    public final String text;

    @Override
    public final void run() {
        if (this.type != 0) {
            DataScoreCalc calc = (DataScoreCalc) this.target;
            String message = this.text;
            Toast toast = calc.toast;
            // The previous toast is cancelled first, so only the newest message stays on screen,
            // and calc.toast always refers to it.
            if (toast != null) {
                toast.cancel();
            }
            // With null capabilities the message is shown unchanged.
            NetworkCapabilities capabilities = calc.netManager.getNetworkCapabilities(calc.network);
            String shown = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    ? EffectUtils.concat(message, ",maybe has abnormal SIM card.") : message;
            calc.toast = Toast.makeText(calc.context, shown, Toast.LENGTH_LONG);
            calc.toast.show();
        } else {
            DataScoreService$5.dispatchSetSocketPriority(this.text, (OlkStreamParam) this.target);
        }
    }

    public ToastTask(DataScoreCalc target, String text) {
        this.type = 1;
        this.target = target;
        this.text = text;
    }

    public ToastTask(String text, OlkStreamParam target) {
        this.type = 0;
        this.text = text;
        this.target = target;
    }
}

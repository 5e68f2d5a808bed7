package com.oplus.nas.data.datascore;

import com.android.internal.util.StateMachine;
import com.oplus.nas.data.virtualdata.base.VirtualDataStateMachine;

/**
 * Type 0 forwards the flag as a video-network update to DataScoreService. Any other type sets the
 * state machine's session availability.
 */
public final class FlagUpdateTask implements Runnable {
    public final int type;
    public final Object target;
    public final boolean flag;

    @Override
    public final void run() {
        if (this.type != 0) {
            VirtualDataStateMachine.DmtpCallback callback = (VirtualDataStateMachine.DmtpCallback) this.target;
            boolean available = this.flag;
            VirtualDataStateMachine machine = callback.machine;
            // Notify the state machine only when the value actually changes
            if (machine.dmtpSessionAvailable != available) {
                // The field is set before message 2 is sent, so a handler reading the field sees
                // the same value the message carries.
                machine.dmtpSessionAvailable = available;
                ((StateMachine) machine).sendMessage(2, Boolean.valueOf(available));
            }
        } else {
            DataScoreService.handleUpdateVideoNetwork((DataScoreService) this.target, this.flag);
        }
    }

    public FlagUpdateTask(Object target, boolean flag, int type) {
        this.type = type;
        this.target = target;
        this.flag = flag;
    }
}

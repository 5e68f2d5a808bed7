package actions;

import com.oplus.nas.data.virtualdata.base.VirtualDataStateMachine;
import com.oplus.nas.data.virtualdata.comm.VdConfigUpdate;

/**
 * Kind 3: the peer's config reached the DMTP client; keep it as the state machine's lastConfig and
 * send event 15 so the machine recomputes from it.
 */
public final class ConnectRunnable implements Runnable {
    public final Object target;
    public final Object arg;
    public final int kind;

    public ConnectRunnable(Object target, Object arg, int kind) {
        this.target = target;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (this.kind == 3) {
            VirtualDataStateMachine owner = (VirtualDataStateMachine) this.target;
            owner.lastConfig = (VdConfigUpdate) this.arg;
            owner.sendMessage(15);
        }
    }
}

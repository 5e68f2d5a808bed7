/*
 * Carries one boolean change to whatever thread runs it, since callers post it to a Handler, and
 * applies it to the object reached through target. run chooses the cast and the action by type, so
 * target must match the type given to the constructor or run fails with a ClassCastException.
 */
package com.oplus.nas.data.virtualdata.comm;

/**
 * 状态通知任务，type区分来源：0 数据使能变化，1 p2p状态变化，其他 会话可用状态
 */
public final class MainThreadTask implements Runnable {

    public final int type;
    public final boolean value;
    public final Object target;

    public MainThreadTask(Object target, boolean value, int type) {
        this.type = type;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        switch (type) {
            case 0: {
                CellularNetworkMonitor.DataEnabledCallback local = (CellularNetworkMonitor.DataEnabledCallback) target;
                local.owner.setDataEnabled(value);
                break;
            }
            case 1: {
                P2pDataChannel.P2pStateListener local = (P2pDataChannel.P2pStateListener) target;
                // Listeners are told only when the flag actually changes, so repeated identical
                // P2P reports fire nothing.
                if (value != local.owner.stateFlag) {
                    local.owner.stateFlag = value;
                    synchronized (local.owner.listeners) {
                        for (P2pDataChannel.DataChannelListener listener : local.owner.listeners) {
                            listener.stateChange(local.owner.stateFlag);
                        }
                    }
                }
                break;
            }
            default: {
                DmtpClientManager.DmtpSessionClient local = (DmtpClientManager.DmtpSessionClient) target;
                // No change check is made here: every posted task of this type notifies all
                // session listeners, even with an unchanged value.
                synchronized (local.owner.listeners) {
                    for (DmtpClientManager.DmtpMessageListener listener : local.owner.listeners) {
                        listener.onSessionAvailable(value);
                    }
                }
                break;
            }
        }
    }
}

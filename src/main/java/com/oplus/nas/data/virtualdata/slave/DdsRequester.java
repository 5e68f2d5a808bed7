package com.oplus.nas.data.virtualdata.slave;

/**
 * Keeps the master's answer to the smart DDS question: whether data should go through the master.
 */
public final class DdsRequester {
    private static DdsRequester instance;
    public volatile boolean needConnectMaster;

    public static synchronized DdsRequester getInstance() {
        if (instance == null) {
            instance = new DdsRequester();
        }
        return instance;
    }

    public void setNeedConnectMaster(boolean needConnectMaster) {
        this.needConnectMaster = needConnectMaster;
    }
}

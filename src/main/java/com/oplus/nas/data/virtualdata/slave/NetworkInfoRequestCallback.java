/*
 * Response callback that logs the result code of the network info request to the master, under the
 * slave's log tag.
 */
package com.oplus.nas.data.virtualdata.slave;

import com.oplus.dmtp.client.DmtpResponseCallback;

import util.EffectUtils;

class NetworkInfoRequestCallback extends DmtpResponseCallback {
    public final DmtpClientSlave slave;

    @Override
    public void onResponse(int i, byte[] bArr) {
        EffectUtils.logConcatenated("sendToMasterNetworkInfoRequest rsp return ", i, this.slave.tag);
    }

    public NetworkInfoRequestCallback(DmtpClientSlave dmtpClientSlave) {
        this.slave = dmtpClientSlave;
    }
}

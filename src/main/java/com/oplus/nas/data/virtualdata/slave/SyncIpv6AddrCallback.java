/*
 * Response callback that logs the result code of syncing IPv6 addresses to the master, under the
 * slave's log tag.
 */
package com.oplus.nas.data.virtualdata.slave;

import com.oplus.dmtp.client.DmtpResponseCallback;

import util.EffectUtils;

class SyncIpv6AddrCallback extends DmtpResponseCallback {
    public final DmtpClientSlave slave;

    @Override
    public void onResponse(int i, byte[] bArr) {
        EffectUtils.logConcatenated("syncIpv6AddrToMaster rsp return ", i, this.slave.tag);
    }

    public SyncIpv6AddrCallback(DmtpClientSlave dmtpClientSlave) {
        this.slave = dmtpClientSlave;
    }
}

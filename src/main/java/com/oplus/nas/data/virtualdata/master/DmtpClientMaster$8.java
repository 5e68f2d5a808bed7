/*
 * Logs the response code the slave returns for a share-connected confirmation, under the owning
 * master's tag; the reply is not used in any other way.
 */
package com.oplus.nas.data.virtualdata.master;

import com.oplus.dmtp.client.DmtpResponseCallback;
import com.oplus.nas.data.virtualdata.comm.VirtualDataUtils;

class DmtpClientMaster$8 extends DmtpResponseCallback {
    public final DmtpClientMaster this$0;

    public DmtpClientMaster$8(DmtpClientMaster this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onResponse(int responseCode, byte[] data) {
        VirtualDataUtils.logDebug(this.this$0.tag, "sendToSlaveConfirmShareConnected rsp return " + responseCode);
    }
}

/*
 * Any broadcast this receiver gets triggers an upload of the recorder's queued records; the work
 * is posted to the recorder's handler rather than run inside onReceive.
 */
package com.oplus.nas.data.virtualdata.slave;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class RecorderReceiver extends BroadcastReceiver {

    public final DataShareRecorder recorder;

    public RecorderReceiver(DataShareRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        recorder.handler.post(() -> DataShareRecorder.uploadRecords(recorder));
    }
}

// Stands in for the log SDK's logger: the simple log writes to logcat, and upload only records
// what it was asked (there is no upload server here) and reports success to the listener.
package com.oplus.log;

import android.util.Log;

import com.oplus.log.uploader.UploadManager;

import java.util.ArrayList;
import java.util.List;

public class Logger {
    public final List<String> uploads = new ArrayList<>();
    private UploadManager.UploaderListener uploaderListener;

    public interface SimpleLog {
        void d(String tag, String msg);
        void i(String tag, String msg);
        void w(String tag, String msg);
        void e(String tag, String msg);
    }

    public SimpleLog getSimpleLog() {
        return new SimpleLog() {
            public void d(String tag, String msg) { Log.d(tag, msg); }
            public void i(String tag, String msg) { Log.i(tag, msg); }
            public void w(String tag, String msg) { Log.w(tag, msg); }
            public void e(String tag, String msg) { Log.e(tag, msg); }
        };
    }

    public void setUploaderListener(UploadManager.UploaderListener listener) {
        uploaderListener = listener;
    }

    public void upload(String business, String id, long begin, long end, boolean force, String extra) {
        uploads.add(business + " " + id + " " + begin + "-" + end + " force=" + force + " " + extra);
        if (uploaderListener != null) {
            uploaderListener.onUploaderSuccess();
        }
    }
}

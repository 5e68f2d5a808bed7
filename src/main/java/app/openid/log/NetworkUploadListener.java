/*
 * Logs the outcome of a log upload through the shared logger; both callbacks need
 * logManager.logger to be non-null.
 */
package app.openid.log;

import com.oplus.log.uploader.UploadManager;

public final class NetworkUploadListener implements UploadManager.UploaderListener {
    public final LogManager logManager;

    public NetworkUploadListener(LogManager logManager) {
        this.logManager = logManager;
    }

    @Override
    public final void onUploaderFailed(String reason) {
        this.logManager.logger.getSimpleLog().e("g", "network onUploaderFailed");
    }

    @Override
    public final void onUploaderSuccess() {
        this.logManager.logger.getSimpleLog().i("g", "network onUploaderSuccess");
    }
}

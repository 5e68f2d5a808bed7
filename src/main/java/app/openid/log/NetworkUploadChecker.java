/*
 * Responds to the log library's upload check. When no upload is needed it only logs; when one is
 * needed it installs a NetworkUploadListener and uploads the logs for the trace window in the
 * config.
 */
package app.openid.log;

import android.util.Log;

import com.oplus.log.Logger;
import com.oplus.log.uploader.UploadManager;
import com.usertrace.cdo.usertrace.domain.dto.UserTraceConfigDto;

public final class NetworkUploadChecker implements UploadManager.UploadCheckerListener {
    public final LogManager logManager;

    public NetworkUploadChecker(LogManager logManager) {
        this.logManager = logManager;
    }

    @Override
    public final void onDontNeedUpload(String reason) {
        LogManager logManager2 = LogManager.instance;
        Log.d("g", "onDontNeedUpload: " + reason);
        // Requires logManager.logger to be set before this callback fires.
        this.logManager.logger.getSimpleLog().w("g", "networkonDontNeedUpload.");
    }

    @Override
    public final void onNeedUpload(UserTraceConfigDto userTraceConfigDto) {
        Logger logger = this.logManager.logger;
        if (logger == null) {
            Log.w("g", "networkLogger fail！");
            return;
        }
        logger.getSimpleLog().d("g", "onNeedUpload: " + userTraceConfigDto);
        // A null config only logs an error, and no upload starts.
        if (userTraceConfigDto == null) {
            logger.getSimpleLog().e("g", "traceDto == null");
            return;
        }
        logger.setUploaderListener(new NetworkUploadListener(this.logManager));
        // The force flag is true only when getForce() equals 1, and the trace id is passed as its
        // decimal string.
        this.logManager.logger.upload("Linkboost", String.valueOf(userTraceConfigDto.getTraceId()), userTraceConfigDto.getBeginTime(), userTraceConfigDto.getEndTime(), userTraceConfigDto.getForce() == 1, "");
    }
}

// Stands in for the log SDK's upload manager: the listeners it calls back.
package com.oplus.log.uploader;

import com.usertrace.cdo.usertrace.domain.dto.UserTraceConfigDto;

public class UploadManager {
    public interface UploadCheckerListener {
        void onDontNeedUpload(String reason);
        void onNeedUpload(UserTraceConfigDto dto);
    }

    public interface UploaderListener {
        void onUploaderFailed(String reason);
        void onUploaderSuccess();
    }
}

/*
 * Uses Context.checkSelfPermission and returns the PackageManager grant constant, not a boolean.
 */
package permission;

import android.Manifest;
import android.content.Context;

public final class PermissionUtil {
    /** PackageManager.PERMISSION_GRANTED when this app holds READ_PHONE_STATE. */
    public static int checkReadPhonePermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
    }
}

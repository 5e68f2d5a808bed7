/*
 * Static state shared by the id fetch: the source context, the last device id and two marker
 * interfaces.
 */
package app.openid.log;

import android.content.Context;

public final class OpenIdState {
    public static Context appContext;
    public static String openId;

    public interface ResultReceiver {
    }

    public interface ResultSource {
    }
}

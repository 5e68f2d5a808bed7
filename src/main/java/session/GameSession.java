package session;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * One running game. What 1 starts the background timer (backgroundState 1) and, when it runs out,
 * sends pendingMessage; what 2 sends endMessage. Both go out with obj = the package name.
 */
public final class GameSession {
    /** How long a game may stay in the background before it ends (guessed). */
    public static final long BACKGROUND_TIMEOUT_MS = 10000;

    public final String packageName;
    public final Handler handler;
    public Message pendingMessage;
    public Message endMessage;
    public String ipAddress = "";
    public int backgroundState = 0;

    public GameSession(Context context, Looper looper, String packageName) {
        this.packageName = packageName;
        this.handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1 && backgroundState == 0) {
                    backgroundState = 1;
                    sendMessageDelayed(obtainMessage(1), BACKGROUND_TIMEOUT_MS);
                } else if (msg.what == 1) {
                    backgroundState = 0;
                    pendingMessage = forward(pendingMessage);
                } else if (msg.what == 2) {
                    endMessage = forward(endMessage);
                }
            }
        };
    }

    private Message forward(Message message) {
        if (message != null) {
            message.obj = packageName;
            message.sendToTarget();
        }
        return null;
    }

    public void log(String msg) {
        Log.d("GameSession", packageName + ": " + msg);
    }
}

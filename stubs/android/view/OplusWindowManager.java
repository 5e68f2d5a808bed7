/*
 * Stand-in for the phone maker's window-manager extension (android.view.OplusWindowManager). A test sets
 * the visible windows.
 */
package android.view;

import com.oplus.app.OplusWindowInfo;

import java.util.ArrayList;
import java.util.List;

public class OplusWindowManager {
    public static final List<OplusWindowInfo> visibleWindows = new ArrayList<>();

    public List<OplusWindowInfo> getAllVisibleWindowInfo() {
        synchronized (visibleWindows) {
            return new ArrayList<>(visibleWindows);
        }
    }
}

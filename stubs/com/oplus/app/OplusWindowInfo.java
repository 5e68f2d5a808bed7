/* Stand-in for the phone maker's window description (com.oplus.app.OplusWindowInfo). */
package com.oplus.app;

public class OplusWindowInfo {
    public int type;
    public String packageName;
    public int userId;

    public OplusWindowInfo(int type, String packageName, int userId) {
        this.type = type;
        this.packageName = packageName;
        this.userId = userId;
    }
}

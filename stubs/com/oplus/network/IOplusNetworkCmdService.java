/*
 * Stand-in for the phone maker's network command daemon binder ("oplusnetcmd",
 * com.oplus.network.IOplusNetworkCmdService). A test registers a local Stub that records the commands.
 */
package com.oplus.network;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IOplusNetworkCmdService extends IInterface {
    String oplusNetdCmdParse(String cmd, int[] error);

    abstract class Stub extends Binder implements IOplusNetworkCmdService {
        public static final String DESCRIPTOR = "com.oplus.network.IOplusNetworkCmdService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOplusNetworkCmdService asInterface(IBinder binder) {
            return binder == null ? null : (IOplusNetworkCmdService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

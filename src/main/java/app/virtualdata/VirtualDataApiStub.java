/*
 * Server side of the virtual data binder API: onTransact checks the interface token, then
 * dispatches on the transaction code to the VirtualDataService singleton or to the client set of
 * the ServiceStub subclass. Code 1 returns allow flags, 2 registers an event callback, 3
 * unregisters one, 4 returns the remote model name, and the interface transaction returns the
 * descriptor. Each handled call writes the no-exception header before its result.
 */
package app.virtualdata;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.oplus.nas.data.virtualdata.VirtualDataApiService.ServiceStub;
import com.oplus.nas.data.virtualdata.base.VirtualDataStateMachine;
import com.oplus.nas.data.virtualdata.comm.VirtualDataUtils;

public abstract class VirtualDataApiStub extends Binder implements IInterface {
    public VirtualDataApiStub() {
        // Registering this object under the descriptor makes queryLocalInterface return it to
        // callers in the same process, so they skip parceling.
        attachInterface(this, "com.oplus.nas.data.virtualdata.IVirtualDataApi");
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean result;
        // The nested checks test codes 1 to 4 in turn, and each handler body sits after the
        // closing brace of its own check, so the body for code 4 is the innermost.
        if (code != 1) {
            if (code != 2) {
                if (code != 3) {
                    if (code != 4) {
                        // The interface transaction answers with the descriptor and has no
                        // interface token to enforce.
                        if (code != IBinder.INTERFACE_TRANSACTION) {
                            // Unknown codes fall through to the default Binder handling.
                            return super.onTransact(code, data, reply, flags);
                        }
                        reply.writeString("com.oplus.nas.data.virtualdata.IVirtualDataApi");
                        return true;
                    }
                    data.enforceInterface("com.oplus.nas.data.virtualdata.IVirtualDataApi");
                    VirtualDataService virtualDataService = VirtualDataService.getInstance();
                    String remoteModelName;
                    // Before initialization the caller gets an empty string instead of an error.
                    if (!virtualDataService.initialized) {
                        VirtualDataUtils.logDebug("VirtualDataService", "getVirtualDataAllowFlag not init");
                        remoteModelName = "";
                    } else {
                        remoteModelName = virtualDataService.dataService.getRemoteModelName();
                    }
                    reply.writeNoException();
                    reply.writeString(remoteModelName);
                    return true;
                }
                data.enforceInterface("com.oplus.nas.data.virtualdata.IVirtualDataApi");
                VirtualDataApiCallback callback = VirtualDataApiCallback.VirtualDataApiCallbackStub.asInterface(data.readStrongBinder());
                // This cast requires the concrete stub to be a ServiceStub; any other subclass
                // would fail here.
                ServiceStub serviceStub = (ServiceStub) this;
                if (callback == null) {
                    Log.e("VirtualDataApiService", "unregisterEventCb callback is null");
                    result = false;
                } else {
                    Log.d("VirtualDataApiService", "unregisterEventCb " + callback);
                    synchronized (serviceStub.service.clients) {
                        // Relies on proxy equality by binder; a callback that was never registered
                        // gives false, which is sent as 0.
                        result = serviceStub.service.clients.remove(callback);
                    }
                }
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            data.enforceInterface("com.oplus.nas.data.virtualdata.IVirtualDataApi");
            VirtualDataApiCallback callback = VirtualDataApiCallback.VirtualDataApiCallbackStub.asInterface(data.readStrongBinder());
            ServiceStub serviceStub = (ServiceStub) this;
            if (callback == null) {
                Log.e("VirtualDataApiService", "registerEventCb callback is null");
                result = false;
            } else {
                Log.d("VirtualDataApiService", "registerEventCb " + callback);
                // The death link is made before the add, and if the client's binder is already
                // dead, linkToDeath throws, so nothing is added and no reply is written.
                callback.asBinder().linkToDeath(serviceStub.service.new BinderDeathRecipient(callback), 0);
                synchronized (serviceStub.service.clients) {
                    result = serviceStub.service.clients.add(callback);
                }
            }
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
        }
        data.enforceInterface("com.oplus.nas.data.virtualdata.IVirtualDataApi");
        VirtualDataService virtualDataService = VirtualDataService.getInstance();
        // Stays 0 while the service has not finished initializing.
        int allowFlags = 0;
        if (!virtualDataService.initialized) {
            VirtualDataUtils.logDebug("VirtualDataService", "getVirtualDataAllowFlag not init");
        } else {
            VirtualDataStateMachine virtualDataStateMachine = virtualDataService.dataService;
            // The flags come from a freshly built current config compared with the state machine's
            // last config.
            allowFlags = virtualDataStateMachine.buildAllowFlags(virtualDataStateMachine.buildCurrentConfig(), virtualDataStateMachine.lastConfig);
        }
        reply.writeNoException();
        reply.writeInt(allowFlags);
        return true;
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }
}

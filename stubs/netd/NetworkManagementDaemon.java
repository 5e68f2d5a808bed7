/*
 * Stand-in for the system's "network_management" service (android.os.INetworkManagementService
 * over netd), which Robolectric does not have. It records each call as "name arg,arg" in calls
 * and answers with the return type's default; failing makes every call throw. Besides the
 * interface it offers startInterfaceForwarding/stopInterfaceForwarding, which callers reach by
 * reflection. Publish it with ShadowServiceManager.addBinderService("network_management",
 * INetworkManagementService.class, daemon.binder).
 */
package netd;

import android.os.Binder;
import android.os.INetworkManagementService;
import android.os.RemoteException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NetworkManagementDaemon {
    public interface Forwarding {
        void startInterfaceForwarding(String fromIface, String toIface) throws RemoteException;

        void stopInterfaceForwarding(String fromIface, String toIface) throws RemoteException;
    }

    public final List<String> calls = new ArrayList<>();
    public volatile boolean failing = false;
    public final Binder binder = new Binder();

    public NetworkManagementDaemon() {
        Object service = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {INetworkManagementService.class, Forwarding.class}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    }
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "netd";
                    }
                    synchronized (calls) {
                        calls.add(describe(method.getName(), args));
                    }
                    if (failing) {
                        throw new RemoteException("netd stand-in: failing");
                    }
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
                });
        binder.attachInterface((INetworkManagementService) service, "android.os.INetworkManagementService");
    }

    /** A call as the daemons here record it: "name arg,arg", a byte array with its bytes. */
    static String describe(String name, Object... args) {
        StringBuilder call = new StringBuilder(name);
        for (int i = 0; args != null && i < args.length; i++) {
            call.append(i == 0 ? " " : ",")
                    .append(args[i] instanceof byte[] ? Arrays.toString((byte[]) args[i]) : String.valueOf(args[i]));
        }
        return call.toString();
    }
}

/* Stand-in for another app's library: the DeepThinker event client SDK (devicedomain.DeviceDomainManager). */
package devicedomain;

import deepthinker.ServiceHolder;

public class DeviceDomainManager {
    public final ServiceHolder serviceHolder;

    public DeviceDomainManager(ServiceHolder serviceHolder) {
        this.serviceHolder = serviceHolder;
    }
}

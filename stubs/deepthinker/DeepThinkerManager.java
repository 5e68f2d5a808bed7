/* Stand-in for another app's library: the DeepThinker event client SDK (deepthinker.DeepThinkerManager). */
package deepthinker;

import android.content.Context;

import devicedomain.DeviceDomainManager;

public class DeepThinkerManager {
    public final ServiceHolder serviceHolder = new ServiceHolder();
    public final DeviceDomainManager deviceDomainManager = new DeviceDomainManager(serviceHolder);

    public DeepThinkerManager(Context context) {
    }
}

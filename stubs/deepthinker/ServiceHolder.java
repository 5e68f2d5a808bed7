/* Stand-in for another app's library: the DeepThinker event client SDK (the holder of the remote supplier shared by the SDK's managers). */
package deepthinker;

import java.util.function.Supplier;

import remote.DeepThinkerRemote;

public class ServiceHolder {
    public Supplier<DeepThinkerRemote> remoteSupplier;
}

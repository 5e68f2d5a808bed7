/* Stand-in for another app's library: the DeepThinker event client SDK (the remote used when no service is connected: every call fails). */
package deepthinker;

import remote.DeepThinkerRemote;

public class RemoteDefaults {
    public static final DeepThinkerRemote defaultRemote = (key, callback, config) -> 0;
}

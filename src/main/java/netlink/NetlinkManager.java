package netlink;

import android.os.Message;

import com.oplus.netlink.proto.OplusNetlinkMsgProto.NotifyMessage;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.RequestMessage;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.ResponseMessage;

import java.util.HashSet;
import java.util.function.Consumer;

/**
 * Process-wide entry point. The first getInstance starts the connect thread, so sends fail until
 * the socket is open and the family id is resolved.
 */
public final class NetlinkManager {

    /** Netlink service connection */
    public final NetlinkClient connection;

    /** Singaleton */
    public static NetlinkManager instance;

    /**
     * Define the status change listener interface
     */
    public interface StateListener {

        /**
         * Netlink client status change
         */
        void onStateChanged();
    }

    /**
     * Define the notify message listener interface
     */
    public interface NotifyListener {

        /**
         * Receive notify message when register the notify message listener
         *
         * @param eventId notify method id
         * @param msg notify method message
         */
        void onNotify(int eventId, NotifyMessage msg);
    }

    /**
     * Define the request response result
     */
    public static final class ResponseResult {
        public ResponseMessage response;
        /** User data */
        public Object data;

        public ResponseResult(ResponseMessage response, Object data) {
            this.response = response;
            this.data = data;
        }
    }

    /**
     * Get the NetlinkManager Singaleton
     *
     * @return the NetlinkManager
     */
    public static NetlinkManager getInstance() {
        synchronized (NetlinkManager.class) {
            // Creation happens under the class lock, so only one NetlinkClient and one receive
            // thread are started.
            if (instance == null) {
                instance = new NetlinkManager();
            }
            return instance;
        }
    }

    /**
     * NetlinkManager Constructor, creates the netlink client
     */
    public NetlinkManager() {
        connection = new NetlinkClient();
    }

    //check netlink inital sucess
    public boolean isConnected() {
        // Both fields are set by the connect thread. familyId stays 0 if the family lookup failed.
        return connection.socket != null && connection.familyId != 0;
    }

    /**
     * Send netlink requests to the netlink service
     * @return true mean success
     */
    public boolean sendRequest(int eventID, RequestMessage.Builder builder, Message msg) {
        // Registered before sending so that a reply arriving immediately on the receive thread
        // finds it. It is removed on send failure; otherwise it stays until its response arrives.
        int sequence = connection.nextSequence();
        synchronized (connection.pendingRequests) {
            connection.pendingRequests.put(sequence, new NetlinkClient.PendingRequest(msg));
        }
        boolean bReturn = connection.sendRequestMsgInner(sequence, eventID, builder);
        if (!bReturn) {
            synchronized (connection.pendingRequests) {
                connection.pendingRequests.remove(sequence);
            }
        }
        return bReturn;
    }

    /**
     * Send netlink requests to the netlink service
     * @return true mean success
     */
    public boolean sendRequest(int eventID, RequestMessage.Builder builder, Object from,
            Consumer<ResponseResult> consumer) {
        // Same ordering as the Message overload. from is handed back unchanged in
        // ResponseResult.data.
        int sequence = connection.nextSequence();
        synchronized (connection.pendingRequests) {
            connection.pendingRequests.put(sequence,
                    new NetlinkClient.PendingRequest(from, consumer));
        }
        boolean bReturn = connection.sendRequestMsgInner(sequence, eventID, builder);
        if (!bReturn) {
            synchronized (connection.pendingRequests) {
                connection.pendingRequests.remove(sequence);
            }
        }
        return bReturn;
    }

    /**
     * Add notify listener
     *
     * @param eventId registered notify method id
     * @param listener notify message listener
     */
    public void registerListener(final int eventId, final NotifyListener listener) {
        synchronized (connection.notifyListeners) {
            HashSet<NotifyListener> tmp = connection.notifyListeners.get(eventId);
            // The set for an event id is created on first registration. Adding the same listener
            // twice keeps one entry.
            if (tmp == null) {
                tmp = new HashSet<NotifyListener>();
                connection.notifyListeners.put(eventId, tmp);
            }
            tmp.add(listener);
        }
    }
}

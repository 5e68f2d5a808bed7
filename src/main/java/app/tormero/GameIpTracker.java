/*
 * Tracks a set of game uids and asks the netlink manager for their main game server address.
 * startCheck and stopCheck only queue messages 2 and 3, so uidList and registered change only on
 * the handler's looper thread. Adding a uid resends the whole list as request 202 and registers
 * the listener for event 201 once. MainIpListener hands each notification to that handler as a
 * kind-0 NotifyTask. Removing the last uid clears registered and drops the listener from the
 * manager's set for event 201, so the next add registers it again.
 */
package app.tormero;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.oplus.netlink.proto.OplusNetlinkMsgProto;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import netlink.NetlinkManager;

public final class GameIpTracker {
    public EventHandler handler;
    /**
     * Stays null until the first event 201 notification with a server address is handled, then
     * holds the latest one.
     */
    public InetAddress mainIp = null;
    public final MainIpListener listener = new MainIpListener();
    /**
     * True from the first addUid until message 3 empties the list; it stops the listener being
     * registered twice.
     */
    public boolean registered = false;
    /**
     * Holds at most 50 uids and may hold duplicates, because addUid does not check for an existing
     * entry.
     */
    public ArrayList<Integer> uidList = new ArrayList<>();

    public GameIpTracker(Looper looper) {
        this.handler = new EventHandler(looper);
    }

    // Hands netlink notifications over to the handler thread
    public final class MainIpListener implements NetlinkManager.NotifyListener {
        /**
         * Exposes the enclosing tracker so NotifyTask can reach it from the listener it is given
         * as owner.
         */
        public final GameIpTracker tracker = GameIpTracker.this;

        @Override
        public final void onNotify(int eventId, OplusNetlinkMsgProto.NotifyMessage notifyMessage) {
            // Kind 0 selects the notification branch of NotifyTask.run, which then runs on the
            // handler's looper rather than in the caller's thread.
            handler.post(new NotifyTask(this, eventId, notifyMessage, 0));
        }
    }

    /**
     * With 50 uids already held, the new uid is not added; the whole list is cleared instead, with
     * no resend and no unregistering. For example, at 50 entries addUid(x) leaves an empty list
     * and drops x.
     */
    public static void addUid(GameIpTracker tracker, int uid) {
        if (tracker.uidList.size() < 50) {
            tracker.log("add uid");
            tracker.uidList.add(uid);
            // Each add sends the full list, not just the new uid.
            tracker.sendUidList(tracker.uidList);
            if (!tracker.registered) {
                tracker.log("HANDLE_EVENT_START_TO_CHECK need to register");
                // The flag is set before registering, so only the first add of a non-empty period
                // registers.
                tracker.registered = true;
                NetlinkManager.getInstance().registerListener(201, tracker.listener);
            }
        } else {
            tracker.log("list up to max,need to clear");
            tracker.uidList.clear();
        }
    }

    public final void sendUidList(ArrayList<Integer> uids) {
        // An empty list or one over 50 sends nothing.
        if (uids.isEmpty() || uids.size() > 50) {
            log("list is empty or up to max,return");
            return;
        }
        OplusNetlinkMsgProto.RequestSetGameMainStreamUid.Builder request = OplusNetlinkMsgProto.RequestSetGameMainStreamUid.newBuilder();
        request.addAllGameUid(uids);
        // The reply arrives later as message 1 on the handler, whose case 1 reads obj as an
        // AsyncResult.
        NetlinkManager.getInstance().sendRequest(202,
                OplusNetlinkMsgProto.RequestMessage.newBuilder().setRequestSetGameMainStreamUid(request),
                handler.obtainMessage(1)
        );
    }

    public final class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            // Any failure, including a wrong obj type, is only logged, and the message is dropped.
            try {
                switch (message.what) {
                    case 1:
                        GameIpTracker.this.log("set uid done:" + message.arg1 + "," + message.arg2 + "," + message.obj);
                        AsyncResult asyncResult = (AsyncResult) message.obj;
                        if (asyncResult.exception != null) {
                            GameIpTracker.this.log("recv exception:" + asyncResult.exception.getMessage());
                            return;
                        }
                        GameIpTracker.this.log("recv succ");
                        return;
                    case 2:
                        GameIpTracker.this.log("handleMessage: HANDLE_EVENT_START_TO_CHECK");
                        // obj must be an Integer, as startCheck sets it.
                        GameIpTracker.addUid(GameIpTracker.this, ((Integer) message.obj).intValue());
                        return;
                    case 3:
                        int uid = ((Integer) message.obj).intValue();
                        // Removing through the iterator drops every copy of the uid, so duplicates
                        // left by addUid all go.
                        Iterator<Integer> it = GameIpTracker.this.uidList.iterator();
                        while (it.hasNext()) {
                            if (it.next().intValue() == uid) {
                                it.remove();
                            }
                        }
                        if (GameIpTracker.this.uidList.isEmpty()) {
                            GameIpTracker.this.log("uid list is empty,unregister callback");
                            GameIpTracker.this.registered = false;
                            NetlinkManager instance = NetlinkManager.getInstance();
                            NetlinkManager.NotifyListener notifyListener = GameIpTracker.this.listener;
                            // Locks the same listener map the manager holds and removes only this
                            // listener from the event 201 set, if that set exists.
                            synchronized (instance.connection.notifyListeners) {
                                HashSet<NetlinkManager.NotifyListener> listeners = instance.connection.notifyListeners.get(201);
                                if (listeners != null) {
                                    listeners.remove(notifyListener);
                                }
                            }
                        } else {
                            // Resends the reduced list so the receiver holds only the remaining
                            // uids.
                            GameIpTracker.this.sendUidList(GameIpTracker.this.uidList);
                        }
                        return;
                    default:
                        return;
                }
            } catch (Exception e) {
                GameIpTracker.this.log("handleMessage error");
            }
        }
    }

    /**
     * Only queues message 2; the uid is added later on the handler thread, and a failure while
     * queueing is logged.
     */
    public final void startCheck(int uid) {
        try {
            log("startToCheckGameStream");
            Message message = this.handler.obtainMessage(2);
            message.obj = Integer.valueOf(uid);
            this.handler.sendMessage(message);
        } catch (Exception e) {
            Log.e("OplusGameMainStreamIp", "startToCheckGameStream fail: " + e.getMessage());
        }
    }

    /**
     * Only queues message 3; removal and any unregistering happen later on the handler thread.
     */
    public final void stopCheck(int uid) {
        try {
            log("stopToCheckGameStream");
            Message message = this.handler.obtainMessage(3);
            message.obj = Integer.valueOf(uid);
            this.handler.sendMessage(message);
        } catch (Exception e) {
            Log.e("OplusGameMainStreamIp", "stopToCheckGameStream fail: " + e.getMessage());
        }
    }

    public final void log(String msg) {
        Log.d("OplusGameMainStreamIp", msg);
    }
}

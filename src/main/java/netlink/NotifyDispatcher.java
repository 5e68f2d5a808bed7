/*
 * Holds one notify message and its header, so that HashSet.forEach in dispatchMessage can pass the
 * same event id and message to each registered listener in turn.
 */
package netlink;

import com.oplus.netlink.proto.OplusNetlinkMsgProto.MessageHeader;
import com.oplus.netlink.proto.OplusNetlinkMsgProto.NotifyMessage;

import java.util.function.Consumer;

import netlink.NetlinkManager.NotifyListener;

/**
 * A helper class to dispatch a notify message to a listener.
 */
public final class NotifyDispatcher implements Consumer<NotifyListener> {
    public final MessageHeader header;

    public final NotifyMessage notifyMessage;

    public NotifyDispatcher(final MessageHeader header, final NotifyMessage msg) {
        this.header = header;
        this.notifyMessage = msg;
    }

    @Override
    public void accept(NotifyListener entry) {
        entry.onNotify(header.getEventId(), notifyMessage);
    }
}

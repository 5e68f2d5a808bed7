/*
 * Holds one channel message as plain public fields: a type byte, a local flag, three int fields
 * and a byte payload list. Equality and hashing cover all six fields and compare the payload
 * element by element through HidlSupport, so two messages holding equal bytes in separate lists
 * are equal and hash alike.
 */
package fenronix;

import android.os.HidlSupport;

import java.util.ArrayList;
import java.util.Objects;

public final class ChannelMessage {
    public byte msgType = 0;
    public boolean local = false;
    public int msgId = 0;
    public int reply = 0;
    public int reserve = 0;
    /**
     * Starts empty; the callback stub clears it and then appends the received bytes in wire order.
     */
    public ArrayList<Byte> data = new ArrayList<>();

    public final boolean equals(Object otherObject) {
        if (this == otherObject) {
            return true;
        }
        if (otherObject == null) {
            return false;
        }
        if (otherObject.getClass() != ChannelMessage.class) {
            return false;
        }
        ChannelMessage other = (ChannelMessage) otherObject;
        // Fields are compared cheapest first, so the payload is walked only when every scalar
        // field already matches.
        return this.msgType == other.msgType && this.local == other.local && this.msgId == other.msgId && this.reply == other.reply && this.reserve == other.reserve && HidlSupport.deepEquals(this.data, other.data);
    }

    public final int hashCode() {
        return Objects.hash(new Object[]{Integer.valueOf(HidlSupport.deepHashCode(this.msgType)), Integer.valueOf(HidlSupport.deepHashCode(this.local)), Integer.valueOf(HidlSupport.deepHashCode(this.msgId)), Integer.valueOf(HidlSupport.deepHashCode(this.reply)), Integer.valueOf(HidlSupport.deepHashCode(this.reserve)), Integer.valueOf(HidlSupport.deepHashCode(this.data))});
    }

    public final String toString() {
        // Produces a form such as {.msgType = 1, .local = false, .msgId = 5, .reply = 0, .reserve
        // = 0, .data = [7, 8]}.
        return new StringBuilder("{.msgType = ").append(this.msgType).append(", .local = ").append(this.local).append(", .msgId = ").append(this.msgId).append(", .reply = ").append(this.reply).append(", .reserve = ").append(this.reserve).append(", .data = ").append(this.data).append("}").toString();
    }
}

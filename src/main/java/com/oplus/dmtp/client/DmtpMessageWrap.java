/*
 * Converts between the two wire message types and one client-side form. The wire-message
 * constructors read the fields (copying the HIDL byte list), and the covert methods write them
 * back. The static convert methods build an outgoing request of msgType 2 from a DmtpRequest,
 * marked local when its url is not universal. Such a request's serialNum keeps its default of 0.
 */
package com.oplus.dmtp.client;

import java.util.ArrayList;

import fenronix.ChannelMessage;

import vendor.oplus.hardware.communicationcenter.DmtpMessage;

/**
 * A message as the client sees it. A request (msgType 2) has its business id in msgId and the
 * serial the comm center gave it in serialNum; a response (msgType 3) has that serial in msgId.
 * On the wire the serial rides in "reply" and the rely flag in "reserve".
 */
public final class DmtpMessageWrap {
    public final int msgType;
    public final int msgId;
    public final byte[] data;
    public int serialNum;
    public boolean rely;
    public boolean local;

    public DmtpMessageWrap(int msgType, int msgId, byte[] data) {
        this.msgType = msgType;
        this.msgId = msgId;
        // Null data becomes an empty array, so data.length and the copy loops never see null.
        this.data = data == null ? new byte[0] : data;
    }

    public DmtpMessageWrap(DmtpMessage msg) {
        this(msg.msgType, msg.msgId, msg.data);
        serialNum = msg.reply;
        // Any nonzero reserve counts as rely, and writing back gives 1 or 0, so a reserve of 5
        // reads as true and is sent again as 1.
        rely = msg.reserve != 0;
        local = msg.local;
    }

    public DmtpMessageWrap(ChannelMessage msg) {
        this(msg.msgType, msg.msgId, toBytes(msg.data));
        serialNum = msg.reply;
        rely = msg.reserve != 0;
        local = msg.local;
    }

    public static DmtpMessage convertAidlDtmpRequest(DmtpRequest request) {
        DmtpMessageWrap wrap = new DmtpMessageWrap(2, request.mMsgId, request.mBody);
        wrap.rely = request.mRely;
        wrap.local = !request.url().isUniversal();
        return wrap.covertAidlDmtpMessage();
    }

    public static ChannelMessage convertHidlDtmpRequest(DmtpRequest request) {
        DmtpMessageWrap wrap = new DmtpMessageWrap(2, request.mMsgId, request.mBody);
        wrap.rely = request.mRely;
        wrap.local = !request.url().isUniversal();
        return wrap.covertHidlDmtpMessage();
    }

    public DmtpMessage covertAidlDmtpMessage() {
        DmtpMessage msg = new DmtpMessage();
        // The cast keeps only the low 8 bits of msgType; types 2 and 3 pass through unchanged.
        msg.msgType = (byte) msgType;
        msg.local = local;
        msg.msgId = msgId;
        msg.reply = serialNum;
        msg.reserve = rely ? 1 : 0;
        // The array is shared with the outgoing message, not copied.
        msg.data = data;
        return msg;
    }

    public ChannelMessage covertHidlDmtpMessage() {
        ChannelMessage msg = new ChannelMessage();
        msg.msgType = (byte) msgType;
        msg.local = local;
        msg.msgId = msgId;
        msg.reply = serialNum;
        msg.reserve = rely ? 1 : 0;
        // Each byte is appended to msg.data in order, boxed into the HIDL list.
        for (byte b : data) {
            msg.data.add(b);
        }
        return msg;
    }

    /**
     * Copies a boxed byte list into a new array in the same order; an empty list gives an array of
     * length 0.
     */
    static byte[] toBytes(ArrayList<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }

    @Override
    public String toString() {
        // Prints the data length rather than the bytes themselves.
        return "DmtpMessageWrap{msgType=" + msgType + ", msgId=" + msgId + ", serialNum=" + serialNum
                + ", rely=" + rely + ", local=" + local + ", len=" + data.length + "}";
    }
}

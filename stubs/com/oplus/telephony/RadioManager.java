/*
 * Stand-in for the phone maker's radio manager (com.oplus.telephony.RadioManager), a host of the
 * modem. It records each modem link-info request and answers it with the bytes a run or test set;
 * NR BLER requests are answered with the value a run or test set (1/10000 units).
 */
package com.oplus.telephony;

import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class RadioManager {
    private static RadioManager sInstance;
    /** Phone ids asked for modem link info, in order. */
    public static final List<Integer> linkInfoRequests = new ArrayList<>();
    /** The modem's answer: result 0 with these bytes. */
    public static byte[] modemLinkInfo = new byte[0];
    /** The modem's NR 5G BLER answer, in 1/10000 units, and the count of requests for it. */
    public static int nr5gBler = 0;
    public static int nr5gBlerRequests = 0;

    public static synchronized RadioManager getInstance() {
        if (sInstance == null) {
            sInstance = new RadioManager();
        }
        return sInstance;
    }

    public void getModemRadioLinkInfo(int phoneId, Message reply) {
        synchronized (linkInfoRequests) {
            linkInfoRequests.add(phoneId);
        }
        Bundle data = new Bundle();
        data.putInt("result", 0);
        data.putByteArray("keyByteArray", modemLinkInfo);
        reply.setData(data);
        reply.sendToTarget();
    }

    public void getNr5gBler(Message reply) {
        nr5gBlerRequests++;
        Bundle data = new Bundle();
        data.putInt("result", 0);
        data.putInt("keyInt", nr5gBler);
        reply.setData(data);
        reply.sendToTarget();
    }
}

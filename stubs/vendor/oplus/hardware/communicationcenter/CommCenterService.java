/*
 * Stand-in for the comm-center daemon behind IDmtpService/default, which on a phone carries DMTP
 * messages to the paired phone. Here two copies of the app on one machine are linked over a
 * loopback socket: the master copy listens on the port, the slave copy connects to it. Settings
 * (Java system properties, like the feature switches): nas.dmtp.role = master|slave,
 * nas.dmtp.port (default 47810), nas.dmtp.model (the peer model name this copy reports).
 * Messages on local sessions (local: urls) never leave the copy: they are recorded in localSent,
 * and inject() hands a message from a local party (e.g. a virtual-modem RIL) to a session.
 * The peer's open sessions are reported as remote topic-business ("topic:business" a line) on
 * link up, on each change and to a client opening a session; link down reports {94, 161}.
 * The P2P link (setP2p, asked for through OplusTelephonyManager.enableWifiP2PByVirtualcomm) is
 * shared by both copies and drops with the link.
 * Other calls return defaults and are recorded in calls.
 */
package vendor.oplus.hardware.communicationcenter;

import android.os.IBinder;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class CommCenterService extends IDmtpService.Stub {
    private static final String TAG = "CommCenterStandIn";
    private static final byte FRAME_TOPICS = 0;
    private static final byte FRAME_MESSAGE = 1;
    private static final byte FRAME_P2P = 2;
    /** The copy's own comm center, made by fromSettings; read by the virtual-comm stand-ins. */
    public static volatile CommCenterService sInstance;
    public static final String ROLE_PROPERTY = "nas.dmtp.role";

    public final boolean master;
    public final int port;
    public final String model;
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public final List<DmtpMessage> localSent = Collections.synchronizedList(new ArrayList<>());
    /** Told (with the link state) each time the link to the peer goes up or down. */
    public final List<Runnable> linkListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> mSessions = new LinkedHashMap<>();
    private final AtomicInteger mSerial = new AtomicInteger();
    private final List<DeathRecipient> mDeathRecipients = new CopyOnWriteArrayList<>();
    private volatile IDmtpClient mCallback;
    private volatile DataOutputStream mOut;
    private volatile boolean mLinked;
    private volatile String mPeerTopics = "";
    /** Whether the P2P link between the two copies is up; either copy raises or drops it. */
    public volatile boolean p2pUp;
    private volatile String mPeerModel = "";
    private volatile boolean mClosed;
    private ServerSocket mServer;
    private Socket mSocket;

    public CommCenterService(boolean master, int port, String model) {
        this.master = master;
        this.port = port;
        this.model = model;
    }

    /** The comm center the settings ask for, started, or null when no role is set. */
    public static synchronized CommCenterService fromSettings() {
        String role = System.getProperty(ROLE_PROPERTY, "");
        if (!role.equals("master") && !role.equals("slave")) {
            return null;
        }
        if (sInstance == null) {
            sInstance = new CommCenterService(role.equals("master"), Integer.getInteger("nas.dmtp.port", 47810),
                    System.getProperty("nas.dmtp.model", role)).start();
        }
        return sInstance;
    }

    public CommCenterService start() {
        Thread thread = new Thread(this::linkLoop, "CommCenterLink-" + (master ? "master" : "slave"));
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** Raises or drops the P2P link for both copies and tells each copy's link listeners. */
    public void setP2p(boolean up) {
        p2pUp = up;
        send(FRAME_P2P, null, null);
        linkListeners.forEach(Runnable::run);
    }

    public boolean isLinked() {
        return mLinked;
    }

    public String getPeerModel() {
        return mPeerModel;
    }

    private void linkLoop() {
        while (!mClosed) {
            try {
                Socket socket;
                if (master) {
                    if (mServer == null) {
                        mServer = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
                    }
                    socket = mServer.accept();
                } else {
                    socket = new Socket(InetAddress.getLoopbackAddress(), port);
                }
                serve(socket);
            } catch (IOException e) {
                Log.d(TAG, "link: " + e);
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        synchronized (this) {
            mSocket = socket;
            mOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }
        sendTopics();
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                byte kind = in.readByte();
                if (kind == FRAME_P2P) {
                    p2pUp = in.readBoolean();
                    linkListeners.forEach(Runnable::run);
                } else if (kind == FRAME_TOPICS) {
                    mPeerModel = in.readUTF();
                    mPeerTopics = in.readUTF();
                    if (!mLinked) {
                        mLinked = true;
                        Log.d(TAG, "link up with " + mPeerModel);
                        IDmtpClient cb = mCallback;
                        if (cb != null) {
                            cb.onChannelAvailableChanged(true);
                        }
                        linkListeners.forEach(Runnable::run);
                    }
                    IDmtpClient cb = mCallback;
                    if (cb != null) {
                        cb.onRemoteTopicBusinessChanged(mPeerTopics.getBytes(StandardCharsets.UTF_8));
                    }
                } else {
                    String key = in.readUTF();
                    DmtpMessage msg = new DmtpMessage();
                    msg.msgType = in.readByte();
                    msg.msgId = in.readInt();
                    msg.reply = in.readInt();
                    msg.reserve = in.readInt();
                    msg.data = new byte[in.readInt()];
                    in.readFully(msg.data);
                    deliver(key, msg);
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "link down: " + e);
        } finally {
            synchronized (this) {
                mOut = null;
                socket.close();
            }
            if (mLinked) {
                mLinked = false;
                mPeerTopics = "";
                p2pUp = false;
                IDmtpClient cb = mCallback;
                if (cb != null) {
                    cb.onRemoteTopicBusinessChanged(new byte[] {94, (byte) 161});
                    cb.onChannelAvailableChanged(false);
                }
                linkListeners.forEach(Runnable::run);
            }
        }
    }

    private void deliver(String key, DmtpMessage msg) {
        Integer sessionId;
        synchronized (mSessions) {
            sessionId = mSessions.get(key);
        }
        IDmtpClient cb = mCallback;
        if (sessionId == null || cb == null) {
            Log.d(TAG, "no session for " + key + ", dropped");
            return;
        }
        cb.receiveMessage(sessionId, msg);
    }

    private synchronized boolean send(byte kind, String key, DmtpMessage msg) {
        DataOutputStream out = mOut;
        if (out == null) {
            return false;
        }
        try {
            out.writeByte(kind);
            if (kind == FRAME_P2P) {
                out.writeBoolean(p2pUp);
            } else if (kind == FRAME_TOPICS) {
                out.writeUTF(model);
                out.writeUTF(key);
            } else {
                out.writeUTF(key);
                out.writeByte(msg.msgType);
                out.writeInt(msg.msgId);
                out.writeInt(msg.reply);
                out.writeInt(msg.reserve);
                out.writeInt(msg.data.length);
                out.write(msg.data);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void sendTopics() {
        String topics;
        synchronized (mSessions) {
            topics = String.join("\n", mSessions.keySet());
        }
        send(FRAME_TOPICS, topics, null);
    }

    private String keyOf(int sessionId) {
        synchronized (mSessions) {
            for (Map.Entry<String, Integer> entry : mSessions.entrySet()) {
                if (entry.getValue() == sessionId) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * A message from a local party to this copy's session of topic and business; a request gets a
     * new serial (returned), a response names the serial of the request it answers in msgId.
     */
    public int inject(String topic, String business, int msgType, int msgId, byte[] data) {
        DmtpMessage msg = new DmtpMessage();
        msg.msgType = (byte) msgType;
        msg.local = true;
        msg.msgId = msgId;
        msg.reply = msgType == 2 ? mSerial.incrementAndGet() : 0;
        msg.data = data;
        deliver(topic + ":" + business, msg);
        return msg.reply;
    }

    /** Breaks the link and tells death recipients that this service died. */
    public void die() {
        close();
        mDeathRecipients.forEach(DeathRecipient::binderDied);
    }

    public synchronized void close() {
        mClosed = true;
        try {
            if (mServer != null) {
                mServer.close();
            }
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "close: " + e);
        }
    }

    @Override
    public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
        mDeathRecipients.add(recipient);
    }

    @Override
    public int connect(String name, IDmtpClient callback) {
        calls.add("connect " + name);
        mCallback = callback;
        if (mLinked) {
            callback.onChannelAvailableChanged(true);
            callback.onRemoteTopicBusinessChanged(mPeerTopics.getBytes(StandardCharsets.UTF_8));
        }
        return 1;
    }

    @Override
    public int openSession(int clientId, int type, String topic, String business, boolean encrypted, int flag) {
        calls.add("openSession " + topic + ":" + business + " " + encrypted);
        Integer id;
        boolean added;
        synchronized (mSessions) {
            String key = topic + ":" + business;
            id = mSessions.get(key);
            added = id == null;
            if (added) {
                id = mSessions.size() + 1;
                mSessions.put(key, id);
            }
        }
        if (added) {
            sendTopics();
        }
        IDmtpClient cb = mCallback;
        if (mLinked && cb != null) {
            cb.onRemoteTopicBusinessChanged(mPeerTopics.getBytes(StandardCharsets.UTF_8));
        }
        return id;
    }

    @Override
    public int closeSession(int sessionId) {
        calls.add("closeSession " + sessionId);
        synchronized (mSessions) {
            mSessions.values().remove(sessionId);
        }
        sendTopics();
        return 0;
    }

    @Override
    public int sendMessage(int sessionId, DmtpMessage msg, int flag) {
        String key = keyOf(sessionId);
        if (key == null) {
            return 0;
        }
        int serial = mSerial.incrementAndGet();
        DmtpMessage out = new DmtpMessage();
        out.msgType = msg.msgType;
        out.local = msg.local;
        out.msgId = msg.msgId;
        out.reply = msg.msgType == 2 ? serial : msg.reply;
        out.reserve = msg.reserve;
        out.data = msg.data;
        if (msg.local) {
            localSent.add(out);
            return serial;
        }
        return send(FRAME_MESSAGE, key, out) ? serial : 0;
    }

    @Override
    public void createTopic(String topic, boolean persistent, String a, String b) {
        calls.add("createTopic " + topic);
    }

    @Override
    public void removeTopic(String topic, String a) {
        calls.add("removeTopic " + topic);
    }

    @Override
    public void enableChannel(int type, boolean enable) {
        calls.add("enableChannel " + type + " " + enable);
    }

    @Override
    public int registerAsChannel(int clientId) {
        calls.add("registerAsChannel " + clientId);
        return 0;
    }

    @Override
    public void receiveFromNetwork(int appId, byte[] bytes) {
        calls.add("receiveFromNetwork " + appId);
    }

    @Override
    public boolean[] getVirtualCommCapability() {
        calls.add("getVirtualCommCapability");
        return new boolean[0];
    }

    @Override
    public void notifyVirtualCommCapability(boolean[] capability) {
        calls.add("notifyVirtualCommCapability");
    }

    @Override
    public boolean isChannelAvailable() {
        return mLinked;
    }

    @Override
    public boolean isPowerSaveMode() {
        calls.add("isPowerSaveMode");
        return false;
    }

    @Override
    public void notifyPowerSaveMode(boolean enter, boolean flag) {
        calls.add("notifyPowerSaveMode " + enter);
    }

    @Override
    public void notifyFocusAudioDevice(int deviceType) {
        calls.add("notifyFocusAudioDevice " + deviceType);
    }
}

/*
 * Connects an app process to a communication-center daemon and exposes its session, topic, channel
 * and messaging calls. A single instance, built only when the virtual-modem feature is present,
 * looks up the AIDL service first and falls back to the HIDL service. It registers to obtain a
 * client id that gates most calls, and rebinds when the daemon dies. Requests, replies and daemon
 * events are funnelled through one handler thread, which owns the callback list and the session
 * cache. Pending replies wait in a map guarded by mLock until a matching response arrives or a
 * timeout fires.
 */
package com.oplus.dmtp.client;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IHwBinder;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.oplus.content.OplusFeatureConfigManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import fenronix.DmtpService;

import vendor.oplus.hardware.communicationcenter.IDmtpService;

public class DmtpClient {
    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = "DmtpClient";
    /**
     * First byte of the two-byte remote-topic payload that signals the peer comm center died; see
     * the MSG_REMOTE_TOPIC_BUSINESS_CHANGED case.
     */
    private static final int SPECIAL_MSG = 94;
    private static final int SPECIAL_MSG_LEN = 2;
    /**
     * Second byte of that marker; it is compared after a (byte) cast, so 161 wraps to -95.
     */
    private static final int PEER_COMMCENTER_DIED = 161;
    /**
     * Delay in milliseconds before rebinding after a death notice.
     */
    private static final int RETRY_SERVICE_DELAY = 500;
    /**
     * Delay in milliseconds between lookup attempts while neither service can be found.
     */
    private static final int REBIND_SERVICE_DELAY = 3000;
    /**
     * Milliseconds a request waits for its reply before its callback gets code 400 and "timeout".
     */
    private static final int RESPONSE_TIMEOUT = 15000;

    /**
     * Message codes handled by mHandler; the AIDL and HIDL stubs are constructed with that same
     * handler.
     */
    public static final int MSG_BIND_COMMCENTER = 2001;
    public static final int MSG_HANDLE_RESPONSE_TIMEOUT = 2002;
    public static final int MSG_ADD_DMTP_CALLBACK = 2003;
    public static final int MSG_REMOVE_DMTP_CALLBACK = 2004;
    public static final int MSG_SERVICE_DIED = 2005;
    public static final int MSG_CHANNEL_AVAILABLE = 2006;
    public static final int MSG_LOCAL_TOPIC_BUSINESS_CHANGED = 2007;
    public static final int MSG_TRANSPORT_STATS = 2008;
    public static final int MSG_SCREEN_STATE = 2009;
    public static final int MSG_RECEIVE_MESSAGE = 2010;
    public static final int MSG_SEND_REQUEST = 2011;
    public static final int MSG_CAPABILITY_CHANGED = 2012;
    public static final int MSG_REMOTE_TOPIC_BUSINESS_CHANGED = 2013;
    /**
     * Read once in the constructor; when false, no handler thread exists and almost every public
     * method returns at once.
     */
    private final boolean mVirtualcommSupport;
    /**
     * Listeners for daemon events, changed and iterated only on the handler thread, so add and
     * remove go through it. An ArrayList keeps duplicates, so a callback added twice is notified
     * twice.
     */
    private final List<DmtpClientCallback> mCallbacks = new ArrayList<>();
    private static DmtpClient sDefault;

    /**
     * Set and read directly from any thread, and not part of mCallbacks; removeCallback also
     * clears it when the same object is removed.
     */
    private DmtpClientCallback mChannelCallback;

    private Handler mHandler;

    private HandlerThread mHandlerThread;

    /**
     * Session cache keyed by topic concatenated with business, holding ids the daemon returned;
     * used by newSession and emptied when the service dies.
     */
    private final Map<String, DmtpSessionInfo> mSessions = new HashMap<>();

    private final Object mLock = new Object();
    /**
     * Reply callbacks keyed by the message id the daemon returned for the request; every access
     * holds mLock.
     */
    private final Map<Integer, DmtpResponseCallback> mResponseCallback = new HashMap<>();
    /**
     * Both death recipients remove any queued MSG_SERVICE_DIED before posting one, so repeated
     * notices collapse into a single reset on the handler thread.
     */
    private final IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            mHandler.removeMessages(MSG_SERVICE_DIED);
            mHandler.obtainMessage(MSG_SERVICE_DIED).sendToTarget();
        }
    };

    private DmtpClientAidlStub mAidlStub;

    private IDmtpService mAidlCommCenterService = null;

    private final IHwBinder.DeathRecipient mHidlDeathRecipient = new IHwBinder.DeathRecipient() {
        @Override
        public void serviceDied(long val) {
            mHandler.removeMessages(MSG_SERVICE_DIED);
            mHandler.obtainMessage(MSG_SERVICE_DIED).sendToTarget();
        }
    };

    private DmtpClientHidlStub mHidlStub;
    private DmtpService mHidlCommCenterService = null;
    /**
     * -1 means not registered; values above zero come from connect or registerCallback and are
     * what isServiceAvailable checks.
     */
    private int mClientId = -1;
    /**
     * Last state passed to onServiceStateChanged; it keeps repeated notices with the same value
     * from reconnecting.
     */
    private boolean mServiceAvailable = false;

    /**
     * Private constructor reached only through getDefault. When the feature is present it starts
     * the handler thread and tries one synchronous bind on the caller's thread.
     */
    private DmtpClient() {
        mVirtualcommSupport = OplusFeatureConfigManager.getInstance()
                .hasFeature("oplus.software.radio.virtualmodem_support");
        Log.d(TAG, "mVirtualcommSupport:" + mVirtualcommSupport);
        if (!mVirtualcommSupport) {
            return;
        }
        // Thread name has the form "DmtpClient-" plus the process id, for example
        // "DmtpClient-1234".
        String threadName =
                new StringBuilder().append("DmtpClient-").append(Process.myPid()).toString();
        mHandlerThread = new HandlerThread(threadName);
        mHandlerThread.start();
        mHandler =
                new Handler(mHandlerThread.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        Log.d(TAG, "HandleMessage:" + msg.what);
                        switch (msg.what) {
                            // Delayed rebind attempt queued either after a failed lookup or after
                            // a death notice.
                            case MSG_BIND_COMMCENTER:
                                bindCommCenterDaemon();
                                return;
                            case MSG_ADD_DMTP_CALLBACK:
                                // Calling addCallback here, on the handler thread, takes its
                                // direct-add branch, because the thread id now matches.
                                if (msg.obj instanceof DmtpClientCallback) {
                                    addCallback((DmtpClientCallback) msg.obj);
                                    return;
                                }
                                return;
                            case MSG_REMOVE_DMTP_CALLBACK:
                                if (msg.obj instanceof DmtpClientCallback) {
                                    removeCallback((DmtpClientCallback) msg.obj);
                                    return;
                                }
                                return;
                            // Tears down all per-connection state before rebinding: old session
                            // ids and the client id do not survive a daemon restart.
                            case MSG_SERVICE_DIED:
                                mAidlCommCenterService = null;
                                mHidlCommCenterService = null;
                                mClientId = -1;
                                mSessions.clear();
                                // With both services already null, this skips reconnecting; if the
                                // state was available it only resets the client id and tells
                                // listeners false.
                                onServiceStateChanged(false);

                                mHandler.sendEmptyMessageDelayed(
                                        MSG_BIND_COMMCENTER, RETRY_SERVICE_DELAY);
                                return;
                            case MSG_CHANNEL_AVAILABLE:
                                for (DmtpClientCallback callback : mCallbacks) {
                                    // arg1 carries the boolean: 1 means available, any other value
                                    // means not.
                                    callback.onChannelAvailable(msg.arg1 == 1);
                                }
                                return;
                            case MSG_CAPABILITY_CHANGED:
                                if (msg.obj instanceof boolean[]) {
                                    for (DmtpClientCallback callback : mCallbacks) {
                                        callback.onVirtualCommCapabilityChanged(
                                                (boolean[]) msg.obj);
                                    }
                                    return;
                                }
                                return;
                            case MSG_LOCAL_TOPIC_BUSINESS_CHANGED:
                                if (msg.obj instanceof byte[]) {
                                    for (DmtpClientCallback callback : mCallbacks) {
                                        callback.onLocalTopicBusinessChanged((byte[]) msg.obj);
                                    }
                                    return;
                                }
                                return;
                            case MSG_REMOTE_TOPIC_BUSINESS_CHANGED:
                                if (msg.obj instanceof byte[]) {
                                    byte[] data = (byte[]) msg.obj;
                                    // Any payload whose length is not two is forwarded as a normal
                                    // business change. A two-byte payload is forwarded nowhere
                                    // unless it is the peer-died marker; for example {94,
                                    // (byte)161} triggers onPeerCommCenterServiceDied.
                                    if (data.length != SPECIAL_MSG_LEN) {
                                        for (DmtpClientCallback callback : mCallbacks) {
                                            callback.onRemoteTopicBusinessChanged(data);
                                        }
                                        return;
                                    }
                                    // two-byte marker announcing that the peer comm center died
                                    if (data[0] == SPECIAL_MSG
                                            && data[1] == (byte) PEER_COMMCENTER_DIED) {
                                        for (DmtpClientCallback callback : mCallbacks) {
                                            callback.onPeerCommCenterServiceDied();
                                        }
                                        return;
                                    }
                                    return;
                                }
                                return;
                            case MSG_TRANSPORT_STATS:
                                if (msg.obj instanceof DmtpTransportStatsWrap) {
                                    for (DmtpClientCallback callback : mCallbacks) {
                                        callback.onTransporStatsChanged(
                                                (DmtpTransportStatsWrap) msg.obj);
                                    }
                                    return;
                                }
                                return;
                            case MSG_SCREEN_STATE:
                                for (DmtpClientCallback callback : mCallbacks) {
                                    // The screen-state message is delivered to listeners as a
                                    // power-save-mode change, again with arg1 == 1 meaning true.
                                    callback.onPowerSaveModeChanged(msg.arg1 == 1);
                                }
                                return;
                            case MSG_RECEIVE_MESSAGE:
                                if (msg.obj instanceof DmtpMessageWrap) {
                                    // arg1 is the session id the message arrived on.
                                    handleReceiveMessage(msg.arg1, (DmtpMessageWrap) msg.obj);
                                    return;
                                }
                                return;
                            case MSG_SEND_REQUEST:
                                if (msg.obj instanceof DmtpRequestSendParam) {
                                    // arg1 is the session id, with 0 meaning resolve one from the
                                    // request URL, and arg2 is the send flag.
                                    handleSendRequest(msg.arg1, msg.arg2,
                                            (DmtpRequestSendParam) msg.obj);
                                    return;
                                }
                                return;
                            case MSG_HANDLE_RESPONSE_TIMEOUT:
                                // arg1 is the message id whose timeout was scheduled in
                                // handleSendRequest.
                                handleRequestTimeout(msg.arg1);
                                return;
                            default:
                                return;
                        }
                    }
                };
        // The first bind runs on the constructing thread, so getDefault blocks on the service
        // lookup the first time.
        bindCommCenterDaemon();
    }

    /**
     * Looks up the daemon, preferring AIDL and otherwise HIDL, links a death recipient and
     * registers through onServiceStateChanged. If neither is found, it schedules itself again
     * after REBIND_SERVICE_DELAY, repeating until one appears.
     */
    private void bindCommCenterDaemon() {
        if (!mVirtualcommSupport) {
            return;
        }

        try {
            // The AIDL instance name is the interface descriptor followed by "/default".
            mAidlCommCenterService =
                IDmtpService.Stub.asInterface(
                                ServiceManager.getService(
                                        IDmtpService.DESCRIPTOR
                                                + "/default"));
            Log.d(TAG, "bindCommCenterDaemon." + mAidlCommCenterService);
            if (mAidlCommCenterService != null) {
                mAidlCommCenterService.asBinder().linkToDeath(mDeathRecipient, 0);
                onServiceStateChanged(true);
            } else {
                // HIDL fallback, tried only when no AIDL service was returned.
                mHidlCommCenterService = DmtpService.getService();
                Log.d(TAG, "mHidlCommCenterService00:" + mHidlCommCenterService);
                if (mHidlCommCenterService != null) {
                    mHidlCommCenterService.bindDeathRecipient(mHidlDeathRecipient);
                    onServiceStateChanged(true);
                }
            }
        } catch (RemoteException | NoSuchElementException e) {
            // Lookup failures are logged and fall through to the retry check below.
            Log.d(TAG, "bindCommCenterDaemon e" + e);
        }
        Log.d(TAG, "bindCommCenterDaemon done." + mHidlCommCenterService);
        if (mAidlCommCenterService == null && mHidlCommCenterService == null) {
            // Removing pending bind messages first keeps only one retry queued at a time.
            mHandler.removeMessages(MSG_BIND_COMMCENTER);
            mHandler.sendEmptyMessageDelayed(MSG_BIND_COMMCENTER, REBIND_SERVICE_DELAY);
        }
    }

    /**
     * Lazily builds the single instance; synchronized so concurrent first calls cannot create two.
     */
    public static synchronized DmtpClient getDefault() {
        if (sDefault == null) {
            sDefault = new DmtpClient();
        }
        return sDefault;
    }

    /**
     * Runs on the handler thread. Type 2 is an inbound message routed to a listener; type 3 is a
     * reply to one of this client's requests; other types are ignored.
     */
    private void handleReceiveMessage(int sessionId, DmtpMessageWrap message) {
        if (!mVirtualcommSupport) {
            return;
        }
        if (message == null) {
            return;
        }
        if (message.msgType == 2) {
            // Only the first listener whose mCallbackType is 2 and whose session id matches gets
            // the message; later matches are skipped.
            for (DmtpClientCallback callback : mCallbacks) {
                if (callback.mCallbackType == 2
                        && sessionId == callback.getSessionId()) {
                    callback.onMessage(sessionId, message);
                    return;
                }
            }
            return;
        }
        if (message.msgType == 3) {
            synchronized (mLock) {
                // Looks up the reply's msgId among pending callbacks. A reply whose entry has
                // already timed out finds nothing and is dropped.
                Iterator<Integer> it = mResponseCallback.keySet().iterator();
                while (it.hasNext()) {
                    Integer key = it.next();
                    if (key.intValue() == message.msgId) {
                        // Code 0 with the reply payload marks success; removing the entry keeps
                        // the later timeout message from firing it a second time.
                        mResponseCallback.get(key).onResponse(0, message.data);
                        it.remove();
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Runs RESPONSE_TIMEOUT after a request was sent. It fails the named msgId if still pending,
     * and also sweeps any other entry whose age, elapsedRealtime minus createTime(), is at least
     * 15000 ms.
     */
    private void handleRequestTimeout(int msgId) {
        if (!mVirtualcommSupport) {
            return;
        }
        long curTime = SystemClock.elapsedRealtime();
        synchronized (mLock) {
            // removeIf on the key view removes entries from the map itself; each removed callback
            // is first given code 400 with "timeout".
            mResponseCallback.keySet().removeIf((m) -> {
                if (m == msgId) {
                    Log.d(TAG, "handleRequestTimeout msgId:" + msgId);
                    mResponseCallback.get(m).onResponse(400, "timeout".getBytes(StandardCharsets.UTF_8));
                    return true;
                } else if (curTime - mResponseCallback.get(m).createTime() >= RESPONSE_TIMEOUT) {
                    Log.d(TAG, "handleRequestTimeout:" + msgId);
                    mResponseCallback.get(m).onResponse(400, "timeout".getBytes(StandardCharsets.UTF_8));
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Runs on the handler thread for both excute and sendRequestBySession. It resolves a session,
     * sends through whichever service is bound, and registers the reply callback with a timeout
     * when the daemon returns a message id.
     */
    private void handleSendRequest(int sessionId, int flag, DmtpRequestSendParam param) {
        int msgId;
        if (!mVirtualcommSupport) {
            return;
        }
        if (param == null) {
            return;
        }
        // excute posts session id 0, so a session is opened or reused from the cache for the
        // request's topic and business.
        if (sessionId <= 0) {
            sessionId = newSession(param.mRequest, param.mResponse);
        }
        // newSession has already reported URL and availability errors to the callback. When
        // openSession yields 0, the request is dropped here without a callback.
        if (sessionId <= 0) {
            return;
        }

        if (mAidlCommCenterService != null) {
            // msgId stays 0 when the client is not registered or the remote call throws, which
            // leads to the "serialNum err" reply below.
            msgId = 0;
            if (mAidlCommCenterService != null && mClientId > 0) {
                try {
                    msgId =
                        mAidlCommCenterService.sendMessage(
                                    sessionId,
                                    DmtpMessageWrap.convertAidlDtmpRequest(param.mRequest),
                                    flag);
                } catch (RemoteException e) {
                }
            }
        } else if (mHidlCommCenterService != null
                && mHidlCommCenterService != null
                && mClientId > 0) {
            msgId = 0;
            try {
                msgId =
                    mHidlCommCenterService.sendChannelMessage(
                                sessionId,
                                DmtpMessageWrap.convertHidlDtmpRequest(param.mRequest),
                                flag);
            } catch (RemoteException e2) {
            }
        } else {
            msgId = 0;
        }
        // A null response callback makes this fire-and-forget: nothing is registered and no
        // timeout is scheduled.
        if (param.mResponse != null) {
            if (msgId > 0) {
                synchronized (mLock) {
                    mResponseCallback.put(msgId, param.mResponse);
                }
                // The timeout message carries msgId in arg1, so handleRequestTimeout can target
                // this entry.
                Message message = mHandler.obtainMessage(MSG_HANDLE_RESPONSE_TIMEOUT);
                message.arg1 = msgId;
                mHandler.sendMessageDelayed(message, RESPONSE_TIMEOUT);
                return;
            }
            // Code -5 tells the caller the daemon returned no usable message id.
            param.mResponse.onResponse(-5,
                    "serialNum err".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Equal when both are non-null, the same size, and set1 contains all of set2. For example,
     * {a,b} and {b,a} gives true; {a} and {a,b} fails on size; any null argument gives false.
     */
    public static boolean isSetEqual(Set set1, Set set2) {
        if (set1 == null || set2 == null) {
            return false;
        }
        if (set1.size() != set2.size()) {
            return false;
        }
        return set1.containsAll(set2);
    }

    /**
     * Returns a cached session id for the request's topic and business, or opens a type-1 session.
     * Returns -1 after calling back with 100 for an empty topic or business, or -1 for no client
     * id.
     */
    private int newSession(DmtpRequest request, DmtpResponseCallback callback) {
        if (!mVirtualcommSupport) {
            return -1;
        }
        String topic = request.url().getTopic();
        String business = request.url().getBusiness();
        if (TextUtils.isEmpty(topic) || TextUtils.isEmpty(business)) {
            Log.d(TAG, "excute : Url is Wrong");
            if (callback != null) {
                callback.onResponse(100,
                        "Url is Wrong".getBytes(StandardCharsets.UTF_8));
            }
            return -1;
        }
        if (!isServiceAvailable()) {
            Log.d(TAG, "excute : Service unavailable");
            if (callback != null) {
                callback.onResponse(-1,
                        "Service unavailable".getBytes(StandardCharsets.UTF_8));
            }
            return -1;
        }
        // Cache key is the plain concatenation, for example topic "t" and business "b" give "tb".
        String key = topic + business;
        int sessionId = -1;
        if (!mSessions.containsKey(key)) {
            // Encryption is requested for every URL that is not universal.
            sessionId = openSession(1, topic, business, !request.url().isUniversal());
            Log.d(TAG, "newSession sessionId :" + sessionId);
            // Only positive ids are cached, so a failed open is retried on the next request.
            if (sessionId > 0) {
                mSessions.put(key, new DmtpSessionInfo(sessionId, SystemClock.elapsedRealtime()));
            }
        } else {
            DmtpSessionInfo session = mSessions.get(key);
            sessionId = session.mSessionId;
            // A cache hit refreshes mLastUseTime and reuses the id without contacting the daemon.
            session.mLastUseTime = SystemClock.elapsedRealtime();
        }
        return sessionId;
    }

    /**
     * Acts only when availability actually changes. Going available registers with the bound
     * service, using the process name and a stub tied to mHandler, to obtain mClientId. Listeners
     * are then told whether a client id above zero was obtained.
     */
    private void onServiceStateChanged(boolean available) {
        if (!mVirtualcommSupport) {
            return;
        }
        Log.d(TAG, "onServiceStateChanged:" + available);
        if (mServiceAvailable != available) {
            mServiceAvailable = available;
            // Cleared before reconnecting, so a failed or skipped registration leaves the client
            // unregistered.
            mClientId = -1;
            if (mAidlCommCenterService != null) {
                if (available && mAidlCommCenterService != null) {
                    // Stubs are created once and reused across reconnects.
                    if (mAidlStub == null) {
                        mAidlStub = new DmtpClientAidlStub(mHandler, this);
                    }
                    try {
                        mClientId =
                            mAidlCommCenterService.connect(
                                        Process.myProcessName(), mAidlStub);
                    } catch (RemoteException e) {
                    }
                }
            } else if (mHidlCommCenterService != null) {
                try {
                    if (mHidlStub == null) {
                        mHidlStub = new DmtpClientHidlStub(mHandler, this);
                    }
                    mClientId =
                        mHidlCommCenterService.registerCallback(
                                    Process.myProcessName(), mHidlStub);
                    Log.d(TAG, "onServiceStateChanged1:" + mClientId);
                } catch (RemoteException e2) {
                }
            }
            for (DmtpClientCallback callback : mCallbacks) {
                // Listeners see the registration result, not the raw flag, so an available service
                // whose connect failed is reported as false.
                callback.onServiceAvailableChanged(mClientId > 0);
            }
        }
    }

    /**
     * Adds directly when called on the handler thread; otherwise it posts MSG_ADD_DMTP_CALLBACK,
     * so the add happens later and asynchronously.
     */
    public void addCallback(DmtpClientCallback callback) {
        if (!mVirtualcommSupport) {
            return;
        }
        if (Process.myTid() == mHandlerThread.getThreadId()) {
            mCallbacks.add(callback);
        } else {
            mHandler.obtainMessage(MSG_ADD_DMTP_CALLBACK, callback).sendToTarget();
        }
    }

    /**
     * Returns the daemon's result, or 0 when unsupported, unregistered, or the call throws.
     */
    public int closeSession(int sessionId) {
        if (!mVirtualcommSupport) {
            return 0;
        }
        Log.d(TAG, "closeSession: " + sessionId);
        // The fields are read once into locals so the null check and the call use the same
        // reference even if the handler thread clears the fields meanwhile.
        IDmtpService aidlService = mAidlCommCenterService;
        DmtpService hidlService = mHidlCommCenterService;
        if (aidlService != null) {
            int result = 0;
            if (mClientId <= 0) {
                return 0;
            }
            try {
                result =
                    aidlService.closeSession(sessionId);
            } catch (RemoteException e) {
            }
            return result;
        } else if (hidlService != null && mClientId > 0) {
            int result = 0;
            try {
                result = hidlService.closeSession(sessionId);
            } catch (RemoteException e2) {
            }
            return result;
        } else {
            return 0;
        }
    }

    /**
     * Sends the AIDL createTopic call with two fixed literal strings, or the HIDL connectChannel
     * call. Unlike most calls here, it does not require a client id.
     */
    public void createTopic(String topic, boolean persistent) {
        if (!mVirtualcommSupport) {
            return;
        }
        if (mAidlCommCenterService != null) {
            try {
                mAidlCommCenterService.createTopic(
                            topic, persistent, "123", "321");
            } catch (RemoteException e) {
            }
        } else if (mHidlCommCenterService != null) {
            try {
                mHidlCommCenterService.connectChannel(topic, persistent);
            } catch (RemoteException e2) {
            }
        }
    }

    /**
     * Forwards the channel type and enable flag to the bound service when this client is
     * registered; otherwise it does nothing.
     */
    public void enableChannel(int type, boolean enable) {
        if (!mVirtualcommSupport) {
            return;
        }
        Log.d(TAG, "enableChannel:" + mClientId + ";available:" + enable);
        if (mAidlCommCenterService != null) {
            if (mClientId <= 0) {
                return;
            }
            try {
                mAidlCommCenterService.enableChannel(type, enable);
            } catch (RemoteException e) {
            }
        } else if (mHidlCommCenterService != null && mClientId > 0) {
            try {
                mHidlCommCenterService.enableChannel(type, enable);
            } catch (RemoteException e2) {
            }
        }
    }

    /**
     * Fire-and-forget form: with a null callback, no reply is tracked.
     */
    public void excute(DmtpRequest request, int flag) {
        if (!mVirtualcommSupport) {
            return;
        }
        excute(request, null, flag);
    }

    /**
     * Returns null when unsupported, unregistered, or the call throws. The HIDL path unboxes its
     * list into a new boolean[] of the same length.
     */
    public boolean[] getVirtualCommCapability() {
        if (!mVirtualcommSupport) {
            return null;
        }
        if (mAidlCommCenterService != null) {
            if (mClientId <= 0) {
                return null;
            }
            try {
                return mAidlCommCenterService.getVirtualCommCapability();
            } catch (RemoteException e) {
                return null;
            }
        } else if (mHidlCommCenterService != null && mClientId > 0) {
            try {
                ArrayList<Boolean> booleanList = mHidlCommCenterService
                        .getVirtualCommCapability();
                boolean[] bList = new boolean[booleanList.size()];
                for (int i = 0; i < booleanList.size(); i++) {
                    bList[i] = booleanList.get(i);
                }
                return bList;
            } catch (RemoteException e2) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Reports false when unsupported, unregistered, or the remote call throws.
     */
    public boolean isChannelAvailable() {
        if (!mVirtualcommSupport) {
            return false;
        }
        if (mAidlCommCenterService != null) {
            if (mClientId <= 0) {
                return false;
            }
            try {
                return mAidlCommCenterService.isChannelAvailable();
            } catch (RemoteException e) {
                return false;
            }
        } else if (mHidlCommCenterService != null && mClientId > 0) {
            try {
                return mHidlCommCenterService.isChannelAvailable();
            } catch (RemoteException e2) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same gating as isChannelAvailable; false also covers every failure path.
     */
    public boolean isPowerSaveMode() {
        if (!mVirtualcommSupport) {
            return false;
        }
        if (mAidlCommCenterService != null) {
            if (mClientId <= 0) {
                return false;
            }
            try {
                return mAidlCommCenterService.isPowerSaveMode();
            } catch (RemoteException e) {
                return false;
            }
        } else if (mHidlCommCenterService != null && mClientId > 0) {
            try {
                return mHidlCommCenterService.isPowerSaveMode();
            } catch (RemoteException e2) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Forwards the device type only when registered; failures are silent.
     */
    public void notifyFocusAudioDevice(int deviceType) {
        if (!mVirtualcommSupport) {
            return;
        }
        if (mAidlCommCenterService != null) {
            if (mClientId <= 0) {
                return;
            }
            try {
                mAidlCommCenterService.notifyFocusAudioDevice(deviceType);
            } catch (RemoteException e) {
            }
        } else if (mHidlCommCenterService != null && mClientId > 0) {
            try {
                mHidlCommCenterService.notifyFocusAudioDevice(deviceType);
            } catch (RemoteException e2) {
            }
        }
    }

    /**
     * AIDL passes the flag with a fixed second argument of true; HIDL maps it to reset(enter).
     */
    public void notifyPowerSaveMode(boolean enter) {
        if (!mVirtualcommSupport) {
            return;
        }
        if (mAidlCommCenterService != null) {
            if (mClientId <= 0) {
                return;
            }
            try {
                mAidlCommCenterService.notifyPowerSaveMode(enter, true);
            } catch (RemoteException e) {
            }
        } else if (mHidlCommCenterService != null && mClientId > 0) {
            try {
                mHidlCommCenterService.reset(enter);
            } catch (RemoteException e2) {
            }
        }
    }

    /**
     * The HIDL path boxes the array into an ArrayList<Boolean> in the same order.
     */
    public void notifyVirtualCommCapability(boolean[] capability) {
        if (!mVirtualcommSupport) {
            return;
        }
        if (mAidlCommCenterService != null) {
            if (mClientId <= 0) {
                return;
            }
            try {
                mAidlCommCenterService.notifyVirtualCommCapability(capability);
            } catch (RemoteException e) {
            }
        } else if (mHidlCommCenterService != null && mClientId > 0) {
            try {
                ArrayList<Boolean> caps = new ArrayList<>();
                for (boolean cap : capability) {
                    caps.add(cap);
                }
                mHidlCommCenterService.setVirtualCommCapability(caps);
            } catch (RemoteException e2) {
            }
        }
    }

    /**
     * Returns the daemon's session id, or 0 for an empty topic or business, no bound service, no
     * client id, or a remote failure. The AIDL call adds a trailing 0 argument.
     */
    public int openSession(int sessionTye, String dstTopic, String business, boolean encrypted) {
        if (!mVirtualcommSupport) {
            return 0;
        }
        if (TextUtils.isEmpty(dstTopic) || TextUtils.isEmpty(business)) {
            Log.d(TAG, "openSession: error param");
            return 0;
        }
        int sessionId = 0;
        if (mAidlCommCenterService != null) {
            if (mClientId <= 0) {
                return 0;
            }
            try {
                sessionId =
                    mAidlCommCenterService.openSession(
                                    mClientId, sessionTye, dstTopic, business, encrypted, 0);
            } catch (RemoteException e) {
            }
            return sessionId;
        } else if (mHidlCommCenterService == null) {
            return 0;
        } else {
            if (mClientId <= 0) {
                return 0;
            }
            try {
                sessionId =
                    mHidlCommCenterService.openSession(
                                    mClientId, sessionTye, dstTopic, business, encrypted);
            } catch (RemoteException e2) {
            }
            return sessionId;
        }
    }

    /**
     * Always uses app id 1 and does not require a client id. The HIDL path boxes each byte into an
     * ArrayList<Byte>.
     */
    public void receiveData(byte[] bytes) {
        if (!mVirtualcommSupport) {
            return;
        }
        if (mAidlCommCenterService != null) {
            try {
                mAidlCommCenterService.receiveFromNetwork(1, bytes);
            } catch (RemoteException e) {
            }
        } else if (mHidlCommCenterService != null) {
            ArrayList<Byte> chars = new ArrayList<>();
            for (byte b : bytes) {
                chars.add(b);
            }
            try {
                mHidlCommCenterService.sendData(1, chars);
            } catch (RemoteException e2) {
            }
        }
    }

    /**
     * Unlike receiveData, this requires both a registered client and an appId above zero.
     */
    public void receiveFromNetwork(int appId, byte[] bytes) {
        if (!mVirtualcommSupport) {
            return;
        }
        if (mAidlCommCenterService != null) {
            if (mClientId <= 0 || appId <= 0) {
                return;
            }
            try {
                mAidlCommCenterService.receiveFromNetwork(appId, bytes);
            } catch (RemoteException e) {
            }
        } else if (mHidlCommCenterService != null && mClientId > 0 && appId > 0) {
            try {
                ArrayList<Byte> chars = new ArrayList<>();
                for (byte b : bytes) {
                    chars.add(b);
                }
                mHidlCommCenterService.sendData(appId, chars);
            } catch (RemoteException e2) {
            }
        }
    }

    /**
     * Registers this client, by its id, as a channel with whichever service is bound; it does
     * nothing when unregistered.
     */
    public void registerChannel() {
        if (!mVirtualcommSupport) {
            return;
        }
        if (mAidlCommCenterService != null) {
            if (mClientId <= 0) {
                return;
            }
            try {
                mAidlCommCenterService.registerAsChannel(mClientId);
            } catch (RemoteException e) {
            }
        } else if (mHidlCommCenterService == null) {
        } else {
            if (mClientId <= 0) {
                return;
            }
            try {
                mHidlCommCenterService.registerAsChannel(mClientId);
            } catch (RemoteException e2) {
            }
        }
    }

    /**
     * Same thread rule as addCallback; clearing mChannelCallback happens only on the direct
     * branch, after any posted message is handled.
     */
    public void removeCallback(DmtpClientCallback callback) {
        if (!mVirtualcommSupport) {
            return;
        }
        if (Process.myTid() == mHandlerThread.getThreadId()) {
            if (mChannelCallback == callback) {
                mChannelCallback = null;
            }
            mCallbacks.remove(callback);
        } else {
            mHandler.obtainMessage(MSG_REMOVE_DMTP_CALLBACK, callback).sendToTarget();
        }
    }

    /**
     * AIDL removeTopic is called with a fixed literal second argument; HIDL maps the call to
     * queryStatus(topic).
     */
    public void removeTopic(String topic) {
        if (!mVirtualcommSupport) {
            return;
        }
        if (mAidlCommCenterService != null) {
            try {
                mAidlCommCenterService.removeTopic(topic, "123");
            } catch (RemoteException e) {
            }
        } else if (mHidlCommCenterService != null) {
            try {
                mHidlCommCenterService.queryStatus(topic);
            } catch (RemoteException e2) {
            }
        }
    }

    /**
     * Sends a reply message on a session and returns the daemon's serial number, or -1 when
     * unregistered or sessionId is negative, or 0 on other failures. It does not check the feature
     * flag, and it reads response.msgId first, so response must be non-null.
     */
    public int response(int sessionId, DmtpMessageWrap response, int flag) {
        int serialNum = 0;
        Log.d(TAG, "response : " + response.msgId);
        if (!isServiceAvailable()) {
            Log.d(TAG, "excute : Service unavailable");
            return -1;
        }
        if (sessionId < 0) {
            Log.d(TAG, "excute : Service unavailable");
            return -1;
        }
        if (mAidlCommCenterService != null) {
            if (mAidlCommCenterService != null && mClientId > 0) {
                try {
                    serialNum =
                        mAidlCommCenterService.sendMessage(
                                        sessionId, response.covertAidlDmtpMessage(), flag);
                } catch (RemoteException e) {
                }
            }
        } else if (mHidlCommCenterService != null
                && mHidlCommCenterService != null
                && mClientId > 0) {
            try {
                serialNum =
                    mHidlCommCenterService.sendChannelMessage(
                                    sessionId, response.covertHidlDmtpMessage(), flag);
            } catch (RemoteException e2) {
            }
        }
        return serialNum;
    }

    /**
     * A session id above zero is queued for the handler thread. Otherwise, a non-null callback is
     * answered synchronously on the caller's thread with 200 and "Session unavailable".
     */
    public void sendRequestBySession(
            int sessionId, DmtpRequest req, DmtpResponseCallback response, int flag) {
        if (!mVirtualcommSupport) {
            return;
        }
        if (sessionId > 0) {
            mHandler.obtainMessage(
                        MSG_SEND_REQUEST, sessionId, flag, new DmtpRequestSendParam(req, response))
                    .sendToTarget();
        } else if (response != null) {
            response.onResponse(200,
                    "Session unavailable".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Stored without going through the handler thread.
     */
    public void setChannelCallback(DmtpClientCallback callback) {
        if (!mVirtualcommSupport) {
            return;
        }
        mChannelCallback = callback;
    }

    /**
     * Queues the request with session id 0, so handleSendRequest resolves the session from the
     * request URL on the handler thread.
     */
    public void excute(DmtpRequest req, DmtpResponseCallback response, int flag) {
        if (!mVirtualcommSupport) {
            return;
        }
        mHandler.obtainMessage(
                    MSG_SEND_REQUEST, 0, flag, new DmtpRequestSendParam(req, response))
                .sendToTarget();
    }

    public IDmtpService getAidlCommCenterService() {
        return mAidlCommCenterService;
    }

    public DmtpClientCallback getChannelCallback() {
        return mChannelCallback;
    }

    public int getClientId() {
        return mClientId;
    }

    public DmtpService getHidlCommCenterService() {
        return mHidlCommCenterService;
    }

    /**
     * Availability means a positive client id, not mServiceAvailable, so a bound but unregistered
     * service counts as unavailable.
     */
    public boolean isServiceAvailable() {
        return mClientId > 0;
    }

    /**
     * Bundles a request and its optional reply callback into one object so both travel together in
     * Message.obj.
     */
    public static class DmtpRequestSendParam {
        public final DmtpRequest mRequest;
        public final DmtpResponseCallback mResponse;

        public DmtpRequestSendParam(DmtpRequest request, DmtpResponseCallback response) {
            mRequest = request;
            mResponse = response;
        }
    }

    /**
     * Cache entry for mSessions: the daemon's session id and the elapsedRealtime of its last use.
     */
    public static class DmtpSessionInfo {
        public long mLastUseTime;
        public final int mSessionId;

        public DmtpSessionInfo(int sessionId, long useTime) {
            mSessionId = sessionId;
            mLastUseTime = useTime;
        }
    }

    /**
     * Collects the non-empty business names of a topic into a set.
     */
    public static class TopicBusinessInfo {
        public final Set<String> mBusiness = new HashSet<>();

        public void addBusiness(String business) {
            // Null and empty names are skipped, so they never count toward set equality.
            if (!TextUtils.isEmpty(business)) {
                mBusiness.add(business);
            }
        }

        /**
         * Returns the live backing set, not a copy.
         */
        public Set<String> getBusiness() {
            return mBusiness;
        }

        /**
         * Null input gives false; otherwise the two sets must hold the same names, in any order.
         */
        public boolean isBusinessEqual(TopicBusinessInfo businessInfo) {
            if (businessInfo == null) {
                return false;
            }
            return isSetEqual(mBusiness, businessInfo.mBusiness);
        }
    }
}

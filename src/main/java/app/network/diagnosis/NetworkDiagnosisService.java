/*
 * Runs network diagnoses on request from remote callers and reports the results. init reads a
 * feature flag. Only when the flag is set does it build the handler, cache and recorder and
 * register a date-change receiver that runs on the handler's looper. startDiagnosis stores the
 * Network and the caller's callback under its netId, links the callback's binder to a death
 * recipient, and schedules a DataInitTask only for the first request of that netId. Message 100
 * ends a diagnosis through onDiagnosisFinished, and message 101 makes the recorder broadcast its
 * stats. Every access to the three maps here holds the callbacksByNetId lock.
 */
package app.network.diagnosis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Network;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.nas.data.comm.NetworkUtils;
import com.oplus.nas.data.comm.TcpHandshakeDelayMeasurer;
import com.oplus.network.INetworkDiagnosisCb;

import tasks.DataInitTask;

import util.EffectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class NetworkDiagnosisService
{
    private static final String TAG = "NetworkDiagnosisService";
    /**
     * Created on the first getInstance call, under the class lock.
     */
    public static NetworkDiagnosisService instance = null;
    /**
     * Stays false until init finds the feature; while false, handler, diagnosisCache and reporter
     * remain null.
     */
    public boolean featureEnabled = false;
    public Context context;
    public NetworkDiagnosis diagnosisCache = null;
    public DiagnosisRecorder reporter = null;
    public DiagnosisHandler handler;
    /**
     * Holds the latest Network passed to startDiagnosis for each netId. An entry is removed when
     * that diagnosis finishes or its last callback is unregistered.
     */
    public HashMap<Integer, Network> networkById = new HashMap<>();
    /**
     * A key here means a diagnosis for that netId is already running. This map is also the lock
     * object for all three maps.
     */
    public HashMap<Integer, List<INetworkDiagnosisCb>> callbacksByNetId = new HashMap<>();
    /**
     * Keeps each callback's death recipient so onDiagnosisFinished can unlink it.
     */
    private final HashMap<Integer, HashMap<INetworkDiagnosisCb, IBinder.DeathRecipient>> recipientsByNetId =
            new HashMap<>();

    public static NetworkDiagnosisService getInstance()
    {
        // Locking on the class makes concurrent first calls share one instance.
        synchronized (NetworkDiagnosisService.class) {
            if (instance == null) {
                instance = new NetworkDiagnosisService();
            }
            return instance;
        }
    }

    public final void init(Context context, Looper looper)
    {
        Log.d(TAG, "NetworkDiagnosisService init");
        this.context = context;
        featureEnabled = OplusFeatureConfigManager.getInstance().hasFeature(
                "oplus.software.radio.data_network_diagnosis");
        // Returning here leaves no receiver registered and the handler null, so the other methods
        // cannot run their handler or reporter paths.
        if (!featureEnabled) {
            NetworkUtils.logDebugWithTag(TAG, "Feature disabled");
            return;
        }
        handler = new DiagnosisHandler(looper);
        diagnosisCache = new NetworkDiagnosis(context);
        reporter = new DiagnosisRecorder(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        // Date changes become message 101, so stats are broadcast on the handler's thread.
        BroadcastReceiver receiver =new BroadcastReceiver(){
            @Override
            public final void onReceive(Context context,Intent intent)
            {
                // Null intents, null actions and other actions are dropped before any message is
                // sent.
                if (intent == null
                    || intent.getAction() == null
                    || !intent.getAction().equals(Intent.ACTION_DATE_CHANGED)) {
                return;
            }
            NetworkUtils.logDebugWithTag(TAG, "received ACTION_DATE_CHANGED");
            NetworkDiagnosisService.this.handler.sendEmptyMessage(101);
        }
        };
        // Passing handler as the scheduler makes onReceive run on the looper given to init.
        this.context.registerReceiver(receiver, filter, null, handler);
    }

    /**
     * The handler calls this for message 100, with arg1 as netId, arg2 as result and obj as info.
     * It records the result and then notifies and drops every callback of that netId.
     */
    public final void onDiagnosisFinished(int netId, int result, String info)
    {
        NetworkUtils.logDebugWithTag(
                TAG, "Diagnosis " + netId + " result= " + result + " " + info);
        synchronized (callbacksByNetId) {
            Network network = networkById.get(netId);
            // The Network is read before it is removed so the recorder gets it. If
            // unregisterCallback already removed it, get returns null and null is recorded.
            reporter.recordDiagnosis(network, result, info);
            networkById.remove(netId);
            for (INetworkDiagnosisCb callback : callbacksByNetId.get(netId)) {
                // A RemoteException from one callback is logged, and the remaining callbacks are
                // still notified.
                try {
                    callback.onFinish(result, info);
                } catch (RemoteException e) {
                    NetworkUtils.logDebugWithTag(TAG, "callback invoke error: " + e.getMessage());
                }
            }
            // The recipients are unlinked so that a later binder death does not run
            // unregisterCallback for callbacks already dropped.
            HashMap<INetworkDiagnosisCb, IBinder.DeathRecipient> recipients = recipientsByNetId.remove(netId);
            if (recipients != null) {
                recipients.forEach((cb, recipient) -> cb.asBinder().unlinkToDeath(recipient, 0));
            }
            // Once the key is gone, the next startDiagnosis for this netId starts a new run.
            callbacksByNetId.remove(netId);
        }
    }

    /**
     * The death recipient in startDiagnosis calls this, passing the service explicitly. When the
     * last callback goes, the stored Network is forgotten.
     */
    public static void unregisterCallback(
            NetworkDiagnosisService networkDiagnosisService, Network network, INetworkDiagnosisCb callback)
    {
        NetworkUtils.logDebugWithTag(TAG, "unregister Callback");
        synchronized (networkDiagnosisService.callbacksByNetId) {
            int netId = network.getNetId();
            List<INetworkDiagnosisCb> callbacks = networkDiagnosisService.callbacksByNetId.get(netId);
            // the callbacks of a finished diagnosis are already gone
            if (callbacks == null) {
                return;
            }
            // Removes the first equal entry; a callback that is not in the list leaves it
            // unchanged.
            callbacks.remove(callback);
            if (callbacks.isEmpty()) {
                networkDiagnosisService.networkById.remove(netId);
            }
        }
    }

    /**
     * Example: two calls for netId 7 with callbacks A and B. The first creates the list, links A
     * and schedules the task. The second only appends and links B, and both are notified when 7
     * finishes.
     */
    public final void startDiagnosis(Network network, INetworkDiagnosisCb callback)
    {
        NetworkUtils.logDebugWithTag(TAG, EffectUtils.newBuilderWith(
                "Start Diagnosis on network: ").append(network.toString()).toString());
        synchronized (callbacksByNetId) {
            boolean startNetworkDiagnosis = false;
            int netId = network.getNetId();
            List<INetworkDiagnosisCb> callbacks = callbacksByNetId.get(netId);
            if (callbacks == null) {
                startNetworkDiagnosis = true;
                callbacks = new ArrayList<>();
            }
            // Overwritten on every call, so the most recent Network object for the netId is kept.
            networkById.put(netId, network);
            // A repeated callback is neither added nor linked a second time.
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
                callbacksByNetId.put(netId, callbacks);
                try {
                    // If the caller's process dies, its callback is removed before the diagnosis
                    // finishes.
                    IBinder.DeathRecipient recipient = () -> {
                        unregisterCallback(NetworkDiagnosisService.this, network, callback);
                    };
                    callback.asBinder().linkToDeath(recipient, 0);
                    recipientsByNetId.computeIfAbsent(netId, id -> new HashMap<>()).put(callback, recipient);
                } catch (RemoteException e) {
                    NetworkUtils.logDebugWithTag(TAG, "linkToDeath failed!" + e.getMessage());
                }
            }
            if (startNetworkDiagnosis) {
                TcpHandshakeDelayMeasurer.getInstance();
                // The return value of getInstance above is ignored; only the static EXECUTOR is
                // used. The task gets this service, the Network and 3, and is scheduled with zero
                // delay so it runs on the executor, not the caller's thread.
                TcpHandshakeDelayMeasurer.EXECUTOR.schedule(new DataInitTask(this, network, 3), 0, TimeUnit.SECONDS);
            }
        }
    }

    public final class DiagnosisHandler extends Handler
    {
        public DiagnosisHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg)
        {
            // Messages with other what values are ignored.
            switch (msg.what) {
                case 100:
                    NetworkDiagnosisService.this.onDiagnosisFinished(msg.arg1, msg.arg2,
                            (String)msg.obj);
                    break;
                case 101:
                    NetworkDiagnosisService.this.reporter.broadcastStats();
                    break;
            }
        }
    }
}

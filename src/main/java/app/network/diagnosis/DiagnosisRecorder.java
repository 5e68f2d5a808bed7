/*
 * Keeps per-cycle counts of network diagnoses and forwards them to a system manager located by
 * reflection. recordDiagnosis builds a RecordData snapshot of the network's transport, updates the
 * shared counters and, when the rate limits allow, broadcasts that snapshot as JSON.
 * broadcastStats sends the accumulated totals and then resets the counters, which ends a
 * statistics cycle. Both broadcast paths call ensureNecManager first, so the reflective lookup is
 * retried on each broadcast until it succeeds. The counters are plain fields with no locking.
 */
package app.network.diagnosis;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class DiagnosisRecorder {
    public Context context = null;
    public TelephonyManager telephonyManager = null;
    public ConnectivityManager connectivityManager = null;
    /**
     * Filled lazily by ensureNecManager; a broadcast is attempted only when both this and
     * broadcastMethod are non-null.
     */
    public Object necManager = null;
    public Method broadcastMethod = null;

    /**
     * Inner class because it reads the outer recorder's connectivityManager and telephonyManager;
     * the transport is classified once, in the constructor.
     */
    public final class RecordData {
        public String connType; // connection type: WLAN, CELLULAR, UNKNOWN
        public int dataType; // CELLULAR only: refer to ServiceState#RIL_RADIO_TECHNOLOGY_XXX
        public String ssid; // WLAN only: SSID for current connection;

        public int errCode;
        public String errMsg;

        public RecordData(Network network, int errCode, String errMsg) {
            super();

            // Capabilities can be null, and that case falls through to UNKNOWN. Wi-Fi is tested
            // before cellular, so a network reporting both transports is recorded as WLAN.
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if(networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                this.connType = "WLAN";
                this.ssid = networkCapabilities.getSsid();
            } else if(networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                this.connType = "CELLULAR";
                // -1 remains the dataType when there is no telephony manager or no service state.
                this.dataType = -1;
                if(telephonyManager != null) {
                    ServiceState state = telephonyManager.getServiceState();
                    if(state != null) {
                        this.dataType = state.getRilDataRadioTechnology();
                    }
                }
            } else {
                this.connType = "UNKNOWN";
            }

            this.errCode = errCode;
            // A null message is stored as the text null, so toJson always writes a string value.
            this.errMsg = errMsg == null?"null":errMsg;
        }

        // Build Json, e.g.
        // {
        //  "connType":"CELLULAR",
        //  "dataType":16,
        //  "errCode":0,
        //  "errMsg": "Response Code 204"
        // }
        public final String toJson() {
            try {
                JSONObject json = new JSONObject();
                json.put("connType", this.connType);
                // dataType and SSID are mutually exclusive in the output, and UNKNOWN records
                // carry neither.
                if(this.connType.equals("CELLULAR")) {
                    json.put("dataType", this.dataType);
                } else if(this.connType.equals("WLAN")) {
                    json.put("SSID", this.ssid);
                }
                json.put("errCode", this.errCode);
                json.put("errMsg", this.errMsg);
                return json.toString();
            } catch (JSONException e) {
                android.util.Log.e("NetworkDiagnosisRecord", new StringBuilder("RecordData transform to Json failed! ").append(e.getMessage()).toString());
            }

            // Reached only after a JSONException, so the broadcast then carries an empty
            // diagnosisInfo instead of failing.
            return "";
        }
    }

    /**
     * Maps each non-zero error code to how often it was recorded this cycle; broadcastStats turns
     * each entry into a key, e.g. code 5 seen twice becomes err5Cnt with value 2.
     */
    public HashMap<Integer, Integer> err2Cnt = new HashMap<>();
    public int diagnosisCnt = 0; // total number of diagnosis triggered during last statistics cycle
    public int wifiCnt = 0; // total number of diagnosis started by WLAN during last statistics cycle
    public int dataCnt = 0; // total number of diagnosis started by cellular data during last statistics cycle
    public int broadcastCnt = 0; // total number of broadcast messages during last statistics cycle
    /**
     * -1 means nothing has been broadcast yet; broadcastStats does not reset it, so the 10-second
     * spacing carries across cycles.
     */
    public long lastBroadcastTs = -1L; // timestamp of last broadcast

    public DiagnosisRecorder(Context context) {
        super();

        this.context = context;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public final void recordDiagnosis(Network network, int errCode, String errMsg) {
        RecordData rd = new RecordData(network, errCode, errMsg);

        // Every call counts toward diagnosisCnt, but only WLAN and CELLULAR have their own
        // counter, so diagnosisCnt can exceed wifiCnt plus dataCnt.
        diagnosisCnt++;
        if(rd.connType.equals("WLAN")) {
            wifiCnt++;
        } else if(rd.connType.equals("CELLULAR")) {
            dataCnt++;
        }

        if(errCode != 0) {
            // errCode 0 is not tallied, so such a diagnosis adds only to the totals above.
            err2Cnt.put(errCode, err2Cnt.getOrDefault(errCode, 0) + 1);
        }

        long ts = System.currentTimeMillis();
        // Example: a record at t=0 ms is broadcast, one at t=8000 ms is counted but not sent, and
        // one at t=10001 ms passes the window. Once broadcastCnt reaches 20, the method returns
        // without touching lastBroadcastTs.
        if(lastBroadcastTs == -1L || (ts - lastBroadcastTs) > 10*1000L) {
            // At most one broadcast every 10 seconds and 20 per statistics cycle
            if(broadcastCnt >= 20) {
                // ignore
                return;
            }

            // Timestamp and count are updated before the lookup and invoke, so a failed broadcast
            // still uses up the window and one of the 20 slots.
            lastBroadcastTs = ts;
            broadcastCnt++;

            SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            // A negative phone id, as when there is no default data subscription, is clamped to
            // slot 0.
            int dataCard = SubscriptionManager.getPhoneId(SubscriptionManager.getDefaultDataSubscriptionId());
            if(dataCard < 0) dataCard = 0;
            ensureNecManager();
            if(necManager != null && broadcastMethod != null) {
                try {
                    Bundle b = new Bundle();
                    b.putString("diagnosisInfo", rd.toJson());
                    b.putInt("errorcode", 983292);
                    broadcastMethod.invoke(necManager, dataCard, b);
                } catch (Exception e) {
                    android.util.Log.e("NetworkDiagnosisRecord", new StringBuilder("broadcastRecord failed! ").append(e.getMessage()).toString());
                }
            }
        }
    }

    // Looks up OplusNecManager and its broadcast method via reflection if not done yet
    public final void ensureNecManager() {
        // The lookup runs whenever either field is missing. On failure it logs and leaves whatever
        // was assigned before the exception, which is why callers check both fields for null.
        if(necManager == null || broadcastMethod == null) {
            try {
                Class necManagerClass = Class.forName("com.oplus.nec.OplusNecManager");
                Method getInstance = necManagerClass.getMethod("getInstance", Context.class);
                // getInstance is static, so the class object passed as the receiver is ignored by
                // reflection.
                necManager = getInstance.invoke(necManagerClass, context);
                // The expected signature is (int slot, Bundle), matching the two-argument invoke
                // calls in both broadcast paths.
                broadcastMethod = necManagerClass.getDeclaredMethod("broadcastNetworkDiagnosis", int.class, Bundle.class);
            } catch (Exception e) {
                android.util.Log.e("NetworkDiagnosisRecord", e.getMessage());
            }
        }
    }

    // Broadcast the accumulated statistics, then reset the counters
    public final void broadcastStats() {
        // When nothing was recorded, no broadcast is sent, but the reset below still runs.
        if(diagnosisCnt > 0) {
            SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            int dataCard = SubscriptionManager.getPhoneId(SubscriptionManager.getDefaultDataSubscriptionId());
            if(dataCard < 0) dataCard = 0;
            ensureNecManager();
            if(necManager != null && broadcastMethod != null) {
                try {
                    Bundle b = new Bundle();

                    JSONObject json = new JSONObject();
                    json.put("diagnosisCnt", this.diagnosisCnt);
                    json.put("wifiCnt", this.wifiCnt);
                    json.put("dataCnt", this.dataCnt);
                    for(Map.Entry<Integer, Integer> entry : err2Cnt.entrySet()) {
                        // Builds keys such as err4Cnt, one per distinct non-zero error code
                        // recorded this cycle.
                        json.put(new StringBuilder("err").append(entry.getKey()).append("Cnt").toString(), entry.getValue());
                    }
                    b.putString("diagnosisInfo", json.toString());
                    b.putInt("errorcode", 983291);

                    broadcastMethod.invoke(necManager, dataCard, b);
                } catch (Exception e) {
                    android.util.Log.e("NetworkDiagnosisRecord", new StringBuilder("broadcastStats failed! ").append(e.getMessage()).toString());
                }
            }
        }

        // The reset runs whether or not the broadcast succeeded, so a failed stats broadcast drops
        // that cycle's totals; lastBroadcastTs is left unchanged.
        this.diagnosisCnt = 0;
        this.wifiCnt = 0;
        this.dataCnt = 0;
        this.broadcastCnt = 0;
        this.err2Cnt.clear();
    }
}

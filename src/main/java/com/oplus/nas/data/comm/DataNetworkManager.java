/*
 * Tracks the device's networks and mobile radio state and reports changes to registered
 * NetworkListener objects. init connects three inputs to one handler thread: a ConnectivityManager
 * callback that also sees VPN networks, a DataNetworkReceiver for data-subscription, connectivity,
 * second Wi-Fi and score broadcasts, and a PhoneStateCallback on the default data subscription.
 * All of them keep the netId-keyed networks map current under lock. The callbacks edit it in
 * place, while refreshNetworks and updateNetworks replace it whole and diff old against new to
 * fire connect and lost events. The callbacks report a network as connected only when it passes
 * isUsableNetwork. VPN entries drive vpnConnected and, from the callbacks, onVpnStateChange.
 */
package com.oplus.nas.data.comm;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.OplusWifiManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.system.Os;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The constructor leaves handler, context and the system managers null, so any method that uses
 * them needs init to have run first.
 */
public final class DataNetworkManager {
    private static final String TAG = "DataNetwork";
    /**
     * Built on the looper given to init. Network callbacks, broadcasts, the phone listener setup
     * and RAT tasks all run on it, so their updates to shared fields happen on one thread, while
     * query methods may come from others.
     */
    public Handler handler;
    public ConnectivityManager connectivityManager;
    public Context context;
    public DataNetworkReceiver receiver;
    public TelephonyManager telephonyManager;
    /**
     * Registered on the default data subscription by registerPhoneListener, and moved to the new
     * subscription by DataNetworkReceiver when that subscription changes.
     */
    public PhoneStateCallback phoneStateCallback;
    public WifiManager wifiManager;
    /**
     * Consulted in this class only by getWifiInfo, for second-station connection info.
     */
    public OplusWifiManager oplusWifiManager;

    /**
     * True while a tracked network has VPN transport. The callbacks change it only on a transition
     * and then notify onVpnStateChange, while updateNetworks recomputes it from the new map.
     */
    public boolean vpnConnected;

    // -1: unknown 2G 3G 4G 5G
    public int mobileDataType = -1;
    /**
     * Its own monitor guards add, remove and every notification loop. Wherever code holds both
     * this monitor and lock, lock is taken first. A listener that throws is logged and skipped, so
     * the remaining listeners still get the event.
     */
    public final ArrayList<NetworkListener> listeners = new ArrayList<>();

    /**
     * Set lazily by getInstance. The constructor is public, so other instances with separate state
     * can still be made.
     */
    public static DataNetworkManager instance = null;
    public ConnectivityManager.NetworkCallback networkCallback;

    // tracked networks keyed by netId
    public HashMap<Integer, NetworkInfoHolder> networks;
    /**
     * Stays -1 until registerPhoneListener reads the default data subscription.
     * DataNetworkReceiver replaces it on a subscription change and uses the old value to
     * unregister phoneStateCallback.
     */
    public int defaultDataSubscriptionId;
    /**
     * Holds the last enableData value from a WIFI_SCORE_CHANGE broadcast. A refresh runs only when
     * a broadcast flips it.
     */
    public boolean slaChangeNetwork;
    /**
     * Guards the networks reference, the holder fields and vpnConnected; every read or write of
     * them in this class takes it. It is reentrant, so refreshNetworks can call updateNetworks
     * while already holding it.
     */
    @NonNull
    public final Object lock;

    public static synchronized DataNetworkManager getInstance() {
        if (instance == null) {
            instance = new DataNetworkManager();
        }
        return instance;
    }

    /**
     * Only builds objects; nothing is registered with the system until init.
     */
    public DataNetworkManager() {
        vpnConnected = false;
        networks = new HashMap<>();
        defaultDataSubscriptionId = -1;
        slaChangeNetwork = false;
        lock = new Object();
        receiver = new DataNetworkReceiver(this);
        // init registers this callback with the handler, so its methods run one at a time on that
        // thread. Each keeps the stored holders in step with the system, and only onAvailable,
        // onLinkPropertiesChanged and onLost call listeners.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            // Capabilities, link properties and blocked state arrive together with the network, so
            // the holder is stored complete in one step.
            @Override
            public void onAvailable(@NonNull Network network,
                                             @NonNull NetworkCapabilities networkCapabilities,
                                             @NonNull LinkProperties linkProperties,
                                             boolean blocked) {
                try {
                   NetworkUtils.logDebugWithTag(TAG,"onAvailable " + network);
                   NetworkInfoHolder networkInfos = new NetworkInfoHolder(network, networkCapabilities, linkProperties, blocked);

                   // Every available network is stored, usable or not, so later callbacks for it
                   // find an entry; only the usable check below decides whether listeners hear of
                   // it.
                   synchronized (lock) {
                       networks.put(network.netId, networkInfos);
                   }

                   synchronized (lock) {
                   // Example: a Wi-Fi network with netId 100 on wlan0 gives
                   // onNetworkConnected(100, wlan0, network) to each listener, while a VPN network
                   // is stored here but not announced as connected.
                   if (isUsableNetwork(networkCapabilities, linkProperties)) {
                       synchronized (listeners) {
                           for (NetworkListener ne : listeners) {
                               try {
                                   ne.onNetworkConnected(network.netId, linkProperties.getInterfaceName(), network);
                               } catch (Exception e) {
                                   e.printStackTrace();
                               }
                           }
                       }
                   }
                   // The flag makes onVpnStateChange(true) fire for the first VPN network only;
                   // another VPN becoming available while one is already up sends nothing.
                   if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && !vpnConnected) {
                       NetworkUtils.logDebugWithTag(TAG,"vpn connected");
                       vpnConnected = true;
                       synchronized (listeners) {
                           for (NetworkListener ne : listeners) {
                               try {
                                   ne.onVpnStateChange(true);
                               } catch (Exception e) {
                                   e.printStackTrace();
                               }
                           }
                       }
                   }
                   }
                } catch (Exception e)  {
                    e.printStackTrace();
                }
            }

            // Only the stored flag changes and no listener is told; a callback for a netId that is
            // not tracked is logged and dropped.
            @Override
            public void onBlockedStatusChanged(@NonNull Network network, boolean blocked) {
                NetworkUtils.logDebugWithTag(TAG,"onBlockedStatusChanged " + network + ", " + blocked);
               synchronized (lock) {
                   NetworkInfoHolder customerNetworkInfo = networks.get(network.netId);
                   if (customerNetworkInfo != null) {
                       customerNetworkInfo.blocked = blocked;
                   } else {
                      NetworkUtils.logErrorWithTag(TAG,"can not find network" + network);
                   }
               }
            }

            // Replaces the stored capabilities, which later usability checks in
            // onLinkPropertiesChanged, onLost and getAvailableNetworks read. No listener is
            // called, even if usability changes.
            @Override
            public void onCapabilitiesChanged(@NonNull Network network,
                                              @NonNull NetworkCapabilities networkCapabilities) {
                NetworkUtils.logDebugWithTag(TAG,"onCapabilitiesChanged " + network);
                synchronized (lock) {
                    NetworkInfoHolder customerNetworkInfo = networks.get(network.netId);
                    if (customerNetworkInfo != null) {
                        customerNetworkInfo.capabilities = networkCapabilities;
                    } else {
                       NetworkUtils.logErrorWithTag(TAG,"can not find network" + network);
                    }
                }
            }

            // An interface change on a usable network is reported as a lost event on the old name
            // followed by a connected event on the new name, with the same netId. Example: netId
            // 101 moving from rmnet0 to rmnet1 gives onNetworkLost(101, rmnet0) then
            // onNetworkConnected(101, rmnet1).
            @Override
            public void onLinkPropertiesChanged(@NonNull Network network, @Nullable LinkProperties linkProperties) {
                try {
                    NetworkUtils.logDebugWithTag(TAG,"onLinkPropertiesChanged " + network);
                    // A null update leaves the stored link properties untouched.
                    if (linkProperties == null) {
                        return;
                    }
                    synchronized (lock) {
                        NetworkInfoHolder customerNetworkInfo = networks.get(network.netId);
                        if (customerNetworkInfo != null) {
                            String oldIFName = customerNetworkInfo.linkProperties.getInterfaceName();
                            String newIFName = linkProperties.getInterfaceName();
                            if (!oldIFName.equals(newIFName)) {
                               // Usability is judged with the stored, still-old link properties,
                               // because they are replaced only after the listeners have run.
                               if (isUsableNetwork(customerNetworkInfo.capabilities, customerNetworkInfo.linkProperties)) {
                                   synchronized (listeners) {
                                       for (NetworkListener ne : listeners) {
                                           try {
                                               ne.onNetworkLost(network.netId, oldIFName, network);
                                               ne.onNetworkConnected(network.netId, newIFName, network);
                                           } catch (Exception e) {
                                               e.printStackTrace();
                                           }
                                       }
                                   }
                               }
                               NetworkUtils.logDebugWithTag(TAG,"ifname change " + oldIFName + "->" + newIFName);
                            }
                            // Stored whether or not the name changed, so getInterfaceName and
                            // later diffs see the latest properties.
                            customerNetworkInfo.linkProperties = linkProperties;
                        } else {
                            NetworkUtils.logErrorWithTag(TAG,"can not find network" + network);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Removes the entry first, then reports the loss only when the stored state passes the
            // same usable check that onAvailable applies.
            @Override
            public void onLost(@NonNull Network network) {
                try {
                    NetworkUtils.logDebugWithTag(TAG,"onLost " + network);
                    synchronized (lock) {
                        if (networks.containsKey(network.netId)) {
                            NetworkInfoHolder customerNetworkInfo = networks.get(network.netId);
                            networks.remove(network.netId);

                            if (isUsableNetwork(customerNetworkInfo.capabilities, customerNetworkInfo.linkProperties)) {
                                synchronized (listeners) {
                                    for (NetworkListener ne : listeners) {
                                        try {
                                            ne.onNetworkLost(network.netId, customerNetworkInfo.linkProperties.getInterfaceName(), network);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            // vpnConnected goes false, and listeners hear onVpnStateChange(false),
                            // on the loss of any VPN network while the flag is set, whether or not
                            // another tracked VPN network remains.
                            if (customerNetworkInfo.capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                                    && vpnConnected) {
                                NetworkUtils.logDebugWithTag(TAG,"vpn disconnected");
                                vpnConnected = false;
                                synchronized (listeners) {
                                    for (NetworkListener ne : listeners) {
                                        try {
                                            ne.onVpnStateChange(false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        } else {
                            NetworkUtils.logError("onLost " + network+ " and not found in map!");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Only the suspended flag on the holder changes; no listener event follows.
            @Override
            public void onNetworkResumed(@NonNull Network network) {
                NetworkUtils.logDebugWithTag(TAG,"onNetworkResumed " + network);
                synchronized (lock) {
                    NetworkInfoHolder customerNetworkInfo = networks.get(network.netId);
                    if (customerNetworkInfo != null) {
                        customerNetworkInfo.suspended = false;
                    } else {
                        NetworkUtils.logErrorWithTag(TAG,"can not find network" + network);
                    }
                }
            }

            // Only the suspended flag on the holder changes; no listener event follows, and an
            // untracked netId is logged.
            @Override
            public void onNetworkSuspended(@NonNull Network network) {
                NetworkUtils.logDebugWithTag(TAG,"onNetworkSuspended " + network);
                synchronized (lock) {
                    NetworkInfoHolder customerNetworkInfo = networks.get(network.netId);
                    if (customerNetworkInfo != null) {
                        customerNetworkInfo.suspended = true;
                    } else {
                       NetworkUtils.logErrorWithTag(TAG,"can not find network" + network);
                    }
                }


            }
        };

        phoneStateCallback = new PhoneStateCallback(this);
    }

    // runs on the handler thread, posted from init()
    public void registerPhoneListener() {
        // telephonyManager is set here and reused later by DataNetworkReceiver when the default
        // data subscription changes.
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        defaultDataSubscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
        // With an invalid default data subscription, no phone listener is registered and
        // mobileDataType keeps its value until a subscription-change broadcast brings a valid one.
        if (SubscriptionManager.isValidSubscriptionId(defaultDataSubscriptionId)) {
            TelephonyManager tm = telephonyManager.createForSubscriptionId(defaultDataSubscriptionId);
            tm.listen(phoneStateCallback,
                    PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CELL_LOCATION
                            | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

            // update rat
            ServiceState serviceState = telephonyManager.getServiceStateForSubscriber(defaultDataSubscriptionId);
            // Seeds mobileDataType with the raw RIL value, or -1 when the service state is null.
            mobileDataType = getRilDataRadioType(serviceState);
        }
    }

    /**
     * Needs a context that can reach the connectivity, Wi-Fi and telephony services. The looper
     * decides the thread on which every callback, broadcast and posted task below runs.
     */
    public void init(Context c, Looper looper) {
        context = c;
        handler = new Handler(looper);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        oplusWifiManager = new OplusWifiManager(context);

        handler.post(()->registerPhoneListener());
        // Removing NET_CAPABILITY_NOT_VPN from the default request lets VPN networks reach the
        // callback, which is how vpnConnected is tracked.
        connectivityManager.registerNetworkCallback(new NetworkRequest.Builder()
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), networkCallback, handler);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("android.net.wifi2.STATE_CHANGE");
        filter.addAction("android.net.wifi.WIFI_SCORE_CHANGE");
        // Passing the handler makes onReceive run on the same thread as the network callback.
        context.registerReceiver(receiver, filter, null, handler);
        // Fills networks synchronously from getAllNetworks, so the query methods have data as soon
        // as init returns, without waiting for the callback.
        refreshNetworks();
    }

    /**
     * Checks run in order: null input, then VPN, then Wi-Fi P2P all give false, and only then is
     * transport considered. Example: Wi-Fi without P2P gives true, cellular with SUPL gives true,
     * cellular without SUPL gives false, and VPN over Wi-Fi gives false.
     */
    public boolean isUsableNetwork(NetworkCapabilities networkCapabilities, LinkProperties linkProperties) {
        if (networkCapabilities == null || linkProperties == null) {
            NetworkUtils.logDebugWithTag(TAG,"networkCapabilities or linkProperties is null");
            return false;
        }

        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            NetworkUtils.logDebugWithTag(TAG,"vpn network!");
            return false;
        }

        if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P)) {
            NetworkUtils.logDebugWithTag(TAG,"p2p network!!!");
            return false;
        }
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return true;
        } else  {
            return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_SUPL);
        }
    }

    /**
     * Returns the raw RIL data radio technology rather than a generation, or -1 when serviceState
     * is null.
     */
    public int getRilDataRadioType(ServiceState serviceState) {
        int value = -1;
        if (serviceState != null) {
            value = serviceState.getRilDataRadioTechnology();
        } else {
            NetworkUtils.logWarnWithTag(TAG,"serviceState is null");
        }
        NetworkUtils.logDebugWithTag(TAG,"mMobileDataType:" + value);
        return value;
    }

    /**
     * Listeners that are equal by equals are added once, so each gets each event once. A listener
     * added later gets no replay of networks already connected.
     */
    public void addListener(@NonNull NetworkListener l) {
        synchronized (listeners) {
            if (!listeners.contains(l)) {
                listeners.add(l);
            }
        }
    }

    /**
     * Removing an absent listener does nothing. Because notification loops hold the same monitor,
     * a removal from another thread waits for a running loop to finish.
     */
    public void removeListener(@NonNull NetworkListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /**
     * Filters the tracked map through isUsableNetwork, so VPN and other unusable entries are left
     * out. Returns an empty array when nothing qualifies, in HashMap order rather than connection
     * order.
     */
    public Network[] getAvailableNetworks() {
        synchronized (lock) {
            ArrayList<Network> networkList = new ArrayList<>();
            Iterator<Map.Entry<Integer, NetworkInfoHolder>> iterator = networks.entrySet().iterator();
            while (iterator.hasNext()) {
                NetworkInfoHolder customerNetworkInfo = iterator.next().getValue();
                if (isUsableNetwork(customerNetworkInfo.capabilities, customerNetworkInfo.linkProperties)) {
                    networkList.add(customerNetworkInfo.network);
                }
            }

            NetworkUtils.logDebugWithTag(TAG,"networkList " + networkList.size());
            return networkList.toArray(new Network[networkList.size()]);
        }
    }

    /**
     * Returns -1 when netId is untracked or its interface name is null or empty; otherwise the
     * kernel index from if_nametoindex.
     */
    public int getInterfaceIndex(int netId) {
        if (TextUtils.isEmpty(getInterfaceName(netId))) {
            return -1;
        }
        return Os.if_nametoindex(getInterfaceName(netId));
    }

    /**
     * Returns an empty string for an untracked netId. A tracked network can still give null when
     * its link properties carry no interface name.
     */
    public String getInterfaceName(int netId) {
        synchronized (lock) {
            NetworkInfoHolder customerNetworkInfo = networks.get(netId);
            if (customerNetworkInfo != null) {
                return customerNetworkInfo.linkProperties.getInterfaceName();
            }
            return "";
        }
    }

    /**
     * Returns null for an untracked or non-Wi-Fi network, and when the second-station query
     * throws.
     */
    public WifiInfo getWifiInfo(Network network) {
        synchronized (lock) {
            NetworkInfoHolder networkInfo = networks.get(network.netId);
            if (networkInfo == null || !networkInfo.capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return null;
            }
            // Wi-Fi networks with capability 30 are answered from the second station
            if (!networkInfo.capabilities.hasCapability(30)) {
                return wifiManager.getConnectionInfo();
            }
            try {
                return oplusWifiManager.getOplusSta2ConnectionInfo();
            } catch (Exception e) {
                e.printStackTrace();
                NetworkUtils.logDebugWithTag(TAG,"getOplusSta2ConnectionInfo failed!" + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Every method defaults to a no-op, so an implementer overrides only the events it needs.
     * onNetworkRatChange gets the stored mobileDataType and the value newly mapped by
     * RatChangeTask.
     */
    public interface NetworkListener {
        default void onNetworkConnected(int netId, String interfaceName, Network network) {}
        default void onNetworkLost(int netId, String interfaceName, Network network) {}
        default void onNetworkRatChange(int oldType, int newType) {}
        default void onVpnStateChange(boolean isVpnConnected) {}
    }

    /**
     * Prefers the cached capabilities. For an untracked network it asks ConnectivityManager, which
     * returns null for a network the system does not know.
     */
    public NetworkCapabilities getNetworkCapabilities(Network network) {
        synchronized (lock) {
            NetworkInfoHolder holder = networks.get(network.netId);
            return holder != null
                    ? holder.capabilities
                    : connectivityManager.getNetworkCapabilities(network);
        }
    }


    /**
     * Mutable state for one network. Callbacks change its fields in place under lock, and the
     * class's own reads of it also take lock.
     */
    public static final class NetworkInfoHolder {
        public Network network;

        public NetworkCapabilities capabilities;

        public boolean blocked;
        public boolean suspended;

        public LinkProperties linkProperties;

        /**
         * blocked and suspended start false, so a holder rebuilt by refreshNetworks drops any flag
         * a callback had set on the holder it replaces.
         */
        public NetworkInfoHolder(Network network, NetworkCapabilities capabilities, LinkProperties linkProperties) {
            this.network = network;
            this.capabilities = capabilities;
            this.linkProperties = linkProperties;
            this.blocked = false;
            this.suspended = false;
        }

        /**
         * Built by onAvailable with the blocked state the system reported.
         */
        public NetworkInfoHolder(Network network, NetworkCapabilities capabilities, LinkProperties linkProperties, boolean blocked) {
            this.network = network;
            this.capabilities = capabilities;
            this.linkProperties = linkProperties;
            this.blocked = blocked;
            this.suspended = false;
        }

        @Override
        public String toString() {
            return "CustomerNetworkInfo{" +
                    "mNetwork=" + network +
                    ", mNetworkCapabilities=" + capabilities +
                    ", mLinkProperties=" + linkProperties +
                    ", blocked=" + blocked +
                    ", suspended=" + suspended +
                    '}';
        }
    }

    /**
     * Static and takes the manager explicitly; DataNetworkReceiver calls it on the handler thread.
     * Both parcelable extras must be present, or the broadcast is ignored.
     */
    public static void handleWifi2StateChange(DataNetworkManager self, Intent intent) {
        try {
            NetworkInfo secondaryNetworkInfo = intent.getParcelableExtra("networkInfo");
            WifiInfo secondWifiInfo = intent.getParcelableExtra("wifiInfo");
            if (secondaryNetworkInfo == null || secondWifiInfo == null) {
                NetworkUtils.logDebugWithTag(TAG, "secondaryNetworkInfo or secondWifiInfo is null");
                return;
            }
            String iface = intent.getStringExtra("iface_name");
            NetworkUtils.logDebugWithTag(TAG, "wifi2StateChange:" + secondaryNetworkInfo + "," + iface + ", " + secondWifiInfo);
            // On disconnect only the entry whose interface name matches iface_name is dropped; on
            // connect the whole map is rebuilt from the system.
            if (!secondaryNetworkInfo.isConnected()) {
                synchronized (self.lock) {
                    // The clone is edited instead of the live map because updateNetworks needs a
                    // different object to diff against. The removed entry then shows up only on
                    // the old side, so it is reported lost. Example: wlan1 on netId 105 leads to
                    // onNetworkLost(105, wlan1, network).
                    HashMap<Integer, NetworkInfoHolder> newMaps = (HashMap<Integer, NetworkInfoHolder>) self.networks.clone();

                    int needRemove = -1;
                    Iterator<Map.Entry<Integer, NetworkInfoHolder>> iterator = newMaps.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<Integer, NetworkInfoHolder> entry = iterator.next();
                        String ifname = entry.getValue().linkProperties.getInterfaceName();
                        // The first match wins; a null or absent iface_name matches nothing.
                        if (ifname != null && ifname.equals(iface)) {
                            needRemove = entry.getKey();
                            NetworkUtils.logDebugWithTag(TAG, "ifname match network " + entry.getKey());
                            break;
                        }
                    }
                    // -1 means no match, and the map is left as it was.
                    if (needRemove != -1) {
                        newMaps.remove(needRemove);
                        self.updateNetworks(newMaps);
                    } else {
                        NetworkUtils.logErrorWithTag(TAG, "cannot find second wifi " + iface);
                    }
                }
            } else {
                self.refreshNetworks();
            }
        } catch (Exception e) {
            e.printStackTrace();
            NetworkUtils.logDebugWithTag(TAG, "wifi2StateChange exception!");
        }
    }

    /**
     * Keeps usable networks plus the VPN networks already tracked from callbacks, so a refresh
     * leaves vpnConnected as the callbacks set it. An empty result reports every tracked non-VPN
     * network as lost.
     */
    public void refreshNetworks() {
        // The system is queried outside lock; only the merge with tracked VPN entries and the swap
        // are done under it.
        Network[] networks = connectivityManager.getAllNetworks();
        HashMap<Integer, NetworkInfoHolder> newMaps = new HashMap<>();
        if (networks != null && networks.length != 0) {
            for (Network network : networks) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                // Only usable networks are kept, so a non-usable entry that onAvailable stored,
                // such as Wi-Fi P2P, is absent here and updateNetworks reports it lost.
                if (isUsableNetwork(networkCapabilities, linkProperties)) {
                    newMaps.put(network.netId, new NetworkInfoHolder(network, networkCapabilities, linkProperties));
                }

            }
        }
        synchronized (lock) {
            // Tracked VPN holders are reused as they are, so the diff sees the same netId and
            // interface on both sides and fires no event for them, and they keep their blocked and
            // suspended flags.
            for (NetworkInfoHolder h : this.networks.values()) {
                if (h.capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    newMaps.putIfAbsent(h.network.netId, h);
                }
            }
            updateNetworks(newMaps);
        }
    }

    /**
     * Swaps in newMaps and diffs it against the previous map. A netId only in the new map gets
     * onNetworkConnected, a netId in both with a different interface name gets lost then
     * connected, and a netId only in the old map gets onNetworkLost. Example: old {100 wlan0, 101
     * rmnet0} and new {100 wlan0, 102 rmnet1} give connected for 102, lost for 101 and nothing for
     * 100.
     */
    public void updateNetworks(HashMap<Integer, NetworkInfoHolder> newMaps) {
        synchronized (lock) {
            // newMaps must be a different object from the current map: oldMaps is edited while
            // networks is being iterated, and with one shared object the loop would throw
            // ConcurrentModificationException.
            HashMap<Integer, NetworkInfoHolder> oldMaps = networks;
            networks = newMaps;
            NetworkUtils.logDebugWithTag(TAG,"updateNetworks oldMaps:" + oldMaps);
            NetworkUtils.logDebugWithTag(TAG,"updateNetworks newMaps:" + networks);
            boolean newVpnState = false;
            for (Map.Entry<Integer, NetworkInfoHolder> e: networks.entrySet()) {
                int netId= e.getKey();
                NetworkInfoHolder oldCustomerNetworkInfo = oldMaps.get(netId);
                if (oldCustomerNetworkInfo == null) {
                    NetworkUtils.logDebugWithTag(TAG,"onAvailable " + e.getValue().network);
                    synchronized (listeners) {
                        for (NetworkListener ne : listeners) {
                            try {
                                ne.onNetworkConnected(netId, e.getValue().linkProperties.getInterfaceName(), e.getValue().network);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                } else {
                    String oldIFName = oldCustomerNetworkInfo.linkProperties.getInterfaceName();
                    String newIFName = e.getValue().linkProperties.getInterfaceName();
                    if (!oldIFName.equals(newIFName)) {
                        synchronized (listeners) {
                            for (NetworkListener ne : listeners) {
                                try {
                                    ne.onNetworkLost(netId, oldIFName, oldCustomerNetworkInfo.network);
                                    ne.onNetworkConnected(netId, newIFName, e.getValue().network);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                        }
                        NetworkUtils.logDebugWithTag(TAG,"ifname change " + oldIFName + "->" + newIFName);
                    }
                    // Matched keys are removed so that oldMaps ends up holding only the networks
                    // that disappeared. This edits the previous map object, which networks no
                    // longer refers to.
                    oldMaps.remove(e.getKey());
                }
                // vpnConnected becomes true when any entry in the new map has VPN transport and
                // false otherwise; the change is logged below.
                if (e.getValue().capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    newVpnState = true;
                }
            }

            if (newVpnState != vpnConnected) {
                NetworkUtils.logDebugWithTag(TAG,"vpn status change " + vpnConnected + "->" + newVpnState);
                vpnConnected = newVpnState;
            }

            //oldMaps now has unused networks
            for (Map.Entry<Integer, NetworkInfoHolder> e: oldMaps.entrySet()) {
                // Each entry left over from the old map is reported lost with its last known
                // interface name.
                NetworkInfoHolder networkInfoHolder= e.getValue();
                NetworkUtils.logDebugWithTag(TAG,"onLost " + networkInfoHolder.network);
                synchronized (listeners) {
                    for (NetworkListener ne : listeners) {
                        try {
                            ne.onNetworkLost(e.getKey(), networkInfoHolder.linkProperties.getInterfaceName(), networkInfoHolder.network);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}

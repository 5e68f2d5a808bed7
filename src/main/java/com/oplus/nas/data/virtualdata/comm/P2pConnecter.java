/*
 * Tracks whether a Wi-Fi P2P link to a remote peer is usable, and tells registered IP2pStateCb
 * listeners when that changes or when the local P2P address should be read again. init wires up
 * the singleton: it creates a MyHandler on the given looper, opens a P2P channel, registers a
 * telephony listener, a broadcast receiver and a P2P network callback, then sets groupConnected,
 * virtualCommConnected and thisDeviceAddr synchronously. Broadcasts and virtual comm state changes
 * update groupConnected and virtualCommConnected on the handler thread. When checkEnabled is true
 * they also schedule MSG_UPDATE_P2P_STATE, whose handling combines both flags with a remote peer
 * check and passes the result to updateP2pState. Each synchronous query sends an asynchronous
 * WifiP2pManager request and waits up to 200 ms on a local lock for its listener.
 */
package com.oplus.nas.data.virtualdata.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.OplusTelephonyManager;
import android.telephony.TelephonyCallbackExt;
import android.text.TextUtils;
import android.util.Log;

import com.oplus.virtualcomm.VirtualCommServiceState;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Singleton reached through getInstance. init must run before any query method, since they all use
 * wifiP2pManager and wifiP2pChannel, which stay null until then.
 */
public final class P2pConnecter {

    private static final String TAG = "P2pConnecter";
    /**
     * Upper bound that each synchronous query waits for its WifiP2pManager listener. On timeout
     * the query falls back to its default result: the 02:00:00:00:00:00 address, false or null.
     */
    private static final long WAIT_ASYNC_MAX_MILLISECONDS = 200L;
    /**
     * Delay before reacting to a P2P broadcast. Because a pending state check is removed before
     * this one is sent, a burst of broadcasts collapses into one MSG_UPDATE_P2P_STATE.
     */
    private static final long P2P_EVENT_DELAY_MILLISECONDS = 200L;
    /**
     * Period of the self-rescheduling MSG_UPDATE_P2P_STATE check while checkEnabled is true.
     */
    private static final long CHECK_P2P_STATE_INTERVAL = 3000L;
    private static final int MSG_UPDATE_P2P_STATE = 1;
    private static final int MSG_UPDATE_P2P_LOCAL_ADDR = 2;

    public Context context;
    public WifiP2pManager wifiP2pManager;
    public WifiP2pManager.Channel wifiP2pChannel;
    public ConnectivityManager connectivityManager;
    /**
     * MyHandler created in init on the caller's looper. The broadcast receiver and network
     * callback are registered with it, and the receiver and telephony lambdas post to it, so the
     * flags below are mostly written on that thread.
     */
    public Handler handler;

    /**
     * True when the last connection broadcast reported a connected group in which this device is
     * not a group owner with an empty client list. init sets it from checkP2pConnected.
     */
    public boolean groupConnected = false;
    /**
     * True when bit 0x02 of the virtual comm connect type is set and its state is 0. Refreshed by
     * updateVirtualCommState and by the telephony callback.
     */
    public boolean virtualCommConnected = false;
    /**
     * Last value accepted by updateP2pState; listeners are notified only when it flips.
     */
    public boolean p2pConnected = false;

    /**
     * Local P2P device address, guarded by instanceLock. It is replaced by fetchThisDeviceAddr,
     * which yields 02:00:00:00:00:00 when no valid address is obtained.
     */
    public String thisDeviceAddr = "00:00:00:00:00:00";
    /**
     * Static lock guarding thisDeviceAddr across the broadcast receiver, init and
     * getLocalDeviceAddr.
     */
    public static final Object instanceLock = new Object();

    /**
     * Listeners called by updateP2pState and updateP2pLocalAddr; iteration synchronizes on the set
     * itself.
     */
    public final HashSet<IP2pStateCb> stateCallbacks = new HashSet<>();

    /**
     * When true, broadcasts and virtual comm changes schedule MSG_UPDATE_P2P_STATE, and each
     * handled check reschedules itself every CHECK_P2P_STATE_INTERVAL.
     */
    public boolean checkEnabled = false;

    public final MyTelephonyCbExt telephonyCallback = new MyTelephonyCbExt();

    public final BroadcastReceiver p2pReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extras are captured here and their evaluation is posted, so it runs after any
            // messages already queued on the handler.
            if (intent.getAction().equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
                WifiP2pInfo p2pInfo = intent.getParcelableExtra("wifiP2pInfo", WifiP2pInfo.class);
                NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo", NetworkInfo.class);
                WifiP2pGroup group = intent.getParcelableExtra("p2pGroupInfo", WifiP2pGroup.class);
                handler.post(() -> {
                    // Connected only when both a group and a NetworkInfo in state CONNECTED are
                    // present; p2pInfo feeds only the log line.
                    boolean connected = (null != group) && (null != networkInfo)
                            && networkInfo.getState() == NetworkInfo.State.CONNECTED;
                    StringBuilder builder = new StringBuilder().append("WIFI_P2P_CONNECTION_CHANGED_ACTION: ")
                            .append(connected).append(',');
                    String p2pInfoDesc;
                    if (null == p2pInfo) {
                        p2pInfoDesc = "null";
                    } else {
                        StringBuilder infoBuilder = new StringBuilder("groupFormed: ");
                        infoBuilder.append(p2pInfo.groupFormed);
                        infoBuilder.append(" isGroupOwner: ");
                        infoBuilder.append(p2pInfo.isGroupOwner);
                        // The group owner address is logged only when verbose logging is on.
                        if (VirtualDataUtils.isVlogEnabled()) {
                            infoBuilder.append(" groupOwnerAddress: ");
                            infoBuilder.append(p2pInfo.groupOwnerAddress);
                        }
                        p2pInfoDesc = infoBuilder.toString();
                    }
                    builder.append(p2pInfoDesc).append(",").append(networkInfo).append(",");
                    String groupDesc = "null";
                    if (null != group) {
                        boolean vlogEnabled = VirtualDataUtils.isVlogEnabled();
                        StringBuilder groupBuilder = new StringBuilder("network: ");
                        groupBuilder.append(group.getNetworkName());
                        groupBuilder.append(" isGO: ");
                        groupBuilder.append(group.isGroupOwner());
                        // Verbose logging prints whole device objects; otherwise only device names
                        // appear.
                        if (vlogEnabled) {
                            groupBuilder.append(" GO: ");
                            groupBuilder.append(group.getOwner());
                        } else {
                            groupBuilder.append(" GO: ");
                            groupBuilder.append(group.getOwner().deviceName);
                        }
                        for (WifiP2pDevice client : group.getClientList()) {
                            if (vlogEnabled) {
                                groupBuilder.append(" Client: ");
                                groupBuilder.append(client);
                                continue;
                            }
                            groupBuilder.append(" Client: ");
                            groupBuilder.append(client.deviceName);
                            groupBuilder.append(",");
                        }
                        groupDesc = groupBuilder.append(" interface: ").append(group.getInterface())
                                .append(" networkId: ").append(group.getNetworkId())
                                .append(" frequency: ").append(group.getFrequency()).toString();
                    }
                    Log.d(TAG, builder.append(groupDesc).toString());

                    // a group owner without clients does not count as connected
                    boolean noClient = (null == group) || (group.isGroupOwner() && group.isClientListEmpty());
                    // Example: connected is true, this device is group owner and the client list
                    // is empty, so noClient is true and groupConnected becomes false. A client
                    // device in a connected group yields true.
                    boolean newGroupConnected = connected && !noClient;
                    if (groupConnected != newGroupConnected) {
                        groupConnected = newGroupConnected;
                    }
                });
            } else if (intent.getAction().equals(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)) {
                Log.d(TAG, "WIFI_P2P_PEERS_CHANGED_ACTION");
            } else if (intent.getAction().equals(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)) {
                Log.d(TAG, "WIFI_P2P_THIS_DEVICE_CHANGED_ACTION");
                // A FAILED or UNAVAILABLE status leaves thisDeviceAddr unchanged. Any other status
                // refetches the address synchronously, blocking this handler thread for up to 200
                // ms.
                WifiP2pDevice device = intent.getParcelableExtra("wifiP2pDevice");
                if (null != device) {
                    int status = device.status;
                    if (status != WifiP2pDevice.FAILED && status != WifiP2pDevice.UNAVAILABLE) {
                        synchronized (instanceLock) {
                            thisDeviceAddr = fetchThisDeviceAddr();
                        }
                        Log.d(TAG, "This p2p device info changed : " + device);
                    }
                }
                // Listeners are told to read the local address again after the delay whether or
                // not it was refetched, including when the device extra is null.
                handler.sendEmptyMessageDelayed(MSG_UPDATE_P2P_LOCAL_ADDR, P2P_EVENT_DELAY_MILLISECONDS);
            }
            // Runs for all three actions. Any pending state check is replaced by one 200 ms later,
            // so rapid broadcasts merge into a single check.
            if (checkEnabled) {
                Log.d(TAG, "p2p check enabled update");
                if (handler.hasMessages(MSG_UPDATE_P2P_STATE)) {
                    handler.removeMessages(MSG_UPDATE_P2P_STATE);
                }
                handler.sendEmptyMessageDelayed(MSG_UPDATE_P2P_STATE, P2P_EVENT_DELAY_MILLISECONDS);
            }
        }
    };

    /**
     * Only logs P2P network events; no state in this class is changed here.
     */
    public final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            VirtualDataUtils.logDebug(TAG, "onAvailable p2p " + network);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            super.onCapabilitiesChanged(network, capabilities);
            VirtualDataUtils.logDebug(TAG, "onCapabilitiesChanged p2p" + capabilities);
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
            super.onLinkPropertiesChanged(network, properties);
            VirtualDataUtils.logDebug(TAG, "onLinkPropertiesChanged p2p "
                    + VirtualDataUtils.linkPropertiesToString(properties));
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            VirtualDataUtils.logDebug(TAG, "onLost p2p " + network);
        }
    };

    /**
     * Creates the singleton lazily under the class monitor; the instance cannot be used until init
     * is called.
     */
    public static P2pConnecter getInstance() {
        synchronized (P2pConnecter.class) {
            if (instance == null) {
                instance = new P2pConnecter();
            }
            return instance;
        }
    }

    public static P2pConnecter instance;

    /**
     * Rejects null, empty and the two placeholder addresses 02:00:00:00:00:00 and
     * 00:00:00:00:00:00 by exact, case-sensitive match; any other string passes without a format
     * check.
     */
    public final boolean isValidDeviceAddr(final String addr) {
        return (null != addr) && !addr.equals("") && !addr.equals("02:00:00:00:00:00")
                && !addr.equals("00:00:00:00:00:00");
    }

    /**
     * Polls OplusTelephonyManager synchronously. A null state leaves virtualCommConnected at its
     * previous value and returns that value.
     */
    public final boolean updateVirtualCommState() {
        VirtualCommServiceState virtualCommState =
                OplusTelephonyManager.getInstance(context).getVirtualCommState();
        if (null == virtualCommState) {
            VirtualDataUtils.logDebug(TAG, "getVirtualCommState is null");
        } else {
            VirtualDataUtils.logDebug(TAG, "getVirtualCommState " +
                    virtualCommState.getConnectType() + ","
                    + virtualCommState.getState());
            // For example, connect type 0x03 with state 0 gives true; connect type 0x01, or any
            // nonzero state, gives false.
            virtualCommConnected = ((virtualCommState.getConnectType() & 0x02) != 0) &&
                    (virtualCommState.getState() == 0);
        }
        return virtualCommConnected;
    }

    /**
     * Mutable result box filled by the group info listener in getP2pLinkProperties; its monitor is
     * also the wait/notify lock.
     */
    public static class NetworkData {
        private NetworkData() {
        }

        /**
         * Set once the listener has run, even when the group it received is null.
         */
        public boolean isSet = false;
        /**
         * True only when the group had a non-empty interface name and the address lookup returned
         * a non-null list.
         */
        public boolean valid = false;
        public String iface = null;
        public ArrayList<InetAddress> addr = null;

        @Override
        public String toString() {
            // Addresses are printed only with verbose logging; otherwise the output shows only
            // whether the list exists.
            return "NetworkData{" +
                    "isSet=" + isSet +
                    ", valid=" + valid +
                    ", iface='" + iface + '\'' +
                    ", addr=" + (VirtualDataUtils.isVlogEnabled() ? addr : (addr != null)) +
                    '}';
        }
    }

    /**
     * Builds LinkProperties for the current P2P group interface, one host-prefix link address per
     * address. Returns null when the group is missing, has no interface, the address lookup
     * returns null, or the listener does not answer within 200 ms.
     */
    public final LinkProperties getP2pLinkProperties() {

        final NetworkData data = new NetworkData();

        // The listener is delivered on the main looper passed to initialize, so this thread blocks
        // on data below until it fires or the wait times out.
        wifiP2pManager.requestGroupInfo(wifiP2pChannel, new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                synchronized (data) {

                    data.isSet = true;
                    if (null != group) {
                        data.iface = group.getInterface();
                        if (!TextUtils.isEmpty(data.iface)) {
                            data.addr = VirtualDataUtils.getAllAddressesByIface(data.iface);
                            if (null != data.addr) {
                                data.valid = true;
                            } else {
                                VirtualDataUtils.logDebug(TAG, "data.addr is null!" + data.iface);
                            }
                        } else {
                            VirtualDataUtils.logDebug(TAG, "data.iface is null! ");
                        }
                    }
                    data.notifyAll();
                }
            }
        });
        LinkProperties p = null;
        synchronized (data) {
            // Fast path: the listener already ran before this thread took the monitor, so no wait
            // is needed.
            if (data.isSet) {
                if (data.valid) {
                    p = new LinkProperties();
                    p.setInterfaceName(data.iface);
                    for (InetAddress ia : data.addr) {
                        if (ia instanceof Inet4Address) {
                            p.addLinkAddress(new LinkAddress(ia, 32));
                        } else if (ia instanceof Inet6Address) {
                            p.addLinkAddress(new LinkAddress(ia, 128));
                        }
                    }
                }
            } else {
                try {
                    // A single timed wait. An interrupt or a spurious wakeup is swallowed, and the
                    // isSet check below decides the outcome.
                    data.wait(WAIT_ASYNC_MAX_MILLISECONDS);
                } catch (Exception ignore) {
                }
                if (data.isSet) {
                    if (data.valid) {
                        p = new LinkProperties();
                        p.setInterfaceName(data.iface);
                        for (InetAddress ia : data.addr) {
                            if (ia instanceof Inet4Address) {
                                p.addLinkAddress(new LinkAddress(ia, 32));
                            } else if (ia instanceof Inet6Address) {
                                p.addLinkAddress(new LinkAddress(ia, 128));
                            }
                        }
                    } else {
                        // Reached when the listener ran but the group was null or had no usable
                        // interface or addresses.
                        VirtualDataUtils.logDebug(TAG, "data is not set " + data);
                    }
                }
            }
        }
        // p stays null unless it was built above, so a listener that completes after the timeout
        // still leads to null here.
        if (data.isSet && data.valid) {
            return p;
        }
        return null;
    }

    /**
     * Returns the cached address without querying the framework; only init and the this-device
     * broadcast refresh it.
     */
    public final String getLocalDeviceAddr() {
        synchronized (instanceLock) {
            return thisDeviceAddr;
        }
    }

    /**
     * Asks the framework for this device's P2P address and blocks up to 200 ms for the answer. An
     * invalid address, or no answer in time, yields 02:00:00:00:00:00. One-element arrays let the
     * anonymous listener write results that this method reads, and the flag array doubles as the
     * lock.
     */
    public final String fetchThisDeviceAddr() {
        VirtualDataUtils.logDebug(TAG, "getmThisP2pDeviceAddr ");

        final String[] thisP2pDeviceAddr = new String[]{"02:00:00:00:00:00"};
        final boolean[] thisAddrGotFlag = new boolean[]{false};
        wifiP2pManager.requestDeviceInfo(wifiP2pChannel, new WifiP2pManager.DeviceInfoListener() {
            @Override
            public void onDeviceInfoAvailable(WifiP2pDevice device) {
                VirtualDataUtils.logDebug(TAG, "updateP2pThisDeviceInfo return: " + device.toString());

                synchronized (thisAddrGotFlag) {
                    thisP2pDeviceAddr[0] = device.deviceAddress;
                    thisAddrGotFlag[0] = true;
                    thisAddrGotFlag.notifyAll();
                }
            }
        });

        synchronized (thisAddrGotFlag) {
            // Skipping the wait when the flag is already set avoids sleeping for the full timeout
            // after a notifyAll that came first.
            if (!thisAddrGotFlag[0]) {
                try {
                    thisAddrGotFlag.wait(WAIT_ASYNC_MAX_MILLISECONDS);
                } catch (Exception ignore) {
                }
            }
        }
        if (isValidDeviceAddr(thisP2pDeviceAddr[0])) {
            return thisP2pDeviceAddr[0];
        }
        return "02:00:00:00:00:00";
    }

    /**
     * True only when the P2P network info reports connected, the group interface has addresses,
     * and the group has clients or this device is not its owner. It makes three framework queries
     * in a row, each waiting up to 200 ms.
     */
    public final boolean checkP2pConnected() {

        // Index 0 marks that the listener ran and index 1 holds its connected result. Both start
        // false, so a timeout reads as disconnected.
        final boolean[] isGroupValid = new boolean[2];
        wifiP2pManager.requestNetworkInfo(wifiP2pChannel, new WifiP2pManager.NetworkInfoListener() {
            @Override
            public void onNetworkInfoAvailable(NetworkInfo info) {

                synchronized (isGroupValid) {
                    isGroupValid[0] = true;
                    isGroupValid[1] = (null != info) && info.isConnected();
                    isGroupValid.notifyAll();
                }
            }
        });

        boolean isGroupConnected = false;
        synchronized (isGroupValid) {
            if (isGroupValid[0]) {
                isGroupConnected = isGroupValid[1];

            } else {
                try {
                    isGroupValid.wait(WAIT_ASYNC_MAX_MILLISECONDS);
                } catch (Exception ignore) {
                }
                // Read even after a timeout, because index 1 stays false unless the listener ran.
                isGroupConnected = isGroupValid[1];
            }
        }

        LinkProperties p = getP2pLinkProperties();
        boolean p2pHasClient = getP2pGoHasClient();
        return isGroupConnected &&
                (null != p) && p2pHasClient;

    }

    /**
     * True when this device is a group client, or a group owner with at least one client. False
     * when there is no group or no answer within 200 ms.
     */
    private boolean getP2pGoHasClient() {
        VirtualDataUtils.logDebug(TAG, "getmP2pGoHasClient ");

        // Index 0 marks completion and index 1 holds the answer, the same pattern as in
        // checkP2pConnected.
        final boolean[] p2pHasClient = new boolean[]{false, false};
        wifiP2pManager.requestGroupInfo(wifiP2pChannel, new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                synchronized (p2pHasClient) {
                    if (null != group) {
                        if (group.isGroupOwner()) {
                            p2pHasClient[1] = !group.isClientListEmpty();
                        } else {
                            p2pHasClient[1] = true;
                        }
                    } else {
                        p2pHasClient[1] = false;
                    }
                    p2pHasClient[0] = true;
                    p2pHasClient.notifyAll();
                }
            }
        });

        synchronized (p2pHasClient) {
            if (!p2pHasClient[0]) {
                try {
                    p2pHasClient.wait(WAIT_ASYNC_MAX_MILLISECONDS);
                } catch (Exception ignore) {
                }
            }
        }
        VirtualDataUtils.logDebug(TAG, "getmP2pGoHasClient return  " + p2pHasClient[1]);
        return p2pHasClient[1];
    }

    /**
     * Virtual comm state listener registered in init with the main executor. It hands its work to
     * the handler, so virtualCommConnected changes on the handler thread.
     */
    public class MyTelephonyCbExt extends TelephonyCallbackExt
            implements TelephonyCallbackExt.VirtualCommServiceStateListener {
        private MyTelephonyCbExt() {
        }

        public void onVirtualcommServiceStateChanged(VirtualCommServiceState state) {
            VirtualDataUtils.logDebug(TAG, "onVirtualcommServiceStateChanged "
                    + state.getConnectType() + "," + state.getState());
            handler.post(() -> {
                // Same test as in updateVirtualCommState. A state check is sent only on an actual
                // change, and only when checkEnabled is set.
                boolean connected = ((state.getConnectType() & 0x02) != 0) && (state.getState() == 0);
                if (connected != virtualCommConnected) {
                    VirtualDataUtils.logDebug(TAG, "p2p device connected changed! "
                            + virtualCommConnected + "->" + connected);
                    virtualCommConnected = connected;
                    if (checkEnabled) {
                        Log.d(TAG, "p2p check enabled update");
                        handler.sendEmptyMessage(MSG_UPDATE_P2P_STATE);
                    }
                }
            });
        }
    }

    /**
     * Runs on the looper passed to init and handles the periodic state check and the delayed local
     * address notification.
     */
    public class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Stays false unless groupConnected and the virtual comm state both hold and the
            // remote peer check passes.
            boolean newConnected = false;

            switch (msg.what) {
                case MSG_UPDATE_P2P_STATE:

                    // Because && short-circuits, updateVirtualCommState runs only when
                    // groupConnected is true; it also refreshes virtualCommConnected as a side
                    // effect.
                    if (groupConnected && updateVirtualCommState()) {
                        // check that the remote data share peer is still reachable over p2p
                        boolean remotePeerValid;
                        P2pDataChannel dataChannel = P2pDataChannel.getInstance();
                        // A set remote MAC that is null or equals 02:00:00:00:00:00 fails the
                        // check, while a MAC that was never set passes in the else branch below.
                        if (dataChannel.remoteMacSet) {
                            String remoteAddr = dataChannel.remoteMacAddress;
                            if (null != remoteAddr && !remoteAddr.equals("02:00:00:00:00:00")) {
                                // Role 1 compares the remote MAC with the group owner address,
                                // role 2 looks for it in the peer list, and any other role fails
                                // the check.
                                int remoteRole = dataChannel.deviceType;
                                if (remoteRole == 1) {
                                    P2pConnecter connecter = getInstance();
                                    VirtualDataUtils.logDebug(TAG, "getmP2pGroupOwnerAddre ");
                                    // Same blocking request-and-wait pattern as
                                    // fetchThisDeviceAddr, here for the group owner address,
                                    // holding the handler thread for up to 200 ms.
                                    final boolean[] ownerAddrGotFlag = new boolean[]{false};
                                    final String[] p2pGroupOwnerAddr = new String[]{"02:00:00:00:00:00"};
                                    connecter.wifiP2pManager.requestGroupInfo(connecter.wifiP2pChannel,
                                            new WifiP2pManager.GroupInfoListener() {
                                                @Override
                                                public void onGroupInfoAvailable(WifiP2pGroup group) {
                                                    synchronized (ownerAddrGotFlag) {
                                                        if (null != group) {
                                                            p2pGroupOwnerAddr[0] = group.getOwner().deviceAddress;
                                                        } else {
                                                            p2pGroupOwnerAddr[0] = "02:00:00:00:00:00";
                                                        }
                                                        ownerAddrGotFlag[0] = true;
                                                        ownerAddrGotFlag.notifyAll();
                                                    }
                                                }
                                            });
                                    synchronized (ownerAddrGotFlag) {
                                        if (!ownerAddrGotFlag[0]) {
                                            try {
                                                ownerAddrGotFlag.wait(WAIT_ASYNC_MAX_MILLISECONDS);
                                            } catch (Exception ignore) {
                                            }
                                        }
                                    }
                                    String ownerAddr;
                                    if (connecter.isValidDeviceAddr(p2pGroupOwnerAddr[0])) {
                                        VirtualDataUtils.logDebug(TAG,
                                                "p2pGroupOwnerAddre is " + p2pGroupOwnerAddr[0]);
                                        ownerAddr = p2pGroupOwnerAddr[0];
                                    } else {
                                        ownerAddr = "02:00:00:00:00:00";
                                    }
                                    // If no valid owner address is obtained, the peer is accepted.
                                    // Otherwise it must match the remote MAC ignoring case, so
                                    // AA:BB:CC:DD:EE:FF equals aa:bb:cc:dd:ee:ff.
                                    if (!getInstance().isValidDeviceAddr(ownerAddr)) {
                                        remotePeerValid = true;
                                    } else {
                                        remotePeerValid = ownerAddr.equalsIgnoreCase(dataChannel.remoteMacAddress);
                                        VirtualDataUtils.logDebug("DataChannel",
                                                "checkDataShareRemotePeer: return  " + remotePeerValid);
                                    }
                                } else if (remoteRole == 2) {
                                    P2pConnecter connecter = getInstance();
                                    VirtualDataUtils.logDebug(TAG, "getmWifiP2pPeersAddr ");
                                    final boolean[] peersGotFlag = new boolean[]{false};
                                    // A new set is made for each check, and the listener clears it
                                    // again before filling it, so only the latest peer list is
                                    // kept.
                                    final HashSet<String> peersAddrs = new HashSet<>();
                                    peersAddrs.clear();
                                    connecter.wifiP2pManager.requestPeers(connecter.wifiP2pChannel,
                                            new WifiP2pManager.PeerListListener() {
                                                @Override
                                                public void onPeersAvailable(WifiP2pDeviceList list) {
                                                    synchronized (peersGotFlag) {
                                                        peersAddrs.clear();
                                                        for (WifiP2pDevice device : list.getDeviceList()) {
                                                            peersAddrs.add(device.deviceAddress);
                                                        }
                                                        peersGotFlag[0] = true;
                                                        peersGotFlag.notifyAll();
                                                    }
                                                }
                                            });
                                    synchronized (peersGotFlag) {
                                        if (!peersGotFlag[0]) {
                                            try {
                                                peersGotFlag.wait(WAIT_ASYNC_MAX_MILLISECONDS);
                                            } catch (Exception e) {
                                                VirtualDataUtils.logDebug(TAG, "getmWifiP2pPeersAddr err ");
                                            }
                                        }
                                    }
                                    VirtualDataUtils.logDebug(TAG, "getmWifiP2pPeersAddr wifi peer list size :"
                                            + peersAddrs.size() + " peers :" + peersAddrs.toString());
                                    // An empty list, including one left empty by a timeout, fails
                                    // the check. Otherwise the match is an exact, case-sensitive
                                    // lookup in the set.
                                    if (!peersAddrs.isEmpty()) {
                                        remotePeerValid = peersAddrs.contains(dataChannel.remoteMacAddress);
                                    } else {
                                        remotePeerValid = false;
                                    }
                                    VirtualDataUtils.logDebug("DataChannel",
                                            "checkDataShareRemotePeer: return  " + remotePeerValid);
                                } else {
                                    remotePeerValid = false;
                                    VirtualDataUtils.logDebug("DataChannel",
                                            "checkDataShareRemotePeer: return  " + remotePeerValid);
                                }
                            } else {
                                VirtualDataUtils.logDebug("DataChannel",
                                        "checkDataShareRemotePeer: invalid remote device");
                                remotePeerValid = false;
                            }
                        } else {
                            VirtualDataUtils.logDebug("DataChannel",
                                    "checkDataShareRemotePeer: never received remote send mac addr ,should be old version");
                            // No remote MAC has been received, so the peer cannot be compared and
                            // is treated as valid.
                            remotePeerValid = true;
                        }
                        newConnected = remotePeerValid;
                    }
                    // Called on every check, even when the conditions fail, so a lost link brings
                    // p2pConnected back to false.
                    updateP2pState(newConnected);

                    // Reschedules itself every 3 s while checkEnabled is true. Removing any
                    // pending copy first keeps at most one check queued.
                    if (checkEnabled) {
                        if (handler.hasMessages(MSG_UPDATE_P2P_STATE)) {
                            handler.removeMessages(MSG_UPDATE_P2P_STATE);
                        }
                        handler.sendEmptyMessageDelayed(MSG_UPDATE_P2P_STATE, CHECK_P2P_STATE_INTERVAL);
                    }

                    break;
                case MSG_UPDATE_P2P_LOCAL_ADDR:
                    updateP2pLocalAddr();
                    break;
                default:
                    VirtualDataUtils.logDebug(TAG, "unknown event " + msg.what);
                    break;
            }
        }
    }

    /**
     * Calls every listener with the new value only when it differs from p2pConnected; repeated
     * identical calls do nothing. The callbacks run synchronously on the caller's thread while the
     * listener set's monitor is held.
     */
    public final void updateP2pState(final boolean isConnected) {
        VirtualDataUtils.logDebug(TAG, "updateP2pState " + isConnected);
        if (isConnected != p2pConnected) {

            VirtualDataUtils.logDebug(TAG, "P2p connected changed!" +
                    p2pConnected + "->" + isConnected);
            p2pConnected = isConnected;
            synchronized (stateCallbacks) {
                for (IP2pStateCb resource : stateCallbacks) {
                    resource.stateChange(this.p2pConnected);
                }
            }
        }
    }

    /**
     * Calls localAddrChange on each listener while holding the set's monitor; it is triggered 200
     * ms after each this-device broadcast.
     */
    private void updateP2pLocalAddr() {
        VirtualDataUtils.logDebug(TAG, "updateP2pLocalAddr ");
        synchronized (stateCallbacks) {
            for (IP2pStateCb resource : stateCallbacks) {
                resource.localAddrChange();
            }
        }
    }

    /**
     * Must be called before any other use. The P2P channel answers on the main looper, while
     * broadcasts and network callbacks run on the given looper. It ends with several blocking
     * framework queries, each waiting up to 200 ms.
     */
    public final void init(final Context context, final Looper looper) {
        this.context = context;
        this.handler = new MyHandler(looper);
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.wifiP2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // Channel listener callbacks are delivered on the main looper, not on the handler looper.
        this.wifiP2pChannel = this.wifiP2pManager.initialize(context, Looper.getMainLooper(), P2pChannelListener.INSTANCE);

        OplusTelephonyManager.getInstance(context).registerTelephonyCallbackExt(
                0, context.getMainExecutor(), telephonyCallback);

        // register receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        // Passing the handler makes onReceive run on the handler's looper thread.
        context.registerReceiver(p2pReceiver, intentFilter, null, this.handler);

        // register network req
        NetworkRequest request = new NetworkRequest.Builder().
                clearCapabilities().
                addTransportType(NetworkCapabilities.TRANSPORT_WIFI).
                addCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P).build();
        // clearCapabilities drops the builder's default capabilities, so this matches any Wi-Fi
        // transport network that has the P2P capability.
        connectivityManager.registerNetworkCallback(request, networkCallback, this.handler);

        // Sets both flags directly instead of waiting for a broadcast; p2pConnected stays false
        // until the first MSG_UPDATE_P2P_STATE is handled.
        groupConnected = checkP2pConnected();
        virtualCommConnected = updateVirtualCommState();

        synchronized (instanceLock) {
            // The address is fetched only when a group is connected; otherwise it keeps its
            // 00:00:00:00:00:00 starting value until a this-device broadcast arrives.
            if (groupConnected) {
                thisDeviceAddr = fetchThisDeviceAddr();
            }
        }
    }

    /**
     * Implemented by listeners in stateCallbacks. stateChange receives the new p2pConnected value,
     * and localAddrChange carries no data.
     */
    public interface IP2pStateCb {
        void stateChange(boolean isConnected);

        void localAddrChange();
    }

}

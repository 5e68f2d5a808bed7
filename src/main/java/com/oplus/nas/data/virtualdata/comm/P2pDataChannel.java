/*
 * Holds the local and remote P2P MAC addresses and an available flag for a peer-to-peer data
 * channel built on the P2pConnecter singleton. init must run first: it creates the handler,
 * initialises the connecter on the same looper, registers stateListener and reads the local
 * address. Connecter callbacks are moved onto this handler before fields change and
 * DataChannelListener instances are told. The start and stop methods drive checking through the
 * connecter's checkEnabled flag and its message 1.
 */
package com.oplus.nas.data.virtualdata.comm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.OplusTelephonyManager;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Objects;

public final class P2pDataChannel {

    public Context context;
    public static P2pDataChannel instance;
    public Handler handler;
    public String localMacAddress = "02:00:00:00:00:00";//本机mac地址
    public String remoteMacAddress = "02:00:00:00:00:00"; //对端mac地址
    /**
     * Becomes true only through setRemoteMac with an accepted address. init resets it, but
     * remoteMacAddress keeps its last value.
     */
    public boolean remoteMacSet = false;
    /**
     * Written by type-1 MainThreadTask runs on this handler. It is the value passed to stateChange
     * listeners.
     */
    public boolean stateFlag = false;
    public final HashSet<DataChannelListener> listeners = new HashSet<>();
    public int deviceType;

    public static P2pDataChannel getInstance() {
        synchronized (P2pDataChannel.class) {
            if (instance == null) {
                instance = new P2pDataChannel();
            }
            return instance;
        }
    }
    public void stopCheckP2pConnected() {
        P2pConnecter connecter = P2pConnecter.getInstance();
        VirtualDataUtils.logDebug("P2pConnecter","stopCheckP2pConnected");
        connecter.checkEnabled = false;
         // Drops any pending delayed check before posting an immediate checkP2pConnected, which
         // then runs with checkEnabled already false.
         if(connecter.handler.hasMessages(1)) {
             connecter.handler.removeMessages(1);
         }
        connecter.handler.post(() -> {
            connecter.checkP2pConnected();
        });
    }

   public void startCheckP2pConnected() {
        P2pConnecter connecter = P2pConnecter.getInstance();
        VirtualDataUtils.logDebug("P2pConnecter","startCheckP2pConnected");
        // The flag is set before the delayed message so the check that runs 200 ms later sees
        // checking enabled.
        connecter.checkEnabled = true;
        // 消息1：检测p2p连接
        connecter.handler.sendEmptyMessageDelayed(1,200);
    }

    public void init(@NonNull Context context, @NonNull Looper looper) {
        this.context = context;
        this.handler = new Handler(looper);
        remoteMacSet = false;
        OplusTelephonyManager oplusTelephonyManager = OplusTelephonyManager.getInstance(this.context);
        deviceType = oplusTelephonyManager.getVirtualcommDeviceType();
        // The connecter is initialised before its callback list is touched and before its address
        // is read.
        P2pConnecter.getInstance().init(context, looper);
        P2pConnecter connecter = P2pConnecter.getInstance();
        synchronized (connecter.stateCallbacks) {
            connecter.stateCallbacks.add(stateListener);
        }
        localMacAddress = P2pConnecter.getInstance().fetchThisDeviceAddr();
    }

    public void setRemoteMac(String mac) {
        // Null, empty and the initial default address are rejected, and the current remote address
        // and remoteMacSet are left as they were.
        if (mac == null || mac.equals("") || mac.equals("02:00:00:00:00:00")) {
            VirtualDataUtils.logDebug("DataChannel","invalid remote mac addr ,not set " );
            return;
        }
        remoteMacAddress = mac;
        remoteMacSet = true;
        P2pConnecter connecter = P2pConnecter.getInstance();
        VirtualDataUtils.logDebug("P2pConnecter", " triggerCheckP2pUpdate");
        // A new remote address triggers a check 200 ms later, but only while checking is enabled.
        if (connecter.checkEnabled) {
            connecter.handler.sendEmptyMessageDelayed(1, 200);
        }
        VirtualDataUtils.logDebug("DataChannel","set remote mac " + remoteMacAddress);
    }

    public interface DataChannelListener {
        void onRemoteMacChanged(@NonNull String mac);//对端mac变化

        void stateChange(boolean available);//数据通道状态改变
    }

    // 监听p2p连提状态变化
    final class P2pStateListener implements P2pConnecter.IP2pStateCb {

        /**
         * Lets MainThreadTask reach this channel's stateFlag and listeners when it handles type 1.
         */
        final P2pDataChannel owner = P2pDataChannel.this;

        /**
         * Hands the state to the channel handler as a type-1 MainThreadTask, which updates
         * stateFlag and notifies only on change.
         */
        @Override
        public void stateChange(boolean state) {
            handler.post(new MainThreadTask(this, state,1));
        }

        @Override
        public void localAddrChange() {
            // Runs on the channel handler. The address is fetched again and compared with the
            // stored one, and listeners get onRemoteMacChanged with the new local address only
            // when it differs. An unchanged address is logged as an error.
            handler.post(() -> {
               //p2p本机地址变化，重新获取本机mac
                String localMac = P2pConnecter.getInstance().fetchThisDeviceAddr();
                if(!Objects.equals(localMac,localMacAddress)) {
                    VirtualDataUtils.logDebug("P2pConnecter","fetch new local mac addr:" + localMac);
                    localMacAddress = localMac;
                    synchronized (listeners) {
                        for (DataChannelListener listener : listeners) {
                            listener.onRemoteMacChanged(localMac);
                        }
                    }
                } else{
                    VirtualDataUtils.logError("P2pConnecter","p2p state cb but mac of device not ready or exception!");
                }
            });
        }
    }
    /**
     * Created with the channel instance so that init can register it with the connecter.
     */
    public P2pStateListener stateListener = new P2pStateListener();
}

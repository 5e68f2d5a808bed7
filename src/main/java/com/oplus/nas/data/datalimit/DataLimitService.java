/*
 * Binder service that runs one data-limit policy per available network. The constructor checks a
 * platform feature flag and either posts init to the handler or registers an observer that posts
 * init once the flag turns on. init builds the shared monitors and config, registers config,
 * network and Olk callbacks, and, when the config enables the feature, starts a policy for each
 * network in mLimitPolicys keyed by netId. The shown changes to that map are all posted to the
 * handler. The Binder methods set and clear thermal limits, query a policy's state and register
 * clients whose callbacks receive policy events.
 */
package com.oplus.nas.data.datalimit;

import android.content.Context;
import android.net.Network;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.android.internal.util.DumpUtils;
import com.oplus.content.OplusFeatureConfigManager;
import com.oplus.nas.data.comm.AppForegroundMonitor;
import com.oplus.nas.data.comm.DataNetworkManager;
import com.oplus.nas.data.comm.NetworkUtils;
import com.oplus.nas.data.comm.ScreenStateMonitor;
import com.oplus.network.IDataLimitEventCb;
import com.oplus.network.IOplusDataLimit;
import com.oplus.network.OlkManager;
import com.oplus.network.OlkStreamParam;

import util.EffectUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class DataLimitService extends IOplusDataLimit.Stub {
	private static final String TAG = "DataLimitService";
	/**
	 * Callers running as these two uids skip the permission check in every Binder entry point; any
	 * other uid must hold the persistent permission.
	 */
	private static final int PHONE_UID = 1001;
	private static final int SYSTEM_UID = 1000;
	/**
	 * Holds at most one policy per netId; the code shown reads and writes it only in work posted
	 * to mHandler, which is why getDataLimitState queries it through a post.
	 */
	private final HashMap<Integer, DataLimitPolicy> mLimitPolicys = new HashMap<>();
	private DataLimitAppManager mLimitApps;
	private DataLimitConfig mLimitConfig;
	private DataLimitRecorder mLimitRecord;
	private SpeedMonitor mLimitSpeed;
	private DataLimitScore mLimitScore;
	private ScreenStateMonitor mDataEvent;
	private AppForegroundMonitor mDataApps;
	private DataNetworkManager mDataNetwork;
	DataLimitCmd mLimitCmd;
	/**
	 * True only while both config flags allow limiting; network connect events and config toggles
	 * compare against it.
	 */
	boolean mFeatureEnable = false;
	/**
	 * Set before init is posted, so neither the constructor path nor the feature observer can
	 * schedule init twice.
	 */
	boolean mInitFlag = false;
	private Context mContext;
	Handler mHandler;
	/**
	 * Guarded by its own monitor, because Binder threads register and unregister while policy
	 * events iterate it.
	 */
	private final ArrayList<IDataLimitEventCb> mLimitCbList;
	private static final String DPI_CONFIG_PATH = "network_data_dpiconfig.xml";
	private static final String DATALIMIT_CONFIG_PATH = "network_data_otunnelconfig.xml";
	private static final String DATASCORE_CONFIG_PATH = "network_data_dataevalconfig.xml";
	/**
	 * Set together with mDataFilePath by the dump fetch command just before dumpConfig reads them.
	 */
	private String mSystemFilePath = "";
	private String RUS_PATH = "rus";
	private String mDataFilePath = "";

	public DataLimitService(Context context, Looper mLooper) {
		this.mLimitCbList = new ArrayList<>();
		this.mContext = context;
		this.mHandler = new Handler(mLooper);
		if(!OplusFeatureConfigManager.getInstance().hasFeature(
		    "oplus.software.radio.data_limit")) {
			NetworkUtils.logErrorWithTag(TAG, "feature not enabled!! need enable in feature xml");
			registerFeatureChange();
			return;
		}
		this.mInitFlag = true;
		// Posted rather than run inline, so init and every later callback run in order on the same
		// looper thread.
		this.mHandler.post(() -> {
			init();
		});
	}
	/**
	 * Reads the fields, not the parameters of the same name: it prints the config copy under the
	 * app files dir when that file exists, otherwise the bundled asset under the rus folder.
	 */
	private void dumpConfig(FileDescriptor fd, PrintWriter pw, String mDataFilePath, String mSystemFilePath) throws IOException {
		InputStream in = null;
		if (this.mDataFilePath != null && this.mSystemFilePath != null) {
            if (!new File(this.mDataFilePath).exists()) {
                Context context = this.mContext;
                in = context.getAssets().open(this.mSystemFilePath);
            } else {
                in = new FileInputStream(this.mDataFilePath);
            }
            pw.println(mLimitConfig.readStream(in));
        } else {
            dumpHelp(fd, pw);
        }
	}
	private void dumpHelp(FileDescriptor fd, PrintWriter pw) {
		pw.println("  help:");
		pw.println("  dumpsys oplusdatalimit <arg1> <arg2>");
		pw.println("  action fetch <datalimitconfig>");
    }
	/**
	 * Order matters: the config must exist before the app manager, speed monitor and recorder that
	 * take it. Listeners are registered before the feature check, so a later config change can
	 * still switch limiting on after an early return. Any exception is logged and leaves whatever
	 * was built so far in place.
	 */
	final void init() {
		try {
			this.mDataApps = AppForegroundMonitor.getInstance();
			this.mDataNetwork = DataNetworkManager.getInstance();
			this.mDataEvent = ScreenStateMonitor.getInstance();
			this.mLimitConfig = DataLimitConfig.getInstance(this.mContext, this.mHandler.getLooper());
			this.mLimitApps = new DataLimitAppManager(this.mContext, this.mHandler.getLooper(), this.mDataApps,
					this.mLimitConfig);
			this.mLimitSpeed = new SpeedMonitor(this.mHandler.getLooper(), this.mLimitConfig);
			this.mLimitCmd = new DataLimitCmd();
			this.mLimitScore = new DataLimitScore(this.mContext, this.mHandler.getLooper());
			this.mLimitRecord = new DataLimitRecorder(this.mContext, this.mDataNetwork, this.mLimitConfig);
			this.mLimitConfig.addConfigChangeListener(this.mConfigChange);
			this.mDataNetwork.addListener(this.mNetworkChange);
			OlkManager.getInstance(this.mContext).registerInterfaceCallback(47, this.mOlkCb);
			// Both the feature flag and the engineer flag must be set; either one false leaves the
			// service idle.
			this.mFeatureEnable = this.mLimitConfig.featureEnabled && this.mLimitConfig.engineerEnable;
			if (!this.mFeatureEnable) {
				NetworkUtils.logErrorWithTag(TAG, "feature not enabled!! need enable in wifi config xml");
				return;
			}
			// Integer division, e.g. a minRate of 1000 gives a speedSize of 250, and a minRate of
			// 7 gives 1.
			this.mLimitSpeed.speedSize = this.mLimitConfig.minRate / 4;
			this.mLimitCmd.setAllEnabled(true);
			startLimitPolices();
		} catch (Exception e) {
			NetworkUtils.logErrorWithTag(TAG, EffectUtils.newBuilderWith("init DataLimitService failed!").append(e.getMessage()).toString());
		}
	}
	/**
	 * Only "fetch datalimitconfig" prints the config; no arguments, a missing second argument or
	 * any other word prints help.
	 */
	private void processDumpCmd(FileDescriptor fd, PrintWriter pw, String[] args) throws IOException {
		if (args.length < 1) {
            dumpHelp(fd, pw);
            return;
        }
        if ("fetch".equals(args[0])) {
            if (args.length < 2) {
                dumpHelp(fd, pw);
                return;
            }
			if("datalimitconfig".equals(args[1])) {
				this.mDataFilePath = this.mContext.getFilesDir() + File.separator + DATALIMIT_CONFIG_PATH;
                this.mSystemFilePath = new StringBuilder().append(this.RUS_PATH).append(File.separator).append(DATALIMIT_CONFIG_PATH).toString();
				dumpConfig(fd, pw, this.mDataFilePath, this.mSystemFilePath);
			}else {
				dumpHelp(fd, pw);
			}
        } else {
            dumpHelp(fd, pw);
        }
	}
	/**
	 * The observer fires on feature list updates; init is posted only the first time the flag is
	 * seen on while mInitFlag is still false, so later updates do nothing.
	 */
	private void registerFeatureChange() {
		NetworkUtils.logDebugWithTag(TAG, "registerFeatureChange");
		List<String> mReFeatures = new ArrayList<>();
		mReFeatures.add("oplus.software.radio.data_limit");
		OplusFeatureConfigManager.getInstance()
				.registerFeatureObserver(mReFeatures, new OplusFeatureConfigManager.OnFeatureObserver() {
					@Override
					public void onFeatureUpdate(List<String> list) {
						NetworkUtils.logDebugWithTag(DataLimitService.TAG,
								EffectUtils.newBuilderWith("onFeatureUpdate ").append(Arrays.toString(list.toArray())).toString());
						if (list.contains("oplus.software.radio.data_limit")) {
							boolean openFlag = OplusFeatureConfigManager.getInstance()
									.hasFeature("oplus.software.radio.data_limit");
							NetworkUtils.logDebugWithTag(DataLimitService.TAG,
									new StringBuilder().append("FEATURE_NW_DATA_LIMIT ").append(openFlag).append(", ")
											.append(mInitFlag).toString());
							if (openFlag && !mInitFlag) {
								mInitFlag = true;
								mHandler.post(() -> {
									init();
								});
							}
						}
					}
				});
	}
	/**
	 * Runs on the handler and does nothing when enable matches the current state. Turning on
	 * enables all commands and starts policies for the available networks, while turning off
	 * disables commands and stops every policy. speedSize is recomputed either way before
	 * mFeatureEnable is updated.
	 */
	private final DataLimitConfig.IConfigChange mConfigChange = new DataLimitConfig.IConfigChange() {
		@Override
		public void featureEnableChange(boolean enable) {
			mHandler.post(() -> {
				if (mFeatureEnable != enable) {
					if (enable) {
						mLimitCmd.setAllEnabled(true);
						startLimitPolices();
					} else {
						mLimitCmd.setAllEnabled(false);
						stopLimitPolices();
					}
					mLimitSpeed.speedSize = mLimitConfig.minRate / 4;
					NetworkUtils.logDebugWithTag(TAG, EffectUtils.newBuilderWith("featureEnableChange ").append(mFeatureEnable).append("->")
							.append(enable).toString());
					mFeatureEnable = enable;
				}
			});
		}
	};
	/**
	 * Each non-null network gets a policy through startLimitPolicyInner; null entries are logged
	 * and skipped, and an empty or null array starts nothing.
	 */
	private void startLimitPolices() {
		Network[] networks = mDataNetwork.getAvailableNetworks();
		if (networks != null && networks.length != 0) {
			for (Network network : networks) {
				if (network != null) {
					startLimitPolicyInner(network);
				} else {
					NetworkUtils.logErrorWithTag(TAG, "network is null!");
				}
			}
		} else {
			NetworkUtils.logDebugWithTag(TAG, "startLimitPolices networks is null");
		}
	}
	/**
	 * Each policy is sent message 1, the same message used for single-network stops, and the map
	 * is cleared after the loop so it is not changed while being iterated.
	 */
	private void stopLimitPolices() {
		for (Map.Entry<Integer, DataLimitPolicy> entry : this.mLimitPolicys.entrySet()) {
			entry.getValue().sendMessage(1);
		}
		this.mLimitPolicys.clear();
	}
	/**
	 * An existing policy with an interface name is kept and the call returns. An existing policy
	 * without one is sent message 1 and replaced. Each new policy reports back through
	 * mPolicyEventCb.
	 */
	final void startLimitPolicyInner(Network network) {
		DataLimitPolicy limitPolicy = this.mLimitPolicys.get(network.netId);
		if (limitPolicy != null && limitPolicy.ifaceName != null) {
			NetworkUtils.logErrorWithTag(TAG, new StringBuilder().append("mLimitPolicys contain netid!").append(network).toString());
			return;
		}
		if (limitPolicy != null) {
			limitPolicy.sendMessage(1);
			this.mLimitPolicys.remove(network.netId);
		}
		DataLimitPolicy policy = new DataLimitPolicy(this.mContext, this.mLimitConfig, this.mDataApps,
				this.mLimitApps, this.mLimitSpeed, this.mDataNetwork, this.mLimitCmd, this.mDataEvent,
				this.mLimitScore, this.mLimitRecord, network, this.mPolicyEventCb, this.mHandler.getLooper());
		this.mLimitPolicys.put(network.netId, policy);
	}
	/**
	 * Policies call these to fan events out to every registered client; the list lock keeps
	 * registration from changing it mid-loop, and a failing client is only logged so the rest
	 * still receive the event.
	 */
	private final DataLimitPolicy.IEventNotify mPolicyEventCb = new DataLimitPolicy.IEventNotify() {
		@Override
		public void eventNotify(int netId, int value) {
			synchronized (DataLimitService.this.mLimitCbList) {
				for (IDataLimitEventCb eventCb : DataLimitService.this.mLimitCbList) {
					try {
						NetworkUtils.logDebugWithTag(DataLimitService.TAG, new StringBuilder().append("PolicyEventCb eventNotify event").append(value).toString());
						eventCb.dataLimitEvent(netId, value);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void stateChange(int netId, int value) {
			synchronized (DataLimitService.this.mLimitCbList) {
				for (IDataLimitEventCb eventCb : DataLimitService.this.mLimitCbList) {
					try {
						eventCb.dataLimitStateChange(netId, value);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * An unknown netid is ignored; otherwise the policy gets the same stop message used elsewhere
	 * before its entry is dropped.
	 */
	final void stopLimitPolicyInner(int netid) {
		DataLimitPolicy limitPolicy = this.mLimitPolicys.get(netid);
		if (limitPolicy != null) {
			limitPolicy.sendMessage(1);
			this.mLimitPolicys.remove(netid);
		}
	}
	/**
	 * A connect is dropped while the feature is off, but a loss is always posted, so an interface
	 * can be disabled and a policy stopped regardless of the current flag. The int argument is
	 * used as the netId when stopping.
	 */
	private final DataNetworkManager.NetworkListener mNetworkChange = new DataNetworkManager.NetworkListener() {
		@Override
		public void onNetworkConnected(int i, String string, Network network) {
			if (!DataLimitService.this.mFeatureEnable) {
				NetworkUtils.logDebugWithTag(DataLimitService.TAG, "feature not enabled!");
			} else {
				DataLimitService.this.mHandler.post(() -> {
					NetworkUtils.logDebugWithTag(DataLimitService.TAG, new StringBuilder().append("onNetworkConnected ").append(i).append(", ").append(string).append(",")
							.append(network).toString());
					DataLimitService.this.mLimitCmd.setInterfaceEnabled(string, true);
					DataLimitService.this.startLimitPolicyInner(network);
				});
			}
		}

		@Override
		public void onNetworkLost(int i, String string, Network network) {
			DataLimitService.this.mHandler.post(() -> {
				NetworkUtils.logDebugWithTag(DataLimitService.TAG, new StringBuilder().append("onNetworkLost ").append(i).append(", ").append(string).append(",")
						.append(network).toString());
				DataLimitService.this.mLimitCmd.setInterfaceEnabled(string, false);
				DataLimitService.this.stopLimitPolicyInner(i);
			});
		}

		@Override
		public void onNetworkRatChange(int i, int rat) {
		}

		@Override
		public void onVpnStateChange(boolean bl) {
		}
	};

	/**
	 * Every callback posts its work to the handler; the two socket priority callbacks only log.
	 */
	private final OlkManager.OlkListener mOlkCb = new OlkManager.OlkListener() {
		@Override
		public void clearSocketPriorityCallback(String packageName, OlkStreamParam olkStreamParam) {
			DataLimitService.this.mHandler.post(() -> {
				NetworkUtils.logDebugWithTag(DataLimitService.TAG, new StringBuilder().append("clearSocketPriorityCallback ").append(packageName)
						.append(", param:").append(olkStreamParam).toString());
			});
		}

		@Override
		public void setApBandwithCallback(String packageName, int rxBw, int txBw) {
			DataLimitService.this.mHandler.post(() -> {
				NetworkUtils.logDebugWithTag(DataLimitService.TAG, new StringBuilder().append("setApBandwithCallback ").append(packageName).append(", rxBw:")
						.append(rxBw).append(",txBw:").append(txBw).toString());
				DataLimitConfig config = DataLimitService.this.mLimitConfig;
				// A zero rx and tx bandwidth clears the app's custom need
				synchronized (config.appPriorityPairs) {
					if (config.appPriorityPairs.get(packageName) == null) {
						if (rxBw == 0 && txBw == 0) {
							NetworkUtils.logDebugWithTag("DataLimitConfig", "updateAppCustomNeedBw reset bw");
						} else {
							config.appPriorityPairs.put(packageName, new Pair<>(rxBw, txBw));
							NetworkUtils.logDebugWithTag("DataLimitConfig", "updateAppCustomerNeedBw add:" + packageName + "," + rxBw + "," + txBw);
						}
					} else if (rxBw == 0 && txBw == 0) {
						config.appPriorityPairs.remove(packageName);
						NetworkUtils.logDebugWithTag("DataLimitConfig", "updateAppCustomNeedBw reset bw clear");
					} else {
						config.appPriorityPairs.put(packageName, new Pair<>(rxBw, txBw));
						NetworkUtils.logDebugWithTag("DataLimitConfig", "updateAppCustomerNeedBw update:" + packageName + "," + rxBw + "," + txBw);
					}
				}
				DataLimitService.this.mLimitApps.updateAppNeedRate();
			});
		}

		@Override
		public void setApStateCallback(String packageName, boolean slow) {
			DataLimitService.this.mHandler.post(() -> {
				boolean foreground = DataLimitService.this.mDataApps.getForegroundApps().contains(packageName);
				NetworkUtils.logDebugWithTag(DataLimitService.TAG, new StringBuilder().append("setApStateCallback package ").append(packageName)
						.append(" foreground ").append(foreground).append(" set delay:").append(slow).toString());
				if (foreground) {
					DataLimitService.this.mLimitRecord.slowState = slow;
				}
			});
		}

		@Override
		public void setRealTimeEventCallback(String packageName, int event) {
			DataLimitService.this.mHandler.post(() -> {
				NetworkUtils.logDebugWithTag(DataLimitService.TAG, new StringBuilder().append("setRealTimeEventCallback ").append(packageName)
						.append(", event:").append(event).toString());
				if (event == 1) {
					DataLimitService.this.mLimitApps.setVideoMeetingApp(packageName, true);
				} else if (event == 2) {
					DataLimitService.this.mLimitApps.setVideoMeetingApp(packageName, false);
				}
			});
		}

		@Override
		public void setSocketPriorityCallback(String packageName, OlkStreamParam olkStreamParam) {
			DataLimitService.this.mHandler.post(() -> {
				NetworkUtils.logDebugWithTag(DataLimitService.TAG, new StringBuilder().append("setSocketPriorityCallback ").append(packageName)
						.append(", param:").append(olkStreamParam).toString());
			});
		}
	};

	/**
	 * Updates the netId's thermal config in place, or adds one, then notifies that netId's
	 * listener if one is registered. The two locks are taken one after the other, not nested, and
	 * the result is always true.
	 */
	public boolean setThermalDataLimit(int netId, long rxRate, long txRate) {
		int uid = Binder.getCallingUid();
		if(uid != PHONE_UID && uid != SYSTEM_UID) {
			this.mContext.enforceCallingOrSelfPermission("com.oplus.permission.safe.PERSISTENT",
					"DataLimitService");
		}
		NetworkUtils.logDebugWithTag(TAG, new StringBuilder().append("setThermalDataLimit ").append(netId)
				.append(",rx=").append(rxRate).append(",tx=").append(txRate).toString());
		ThermalSpeedManager thermalManager = ThermalSpeedManager.getInstance();
		synchronized(thermalManager.thermalConfigs) {
			if(thermalManager.thermalConfigs.containsKey(netId)) {
				ThermalSpeedManager.ThermalSpeedConfig thermalConfig = thermalManager.thermalConfigs.get(netId);
				thermalConfig.rxLimit = rxRate;
				thermalConfig.txLimit = txRate;
			}else {
				thermalManager.thermalConfigs.put(netId, new ThermalSpeedManager.ThermalSpeedConfig(rxRate, txRate));
			}
		}
		synchronized(thermalManager.thermalListeners) {
			if(thermalManager.thermalListeners.containsKey(netId)) {
				ThermalSpeedManager.ThermalLimitListener thermalListener = thermalManager.thermalListeners.get(netId);
				thermalListener.onThermalLimitChanged();
			}
		}
		return true;
	}
	/**
	 * Returns false without notifying anyone when no config exists for netId; otherwise the config
	 * is removed before the registered listener, if any, is told to re-read it.
	 */
	public boolean clearThermalDataLimit(int netId) {
		int uid = Binder.getCallingUid();
		if(uid != PHONE_UID && uid != SYSTEM_UID) {
			this.mContext.enforceCallingOrSelfPermission("com.oplus.permission.safe.PERSISTENT",
					"DataLimitService");
		}
		NetworkUtils.logDebugWithTag(TAG, new StringBuilder().append("clearThermalDataLimit ").append(netId).toString());
		ThermalSpeedManager thermalManager = ThermalSpeedManager.getInstance();
		synchronized(thermalManager.thermalConfigs) {
			if(!thermalManager.thermalConfigs.containsKey(netId)) {
				NetworkUtils.logDebugWithTag("DataLimitThermal", new StringBuilder().append("not netId thermal config found!").append(netId).toString());
				return false;
			}
			thermalManager.thermalConfigs.remove(netId);
		}
		synchronized(thermalManager.thermalListeners) {
			if(thermalManager.thermalListeners.containsKey(netId)) {
				ThermalSpeedManager.ThermalLimitListener thermalListener = thermalManager.thermalListeners.get(netId);
				thermalListener.onThermalLimitChanged();
			}
		}
		return true;
	}
	/**
	 * Posts the lookup to the handler and blocks this Binder thread for the answer. With no answer
	 * within the timeout the initial 0 is returned; a missing policy or an exception gives -1.
	 */
	public int getDataLimitState(int netId) {
		int uid = Binder.getCallingUid();
		if(uid != PHONE_UID && uid != SYSTEM_UID) {
			this.mContext.enforceCallingOrSelfPermission("com.oplus.permission.safe.PERSISTENT",
					"DataLimitService");
		}
		try {
			// Serves both as the value holder and as the monitor the handler notifies.
			AtomicInteger state = new AtomicInteger(0);
			this.mHandler.post(() -> queryPolicyState(this, netId, state));
			// Wait at most one second for the handler thread to report the state
			synchronized(state) {
				state.wait(1000);
				// If the handler finished before wait began, the notify is missed and the full
				// second passes, but get still returns the value already stored.
				return state.get();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	/** On the handler thread: puts the state of netId's policy (-1 with none) in state and wakes the waiter. */
	public static void queryPolicyState(DataLimitService svc, int netId, AtomicInteger state) {
		DataLimitPolicy policy = svc.mLimitPolicys.get(netId);
		int newState = policy != null ? policy.getStateType() : -1;
		// Must lock the same object the caller waits on, since notifyAll without holding its
		// monitor throws IllegalMonitorStateException.
		synchronized(state) {
			state.set(newState);
			state.notifyAll();
		}
	}
	/**
	 * Duplicates are ignored via contains. The death link removes the callback when its client
	 * process dies, and if linking throws the callback is not added and only an error is logged.
	 */
	public void registerDataLimitEvent(IDataLimitEventCb dataLimitEventCb) {
		int uid = Binder.getCallingUid();
		if(uid != PHONE_UID && uid != SYSTEM_UID) {
			this.mContext.enforceCallingOrSelfPermission("com.oplus.permission.safe.PERSISTENT",
					"DataLimitService");
		}
		synchronized(this.mLimitCbList) {
			try {
				if (!this.mLimitCbList.contains(dataLimitEventCb)) {
					dataLimitEventCb.asBinder().linkToDeath(() -> {
						unregisterDataLimitEvent(dataLimitEventCb);
					}, 0);
					this.mLimitCbList.add(dataLimitEventCb);
					NetworkUtils.logDebugWithTag(TAG, "registerDataLimitEvent");
				}
			} catch (Exception e) {
				NetworkUtils.logErrorWithTag(TAG, "registerDataLimitEvent failed!");
			}
		}
	}
	/**
	 * Removing a callback that is not in the list changes nothing.
	 */
	public void unregisterDataLimitEvent(IDataLimitEventCb dataLimitEventCb) {
		int uid = Binder.getCallingUid();
		if(uid != PHONE_UID && uid != SYSTEM_UID) {
			this.mContext.enforceCallingOrSelfPermission("com.oplus.permission.safe.PERSISTENT",
					"DataLimitService");
		}
		synchronized(this.mLimitCbList) {
			this.mLimitCbList.remove(dataLimitEventCb);
			NetworkUtils.logDebugWithTag(TAG, "unregisterDataLimitEvent");
		}
	}
	/**
	 * Returns silently without dump permission; no arguments print help, and any exception from
	 * the command is logged instead of reaching the dump caller.
	 */
	public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
		if (!DumpUtils.checkDumpPermission(this.mContext, TAG, pw)) {
			return;
		}
		try {
			if (args == null || args.length == 0) {
				dumpHelp(fd, pw);
			} else {
				processDumpCmd(fd, pw, args);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "dump: failed", e);
		}
	}
}

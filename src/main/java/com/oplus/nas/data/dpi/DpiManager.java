/*
 * Keeps a DPI setting and a small uid table in step with configuration by sending protobuf
 * requests over netlink. init builds a handler on the given looper, creates the config and
 * registers two listeners: a config change posts a DpiTask and a package event posts a
 * PackageChangeTask onto that handler, so that work runs on the looper thread. sendDpiUids and
 * sendMatchAllUidEnable each build a RequestMessage and pass along a handler message whose what
 * value (1 or 2) tells DpiHandler which reply it is logging. init must run before any send, since
 * both sends use handler and config.
 */
package com.oplus.nas.data.dpi;

import android.content.Context;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.oplus.nas.data.comm.AppForegroundMonitor;
import com.oplus.nas.data.comm.NetworkUtils;
import com.oplus.netlink.proto.OplusNetlinkMsgProto;
import netlink.NetlinkManager;
import util.EffectUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public final class DpiManager {
   /**
    * Lazily created by getInstance under the class lock; init must still be called once before the
    * instance is used.
    */
   public static DpiManager instance;

   /**
    * Holds the last value read from config.dpiEnabled by sendMatchAllUidEnable.
    */
   public boolean matchAllUidEnable;
   public HashMap<String, Long> uidTimestamps = new HashMap<>();
   public HashMap<String, Integer> uidMap = new HashMap<>();
   public HashSet<String> dpiApps = new HashSet<>();
   public DpiHandler handler;
   /**
    * Both callbacks only hand work to handler; matchUidEnableChange resends whatever
    * config.dpiEnabled holds rather than using its argument.
    */
   public DpiConfig.IDpiConfigNotify configNotify = new DpiConfig.IDpiConfigNotify() {
      @Override // com.oplus.nas.data.dpi.DpiConfig$IDpiConfigNotify
      public void configChange() {
         DpiManager.this.handler.post(new DpiTask(DpiManager.this, 1));
      }

      @Override // com.oplus.nas.data.dpi.DpiConfig$IDpiConfigNotify
      public void matchUidEnableChange(boolean enable) {
         DpiManager.this.sendMatchAllUidEnable();
      }
   };
   /**
    * Only posts a PackageChangeTask carrying the action, package and uid, so the handling runs on
    * the looper given to init.
    */
   public AppForegroundMonitor.AppEventListener uidCallback = new AppForegroundMonitor.AppEventListener() {
      @Override
      public void onPackageEvent(String action, String packageName, int uid) {
         DpiManager.this.handler.post(new PackageChangeTask(DpiManager.this, action, packageName, uid));
      }
   };
   public DpiConfig config;

   public void init(Context context, Looper looper) {
      // Created first because the config listener posts to it and every send takes its reply
      // message from it.
      this.handler = new DpiHandler(looper);
      this.config = new DpiConfig(context, looper);
      // Added before the config's first parse, which is posted to the same looper.
      this.config.notifyListeners.add(configNotify);
      AppForegroundMonitor.getInstance().addForegroundListener(uidCallback);
   }

   public static DpiManager getInstance() {
      synchronized (DpiManager.class) {
         if (instance == null) {
            instance = new DpiManager();
         }
         return instance;
      }
   }

   /**
    * The flag is mapped to 1 or 0 for the request, and the reply comes back to handler as a what-2
    * message.
    */
   public void sendMatchAllUidEnable() {
      this.matchAllUidEnable = this.config.dpiEnabled;
      int enable = (this.matchAllUidEnable) ? 1 : 0;
      OplusNetlinkMsgProto.RequestSetDpiMatchAllUidEable.Builder requset = OplusNetlinkMsgProto.RequestSetDpiMatchAllUidEable.newBuilder();
      requset.setEnable(enable);
      OplusNetlinkMsgProto.RequestMessage.Builder msg = OplusNetlinkMsgProto.RequestMessage.newBuilder().setRequestSetDpiMatchAllUidEable(requset);
      NetlinkManager.getInstance().sendRequest(14, msg, this.handler.obtainMessage(2));
   }

   /**
    * All three uid fields are set to 0 first, so a package missing from uids is sent as 0 rather
    * than left unset; e.g. a map holding only one of the three keys sends that uid and 0 for the
    * other two.
    */
   public void sendDpiUids(HashMap<String, Integer> uids) {
      OplusNetlinkMsgProto.RequestSetDpiUid.Builder requset = OplusNetlinkMsgProto.RequestSetDpiUid.newBuilder();
      requset.setTmgpSgameUid(0);
      requset.setHaytapMarketUid(0);
      requset.setLogkitUid(0);
      if (uids.containsKey("com.tencent.tmgp.sgame")) {
         requset.setTmgpSgameUid(uids.get("com.tencent.tmgp.sgame").intValue());
      }

      if (uids.containsKey("com.heytap.market")) {
         requset.setHaytapMarketUid(uids.get("com.heytap.market").intValue());
      }

      if (uids.containsKey("com.oplus.logkit")) {
         requset.setLogkitUid(uids.get("com.oplus.logkit").intValue());
      }

      OplusNetlinkMsgProto.RequestMessage.Builder msg = OplusNetlinkMsgProto.RequestMessage.newBuilder().setRequsetSetDpiUid(requset);
      // The reply comes back to handler as a what-1 message.
      NetlinkManager.getInstance().sendRequest(11, msg, this.handler.obtainMessage(1));
   }

   /**
    * Maps each package in newApps to its uid, skipping any whose lookup gives -1. oldApps may be
    * null; otherwise packages dropped from newApps are only logged, never added to the result.
    * E.g. old {a, b} and new {b, c} with c unresolved give {b: uid} and log the removal of a.
    */
   public HashMap<String, Integer> resolveUids(HashSet<String> oldApps, HashSet<String> newApps) {
      HashMap<String, Integer> apps = new HashMap<>();
      Iterator<String> iterator = newApps.iterator();

      int uid;
      while(iterator.hasNext()) {
         String packageName = iterator.next();
         uid = AppForegroundMonitor.getInstance().getUidByPackage(packageName);
         if (uid != -1) {
            apps.put(packageName, uid);
         }
      }

      if (oldApps != null) {
         iterator = oldApps.iterator();

         while(iterator.hasNext()) {
            String packageName = iterator.next();
            if (!newApps.contains(packageName)) {
               NetworkUtils.logDebugWithTag("DpiService", "remove dpi app " + packageName);
            }
         }
      }

      return apps;
   }

   /**
    * Only logs replies: what 1 is the uid request, what 2 the match-all request, and any other
    * value is ignored. msg.obj is cast to AsyncResult, and a non-null exception field marks a
    * failed request.
    */
   public static final class DpiHandler extends Handler {
      @Override
      public final void handleMessage(Message msg) {
         int what = msg.what;
         if (what != 1) {
            if (what == 2) {
               NetworkUtils.logDebugWithTag("DpiService",
                     EffectUtils.newBuilderWith("set match all uid enable done:").append(msg.arg1).append(",")
                     .append(msg.arg2).append(",").append(msg.obj).toString());
               AsyncResult result = (AsyncResult) msg.obj;
               if (result.exception != null) {
                  NetworkUtils.logErrorWithTag("DpiService", EffectUtils.newBuilderWith("recv exception:").append(result.exception.getMessage()).toString());
               } else {
                  NetworkUtils.logDebugWithTag("DpiService", "recv succ");
               }
            }
         } else {
            NetworkUtils.logDebugWithTag("DpiService",
                  EffectUtils.newBuilderWith("set uid done:").append(msg.arg1).append(",").append(msg.arg2).append(",")
                  .append(msg.obj).toString());
            AsyncResult result = (AsyncResult) msg.obj;
            if (result.exception != null) {
               NetworkUtils.logErrorWithTag("DpiService", EffectUtils.newBuilderWith("recv exception:").append(result.exception.getMessage()).toString());
            } else {
               NetworkUtils.logDebugWithTag("DpiService", "recv succ");
            }
         }
      }

      public DpiHandler(Looper looper) {
         super(looper);
      }
   }
}

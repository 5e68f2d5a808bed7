/*
 * Receives telephony extension events and turns two of them into game callbacks for registered
 * IGameEventCb listeners. init creates a handler on the given looper, connects the telephony
 * manager and registers telephonyCallback; each incoming event is reposted to that handler, so
 * parsing and listener calls run on the looper thread. Event 3017 reports a battle start or stop
 * for one fixed game package, and event 3022 carries a latency string that is parsed and sent to
 * every listener. The listener set is locked both when adding and while iterating.
 */
package com.oplus.nas.data.game;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.OplusTelephonyManager;

import com.oplus.nas.data.comm.NetworkUtils;
import util.EffectUtils;

import java.util.HashSet;

public final class GameReportParse {
   public static GameReportParse instance;
   /**
    * Guarded by its own monitor: addListener and every dispatch loop lock it.
    */
   public final HashSet<IGameEventCb> listeners = new HashSet<>();
   public OplusTelephonyManager telephonyManager = null;
   public Handler handler;
   public final OplusTelephonyManager.ITelephonyExtCallback telephonyCallback = new OplusTelephonyManager.ITelephonyExtCallback() {
      public void onTelephonyEventReport(int subId, int eventId, Bundle extras) {
         GameReportParse.this.handler.post(() -> {
            try {
               NetworkUtils.logDebugWithTag("GameReportParse", "onTelephonyEventReport " + subId + "," + eventId + "," + extras);
               // Event ids other than 3017 and 3022 are logged and then dropped.
               if (eventId == 3017) {
                  boolean gameState = extras.getBoolean("gameState");
                  // A missing name defaults to "unknown", which then fails the package check
                  // below.
                  String gameName = extras.getString("name", "unknown");
                  NetworkUtils.logDebugWithTag("GameReportParse", "EVENT_DATA_GAME_BATTLE_SCENE " + gameState + ", " + gameName);
                  // Only one package is passed on; any other game name returns here without
                  // calling listeners.
                  if (!"com.tencent.tmgp.sgame".equals(gameName)) {
                     NetworkUtils.logDebugWithTag("GameReportParse", "gameName is not com.tencent.tmgp.sgame, return");
                     return;
                  }
                  if (gameState) {
                     synchronized (GameReportParse.this.listeners) {
                        for (IGameEventCb listener : GameReportParse.this.listeners) {
                           listener.onGameStart(gameName);
                        }
                     }
                  } else {
                     synchronized (GameReportParse.this.listeners) {
                        for (IGameEventCb listener : GameReportParse.this.listeners) {
                           listener.onGameStop(gameName);
                        }
                     }
                  }
               } else if (eventId == 3022) {
                  String latencyStr = extras.getString("latency");
                  try {
                     // A missing or non-numeric latency throws here and is logged by the inner
                     // catch, so no listener is called for that event.
                     long latency = Long.parseLong(latencyStr);
                     NetworkUtils.logDebugWithTag("GameReportParse", "EVENT_GMAE_LATENCY_REPORT " + latency);
                     synchronized (GameReportParse.this.listeners) {
                        for (IGameEventCb listener : GameReportParse.this.listeners) {
                           // The latency event carries no name, so listeners receive an empty game
                           // name.
                           listener.onGameLatency("", latency);
                        }
                     }
                  } catch (Exception e) {
                     NetworkUtils.logErrorWithTag("GameReportParse", "get latencyStr exception! " + e.getMessage());
                  }
               }
            } catch (Exception e) {
               NetworkUtils.logErrorWithTag("GameReportParse", EffectUtils.newBuilderWith("onTelephonyEventReport failed!").append(e.getMessage()).toString());
            }

         });
      }

      public void onbinderDied() {
         NetworkUtils.logDebugWithTag("GameReportParse", "onbinderDied");
      }
   };

   public static GameReportParse getInstance() {
      synchronized (GameReportParse.class) {
         if (instance == null) {
            instance = new GameReportParse();
         }
         return instance;
      }
   }

   public final void addListener(IGameEventCb listener) {
      synchronized (this.listeners) {
         this.listeners.add(listener);
      }
   }

   public final void init(Context context, Looper looper) {
      NetworkUtils.logDebugWithTag("GameReportParse", "init");
      // Assigned before the callback is registered, because every reported event is posted to it.
      this.handler = new Handler(looper);
      this.telephonyManager = OplusTelephonyManager.getInstance(context);
      this.telephonyManager.connect(true);
      this.telephonyManager.registerCallbackExternal(this.telephonyCallback);
      NetworkUtils.logDebugWithTag("GameReportParse", "over");
   }

   /**
    * Default no-op methods let a listener implement only the events it needs.
    */
   public interface IGameEventCb {
      default void onGameStart(String gameName) {
      }

      default void onGameStop(String gameName) {
      }

      default void onGameLatency(String gameName, long latency) {
      }
   }
}

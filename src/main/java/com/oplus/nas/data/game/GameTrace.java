/*
 * Wraps a native tracing library behind logged Java calls that return the native boolean result.
 * startTrace loads the library and runs the native init on first use, then starts tracing; the
 * counter, event begin/end and endTrace calls go through callNative, which turns a missing library
 * into false. The class is a lazily created singleton, and libraryLoaded and traceStarted carry
 * state from one startTrace call to the next.
 */
package com.oplus.nas.data.game;

import com.oplus.nas.data.comm.NetworkUtils;

public class GameTrace {
   public static GameTrace instance;
   /**
    * Set only when nativeTraceInit returns true and never cleared here, so later startTrace calls
    * skip init and only call nativeTraceStart.
    */
   public boolean traceStarted = false;
   /**
    * Set after loadLibrary returns; if loading throws it stays false and the next startTrace tries
    * again.
    */
   public boolean libraryLoaded = false;

   /**
    * Calling any of these before the library is loaded throws UnsatisfiedLinkError (caught by
    * callNative).
    */
   private static native boolean nativeTraceCounter(String name, long counterId, long counterVal);

   private static native boolean nativeTraceEventBegin(String name);

   private static native boolean nativeTraceEventEnd(String name);

   private static native boolean nativeTraceInit();

   private static native boolean nativeTraceStart();

   private static native boolean nativeTraceStop();

   /**
    * Lets callNative wrap any of the native methods in a single try block.
    */
   private interface NativeCall {
      boolean call();
   }

   /** Without the library each native call is a LinkageError: it is logged and gives false. */
   private static boolean callNative(NativeCall nativeCall) {
      try {
         return nativeCall.call();
      } catch (LinkageError e) {
         NetworkUtils.logErrorWithTag("GameTrace", "native call failed " + e);
         return false;
      }
   }

   public static GameTrace getInstance() {
      synchronized (GameTrace.class) {
         if (instance == null) {
            instance = new GameTrace();
         }
         return instance;
      }
   }

   public final boolean endTrace() {
      NetworkUtils.logDebugWithTag("GameTrace", "endTrace start");
      // Nothing checks traceStarted first, so a stop before any start just returns whatever
      // callNative gives.
      boolean ret = callNative(GameTrace::nativeTraceStop);
      NetworkUtils.logDebugWithTag("GameTrace", "endTrace end " + ret);
      return ret;
   }

   public final boolean startTrace() {
      NetworkUtils.logDebugWithTag("GameTrace", "startTrace start");
      try {
         if (!this.traceStarted) {
            if (!this.libraryLoaded) {
               System.loadLibrary("oplus_net_game_stats");
               NetworkUtils.logDebugWithTag("GameTrace", "loadLibrary oplus_net_game_stats over!");
               this.libraryLoaded = true;
            }

            // A false result leaves traceStarted unset, so init is attempted again on the next
            // startTrace.
            boolean ret = nativeTraceInit();
            NetworkUtils.logDebugWithTag("GameTrace", "nativeTraceInit return  " + ret);
            if (ret) {
               this.traceStarted = true;
            }
         }

         // Runs on every call, whether init just succeeded, just failed or ran on an earlier call.
         boolean ret = nativeTraceStart();
         NetworkUtils.logDebugWithTag("GameTrace", "startTrace end " + ret);
         return ret;
      } catch (LinkageError e) {
         // A missing library must not end the caller's looper: tracing just stays off.
         NetworkUtils.logErrorWithTag("GameTrace", "startTrace failed " + e);
         return false;
      }
   }

   public final boolean traceCounter(String name, long counterId, long counterVal) {
      NetworkUtils.logDebugWithTag("GameTrace", "traceCounter start " + name + "," + counterId + "," + counterVal);
      boolean traceCounter = callNative(() -> nativeTraceCounter(name, counterId, counterVal));
      NetworkUtils.logDebugWithTag("GameTrace", "traceCounter end " + traceCounter);
      return traceCounter;
   }

   public final boolean traceEventBegin(String name) {
      NetworkUtils.logDebugWithTag("GameTrace", "traceEventBegin start " + name);
      // Begin and end calls are neither paired nor checked here; matching them is left to callers.
      boolean traceEventBegin = callNative(() -> nativeTraceEventBegin(name));
      NetworkUtils.logDebugWithTag("GameTrace", "traceEventBegin end " + traceEventBegin);
      return traceEventBegin;
   }

   public final boolean traceEventEnd(String name) {
      NetworkUtils.logDebugWithTag("GameTrace", "traceEventEnd start " + name);
      boolean traceEventEnd = callNative(() -> nativeTraceEventEnd(name));
      NetworkUtils.logDebugWithTag("GameTrace", "traceEventEnd end " + traceEventEnd);
      return traceEventEnd;
   }
}

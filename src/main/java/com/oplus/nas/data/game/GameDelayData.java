/*
 * Plain holder for one game latency sample: delay components, packet counts and a timestamp, all
 * public and all zero at construction except the timestamp.
 */
package com.oplus.nas.data.game;

import util.EffectUtils;

import android.os.SystemClock;

public final class GameDelayData {
   public long mGameLatency = 0L;
   public long mMaxRecvInterval = 0L;
   public long mTxPackets;
   public long mServerDelay;
   public long mTimeStamp;
   public long mKernelSendDelay;
   public long mRxPackets;
   public long mGatewayDelay;
   public long mUserSendDelay;
   public long mKernelRecvDelay;
   public long mUserRecvDelay;

   public GameDelayData() {
      this.mTxPackets = 0L;
      this.mServerDelay = 0L;
      this.mUserRecvDelay = 0L;
      this.mUserSendDelay = 0L;
      this.mKernelRecvDelay = 0L;
      this.mKernelSendDelay = 0L;
      this.mGatewayDelay = 0L;
      this.mRxPackets = 0L;
      // Nanoseconds since boot from the monotonic clock, counting deep sleep, so it is unaffected
      // by wall-clock changes.
      this.mTimeStamp = SystemClock.elapsedRealtimeNanos();
   }

   @Override
   public String toString() {
      // Lists every field by hand, so a field added to the class appears in logs only once it is
      // appended here.
      return EffectUtils.newBuilderWith("GameDelayData{mTimeStamp=").append(this.mTimeStamp).append(", mServerDelay=").append(this.mServerDelay).append(", mGatewayDelay=").append(this.mGatewayDelay).append(", mKernelSendDelay=").append(this.mKernelSendDelay).append(", mKernelRecvDelay=").append(this.mKernelRecvDelay).append(", mUserSendDelay=").append(this.mUserSendDelay).append(", mUserRecvDelay=").append(this.mUserRecvDelay).append(", mRxPackets=").append(this.mRxPackets).append(", mTxPackets=").append(this.mTxPackets).append(", mMaxRecvInterval=").append(this.mMaxRecvInterval).append(", mGameLatency=").append(this.mGameLatency).append('}').toString();
   }
}

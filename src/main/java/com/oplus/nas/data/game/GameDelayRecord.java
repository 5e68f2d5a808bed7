/*
 * Holds recorded game delay samples plus two static helpers that reduce a long[] of delays to
 * summary numbers: computeDelay gives mean, standard deviation and count over positive samples,
 * and computeStats gives min, mean and max over every sample.
 */
package com.oplus.nas.data.game;

import util.EffectUtils;

import android.content.Context;
import android.util.Pair;

import com.oplus.nas.data.comm.NetworkUtils;

import java.util.ArrayList;

public final class GameDelayRecord {
   public final ArrayList<GameDelayData> delays = new ArrayList<>();
   public boolean recording = false;
   public long lastRecordTime = 0L;
   public Context context;

   public GameDelayRecord(Context context) {
      this.context = context;
      NetworkUtils.logDebugWithTag("GameDelayRecord", "GameDelayRecord init");
   }

   // Average and standard deviation over the positive samples only
   public static RecordDelay computeDelay(long[] values) {
      // An empty array returns the all-zero RecordDelay at once.
      if (values.length == 0) {
         return new RecordDelay();
      }

      Pair<Long, Long> r;
      if (values.length == 0) {
         r = new Pair<>(0L, 0L);
      } else {
         long total = 0L;
         long count = 0L;

         for (long val : values) {
            // Zero and negative values are skipped, so they neither count nor add to the total.
            if (val != 0L && val >= 0L) {
               ++count;
               total += val;
            }
         }

         r = new Pair<>(total, count);
      }

      long count = r.second;
      if (count == 0L) {
         return new RecordDelay();
      } else {
         long dsum = r.first;
         // Integer division truncates the mean, and the deviation below is measured against this
         // truncated value.
         long davg = dsum / count;
         double ssum = 0.0D;

         for (long val : values) {
            if (val != 0L && val >= 0L) {
               ssum = Math.pow((double)(val - davg), 2.0D) + ssum;
            }
         }

         // Population deviation (divided by count, not count - 1), cut to a long. E.g. 10, 0, 20,
         // -5 keep 10 and 20: avg 15, squares 25 + 25 = 50, sd sqrt(25) = 5, validCount 2.
         double sd = Math.sqrt(ssum / (double)count);
         return new RecordDelay(davg, (long) sd, count);
      }
   }

   /**
    * min, integer mean and max over all samples, zeros included (the upload covers every sample
    * taken); an empty array gives 0-0-0. E.g. 10, 20, 60 give 10-30-60.
    */
   public static DelayStats computeStats(long[] values) {
      DelayStats stats = new DelayStats();
      if (values.length == 0) {
         return stats;
      }
      long total = 0L;
      // Sentinels that the first sample always replaces; valid because the array is non-empty at
      // this point.
      stats.min = Long.MAX_VALUE;
      stats.max = Long.MIN_VALUE;
      for (long val : values) {
         total += val;
         stats.min = Math.min(stats.min, val);
         stats.max = Math.max(stats.max, val);
      }
      stats.avg = total / values.length;
      return stats;
   }

   public static final class DelayStats {
      public long min;
      public long avg;
      public long max;
   }

   public static final class RecordDelay {
      public long avg;
      public long sd;
      public long validCount;

      public RecordDelay(long avg, long sd, long validCount) {
         this.avg = avg;
         this.sd = sd;
         this.validCount = validCount;
      }

      public RecordDelay() {
         this.avg = 0L;
         this.sd = 0L;
         this.validCount = 0L;
      }

      @Override
      public String toString() {
         return EffectUtils.newBuilderWith("RecordDelay{avg=").append(this.avg).append(", sd=").append(this.sd).append(", validCount=").append(this.validCount).append('}').toString();
      }
   }
}

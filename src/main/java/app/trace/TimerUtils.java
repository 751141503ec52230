package app.trace;

import kotlin.ranges.RangesKt;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

public final class TimerUtils {
   public static final TimerUtils INSTANCE;

   static {
      TimerUtils instance = new TimerUtils();
      INSTANCE = instance;
   }

   public final int elapsedSeconds(long startedAtMillis, long nowMillis) {
      // Counts whole seconds, truncated. A start after now gives 0, and the cap stops the int cast
      // from overflowing. Example: 2,500 ms gives 2.
      return (int)RangesKt.coerceIn((nowMillis - startedAtMillis) / 1000L, 0L, 2147483647L);
   }

   /**
    * Sources are tried in order: now while running, then the stored wake-up time, then the pause
    * time, then the start plus the duration.
    */
   public final long resolveWakeupTime(boolean running, long startMillis, long nowMillis, Long wakeupMillis, Long pauseMillis, int durationSeconds) {
      long endMillis;
      if (running) {
         endMillis = nowMillis;
      } else if (wakeupMillis != null) {
         endMillis = wakeupMillis;
      } else if (pauseMillis != null) {
         endMillis = pauseMillis;
      } else {
         // Negative durations count as 0. Example: 90 seconds gives the start plus 90,000 ms.
         endMillis = startMillis + (long)Math.max(0, durationSeconds) * 1000L;
      }

      // The result is never earlier than startMillis.
      return Math.max(startMillis, endMillis);
   }

   public final String resolveTimerId(String timerId, String actualTimerId) {
      Intrinsics.checkNotNullParameter(timerId, "timerId");
      // A non-blank actualTimerId, trimmed, replaces timerId. A null or blank one keeps timerId.
      if (actualTimerId != null) {
         String trimmed = StringsKt.trim(actualTimerId).toString();
         if (trimmed != null) {
            if (trimmed.length() <= 0) {
               trimmed = null;
            }

            if (trimmed != null) {
               timerId = trimmed;
            }
         }
      }

      return timerId;
   }

   public final boolean isTimeoutReached(Long timerValueMillis, long timeoutMillis) {
      boolean reached;
      // Reached once timeoutMillis is at least 600,000 ms (10 minutes) past timerValueMillis. A
      // null timer value never counts.
      if (timerValueMillis != null && timeoutMillis - timerValueMillis >= 600000L) {
         reached = true;
      } else {
         reached = false;
      }

      return reached;
   }
}

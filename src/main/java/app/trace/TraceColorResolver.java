/*
 * Picks a warning color for a trace from how long ago its last action happened. resolveColor turns
 * the gap between currentTime and actionTime into hours and days. Per trace type, it returns
 * defaultColor while the gap is short, then steps through orange, dark orange and red as the gap
 * grows. A missing or non-positive action time, an unknown type or a sleep trace keeps
 * defaultColor. An action time after currentTime gives fallbackColor.
 */
package app.trace;

import android.graphics.Color;

import kotlin.jvm.internal.Intrinsics;

public final class TraceColorResolver {
   public static final TraceColorResolver INSTANCE = new TraceColorResolver();
   public static final int colorOrange = Color.parseColor("#FFA500");
   public static final int colorDarkOrange = Color.parseColor("#FF8C00");
   public static final int colorRed = Color.parseColor("#E53935");

   /**
    * When mask has bit value 4 set, currentTime is treated as omitted and the system clock is
    * used. Other mask bits and handler are ignored.
    */
   public static int resolveColor$default(TraceColorResolver resolver, String traceType, Long actionTime, long currentTime, int defaultColor, int fallbackColor, int mask, Object handler) {
      if ((mask & 4) != 0) {
         currentTime = System.currentTimeMillis();
      }

      return resolver.resolveColor(traceType, actionTime, currentTime, defaultColor, fallbackColor);
   }

   public final int resolveColor(String traceType, Long actionTime, long currentTime, int defaultColor, int fallbackColor) {
      Intrinsics.checkNotNullParameter(traceType, "traceType");
      // A null or non-positive actionTime means there is no action to age, so defaultColor is
      // returned.
      if (actionTime != null && actionTime > 0L) {
         long delta = currentTime - actionTime;
         // An action time later than currentTime gives fallbackColor rather than a stage color.
         if (delta < 0L) {
            return fallbackColor;
         } else {
            // Example: a gap of 9,000,000 ms is 2.5 hours and about 0.104 days.
            double hours = (double)delta / (double)3600000;
            double days = (double)delta / (double)86400000;
            // Switching on hashCode selects a case cheaply. Each case then confirms the exact
            // string with equals, and any other string with the same hash gets defaultColor.
            switch (traceType.hashCode()) {
               case -1608127050:
               case 1230087485:
                  if (!traceType.equals("trace_type_bottle_feeding") && !traceType.equals("trace_type_breast_feeding")) {
                     return defaultColor;
                  }

                  // For feeding, under 2.5 hours gives default, under 3.5 orange, under 4.5 dark
                  // orange, and after that red. For example, 3 hours is orange.
                  if (hours < 2.5) {
                     return defaultColor;
                  } else if (hours < 3.5) {
                     return colorOrange;
                  } else {
                     return hours < 4.5 ? colorDarkOrange : colorRed;
                  }
               case -500944983:
               case 2034248345:
                  if (!traceType.equals("trace_type_temperature") && !traceType.equals("trace_type_growup")) {
                     return defaultColor;
                  }

                  // For temperature and growup, measured in days, under 6 gives default, under 12
                  // orange, under 24 dark orange, and after that red. For example, 10 days is
                  // orange.
                  if (days < 6.0) {
                     return defaultColor;
                  } else if (days < 12.0) {
                     return colorOrange;
                  } else {
                     return days < 24.0 ? colorDarkOrange : colorRed;
                  }
               case 353608908:
                  // Sleep traces always keep defaultColor, and the result of equals is not used.
                  traceType.equals("trace_type_sleep");
                  return defaultColor;
               case 703759305:
                  if (!traceType.equals("trace_type_food")) {
                     return defaultColor;
                  }

                  // For food, under 4 hours gives default, under 8 orange, under 12 dark orange,
                  // and after that red. For example, exactly 12 hours is red.
                  if (hours < 4.0) {
                     return defaultColor;
                  } else if (hours < 8.0) {
                     return colorOrange;
                  } else {
                     return hours < 12.0 ? colorDarkOrange : colorRed;
                  }
               case 703997789:
                  if (!traceType.equals("trace_type_note")) {
                     return defaultColor;
                  }

                  // For notes, measured in days, under 1 gives default, under 3 orange, under 7
                  // dark orange, and after that red.
                  if (days < 1.0) {
                     return defaultColor;
                  } else if (days < 3.0) {
                     return colorOrange;
                  } else {
                     return days < 7.0 ? colorDarkOrange : colorRed;
                  }
               case 704151989:
                  if (!traceType.equals("trace_type_suck")) {
                     return defaultColor;
                  }

                  // For suck, under 6 hours gives default, under 8 orange, under 12 dark orange,
                  // and after that red.
                  if (hours < 6.0) {
                     return defaultColor;
                  } else if (hours < 8.0) {
                     return colorOrange;
                  } else {
                     return hours < 12.0 ? colorDarkOrange : colorRed;
                  }
               case 1939624908:
                  if (!traceType.equals("trace_type_diaper")) {
                     return defaultColor;
                  }

                  // For diapers, under 2 hours gives default, under 3 orange, under 4 dark orange,
                  // and after that red. For example, 3.5 hours is dark orange.
                  if (hours < 2.0) {
                     return defaultColor;
                  } else if (hours < 3.0) {
                     return colorOrange;
                  } else {
                     return hours < 4.0 ? colorDarkOrange : colorRed;
                  }
               default:
                  return defaultColor;
            }
         }
      } else {
         return defaultColor;
      }
   }
}

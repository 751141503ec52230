/*
 * Maps a temperature trace to a color. resolveColorFromJson extracts a positive, finite
 * temperature from the trace's params through parseTemperature. If it finds one, it grades it with
 * resolveTemperatureColor. Any other trace type, missing params or unusable value yields the
 * caller's fallback color.
 */
package app.trace;

import android.graphics.Color;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class TemperatureColorResolver {
   public static final TemperatureColorResolver INSTANCE = new TemperatureColorResolver();
   public static final int colorBlue = Color.parseColor("#2196F3");
   public static final int colorOrange = Color.parseColor("#FF9800");
   public static final int colorYellow = Color.parseColor("#FFEB3B");
   public static final int colorRed = Color.parseColor("#F44336");
   public static final int colorGrey = Color.parseColor("#9E9E9E");

   /**
    * Returns null unless the type is trace_type_temperature and params hold "temperature" as a
    * number or a numeric string. For example, " 38.2 " trims and parses to 38.2.
    */
   public final Double parseTemperature(String traceType, JSONObject paramsJson) {
      if (!Intrinsics.areEqual(traceType, "trace_type_temperature")) {
         return null;
      } else if (paramsJson == null) {
         return null;
      } else {
         Object rawValue = paramsJson.opt("temperature");
         if (rawValue == null) {
            return null;
         } else {
            Double temperature;
            if (rawValue instanceof Number) {
               temperature = ((Number)rawValue).doubleValue();
            } else if (rawValue instanceof String) {
               temperature = StringsKt.toDoubleOrNull(StringsKt.trim((String)rawValue).toString());
            } else {
               temperature = null;
            }

            // The Math.abs test rejects infinities and NaN, because NaN compares false. Zero and
            // negative values are also rejected.
            return temperature != null && Math.abs(temperature) <= Double.MAX_VALUE && temperature > 0.0 ? temperature : null;
         }
      }
   }

   public final int resolveColorFromJson(String traceType, JSONObject paramsJson, int fallbackColor) {
      Intrinsics.checkNotNullParameter(traceType, "traceType");
      Double temperature = this.parseTemperature(traceType, paramsJson);
      return temperature != null ? this.resolveTemperatureColor(temperature, fallbackColor) : fallbackColor;
   }

   /**
    * The bands are half-open. Below 36 gives blue, below 37.5 the fallback, below 38.5 yellow,
    * below 39.5 orange, and anything else red. For example, exactly 38.5 is orange.
    */
   public final int resolveTemperatureColor(double temp, int fallbackColor) {
      if (temp < 36.0) {
         return colorBlue;
      } else if (temp < 37.5) {
         return fallbackColor;
      } else if (temp < 38.5) {
         return colorYellow;
      } else {
         return temp < 39.5 ? colorOrange : colorRed;
      }
   }
}

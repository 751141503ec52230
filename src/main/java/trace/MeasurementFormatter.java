/*
 * Formats numbers into localized templates. Each public method turns a value into a short number
 * string with number and drops it into a string resource; formatGrowth then joins only the parts
 * that are present.
 */
package trace;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import top.ralriria.apk.R;

/**
 * Measurement texts of the feeding widget's record details: a temperature in degrees Celsius, and a
 * growth record's height, weight and head circumference (each left out when the record lacks it).
 */
public final class MeasurementFormatter {
    public static final MeasurementFormatter INSTANCE = new MeasurementFormatter();

    private MeasurementFormatter() {
    }

    /** 36.5 gives "36.5℃"; one decimal at most. */
    public final String formatTemperature(Context context, double celsius) {
        return context.getString(R.string.widget_temperature_format, number(celsius, 1));
    }

    /** 70.0, 8.25, null gives "身高 70cm · 体重 8.25kg"; no measurement gives "". */
    public final String formatGrowth(Context context, Double height, Double weight, Double headCircumference) {
        List<String> parts = new ArrayList<>();
        if (height != null) {
            parts.add(context.getString(R.string.widget_growth_height_format, number(height, 1)));
        }
        if (weight != null) {
            parts.add(context.getString(R.string.widget_growth_weight_format, number(weight, 2)));
        }
        if (headCircumference != null) {
            parts.add(context.getString(R.string.widget_growth_head_format, number(headCircumference, 1)));
        }
        return TextUtils.join(" · ", parts);
    }

    private static String number(double value, int fractionDigits) {
        // Locale.US forces a dot as the decimal separator whatever the device locale, and the
        // zero-stripping below relies on that dot.
        String text = String.format(Locale.US, "%." + fractionDigits + "f", value);
        // Strip only when there is a fraction: "70.0" becomes "70" and "8.20" becomes "8.2", while
        // a whole "100" formatted with no digits is left alone instead of losing its zeros.
        if (text.contains(".")) {
            text = text.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        return text;
    }
}

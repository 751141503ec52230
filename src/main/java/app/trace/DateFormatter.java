/*
 * Builds a fresh US-locale formatter on each call, in the device's default time zone, so no
 * SimpleDateFormat instance is ever shared between threads.
 */
package app.trace;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Formats epoch millis as the local record time of the trace board, e.g. 2024-05-01T08:30:00. */
public final class DateFormatter {
    private DateFormatter() {
    }

    public static String format(long epochMillis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(epochMillis));
    }
}

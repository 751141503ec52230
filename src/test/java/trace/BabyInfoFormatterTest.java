/*
 * Checks the header text BabyInfoFormatter builds from a baby's name, birthday, optional due date
 * and two switches kept in the Flutter shared preferences. Birthdays are given as local timestamps
 * a known number of days back, so each expected age follows from that number.
 */
package trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BabyInfoFormatterTest {
    /**
     * Formats now minus the given days as a seconds-precision local timestamp with no offset, in
     * the default locale and time zone. 86_400_000 ms is one day, and the L suffix keeps days *
     * 86_400_000 in long arithmetic, so larger counts can't overflow int.
     */
    private static String daysAgo(int days) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - days * 86_400_000L));
    }

    @Test
    public void headerShowsNameAgeTotalsAndCorrectedAge() {
        // Robolectric gives each test fresh shared preferences, so the formatter's defaults apply
        // until the edit further down.
        Context context = RuntimeEnvironment.getApplication();
        BabyInfoFormatter formatter = BabyInfoFormatter.INSTANCE;
        // The birth day counts as day one and the total days are appended by default.
        String header = formatter.formatHeader(context, " 小米 ", daysAgo(40), null, false);
        // Only the ends are checked. The padded name " 小米 " comes out trimmed, and a birthday 40
        // days back counted as day one gives 41. The due date 10 days back in the next case gives
        // 11 the same way.
        assertTrue(header, header.startsWith("小米 ") && header.endsWith("(41天)"));
        // With correction the age counts from the due date, with the corrected prefix.
        assertEquals("小米 矫正11天(11天)", formatter.formatHeader(context, "小米", daysAgo(40), daysAgo(10), true));
        // No birthday: the name alone.
        assertEquals("小米", formatter.formatHeader(context, "小米", null, null, false));
        // Birth day as day zero, totals off: a baby born today is a newborn.
        context.getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putBoolean("isBirthDayZero", true).putBoolean("showBirthTotalDays", false).commit();
        // The preference edit above persists for the rest of this test. With day zero, a birthday
        // of today is 0 days old and is shown as 新生儿 instead of a count.
        assertEquals("小米 新生儿", formatter.formatHeader(context, "小米", daysAgo(0), null, false));
        // Five days back gives 5 rather than the 6 of day-one counting. There is no (N天) suffix
        // because totals are now off.
        assertEquals("小米 5天", formatter.formatHeader(context, "小米", daysAgo(5), null, false));
    }
}

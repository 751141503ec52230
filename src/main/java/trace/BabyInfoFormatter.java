/*
 * Builds the one-line board header from stored profile strings. formatHeader reads the two age
 * flags and the localized units, parses the birth date and, when asked, the due date, and passes
 * the chosen start date to formatAge, which does the calendar arithmetic. Nothing is cached: each
 * call rereads the preferences and the resources.
 */
package trace;

import android.content.Context;
import android.content.SharedPreferences;

import app.trace.TraceBoardHeaderPrefs;
import app.trace.TraceBoardHeaderStrings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import top.ralriria.apk.R;

/**
 * The board header: the baby's nickname and age. With premature correction on and a due date, the
 * age counts from the due date and carries the corrected prefix. The age rules are the baby
 * widget's: whole calendar days, the birth day counting as day one unless isBirthDayZero, and the
 * total days appended unless showBirthTotalDays is off (both read from FlutterSharedPreferences).
 */
public final class BabyInfoFormatter {
    public static final BabyInfoFormatter INSTANCE = new BabyInfoFormatter();

    private BabyInfoFormatter() {
    }

    public final String formatHeader(Context context, String nickName, String birthday, String dueDate,
            boolean prematureCorrection) {
        SharedPreferences flutterPrefs = context.getSharedPreferences("FlutterSharedPreferences", 0);
        TraceBoardHeaderPrefs prefs = new TraceBoardHeaderPrefs(flutterPrefs.getBoolean("isBirthDayZero", false),
                flutterPrefs.getBoolean("showBirthTotalDays", true));
        TraceBoardHeaderStrings strings = new TraceBoardHeaderStrings(context.getString(R.string.board_age_newborn),
                context.getString(R.string.board_unit_year), context.getString(R.string.board_unit_month),
                context.getString(R.string.board_unit_day), context.getString(R.string.board_age_corrected_prefix));
        String name = nickName == null ? "" : nickName.trim();
        Date born = parseDate(birthday);
        // An empty or unparsable birthday yields just the trimmed name, which may itself be empty.
        if (born == null) {
            return name;
        }
        Date due = prematureCorrection ? parseDate(dueDate) : null;
        // The due date replaces the birth date only when it falls after it; an earlier or equal
        // due date, or none, counts from birth with no prefix.
        String age = due != null && due.after(born)
                ? strings.getCorrectedPrefix() + formatAge(due, prefs, strings)
                : formatAge(born, prefs, strings);
        return name.isEmpty() ? age : name + " " + age;
    }

    private static Date parseDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // parse reads from the start of the text, so anything after the seconds is ignored. A
            // date-only string fails here and is retried below, both in the default time zone.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(text.trim());
        } catch (Exception e) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(text.trim());
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    private static String formatAge(Date from, TraceBoardHeaderPrefs prefs, TraceBoardHeaderStrings strings) {
        Calendar start = Calendar.getInstance();
        start.setTime(from);
        Calendar today = Calendar.getInstance();
        // Both ends go to local midnight, so the time of day never adds or drops a day.
        for (Calendar c : new Calendar[]{start, today}) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        if (!prefs.isBirthDayZero()) {
            // Moving the start back one day makes the birth day itself count: a baby born today
            // gives totalDays 1 rather than 0.
            start.add(Calendar.DAY_OF_MONTH, -1);
        }
        // 86400000 ms is one day; rounding absorbs days of 23 or 25 hours around daylight-saving
        // shifts.
        int totalDays = (int) Math.round((today.getTimeInMillis() - start.getTimeInMillis()) / 86400000.0);
        int years = today.get(Calendar.YEAR) - start.get(Calendar.YEAR);
        int months = today.get(Calendar.MONTH) - start.get(Calendar.MONTH);
        int days = today.get(Calendar.DAY_OF_MONTH) - start.get(Calendar.DAY_OF_MONTH);
        if (days < 0) {
            // Day borrow, for example: a start of 14 Mar and today 10 May give months 2 and days
            // -4. Months becomes 1, and the days are counted from 14 Apr, which gives 26;
            // totalDays is 57. years * 12 + months is already the whole-month count, even before
            // any year borrow below.
            months--;
            Calendar monthDay = (Calendar) start.clone();
            monthDay.add(Calendar.MONTH, years * 12 + months);
            days = (int) Math.round((today.getTimeInMillis() - monthDay.getTimeInMillis()) / 86400000.0);
        }
        if (months < 0) {
            years--;
            months += 12;
        }
        // A start date of today (with isBirthDayZero) or one in the future gives the newborn text.
        if (totalDays <= 0 || years < 0) {
            return strings.getNewborn();
        }
        StringBuilder age = new StringBuilder();
        if (years > 0) {
            age.append(years).append(strings.getYearUnit());
        }
        if (months > 0) {
            age.append(months).append(strings.getMonthUnit());
        }
        if (days > 0) {
            age.append(days).append(strings.getDayUnit());
        }
        if (prefs.getShowBirthTotalDays()) {
            age.append('(').append(totalDays).append(strings.getDayUnit()).append(')');
        }
        return age.toString();
    }
}

/*
 * Renders a widget's sleep timer and breast timer states into RemoteViews, and turns stored trace
 * records, given as JSON, into short localized text. Both timer renderers compute live durations
 * from wall-clock timestamps and choose a last-record time through resolveRecordTime and
 * parseIso8601ToMillis. They then switch between alternative views, setting Chronometer bases from
 * SystemClock.elapsedRealtime so the launcher keeps counting without further updates.
 * formatRecordDetail dispatches on the trace type string and builds its text with the label
 * helpers further down, most of which map stored codes to string resources and return unknown
 * codes as given. All behaviour sits on the Companion instance; the outer class holds only the log
 * tag and that instance.
 */
package top.ralriria.apk.widget;

import app.database.DatabaseHandler;

import top.ralriria.apk.R;

import logging.AppLogger;

import app.trace.JaundiceSites;
import trace.MeasurementFormatter;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import kotlin.ranges.RangesKt;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own; callers reach every helper through the static companion field.
 */
public abstract class FeedingWidgetHelpers {
    /**
     * Log tag passed to AppLogger by the warning, debug and error lines below.
     */
    private static final String TAG = "FeedingRecordWidget";
    /**
     * Single shared Companion. It carries no fields, so widget updates share nothing through it.
     */
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        public Companion() {
        }

        /**
         * Takes an ignored marker argument and only delegates to the no-argument constructor; the
         * static field above is built through it.
         */
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Fills the sleep-timer layout with two lines: how long ago the previous sleep record's
         * chosen time was, and an elapsed or total duration for the current timer. Running timers
         * with plausible timestamps get Chronometer views that tick on their own; stopped or
         * implausible timers get fixed text. Each branch shows its own views and hides the
         * alternatives, so the method can be applied again to the same RemoteViews without
         * leftovers.
         */
        public final void applySleepTimerDisplay(Context context, RemoteViews views, SleepWidgetController.SleepTimerData state, FeedingRecordWidgetProvider.TraceTypeInfo typeInfo, String lastRecordJson, String babyId, boolean darkMode) {
            String recordTime;
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(views, "views");
            Intrinsics.checkNotNullParameter(state, "state");
            Intrinsics.checkNotNullParameter(typeInfo, "typeInfo");
            AppLogger.INSTANCE.debug(TAG, "[applySleepTimerDisplay] 开始: state=" + state + ", createTime=" + state.getCreateTime() + ", now=" + System.currentTimeMillis());
            // Hide these rows first, so that only the branch chosen below becomes visible.
            views.setViewVisibility(R.id.tv_record_time, View.GONE);
            views.setViewVisibility(R.id.tv_record_detail, View.GONE);
            views.setViewVisibility(R.id.ll_elapsed_time, View.GONE);
            // This single wall-clock reading is used for every comparison below, so the duration,
            // the "ago" line and the chronometer bases agree with each other.
            long now = System.currentTimeMillis();
            // The type colour must be a string that Color.parseColor accepts, otherwise it throws
            // IllegalArgumentException before the remaining views are set.
            int accentColor = Color.parseColor(typeInfo.getColor());
            int mutedColor = Color.parseColor(darkMode ? "#B0B0B0" : "#999999");
            int currentDuration;
            if (state.isRunning()) {
                // Computed before the validity check so the warning below can log it; it is used
                // as the duration only when createTime lies in (0, now].
                int elapsedSeconds = (int) ((now - state.getCreateTime()) / 1000);
                if (state.getCreateTime() > 0 && state.getCreateTime() <= now) {
                    // Example: a createTime 90 000 ms before now gives 90 seconds; the clamp keeps
                    // the value non-negative.
                    currentDuration = RangesKt.coerceAtLeast(elapsedSeconds, 0);
                } else {
                    AppLogger.INSTANCE.warn(TAG, "[applySleepTimerDisplay] createTime 异常，使用 duration: createTime=" + state.getCreateTime() + ", elapsed=" + elapsedSeconds);
                    // With a missing or future createTime the stored duration is shown as it is,
                    // without clamping.
                    currentDuration = state.getDuration();
                }
            } else {
                Long wakeupTime = state.getWakeupTime();
                // A stopped timer shows wake-up minus start when both exist and are in order; e.g.
                // a wake-up 5 400 000 ms after createTime gives 5400 s, which formatClock later
                // renders as 01:30:00.
                if (state.getCreateTime() > 0 && wakeupTime != null && wakeupTime.longValue() >= state.getCreateTime()) {
                    currentDuration = RangesKt.coerceAtLeast((int) ((wakeupTime.longValue() - state.getCreateTime()) / 1000), 0);
                } else {
                    // Only the inverted case is logged; a missing createTime or wakeupTime falls
                    // back to the stored duration without a warning.
                    if (state.getCreateTime() > 0 && wakeupTime != null && wakeupTime.longValue() < state.getCreateTime()) {
                        AppLogger.INSTANCE.warn(TAG, "[applySleepTimerDisplay] wakeupTime 小于 createTime，回退 duration: wakeupTime=" + wakeupTime + ", createTime=" + state.getCreateTime() + ", duration=" + state.getDuration());
                    }
                    // Reached when createTime is missing, wakeupTime is null or the wake-up
                    // precedes the start; a negative stored duration becomes zero.
                    currentDuration = RangesKt.coerceAtLeast(state.getDuration(), 0);
                }
            }
            AppLogger.INSTANCE.debug(TAG, "[applySleepTimerDisplay] currentDuration=" + currentDuration + " (timerRunning=" + state.isRunning() + ")");
            // Without a previous record the time text stays empty, and the "no interval" string is
            // shown below.
            if (lastRecordJson == null) {
                recordTime = "";
            } else {
                try {
                    JSONObject lastRecord = new JSONObject(lastRecordJson);
                    // A missing createTime becomes "", which resolveRecordTime may still replace
                    // with the record's own end time.
                    String createTime = lastRecord.optString("createTime", "");
                    JSONObject recordData = lastRecord.optJSONObject("recordData");
                    Companion helpers = FeedingWidgetHelpers.companion;
                    Intrinsics.checkNotNull(createTime);
                    // resolveRecordTime may use the record's wakeupTime instead of createTime,
                    // depending on the baby's sleep preference.
                    recordTime = helpers.resolveRecordTime(context, "trace_type_sleep", createTime, recordData, babyId);
                } catch (Exception e) {
                    recordTime = null;
                }
                if (recordTime == null) {
                    recordTime = "";
                }
            }
            if (recordTime.length() > 0) {
                // Strings that cannot be parsed come back as null and are shown as static text
                // instead of a running counter.
                Long recordMillis = parseIso8601ToMillis(recordTime);
                // An epoch of zero or earlier is treated like a parse failure.
                if (recordMillis == null || recordMillis.longValue() <= 0) {
                    views.setViewVisibility(R.id.tv_last_record_time, View.GONE);
                    // formatClockTime returns the raw string when it cannot parse it, so an odd
                    // stored time is still displayed as stored.
                    views.setTextViewText(R.id.tv_last_record_time_static, recordTime.length() > 0 ? formatClockTime(recordTime) : context.getString(R.string.widget_no_interval_time));
                    views.setViewVisibility(R.id.tv_last_record_time_static, View.VISIBLE);
                } else {
                    long sinceRecord = now - recordMillis.longValue();
                    // 31536000000 ms is 365 days. A record in the future, at exactly now, or older
                    // than a year is shown as a fixed clock time rather than a counter.
                    if (1 <= sinceRecord && sinceRecord < 31536000000L) {
                        // Setting the base to elapsedRealtime minus the record's age makes the
                        // Chronometer start at that age. For example, a record 90 000 ms old shows
                        // 01:30 and keeps counting, formatted through the
                        // widget_elapsed_ago_format resource.
                        views.setChronometer(R.id.tv_last_record_time, SystemClock.elapsedRealtime() - sinceRecord, context.getString(R.string.widget_elapsed_ago_format), true);
                        views.setViewVisibility(R.id.tv_last_record_time, View.VISIBLE);
                        views.setViewVisibility(R.id.tv_last_record_time_static, View.GONE);
                    } else {
                        views.setViewVisibility(R.id.tv_last_record_time, View.GONE);
                        views.setTextViewText(R.id.tv_last_record_time_static, formatClockTime(recordTime));
                        views.setViewVisibility(R.id.tv_last_record_time_static, View.VISIBLE);
                    }
                }
            } else {
                views.setViewVisibility(R.id.tv_last_record_time, View.GONE);
                views.setTextViewText(R.id.tv_last_record_time_static, context.getString(R.string.widget_no_interval_time));
                views.setViewVisibility(R.id.tv_last_record_time_static, View.VISIBLE);
            }
            // The chronometer path needs a createTime strictly in the past and within a year;
            // anything else falls back to a static "prefix + clock" line in tv_record_detail.
            if (state.getCreateTime() <= 0 || state.getCreateTime() >= now || now - state.getCreateTime() > 31536000000L) {
                String label = context.getString(state.isRunning() ? R.string.widget_elapsed_prefix : R.string.widget_duration_prefix);
                Intrinsics.checkNotNull(label);
                // For example, formatClock(125) gives "02:05" after the label and a space.
                views.setTextViewText(R.id.tv_record_detail, label + ' ' + formatClock(currentDuration));
                views.setViewVisibility(R.id.tv_elapsed_value, View.GONE);
                views.setViewVisibility(R.id.tv_elapsed_static, View.GONE);
                views.setViewVisibility(R.id.tv_record_detail, View.VISIBLE);
            } else {
                // Label and value sit in separate views here, so the prefix keeps a trailing space
                // before the chronometer.
                String label = context.getString(state.isRunning() ? R.string.widget_elapsed_prefix : R.string.widget_duration_prefix);
                Intrinsics.checkNotNull(label);
                views.setTextViewText(R.id.tv_elapsed_prefix, label + ' ');
                if (state.isRunning()) {
                    // The base is shifted back by the timer's age so the view shows the time
                    // elapsed since createTime; the accent colour marks it as live.
                    views.setChronometer(R.id.tv_elapsed_value, SystemClock.elapsedRealtime() - (now - state.getCreateTime()), "%s", true);
                    views.setTextColor(R.id.tv_elapsed_value, accentColor);
                    views.setViewVisibility(R.id.tv_elapsed_value, View.VISIBLE);
                    views.setViewVisibility(R.id.tv_elapsed_static, View.GONE);
                } else {
                    // The chronometer is stopped with a fresh base before it is hidden, so it is
                    // not left ticking; the fixed duration goes into the static view in the muted
                    // colour.
                    views.setChronometer(R.id.tv_elapsed_value, SystemClock.elapsedRealtime(), "%s", false);
                    views.setViewVisibility(R.id.tv_elapsed_value, View.GONE);
                    views.setTextViewText(R.id.tv_elapsed_static, formatClock(currentDuration));
                    views.setTextColor(R.id.tv_elapsed_static, mutedColor);
                    views.setViewVisibility(R.id.tv_elapsed_static, View.VISIBLE);
                }
                views.setViewVisibility(R.id.ll_elapsed_time, View.VISIBLE);
            }
            // The sleep layout never uses the note, the empty message or the breast block, so they
            // are hidden whichever branch ran.
            views.setViewVisibility(R.id.tv_note, View.GONE);
            views.setViewVisibility(R.id.tv_empty_message, View.GONE);
            views.setViewVisibility(R.id.breast_timer_block, View.GONE);
        }

        /**
         * Any side other than exactly "left", including null, selects the right-hand value.
         */
        public static final boolean pickFlagBySide(boolean flagLeft, boolean flagRight, String side) {
            return !Intrinsics.areEqual(side, "left") ? flagRight : flagLeft;
        }

        /**
         * Returns the stored start timestamp for the side, which may be null if that side never
         * started; any side other than "left" means right.
         */
        public static final Long pickTimeBySide(BreastWidgetController.BreastTimerData breastTimerData, String side) {
            return Intrinsics.areEqual(side, "left") ? breastTimerData.getLeftStartTime() : breastTimerData.getRightStartTime();
        }

        /**
         * Maps the ways a side may be written in stored data to the canonical "left" or "right",
         * or to null for blank or unrecognised input.
         */
        public final String normalizeSide(String side) {
            if (side == null || StringsKt.isBlank(side)) {
                return null;
            }
            // Trimming and lowercasing first lets " Left " and "L" match; the two single-character
            // non-Latin aliases are unaffected by case.
            String lowerCase = StringsKt.trim(side).toString().toLowerCase(Locale.getDefault());
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            // The switch on hashCode narrows the candidates, and each case still confirms with
            // equals, so a different string with the same hash returns null.
            switch (lowerCase.hashCode()) {
                case 108:
                    if (lowerCase.equals("l")) {
                        return "left";
                    }
                    return null;
                case 114:
                    if (lowerCase.equals("r")) {
                        return "right";
                    }
                    return null;
                case 21491:
                    if (lowerCase.equals("右")) {
                        return "right";
                    }
                    return null;
                case 24038:
                    if (lowerCase.equals("左")) {
                        return "left";
                    }
                    return null;
                case 3317767:
                    if (lowerCase.equals("left")) {
                        return "left";
                    }
                    return null;
                case 108511772:
                    if (lowerCase.equals("right")) {
                        return "right";
                    }
                    return null;
                default:
                    return null;
            }
        }

        /**
         * Prefers the recorded last side; otherwise infers a side from which sides have time.
         * Examples: (null, 60, 0) gives "left", (null, 0, 30) gives "right", (null, 60, 30) gives
         * "right" and (null, 0, 0) gives null.
         */
        public final String resolveSide(String lastSide, int leftDuration, int rightDuration) {
            String normalizedSide = normalizeSide(lastSide);
            if (normalizedSide != null) {
                return normalizedSide;
            }
            // When both durations are positive and no side is recorded, "right" is chosen.
            return (leftDuration <= 0 || rightDuration <= 0) ? leftDuration > 0 ? "left" : rightDuration > 0 ? "right" : null : "right";
        }

        /**
         * Anything but "left", including null, yields the right-side label.
         */
        public static final String sideLabel(Context context, String side) {
            if (Intrinsics.areEqual(side, "left")) {
                String label = context.getString(R.string.breast_side_left);
                Intrinsics.checkNotNull(label);
                return label;
            }
            String label = context.getString(R.string.breast_side_right);
            Intrinsics.checkNotNull(label);
            return label;
        }

        /**
         * Orders the sides for display. With only one side present, only that side is listed; with
         * none, the list is empty. With both, the side given as lastSide goes second: lastSide
         * "left" gives [right, left], while "right" or null gives [left, right].
         */
        public final List buildSideOrder(boolean hasLeft, boolean hasRight, String lastSide) {
            if (!hasLeft || !hasRight) {
                return hasLeft ? CollectionsKt.listOf("left") : hasRight ? CollectionsKt.listOf("right") : CollectionsKt.emptyList();
            }
            return Intrinsics.areEqual(lastSide, "left") ? CollectionsKt.listOf("right", "left") : CollectionsKt.listOf("left", "right");
        }

        /**
         * Chooses between the custom timer controls and a single "finish" quick action. The quick
         * action appears only when both sides have stored time and neither side is running. Null
         * data, an unused side or any running side hand the controls to
         * BreastWidgetController.applyBreastStatus instead.
         */
        public final void applyFeedingStatus(Context context, RemoteViews views, int appWidgetId, BreastWidgetController.BreastTimerData breastTimerData, int backgroundRes) {
            if (breastTimerData == null || breastTimerData.getLeftDuration() <= 0 || breastTimerData.getRightDuration() <= 0 || breastTimerData.getLeftTimerRunning() || breastTimerData.getRightTimerRunning()) {
                views.setViewVisibility(R.id.iv_start, View.GONE);
                views.setViewVisibility(R.id.ll_custom_timer_controls, View.VISIBLE);
                BreastWidgetController.companion.applyBreastStatus(context, views, appWidgetId, breastTimerData, backgroundRes);
            } else {
                views.setViewVisibility(R.id.iv_start, View.VISIBLE);
                views.setViewVisibility(R.id.ll_custom_timer_controls, View.GONE);
                views.setTextViewText(R.id.tv_quick_action, context.getString(R.string.breast_finish));
                // setInt invokes the named view method by name, which RemoteViews permits only for
                // methods marked as remotable.
                views.setInt(R.id.tv_quick_action, "setBackgroundResource", R.drawable.widget_btn_bg_breast_finish);
                // -1 is the ARGB int for opaque white.
                views.setTextColor(R.id.tv_quick_action, -1);
                // The pending intent from the breast controller is attached to iv_start, the view
                // made visible above.
                views.setOnClickPendingIntent(R.id.iv_start, BreastWidgetController.companion.createPendingIntent(context, appWidgetId));
            }
        }

        /**
         * Non-null timer data shows the custom controls and leaves their contents to
         * SleepWidgetController.applySleepStatus. Null data shows a single quick action labelled
         * with the sleep string and wired to that controller's pending intent.
         */
        public final void applyBottleStatus(Context context, RemoteViews views, int appWidgetId, SleepWidgetController.SleepTimerData sleepTimerData, int backgroundRes) {
            if (sleepTimerData != null) {
                views.setViewVisibility(R.id.iv_start, View.GONE);
                views.setViewVisibility(R.id.ll_custom_timer_controls, View.VISIBLE);
                SleepWidgetController.companion.applySleepStatus(context, views, appWidgetId, sleepTimerData, backgroundRes);
            } else {
                views.setViewVisibility(R.id.iv_start, View.VISIBLE);
                views.setViewVisibility(R.id.ll_custom_timer_controls, View.GONE);
                views.setTextViewText(R.id.tv_quick_action, context.getString(R.string.sleep_fall_asleep));
                // Unlike the breast variant, this quick action takes the caller's backgroundRes.
                views.setInt(R.id.tv_quick_action, "setBackgroundResource", backgroundRes);
                views.setTextColor(R.id.tv_quick_action, -1);
                views.setOnClickPendingIntent(R.id.iv_start, SleepWidgetController.companion.createPendingIntent(context, appWidgetId));
            }
        }

        /**
         * Fills the two-row breast timer block. Each row has a side label and either a live
         * Chronometer or a fixed duration, and buildSideOrder sets the order of the rows. The
         * last-record logic is the same as in the sleep renderer, and the sleep-specific elapsed
         * row is hidden at the end.
         */
        public final void applyBreastFeedingTimer(Context context, RemoteViews views, BreastWidgetController.BreastTimerData breastTimerData, FeedingRecordWidgetProvider.TraceTypeInfo traceTypeInfo, String lastRecordJson, String babyId, boolean darkMode) {
            String recordTime;
            views.setViewVisibility(R.id.tv_record_time, View.GONE);
            long now = System.currentTimeMillis();
            int accentColor = Color.parseColor(traceTypeInfo.getColor());
            // -1 is opaque white, used in dark mode.
            int textColor = darkMode ? -1 : Color.parseColor("#333333");
            boolean leftTimerRunning = breastTimerData.getLeftTimerRunning();
            Long leftStartTime = breastTimerData.getLeftStartTime();
            boolean showBold = true;
            // A side counts as running only if its flag is set and its start time exists and is
            // not in the future; this keeps the unboxing in the subtraction below from meeting a
            // null start.
            boolean leftRunning = leftTimerRunning && leftStartTime != null && leftStartTime.longValue() <= now;
            boolean rightTimerRunning = breastTimerData.getRightTimerRunning();
            Long rightStartTime = breastTimerData.getRightStartTime();
            boolean rightRunning = rightTimerRunning && rightStartTime != null && rightStartTime.longValue() <= now;
            // The live total is the stored seconds plus the whole seconds since the start; e.g.
            // 120 stored seconds and a start 30 000 ms ago give 150.
            int leftDuration = leftRunning ? breastTimerData.getLeftDuration() + ((int) ((now - breastTimerData.getLeftStartTime().longValue()) / 1000)) : breastTimerData.getLeftDuration();
            int rightDuration = rightRunning ? breastTimerData.getRightDuration() + ((int) ((now - breastTimerData.getRightStartTime().longValue()) / 1000)) : breastTimerData.getRightDuration();
            if (lastRecordJson == null) {
                recordTime = "";
            } else {
                try {
                    JSONObject lastRecord = new JSONObject(lastRecordJson);
                    String createTime = lastRecord.optString("createTime", "");
                    JSONObject recordData = lastRecord.optJSONObject("recordData");
                    Companion helpers = FeedingWidgetHelpers.companion;
                    Intrinsics.checkNotNull(createTime);
                    // Breast-feeding records may show their end time instead of createTime when
                    // the baby's feeding end-point preference is on.
                    recordTime = helpers.resolveRecordTime(context, "trace_type_breast_feeding", createTime, recordData, babyId);
                } catch (Exception e) {
                    recordTime = null;
                }
                if (recordTime == null) {
                    recordTime = "";
                }
            }
            // Last-record rules as in the sleep renderer: a counter for ages under a year, a fixed
            // HH:mm otherwise, and the no-interval string when no time is known.
            if (recordTime.length() > 0) {
                Long recordMillis = parseIso8601ToMillis(recordTime);
                if (recordMillis == null || recordMillis.longValue() <= 0) {
                    views.setViewVisibility(R.id.tv_last_record_time, View.GONE);
                    views.setTextViewText(R.id.tv_last_record_time_static, recordTime.length() > 0 ? formatClockTime(recordTime) : context.getString(R.string.widget_no_interval_time));
                    views.setViewVisibility(R.id.tv_last_record_time_static, View.VISIBLE);
                } else {
                    long sinceRecord = now - recordMillis.longValue();
                    if (1 <= sinceRecord && sinceRecord < 31536000000L) {
                        views.setChronometer(R.id.tv_last_record_time, SystemClock.elapsedRealtime() - sinceRecord, context.getString(R.string.widget_elapsed_ago_format), true);
                        views.setViewVisibility(R.id.tv_last_record_time, View.VISIBLE);
                        views.setViewVisibility(R.id.tv_last_record_time_static, View.GONE);
                    } else {
                        views.setViewVisibility(R.id.tv_last_record_time, View.GONE);
                        views.setTextViewText(R.id.tv_last_record_time_static, formatClockTime(recordTime));
                        views.setViewVisibility(R.id.tv_last_record_time_static, View.VISIBLE);
                    }
                }
            } else {
                views.setViewVisibility(R.id.tv_last_record_time, View.GONE);
                views.setTextViewText(R.id.tv_last_record_time_static, context.getString(R.string.widget_no_interval_time));
                views.setViewVisibility(R.id.tv_last_record_time_static, View.VISIBLE);
            }
            // The extra row is cleared and hidden on every render, so text from an earlier render
            // does not remain.
            views.setViewVisibility(R.id.breast_extra_row, View.GONE);
            views.setTextViewText(R.id.breast_extra_row, "");
            // resolveSide receives the live totals, so time accumulating on a running side affects
            // which side is inferred when no last side is stored.
            String resolvedSide = resolveSide(breastTimerData.getLastSide(), leftDuration, rightDuration);
            // A side is listed if it is running or has time. When both are listed, the resolved
            // side ends up in the second row.
            List<String> sideOrder = buildSideOrder(leftRunning || leftDuration > 0, rightRunning || rightDuration > 0, resolvedSide);
            String firstSide = (String) CollectionsKt.firstOrNull(sideOrder);
            // With no side in use the block still renders, left then right, each showing a zero
            // duration.
            if (firstSide == null) {
                firstSide = "left";
            }
            String secondSide = (String) CollectionsKt.getOrNull(sideOrder, 1);
            if (secondSide == null) {
                // The second row always shows the side opposite the first.
                secondSide = Intrinsics.areEqual(firstSide, "left") ? "right" : "left";
            }
            views.setTextViewText(R.id.breast_first_label, sideLabel(context, firstSide));
            views.setTextViewText(R.id.breast_second_label, sideLabel(context, secondSide));
            views.setTextColor(R.id.breast_first_label, textColor);
            views.setTextColor(R.id.breast_second_label, textColor);
            boolean firstRunning = pickFlagBySide(leftRunning, rightRunning, firstSide);
            int firstDuration = pickIntBySide(leftDuration, rightDuration, firstSide);
            Long firstStartTime = pickTimeBySide(breastTimerData, firstSide);
            if (firstRunning && firstStartTime != null) {
                // The base subtracts both the time since the start and the stored seconds, so the
                // counter shows the cumulative total. For example, 30 000 ms since the start plus
                // 120 stored seconds shows 02:30 and keeps counting.
                views.setChronometer(R.id.breast_first_chronometer, SystemClock.elapsedRealtime() - (now - firstStartTime.longValue()) - pickIntBySide(breastTimerData.getLeftDuration(), breastTimerData.getRightDuration(), firstSide) * 1000L, "%s", true);
                views.setTextColor(R.id.breast_first_chronometer, accentColor);
                views.setViewVisibility(R.id.breast_first_chronometer, View.VISIBLE);
                views.setViewVisibility(R.id.breast_first_duration, View.GONE);
            } else {
                // Fixed durations are bold only while neither side is running; once any side runs,
                // the idle row uses normal weight so the live counter stands out.
                if (leftRunning || rightRunning) {
                    showBold = false;
                }
                String clockText = formatClock(firstDuration);
                views.setTextViewText(R.id.breast_first_duration, showBold ? boldText(clockText) : clockText);
                views.setTextColor(R.id.breast_first_duration, textColor);
                views.setViewVisibility(R.id.breast_first_duration, View.VISIBLE);
                views.setViewVisibility(R.id.breast_first_chronometer, View.GONE);
            }
            // The second row repeats the first row's logic for the other side. showBold may
            // already be false from the first row, which matches the same condition tested here.
            boolean secondRunning = pickFlagBySide(leftRunning, rightRunning, secondSide);
            int secondDuration = pickIntBySide(leftDuration, rightDuration, secondSide);
            Long secondStartTime = pickTimeBySide(breastTimerData, secondSide);
            if (secondRunning && secondStartTime != null) {
                views.setChronometer(R.id.breast_second_chronometer, SystemClock.elapsedRealtime() - (now - secondStartTime.longValue()) - pickIntBySide(breastTimerData.getLeftDuration(), breastTimerData.getRightDuration(), secondSide) * 1000L, "%s", true);
                views.setTextColor(R.id.breast_second_chronometer, accentColor);
                views.setViewVisibility(R.id.breast_second_chronometer, View.VISIBLE);
                views.setViewVisibility(R.id.breast_second_duration, View.GONE);
            } else {
                if (leftRunning || rightRunning) {
                    showBold = false;
                }
                String clockText = formatClock(secondDuration);
                views.setTextViewText(R.id.breast_second_duration, showBold ? boldText(clockText) : clockText);
                views.setTextColor(R.id.breast_second_duration, textColor);
                views.setViewVisibility(R.id.breast_second_duration, View.VISIBLE);
                views.setViewVisibility(R.id.breast_second_chronometer, View.GONE);
            }
            // Shows the breast block and hides every view that belongs to the other layouts.
            views.setViewVisibility(R.id.breast_timer_block, View.VISIBLE);
            views.setViewVisibility(R.id.tv_record_detail, View.GONE);
            views.setViewVisibility(R.id.tv_note, View.GONE);
            views.setViewVisibility(R.id.tv_empty_message, View.GONE);
            views.setViewVisibility(R.id.ll_elapsed_time, View.GONE);
        }

        /**
         * Returns the value as text, or null when the key is missing, holds JSON null, or its text
         * is empty. Numbers and booleans come back in their toString form, e.g. 0 as "0".
         */
        public final String optNonEmptyString(JSONObject obj, String key) {
            Object value = obj.opt(key);
            if (value == null || Intrinsics.areEqual(value, JSONObject.NULL)) {
                return null;
            }
            String text = value.toString();
            if (text.length() > 0) {
                return text;
            }
            return null;
        }

        /**
         * Preference keys are per baby; concatenating a null id gives a key ending in "null".
         */
        public final String sleepStartPointKey(String babyId) {
            return "sleep_interval_start_point_" + babyId;
        }

        public final String bottleEndPointKey(String babyId) {
            return "bottle_feeding_interval_end_point_" + babyId;
        }

        public final String feedingEndPointKey(String babyId) {
            return "feeding_interval_end_point_" + babyId;
        }

        /**
         * Strips fractional zeros only from strings that contain a dot: "1.50" becomes "1.5",
         * "2.00" becomes "2." and then "2", and "100" stays unchanged.
         */
        public final String trimTrailingZeros(String number) {
            String result = number;
            if (StringsKt.contains(result, ".", false)) {
                // The pattern is anchored at the end, so zeros before the dot are never touched;
                // the second pass removes a dot left bare by the first.
                result = new Regex("0+$").replace(result, "");
                result = new Regex("\\.$").replace(result, "");
            }
            return result;
        }

        public final CharSequence boldText(String text) {
            Intrinsics.checkNotNullParameter(text, "text");
            SpannableString spannableString = new SpannableString(text);
            // StyleSpan(1) is the bold style, and flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, covering
            // the whole text without extending to inserted text.
            spannableString.setSpan(new StyleSpan(1), 0, spannableString.length(), 33);
            return spannableString;
        }

        /**
         * Accepts timestamps with a "T" or space separator, an optional fraction and a trailing Z,
         * and returns epoch milliseconds or null. Inputs shorter than 19 characters, the length of
         * a timestamp with seconds precision, are rejected before any parsing.
         */
        public final Long parseIso8601ToMillis(String text) {
            if (text == null || text.length() == 0) {
                return null;
            }
            String trimmed = StringsKt.trim(text).toString();
            if (trimmed.length() < 19) {
                return null;
            }
            try {
                // Every "Z" is removed, so SimpleDateFormat reads each input in the device's
                // default time zone.
                String withoutZone = StringsKt.replace(trimmed, "Z", "", false);
                // Cuts fractional seconds to three digits so the SSS field can read them; e.g.
                // ".123456" becomes ".123".
                String normalized = new Regex("(\\.\\d{3})\\d*").replace(withoutZone, "$1");
                // Patterns are tried in order, and the first result within (0, now + 365 days) is
                // returned; a parse error in one pattern only moves on to the next.
                for (String pattern : CollectionsKt.listOf("yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd HH:mm:ss")) {
                    try {
                        Date parsed = new SimpleDateFormat(pattern, Locale.getDefault()).parse(normalized);
                        if (parsed != null) {
                            long time = parsed.getTime();
                            if (time > 0 && time < System.currentTimeMillis() + 31536000000L) {
                                return Long.valueOf(time);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Reached only if no pattern produced an in-range time. This last parse skips the
                // range check, and its failure is logged and yields null.
                Date fallback = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(normalized);
                return fallback != null ? Long.valueOf(fallback.getTime()) : null;
            } catch (Exception e) {
                AppLogger.INSTANCE.warn(FeedingWidgetHelpers.TAG, "[parseIso8601ToMillis] 解析失败: str='" + text + "', err=" + e.getMessage());
                return null;
            }
        }

        /**
         * Builds a "title: value+unit" part for each filled entry of data.values and joins the
         * parts with " · ", or returns "" when there is no values object. For example, attribute
         * {title "Length", unit "cm"} with value 50 gives "Length: 50cm".
         */
        public final String formatCustomRecord(Context context, String traceType, JSONObject data, String babyId) {
            JSONObject values = data.optJSONObject("values");
            if (values == null) {
                return "";
            }
            // Attributes embedded in the record win; the database copy is consulted only when the
            // record carries none.
            Map attributes = parseAttributeMap(data);
            if (attributes.isEmpty()) {
                attributes.putAll(loadCustomAttributes(context, traceType, babyId));
            }
            ArrayList<String> parts = new ArrayList<>();
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = values.opt(key);
                if (value != null && !Intrinsics.areEqual(value, JSONObject.NULL)) {
                    String valueText = StringsKt.trim(value.toString()).toString();
                    // Blank values and the literal text "null", in any case, are skipped rather
                    // than shown.
                    if (valueText.length() != 0 && !StringsKt.equals(valueText, "null", true)) {
                        Pair attribute = (Pair) attributes.get(key);
                        String title = null;
                        if (attribute != null) {
                            String rawTitle = (String) attribute.getFirst();
                            if (rawTitle != null) {
                                title = StringsKt.trim(rawTitle).toString();
                            }
                        }
                        if (title == null) {
                            title = "";
                        }
                        String unit = null;
                        if (attribute != null) {
                            String rawUnit = (String) attribute.getSecond();
                            if (rawUnit != null) {
                                unit = StringsKt.trim(rawUnit).toString();
                            }
                        }
                        if (unit == null) {
                            unit = "";
                        }
                        // Value and unit are joined without a space; a value whose key has no
                        // attribute is shown bare, without a title or unit.
                        String entry = StringsKt.trim(valueText + unit).toString();
                        if (title.length() > 0) {
                            entry = title + ": " + entry;
                        }
                        parts.add(entry);
                    }
                }
            }
            // A limit of -1 means every part is joined and none is truncated.
            return CollectionsKt.joinToString(parts, " · ", "", "", -1, "...", null);
        }

        // Reads the attribute definitions of a custom trace type from the baby's stored trace types.
        public final Map loadCustomAttributes(Context context, String traceType, String babyId) {
            // Returns an empty map early for a blank baby id, a type without the custom prefix, or
            // an empty id after the prefix, so the database is not touched in those cases.
            if (babyId == null || StringsKt.isBlank(babyId)) {
                return MapsKt.emptyMap();
            }
            if (!StringsKt.startsWith(traceType, "trace_type_custom_", false)) {
                return MapsKt.emptyMap();
            }
            String customTypeId = StringsKt.trim(StringsKt.removePrefix(traceType, "trace_type_custom_")).toString();
            if (customTypeId.length() == 0) {
                return MapsKt.emptyMap();
            }
            DatabaseHandler database = DatabaseHandler.getInstance(context);
            // initDatabase is called before each query here, on the handler returned by
            // getInstance.
            database.initDatabase();
            Map customType = null;
            Iterator iterator = database.queryCustomTraceTypes(babyId, false, false).iterator();
            while (iterator.hasNext()) {
                Object candidate = iterator.next();
                Object candidateId = ((Map) candidate).get("id");
                String id = candidateId instanceof String ? (String) candidateId : null;
                // Ids are compared after trimming both sides; the first matching custom type wins.
                if (Intrinsics.areEqual(id != null ? StringsKt.trim(id).toString() : null, customTypeId)) {
                    customType = (Map) candidate;
                    break;
                }
            }
            if (customType == null) {
                return MapsKt.emptyMap();
            }
            Object rawAttributes = customType.get("attributes");
            // Attributes must arrive as a List of Maps; any other shape gives an empty map.
            List attributeList = rawAttributes instanceof List ? (List) rawAttributes : null;
            if (attributeList == null) {
                return MapsKt.emptyMap();
            }
            LinkedHashMap result = new LinkedHashMap();
            // Entries that are not maps, or that lack a non-blank string id, are skipped. Missing
            // titles and units become empty strings, and a repeated id overwrites the earlier
            // pair.
            for (Object entry : attributeList) {
                Map attribute = entry instanceof Map ? (Map) entry : null;
                if (attribute == null) {
                    continue;
                }
                Object rawId = attribute.get("id");
                String id = rawId instanceof String ? StringsKt.trim((String) rawId).toString() : null;
                if (id == null) {
                    id = "";
                }
                if (id.length() == 0) {
                    continue;
                }
                Object rawTitle = attribute.get("title");
                String title = rawTitle instanceof String ? StringsKt.trim((String) rawTitle).toString() : null;
                if (title == null) {
                    title = "";
                }
                Object rawUnit = attribute.get("unit");
                String unit = rawUnit instanceof String ? StringsKt.trim((String) rawUnit).toString() : null;
                if (unit == null) {
                    unit = "";
                }
                result.put(id, TuplesKt.to(title, unit));
            }
            return result;
        }

        /**
         * Reads the record's own "attributes" array into id → (title, unit) pairs, skipping
         * non-object entries and blank ids. It returns a mutable LinkedHashMap, which
         * formatCustomRecord relies on to add database attributes. A repeated id replaces the pair
         * but keeps its first position.
         */
        public final Map parseAttributeMap(JSONObject customType) {
            LinkedHashMap attributeMap = new LinkedHashMap();
            JSONArray attributes = customType.optJSONArray("attributes");
            if (attributes == null) {
                return attributeMap;
            }
            int length = attributes.length();
            for (int i = 0; i < length; i++) {
                JSONObject attribute = attributes.optJSONObject(i);
                if (attribute != null) {
                    String id = StringsKt.trim(attribute.optString("id", "")).toString();
                    if (id.length() != 0) {
                        String title = StringsKt.trim(attribute.optString("title", "")).toString();
                        String rawUnit = attribute.optString("unit", "");
                        Intrinsics.checkNotNullExpressionValue(rawUnit, "optString(...)");
                        String unit = StringsKt.trim(rawUnit).toString();
                        attributeMap.put(id, TuplesKt.to(title, unit));
                    }
                }
            }
            return attributeMap;
        }

        // Uses the record's end or wake-up time instead of createTime when the baby's interval preference asks for it.
        public final String resolveRecordTime(Context context, String traceType, String createTime, JSONObject recordData, String babyId) {
            // Returns createTime unchanged for every type or preference combination not handled
            // below, and when no baby id can be found.
            String endTime;
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(traceType, "traceType");
            Intrinsics.checkNotNullParameter(createTime, "createTime");
            // Mode 0 is MODE_PRIVATE. The same preferences file holds the default baby id and the
            // per-baby interval flags.
            SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", 0);
            DatabaseHandler database = DatabaseHandler.getInstance(context);
            database.initDatabase();
            // Blank ids are treated as absent, so the lookup chain below runs.
            if (babyId == null || StringsKt.isBlank(babyId)) {
                babyId = null;
            }
            if (babyId == null) {
                // The plain key is tried first, and the prefixed key only when the plain one is
                // absent. A stored but blank plain value skips the prefixed key and goes to the
                // database.
                String storedId = sharedPreferences.getString("default_baby_id", null);
                if (storedId == null) {
                    storedId = sharedPreferences.getString("flutter.default_baby_id", null);
                }
                babyId = (storedId == null || StringsKt.isBlank(storedId)) ? null : storedId;
                if (babyId == null) {
                    Map defaultBaby = database.getDefaultBaby();
                    // Falls back from the database's default baby to the first baby listed; if
                    // there is neither, createTime is returned.
                    if (defaultBaby == null && (defaultBaby = (Map) CollectionsKt.firstOrNull(database.getAllBabies())) == null) {
                        return createTime;
                    }
                    // Only a String id is accepted; an id of any other type ends the lookup with
                    // createTime.
                    Object id = defaultBaby.get("id");
                    babyId = id instanceof String ? (String) id : null;
                    if (babyId == null) {
                        return createTime;
                    }
                }
            }
            switch (traceType.hashCode()) {
                case -1608127050:
                    // Bottle records use their endTime only when the baby's bottle end-point flag
                    // is true.
                    if (!traceType.equals("trace_type_bottle_feeding") || !sharedPreferences.getBoolean(bottleEndPointKey(babyId), false)) {
                        return createTime;
                    }
                    // A missing recordData is replaced by an empty object, so optNonEmptyString
                    // finds nothing and createTime is returned.
                    endTime = optNonEmptyString(recordData != null ? recordData : new JSONObject(), "endTime");
                    if (endTime != null) {
                        return endTime;
                    }
                    return createTime;
                case 353608908:
                    // Sleep records use their wakeupTime only when the baby's sleep start-point
                    // flag is false or unset; when it is true, createTime is kept.
                    if (!traceType.equals("trace_type_sleep") || sharedPreferences.getBoolean(sleepStartPointKey(babyId), false)) {
                        return createTime;
                    }
                    // Only a non-empty wakeupTime replaces createTime.
                    endTime = optNonEmptyString(recordData != null ? recordData : new JSONObject(), "wakeupTime");
                    if (endTime != null) {
                        return endTime;
                    }
                    return createTime;
                case 1230087485:
                    if (!traceType.equals("trace_type_breast_feeding") || !sharedPreferences.getBoolean(feedingEndPointKey(babyId), false)) {
                        return createTime;
                    }
                    endTime = optNonEmptyString(recordData != null ? recordData : new JSONObject(), "endTime");
                    if (endTime != null) {
                        return endTime;
                    }
                    return createTime;
                default:
                    return createTime;
            }
        }

        /**
         * Formats the start as "HH:mm", followed by " - HH:mm" when the type has an end time
         * (endTime for the two feeding types, wakeupTime for sleep). Other types show only the
         * start, and an empty createTime gives "".
         */
        public final String formatTimeRange(String traceType, String createTime, JSONObject recordData) {
            String endTime;
            Intrinsics.checkNotNullParameter(traceType, "traceType");
            Intrinsics.checkNotNullParameter(createTime, "createTime");
            if (createTime.length() == 0) {
                return "";
            }
            switch (traceType.hashCode()) {
                case -1608127050:
                    if (traceType.equals("trace_type_bottle_feeding")) {
                        endTime = optNonEmptyString(recordData != null ? recordData : new JSONObject(), "endTime");
                    } else {
                        endTime = null;
                    }
                    break;
                case 353608908:
                    if (traceType.equals("trace_type_sleep")) {
                        endTime = optNonEmptyString(recordData != null ? recordData : new JSONObject(), "wakeupTime");
                    } else {
                        endTime = null;
                    }
                    break;
                case 1230087485:
                    if (traceType.equals("trace_type_breast_feeding")) {
                        endTime = optNonEmptyString(recordData != null ? recordData : new JSONObject(), "endTime");
                    } else {
                        endTime = null;
                    }
                    break;
                default:
                    endTime = null;
                    break;
            }
            // Times that cannot be parsed pass through formatClockTime unchanged, so a range may
            // mix a clock time with a raw string.
            String startText = formatClockTime(createTime);
            if (endTime == null || endTime.length() == 0) {
                return startText;
            }
            return startText + " - " + formatClockTime(endTime);
        }

        /**
         * Converts a timestamp to local "HH:mm"; if parsing yields null or a non-positive time,
         * the input is returned unchanged.
         */
        public final String formatClockTime(String timeStr) {
            Intrinsics.checkNotNullParameter(timeStr, "timeStr");
            try {
                Long millis = parseIso8601ToMillis(timeStr);
                // Non-positive millis are treated like a parse failure, so the original text is
                // kept.
                if (millis == null || millis.longValue() <= 0) {
                    millis = null;
                }
                if (millis != null) {
                    timeStr = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(millis.longValue()));
                }
            } catch (Exception e) {
                AppLogger.INSTANCE.error(FeedingWidgetHelpers.TAG, "Error formatting time: " + e.getMessage());
            }
            return timeStr;
        }

        /**
         * Produces the one-line description of a record, choosing a formatter by trace type. Null
         * data gives the no-data string, and an exception in any formatter is logged and replaced
         * by the generic record label, so callers always receive a string.
         */
        public final String formatRecordDetail(Context context, String traceType, JSONObject data, String babyId) {
            String detail;
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(traceType, "traceType");
            if (data == null) {
                AppLogger.INSTANCE.warn(FeedingWidgetHelpers.TAG, "formatRecordDetail: recordData is null for type: " + traceType);
                String noData = context.getString(R.string.no_data);
                Intrinsics.checkNotNullExpressionValue(noData, "getString(...)");
                return noData;
            }
            try {
                AppLogger.INSTANCE.debug(FeedingWidgetHelpers.TAG, "formatRecordDetail: type=" + traceType + ", data=" + data);
                detail = "";
                // The labelled block separates two exits. "break resolved" keeps the text built so
                // far. A plain break inside a case (the string matched the hash but not equals) or
                // the default case falls through to the custom-type or generic-label fallback
                // after the switch.
                resolved:
                {
                    switch (traceType.hashCode()) {
                        case -1608127050: {
                            if (!traceType.equals("trace_type_bottle_feeding")) {
                                break;
                            }
                            // The string form of the milk type is preferred over the raw code,
                            // with a default that milkTypeLabel maps to breast milk. Amount
                            // defaults to 0, giving the label, ": 0" and the ml unit.
                            String milkType = data.optString("bottleTypeString", data.optString("bottleType", "母乳"));
                            int amount = data.optInt("amount", 0);
                            Intrinsics.checkNotNull(milkType);
                            detail = milkTypeLabel(context, milkType) + ": " + amount + context.getString(R.string.unit_ml);
                            break resolved;
                        }
                        case -1433542550: {
                            if (!traceType.equals("trace_type_vaccine")) {
                                break;
                            }
                            detail = data.optString("vaccineName", "");
                            // -1 marks a missing dose number or total. The suffix, e.g. " (1/3)",
                            // is added only when the name is non-empty and both numbers are
                            // present.
                            int doseNumber = data.optInt("doseNumber", -1);
                            int totalDoses = data.optInt("totalDoses", -1);
                            Intrinsics.checkNotNull(detail);
                            if (detail.length() > 0 && doseNumber >= 0 && totalDoses >= 0) {
                                detail = detail + " (" + doseNumber + "/" + totalDoses + ")";
                            }
                            break resolved;
                        }
                        case -706535387: {
                            if (!traceType.equals("trace_type_medicine")) {
                                break;
                            }
                            // Entries are read from "items", or from "medicines" when "items" is
                            // absent; a missing or empty list returns "" immediately.
                            JSONArray medicines = data.optJSONArray("items");
                            if (medicines == null) {
                                medicines = data.optJSONArray("medicines");
                            }
                            // The early return skips the generic label fallback, so the widget
                            // gets an empty detail.
                            if (medicines == null || medicines.length() == 0) {
                                return "";
                            }
                            ArrayList<String> medicineParts = new ArrayList<>();
                            int length = medicines.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject medicine = medicines.optJSONObject(i);
                                if (medicine != null) {
                                    // The type falls back to a default that medicineTypeLabel maps
                                    // to its custom label, used only when neither customName nor
                                    // name is set.
                                    String medicineType = medicine.optString("typeString", medicine.optString("type", "自定义"));
                                    String medicineName = medicine.optString("customName", medicine.optString("name", ""));
                                    Intrinsics.checkNotNull(medicineName);
                                    if (medicineName.length() == 0) {
                                        Intrinsics.checkNotNull(medicineType);
                                        medicineName = medicineTypeLabel(context, medicineType);
                                    }
                                    // The amount is shown only if its key exists. For example,
                                    // amount 2.5 with unit "ml" gives the name, " 2.5" and the ml
                                    // unit label; a missing amount leaves just the name.
                                    Double amount = medicine.has("amount") ? Double.valueOf(medicine.optDouble("amount")) : null;
                                    String unit = medicine.optString("unit", "");
                                    Intrinsics.checkNotNull(unit);
                                    String unitLabel = unit.length() > 0 ? amountUnitLabel(context, unit) : "";
                                    StringBuilder part = new StringBuilder().append(medicineName).append(' ');
                                    // Trimming removes the trailing space left when there is no
                                    // amount, and formatDecimal drops needless zeros, e.g. 1.0
                                    // becomes "1".
                                    medicineParts.add(StringsKt.trim(part.append(amount != null ? formatDecimal(amount.doubleValue(), 2) + unitLabel : "").toString()).toString());
                                }
                            }
                            detail = joinItems(medicineParts);
                            break resolved;
                        }
                        case -500944983: {
                            if (!traceType.equals("trace_type_temperature")) {
                                break;
                            }
                            // A missing temperature is passed on as 0.0 for MeasurementFormatter
                            // to render.
                            detail = MeasurementFormatter.INSTANCE.formatTemperature(context, data.optDouble("temperature", 0.0d));
                            break resolved;
                        }
                        case -403703902: {
                            if (!traceType.equals("trace_type_jaundice")) {
                                break;
                            }
                            // When the site summary is null, the raw "value" field is used
                            // instead; if that is also absent, the detail stays "" and the generic
                            // fallback is skipped.
                            String summary = JaundiceSites.INSTANCE.summarizeRecord(data, context, babyId);
                            if (summary == null) {
                                Object value = data.opt("value");
                                summary = value != null ? value.toString() : null;
                                if (summary == null) {
                                    break resolved;
                                }
                            }
                            detail = summary;
                            break resolved;
                        }
                        case 353608908: {
                            if (!traceType.equals("trace_type_sleep")) {
                                break;
                            }
                            // A missing duration is formatted as zero seconds.
                            detail = formatDurationText(context, data.optInt("duration", 0));
                            break resolved;
                        }
                        case 354630562: {
                            if (!traceType.equals("trace_type_tonic")) {
                                break;
                            }
                            // Unlike medicine and food, an empty tonic list returns a "not filled"
                            // string instead of "".
                            JSONArray tonics = data.optJSONArray("items");
                            if (tonics == null) {
                                tonics = data.optJSONArray("tonics");
                            }
                            if (tonics == null || tonics.length() == 0) {
                                String noTonic = context.getString(R.string.tonic_not_filled);
                                Intrinsics.checkNotNullExpressionValue(noTonic, "getString(...)");
                                return noTonic;
                            }
                            ArrayList<String> tonicParts = new ArrayList<>();
                            int length = tonics.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject tonic = tonics.optJSONObject(i);
                                if (tonic != null) {
                                    String tonicType = tonic.optString("typeString", tonic.optString("type", "自定义"));
                                    String tonicName = tonic.optString("customName", tonic.optString("name", ""));
                                    // Only custom-like types use the entered name; every other
                                    // type always shows its type label, even when a name is
                                    // stored.
                                    if (Intrinsics.areEqual(tonicType, "自定义") || Intrinsics.areEqual(tonicType, "custom") || Intrinsics.areEqual(tonicType, "other")) {
                                        Intrinsics.checkNotNull(tonicName);
                                        if (tonicName.length() == 0) {
                                            Intrinsics.checkNotNull(tonicType);
                                            tonicName = tonicTypeLabel(context, tonicType);
                                        }
                                    } else {
                                        Intrinsics.checkNotNull(tonicType);
                                        tonicName = tonicTypeLabel(context, tonicType);
                                    }
                                    Double amount = tonic.has("amount") ? Double.valueOf(tonic.optDouble("amount")) : null;
                                    String unit = tonic.optString("unit", "");
                                    Intrinsics.checkNotNull(unit);
                                    String unitLabel = unit.length() > 0 ? amountUnitLabel(context, unit) : "";
                                    // A missing amount is shown as 1, so a "DHA" entry without an
                                    // amount becomes the DHA label followed by " 1".
                                    String amountText = formatDecimal(amount != null ? amount.doubleValue() : 1.0d, 2) + unitLabel;
                                    StringBuilder part = new StringBuilder().append(tonicName).append(' ');
                                    tonicParts.add(StringsKt.trim(part.append(amountText).toString()).toString());
                                }
                            }
                            detail = joinItems(tonicParts);
                            break resolved;
                        }
                        case 703759305: {
                            if (!traceType.equals("trace_type_food")) {
                                break;
                            }
                            // Follows the tonic layout, but a missing amount shows no number, and
                            // units go through foodUnitLabel.
                            JSONArray foods = data.optJSONArray("items");
                            if (foods == null) {
                                foods = data.optJSONArray("foods");
                            }
                            if (foods == null || foods.length() == 0) {
                                return "";
                            }
                            ArrayList<String> foodParts = new ArrayList<>();
                            int length = foods.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject food = foods.optJSONObject(i);
                                if (food != null) {
                                    String foodType = food.optString("typeString", food.optString("type", "自定义"));
                                    String foodName = food.optString("customName", food.optString("name", ""));
                                    if (Intrinsics.areEqual(foodType, "自定义") || Intrinsics.areEqual(foodType, "custom") || Intrinsics.areEqual(foodType, "other")) {
                                        Intrinsics.checkNotNull(foodName);
                                        if (foodName.length() == 0) {
                                            Intrinsics.checkNotNull(foodType);
                                            foodName = foodTypeLabel(context, foodType);
                                        }
                                    } else {
                                        Intrinsics.checkNotNull(foodType);
                                        foodName = foodTypeLabel(context, foodType);
                                    }
                                    Double amount = food.has("amount") ? Double.valueOf(food.optDouble("amount")) : null;
                                    String unit = food.optString("unit", "");
                                    Intrinsics.checkNotNull(unit);
                                    String unitLabel = unit.length() > 0 ? foodUnitLabel(context, unit) : "";
                                    StringBuilder part = new StringBuilder().append(foodName).append(' ');
                                    foodParts.add(StringsKt.trim(part.append(amount != null ? formatDecimal(amount.doubleValue(), 2) + unitLabel : "").toString()).toString());
                                }
                            }
                            detail = joinItems(foodParts);
                            break resolved;
                        }
                        case 703997789: {
                            if (!traceType.equals("trace_type_note")) {
                                break;
                            }
                            // "content" is preferred over "note"; with neither, the detail is "".
                            String note = optNonEmptyString(data, "content");
                            if (note == null) {
                                note = optNonEmptyString(data, "note");
                                if (note == null) {
                                    break resolved;
                                }
                            }
                            detail = note;
                            break resolved;
                        }
                        case 704151989: {
                            if (!traceType.equals("trace_type_suck")) {
                                break;
                            }
                            int leftAmount = data.optInt("leftAmount", 0);
                            int rightAmount = data.optInt("rightAmount", 0);
                            String lastSide = optNonEmptyString(data, "lastSide");
                            // Sides with a positive amount are listed in buildSideOrder's order;
                            // e.g. left 60, right 40 and lastSide "left" put the right part before
                            // the left part.
                            List<String> sideOrder = buildSideOrder(leftAmount > 0, rightAmount > 0, resolveSide(lastSide, leftAmount, rightAmount));
                            ArrayList<String> sideParts = new ArrayList<>();
                            for (String side : sideOrder) {
                                if (Intrinsics.areEqual(side, "left")) {
                                    sideParts.add(context.getString(R.string.breast_side_left) + ' ' + leftAmount + context.getString(R.string.unit_ml));
                                } else {
                                    sideParts.add(context.getString(R.string.breast_side_right) + ' ' + rightAmount + context.getString(R.string.unit_ml));
                                }
                            }
                            // With both amounts zero the order is empty, so the text is "0"
                            // followed by the ml unit.
                            if (sideParts.isEmpty()) {
                                detail = "0" + context.getString(R.string.unit_ml);
                                break resolved;
                            }
                            detail = CollectionsKt.joinToString(sideParts, " · ", "", "", -1, "...", null);
                            break resolved;
                        }
                        case 1230087485: {
                            if (!traceType.equals("trace_type_breast_feeding")) {
                                break;
                            }
                            int leftDuration = data.optInt("leftDuration", 0);
                            int rightDuration = data.optInt("rightDuration", 0);
                            String leftLabel = context.getString(R.string.breast_side_left);
                            Intrinsics.checkNotNullExpressionValue(leftLabel, "getString(...)");
                            String rightLabel = context.getString(R.string.breast_side_right);
                            Intrinsics.checkNotNullExpressionValue(rightLabel, "getString(...)");
                            // Ordered as in the suck case; with both durations zero the list is
                            // empty and the detail becomes "".
                            List<String> sideOrder = buildSideOrder(leftDuration > 0, rightDuration > 0, resolveSide(optNonEmptyString(data, "lastSide"), leftDuration, rightDuration));
                            ArrayList<String> sideParts = new ArrayList<>();
                            for (String side : sideOrder) {
                                if (Intrinsics.areEqual(side, "left")) {
                                    sideParts.add(leftLabel + ' ' + formatDurationText(context, leftDuration));
                                } else {
                                    sideParts.add(rightLabel + ' ' + formatDurationText(context, rightDuration));
                                }
                            }
                            detail = CollectionsKt.joinToString(sideParts, " · ", "", "", -1, "...", null);
                            break resolved;
                        }
                        case 1460428895: {
                            if (!traceType.equals("trace_type_breast_milk_inventory")) {
                                break;
                            }
                            detail = breastMilkInventoryText(context, data);
                            break resolved;
                        }
                        case 1922618396: {
                            // The exact type "trace_type_custom" lands here. loadCustomAttributes
                            // returns nothing for it, so only attributes carried in the record are
                            // used.
                            if (!traceType.equals("trace_type_custom")) {
                                break;
                            }
                            detail = formatCustomRecord(context, traceType, data, babyId);
                            break resolved;
                        }
                        case 1939624908: {
                            if (!traceType.equals("trace_type_diaper")) {
                                break;
                            }
                            // The string form wins over the raw code, and a missing value defaults
                            // to the pee code. Unrecognised codes show the "other" label.
                            String diaperType = data.optString("diaperTypeString", data.optString("diaperType", "diaper_type_pee"));
                            if (diaperType != null) {
                                switch (diaperType) {
                                    case "diaper_type_pee":
                                    case "pee":
                                        detail = context.getString(R.string.feeding_diaper_pee);
                                        break;
                                    case "poo":
                                    case "poop":
                                    case "diaper_type_poop":
                                        detail = context.getString(R.string.feeding_diaper_poop);
                                        break;
                                    case "both":
                                    case "mixed":
                                    case "diaper_type_mixed":
                                        detail = context.getString(R.string.feeding_diaper_pee_and_poop);
                                        break;
                                    default:
                                        detail = context.getString(R.string.label_other);
                                        break;
                                }
                            } else {
                                detail = context.getString(R.string.label_other);
                            }
                            Intrinsics.checkNotNull(detail);
                            ArrayList<String> extras = new ArrayList<>();
                            String amountMode = data.optString("mixedDiaperAmountMode", "combined");
                            String rawPoopAmount = data.optString("poopAmountString", "");
                            Intrinsics.checkNotNullExpressionValue(rawPoopAmount, "optString(...)");
                            String poopAmountText = StringsKt.trim(rawPoopAmount).toString();
                            String rawPeeAmount = data.optString("peeAmountString", "");
                            Intrinsics.checkNotNullExpressionValue(rawPeeAmount, "optString(...)");
                            String peeAmountText = StringsKt.trim(rawPeeAmount).toString();
                            // Separate poop and pee amounts are listed only for the four mixed
                            // codes, and then only in separated mode or when either part amount is
                            // filled; otherwise the single diaperAmountString is used.
                            if ((Intrinsics.areEqual(diaperType, "both") || Intrinsics.areEqual(diaperType, "mixed") || Intrinsics.areEqual(diaperType, "diaper_type_both") || Intrinsics.areEqual(diaperType, "diaper_type_mixed")) && (Intrinsics.areEqual(amountMode, "separated") || poopAmountText.length() > 0 || peeAmountText.length() > 0)) {
                                String poopAmount = StringsKt.trim(poopAmountText).toString();
                                if (poopAmount.length() <= 0 || StringsKt.equals(poopAmount, "null", true)) {
                                    poopAmount = null;
                                }
                                if (poopAmount != null) {
                                    // Each part amount gets its own prefix, e.g. the poop label, a
                                    // space and the medium amount label.
                                    extras.add(context.getString(R.string.feeding_diaper_poop) + ' ' + FeedingWidgetHelpers.companion.diaperAmountLabel(context, poopAmount));
                                }
                                String peeAmount = StringsKt.trim(peeAmountText).toString();
                                if (peeAmount.length() <= 0 || StringsKt.equals(peeAmount, "null", true)) {
                                    peeAmount = null;
                                }
                                if (peeAmount != null) {
                                    extras.add(context.getString(R.string.feeding_diaper_pee) + ' ' + FeedingWidgetHelpers.companion.diaperAmountLabel(context, peeAmount));
                                }
                            } else {
                                String rawDiaperAmount = data.optString("diaperAmountString", "");
                                Intrinsics.checkNotNullExpressionValue(rawDiaperAmount, "optString(...)");
                                String diaperAmount = StringsKt.trim(rawDiaperAmount).toString();
                                // Blank or "null" amounts are dropped rather than shown.
                                if (diaperAmount.length() <= 0 || StringsKt.equals(diaperAmount, "null", true)) {
                                    diaperAmount = null;
                                }
                                if (diaperAmount != null) {
                                    // The prefix resource is joined to the amount label without a
                                    // space.
                                    extras.add(context.getString(R.string.feeding_diaper_amount_prefix) + FeedingWidgetHelpers.companion.diaperAmountLabel(context, diaperAmount));
                                }
                            }
                            String rawPoopColor = data.optString("poopColorString", "");
                            Intrinsics.checkNotNullExpressionValue(rawPoopColor, "optString(...)");
                            String poopColor = StringsKt.trim(rawPoopColor).toString();
                            String rawPoopShape = data.optString("poopShapeString", "");
                            Intrinsics.checkNotNullExpressionValue(rawPoopShape, "optString(...)");
                            String poopShape = StringsKt.trim(rawPoopShape).toString();
                            // Colour and shape are appended for any diaper type when present and
                            // not the text "null".
                            if (poopColor.length() > 0 && !StringsKt.equals(poopColor, "null", true)) {
                                extras.add(poopColorLabel(context, poopColor));
                            }
                            if (poopShape.length() > 0 && !StringsKt.equals(poopShape, "null", true)) {
                                extras.add(poopShapeLabel(context, poopShape));
                            }
                            // For example, a "poo" record with diaperAmountString
                            // "diaper_amount_small" becomes the poop label followed by " (", the
                            // amount prefix, the small label and ")".
                            if (!extras.isEmpty()) {
                                detail = detail + " (" + CollectionsKt.joinToString(extras, ", ", "", "", -1, "...", null) + ")";
                            }
                            break resolved;
                        }
                        case 2034248345: {
                            if (!traceType.equals("trace_type_growup")) {
                                break;
                            }
                            // Each measure is passed as null when its key is absent, so
                            // MeasurementFormatter can leave it out.
                            Double height = data.has("height") ? Double.valueOf(data.optDouble("height")) : null;
                            Double weight = data.has("weight") ? Double.valueOf(data.optDouble("weight")) : null;
                            Double headCircumference = data.has("headCircumference") ? Double.valueOf(data.optDouble("headCircumference")) : null;
                            detail = MeasurementFormatter.INSTANCE.formatGrowth(context, height, weight, headCircumference);
                            break resolved;
                        }
                        default:
                            break;
                    }
                    // Reached from the default case or from a hash match whose equals failed.
                    // Prefixed custom types are formatted from their attributes; all others get
                    // the generic record label.
                    if (StringsKt.startsWith(traceType, "trace_type_custom_", false)) {
                        detail = formatCustomRecord(context, traceType, data, babyId);
                    } else {
                        detail = context.getString(R.string.record_label);
                        Intrinsics.checkNotNull(detail);
                    }
                }
                Intrinsics.checkNotNull(detail);
            } catch (Exception e) {
                AppLogger.INSTANCE.error(FeedingWidgetHelpers.TAG, "Error formatting record detail: " + e.getMessage());
                detail = context.getString(R.string.record_label);
                Intrinsics.checkNotNull(detail);
            }
            return detail;
        }

        /**
         * Builds "storage · amount ml · status" from the record's inventory metadata, or returns
         * the no-inventory string when TraceInventoryHelper finds none.
         */
        public final String breastMilkInventoryText(Context context, JSONObject data) throws JSONException {
            TraceInventoryHelper.InventoryMetadata metadata = TraceInventoryHelper.instance.inventoryMetadata(data);
            if (metadata == null) {
                String noInventory = context.getString(R.string.inventory_no_data);
                Intrinsics.checkNotNullExpressionValue(noInventory, "getString(...)");
                return noInventory;
            }
            String storageMethod = metadata.getStorageMethod();
            // Only "frozen" and "roomTemperature" have their own labels; any other storage method,
            // or null, is shown as refrigerated.
            String storageLabel = Intrinsics.areEqual(storageMethod, "frozen") ? context.getString(R.string.storage_frozen) : Intrinsics.areEqual(storageMethod, "roomTemperature") ? context.getString(R.string.storage_room_temperature) : context.getString(R.string.storage_refrigerated);
            Intrinsics.checkNotNull(storageLabel);
            // A non-blank widget display status in the record overrides the metadata status;
            // optString without a default returns "" when the key is missing.
            String status = data.optString("widgetInventoryDisplayStatus");
            if (StringsKt.isBlank(status)) {
                status = metadata.getStatus();
            }
            String statusLabel;
            if (status != null) {
                // The recognised statuses are expired, discarded and used; every other value, and
                // null, reads as available.
                switch (status.hashCode()) {
                    case -1309235419:
                        if (status.equals("expired")) {
                            statusLabel = context.getString(R.string.inventory_expired);
                        } else {
                            statusLabel = context.getString(R.string.inventory_available);
                        }
                        break;
                    case -134257219:
                        if (status.equals("discarded")) {
                            statusLabel = context.getString(R.string.inventory_discarded);
                        } else {
                            statusLabel = context.getString(R.string.inventory_available);
                        }
                        break;
                    case 3599293:
                        if (status.equals("used")) {
                            statusLabel = context.getString(R.string.inventory_used_up);
                        } else {
                            statusLabel = context.getString(R.string.inventory_available);
                        }
                        break;
                    default:
                        statusLabel = context.getString(R.string.inventory_available);
                        break;
                }
            } else {
                statusLabel = context.getString(R.string.inventory_available);
            }
            Intrinsics.checkNotNull(statusLabel);
            // The total amount is printed as returned by the metadata, followed by the ml unit.
            return storageLabel + " · " + metadata.getTotalAmount() + context.getString(R.string.unit_ml) + " · " + statusLabel;
        }

        /**
         * Formats with the given number of fraction digits in the default locale, then removes
         * trailing zeros; e.g. (2.5, 2) gives "2.50" and then "2.5", and (3.0, 2) gives "3".
         */
        public final String formatDecimal(double value, int fractionDigits) {
            StringCompanionObject stringCompanionObject = StringCompanionObject.INSTANCE;
            String pattern = "%." + fractionDigits + "f";
            Locale locale = Locale.getDefault();
            Object[] args = {Double.valueOf(value)};
            String formatted = String.format(locale, pattern, Arrays.copyOf(args, args.length));
            Intrinsics.checkNotNullExpressionValue(formatted, "format(...)");
            return trimTrailingZeros(formatted);
        }

        /**
         * Renders seconds as "HH:MM:SS" when the value is at least an hour, else as "MM:SS"; e.g.
         * 3725 gives "01:02:05" and 125 gives "02:05".
         */
        public final String formatClock(int seconds) {
            int hours = seconds / 3600;
            int minutes = (seconds % 3600) / 60;
            int secs = seconds % 60;
            if (hours > 0) {
                StringCompanionObject stringCompanionObject = StringCompanionObject.INSTANCE;
                String formatted = String.format(Locale.getDefault(), "%02d:%02d:%02d", Arrays.copyOf(new Object[]{Integer.valueOf(hours), Integer.valueOf(minutes), Integer.valueOf(secs)}, 3));
                Intrinsics.checkNotNullExpressionValue(formatted, "format(...)");
                return formatted;
            }
            StringCompanionObject stringCompanionObject2 = StringCompanionObject.INSTANCE;
            String formatted = String.format(Locale.getDefault(), "%02d:%02d", Arrays.copyOf(new Object[]{Integer.valueOf(minutes), Integer.valueOf(secs)}, 2));
            Intrinsics.checkNotNullExpressionValue(formatted, "format(...)");
            return formatted;
        }

        /**
         * Keeps only the two largest units. 3725 gives "1", the hour unit, " 2" and the minute
         * unit; 125 gives "2" and the minute unit, dropping the seconds; 45 gives "45" and the
         * second unit.
         */
        public final String formatDurationText(Context context, int seconds) {
            Intrinsics.checkNotNullParameter(context, "context");
            int hours = seconds / 3600;
            int minutes = (seconds % 3600) / 60;
            int secs = seconds % 60;
            if (hours > 0) {
                return hours + context.getString(R.string.unit_hour) + ' ' + minutes + context.getString(R.string.unit_minute);
            }
            if (minutes > 0) {
                return minutes + context.getString(R.string.unit_minute);
            }
            return secs + context.getString(R.string.unit_second);
        }

        /**
         * Returns "" for no items, the item itself for one item, and otherwise the items joined
         * with ", ".
         */
        public final String joinItems(List items) {
            Intrinsics.checkNotNullParameter(items, "items");
            if (items.isEmpty()) {
                return "";
            }
            // single returns the one element itself, so no separator is added.
            return items.size() == 1 ? (String) CollectionsKt.single(items) : CollectionsKt.joinToString(items, ", ", "", "", -1, "...", null);
        }

        /**
         * English codes share labels with the non-Latin aliases listed beside them. Here "tablet"
         * maps to the slice label, unlike in amountUnitLabel. Unknown units are returned unchanged
         * so they still display.
         */
        public final String foodUnitLabel(Context context, String unit) {
            switch (unit) {
                case "tablet":
                case "片":
                case "slice":
                    return context.getString(R.string.unit_slice);
                case "g":
                case "克":
                    return context.getString(R.string.unit_gram);
                case "mg":
                case "毫克":
                    return context.getString(R.string.unit_milligram);
                case "ml":
                case "毫升":
                    return context.getString(R.string.unit_ml);
                case "个":
                case "piece":
                    return context.getString(R.string.unit_piece);
                case "勺":
                case "spoon":
                    return context.getString(R.string.unit_spoon);
                case "杯":
                case "cup":
                    return context.getString(R.string.unit_cup);
                case "滴":
                case "drop":
                    return context.getString(R.string.unit_drop);
                case "碗":
                case "bowl":
                    return context.getString(R.string.unit_bowl);
                case "粒":
                case "pill":
                    return context.getString(R.string.unit_pill);
                default:
                    return unit;
            }
        }

        /**
         * Two named medicines and the custom aliases get localized labels; any other type string
         * is shown as stored.
         */
        public final String medicineTypeLabel(Context context, String type) {
            switch (type) {
                case "对乙酰氨基酚":
                    return context.getString(R.string.medicine_acetaminophen);
                case "布洛芬":
                    return context.getString(R.string.medicine_ibuprofen);
                case "custom":
                case "自定义":
                case "other":
                    return context.getString(R.string.medicine_custom);
                default:
                    return type;
            }
        }

        /**
         * Provides unit labels for medicine and tonic amounts; unknown units pass through
         * unchanged.
         */
        public final String amountUnitLabel(Context context, String unit) {
            switch (unit) {
                case "tablet":
                case "片":
                    return context.getString(R.string.unit_tablet);
                case "g":
                case "克":
                    return context.getString(R.string.unit_gram);
                case "mg":
                case "毫克":
                    return context.getString(R.string.unit_milligram);
                case "ml":
                case "毫升":
                    return context.getString(R.string.unit_ml);
                case "喷":
                case "spray":
                    return context.getString(R.string.unit_spray);
                case "支":
                case "stick":
                    return context.getString(R.string.unit_stick);
                case "次":
                case "times":
                    return context.getString(R.string.unit_times);
                case "滴":
                case "drop":
                    return context.getString(R.string.unit_drop);
                case "粒":
                case "pill":
                    return context.getString(R.string.unit_pill);
                case "袋":
                case "bag":
                    return context.getString(R.string.unit_bag);
                default:
                    return unit;
            }
        }

        /**
         * Strips the "poop_color_" prefix and all underscores, then lowercases, so
         * "poop_color_dark_green" and "DarkGreen" both match "darkgreen". An unmatched value is
         * returned in its original form, not the normalised one.
         */
        public final String poopColorLabel(Context context, String color) {
            String key = StringsKt.replace(StringsKt.replace(color, "poop_color_", "", false), "_", "", false);
            String normalized = key.toLowerCase(Locale.getDefault());
            Intrinsics.checkNotNullExpressionValue(normalized, "toLowerCase(...)");
            switch (normalized) {
                case "darkgreen":
                    return context.getString(R.string.poop_color_darkgreen);
                case "yellow":
                    return context.getString(R.string.poop_color_yellow);
                case "yellowgreen":
                    return context.getString(R.string.poop_color_yellowgreen);
                case "green":
                    return context.getString(R.string.poop_color_green);
                default:
                    return color;
            }
        }

        /**
         * Normalises in the same way as poopColorLabel. Several aliases share a label, e.g.
         * "solid" and "formed", and unmatched shapes return the original text.
         */
        public final String poopShapeLabel(Context context, String shape) {
            String key = StringsKt.replace(StringsKt.replace(shape, "poop_shape_", "", false), "_", "", false);
            String normalized = key.toLowerCase(Locale.getDefault());
            Intrinsics.checkNotNullExpressionValue(normalized, "toLowerCase(...)");
            switch (normalized) {
                case "formed":
                case "solid":
                    return context.getString(R.string.poop_shape_formed);
                case "dry":
                    return context.getString(R.string.poop_shape_dry);
                case "curly":
                case "lumpy":
                    return context.getString(R.string.poop_shape_lumpy);
                case "loose":
                case "mushy":
                    return context.getString(R.string.poop_shape_mushy);
                case "petal":
                    return context.getString(R.string.poop_shape_petal);
                case "runny":
                    return context.getString(R.string.poop_shape_runny);
                default:
                    return shape;
            }
        }

        /**
         * "AD" is returned as literal text rather than a resource; other unmatched types pass
         * through.
         */
        public final String tonicTypeLabel(Context context, String type) {
            switch (type) {
                case "custom":
                case "自定义":
                case "other":
                    return context.getString(R.string.tonic_custom);
                case "AD":
                    return "AD";
                case "DHA":
                    return context.getString(R.string.tonic_dha);
                case "益生菌":
                    return context.getString(R.string.tonic_probiotic);
                case "维生素D":
                    return context.getString(R.string.tonic_vitamin_d);
                default:
                    return type;
            }
        }

        /**
         * Strips the "diaper_amount_" prefix, so "diaper_amount_large" and "large" both map to the
         * large label; unknown values return the full original text, prefix included.
         */
        public final String diaperAmountLabel(Context context, String amount) {
            String size = StringsKt.removePrefix(amount, "diaper_amount_");
            switch (size) {
                case "small":
                    return context.getString(R.string.feeding_diaper_amount_small);
                case "large":
                    return context.getString(R.string.feeding_diaper_amount_large);
                case "medium":
                    return context.getString(R.string.feeding_diaper_amount_medium);
                default:
                    return amount;
            }
        }

        /**
         * Trims and lowercases with Locale.ROOT, so matching does not depend on the device locale.
         * Unlike the other label helpers, an unknown milk type becomes the "other" label instead
         * of the raw value.
         */
        public final String milkTypeLabel(Context context, String milkType) {
            String normalized = StringsKt.trim(milkType).toString().toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(normalized, "toLowerCase(...)");
            switch (normalized) {
                case "bottle_type_fresh_milk":
                case "fresh milk":
                case "fresh_milk":
                case "freshmilk":
                case "鲜奶":
                    return context.getString(R.string.bottle_fresh_milk);
                case "milkpowder":
                case "formula":
                case "bottle_type_formula":
                case "milk_powder":
                case "奶粉":
                    return context.getString(R.string.bottle_formula);
                case "breast":
                case "母乳":
                case "breast_milk":
                case "bottle_type_breast_milk":
                    return context.getString(R.string.bottle_breast_milk);
                case "白开水":
                case "water":
                case "bottle_type_water":
                    return context.getString(R.string.bottle_water);
                default:
                    return context.getString(R.string.label_other);
            }
        }

        /**
         * The custom aliases share one label; any other unknown food type is shown as stored.
         */
        public final String foodTypeLabel(Context context, String type) {
            switch (type) {
                case "custom":
                case "自定义":
                case "other":
                    return context.getString(R.string.food_custom);
                case "粥":
                case "porridge":
                    return context.getString(R.string.food_porridge);
                case "egg":
                case "鸡蛋":
                    return context.getString(R.string.food_egg);
                case "水果":
                case "fruit":
                    return context.getString(R.string.food_fruit);
                case "米糊":
                case "rice":
                    return context.getString(R.string.food_rice_cereal);
                case "肉类":
                case "meat":
                    return context.getString(R.string.food_meat);
                case "蔬菜":
                case "vegetable":
                    return context.getString(R.string.food_vegetable);
                case "鱼类":
                case "fish":
                    return context.getString(R.string.food_fish);
                default:
                    return type;
            }
        }

        /**
         * The int counterpart of pickFlagBySide: only exactly "left" selects leftValue.
         */
        public static final int pickIntBySide(int leftValue, int rightValue, String side) {
            return !Intrinsics.areEqual(side, "left") ? rightValue : leftValue;
        }
    }
}

/*
 * Renders a home-screen widget that shows one baby's latest care record of a single configured
 * type, and handles the buttons on it. The system calls onUpdate, and updateWidget hands each id
 * to buildRemoteViews. That method reads the widget's stored type, baby and size from the
 * "feeding_widget_prefs" preferences, resolves which baby to show, and reads that baby's sleep and
 * breast timer states from the Flutter preferences. It then chooses a timer, latest-record or
 * empty layout, and points every button back at this provider through PendingIntents. onReceive
 * checks baby access and premium gating, then routes each button action to a timer controller, to
 * the quick-insert path or to the app. The Companion owns the preference key scheme and a
 * per-baby, per-type latest-record cache that is rebuilt from the database on a miss; writes to it
 * trigger a refresh through WidgetRefreshScheduler.
 */
package top.ralriria.apk.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import app.database.BagMatcher;
import app.database.DatabaseHandler;

import logging.AppLogger;

import app.trace.RecordJsonBuilder;
import app.trace.TemperatureColorResolver;
import app.trace.TraceDataNormalizer;
import app.trace.WidgetDiagnostics;
import app.trace.WidgetRefreshScheduler;
import app.trace.WidgetTextSizer;
import app.trace.WidgetUploadScheduler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.ralriria.apk.MainActivity;
import top.ralriria.apk.R;

/**
 * Button PendingIntents use request codes of widgetId * 10 plus a fixed offset per button: 3 opens
 * the app, 4 is quick insert, and 30, 31 and 32 are the custom timer start, toggle and stop
 * buttons. Within one widget the codes stay distinct, so FLAG_UPDATE_CURRENT on one button does
 * not overwrite another button's extras. The provider has no instance fields, so the Companion can
 * create throwaway instances to build views.
 */
public final class FeedingRecordWidgetProvider extends AppWidgetProvider {

    /**
     * Single shared Companion instance. It is constructed through the marker constructor with
     * null, which simply delegates to the no-argument constructor.
     */
    public static final Companion companion = new Companion(null);

    /**
     * Fixed, ordered list of the three types that can belong to the feeding group.
     * getTraceTypesForBaby and saveFeedingGroupMembers filter against it, so group members come
     * out in this order whatever order was saved, and the group type itself is never a member.
     * That keeps the group recursion in buildLatestRecordJson one level deep.
     */
    public static final List feedingTraceTypes = CollectionsKt.listOf(new String[]{"trace_type_breast_feeding",
            "trace_type_bottle_feeding", "trace_type_food"});

    /**
     * Static bridge used by createTypePreview to reach the instance method with an explicit trace
     * type, which skips the stored per-widget type.
     */
    public static final RemoteViews buildRemoteViewsOf(FeedingRecordWidgetProvider provider, Context context,
            int widgetId, String traceType) {
        return provider.buildRemoteViews(context, widgetId, traceType);
    }

    public static final List getFeedingTraceTypes() {
        return feedingTraceTypes;
    }

    /**
     * Default-argument bridge. Bit 4 of mask marks the third parameter as omitted and turns it
     * into null, which makes buildRemoteViews fall back to the widget's stored type. updateWidget
     * always passes mask 4, so real widgets are always drawn from their saved configuration.
     */
    public static RemoteViews buildRemoteViews$default(FeedingRecordWidgetProvider provider, Context context,
            int widgetId, String traceType, int mask, Object marker) {
        return provider.buildRemoteViews(context, widgetId, (mask & 4) != 0 ? null : traceType);
    }

    /**
     * Bit 2 of the mask marks the message as omitted. A null message makes showEmptyMessage leave
     * the text of tv_empty_message unchanged and only reveal it.
     */
    static void showEmptyMessage$default(FeedingRecordWidgetProvider feedingRecordWidgetProvider, RemoteViews remoteViews, String str, int i, Object obj) {
        feedingRecordWidgetProvider.showEmptyMessage(remoteViews, (i & 2) != 0 ? null : str);
    }

    /**
     * Wires the start, toggle and stop buttons for a custom type in timer mode. A null state means
     * no timer is in progress, so only the start button appears. Otherwise the start button is
     * swapped for the control row. Each intent carries the trace type and baby id as extras, so
     * onReceive can route the tap to the right timer without reading the widget's stored
     * configuration again.
     */
    public final void bindCustomTimer(Context context, RemoteViews views, int widgetId, String traceType, String babyId, CustomTimerController.CustomTimerState state, int backgroundRes) {
        if (state == null) {
            views.setViewVisibility(R.id.iv_start, View.VISIBLE);
            views.setViewVisibility(R.id.ll_custom_timer_controls, View.GONE);
            views.setTextViewText(R.id.tv_quick_action, context.getString(R.string.widget_timer_start));
            views.setInt(R.id.tv_quick_action, "setBackgroundResource", backgroundRes);
            // -1 is the ARGB int 0xFFFFFFFF, opaque white.
            views.setTextColor(R.id.tv_quick_action, -1);
            views.setOnClickPendingIntent(R.id.iv_start, createActionIntent(context, widgetId, (widgetId * 10) + 30, "top.ralriria.apk.widget.CUSTOM_TIMER_START", traceType, babyId));
            return;
        }
        views.setViewVisibility(R.id.iv_start, View.GONE);
        views.setViewVisibility(R.id.ll_custom_timer_controls, View.VISIBLE);
        // The toggle sends the opposite of the current state: a running timer gets PAUSE and a
        // paused one gets RESUME. The icon set two lines below shows the same choice, with a pause
        // glyph while running and a start glyph while paused.
        String timerAction = state.isTimerRunning() ? "top.ralriria.apk.widget.CUSTOM_TIMER_PAUSE" : "top.ralriria.apk.widget.CUSTOM_TIMER_RESUME";
        views.setOnClickPendingIntent(R.id.custom_timer_toggle, createActionIntent(context, widgetId, (widgetId * 10) + 31, timerAction, traceType, babyId));
        views.setImageViewResource(R.id.custom_timer_toggle_icon, state.isTimerRunning() ? R.drawable.ic_widget_pause : R.drawable.ic_widget_start_left);
        views.setViewVisibility(R.id.custom_timer_toggle_icon, View.VISIBLE);
        views.setViewVisibility(R.id.custom_timer_toggle_text, View.GONE);
        // The toggle takes the type's button background. The stop button below uses the fixed note
        // background whatever the type is.
        views.setInt(R.id.custom_timer_toggle, "setBackgroundResource", backgroundRes);
        views.setOnClickPendingIntent(R.id.custom_timer_stop, createActionIntent(context, widgetId, (widgetId * 10) + 32, "top.ralriria.apk.widget.CUSTOM_TIMER_STOP", traceType, babyId));
        views.setImageViewResource(R.id.custom_timer_stop_icon, R.drawable.ic_widget_stop);
        views.setViewVisibility(R.id.custom_timer_stop_icon, View.VISIBLE);
        views.setViewVisibility(R.id.custom_timer_stop_text, View.GONE);
        views.setInt(R.id.custom_timer_stop, "setBackgroundResource", R.drawable.widget_btn_bg_note);
    }

    /**
     * Fills the two time rows for a custom timer. The upper row shows how long ago the latest
     * record was made. The lower row shows the timer's elapsed or accumulated time, as a live
     * Chronometer while running and as static grey text while paused. All three rows are hidden
     * first, and only the branches that apply turn one back on.
     */
    public final void bindElapsedTime(Context context, RemoteViews views, CustomTimerController.CustomTimerState state, TraceTypeInfo typeInfo, String latestJson, String traceType, String babyId, boolean isDarkTheme) {
        views.setViewVisibility(R.id.tv_record_time, View.GONE);
        views.setViewVisibility(R.id.tv_record_detail, View.GONE);
        views.setViewVisibility(R.id.ll_elapsed_time, View.GONE);
        long now = System.currentTimeMillis();
        int emojiColor;
        // Custom types can store any colour string, and Color.parseColor throws
        // IllegalArgumentException on a malformed one. A failure here falls back to blue rather
        // than aborting the whole widget build.
        try {
            emojiColor = Color.parseColor(typeInfo.getColor());
        } catch (Exception e) {
            emojiColor = Color.parseColor("#42A5F5");
        }
        int greyColor = Color.parseColor(isDarkTheme ? "#B0B0B0" : "#999999");
        // Negative elapsed time, which is possible when the clock moves, is clamped to 0 so
        // neither the Chronometer base nor the text can run ahead of now.
        int elapsedSeconds = RangesKt.coerceAtLeast(state.computeElapsedSeconds(now), 0);
        String recordTime;
        // The record time comes from resolveRecordTime on the cached latest-record JSON. A missing
        // cache entry, malformed JSON or a null result all collapse to "", which selects the "no
        // interval time" text further down.
        if (latestJson != null) {
            try {
                JSONObject json = new JSONObject(latestJson);
                String createTime = json.optString("createTime", "");
                JSONObject recordData = json.optJSONObject("recordData");
                recordTime = FeedingWidgetHelpers.companion.resolveRecordTime(context, traceType, createTime, recordData, babyId);
            } catch (Exception e2) {
                recordTime = null;
            }
            if (recordTime == null) {
                recordTime = "";
            }
        } else {
            recordTime = "";
        }
        if (recordTime.length() > 0) {
            FeedingWidgetHelpers.Companion helpers = FeedingWidgetHelpers.companion;
            Long recordMillis = helpers.parseIso8601ToMillis(recordTime);
            // Chronometer bases use the SystemClock.elapsedRealtime timebase, so the wall-clock
            // age is subtracted from it. A record made 90 minutes ago gives msSinceRecord
            // 5,400,000, and the base then makes the view count up from 1:30:00. Ages below 1 ms,
            // that is records dated in the future or at this exact instant, show the formatted
            // clock time instead.
            if (recordMillis != null && recordMillis > 0L) {
                long msSinceRecord = now - recordMillis;
                // Chronometer only for records up to one year old.
                if (1L <= msSinceRecord && msSinceRecord < 31536000000L) {
                    long base = SystemClock.elapsedRealtime() - msSinceRecord;
                    views.setChronometer(R.id.tv_last_record_time, base, context.getString(R.string.widget_elapsed_ago_format), true);
                    views.setViewVisibility(R.id.tv_last_record_time, View.VISIBLE);
                    views.setViewVisibility(R.id.tv_last_record_time_static, View.GONE);
                } else {
                    views.setViewVisibility(R.id.tv_last_record_time, View.GONE);
                    views.setTextViewText(R.id.tv_last_record_time_static, helpers.formatClockTime(recordTime));
                    views.setViewVisibility(R.id.tv_last_record_time_static, View.VISIBLE);
                }
            } else {
                // The time string was present but did not parse to a positive millisecond value,
                // so it is still shown, formatted as a clock time, without a live counter.
                views.setViewVisibility(R.id.tv_last_record_time, View.GONE);
                views.setTextViewText(R.id.tv_last_record_time_static, recordTime.length() > 0 ? helpers.formatClockTime(recordTime) : context.getString(R.string.widget_no_interval_time));
                views.setViewVisibility(R.id.tv_last_record_time_static, View.VISIBLE);
            }
        } else {
            views.setViewVisibility(R.id.tv_last_record_time, View.GONE);
            views.setTextViewText(R.id.tv_last_record_time_static, context.getString(R.string.widget_no_interval_time));
            views.setViewVisibility(R.id.tv_last_record_time_static, View.VISIBLE);
        }
        // The label reads as "elapsed" while the timer runs and as "duration" while it is paused.
        String elapsedLabel = state.isTimerRunning() ? context.getString(R.string.widget_elapsed_prefix) : context.getString(R.string.widget_duration_prefix);
        // 1000L forces long arithmetic. An int product would overflow past Integer.MAX_VALUE at
        // about 2,147,484 seconds, roughly 24.8 days.
        long elapsedMillis = elapsedSeconds * 1000L;
        // 31,536,000,000 ms is 365 × 86,400,000, one year. Up to that the dedicated elapsed row is
        // used. Beyond it the text is moved into tv_record_detail, and both elapsed views are
        // hidden.
        if (elapsedMillis <= 31536000000L) {
            views.setTextViewText(R.id.tv_elapsed_prefix, elapsedLabel + " ");
            if (state.isTimerRunning()) {
                // A base of now minus elapsedMillis makes the Chronometer start at the accumulated
                // time and keep ticking. The "%s" format shows the bare clock with no prefix.
                long base2 = SystemClock.elapsedRealtime() - elapsedMillis;
                views.setChronometer(R.id.tv_elapsed_value, base2, "%s", true);
                views.setTextColor(R.id.tv_elapsed_value, emojiColor);
                views.setViewVisibility(R.id.tv_elapsed_value, View.VISIBLE);
                views.setViewVisibility(R.id.tv_elapsed_static, View.GONE);
            } else {
                // While paused, the Chronometer is set stopped and hidden, and the accumulated
                // seconds are shown as static grey text in tv_elapsed_static.
                views.setChronometer(R.id.tv_elapsed_value, SystemClock.elapsedRealtime(), "%s", false);
                views.setViewVisibility(R.id.tv_elapsed_value, View.GONE);
                views.setTextViewText(R.id.tv_elapsed_static, FeedingWidgetHelpers.companion.formatClock(elapsedSeconds));
                views.setTextColor(R.id.tv_elapsed_static, greyColor);
                views.setViewVisibility(R.id.tv_elapsed_static, View.VISIBLE);
            }
            views.setViewVisibility(R.id.ll_elapsed_time, View.VISIBLE);
        } else {
            views.setTextViewText(R.id.tv_record_detail, elapsedLabel + " " + FeedingWidgetHelpers.companion.formatClock(elapsedSeconds));
            views.setViewVisibility(R.id.tv_elapsed_value, View.GONE);
            views.setViewVisibility(R.id.tv_elapsed_static, View.GONE);
            views.setViewVisibility(R.id.tv_record_detail, View.VISIBLE);
        }
        // The note, empty message and hint share this layout with the plain-record and empty
        // states, so they are hidden explicitly for the timer state.
        views.setViewVisibility(R.id.tv_note, View.GONE);
        views.setViewVisibility(R.id.tv_empty_message, View.GONE);
        views.setViewVisibility(R.id.tv_hint, View.GONE);
    }

    /**
     * Returns the minimal record-data JSON for a quick insert of the given type. handleQuickInsert
     * uses it both as its fallback record and as the defaults handed to RecordJsonBuilder. A null
     * result means quick insert is unsupported. That is the case for the feeding group, for the
     * inventory type itself (which handleQuickInsert maps to trace_type_suck first) and for any
     * unknown type.
     */
    public final String defaultRecordJson(String traceType) {
        switch (traceType) {
            case "trace_type_bottle_feeding":
                return "{\"bottleTypeString\":\"奶粉\",\"amount\":0}";
            case "trace_type_medicine":
                return "{\"items\":[],\"medicines\":[]}";
            case "trace_type_temperature":
                return "{\"temperature\":0}";
            case "trace_type_jaundice":
                return "{\"value\":0,\"measurementLocation\":\"\",\"locationString\":\"\",\"mgdl\":0,\"umolL\":0}";
            case "trace_type_sleep":
                return "{\"duration\":0}";
            case "trace_type_tonic":
                return "{\"items\":[],\"tonics\":[]}";
            case "trace_type_food":
                return "{\"foods\":[],\"items\":[]}";
            case "trace_type_note":
                return "{\"title\":null,\"content\":null}";
            case "trace_type_suck":
                return "{\"leftAmount\":0,\"rightAmount\":0,\"leftDuration\":0,\"rightDuration\":0,\"lastSide\":\"right\"}";
            case "trace_type_breast_feeding":
                return "{\"leftDuration\":0,\"rightDuration\":0,\"lastSide\":\"right\"}";
            case "trace_type_diaper":
                return "{\"diaperTypeString\":\"diaper_type_pee\"}";
            case "trace_type_growup":
                return "{}";
            default:
                break;
        }
        // A custom type's skeleton carries its id with the prefix removed. For example,
        // "trace_type_custom_ab12" gives {"typeId":"ab12","values":{}}.
        if (StringsKt.startsWith(traceType, "trace_type_custom_", false)) {
            return "{\"typeId\":\"" + StringsKt.removePrefix(traceType, "trace_type_custom_") + "\",\"values\":{}}";
        }
        return null;
    }

    /**
     * Builds the whole widget in a fixed order. First it resolves the type, baby and size and
     * applies the theme and text scale. Then it sets the title, nickname and icon, loads the timer
     * states and picks the action button. Next it loads the latest record and re-colours the icon
     * from it. Finally it fills the body with a sleep, breast or custom timer, the latest record,
     * or an empty message, and makes the detail area open the app. The explicit traceType is used
     * only by previews; updateWidget passes null.
     */
    public final RemoteViews buildRemoteViews(Context context, int widgetId, String traceType) {
        SharedPreferences prefs = context.getSharedPreferences("feeding_widget_prefs", 0);
        String currentTraceType;
        // An explicit non-blank type wins. Otherwise the stored type is used, with
        // trace_type_bottle_feeding for a widget that has never been configured.
        if (traceType != null && !StringsKt.isBlank(traceType)) {
            currentTraceType = traceType;
        } else {
            currentTraceType = companion.getWidgetTraceType(context, widgetId);
            if (currentTraceType == null) {
                currentTraceType = "trace_type_bottle_feeding";
            }
        }
        Companion companion2 = companion;
        String configuredBabyId = companion2.getConfiguredBabyId(context, widgetId);
        String effectiveBabyId = companion2.resolveEffectiveBabyId(context, widgetId);
        // Set when a baby is configured for the widget but can no longer be resolved.
        int legacyWidget = configuredBabyId != null && !StringsKt.isBlank(configuredBabyId) && (effectiveBabyId == null || StringsKt.isBlank(effectiveBabyId)) ? 1 : 0;
        // The content size both chooses between the compact and standard layouts and supplies the
        // text scale factor applied a few lines below.
        ContentSize contentSize = companion2.getContentSizeLevel(context, widgetId);
        AppLogger.INSTANCE.debug("FeedingRecordWidget", "[buildRemoteViews] widget=" + widgetId + " traceType=" + currentTraceType);
        AppLogger.INSTANCE.debug("FeedingRecordWidget", "[buildRemoteViews] configuredBabyId=" + configuredBabyId + ", effectiveBabyId=" + effectiveBabyId);
        int layoutRes = contentSize.usesCompactLayout() ? R.layout.widget_feeding_compact : R.layout.widget_feeding;
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutRes);
        // Theme colours are applied before any type-specific colour. Later setTextColor calls on
        // the same view, such as the temperature colour on tv_record_detail, are queued after them
        // and win.
        boolean isDarkTheme = Companion.isDarkThemeOf(companion2, context);
        Companion.applyThemeColorsOf(companion2, views, isDarkTheme);
        WidgetTextSizer.INSTANCE.applyTextSize(views, context, contentSize.getScaleFactor());
        // The type's display name, not the baby's, is written into tv_baby_name. The baby's
        // nickname goes into tv_baby_nickname, and only when the show-baby-name setting allows it
        // and a non-blank nickname exists.
        TraceTypeInfo typeInfo = companion2.getTraceTypeInfo(context, currentTraceType, effectiveBabyId);
        views.setTextViewText(R.id.tv_baby_name, typeInfo.getName());
        boolean showBabyName = companion2.shouldShowBabyName(context);
        String babyNickname = companion2.getBabyNickname(context, effectiveBabyId);
        if (showBabyName && babyNickname != null && !StringsKt.isBlank(babyNickname)) {
            views.setTextViewText(R.id.tv_baby_nickname, babyNickname);
            views.setViewVisibility(R.id.tv_baby_nickname, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.tv_baby_nickname, View.GONE);
        }
        // This first icon pass uses the plain type colour. A second setTypeIcon further down, run
        // once the latest record is loaded, replaces it with a colour that can depend on that
        // record.
        int backgroundRes = companion2.getTraceTypeBackground(currentTraceType);
        int typeIconRes = R.id.type_icon;
        String emoji = typeInfo.getEmoji();
        int emojiColor;
        try {
            emojiColor = Color.parseColor(typeInfo.getColor());
        } catch (Exception e) {
            emojiColor = Color.parseColor("#333333");
        }
        companion2.setTypeIcon(views, typeIconRes, currentTraceType, emoji, backgroundRes, emojiColor);
        // Both timer states are read per effective baby from the Flutter preferences. The raw
        // strings are logged cut to 200 and 100 characters so the log lines stay short.
        String breastTimerJson = companion2.getBreastTimerState(context, widgetId);
        String sleepTimerJson = companion2.getSleepTimerState(context, widgetId);
        String sleepTimerLog = sleepTimerJson != null ? StringsKt.take(sleepTimerJson, 200) : null;
        String breastTimerLog = breastTimerJson != null ? StringsKt.take(breastTimerJson, 100) : null;
        AppLogger.INSTANCE.debug("FeedingRecordWidget", "[buildRemoteViews] 计时状态 raw - sleepTimerJson=" + sleepTimerLog + ", breastTimerJson=" + breastTimerLog);
        // Either parsed timer may be null. The display branches below check for that before
        // choosing a timer layout and otherwise fall through to the plain latest-record display.
        BreastWidgetController.BreastTimerData breastTimerData = BreastWidgetController.companion.parseTimerData(breastTimerJson);
        SleepWidgetController.SleepTimerData sleepTimerData = SleepWidgetController.companion.parseTimerState(sleepTimerJson);
        // Custom timer state is only loaded when the type is a custom type in timer mode and a
        // baby is resolved. In every other case customTimerState stays null.
        boolean isTimerRecord = Companion.isTimerRecordOf(companion2, context, currentTraceType, effectiveBabyId);
        CustomTimerController.CustomTimerState customTimerState;
        if (isTimerRecord && effectiveBabyId != null && !StringsKt.isBlank(effectiveBabyId)) {
            customTimerState = CustomTimerController.INSTANCE.loadTimerState(context, currentTraceType, effectiveBabyId);
        } else {
            customTimerState = null;
        }
        if (Intrinsics.areEqual(currentTraceType, "trace_type_sleep")) {
            Boolean running = sleepTimerData != null ? Boolean.valueOf(sleepTimerData.isRunning()) : null;
            Long createTime = sleepTimerData != null ? Long.valueOf(sleepTimerData.getCreateTime()) : null;
            Integer duration = sleepTimerData != null ? Integer.valueOf(sleepTimerData.getDuration()) : null;
            AppLogger.INSTANCE.debug("FeedingRecordWidget", "[buildRemoteViews] 睡眠计时状态 parsed: " + sleepTimerData + " (running=" + running + ", createTime=" + createTime + ", duration=" + duration + ")");
        }
        // The button background is chosen by type. Custom types fall to the default drawable.
        int btnBgRes = companion2.getButtonBackground(currentTraceType);
        PendingIntent openAppIntent = createOpenAppIntent(context, widgetId);
        // The quick-insert intent carries only the widget id and no trace type, so
        // handleQuickInsert falls back to the widget's stored type. FLAG_IMMUTABLE is required for
        // PendingIntents on apps targeting Android 12 and later.
        Intent quickIntent = new Intent(context, FeedingRecordWidgetProvider.class);
        quickIntent.setAction("top.ralriria.apk.widget.QUICK_INSERT");
        quickIntent.putExtra("appWidgetId", widgetId);
        PendingIntent quickInsertIntent = PendingIntent.getBroadcast(context, (widgetId * 10) + 4, quickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The sleep and breast checks come before isTimerRecord, so those two built-in types keep
        // their own controls. The feeding group opens the app, because it has no single type to
        // insert. Every other type gets the quick-insert broadcast.
        if (Intrinsics.areEqual(currentTraceType, "trace_type_sleep")) {
            FeedingWidgetHelpers.companion.applyBottleStatus(context, views, widgetId, sleepTimerData, btnBgRes);
        } else if (Intrinsics.areEqual(currentTraceType, "trace_type_breast_feeding")) {
            FeedingWidgetHelpers.companion.applyFeedingStatus(context, views, widgetId, breastTimerData, btnBgRes);
        } else if (isTimerRecord) {
            bindCustomTimer(context, views, widgetId, currentTraceType, effectiveBabyId, customTimerState, btnBgRes);
        } else if (Intrinsics.areEqual(currentTraceType, "trace_type_feeding_group")) {
            views.setViewVisibility(R.id.iv_start, View.VISIBLE);
            views.setViewVisibility(R.id.ll_custom_timer_controls, View.GONE);
            views.setTextViewText(R.id.tv_quick_action, context.getString(R.string.widget_feeding));
            views.setInt(R.id.tv_quick_action, "setBackgroundResource", btnBgRes);
            views.setTextColor(R.id.tv_quick_action, -1);
            views.setOnClickPendingIntent(R.id.iv_start, openAppIntent);
        } else {
            views.setViewVisibility(R.id.iv_start, View.VISIBLE);
            views.setViewVisibility(R.id.ll_custom_timer_controls, View.GONE);
            views.setTextViewText(R.id.tv_quick_action, context.getString(R.string.widget_feeding));
            views.setInt(R.id.tv_quick_action, "setBackgroundResource", btnBgRes);
            views.setTextColor(R.id.tv_quick_action, -1);
            views.setOnClickPendingIntent(R.id.iv_start, quickInsertIntent);
        }
        String latestRecordJson;
        // Without a resolved baby there is no record to load, which sends the body to the
        // empty-state branch at the end.
        if (effectiveBabyId != null && !StringsKt.isBlank(effectiveBabyId)) {
            latestRecordJson = companion2.buildLatestRecordJson(context, currentTraceType, effectiveBabyId);
        } else {
            latestRecordJson = null;
        }
        JSONObject recordData;
        // Only the recordData part is pulled out here, for the icon colour. A malformed JSON
        // string yields null rather than an exception.
        if (latestRecordJson != null) {
            try {
                recordData = new JSONObject(latestRecordJson).optJSONObject("recordData");
            } catch (Throwable th) {
                recordData = null;
            }
        } else {
            recordData = null;
        }
        int typeColor;
        try {
            typeColor = Color.parseColor(typeInfo.getColor());
        } catch (Throwable th) {
            typeColor = Color.parseColor("#333333");
        }
        int typeIconRes2 = R.id.type_icon;
        String emoji2 = typeInfo.getEmoji();
        int backgroundRes2 = companion.getTraceTypeBackground(currentTraceType);
        TemperatureColorResolver colorResolver = TemperatureColorResolver.INSTANCE;
        // resolveColorFromJson receives the type, the record data and the plain type colour, so
        // the icon colour can follow the latest record's reading. This call overrides the earlier
        // setTypeIcon.
        companion.setTypeIcon(views, typeIconRes2, currentTraceType, emoji2, backgroundRes2, colorResolver.resolveColorFromJson(currentTraceType, recordData, typeColor));
        boolean noRecord = latestRecordJson == null || latestRecordJson.length() == 0;
        // An inventory widget with nothing to show hides its start button.
        if (Intrinsics.areEqual(currentTraceType, "trace_type_breast_milk_inventory") && noRecord) {
            views.setViewVisibility(R.id.iv_start, View.GONE);
        }
        if (Intrinsics.areEqual(currentTraceType, "trace_type_sleep")) {
            AppLogger.INSTANCE.debug("FeedingRecordWidget", "[buildRemoteViews] 睡眠最新记录 latestRecordJson=" + (latestRecordJson != null ? StringsKt.take(latestRecordJson, 300) : null));
        }
        // The body is chosen in a fixed priority: the sleep timer, then the breast timer, then a
        // custom timer, then the latest stored record, and finally the empty message.
        if (Intrinsics.areEqual(currentTraceType, "trace_type_sleep") && sleepTimerData != null) {
            FeedingWidgetHelpers.companion.applySleepTimerDisplay(context, views, sleepTimerData, typeInfo, latestRecordJson, effectiveBabyId, isDarkTheme);
        } else if (Intrinsics.areEqual(currentTraceType, "trace_type_breast_feeding") && breastTimerData != null) {
            FeedingWidgetHelpers.companion.applyBreastFeedingTimer(context, views, breastTimerData, typeInfo, latestRecordJson, effectiveBabyId, isDarkTheme);
        } else if (isTimerRecord && customTimerState != null) {
            bindElapsedTime(context, views, customTimerState, typeInfo, latestRecordJson, currentTraceType, effectiveBabyId, isDarkTheme);
        } else if (latestRecordJson != null && latestRecordJson.length() > 0) {
            try {
                // Keys missing from the record JSON default to "" through optString, and a missing
                // recordData gives null.
                JSONObject json = new JSONObject(latestRecordJson);
                String createTime = json.optString("createTime", "");
                JSONObject recordData2 = json.optJSONObject("recordData");
                CharSequence note = json.optString("note", "");
                String matchedType = json.optString("matchedTraceType", "");
                // matchedTraceType is honoured only for the feeding group, where
                // buildLatestRecordJson sets it to the member type that supplied the newest
                // record. For every other type it is ignored, even if present. effectiveTraceType
                // then drives all formatting; a group whose newest record is a bottle feed is
                // formatted as trace_type_bottle_feeding.
                if (Intrinsics.areEqual(currentTraceType, "trace_type_feeding_group")) {
                    if (StringsKt.isBlank(matchedType)) {
                        matchedType = null;
                    }
                } else {
                    matchedType = null;
                }
                String effectiveTraceType = matchedType == null ? currentTraceType : matchedType;
                // A temperature record colours its detail text from the reading. This runs after
                // applyThemeColors and so overrides the theme colour for that view.
                if (Intrinsics.areEqual(effectiveTraceType, "trace_type_temperature") && recordData2 != null) {
                    views.setTextColor(R.id.tv_record_detail, colorResolver.resolveColorFromJson(effectiveTraceType, recordData2, typeColor));
                }
                AppLogger.INSTANCE.debug("FeedingRecordWidget", "Parsing record for type: " + currentTraceType);
                AppLogger.INSTANCE.debug("FeedingRecordWidget", "RecordData: " + (recordData2 != null ? recordData2.toString() : null));
                FeedingWidgetHelpers.Companion helpers = FeedingWidgetHelpers.companion;
                // The time shown as "last record" comes from resolveRecordTime for the effective
                // type, not directly from createTime. Both are logged side by side.
                String intervalTimeStr = helpers.resolveRecordTime(context, effectiveTraceType, createTime, recordData2, effectiveBabyId);
                AppLogger.INSTANCE.debug("FeedingRecordWidget", "[buildRemoteViews] 间隔时间: intervalTimeStr='" + intervalTimeStr + "' (from createTime='" + createTime + "')");
                if (intervalTimeStr.length() > 0) {
                    try {
                        Long millis = helpers.parseIso8601ToMillis(intervalTimeStr);
                        long now = System.currentTimeMillis();
                        AppLogger.INSTANCE.debug("FeedingRecordWidget", "[buildRemoteViews] 解析 lastRecord createTime: raw='" + createTime + "' -> recordTimeMillis=" + millis + ", now=" + now);
                        // The rules match bindElapsedTime except at the edges. An age of exactly 0
                        // ms still gets a Chronometer here, and exactly one year still gets one
                        // too, because the test is > rather than >=.
                        if (millis != null && millis > 0L) {
                            long msSinceRecord = System.currentTimeMillis() - millis;
                            if (msSinceRecord < 0L) {
                                AppLogger.INSTANCE.warn("FeedingRecordWidget", "[buildRemoteViews] 记录时间在未来，跳过 Chronometer: intervalTime=" + intervalTimeStr + ", msSinceRecord=" + msSinceRecord);
                                views.setViewVisibility(R.id.tv_last_record_time, View.GONE);
                                views.setTextViewText(R.id.tv_last_record_time_static, helpers.formatClockTime(intervalTimeStr));
                                views.setViewVisibility(R.id.tv_last_record_time_static, View.VISIBLE);
                            } else if (msSinceRecord > 31536000000L) {
                                AppLogger.INSTANCE.warn("FeedingRecordWidget", "[buildRemoteViews] 记录时间超过1年，使用静态显示: msSinceRecord=" + msSinceRecord);
                                views.setViewVisibility(R.id.tv_last_record_time, View.GONE);
                                views.setTextViewText(R.id.tv_last_record_time_static, helpers.formatClockTime(intervalTimeStr));
                                views.setViewVisibility(R.id.tv_last_record_time_static, View.VISIBLE);
                            } else {
                                long base = SystemClock.elapsedRealtime() - msSinceRecord;
                                String agoFormat = context.getString(R.string.widget_elapsed_ago_format);
                                views.setChronometer(R.id.tv_last_record_time, base, agoFormat, true);
                                views.setViewVisibility(R.id.tv_last_record_time, View.VISIBLE);
                                views.setViewVisibility(R.id.tv_last_record_time_static, View.GONE);
                            }
                        } else {
                            // A null parse result shows the "no interval time" text. A
                            // non-positive millisecond value still shows the formatted clock time.
                            AppLogger.INSTANCE.warn("FeedingRecordWidget", "[buildRemoteViews] 解析 intervalTime 失败，使用静态显示");
                            views.setViewVisibility(R.id.tv_last_record_time, View.GONE);
                            views.setTextViewText(R.id.tv_last_record_time_static, millis == null ? context.getString(R.string.widget_no_interval_time) : helpers.formatClockTime(intervalTimeStr));
                            views.setViewVisibility(R.id.tv_last_record_time_static, View.VISIBLE);
                        }
                    } catch (Exception e2) {
                        // A failure while parsing or formatting the time only degrades this one
                        // row to the "no interval time" text. The rest of the record display is
                        // still filled.
                        AppLogger.INSTANCE.warn("FeedingRecordWidget", "[buildRemoteViews] Chronometer 设置异常: " + e2.getMessage(), e2);
                        views.setViewVisibility(R.id.tv_last_record_time, View.GONE);
                        views.setTextViewText(R.id.tv_last_record_time_static, context.getString(R.string.widget_no_interval_time));
                        views.setViewVisibility(R.id.tv_last_record_time_static, View.VISIBLE);
                    }
                } else {
                    views.setViewVisibility(R.id.tv_last_record_time, View.GONE);
                    views.setTextViewText(R.id.tv_last_record_time_static, context.getString(R.string.widget_no_interval_time));
                    views.setViewVisibility(R.id.tv_last_record_time_static, View.VISIBLE);
                }
                // The time-range line is hidden when formatTimeRange returns an empty string for
                // the type.
                CharSequence detailTime = helpers.formatTimeRange(effectiveTraceType, createTime, recordData2);
                if (detailTime.length() > 0) {
                    views.setTextViewText(R.id.tv_record_time, detailTime);
                    views.setViewVisibility(R.id.tv_record_time, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.tv_record_time, View.GONE);
                }
                String detailText = helpers.formatRecordDetail(context, effectiveTraceType, recordData2, effectiveBabyId);
                // For the feeding group the member type's name is prefixed to the detail. A name
                // "X" with detail "Y" gives "X · Y", and a blank detail gives just "X".
                if (matchedType != null) {
                    String feedingLabel = companion.getTraceTypeInfo(context, matchedType, effectiveBabyId).getName();
                    if (StringsKt.isBlank(detailText)) {
                        detailText = feedingLabel;
                    } else {
                        detailText = feedingLabel + " · " + detailText;
                    }
                }
                views.setTextViewText(R.id.tv_record_detail, detailText);
                views.setViewVisibility(R.id.tv_record_detail, View.VISIBLE);
                if (note.length() > 0) {
                    views.setTextViewText(R.id.tv_note, note);
                    views.setViewVisibility(R.id.tv_note, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.tv_note, View.GONE);
                }
                // These views belong to the timer and empty states of the same layout and could
                // still be visible from them, so they are hidden for the plain record.
                views.setViewVisibility(R.id.tv_empty_message, View.GONE);
                views.setViewVisibility(R.id.ll_elapsed_time, View.GONE);
                views.setViewVisibility(R.id.tv_hint, View.GONE);
                views.setViewVisibility(R.id.breast_timer_block, View.GONE);
            } catch (Exception e4) {
                // Any failure in building the record display falls back to the empty message with
                // the layout's own text and the "no interval time" row.
                AppLogger.INSTANCE.error("FeedingRecordWidget", "Error parsing record JSON: " + e4.getMessage(), e4);
                AppLogger.INSTANCE.debug("FeedingRecordWidget", "Record JSON: " + latestRecordJson);
                showEmptyMessage$default(this, views, null, 2, null);
                views.setViewVisibility(R.id.tv_last_record_time, View.GONE);
                views.setTextViewText(R.id.tv_last_record_time_static, context.getString(R.string.widget_no_interval_time));
                views.setViewVisibility(R.id.tv_last_record_time_static, View.VISIBLE);
            }
        } else {
            // The empty state has three cases. A baby configured but no longer resolvable gets the
            // configure-baby message and a short no-baby time text. An inventory widget gets the
            // inventory-empty text in both places. Everything else gets the default empty message
            // and "no interval time".
            AppLogger.INSTANCE.debug("FeedingRecordWidget", "No record found for type: " + currentTraceType);
            views.setViewVisibility(R.id.ll_elapsed_time, View.GONE);
            views.setViewVisibility(R.id.tv_hint, View.GONE);
            if (legacyWidget != 0) {
                showEmptyMessage(views, context.getString(R.string.widget_empty_config_baby));
            } else if (Intrinsics.areEqual(currentTraceType, "trace_type_breast_milk_inventory")) {
                showEmptyMessage(views, context.getString(R.string.widget_empty_inventory));
            } else {
                showEmptyMessage$default(this, views, null, 2, null);
            }
            views.setViewVisibility(R.id.tv_last_record_time, View.GONE);
            String string;
            if (legacyWidget != 0) {
                string = context.getString(R.string.widget_no_baby_short);
            } else if (Intrinsics.areEqual(currentTraceType, "trace_type_breast_milk_inventory")) {
                string = context.getString(R.string.widget_empty_inventory);
            } else {
                string = context.getString(R.string.widget_no_interval_time);
            }
            views.setTextViewText(R.id.tv_last_record_time_static, string);
            views.setViewVisibility(R.id.tv_last_record_time_static, View.VISIBLE);
        }
        // These two click targets are set after every branch, so in all states a tap outside the
        // buttons opens the app.
        views.setOnClickPendingIntent(R.id.detail_container, openAppIntent);
        views.setOnClickPendingIntent(R.id.fallback_background, openAppIntent);
        return views;
    }

    /**
     * Builds an explicit broadcast to this provider carrying the widget id and trace type. A
     * non-blank baby id is added as well; without it, the receiving controller or resolveBabyId
     * falls back to the widget's own baby. Each button has its own request code, because
     * PendingIntents that differ only in extras would otherwise be shared.
     */
    public final PendingIntent createActionIntent(Context context, int widgetId, int requestCode, String action, String traceType, String babyId) {
        Intent intent = new Intent(context, FeedingRecordWidgetProvider.class);
        intent.setAction(action);
        intent.putExtra("appWidgetId", widgetId);
        intent.putExtra("trace_type", traceType);
        if (babyId != null && !StringsKt.isBlank(babyId)) {
            intent.putExtra("baby_id", babyId);
        }
        PendingIntent broadcast = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return broadcast;
    }

    /**
     * Opens MainActivity with an "add_record_from_widget" action extra and request code widgetId *
     * 10 + 3. NEW_TASK is required when starting an activity from outside one, and CLEAR_TOP with
     * SINGLE_TOP reuses an existing top instance instead of stacking a new one.
     */
    public final PendingIntent createOpenAppIntent(Context context, int widgetId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("action", "add_record_from_widget");
        intent.putExtra("widget_id", widgetId);
        PendingIntent activity = PendingIntent.getActivity(context, (widgetId * 10) + 3, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return activity;
    }

    /**
     * Starts the activity directly from the receiver context, so NEW_TASK is required. Unlike
     * createOpenAppIntent it does not set SINGLE_TOP.
     */
    public final void launchAddRecord(Context context, int widgetId) {
        AppLogger.INSTANCE.debug("FeedingRecordWidget", "Add record clicked for widget " + widgetId);
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("action", "add_record_from_widget");
        intent.putExtra("widget_id", widgetId);
        context.startActivity(intent);
    }

    /**
     * Inserts one record without opening the app, in this order. It resolves the type, rejects
     * unsupported types, picks and validates the baby, and, for inventory widgets, picks a source
     * record. It then builds the record data, normalises it by type, inserts the row, queues an
     * upload and updates the latest-record cache, which also refreshes the widgets. Every
     * rejection shows a toast and returns before anything is written.
     */
    public final void handleQuickInsert(Context context, int widgetId, Intent intent) {
        try {
            AppLogger logger = AppLogger.INSTANCE;
            logger.debug("FeedingRecordWidget", "[WidgetQuickInsert] action=click widgetId=" + widgetId);
            String traceType = null;
            // A non-blank, trimmed trace_type extra wins. The quick-insert intent built in
            // buildRemoteViews carries none, so the stored type is normally used.
            if (intent != null) {
                String extraTraceType = intent.getStringExtra("trace_type");
                if (extraTraceType != null) {
                    String trimmed = StringsKt.trim(extraTraceType).toString();
                    if (trimmed.length() > 0) {
                        traceType = trimmed;
                    }
                }
            }
            if (traceType == null) {
                traceType = companion.getWidgetTraceType(context, widgetId);
                if (traceType == null) {
                    traceType = "trace_type_bottle_feeding";
                }
            }
            // Inventory widgets persist a trace_type_suck record copied from the latest inventory
            // record, so the rest of the method works on manualTraceType.
            boolean isInventoryType = Intrinsics.areEqual(traceType, "trace_type_breast_milk_inventory");
            String manualTraceType = isInventoryType ? "trace_type_suck" : traceType;
            String defaultJson = defaultRecordJson(manualTraceType);
            if (defaultJson == null) {
                logger.warn("FeedingRecordWidget", "[WidgetQuickInsert] action=reject widgetId=" + widgetId + " traceType=" + traceType + " reason=unsupported_type");
                Toast.makeText(context, context.getString(R.string.widget_quick_insert_unsupported_type), Toast.LENGTH_SHORT).show();
                return;
            }
            DatabaseHandler databaseHandler = DatabaseHandler.getInstance(context);
            databaseHandler.initDatabase();
            String effectiveBabyId = null;
            if (intent != null) {
                String extraBabyId = intent.getStringExtra("baby_id");
                if (extraBabyId != null) {
                    String trimmed = StringsKt.trim(extraBabyId).toString();
                    if (trimmed.length() > 0) {
                        effectiveBabyId = trimmed;
                    }
                }
            }
            // A requested baby id that no longer exists in the database is dropped rather than
            // rejected, falling back to the widget's own baby below.
            if (effectiveBabyId != null && databaseHandler.getBabyById(effectiveBabyId) == null) {
                logger.warn("FeedingRecordWidget", "[WidgetQuickInsert] ignore invalid requested babyId=" + effectiveBabyId + " for widgetId=" + widgetId);
                effectiveBabyId = null;
            }
            if (effectiveBabyId == null) {
                Companion companion2 = companion;
                effectiveBabyId = companion2.resolveEffectiveBabyId(context, widgetId);
                if (effectiveBabyId == null) {
                    // The message tells apart a widget with no configured baby from one whose
                    // configured baby could not be resolved.
                    int msgRes = companion2.isLegacyWidget(context, widgetId) ? R.string.widget_quick_insert_no_baby_legacy : R.string.widget_empty_config_baby;
                    logger.warn("FeedingRecordWidget", "[WidgetQuickInsert] action=reject widgetId=" + widgetId + " traceType=" + traceType + " reason=no_effective_baby legacy=" + companion2.isLegacyWidget(context, widgetId));
                    Toast.makeText(context, context.getString(msgRes), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            Companion companion3 = companion;
            logger.info("FeedingRecordWidget", "[WidgetQuickInsert] action=begin widgetId=" + widgetId + " traceType=" + traceType + " persistedTraceType=" + manualTraceType + " babyId=" + effectiveBabyId + " legacy=" + companion3.isLegacyWidget(context, widgetId));
            LatestStoredInventoryRecord baseRecord;
            if (isInventoryType) {
                baseRecord = Companion.findLatestInventoryOf(companion3, context, effectiveBabyId);
            } else {
                baseRecord = null;
            }
            // An inventory insert needs a source record. Without one, nothing is written.
            if (isInventoryType && baseRecord == null) {
                logger.warn("FeedingRecordWidget", "[WidgetQuickInsert] action=reject widgetId=" + widgetId + " traceType=" + traceType + " babyId=" + effectiveBabyId + " reason=no_inventory_source");
                Toast.makeText(context, context.getString(R.string.widget_quick_insert_inventory_empty), Toast.LENGTH_SHORT).show();
                return;
            }
            // Record data comes from, in order: the inventory source record, the first row
            // queryTraces returns for this baby and type when the "use last record" setting is on
            // (it defaults to true), and finally the default skeleton. When that row's record_data
            // or note is not a String, the value becomes null.
            boolean useLastRecord = isUseLastRecordQuickInsert(context);
            String dataJson;
            String strNote;
            if (baseRecord != null) {
                dataJson = baseRecord.getRecordData().toString();
                strNote = baseRecord.getNote();
            } else if (useLastRecord) {
                List rows = databaseHandler.queryTraces(MapsKt.mapOf(new Pair[]{TuplesKt.to("baby_id", effectiveBabyId), TuplesKt.to("trace_type", manualTraceType), TuplesKt.to("limit", 1)}));
                if (!rows.isEmpty()) {
                    Map lastRow = (Map) CollectionsKt.first(rows);
                    Object rawRecordData = lastRow.get("record_data");
                    dataJson = rawRecordData instanceof String ? (String) rawRecordData : null;
                    Object rawNote = lastRow.get("note");
                    strNote = rawNote instanceof String ? (String) rawNote : null;
                } else {
                    dataJson = defaultJson;
                    strNote = null;
                }
            } else {
                dataJson = defaultJson;
                strNote = null;
            }
            // Local time with second precision and no zone offset, formatted with Locale.US so the
            // digits stay ASCII. The same value fills createTime, created_at and updated_at.
            String timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
            String uuid = UUID.randomUUID().toString();
            // A random UUID in upper case serves as the record id, both in the record JSON and in
            // the row.
            String recordId = uuid.toUpperCase(Locale.US);
            JSONObject traceJson = RecordJsonBuilder.INSTANCE.buildRecord(dataJson, defaultJson, recordId, effectiveBabyId, timestamp, timestamp, "widget");
            String recordDataJson;
            // The inventory check comes first. Inventory inserts also persist as trace_type_suck,
            // so they get withInventoryTrace and never reach the stripInventoryFields branch.
            // Bottle records are sanitised with the retainRemainingBreastMilk setting, which
            // defaults to true.
            if (isInventoryType) {
                recordDataJson = TraceInventoryHelper.instance.withInventoryTrace(traceJson).toString();
            } else if (Intrinsics.areEqual(manualTraceType, "trace_type_bottle_feeding")) {
                recordDataJson = TraceDataNormalizer.INSTANCE.sanitizeTraceData(traceJson, context.getSharedPreferences("FlutterSharedPreferences", 0).getBoolean("retainRemainingBreastMilk", true)).toString();
            } else if (Intrinsics.areEqual(manualTraceType, "trace_type_suck")) {
                recordDataJson = TraceInventoryHelper.instance.stripInventoryFields(traceJson).toString();
            } else {
                recordDataJson = traceJson.toString();
            }
            // The row is tagged "widget" in from_source, is_deleted false, with no image and a
            // server_ts of 0.
            int insertedRows = databaseHandler.insertTrace(MapsKt.mapOf(new Pair[]{TuplesKt.to("record_id", recordId), TuplesKt.to("baby_id", effectiveBabyId), TuplesKt.to("trace_type", manualTraceType), TuplesKt.to("record_data", recordDataJson), TuplesKt.to("note", strNote), TuplesKt.to("image_data", null), TuplesKt.to("is_deleted", Boolean.FALSE), TuplesKt.to("from_source", "widget"), TuplesKt.to("server_ts", 0L), TuplesKt.to("last_server_ts", null), TuplesKt.to("created_at", timestamp), TuplesKt.to("updated_at", timestamp)}));
            // When nothing is inserted, no upload is queued and the cache is left untouched.
            if (insertedRows <= 0) {
                logger.debug("FeedingRecordWidget", "[WidgetQuickInsert] action=result widgetId=" + widgetId + " traceType=" + traceType + " babyId=" + effectiveBabyId + " result=failed");
                Toast.makeText(context, context.getString(R.string.widget_quick_insert_failed), Toast.LENGTH_SHORT).show();
                return;
            }
            // The cache entry has the same shape buildLatestRecordJson produces (createTime,
            // recordData, note), with a null note stored as "". It is keyed by the persisted type,
            // and saving it triggers the widget refresh.
            WidgetUploadScheduler.INSTANCE.enqueueUpload(context, effectiveBabyId, "top.ralriria.apk.widget.QUICK_INSERT");
            JSONObject dataObj = new JSONObject(recordDataJson);
            JSONObject latestJson = new JSONObject();
            latestJson.put("createTime", timestamp);
            latestJson.put("recordData", dataObj);
            latestJson.put("note", strNote == null ? "" : strNote);
            companion3.saveLatestRecordsForBaby(context, effectiveBabyId, MapsKt.mapOf(TuplesKt.to(manualTraceType, latestJson.toString())));
            logger.info("FeedingRecordWidget", "[WidgetQuickInsert] action=result widgetId=" + widgetId + " traceType=" + traceType + " persistedTraceType=" + manualTraceType + " babyId=" + effectiveBabyId + " result=success rows=" + insertedRows + " recordId=" + recordId);
            Toast.makeText(context, context.getString(R.string.widget_quick_insert_success), Toast.LENGTH_SHORT).show();
        } catch (Throwable thrown) {
            // Checked exceptions, such as JSONException from the JSON work above, leave unchanged
            // through rethrow and propagate to onReceive.
            throw rethrow(thrown);
        }
    }

    /**
     * This list covers every action that onReceive's switch handles, 17 in all, so each handled
     * action goes through the baby-access and premium checks. Any other action skips those checks
     * and reaches the switch's default.
     */
    public final boolean isTimerAction(String action) {
        switch (action) {
            case "top.ralriria.apk.widget.SLEEP_START":
            case "top.ralriria.apk.widget.SLEEP_PAUSE":
            case "top.ralriria.apk.widget.SLEEP_RESUME":
            case "top.ralriria.apk.widget.SLEEP_STOP":
            case "top.ralriria.apk.widget.BREAST_START_LEFT":
            case "top.ralriria.apk.widget.BREAST_PAUSE_LEFT":
            case "top.ralriria.apk.widget.BREAST_RESUME_LEFT":
            case "top.ralriria.apk.widget.BREAST_STOP":
            case "top.ralriria.apk.widget.BREAST_START_RIGHT":
            case "top.ralriria.apk.widget.BREAST_PAUSE_RIGHT":
            case "top.ralriria.apk.widget.BREAST_RESUME_RIGHT":
            case "top.ralriria.apk.widget.CUSTOM_TIMER_START":
            case "top.ralriria.apk.widget.CUSTOM_TIMER_PAUSE":
            case "top.ralriria.apk.widget.CUSTOM_TIMER_RESUME":
            case "top.ralriria.apk.widget.CUSTOM_TIMER_STOP":
            case "top.ralriria.apk.widget.QUICK_INSERT":
            case "top.ralriria.apk.widget.ADD_RECORD":
                return true;
            default:
                return false;
        }
    }

    /**
     * The premium baby extra comes first, then baby_id, then the widget's effective baby. A blank
     * premium id does not fall through to baby_id, because the null check only looks for absence.
     */
    public final String resolveBabyId(Context context, Intent intent, int widgetId) {
        String babyId = intent.getStringExtra("widget_premium_baby_id");
        if (babyId == null) {
            babyId = intent.getStringExtra("baby_id");
        }
        if (babyId != null && !StringsKt.isBlank(babyId)) {
            return babyId;
        }
        return companion.resolveEffectiveBabyId(context, widgetId);
    }

    /**
     * A trimmed trace_type extra wins over the trimmed stored type. Unlike other paths there is no
     * bottle default: a null result makes onReceive drop the custom timer action.
     */
    public final String resolveTraceType(Context context, Intent intent, int widgetId) {
        String extraTraceType = intent.getStringExtra("trace_type");
        String traceType = null;
        if (extraTraceType != null) {
            String trimmed = StringsKt.trim(extraTraceType).toString();
            if (trimmed.length() > 0) {
                traceType = trimmed;
            }
        }
        if (traceType != null && !StringsKt.isBlank(traceType)) {
            return traceType;
        }
        String widgetTraceType = companion.getWidgetTraceType(context, widgetId);
        if (widgetTraceType != null) {
            String trimmed2 = StringsKt.trim(widgetTraceType).toString();
            if (trimmed2.length() > 0) {
                return trimmed2;
            }
        }
        return null;
    }

    /**
     * Defaults to true, so quick insert copies the last record of the same type unless the user
     * turned this off.
     */
    public final boolean isUseLastRecordQuickInsert(Context context) {
        return context.getSharedPreferences("FlutterSharedPreferences", 0).getBoolean("widget_use_last_record_quick_insert", true);
    }

    /**
     * Removes only the per-widget keys. The latest_record_ caches and the timer states are keyed
     * by baby, are shared between widgets, and stay in place.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences.Editor editor = context.getSharedPreferences("feeding_widget_prefs", 0).edit();
        for (int widgetId : appWidgetIds) {
            Companion companion2 = companion;
            editor.remove(companion2.widgetTypeKey(widgetId));
            editor.remove(companion2.babyIdKey(widgetId));
            editor.remove(companion2.contentSizeKey(widgetId));
            editor.remove(Companion.lastRecordKeyOf(companion2, widgetId));
            editor.remove(Companion.lastTimeKeyOf(companion2, widgetId));
        }
        editor.apply();
        AppLogger.INSTANCE.debug("FeedingRecordWidget", "Deleted " + appWidgetIds.length + " widgets");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts to onUpdate and onDeleted. The
        // update broadcast carries only the "appWidgetIds" array, so getIntExtra below yields -1
        // and it stops at the id check.
        super.onReceive(context, intent);
        String action = intent.getAction();
        String action2 = action == null ? "(null)" : action;
        AppLogger appLogger = AppLogger.INSTANCE;
        appLogger.debug("FeedingRecordWidget", "[onReceive] action=" + action2);
        int widgetId = intent.getIntExtra("appWidgetId", -1);
        appLogger.debug("FeedingRecordWidget", "[onReceive] widgetId=" + widgetId + " (from intent)");
        // Rejects -1 (no id extra), 0 and the negative preview id used by createTypePreview.
        if (widgetId <= 0) {
            appLogger.warn("FeedingRecordWidget", "[onReceive] widgetId=" + widgetId + " 非法或预览ID，忽略 action=" + action2);
            return;
        }
        // A denied baby access drops the action silently, with no refresh.
        if (isTimerAction(action2) && !WidgetPremiumAccess.INSTANCE.hasBabyAccess(context, resolveBabyId(context, intent, widgetId))) {
            return;
        }
        // Premium gating applies only when the intent names a known feature. In canAccess$default,
        // mask 8 marks the fourth argument as omitted, so the 0L placeholder is replaced by its
        // default.
        PremiumFeature feature = PremiumFeature.Companion.fromKey(intent.getStringExtra("widget_premium_feature"));
        if (feature != null && isTimerAction(action2)) {
            String babyId = resolveBabyId(context, intent, widgetId);
            if (!WidgetPremiumAccess.canAccess$default(WidgetPremiumAccess.INSTANCE, context, feature, babyId, 0L, 8, null)) {
                appLogger.info("FeedingRecordWidget", "[onReceive] premium blocked action=" + action2 + " widgetId=" + widgetId + " feature=" + feature.getKey() + " babyId=" + (babyId == null ? "null" : babyId));
                // A blocked strip feature refreshes the strip widgets; any other blocked feature
                // refreshes this widget family with the default source.
                if (feature == PremiumFeature.STRIP) {
                    FeedingStripWidgetProvider.companion.refreshAllWidgets(context);
                } else {
                    Companion.notifyWidgetsDefault$default(companion, context, null, 2, null);
                }
                return;
            }
        }
        appLogger.debug("FeedingRecordWidget", "[onReceive] 处理: action=" + action2 + ", widgetId=" + widgetId);
        // Breast and sleep actions only need the widget id. Custom timer actions also need a
        // resolvable trace type and pass the raw baby_id extra, which may be null, to the
        // controller.
        switch (action2) {
            case "top.ralriria.apk.widget.BREAST_START_LEFT":
                BreastWidgetController.companion.startLeft(context, widgetId);
                return;
            case "top.ralriria.apk.widget.BREAST_PAUSE_LEFT":
                BreastWidgetController.companion.pauseLeft(context, widgetId);
                return;
            case "top.ralriria.apk.widget.BREAST_RESUME_RIGHT":
                BreastWidgetController.companion.resumeRight(context, widgetId);
                return;
            case "top.ralriria.apk.widget.BREAST_START_RIGHT":
                BreastWidgetController.companion.startRight(context, widgetId);
                return;
            case "top.ralriria.apk.widget.BREAST_PAUSE_RIGHT":
                BreastWidgetController.companion.pauseRight(context, widgetId);
                return;
            case "top.ralriria.apk.widget.BREAST_RESUME_LEFT":
                BreastWidgetController.companion.resumeLeft(context, widgetId);
                return;
            case "top.ralriria.apk.widget.BREAST_STOP":
                BreastWidgetController.companion.stop(context, widgetId);
                return;
            case "top.ralriria.apk.widget.SLEEP_RESUME":
                SleepWidgetController.companion.handleSleepResume(context, widgetId, false);
                return;
            case "top.ralriria.apk.widget.SLEEP_START":
                SleepWidgetController.companion.handleSleepStart(context, widgetId, false);
                return;
            case "top.ralriria.apk.widget.SLEEP_STOP":
                SleepWidgetController.companion.handleSleepStop(context, widgetId, false);
                return;
            case "top.ralriria.apk.widget.CUSTOM_TIMER_START": {
                String timerTraceType = resolveTraceType(context, intent, widgetId);
                if (timerTraceType != null) {
                    CustomTimerController.INSTANCE.startTimer(context, widgetId, timerTraceType, action2, intent.getStringExtra("baby_id"));
                }
                return;
            }
            case "top.ralriria.apk.widget.CUSTOM_TIMER_PAUSE": {
                String timerTraceType2 = resolveTraceType(context, intent, widgetId);
                if (timerTraceType2 != null) {
                    CustomTimerController.INSTANCE.pauseTimer(context, widgetId, timerTraceType2, action2, intent.getStringExtra("baby_id"));
                }
                return;
            }
            case "top.ralriria.apk.widget.CUSTOM_TIMER_RESUME": {
                String timerTraceType3 = resolveTraceType(context, intent, widgetId);
                if (timerTraceType3 != null) {
                    CustomTimerController.INSTANCE.resumeTimer(context, widgetId, timerTraceType3, action2, intent.getStringExtra("baby_id"));
                }
                return;
            }
            case "top.ralriria.apk.widget.CUSTOM_TIMER_STOP": {
                String timerTraceType4 = resolveTraceType(context, intent, widgetId);
                if (timerTraceType4 != null) {
                    CustomTimerController.INSTANCE.finishTimer(context, widgetId, timerTraceType4, action2, intent.getStringExtra("baby_id"));
                }
                return;
            }
            case "top.ralriria.apk.widget.SLEEP_PAUSE":
                SleepWidgetController.companion.handleSleepPause(context, widgetId);
                return;
            case "top.ralriria.apk.widget.QUICK_INSERT":
                handleQuickInsert(context, widgetId, intent);
                return;
            case "top.ralriria.apk.widget.ADD_RECORD":
                launchAddRecord(context, widgetId);
                return;
            default:
                return;
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id is rebuilt separately, and updateWidget catches its own exceptions, so one
        // failing widget does not stop the rest.
        AppLogger.INSTANCE.debug("FeedingRecordWidget", "onUpdate called for " + appWidgetIds.length + " widgets");
        for (int widgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetId);
        }
    }

    /**
     * Hides all record rows and shows tv_empty_message. A null or blank message leaves the view's
     * current text, which is the layout's default in a freshly built RemoteViews.
     */
    public final void showEmptyMessage(RemoteViews views, String message) {
        views.setViewVisibility(R.id.tv_record_time, View.GONE);
        views.setViewVisibility(R.id.tv_record_detail, View.GONE);
        views.setViewVisibility(R.id.tv_note, View.GONE);
        views.setViewVisibility(R.id.ll_elapsed_time, View.GONE);
        views.setViewVisibility(R.id.tv_hint, View.GONE);
        if (message != null && !StringsKt.isBlank(message)) {
            views.setTextViewText(R.id.tv_empty_message, message);
        }
        views.setViewVisibility(R.id.tv_empty_message, View.VISIBLE);
    }

    /**
     * Always builds from the stored configuration. Any Exception, including checked ones passed
     * through rethrow, is logged and the widget keeps its previous content. Errors still
     * propagate.
     */
    public final void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        AppLogger appLogger = AppLogger.INSTANCE;
        appLogger.debug("FeedingRecordWidget", "[updateAppWidgetInternal] 开始更新 widget=" + widgetId);
        try {
            appWidgetManager.updateAppWidget(widgetId, buildRemoteViews$default(this, context, widgetId, null, 4, null));
            String traceType = companion.getWidgetTraceType(context, widgetId);
            appLogger.debug("FeedingRecordWidget", "[updateAppWidgetInternal] 完成 widget=" + widgetId + ", traceType=" + (traceType == null ? "trace_type_bottle_feeding" : traceType));
        } catch (Exception e) {
            AppLogger.INSTANCE.error("FeedingRecordWidget", "Error updating widget " + widgetId + ": " + e.getMessage(), e);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable leaves untouched. The
        // RuntimeException return type only lets callers write "throw rethrow(...)" so the
        // compiler sees the branch end.
        throw (T) thrown;
    }

    /**
     * Holds the preference key scheme. Per-widget keys are widget_<id>_type, _baby_id,
     * _content_size_level, _last_record and _last_time. Per-baby keys are
     * latest_record_<baby>_<type> and feeding_group_members_<baby>. Timer states live in the
     * Flutter preferences as active_sleep_timer_state and active_breast_timer_state, each with an
     * optional _<baby> suffix.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public Companion() {
        }

        /**
         * Bit 0x10 marks the fifth parameter, contentSize, as omitted and substitutes
         * ContentSize.STANDARD.
         */
        public static void saveConfigDefault(Companion companion, Context context, int widgetId, String traceType, String babyId, ContentSize contentSize, int mask, Object marker) {
            companion.saveWidgetConfig(context, widgetId, traceType, babyId, (mask & 0x10) != 0 ? ContentSize.STANDARD : contentSize);
        }

        /**
         * Bit 4 marks the third parameter as omitted, so userModified defaults to true.
         */
        public static void saveBabyNameFlag$default(Companion companion, Context context, boolean z, boolean z2, int i, Object obj) {
            companion.saveBabyNameFlag(context, z, (i & 4) != 0 ? true : z2);
        }

        /**
         * Bit 2 marks the source as omitted and substitutes "feeding_widget_update".
         */
        public static void notifyWidgetsDefault$default(Companion companion, Context context, String str, int i, Object obj) {
            companion.notifyWidgets(context, (i & 2) != 0 ? "feeding_widget_update" : str);
        }

        public static final void applyThemeColorsOf(Companion companion, RemoteViews views, boolean isDarkTheme) {
            companion.applyThemeColors(views, isDarkTheme);
        }

        public static final String lastRecordKeyOf(Companion companion, int widgetId) {
            return companion.lastRecordKey(widgetId);
        }

        public static final String lastTimeKeyOf(Companion companion, int widgetId) {
            return companion.lastTimeKey(widgetId);
        }

        /**
         * Writes one latest-record cache entry and refreshes all widgets. The old and new values
         * are logged through WidgetDiagnostics before the write. A null or blank JSON removes the
         * key, so the next build rebuilds it from the database. apply updates the in-memory
         * preferences at once, so the refresh already sees the new value.
         */
        public static final Unit applyLatestRecord(Context context, String babyId, String traceType, String recordJson) {
            SharedPreferences prefs = context.getSharedPreferences("feeding_widget_prefs", 0);
            SharedPreferences.Editor editor = prefs.edit();
            WidgetDiagnostics diagnostics = WidgetDiagnostics.INSTANCE;
            Companion companion = FeedingRecordWidgetProvider.companion;
            diagnostics.logCacheWrite(babyId, traceType, prefs.getString(companion.latestRecordKey(babyId, traceType), null), recordJson);
            if (recordJson != null && !StringsKt.isBlank(recordJson)) {
                editor.putString(companion.latestRecordKey(babyId, traceType), recordJson);
            } else {
                editor.remove(companion.latestRecordKey(babyId, traceType));
            }
            editor.apply();
            diagnostics.log("cache_type_applied", "babyRef=" + diagnostics.hashId(babyId) + " cacheType=" + traceType);
            AppLogger.INSTANCE.debug("FeedingRecordWidget", "Updated latest record for babyId=" + babyId + ", type=" + traceType);
            notifyWidgetsDefault$default(companion, context, null, 2, null);
            return Unit.INSTANCE;
        }

        public static final boolean isTimerRecordOf(Companion companion, Context context, String traceType, String babyId) {
            return companion.isTimerRecord(context, traceType, babyId);
        }

        public static final boolean isDarkThemeOf(Companion companion, Context context) {
            return companion.isDarkTheme(context);
        }

        public static final LatestStoredInventoryRecord findLatestInventoryOf(Companion companion, Context context, String babyId) throws JSONException {
            return companion.findLatestInventory(context, babyId);
        }

        /**
         * Batch version of applyLatestRecord, with one apply and one refresh for all entries. Each
         * entry is written with putString as given; a null value removes the key, while a blank
         * string is stored but treated as a cache miss by buildLatestRecordJson.
         */
        public static final Unit applyLatestRecords(Context context, Map latestRecords, String babyId) {
            SharedPreferences prefs = context.getSharedPreferences("feeding_widget_prefs", 0);
            SharedPreferences.Editor editor = prefs.edit();
            for (Map.Entry entry : (Set<Map.Entry>) latestRecords.entrySet()) {
                String traceType = (String) entry.getKey();
                String recordJson = (String) entry.getValue();
                WidgetDiagnostics diagnostics = WidgetDiagnostics.INSTANCE;
                Companion companion = FeedingRecordWidgetProvider.companion;
                diagnostics.logCacheWrite(babyId, traceType, prefs.getString(companion.latestRecordKey(babyId, traceType), null), recordJson);
                editor.putString(companion.latestRecordKey(babyId, traceType), recordJson);
                AppLogger.INSTANCE.debug("FeedingRecordWidget", "Updated latest record for babyId=" + babyId + ", type=" + traceType);
            }
            editor.apply();
            WidgetDiagnostics diagnostics = WidgetDiagnostics.INSTANCE;
            diagnostics.log("cache_batch_applied", "babyRef=" + diagnostics.hashId(babyId) + " count=" + latestRecords.size());
            notifyWidgetsDefault$default(FeedingRecordWidgetProvider.companion, context, null, 2, null);
            return Unit.INSTANCE;
        }

        /**
         * The per-widget record and time keys are written by saveLastRecord and removed in
         * onDeleted and cleanupBabyWidgets.
         */
        public final String lastRecordKey(int widgetId) {
            return "widget_" + widgetId + "_last_record";
        }

        public final String lastTimeKey(int widgetId) {
            return "widget_" + widgetId + "_last_time";
        }

        /**
         * Returns the stored type, or null when unconfigured. A widget still set to the removed
         * trace_type_vaccine type is rewritten to trace_type_bottle_feeding on first read, so the
         * migration happens once.
         */
        public final String getWidgetTraceType(Context context, int widgetId) {
            SharedPreferences prefs = context.getSharedPreferences("feeding_widget_prefs", 0);
            String key = widgetTypeKey(widgetId);
            String result = prefs.getString(key, null);
            if (Intrinsics.areEqual(result, "trace_type_vaccine")) {
                AppLogger.INSTANCE.warn("FeedingRecordWidget", "widget " + widgetId + " 使用了已移除类型 trace_type_vaccine，自动回退为 trace_type_bottle_feeding");
                prefs.edit().putString(key, "trace_type_bottle_feeding").apply();
                return "trace_type_bottle_feeding";
            }
            return result;
        }

        public final String widgetTypeKey(int widgetId) {
            return "widget_" + widgetId + "_type";
        }

        /**
         * A type counts as a timer only when a matching custom-type row exists for the baby and
         * its extended_data mode is "timer". A blank baby id always gives false.
         */
        public final boolean isTimerRecord(Context context, String traceType, String babyId) {
            if (babyId != null && !StringsKt.isBlank(babyId)) {
                Map typeRecord = findCustomTypeRecord(context, babyId, traceType);
                if (typeRecord == null) {
                    return false;
                }
                return Intrinsics.areEqual(CustomTimerController.INSTANCE.extractMode(typeRecord.get("extended_data")), "timer");
            }
            return false;
        }

        /**
         * "dark" forces dark and "light" forces light. Any other value, including the default
         * "system", follows the system night mode: UI_MODE_NIGHT_MASK is 0x30 and
         * UI_MODE_NIGHT_YES is 0x20 (32).
         */
        public final boolean isDarkTheme(Context context) {
            String themeMode = context.getSharedPreferences("FlutterSharedPreferences", 0).getString("theme_mode", "system");
            return Intrinsics.areEqual(themeMode, "dark")
                    || !Intrinsics.areEqual(themeMode, "light") && (context.getResources().getConfiguration().uiMode & 0x30) == 32;
        }

        /**
         * True when no baby is stored for the widget. Such widgets follow the default or first
         * baby and may still read the unsuffixed legacy timer keys.
         */
        public final boolean isLegacyWidget(Context context, int widgetId) {
            String configuredBabyId = getConfiguredBabyId(context, widgetId);
            return configuredBabyId == null || StringsKt.isBlank(configuredBabyId);
        }

        /**
         * Reads the per-baby breast timer key, with the unsuffixed key as the legacy fallback.
         */
        public final String getBreastTimerState(Context context, int widgetId) {
            String effectiveBabyId = resolveEffectiveBabyId(context, widgetId);
            return readTimerState(context, widgetId, "active_breast_timer_state", effectiveBabyId != null ? breastTimerKey(effectiveBabyId) : null);
        }

        /**
         * Matches a custom type by id, ignoring case and surrounding spaces. For example,
         * "trace_type_custom_ AbC " becomes "abc" and matches a row whose id is " ABC". The first
         * matching row is returned. An empty id returns null without touching the database, and
         * rows whose id is not a String never match.
         */
        public final Map findCustomTypeRecord(Context context, String babyId, String traceType) {
            String typeId = StringsKt.trim(StringsKt.removePrefix(traceType, "trace_type_custom_")).toString();
            String normalizedTypeId = typeId.toLowerCase(Locale.getDefault());
            if (normalizedTypeId.length() == 0) {
                return null;
            }
            DatabaseHandler dbHandler = DatabaseHandler.getInstance(context);
            dbHandler.initDatabase();
            Iterator iterator = dbHandler.queryCustomTraceTypes(babyId, false, false).iterator();
            while (iterator.hasNext()) {
                Object candidate = iterator.next();
                Object rawId = ((Map) candidate).get("id");
                String normalizedId;
                if (rawId instanceof String) {
                    normalizedId = StringsKt.trim((String) rawId).toString().toLowerCase(Locale.getDefault());
                } else {
                    normalizedId = null;
                }
                if (Intrinsics.areEqual(normalizedId, normalizedTypeId)) {
                    return (Map) candidate;
                }
            }
            return null;
        }

        /**
         * Falls back field by field: an empty or non-String name, emoji or colour takes a fixed
         * default. The colour is normalised to start with "#" but is not validated, which is why
         * callers wrap Color.parseColor.
         */
        public final TraceTypeInfo loadTraceTypeInfo(Context context, String babyId, String traceType) {
            Map record = findCustomTypeRecord(context, babyId, traceType);
            if (record == null) {
                return null;
            }
            Object rawName = record.get("name");
            String name = null;
            if (rawName instanceof String) {
                String trimmed = StringsKt.trim((String) rawName).toString();
                if (trimmed.length() > 0) {
                    name = trimmed;
                }
            }
            if (name == null) {
                name = "自定义";
            }
            Object rawEmoji = record.get("emoji");
            String emoji = null;
            if (rawEmoji instanceof String) {
                String trimmed = StringsKt.trim((String) rawEmoji).toString();
                if (trimmed.length() > 0) {
                    emoji = trimmed;
                }
            }
            if (emoji == null) {
                emoji = "\ud83d\udcdd";
            }
            Object rawColor = record.get("color_hex");
            String normalizedColor = normalizeColor(rawColor instanceof String ? (String) rawColor : null);
            String color = normalizedColor == null ? "#42A5F5" : normalizedColor;
            return new TraceTypeInfo(emoji, name, color);
        }

        /**
         * Returns the latest record as JSON with createTime, recordData and note, from one of
         * three sources. The feeding group takes the newest of its members' records. Inventory is
         * built from findLatestInventory on every call and is never cached. All other types read
         * the per-baby cache and fill it from the database on a miss.
         */
        public final String buildLatestRecordJson(Context context, String traceType, String babyId) {
            try {
                if (Intrinsics.areEqual(traceType, "trace_type_feeding_group")) {
                    // The newest member wins, and on equal times the earlier member in list order
                    // is kept because of the <= test. Members whose JSON fails to parse, or whose
                    // createTime does not parse, are skipped.
                    long latestTimestamp = Long.MIN_VALUE;
                    JSONObject latest = null;
                    for (String memberType : (List<String>) getTraceTypesForBaby(context, babyId)) {
                        String memberJson = buildLatestRecordJson(context, memberType, babyId);
                        if (memberJson == null) {
                            continue;
                        }
                        JSONObject json;
                        try {
                            json = new JSONObject(memberJson);
                        } catch (Exception e) {
                            continue;
                        }
                        Long memberTime = FeedingWidgetHelpers.companion.parseIso8601ToMillis(json.optString("createTime", ""));
                        if (memberTime != null) {
                            long millis = memberTime;
                            if (latest != null && millis <= latestTimestamp) {
                                continue;
                            }
                            // The winning record is copied before matchedTraceType is added, so
                            // the member's JSON string is left as it was.
                            latest = new JSONObject(json.toString());
                            latest.put("matchedTraceType", memberType);
                            latestTimestamp = millis;
                        }
                    }
                    return latest != null ? latest.toString() : null;
                }
                if (Intrinsics.areEqual(traceType, "trace_type_breast_milk_inventory")) {
                    String inventoryJson = null;
                    // Returns null when there is no inventory record or it has no inventory
                    // metadata. The stored display status is derived from that metadata and the
                    // record's creation time.
                    LatestStoredInventoryRecord latestInventory = findLatestInventory(context, babyId);
                    if (latestInventory != null) {
                        TraceInventoryHelper traceInventoryHelper = TraceInventoryHelper.instance;
                        TraceInventoryHelper.InventoryMetadata metadata = traceInventoryHelper.inventoryMetadata(latestInventory.getRecordData());
                        if (metadata != null) {
                            JSONObject recordData = new JSONObject(latestInventory.getRecordData().toString());
                            recordData.put("widgetInventoryDisplayStatus", traceInventoryHelper.resolveStatus(metadata, latestInventory.getCreatedAt()));
                            JSONObject latest2 = new JSONObject();
                            latest2.put("createTime", latestInventory.getCreatedAt());
                            latest2.put("recordData", recordData);
                            latest2.put("note", latestInventory.getNote());
                            inventoryJson = latest2.toString();
                        }
                    }
                    return inventoryJson;
                }
                SharedPreferences prefs = context.getSharedPreferences("feeding_widget_prefs", 0);
                String cached = prefs.getString(latestRecordKey(babyId, traceType), null);
                // A blank cached value counts as a miss.
                if (cached != null && !StringsKt.isBlank(cached)) {
                    WidgetDiagnostics.INSTANCE.logCacheRead(babyId, traceType, "cache", cached);
                    return cached;
                }
                DatabaseHandler dbHandler = DatabaseHandler.getInstance(context);
                dbHandler.initDatabase();
                List rows = dbHandler.queryTraces(MapsKt.mapOf(new Pair[]{TuplesKt.to("baby_id", babyId), TuplesKt.to("trace_type", traceType), TuplesKt.to("limit", 1)}));
                // No row for this baby and type: the key is cleared so a stale entry cannot be
                // shown, and null is returned.
                if (rows.isEmpty()) {
                    prefs.edit().remove(latestRecordKey(babyId, traceType)).apply();
                    WidgetDiagnostics.INSTANCE.logCacheRead(babyId, traceType, "database_empty", null);
                    return null;
                }
                Map row = (Map) CollectionsKt.first(rows);
                Object obj = row.get("created_at");
                String createTime = obj instanceof String ? (String) obj : null;
                // A row without created_at or record_data yields null and is not cached.
                if (createTime == null) {
                    return null;
                }
                Object obj2 = row.get("record_data");
                String recordData2 = obj2 instanceof String ? (String) obj2 : null;
                if (recordData2 == null) {
                    return null;
                }
                Object obj3 = row.get("note");
                String note = obj3 instanceof String ? (String) obj3 : null;
                String result = null;
                try {
                    String noteText = note != null ? note : "";
                    JSONObject latest = new JSONObject();
                    latest.put("createTime", createTime);
                    latest.put("recordData", new JSONObject(recordData2));
                    latest.put("note", noteText);
                    String json = latest.toString();
                    // The rebuilt JSON is cached, so later builds skip the database until
                    // applyLatestRecord or refreshLatestRecord changes it. A record_data value
                    // that is not valid JSON throws here; it is logged and null is returned.
                    prefs.edit().putString(latestRecordKey(babyId, traceType), json).apply();
                    WidgetDiagnostics.INSTANCE.logCacheRead(babyId, traceType, "database", json);
                    result = json;
                } catch (Exception e2) {
                    AppLogger.INSTANCE.error("FeedingRecordWidget", "Failed to build latest record cache, babyId=" + babyId + ", traceType=" + traceType, e2);
                }
                return result;
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        /**
         * Looks first at the newest inventory bag. It is used only if BagMatcher accepts its
         * bag_id against its source_trace_id and the source trace has JSON record data; that
         * record is returned with the bag attached. Otherwise it scans up to 10,000
         * trace_type_suck rows in the order queryTraces returns them and takes the first whose
         * data carries inventory metadata. Null means neither path found anything.
         */
        public final LatestStoredInventoryRecord findLatestInventory(Context context, String babyId) throws JSONException {
            DatabaseHandler dbHandler = DatabaseHandler.getInstance(context);
            dbHandler.initDatabase();
            Map latestBag = (Map) CollectionsKt.firstOrNull(dbHandler.queryInventoryBags(MapsKt.mapOf(new Pair[]{TuplesKt.to("baby_id", babyId), TuplesKt.to("limit", 1)})));
            if (latestBag != null) {
                BagMatcher bagMatcher = BagMatcher.INSTANCE;
                Object obj = latestBag.get("bag_id");
                String bagId = obj != null ? obj.toString() : null;
                if (bagId == null) {
                    bagId = "";
                }
                Object obj2 = latestBag.get("source_trace_id");
                String sourceId = obj2 != null ? obj2.toString() : null;
                if (!bagMatcher.matchesSource(bagId, sourceId == null ? "" : sourceId)) {
                    latestBag = null;
                }
            }
            if (latestBag != null) {
                Object obj3 = latestBag.get("source_trace_id");
                // A source_trace_id that is not a String skips the bag path and drops to the scan
                // below, even when BagMatcher matched it.
                String sourceTraceId = obj3 instanceof String ? (String) obj3 : null;
                Map sourceTrace = sourceTraceId != null ? dbHandler.getTraceByRecordId(sourceTraceId) : null;
                Object obj4 = sourceTrace != null ? sourceTrace.get("record_data") : null;
                String sourceRecordData = obj4 instanceof String ? (String) obj4 : null;
                if (sourceTrace != null && sourceRecordData != null) {
                    JSONObject recordData;
                    try {
                        recordData = new JSONObject(sourceRecordData);
                    } catch (Throwable th) {
                        recordData = null;
                    }
                    if (recordData != null) {
                        JSONObject bag = new JSONObject();
                        bag.put("bagId", latestBag.get("bag_id"));
                        bag.put("amountMl", latestBag.get("amount_ml"));
                        bag.put("remainingAmountMl", latestBag.get("remaining_amount_ml"));
                        bag.put("status", latestBag.get("status"));
                        bag.put("storageType", latestBag.get("storage_type"));
                        Object tag = latestBag.get("tag");
                        if (tag != null) {
                            bag.put("tag", tag);
                        }
                        // traceData is stored as a JSON string, not a nested object, holding a
                        // one-element inventoryBags array. JSONObject.put with a null value
                        // removes the key, so bag fields missing from the row are simply absent.
                        recordData.put("traceData", new JSONObject().put("inventoryBags", new JSONArray().put(bag)).toString());
                        Object obj5 = sourceTrace.get("record_id");
                        String recordId = obj5 instanceof String ? (String) obj5 : null;
                        if (recordId == null) {
                            recordId = sourceTraceId;
                        }
                        Object obj6 = sourceTrace.get("created_at");
                        String createdAt = obj6 instanceof String ? (String) obj6 : null;
                        if (createdAt == null) {
                            createdAt = "";
                        }
                        Object obj7 = sourceTrace.get("note");
                        String note = obj7 instanceof String ? (String) obj7 : null;
                        return new LatestStoredInventoryRecord(recordId, createdAt, recordData, note != null ? note : "");
                    }
                }
            }
            // Rows with unreadable record_data are skipped. Missing ids, times and notes become
            // "", so the returned record never holds null fields.
            for (Map row : (List<Map>) dbHandler.queryTraces(MapsKt.mapOf(new Pair[]{TuplesKt.to("baby_id", babyId), TuplesKt.to("trace_type", "trace_type_suck"), TuplesKt.to("limit", 10000)}))) {
                Object obj8 = row.get("record_data");
                String rowRecordData = obj8 instanceof String ? (String) obj8 : null;
                if (rowRecordData == null) {
                    continue;
                }
                JSONObject traceData;
                try {
                    traceData = new JSONObject(rowRecordData);
                } catch (Exception e) {
                    continue;
                }
                if (TraceInventoryHelper.instance.inventoryMetadata(traceData) == null) {
                    continue;
                }
                Object obj9 = row.get("record_id");
                String recordId = obj9 instanceof String ? (String) obj9 : null;
                if (recordId == null) {
                    recordId = "";
                }
                Object obj10 = row.get("created_at");
                String createdAt = obj10 instanceof String ? (String) obj10 : null;
                if (createdAt == null) {
                    createdAt = "";
                }
                Object obj11 = row.get("note");
                String note = obj11 instanceof String ? (String) obj11 : null;
                return new LatestStoredInventoryRecord(recordId, createdAt, traceData, note != null ? note : "");
            }
            return null;
        }

        /**
         * Returns the per-baby timer state when present. Only a widget without a configured baby
         * may fall back to the legacy unsuffixed key. When it finds a value there and a per-baby
         * key is available, the value is moved to the per-baby key and the legacy key is removed,
         * so later reads hit the per-baby key. A configured widget never sees legacy state.
         */
        public final String readTimerState(Context context, int widgetId, String legacyKey, String key) {
            SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", 0);
            if (key != null && !StringsKt.isBlank(key)) {
                String babyTimerState = prefs.getString(key, null);
                if (babyTimerState != null && !StringsKt.isBlank(babyTimerState)) {
                    return babyTimerState;
                }
            }
            if (!isLegacyWidget(context, widgetId)) {
                return null;
            }
            String result = prefs.getString(legacyKey, null);
            if (result != null && !StringsKt.isBlank(result) && key != null && !StringsKt.isBlank(key)) {
                prefs.edit().putString(key, result).remove(legacyKey).apply();
                AppLogger.INSTANCE.debug("FeedingRecordWidget", "Migrated legacy timer state for widget=" + widgetId + " from " + legacyKey + " to " + key);
            }
            return result;
        }

        public final String getSleepTimerState(Context context, int widgetId) {
            String effectiveBabyId = resolveEffectiveBabyId(context, widgetId);
            return readTimerState(context, widgetId, "active_sleep_timer_state", effectiveBabyId != null ? sleepTimerKey(effectiveBabyId) : null);
        }

        /**
         * Adds a missing "#": "42A5F5" becomes "#42A5F5". Null or blank input gives null.
         */
        public final String normalizeColor(String color) {
            if (color != null && !StringsKt.isBlank(color)) {
                String trimmed = StringsKt.trim(color).toString();
                return !StringsKt.startsWith(trimmed, "#", false) ? "#" + trimmed : trimmed;
            }
            return null;
        }

        public final String refreshLatestRecord(Context context, String babyId, String traceType) {
            SharedPreferences prefs = context.getSharedPreferences("feeding_widget_prefs", 0);
            // commit writes synchronously, so the cache miss is in place before
            // buildLatestRecordJson runs and it reads the database, which also refills the cache.
            prefs.edit().remove(latestRecordKey(babyId, traceType)).commit();
            String json = buildLatestRecordJson(context, traceType, babyId);
            if (json == null || StringsKt.isBlank(json)) {
                prefs.edit().remove(latestRecordKey(babyId, traceType)).commit();
            }
            AppLogger.INSTANCE.debug("FeedingRecordWidget", "Refreshed latest record from database, babyId=" + babyId + ", type=" + traceType + ", found=" + (json != null));
            notifyWidgetsDefault$default(this, context, null, 2, null);
            return json;
        }

        /**
         * A configured baby must exist in the database and pass hasBabyAccess; otherwise null is
         * returned with no fallback, which buildRemoteViews shows as a baby to reconfigure. Only
         * an unconfigured widget falls back to getActiveBabyId, with the same access check.
         */
        public final String resolveEffectiveBabyId(Context context, int widgetId) {
            String configured = getConfiguredBabyId(context, widgetId);
            if (configured != null && !StringsKt.isBlank(configured)) {
                DatabaseHandler dbHandler = DatabaseHandler.getInstance(context);
                dbHandler.initDatabase();
                if (dbHandler.getBabyById(configured) == null) {
                    AppLogger.INSTANCE.warn("FeedingRecordWidget", "[WidgetBabyResolve] widgetId=" + widgetId + " mode=configured configuredBabyId=" + configured + " resolvedBabyId=null reason=baby_not_found");
                    return null;
                }
                AppLogger.INSTANCE.debug("FeedingRecordWidget", "[WidgetBabyResolve] widgetId=" + widgetId + " mode=configured configuredBabyId=" + configured + " resolvedBabyId=" + configured);
                return !WidgetPremiumAccess.INSTANCE.hasBabyAccess(context, configured) ? null : configured;
            }
            String fallback = getActiveBabyId(context);
            AppLogger.INSTANCE.debug("FeedingRecordWidget", "[WidgetBabyResolve] widgetId=" + widgetId + " mode=legacy configuredBabyId=null resolvedBabyId=" + fallback);
            return fallback != null && WidgetPremiumAccess.INSTANCE.hasBabyAccess(context, fallback) ? fallback : null;
        }

        /**
         * Prefers the database's default baby and otherwise the first baby returned. A non-String
         * id or no babies at all gives null.
         */
        public final String getActiveBabyId(Context context) {
            DatabaseHandler dbHandler = DatabaseHandler.getInstance(context);
            dbHandler.initDatabase();
            Map map = dbHandler.getDefaultBaby();
            if (map == null) {
                map = (Map) CollectionsKt.firstOrNull(dbHandler.getAllBabies());
            }
            Object obj = map != null ? map.get("id") : null;
            return obj instanceof String ? (String) obj : null;
        }

        /**
         * Custom types use their database row when a baby is known. Otherwise, or when no row
         * matches, the built-in table applies, which gives unknown custom types its default entry.
         */
        public final TraceTypeInfo getTraceTypeInfo(Context context, String traceType, String babyId) {
            if (StringsKt.startsWith(traceType, "trace_type_custom_", false) && babyId != null && !StringsKt.isBlank(babyId)) {
                TraceTypeInfo customInfo = loadTraceTypeInfo(context, babyId, traceType);
                if (customInfo != null) {
                    return customInfo;
                }
            }
            return buildTraceTypeInfo(context, traceType);
        }

        /**
         * Keeps only the three known feeding types, deduplicated and in feedingTraceTypes order.
         * For example, ["trace_type_food", "x", "trace_type_breast_feeding"] saves
         * "trace_type_breast_feeding,trace_type_food". A blank baby or an empty result saves
         * nothing and leaves any earlier setting in place.
         */
        public final void saveFeedingGroupMembers(Context context, String babyId, List members) {
            Iterable feedingTypes = FeedingRecordWidgetProvider.getFeedingTraceTypes();
            Set memberSet = CollectionsKt.toSet(members);
            ArrayList filtered = new ArrayList();
            for (Object type : feedingTypes) {
                if (memberSet.contains((String) type)) {
                    filtered.add(type);
                }
            }
            if (!StringsKt.isBlank(babyId) && !filtered.isEmpty()) {
                context.getSharedPreferences("feeding_widget_prefs", 0).edit()
                        .putString("feeding_group_members_" + babyId,
                        CollectionsKt.joinToString(filtered, ",", "", "", -1, "...", null)).apply();
                notifyWidgetsDefault$default(this, context, null, 2, null);
            }
        }

        /**
         * A blank baby id removes the binding, so the widget follows the active baby. No refresh
         * is triggered here.
         */
        public final void saveWidgetConfig(Context context, int widgetId, String traceType, String babyId, ContentSize contentSizeLevel) {
            SharedPreferences.Editor edit = context.getSharedPreferences("feeding_widget_prefs", 0).edit();
            Companion companion = FeedingRecordWidgetProvider.companion;
            edit.putString(companion.widgetTypeKey(widgetId), traceType);
            if (babyId != null && !StringsKt.isBlank(babyId)) {
                edit.putString(companion.babyIdKey(widgetId), babyId);
            } else {
                edit.remove(companion.babyIdKey(widgetId));
            }
            edit.putString(companion.contentSizeKey(widgetId), contentSizeLevel.getKey());
            edit.apply();
            AppLogger.INSTANCE.info("FeedingRecordWidget", "[WidgetConfig] widgetId=" + widgetId + " traceType=" + traceType + " babyId=" + (babyId == null ? "null" : babyId) + " size=" + contentSizeLevel.getKey() + " legacy=" + (babyId == null || StringsKt.isBlank(babyId)));
        }

        /**
         * userModified true pins the choice so the database default stops applying. false does not
         * clear an earlier pin.
         */
        public final void saveBabyNameFlag(Context context, boolean showBabyName, boolean userModified) {
            SharedPreferences.Editor edit = context.getSharedPreferences("feeding_widget_prefs", 0).edit();
            edit.putBoolean("widget_show_baby_name", showBabyName);
            if (userModified) {
                edit.putBoolean("widget_show_baby_name_user_modified", true);
            }
            edit.apply();
            notifyWidgetsDefault$default(this, context, null, 2, null);
        }

        /**
         * Until the user has changed the setting, the default comes from the database.
         */
        public final boolean shouldShowBabyName(Context context) {
            SharedPreferences prefs = context.getSharedPreferences("feeding_widget_prefs", 0);
            if (prefs.getBoolean("widget_show_baby_name_user_modified", false)) {
                return prefs.getBoolean("widget_show_baby_name", false);
            }
            DatabaseHandler dbHandler = DatabaseHandler.getInstance(context);
            dbHandler.initDatabase();
            return dbHandler.getShowBabyNameDefault();
        }

        public final void notifyWidgets(Context context, String source) {
            WidgetRefreshScheduler.INSTANCE.refreshWidgets(context, source);
        }

        /**
         * A fresh provider instance is enough because the provider has no instance state.
         */
        public final void refreshWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
            new FeedingRecordWidgetProvider().updateWidget(context, appWidgetManager, widgetId);
        }

        /**
         * With no active baby nothing is stored, but the widgets are still refreshed.
         */
        public final void saveLatestRecordForActiveBaby(Context context, String traceType, String recordJson) {
            String activeBabyId = getActiveBabyId(context);
            if (activeBabyId != null && !StringsKt.isBlank(activeBabyId)) {
                saveLatestRecordForBaby(context, activeBabyId, traceType, recordJson);
                return;
            }
            notifyWidgetsDefault$default(this, context, null, 2, null);
        }

        /**
         * Runs the write inside a WidgetDiagnostics scope named "native_latest_type"; the batch
         * version below uses "native_latest_all".
         */
        public final void saveLatestRecordForBaby(Context context, String babyId, String traceType, String recordJson) {
            WidgetDiagnostics.INSTANCE.runScoped("native_latest_type", () -> applyLatestRecord(context, babyId, traceType, recordJson));
        }

        public final void saveLatestRecordsForBaby(Context context, String babyId, Map latestRecords) {
            WidgetDiagnostics.INSTANCE.runScoped("native_latest_all", () -> applyLatestRecords(context, latestRecords, babyId));
        }

        public final void saveLatestRecordsForActiveBaby(Context context, Map latestRecords) {
            String activeBabyId = getActiveBabyId(context);
            if (activeBabyId != null && !StringsKt.isBlank(activeBabyId)) {
                saveLatestRecordsForBaby(context, activeBabyId, latestRecords);
                return;
            }
            notifyWidgetsDefault$default(this, context, null, 2, null);
        }

        /**
         * Sets the background and the baseline text colours for dark or light mode; -1 is opaque
         * white. Type-specific colours set later in buildRemoteViews override these for the same
         * views.
         */
        public final void applyThemeColors(RemoteViews views, boolean isDarkTheme) {
            if (isDarkTheme) {
                views.setInt(R.id.widget_root, "setBackgroundResource", R.drawable.widget_background_dark);
                views.setTextColor(R.id.tv_baby_name, -1);
                views.setTextColor(R.id.tv_baby_nickname, Color.parseColor("#B0B0B0"));
                views.setTextColor(R.id.tv_record_detail, Color.parseColor("#E0E0E0"));
                views.setTextColor(R.id.quick_record_button, -1);
                views.setTextColor(R.id.quick_pause_left_text, -1);
                views.setTextColor(R.id.quick_pause_left_timer, -1);
                views.setTextColor(R.id.quick_pause_right_text, -1);
                views.setTextColor(R.id.quick_pause_right_timer, -1);
                views.setTextColor(R.id.quick_stop_text, -1);
                views.setTextColor(R.id.quick_stop_timer, -1);
                views.setTextColor(R.id.tv_elapsed_prefix, -1);
                views.setTextColor(R.id.tv_record_time, Color.parseColor("#B0B0B0"));
                views.setTextColor(R.id.tv_last_record_time_static, Color.parseColor("#B0B0B0"));
                views.setTextColor(R.id.tv_last_record_time, Color.parseColor("#B0B0B0"));
                views.setTextColor(R.id.tv_note, Color.parseColor("#808080"));
                views.setTextColor(R.id.tv_empty_message, Color.parseColor("#606060"));
            } else {
                views.setInt(R.id.widget_root, "setBackgroundResource", R.drawable.widget_background);
                int titleColor = Color.parseColor("#333333");
                views.setTextColor(R.id.tv_baby_name, titleColor);
                views.setTextColor(R.id.tv_baby_nickname, Color.parseColor("#999999"));
                views.setTextColor(R.id.tv_record_detail, titleColor);
                views.setTextColor(R.id.quick_record_button, titleColor);
                views.setTextColor(R.id.quick_pause_left_text, titleColor);
                views.setTextColor(R.id.quick_pause_left_timer, titleColor);
                views.setTextColor(R.id.quick_pause_right_text, titleColor);
                views.setTextColor(R.id.quick_pause_right_timer, titleColor);
                views.setTextColor(R.id.quick_stop_text, titleColor);
                views.setTextColor(R.id.quick_stop_timer, titleColor);
                views.setTextColor(R.id.tv_elapsed_prefix, titleColor);
                views.setTextColor(R.id.tv_record_time, Color.parseColor("#666666"));
                views.setTextColor(R.id.tv_last_record_time_static, Color.parseColor("#999999"));
                views.setTextColor(R.id.tv_last_record_time, Color.parseColor("#999999"));
                views.setTextColor(R.id.tv_note, Color.parseColor("#999999"));
                views.setTextColor(R.id.tv_empty_message, Color.parseColor("#CCCCCC"));
            }
        }

        /**
         * Stores the per-widget record and time, then sends the standard update broadcast for this
         * one id straight to this provider. super.onReceive turns that into an onUpdate call for
         * the id.
         */
        public final void saveLastRecord(Context context, int widgetId, String recordJson, String lastTime) {
            SharedPreferences.Editor editorEdit = context.getSharedPreferences("feeding_widget_prefs", 0).edit();
            Companion companion = FeedingRecordWidgetProvider.companion;
            editorEdit.putString(companion.lastRecordKey(widgetId), recordJson);
            editorEdit.putString(companion.lastTimeKey(widgetId), lastTime);
            editorEdit.apply();
            AppLogger.INSTANCE.debug("FeedingRecordWidget", "Updated widget " + widgetId + " record");
            AppWidgetManager.getInstance(context);
            Intent intent = new Intent(context, FeedingRecordWidgetProvider.class);
            intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            intent.putExtra("appWidgetIds", new int[]{widgetId});
            context.sendBroadcast(intent);
        }

        /**
         * Diaper and suck types use a badge drawable with empty, fully transparent text (colour
         * 0). Every other type shows its emoji on defaultIconRes. A null fallbackColor leaves the
         * text colour as it was.
         */
        public final void setTypeIcon(RemoteViews views, int viewId, String traceType, String emoji, int defaultIconRes, Integer fallbackColor) {
            Integer typeBadgeRes = getTypeBadgeRes(traceType);
            if (typeBadgeRes != null) {
                views.setTextViewText(viewId, "");
                views.setInt(viewId, "setBackgroundResource", typeBadgeRes);
                views.setTextColor(viewId, 0);
                return;
            }
            views.setTextViewText(viewId, emoji);
            if (fallbackColor != null) {
                views.setTextColor(viewId, fallbackColor.intValue());
            }
            views.setInt(viewId, "setBackgroundResource", defaultIconRes);
        }

        /**
         * A blank type previews trace_type_bottle_feeding. The preview id normally has no stored
         * baby, so resolution takes the unconfigured route through the active baby.
         */
        public final RemoteViews createTypePreview(Context context, String traceType) {
            FeedingRecordWidgetProvider provider = new FeedingRecordWidgetProvider();
            String trimmed = StringsKt.trim(traceType).toString();
            // Negative id marks a preview that is never bound to a real widget.
            return FeedingRecordWidgetProvider.buildRemoteViewsOf(provider, context, -99001,
                    trimmed.length() == 0 ? "trace_type_bottle_feeding" : trimmed);
        }

        /**
         * Removes everything tied to one baby: the group setting, each widget_<id>_baby_id binding
         * whose trimmed value equals the id (together with that widget's last record and time
         * keys), and every latest_record_<baby>_ entry. The trailing underscore keeps baby "1"
         * from matching "latest_record_12_...". Unbound widgets then follow the active baby. When
         * nothing matched, neither apply nor a refresh happens.
         */
        public final void cleanupBabyWidgets(Context context, String babyId) {
            String normalizedBabyId = StringsKt.trim(babyId).toString();
            if (normalizedBabyId.length() == 0) {
                return;
            }
            SharedPreferences prefs = context.getSharedPreferences("feeding_widget_prefs", 0);
            SharedPreferences.Editor editor = prefs.edit();
            String key = "feeding_group_members_" + normalizedBabyId;
            boolean hadGroupSetting = prefs.contains(key);
            editor.remove(key);
            // Iterates a snapshot from getAll while removals go through the separate editor, so
            // the loop is not disturbed by its own edits.
            Map all = prefs.getAll();
            int removedBindings = 0;
            int removedLatestRecords = 0;
            for (Map.Entry entry : (Set<Map.Entry>) all.entrySet()) {
                String entryKey = (String) entry.getKey();
                Object value = entry.getValue();
                String rawValue = value instanceof String ? (String) value : null;
                String currentValue = rawValue != null ? StringsKt.trim(rawValue).toString() : null;
                if (StringsKt.endsWith(entryKey, "_baby_id", false) && Intrinsics.areEqual(currentValue, normalizedBabyId)) {
                    editor.remove(entryKey);
                    removedBindings++;
                    Integer widgetId = parseWidgetIdFromKey(entryKey);
                    if (widgetId != null) {
                        editor.remove(lastRecordKey(widgetId));
                        editor.remove(lastTimeKey(widgetId));
                    }
                    continue;
                }
                if (StringsKt.startsWith(entryKey, "latest_record_" + normalizedBabyId + "_", false)) {
                    editor.remove(entryKey);
                    removedLatestRecords++;
                }
            }
            if (removedBindings == 0 && removedLatestRecords == 0 && !hadGroupSetting) {
                return;
            }
            editor.apply();
            AppLogger.INSTANCE.info("FeedingRecordWidget", "[WidgetCleanup] babyId=" + normalizedBabyId + " removedBindings=" + removedBindings + " removedLatestRecords=" + removedLatestRecords + " removedGroupSettings=" + hadGroupSetting);
            notifyWidgetsDefault$default(this, context, null, 2, null);
        }

        /**
         * "widget_42_baby_id" gives 42. A key without the widget_ prefix, or with a non-numeric
         * middle, gives null, and then only the binding itself is removed.
         */
        public final Integer parseWidgetIdFromKey(String key) {
            if (StringsKt.startsWith(key, "widget_", false) && StringsKt.endsWith(key, "_baby_id", false)) {
                return StringsKt.toIntOrNull(StringsKt.removeSuffix(StringsKt.removePrefix(key, "widget_"), "_baby_id"));
            }
            return null;
        }

        /**
         * Returns the trimmed nickname, or null when the id is blank, the baby is unknown or the
         * nickname is missing, not a String or blank.
         */
        public final String getBabyNickname(Context context, String babyId) {
            if (babyId == null || StringsKt.isBlank(babyId)) {
                return null;
            }
            DatabaseHandler dbHandler = DatabaseHandler.getInstance(context);
            dbHandler.initDatabase();
            Map baby = dbHandler.getBabyById(babyId);
            if (baby == null) {
                return null;
            }
            Object obj = baby.get("nick_name");
            String rawNickName = obj instanceof String ? (String) obj : null;
            if (rawNickName == null) {
                return null;
            }
            String trimmed = StringsKt.trim(rawNickName).toString();
            return trimmed.length() > 0 ? trimmed : null;
        }

        /**
         * A blank or null id falls back to the unsuffixed legacy key.
         */
        public final String breastTimerKey(String babyId) {
            return babyId != null && !StringsKt.isBlank(babyId) ? "active_breast_timer_state_" + babyId : "active_breast_timer_state";
        }

        /**
         * The feeding group shares the food drawable and inventory shares the bottle drawable.
         * Custom and unknown types get the default.
         */
        public final int getButtonBackground(String traceType) {
            switch (traceType) {
                case "trace_type_feeding_group":
                    return R.drawable.widget_btn_bg_food;
                case "trace_type_bottle_feeding":
                    return R.drawable.widget_btn_bg_bottle_feeding;
                case "trace_type_medicine":
                    return R.drawable.widget_btn_bg_medicine;
                case "trace_type_temperature":
                    return R.drawable.widget_btn_bg_temperature;
                case "trace_type_jaundice":
                    return R.drawable.widget_btn_bg_jaundice;
                case "trace_type_sleep":
                    return R.drawable.widget_btn_bg_sleep;
                case "trace_type_tonic":
                    return R.drawable.widget_btn_bg_tonic;
                case "trace_type_food":
                    return R.drawable.widget_btn_bg_food;
                case "trace_type_note":
                    return R.drawable.widget_btn_bg_note;
                case "trace_type_suck":
                    return R.drawable.widget_btn_bg_suck;
                case "trace_type_breast_feeding":
                    return R.drawable.widget_btn_bg_breast_feeding;
                case "trace_type_breast_milk_inventory":
                    return R.drawable.widget_btn_bg_bottle_feeding;
                case "trace_type_diaper":
                    return R.drawable.widget_btn_bg_diaper;
                case "trace_type_growup":
                    return R.drawable.widget_btn_bg_growth;
                default:
                    break;
            }
            return R.drawable.widget_btn_bg_default;
        }

        /**
         * Same mapping as getButtonBackground, using badge drawables.
         */
        public final int getTraceTypeBackground(String traceType) {
            switch (traceType) {
                case "trace_type_feeding_group":
                    return R.drawable.widget_badge_bg_food;
                case "trace_type_bottle_feeding":
                    return R.drawable.widget_badge_bg_bottle_feeding;
                case "trace_type_medicine":
                    return R.drawable.widget_badge_bg_medicine;
                case "trace_type_temperature":
                    return R.drawable.widget_badge_bg_temperature;
                case "trace_type_jaundice":
                    return R.drawable.widget_badge_bg_jaundice;
                case "trace_type_sleep":
                    return R.drawable.widget_badge_bg_sleep;
                case "trace_type_tonic":
                    return R.drawable.widget_badge_bg_tonic;
                case "trace_type_food":
                    return R.drawable.widget_badge_bg_food;
                case "trace_type_note":
                    return R.drawable.widget_badge_bg_note;
                case "trace_type_suck":
                    return R.drawable.widget_badge_bg_suck;
                case "trace_type_breast_feeding":
                    return R.drawable.widget_badge_bg_breast_feeding;
                case "trace_type_breast_milk_inventory":
                    return R.drawable.widget_badge_bg_bottle_feeding;
                case "trace_type_diaper":
                    return R.drawable.widget_badge_bg_diaper;
                case "trace_type_growup":
                    return R.drawable.widget_badge_bg_growth;
                default:
                    break;
            }
            return R.drawable.widget_badge_bg_default;
        }

        /**
         * Parses the saved comma list, trims each part, drops empty ones and keeps only the known
         * feeding types in fixed order. "trace_type_food, bogus" gives [trace_type_food]. No
         * setting, or only unknown names, gives all three types.
         */
        public final List getTraceTypesForBaby(Context context, String babyId) {
            SharedPreferences prefs = context.getSharedPreferences("feeding_widget_prefs", 0);
            String key = "feeding_group_members_" + babyId;
            Set members = null;
            String raw = prefs.getString(key, null);
            if (raw != null) {
                List parts = StringsKt.split(raw, new char[]{','}, false, 0);
                ArrayList trimmedParts = new ArrayList(CollectionsKt.collectionSizeOrDefault(parts, 10));
                for (String part : (Iterable<String>) parts) {
                    trimmedParts.add(StringsKt.trim(part).toString());
                }
                ArrayList nonEmptyParts = new ArrayList();
                Iterator iterator = trimmedParts.iterator();
                while (iterator.hasNext()) {
                    Object part = iterator.next();
                    if (((String) part).length() > 0) {
                        nonEmptyParts.add(part);
                    }
                }
                members = CollectionsKt.toSet(nonEmptyParts);
            }
            if (members == null) {
                members = SetsKt.emptySet();
            }
            Iterable feedingTypes = FeedingRecordWidgetProvider.getFeedingTraceTypes();
            List filtered = new ArrayList();
            for (Object type : feedingTypes) {
                if (members.contains((String) type)) {
                    filtered.add(type);
                }
            }
            return filtered.isEmpty() ? FeedingRecordWidgetProvider.getFeedingTraceTypes() : filtered;
        }

        /**
         * Shared by the cache readers, the writers and the prefix match in cleanupBabyWidgets,
         * which relies on the underscore after the baby id.
         */
        public final String latestRecordKey(String babyId, String traceType) {
            return "latest_record_" + babyId + "_" + traceType;
        }

        /**
         * Same scheme as breastTimerKey, for the sleep timer.
         */
        public final String sleepTimerKey(String babyId) {
            return babyId != null && !StringsKt.isBlank(babyId) ? "active_sleep_timer_state_" + babyId : "active_sleep_timer_state";
        }

        public final Integer getTypeBadgeRes(String traceType) {
            return Intrinsics.areEqual(traceType, "trace_type_diaper") ? Integer.valueOf(R.drawable.widget_badge_diaper)
                    : Intrinsics.areEqual(traceType, "trace_type_suck") ? Integer.valueOf(R.drawable.widget_badge_suck) : null;
        }

        /**
         * Built-in display table. Each entry's colour is a hex string that Color.parseColor
         * accepts.
         */
        public final TraceTypeInfo buildTraceTypeInfo(Context context, String traceType) {
            switch (traceType) {
                case "trace_type_feeding_group":
                    return new TraceTypeInfo("\ud83e\udd63", context.getString(R.string.widget_feeding_group_title), "#FF9800");
                case "trace_type_bottle_feeding":
                    return new TraceTypeInfo("\ud83c\udf7c", context.getString(R.string.widget_feeding_bottle), "#42A5F5");
                case "trace_type_medicine":
                    return new TraceTypeInfo("\ud83d\udc8a", context.getString(R.string.widget_feeding_medicine), "#26A69A");
                case "trace_type_temperature":
                    return new TraceTypeInfo("\ud83c\udf21\ufe0f", context.getString(R.string.widget_feeding_temperature), "#EF5350");
                case "trace_type_jaundice":
                    return new TraceTypeInfo("\u2600\ufe0f", context.getString(R.string.widget_feeding_jaundice), "#FFCA28");
                case "trace_type_sleep":
                    return new TraceTypeInfo("\ud83d\udca4", context.getString(R.string.widget_feeding_sleep), "#5C6BC0");
                case "trace_type_tonic":
                    return new TraceTypeInfo("\ud83e\uddc3", context.getString(R.string.widget_feeding_tonic), "#26C6DA");
                case "trace_type_food":
                    return new TraceTypeInfo("\ud83c\udf7d\ufe0f", context.getString(R.string.widget_feeding_food), "#FF7043");
                case "trace_type_note":
                    return new TraceTypeInfo("\ud83d\udcdd", context.getString(R.string.widget_feeding_note), "#BDBDBD");
                case "trace_type_suck":
                    return new TraceTypeInfo("\ud83e\uddf4", context.getString(R.string.widget_feeding_suck), "#AB47BC");
                case "trace_type_breast_feeding":
                    return new TraceTypeInfo("\ud83e\udd31", context.getString(R.string.widget_feeding_breast), "#EC407A");
                case "trace_type_breast_milk_inventory":
                    return new TraceTypeInfo("\ud83e\uddca", context.getString(R.string.widget_feeding_breast_milk_inventory), "#42A5F5");
                case "trace_type_diaper":
                    return new TraceTypeInfo("\ud83e\ude72", context.getString(R.string.widget_feeding_diaper), "#FFA726");
                case "trace_type_growup":
                    return new TraceTypeInfo("\ud83d\udccf", context.getString(R.string.widget_feeding_growup), "#66BB6A");
                default:
                    break;
            }
            // Fallback for any type not listed, including custom types without a matching database
            // row.
            return new TraceTypeInfo("\ud83d\ude04", context.getString(R.string.widget_feeding_default), "#42A5F5");
        }

        /**
         * Trimmed, with blank treated as not configured.
         */
        public final String getConfiguredBabyId(Context context, int widgetId) {
            SharedPreferences prefs = context.getSharedPreferences("feeding_widget_prefs", 0);
            String result = prefs.getString(babyIdKey(widgetId), null);
            if (result == null) {
                return null;
            }
            String trimmed = StringsKt.trim(result).toString();
            return trimmed.length() > 0 ? trimmed : null;
        }

        public final String babyIdKey(int widgetId) {
            return "widget_" + widgetId + "_baby_id";
        }

        /**
         * Parses the stored size key for the widget; the raw value may be null when the widget has
         * never been configured.
         */
        public final ContentSize getContentSizeLevel(Context context, int widgetId) {
            SharedPreferences prefs = context.getSharedPreferences("feeding_widget_prefs", 0);
            return ContentSize.Companion.fromKey(prefs.getString(contentSizeKey(widgetId), null));
        }

        public final String contentSizeKey(int widgetId) {
            return "widget_" + widgetId + "_content_size_level";
        }
    }

    /**
     * Value holder for an inventory source record. findLatestInventory never passes null for any
     * field, which hashCode relies on.
     */
    public static final class LatestStoredInventoryRecord {
        public final String recordId;
        public final String createdAt;
        public final JSONObject recordData;
        public final String note;

        public LatestStoredInventoryRecord(String recordId, String createdAt, JSONObject recordData, String note) {
            this.recordId = recordId;
            this.createdAt = createdAt;
            this.recordData = recordData;
            this.note = note;
        }

        public final String getCreatedAt() {
            return this.createdAt;
        }

        public final String getNote() {
            return this.note;
        }

        public final JSONObject getRecordData() {
            return this.recordData;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof LatestStoredInventoryRecord)) {
                return false;
            }
            LatestStoredInventoryRecord record = (LatestStoredInventoryRecord) other;
            return Intrinsics.areEqual(this.recordId, record.recordId) && Intrinsics.areEqual(this.createdAt, record.createdAt) && Intrinsics.areEqual(this.recordData, record.recordData) && Intrinsics.areEqual(this.note, record.note);
        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier combination. JSONObject does not override equals or hashCode,
            // so recordData compares by identity.
            return (((((this.recordId.hashCode() * 31) + this.createdAt.hashCode()) * 31) + this.recordData.hashCode()) * 31) + this.note.hashCode();
        }

        @Override
        public String toString() {
            return "LatestStoredInventoryRecord(recordId=" + this.recordId + ", createdAt=" + this.createdAt + ", recordData=" + this.recordData + ", note=" + this.note + ")";
        }
    }

    /**
     * Display data for a trace type. color is a hex string that may be malformed for custom types,
     * so callers parse it inside try/catch.
     */
    public static final class TraceTypeInfo {
        public final String emoji;
        public final String name;
        public final String color;

        public TraceTypeInfo(String emoji, String name, String color) {
            this.emoji = emoji;
            this.name = name;
            this.color = color;
        }

        public final String getColor() {
            return this.color;
        }

        public final String getEmoji() {
            return this.emoji;
        }

        public final String getName() {
            return this.name;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof TraceTypeInfo)) {
                return false;
            }
            TraceTypeInfo traceTypeInfo = (TraceTypeInfo) other;
            return Intrinsics.areEqual(this.emoji, traceTypeInfo.emoji) && Intrinsics.areEqual(this.name, traceTypeInfo.name) && Intrinsics.areEqual(this.color, traceTypeInfo.color);
        }

        @Override
        public int hashCode() {
            return (((this.emoji.hashCode() * 31) + this.name.hashCode()) * 31) + this.color.hashCode();
        }

        @Override
        public String toString() {
            return "TraceTypeInfo(emoji=" + this.emoji + ", name=" + this.name + ", color=" + this.color + ")";
        }
    }
}

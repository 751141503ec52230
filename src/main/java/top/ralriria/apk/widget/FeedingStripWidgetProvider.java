/*
 * Renders a seven-slot strip per widget id from prefs in feeding_widget_prefs. saveConfig writes
 * the baby, the comma-joined top and bottom type lists and the content size; buildRemoteViews
 * reads them back, pads the lists to three and four slots, and fills each slot from
 * FeedingRecordWidgetProvider's type table, latest record and timer state. Slot taps and the trial
 * button carry the widget id, type and baby, so the receiving provider can act without further
 * lookups. Every refresh rebuilds the whole view from prefs, so the views hold no state of their
 * own.
 */
package top.ralriria.apk.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import logging.AppLogger;

import org.json.JSONObject;

import top.ralriria.apk.MainActivity;
import top.ralriria.apk.R;

/**
 * The feeding strip: one baby's latest record of three top and four bottom trace types. A slot tap
 * is the feeding-record widget's action for that type, broadcast to FeedingRecordWidgetProvider with
 * the STRIP premium feature; without premium or trial the strip shows its locked overlay.
 */
public final class FeedingStripWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "FeedingStripWidget";
    /**
     * The same file holds the baby under FeedingRecordWidgetProvider's key.
     */
    private static final String PREFS = "feeding_widget_prefs";
    private static final String ACTION_START_TRIAL = "top.ralriria.apk.widget.WIDGET_PREMIUM_START_TRIAL";

    public static final Companion companion = new Companion();

    /**
     * Seven slots: indices 0 to 2 form the top row and 3 to 6 the bottom row. The four id arrays
     * are indexed in parallel and must keep the same length and order.
     */
    private static final int[] SLOT_IDS = {R.id.strip_slot_0, R.id.strip_slot_1, R.id.strip_slot_2,
            R.id.strip_slot_3, R.id.strip_slot_4, R.id.strip_slot_5, R.id.strip_slot_6};
    private static final int[] SLOT_ICON_IDS = {R.id.strip_slot_0_icon, R.id.strip_slot_1_icon, R.id.strip_slot_2_icon,
            R.id.strip_slot_3_icon, R.id.strip_slot_4_icon, R.id.strip_slot_5_icon, R.id.strip_slot_6_icon};
    private static final int[] SLOT_NAME_IDS = {R.id.strip_slot_0_name, R.id.strip_slot_1_name, R.id.strip_slot_2_name,
            R.id.strip_slot_3_name, R.id.strip_slot_4_name, R.id.strip_slot_5_name, R.id.strip_slot_6_name};
    private static final int[] SLOT_TIME_IDS = {R.id.strip_slot_0_time, R.id.strip_slot_1_time, R.id.strip_slot_2_time,
            R.id.strip_slot_3_time, R.id.strip_slot_4_time, R.id.strip_slot_5_time, R.id.strip_slot_6_time};

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // refreshWidget catches its own failures, so one broken widget does not stop the rest.
        for (int widgetId : appWidgetIds) {
            companion.refreshWidget(context, appWidgetManager, widgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // One editor serves all deleted ids and is committed once by apply at the end.
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, 0).edit();
        for (int widgetId : appWidgetIds) {
            editor.remove(companion.topTypesKey(widgetId));
            editor.remove(companion.bottomTypesKey(widgetId));
            editor.remove(companion.contentSizeKey(widgetId));
            // This baby key uses the feeding widget's naming but was written for this strip id, so
            // it is removed here too.
            editor.remove(FeedingRecordWidgetProvider.companion.babyIdKey(widgetId));
        }
        editor.apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class still dispatches update and delete broadcasts; only the trial action is
        // handled below.
        super.onReceive(context, intent);
        int widgetId = intent.getIntExtra("appWidgetId", -1);
        // -1 is the default when the extra is missing, so an intent without a positive widget id
        // is ignored.
        if (ACTION_START_TRIAL.equals(intent.getAction()) && widgetId > 0) {
            // Starts the trial for the baby named in the tap; whether it started only goes to the
            // log line.
            boolean started = WidgetPremiumAccess.startTrialIfNeeded$default(WidgetPremiumAccess.INSTANCE, context,
                    PremiumFeature.STRIP, intent.getStringExtra("widget_premium_baby_id"), 0L, 8, null);
            AppLogger.INSTANCE.info(TAG, "start trial widgetId=" + widgetId + " started=" + started);
            // Every strip widget is redrawn, not only this one, so each strip's lock state
            // reflects the new trial.
            companion.refreshAllWidgets(context);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Keys are per widget id, e.g. widget 42 stores strip_42_top_types.
         */
        public final String topTypesKey(int widgetId) {
            return "strip_" + widgetId + "_top_types";
        }

        public final String bottomTypesKey(int widgetId) {
            return "strip_" + widgetId + "_bottom_types";
        }

        public final String contentSizeKey(int widgetId) {
            return "strip_" + widgetId + "_content_size_level";
        }

        /**
         * The baby goes under the feeding widget's own key, so the timer controllers and quick insert
         * resolve the strip's baby as they do a feeding widget's.
         */
        public final void saveConfig(Context context, int widgetId, String babyId, List<String> topTypes,
                List<String> bottomTypes, ContentSize contentSize) {
            // Types are comma-joined, so [a, b] is stored as a,b. apply writes asynchronously, and
            // nothing here refreshes the widget, so the caller must trigger a redraw to show the
            // new configuration.
            context.getSharedPreferences(PREFS, 0).edit()
                    .putString(FeedingRecordWidgetProvider.companion.babyIdKey(widgetId), babyId)
                    .putString(topTypesKey(widgetId), TextUtils.join(",", topTypes))
                    .putString(bottomTypesKey(widgetId), TextUtils.join(",", bottomTypes))
                    .putString(contentSizeKey(widgetId), contentSize.getKey())
                    .apply();
            AppLogger.INSTANCE.info(TAG, "[WidgetConfig] widgetId=" + widgetId + " babyId=" + babyId
                    + " top=" + topTypes + " bottom=" + bottomTypes + " size=" + contentSize.getKey());
        }

        public final String getBabyId(Context context, int widgetId) {
            // Delegates to the feeding widget's reader of the key that saveConfig wrote.
            return FeedingRecordWidgetProvider.companion.getConfiguredBabyId(context, widgetId);
        }

        public final List<String> loadTopTypes(Context context, int widgetId) {
            return loadTypes(context, topTypesKey(widgetId));
        }

        public final List<String> loadBottomTypes(Context context, int widgetId) {
            return loadTypes(context, bottomTypesKey(widgetId));
        }

        private List<String> loadTypes(Context context, String key) {
            List<String> types = new ArrayList<>();
            // A missing pref gives an empty list, which leaves every slot of that row hidden.
            String raw = context.getSharedPreferences(PREFS, 0).getString(key, null);
            if (raw != null) {
                // Parts are trimmed and blank ones skipped, so "a, ,b " reads as [a, b].
                for (String part : raw.split(",")) {
                    if (!part.trim().isEmpty()) {
                        types.add(part.trim());
                    }
                }
            }
            return types;
        }

        public final ContentSize loadContentSizeLevel(Context context, int widgetId) {
            // A missing or unknown stored key reads as STANDARD.
            return ContentSize.Companion.fromKey(context.getSharedPreferences(PREFS, 0).getString(contentSizeKey(widgetId), null));
        }

        public final void refreshAllWidgets(Context context) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            for (int widgetId : manager.getAppWidgetIds(new ComponentName(context, FeedingStripWidgetProvider.class))) {
                refreshWidget(context, manager, widgetId);
            }
        }

        public final void refreshWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
            try {
                // Catches every exception so callers looping over widget ids keep going; the
                // failure is only logged.
                appWidgetManager.updateAppWidget(widgetId, buildRemoteViews(context, widgetId));
            } catch (Exception e) {
                AppLogger.INSTANCE.error(TAG, "Error updating widget " + widgetId + ": " + e.getMessage(), e);
            }
        }

        /**
         * The strip with the configure screen's default slots, for the widget gallery; its id is a
         * preview id, so FeedingRecordWidgetProvider drops its taps.
         */
        public final RemoteViews createPreviewViews(Context context) {
            // Built from fixed lists instead of prefs, three top and four bottom, so every slot is
            // filled.
            return buildRemoteViews(context, -99002,
                    Arrays.asList("trace_type_breast_feeding", "trace_type_bottle_feeding", "trace_type_sleep"),
                    Arrays.asList("trace_type_breast_feeding", "trace_type_bottle_feeding", "trace_type_diaper", "trace_type_sleep"));
        }

        public final RemoteViews buildRemoteViews(Context context, int widgetId) {
            return buildRemoteViews(context, widgetId, loadTopTypes(context, widgetId), loadBottomTypes(context, widgetId));
        }

        private RemoteViews buildRemoteViews(Context context, int widgetId, List<String> topTypes, List<String> bottomTypes) {
            FeedingRecordWidgetProvider.Companion feeding = FeedingRecordWidgetProvider.companion;
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_feeding_strip);
            // The theme picks both the background drawable and the text color below.
            boolean dark = feeding.isDarkTheme(context);
            views.setInt(R.id.strip_root, "setBackgroundResource", dark ? R.drawable.widget_background_dark : R.drawable.widget_background);
            // When this resolves to null, every slot is hidden and the empty message shows
            // instead.
            String babyId = feeding.resolveEffectiveBabyId(context, widgetId);
            // Padding makes the list exactly seven long to match SLOT_IDS: extra saved types are
            // dropped and missing ones become null, e.g. top [a, b] becomes [a, b, null].
            List<String> types = new ArrayList<>(padded(topTypes, 3));
            types.addAll(padded(bottomTypes, 4));
            // Example: COMPACT at 0.92 makes name text 10.12 sp and time text 11.96 sp.
            float scale = loadContentSizeLevel(context, widgetId).getScaleFactor();
            int textColor = Color.parseColor(dark ? "#E0E0E0" : "#333333");
            for (int slot = 0; slot < SLOT_IDS.length; slot++) {
                String type = types.get(slot);
                if (type == null || babyId == null) {
                    views.setViewVisibility(SLOT_IDS[slot], View.GONE);
                    continue;
                }
                views.setViewVisibility(SLOT_IDS[slot], View.VISIBLE);
                bindSlot(context, views, widgetId, slot, type, babyId);
                views.setTextColor(SLOT_NAME_IDS[slot], textColor);
                views.setTextColor(SLOT_TIME_IDS[slot], textColor);
                views.setTextViewTextSize(SLOT_NAME_IDS[slot], TypedValue.COMPLEX_UNIT_SP, 11 * scale);
                views.setTextViewTextSize(SLOT_TIME_IDS[slot], TypedValue.COMPLEX_UNIT_SP, 13 * scale);
            }
            // Shown only when there is no baby; a missing type alone hides its slot without any
            // message.
            views.setViewVisibility(R.id.strip_empty_message, babyId == null ? View.VISIBLE : View.GONE);
            // Bound after the slots on every build, so the overlay's visibility and buttons always
            // match the current access.
            bindPremiumOverlay(context, views, widgetId, babyId);
            return views;
        }

        /**
         * Always returns exactly count entries: the first count types, with null in the remaining
         * places.
         */
        private List<String> padded(List<String> types, int count) {
            List<String> result = new ArrayList<>();
            for (int index = 0; index < count; index++) {
                result.add(index < types.size() ? types.get(index) : null);
            }
            return result;
        }

        /**
         * Icon and name from the feeding widget's type table; the time is the latest record's clock
         * time, or the running text while a timer of that type runs.
         */
        private void bindSlot(Context context, RemoteViews views, int widgetId, int slot, String type, String babyId) {
            FeedingRecordWidgetProvider.Companion feeding = FeedingRecordWidgetProvider.companion;
            // Uses the same table as the feeding widget, so names, emoji and colors match it.
            FeedingRecordWidgetProvider.TraceTypeInfo info = feeding.getTraceTypeInfo(context, type, babyId);
            int color;
            try {
                // A color string that does not parse falls back to #333333 instead of failing the
                // whole build.
                color = Color.parseColor(info.getColor());
            } catch (Exception e) {
                color = Color.parseColor("#333333");
            }
            feeding.setTypeIcon(views, SLOT_ICON_IDS[slot], type, info.getEmoji(), feeding.getTraceTypeBackground(type), color);
            views.setTextViewText(SLOT_NAME_IDS[slot], info.getName());
            // Checked first because a running timer replaces the time text and switches the tap to
            // a stop action.
            boolean timerActive = isTimerActive(context, widgetId, type, babyId);
            // The default text when no record exists or its time cannot be read.
            String timeText = context.getString(R.string.widget_no_interval_time);
            if (timerActive) {
                timeText = context.getString(R.string.feeding_strip_timer_running);
            } else {
                // null means there is no latest record for this type and baby, which leaves the
                // default text.
                String latestJson = feeding.buildLatestRecordJson(context, type, babyId);
                if (latestJson != null) {
                    try {
                        JSONObject latest = new JSONObject(latestJson);
                        FeedingWidgetHelpers.Companion helpers = FeedingWidgetHelpers.companion;
                        String recordTime = helpers.resolveRecordTime(context, type, latest.optString("createTime", ""),
                                latest.optJSONObject("recordData"), babyId);
                        // An empty result keeps the default text; only a non-empty time is
                        // formatted as clock time.
                        if (recordTime.length() > 0) {
                            timeText = helpers.formatClockTime(recordTime);
                        }
                    } catch (Exception e) {
                        // A malformed record is logged and the slot keeps its default text, so one
                        // bad record does not break the widget.
                        AppLogger.INSTANCE.warn(TAG, "slot record unreadable type=" + type, e);
                    }
                }
            }
            views.setTextViewText(SLOT_TIME_IDS[slot], timeText);
            // The timer state is passed along, so the tap's action matches what the slot shows.
            views.setOnClickPendingIntent(SLOT_IDS[slot], slotIntent(context, widgetId, slot, type, babyId, timerActive));
        }

        private boolean isTimerActive(Context context, int widgetId, String type, String babyId) {
            FeedingRecordWidgetProvider.Companion feeding = FeedingRecordWidgetProvider.companion;
            // Sleep and breast timers are looked up by widget id, other timer types by type and
            // baby.
            if ("trace_type_sleep".equals(type)) {
                return SleepWidgetController.companion.parseTimerState(feeding.getSleepTimerState(context, widgetId)) != null;
            }
            if ("trace_type_breast_feeding".equals(type)) {
                return BreastWidgetController.companion.parseTimerData(feeding.getBreastTimerState(context, widgetId)) != null;
            }
            // Only types the feeding widget marks as timer records can have a running custom
            // timer.
            return feeding.isTimerRecord(context, type, babyId)
                    && CustomTimerController.INSTANCE.loadTimerState(context, type, babyId) != null;
        }

        /**
         * The feeding widget's action for the type: the group opens the app; sleep, breast and custom
         * timers start when idle and finish while active; every other type is a quick insert.
         */
        private PendingIntent slotIntent(Context context, int widgetId, int slot, String type, String babyId, boolean timerActive) {
            String feature = PremiumFeature.STRIP.getKey();
            // Codes above a million stay clear of the feeding widget's own (widgetId * 10 + offset).
            int requestCode = 1000000 + widgetId * 10 + slot;
            // The group type opens the app instead of broadcasting, with the type and baby in
            // extras for the Dart side.
            if ("trace_type_feeding_group".equals(type)) {
                Intent open = new Intent(context, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward rather than
                // stacking a new one.
                open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                open.putExtra("action", "add_record_from_strip_widget");
                open.putExtra("widget_id", widgetId);
                open.putExtra("trace_type", type);
                open.putExtra("widget_premium_feature", feature);
                open.putExtra("baby_id", babyId);
                open.putExtra("widget_premium_baby_id", babyId);
                return PendingIntent.getActivity(context, requestCode, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            String action;
            if ("trace_type_sleep".equals(type)) {
                action = timerActive ? "top.ralriria.apk.widget.SLEEP_STOP" : "top.ralriria.apk.widget.SLEEP_START";
            } else if ("trace_type_breast_feeding".equals(type)) {
                // Starting from idle always begins the left side.
                action = timerActive ? "top.ralriria.apk.widget.BREAST_STOP" : "top.ralriria.apk.widget.BREAST_START_LEFT";
            } else if (FeedingRecordWidgetProvider.companion.isTimerRecord(context, type, babyId)) {
                action = timerActive ? "top.ralriria.apk.widget.CUSTOM_TIMER_STOP" : "top.ralriria.apk.widget.CUSTOM_TIMER_START";
            } else {
                action = "top.ralriria.apk.widget.QUICK_INSERT";
            }
            // An explicit target, so only FeedingRecordWidgetProvider receives these actions.
            Intent intent = new Intent(context, FeedingRecordWidgetProvider.class);
            intent.setAction(action);
            intent.putExtra("appWidgetId", widgetId);
            intent.putExtra("trace_type", type);
            intent.putExtra("baby_id", babyId);
            // Tags the tap with the STRIP feature for the receiver's premium check.
            intent.putExtra("widget_premium_feature", feature);
            intent.putExtra("widget_premium_baby_id", babyId);
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with the same request
            // code, so a changed type or baby in the slot takes effect; FLAG_IMMUTABLE stops the
            // sender from filling in extras.
            return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        /**
         * Locked (no premium, no trial running) shows the overlay: the trial button while the trial is
         * still available, and the unlock button that opens the app's premium page.
         */
        private void bindPremiumOverlay(Context context, RemoteViews views, int widgetId, String babyId) {
            // A preview (id 0 or below) is never locked.
            boolean accessible = widgetId <= 0 || WidgetPremiumAccess.canAccess$default(WidgetPremiumAccess.INSTANCE, context,
                    PremiumFeature.STRIP, babyId, 0L, 8, null);
            // Hidden whenever access is granted, so a widget that gains premium drops the overlay
            // on its next refresh.
            views.setViewVisibility(R.id.premium_overlay, accessible ? View.GONE : View.VISIBLE);
            if (accessible) {
                return;
            }
            // Asked only when the strip is locked; the trial button shows only in the
            // TrialAvailable state.
            boolean trialAvailable = WidgetPremiumAccess.resolveAccessState$default(WidgetPremiumAccess.INSTANCE, context,
                    PremiumFeature.STRIP, babyId, 0L, 8, null) instanceof PremiumAccessState.TrialAvailable;
            views.setViewVisibility(R.id.premium_trial_button, trialAvailable ? View.VISIBLE : View.GONE);
            if (trialAvailable) {
                // Broadcast back to this provider, where onReceive starts the trial and redraws
                // every strip.
                Intent trial = new Intent(context, FeedingStripWidgetProvider.class);
                trial.setAction(ACTION_START_TRIAL);
                trial.putExtra("appWidgetId", widgetId);
                trial.putExtra("widget_premium_feature", PremiumFeature.STRIP.getKey());
                // The baby extra is added only when the baby is known; otherwise onReceive passes
                // null for it.
                if (babyId != null) {
                    trial.putExtra("widget_premium_baby_id", babyId);
                }
                // The request code is 2000000 plus the widget id, e.g. 2000042, which keeps clear
                // of the slot codes. The unlock button reuses the number, but as an activity
                // intent it does not replace this broadcast.
                views.setOnClickPendingIntent(R.id.premium_trial_button,
                        PendingIntent.getBroadcast(context, 2000000 + widgetId, trial, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            // The unlock button is wired whenever the strip is locked, even when a trial is also
            // available.
            Intent open = new Intent(context, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            open.putExtra("action", "open_premium_from_widget");
            open.putExtra("widget_premium_feature", PremiumFeature.STRIP.getKey());
            if (babyId != null) {
                open.putExtra("baby_id", babyId);
                open.putExtra("widget_premium_baby_id", babyId);
            }
            views.setOnClickPendingIntent(R.id.premium_unlock_button,
                    PendingIntent.getActivity(context, 2000000 + widgetId, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }
}

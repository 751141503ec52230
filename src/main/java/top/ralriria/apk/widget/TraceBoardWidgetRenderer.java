/*
 * Builds the RemoteViews for the two trace-board widget sizes and handles the broadcasts their
 * controls send back. A render reads the widget's baby id, slot types and content size from
 * feeding_widget_prefs, loads one latest-record JSON per distinct type, and parses the shared
 * breast and sleep timers once. It then adds one row per non-blank slot; bindRow sends each row to
 * a binder that wires PendingIntents keyed by requestCode. handleWidgetIntent checks access for
 * listed actions, applies the draft, save or timer change, and broadcasts an update so every board
 * rebuilds from stored state.
 */
package top.ralriria.apk.widget;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.MapsKt;
import kotlin.math.MathKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import kotlin.Triple;
import kotlin.TuplesKt;
import kotlin.Unit;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import app.database.DatabaseHandler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import logging.AppLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import top.ralriria.apk.R;

import top.ralriria.apk.MainActivity;

import trace.BabyInfoFormatter;
import app.trace.DraftState;
import app.trace.DateFormatter;
import app.trace.JaundiceSites;
import app.trace.TemperatureColorResolver;
import app.trace.TimerState;
import app.trace.TraceBoardCustomLabelMeta;
import app.trace.TraceBoardHelper;
import app.trace.TraceBoardLatestPayload;
import app.trace.TraceBoardLayoutSpec;
import app.trace.TraceBoardMetaDisplay;
import trace.TraceBoardRowType;
import app.trace.TraceBoardSlotBinding;
import app.trace.TraceBoardTraceTypeOption;
import app.trace.TraceColorResolver;
import app.trace.WidgetDiagnostics;
import app.trace.WidgetSize;
import trace.WidgetStyleHelper;
import app.trace.WidgetTimerSyncScheduler;
import app.trace.WidgetUploadScheduler;

public final class TraceBoardWidgetRenderer {
    /**
     * Shared instance. The static helpers and the lazy spacing initializers go through it, and
     * those initializers only run on a later first read, after this field is set.
     */
    public static final TraceBoardWidgetRenderer INSTANCE = new TraceBoardWidgetRenderer();
    /**
     * Each pixel spacing is computed once, on first read, from the system display density.
     * setSlotStyle then reuses it for every row and widget, so a density change after first use is
     * not picked up.
     */
    public static final Lazy spacing6Px$delegate = LazyKt.lazy(() -> initSpacing6Px());
    public static final Lazy spacing3Px$delegate = LazyKt.lazy(() -> initSpacing3Px());
    public static final Lazy spacing2Px$delegate = LazyKt.lazy(() -> initSpacing2Px());
    public static final Lazy spacing2PxAlt$delegate = LazyKt.lazy(() -> initSpacing2PxAlt());
    public static final Lazy spacing8Px$delegate = LazyKt.lazy(() -> initSpacing8Px());
    public static final Lazy spacing4Px$delegate = LazyKt.lazy(() -> initSpacing4Px());
    /**
     * Used as the chip text color by bindStatusChip; -1 as an ARGB int is 0xFFFFFFFF, opaque
     * white.
     */
    public static final int NO_COLOR;

    static {
        NO_COLOR = -1;
    }

    /**
     * Adapter run inside diagnostics.runWithRow for one slot. It resolves the type option, picks
     * that type's record JSON from the board-wide map, and marks the row as last when its position
     * equals the last index of the bindings list, which hides the divider. Returns Unit so it can
     * serve as the body of the row lambda.
     */
    public static final Unit bindSlotRow(Context context, RemoteViews views, int widgetId, Class providerClass,
            TraceBoardSlotBinding binding, String babyId, Map typeOptions, Map recordJsons,
            BreastWidgetController.BreastTimerData breastTimer, SleepWidgetController.SleepTimerData sleepTimer,
            boolean missingBaby, boolean dark, int position, List bindings) {
        TraceBoardWidgetRenderer renderer = INSTANCE;
        renderer.bindRow(context, views, widgetId, providerClass, binding.getIndex(), binding.getTraceType(), babyId,
                renderer.resolveTypeOption(context, binding.getTraceType(), typeOptions),
                (String) recordJsons.get(binding.getTraceType()), breastTimer, sleepTimer, missingBaby, dark,
                position == CollectionsKt.getLastIndex(bindings));
        return Unit.INSTANCE;
    }

    /**
     * Default-argument bridge for saveCustomTimerState: bit 0x10 in mask replaces syncNow with
     * false, and marker is ignored. Every call to this bridge in the class passes 16, so those
     * timer changes are enqueued without the immediate-sync flag. The direct call in
     * stopCustomTimer passes its own flag.
     */
    public static void saveCustomTimerStateDefault(TraceBoardWidgetRenderer renderer, Context context, String traceType,
            String babyId, TimerState state, boolean syncNow, int mask, Object marker) {
        renderer.saveCustomTimerState(context, traceType, babyId, state, (mask & 0x10) != 0 ? false : syncNow);
    }

    /**
     * Default-argument bridge for setSlotStyle. Mask bit 0x80 forces showText true, 0x100 forces
     * showIcon true, 0x200 forces iconAtEnd false, 0x400 drops iconTint and 0x800 drops textColor.
     * Callers here use 384 (0x80|0x100) for chevron chips, where text and icon show and tint and
     * text color stay as passed. They use 2944 (0x80|0x100|0x200|0x800) for icon buttons: icon at
     * the start, tint kept, no text color.
     */
    public static void setSlotStyleDefault(TraceBoardWidgetRenderer renderer, RemoteViews views, int buttonId,
            int iconId, int textId, int backgroundRes, int iconRes, String text, boolean showText, boolean showIcon,
            boolean iconAtEnd, Integer iconTint, Integer textColor, int mask, Object marker) {
        renderer.setSlotStyle(views, buttonId, iconId, textId, backgroundRes, iconRes, text,
                (mask & 0x80) != 0 ? true : showText, (mask & 0x100) != 0 ? true : showIcon,
                (mask & 0x200) != 0 ? false : iconAtEnd, (mask & 0x400) != 0 ? null : iconTint,
                (mask & 0x800) != 0 ? null : textColor);
    }

    /**
     * Each initializer multiplies the density by a dp count and truncates toward zero. With
     * density 2.75, 2 dp gives 5.5 and is stored as 5, and 3 dp gives 8.25, stored as 8.
     * spacing2PxAlt and spacing2Px compute the same value.
     */
    public static final int initSpacing2PxAlt() {
        return (int) (INSTANCE.screenDensity() * 2.0F);
    }

    public static final int initSpacing2Px() {
        return (int) (INSTANCE.screenDensity() * 2.0F);
    }

    public static final int initSpacing3Px() {
        return (int) (INSTANCE.screenDensity() * 3.0F);
    }

    public static final int initSpacing6Px() {
        return (int) (INSTANCE.screenDensity() * 6.0F);
    }

    public static final int initSpacing4Px() {
        return (int) (INSTANCE.screenDensity() * 4.0F);
    }

    public static final int initSpacing8Px() {
        return (int) (INSTANCE.screenDensity() * 8.0F);
    }

    /**
     * Bit 8 in mask swaps iconRes for ic_add. bindRow is the only caller and passes 8 with iconRes
     * 0, so each row's action button shows ic_add drawn over a circle in the row's accent color.
     */
    public static void setCycleIconDefault(TraceBoardWidgetRenderer renderer, Context context, RemoteViews views,
            int color, int iconRes, int mask, Object marker) {
        renderer.setCycleIcon(context, views, color, (mask & 8) != 0 ? R.drawable.ic_add : iconRes);
    }

    /**
     * Times one build-and-push with elapsedRealtime, which wall-clock changes do not affect, and
     * records render_start, then render_submitted or render_failed, in WidgetDiagnostics. The
     * submitted entry only records that updateAppWidget returned, which is why it logs
     * displayConfirmed=false.
     */
    public static final Unit pushWidgetUpdate(Context context, WidgetSize size, int widgetId, Class providerClass,
            TraceBoardLayoutSpec layoutSpec, AppWidgetManager manager) {
        long startRealtime = SystemClock.elapsedRealtime();
        WidgetDiagnostics diagnostics = WidgetDiagnostics.INSTANCE;
        diagnostics.logEnvironment(context);
        diagnostics.log("render_start", "size=" + size.getKey() + " " + diagnostics.powerState(context));
        try {
            manager.updateAppWidget(widgetId,
                    INSTANCE.buildRootViews(context, widgetId, size, providerClass, layoutSpec, null));
            diagnostics.log("render_submitted",
                    "costMs=" + (SystemClock.elapsedRealtime() - startRealtime) + " displayConfirmed=false");
        } catch (Exception e) {
            WidgetDiagnostics.INSTANCE.log("render_failed", "error=" + e.getClass().getSimpleName());
            AppLogger.INSTANCE.error("TraceBoardWidget",
                    "update widget failed size=" + size.getKey() + " id=" + widgetId, e);
        }
        return Unit.INSTANCE;
    }

    /**
     * Shows the premium overlay over the board when access is not unlocked and wires its buttons;
     * once unlocked the overlay is hidden and no intents are bound. The overlay and the unlock
     * button share one activity intent that opens the premium screen. The trial button appears
     * only for TrialAvailable, and its intent is a broadcast back to the provider.
     */
    public final void bindPremiumOverlay(Context context, RemoteViews views, int widgetId, String babyId,
            PremiumFeature feature, PremiumAccessState accessState, Class providerClass) {
        boolean accessible = accessState.isUnlocked();
        int overlayId = R.id.premium_overlay;
        // 8 is the value of View.GONE.
        int gone = 8;
        views.setViewVisibility(overlayId, !accessible ? View.VISIBLE : View.GONE);
        if (accessible) {
            return;
        }
        boolean trialAvailable = accessState instanceof PremiumAccessState.TrialAvailable;
        views.setViewVisibility(R.id.premium_trial_button, trialAvailable ? 0 : gone);
        if (trialAvailable) {
            views.setTextViewText(R.id.premium_trial_button, context.getString(R.string.widget_premium_trial));
        }
        views.setTextViewText(R.id.premium_unlock_button, context.getString(R.string.widget_premium_unlock));
        // Overlay request codes use widgetId * 100 plus 971 or 970 rather than requestCode. For
        // widget 7 they are 1671 for opening premium and 1670 for starting the trial.
        int requestBase = widgetId * 100;
        PendingIntent openPremium = openPremiumIntent(context, feature, babyId, requestBase + 971);
        views.setOnClickPendingIntent(R.id.premium_overlay, openPremium);
        views.setOnClickPendingIntent(R.id.premium_unlock_button, openPremium);
        if (trialAvailable) {
            views.setOnClickPendingIntent(R.id.premium_trial_button,
                    startTrialIntent(context, providerClass, widgetId, feature, babyId, requestBase + 970));
        }
    }

    /**
     * Reads the latest stored record for the type and baby through FeedingRecordWidgetProvider,
     * parses it with parseLatestPayload and returns its recordData. It returns null when there is
     * no record, the JSON cannot be parsed or it has no recordData object. mutateDraft and
     * saveRecord use the result to seed a draft.
     */
    public final JSONObject loadLatestRecordData(Context context, String traceType, String babyId) {
        String recordJson = FeedingRecordWidgetProvider.companion.buildLatestRecordJson(context, traceType, babyId);
        JSONObject none = null;
        if (recordJson == null) {
            return null;
        }
        TraceBoardLatestPayload payload = parseLatestPayload(recordJson);
        return payload != null ? payload.getRecordData() : none;
    }

    /**
     * Fills one inflated row: header, meta time, interval, colors, then the row-type section with
     * its intents. displayType (the payload's matchedTraceType, else the slot type) drives colors,
     * meta, timer lookup and content text. The slot's own traceType drives the row type, drafts
     * and intents, so a grouped slot can show another type's record while its controls still act
     * for the slot type.
     */
    public final void bindRow(Context context, RemoteViews views, int widgetId, Class providerClass, int slotIndex,
            String traceType, String babyId, TraceBoardTraceTypeOption typeOption, String recordJson,
            BreastWidgetController.BreastTimerData breastTimer, SleepWidgetController.SleepTimerData sleepTimer,
            boolean missingBaby, boolean dark, boolean isLast) {
        String fallbackType = traceType;
        // Only the last bound row hides its divider.
        views.setViewVisibility(R.id.row_divider, isLast ? View.GONE : View.VISIBLE);
        TraceBoardLatestPayload payload = parseLatestPayload(recordJson);
        // Diagnostics run only for positive ids, and buildPreview passes negative ids, so previews
        // log nothing here. The baby goes into the log as diagnostics.hashId(babyId) rather than
        // babyId itself.
        if (widgetId > 0) {
            WidgetDiagnostics diagnostics = WidgetDiagnostics.INSTANCE;
            String babyRef = diagnostics.hashId(babyId);
            String loggedType;
            if (payload == null || (loggedType = payload.getMatchedTraceType()) == null) {
                loggedType = fallbackType;
            }
            diagnostics.log("row_snapshot", "babyRef=" + babyRef + " displayType=" + loggedType + " parsed="
                    + (payload != null) + " " + diagnostics.recordSummary(recordJson));
        }
        JSONObject recordData;
        if (payload != null) {
            recordData = payload.getRecordData();
        } else {
            recordData = null;
        }
        String displayType;
        // Example: a trace_type_feeding_group slot whose payload has matchedTraceType
        // trace_type_bottle_feeding gets the bottle color, meta and summary. A blank or missing
        // matchedTraceType keeps the slot type.
        if (payload == null || (displayType = payload.getMatchedTraceType()) == null) {
            displayType = fallbackType;
        }
        // The fallback passed to TemperatureColorResolver is the option's color_hex, or #42A5F5
        // when it is absent or cannot be parsed; the resolver may choose another color based on
        // the record.
        int accentColor = TemperatureColorResolver.INSTANCE.resolveColorFromJson(displayType, recordData,
                resolveTypeColor(typeOption.getColorHex()));
        // -1 is opaque white for dark mode; light mode uses #1F1F1F.
        int textColor = dark ? -1 : Color.parseColor("#1F1F1F");
        // Only a temperature record that actually has a temperature value tints its content text
        // with the accent color; other rows use the base text color.
        int contentColor = Intrinsics.areEqual(displayType, "trace_type_temperature") && recordData != null
                && recordData.has("temperature") ? accentColor : textColor;
        int subtleColor = dark ? Color.parseColor("#C0C0C0") : Color.parseColor("#5A5A5A");
        String rowBabyId;
        // rowBabyId is the trimmed baby id, or null when blank. A null rowBabyId makes the row
        // non-interactive and sends it to the empty-record branch at the end of this method.
        if (babyId == null || (rowBabyId = StringsKt.trim(babyId).toString()) == null || rowBabyId.length() <= 0) {
            rowBabyId = null;
        }
        TimerState customTimer;
        // Custom timer state is read only for timer options on trace_type_custom_ slots with a
        // baby. It feeds both the meta anchors and bindCustomTimerRow. The lookup uses
        // displayType, which equals traceType unless the payload names another type.
        if (typeOption.isTimer() && StringsKt.startsWith(traceType, "trace_type_custom_", false) && rowBabyId != null
                && !StringsKt.isBlank(rowBabyId)) {
            customTimer = loadCustomTimerState(context, displayType, rowBabyId);
        } else {
            customTimer = null;
        }
        FeedingRecordWidgetProvider.companion.setTypeIcon(views, R.id.row_type_icon, traceType,
                typeOption.getEmoji(), typeOption.getCircleBackgroundResId(), accentColor);
        views.setTextViewText(R.id.row_type_name, typeOption.getName());
        views.setTextColor(R.id.row_type_name, subtleColor);
        TraceBoardMetaDisplay meta;
        // A configured baby that no longer exists shows the select-baby prompt in the time slot,
        // with no interval and no anchors, instead of meta built from records.
        if (missingBaby) {
            String selectBaby = context.getString(R.string.widget_empty_config_baby);
            meta = new TraceBoardMetaDisplay(selectBaby, "", null, null);
        } else {
            meta = buildMetaDisplay(context, displayType, payload, babyId, breastTimer, sleepTimer, customTimer);
        }
        views.setTextViewText(R.id.row_time_text, meta.getRecordTimeText());
        views.setTextColor(R.id.row_time_text, subtleColor);
        bindInterval(context, views, meta);
        int intervalFallbackColor = dark ? Color.parseColor("#C0C0C0") : Color.parseColor("#5A5A5A");
        // The interval text and chronometer share one color, resolved from the display type and
        // the meta anchor, with a grey fallback and a blue accent chosen by theme as inputs.
        int intervalColor = TraceColorResolver.resolveColor$default(TraceColorResolver.INSTANCE, displayType,
                meta.getAnchor(), 0L, intervalFallbackColor, Color.parseColor(dark ? "#8AB4F8" : "#1E88E5"), 4,
                null);
        views.setTextColor(R.id.row_interval_text, intervalColor);
        views.setTextColor(R.id.row_interval_chronometer, intervalColor);
        // Every value text view gets the base text color first. bindTimer and the row binders may
        // override single views afterwards, so this loop must stay before the switch below.
        Iterator iterator = CollectionsKt.listOf(new Integer[]{R.id.breast_left_duration, R.id.breast_right_duration,
                R.id.bottle_value_text, R.id.suck_left_count, R.id.suck_right_count, R.id.suck_total_count,
                R.id.sleep_duration, R.id.content_text}).iterator();
        while (iterator.hasNext()) {
            views.setTextColor(((Number) iterator.next()).intValue(), textColor);
        }
        DraftState draft;
        // A draft exists only for draft-capable types that are not timers and have a non-blank
        // baby. It is the saved draft if there is one, otherwise one derived from the latest
        // record, normalized against the type's label metadata. Jaundice drafts also go through
        // JaundiceSites to settle the selected site.
        if (babyId != null && !StringsKt.isBlank(babyId) && supportsDraft(traceType) && !typeOption.isTimer()) {
            TraceBoardHelper helper = TraceBoardHelper.INSTANCE;
            DraftState savedDraft = helper.loadDraft(context, traceType, babyId);
            DraftState normalized = helper.normalize(savedDraft == null
                    ? helper.draftFromRecord(traceType, recordData, typeOption.getLabelMeta()) : savedDraft,
                    traceType, typeOption.getLabelMeta());
            draft = Intrinsics.areEqual(traceType, "trace_type_jaundice")
                    ? JaundiceSites.resolveSelectedSiteDefault(JaundiceSites.INSTANCE, context, babyId, normalized,
                    false, 8, null) : normalized;
        } else {
            draft = null;
        }
        // The action icon bitmap is regenerated on every bind from the accent color.
        setCycleIconDefault(this, context, views, accentColor, 0, 8, null);
        // Tapping the row header opens the app for this trace type, using control code 90.
        views.setOnClickPendingIntent(R.id.row_header, openRecordIntent(context, widgetId, providerClass, traceType,
                babyId, requestCode(widgetId, slotIndex, 90)));
        if (rowBabyId != null && !StringsKt.isBlank(rowBabyId)) {
            TraceBoardRowType rowType = resolveRowType(traceType, typeOption.getLabelMeta(), typeOption.isTimer());
            // SLEEP covers both the built-in sleep type and custom timer types, since
            // resolveRowType maps custom timers to SLEEP. The custom check therefore sends timers
            // to bindCustomTimerRow, which reuses the sleep section. The default branch throws if
            // TraceBoardRowType gains a value not handled here.
            switch (rowType) {
                case BREAST:
                    bindBreastRow(context, views, providerClass, widgetId, slotIndex, recordData, breastTimer,
                            accentColor, typeOption, textColor);
                    break;
                case SLEEP:
                    if (typeOption.isTimer() && StringsKt.startsWith(traceType, "trace_type_custom_", false)) {
                        bindCustomTimerRow(context, views, providerClass, widgetId, slotIndex, traceType, rowBabyId,
                                customTimer, recordData, accentColor, typeOption, textColor);
                        break;
                    }
                    bindSleepRow(context, views, providerClass, widgetId, slotIndex, traceType, rowBabyId, sleepTimer,
                            recordData, accentColor, typeOption, textColor);
                    break;
                case BOTTLE:
                    bindBottleRow(context, views, providerClass, widgetId, slotIndex, traceType, rowBabyId, draft,
                            recordData, accentColor);
                    break;
                case SUCK:
                    bindSuckRow(context, views, providerClass, widgetId, slotIndex, traceType, rowBabyId, draft,
                            recordData, accentColor);
                    break;
                case DIAPER:
                    bindDiaperRow(context, views, providerClass, widgetId, slotIndex, traceType, rowBabyId, draft,
                            accentColor);
                    break;
                case CUSTOM_LABEL:
                    bindCustomLabelRow(context, views, providerClass, widgetId, slotIndex, traceType, rowBabyId, draft,
                            typeOption, accentColor);
                    break;
                case CONTENT:
                    bindContentRow(context, views, providerClass, widgetId, slotIndex, traceType, displayType,
                            rowBabyId, recordData, contentColor);
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            return;
        }
        // No usable baby: the row falls back to the content section with the empty-record text,
        // and its action opens the app without a baby id, using control code 12.
        showRowType(views, TraceBoardRowType.CONTENT);
        views.setTextViewText(R.id.content_text, context.getString(R.string.widget_empty_record));
        views.setTextColor(R.id.content_text, textColor);
        views.setOnClickPendingIntent(R.id.row_action_button, openRecordIntent(context, widgetId, providerClass,
                traceType, null, requestCode(widgetId, slotIndex, 12)));
    }

    /**
     * Returns the sleep position stored for the baby under
     * trace_board_sleep_position_draft_<babyId>, trimmed; a missing or blank value gives null.
     */
    public final String loadSleepPositionDraft(Context context, String babyId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("feeding_widget_prefs", 0);
        String key = "trace_board_sleep_position_draft_" + babyId;
        String result = null;
        String stored = sharedPreferences.getString(key, null);
        if (stored != null) {
            String trimmed = StringsKt.trim(stored).toString();
            if (trimmed != null && trimmed.length() > 0) {
                result = trimmed;
            }
        }
        return result;
    }

    /**
     * Binds the sleep section for the built-in sleep type from the widget's sleep timer, which
     * every sleep row on the board shares. With no timer the toggle starts sleep and the action
     * button opens the app. With a timer the toggle pauses or resumes and the action button stops
     * it. Request codes 31 to 34 belong to this row.
     */
    public final void bindSleepRow(Context context, RemoteViews views, Class providerClass, int widgetId,
            int slotIndex, String traceType, String babyId, SleepWidgetController.SleepTimerData sleepTimer,
            JSONObject recordData, int accentColor, TraceBoardTraceTypeOption typeOption, int textColor) {
        showRowType(views, TraceBoardRowType.SLEEP);
        boolean running;
        if (sleepTimer != null && sleepTimer.isRunning()) {
            running = true;
        } else {
            running = false;
        }
        // No timer gives SLEEP_START, a running timer gives SLEEP_PAUSE, and a timer that exists
        // but is not running gives SLEEP_RESUME.
        String toggleAction = sleepTimer == null ? "top.ralriria.apk.widget.SLEEP_START"
                : running ? "top.ralriria.apk.widget.SLEEP_PAUSE" : "top.ralriria.apk.widget.SLEEP_RESUME";
        // The position comes from the timer first, then from the per-baby draft; a missing or
        // unrecognized key shows the unset label.
        String positionText = sleepPositionLabel(context, sleepPosition(context, sleepTimer, babyId));
        if (positionText == null) {
            positionText = context.getString(R.string.sleep_position_unset);
        }
        // Chip: a running timer shows the sleeping text, a paused timer shows the paused chip, and
        // no timer hides the chip.
        bindStatusChip(context, views, R.id.sleep_status_chip, running, sleepTimer != null,
                R.string.sleep_status_sleeping, R.drawable.bg_chip_sleep);
        // Mask 384: the position chip shows both the chevron and the text, with the accent used as
        // tint and text color.
        setSlotStyleDefault(this, views, R.id.sleep_position_button, R.id.sleep_position_icon,
                R.id.sleep_position_text, R.drawable.bg_select_chip, R.drawable.ic_chevron, positionText, false,
                false, false, accentColor, accentColor, 384, null);
        // Mask 2944 makes this an icon-only toggle at the start, tinted with the accent. The text
        // argument is null, so setSlotStyle hides the text view.
        setSlotStyleDefault(this, views, R.id.sleep_toggle_button, R.id.sleep_toggle_icon, R.id.sleep_toggle_text,
                android.R.color.transparent, running ? R.drawable.ic_pause : R.drawable.ic_play, null, false, false,
                false, accentColor, null, 2944, null);
        // seconds is the live run time or the stored duration; a negative value is shown as zero.
        int seconds = RangesKt.coerceAtLeast(sleepSeconds(sleepTimer, recordData), 0);
        int durationColor = sleepTimer != null ? accentColor : textColor;
        // A running timer shows a chronometer. Otherwise the formatted duration text shows, in the
        // accent color while any timer exists and in the base color when none does.
        bindTimer(views, R.id.sleep_chronometer, R.id.sleep_duration, seconds, running, accentColor,
                sleepDurationText(context, sleepTimer, recordData), durationColor);
        views.setOnClickPendingIntent(R.id.sleep_position_button, mutateIntent(context, providerClass, widgetId,
                traceType, babyId, "sleep_cycle_position", requestCode(widgetId, slotIndex, 31)));
        // The same toggle intent goes on the button, its icon and both duration views, so tapping
        // the duration also starts, pauses or resumes.
        PendingIntent toggleIntent = timerActionIntent(context, providerClass, toggleAction, widgetId,
                requestCode(widgetId, slotIndex, 32));
        views.setOnClickPendingIntent(R.id.sleep_toggle_button, toggleIntent);
        views.setOnClickPendingIntent(R.id.sleep_toggle_icon, toggleIntent);
        views.setOnClickPendingIntent(R.id.sleep_duration, toggleIntent);
        views.setOnClickPendingIntent(R.id.sleep_chronometer, toggleIntent);
        if (sleepTimer != null) {
            views.setOnClickPendingIntent(R.id.row_action_button, timerActionIntent(context, providerClass,
                    "top.ralriria.apk.widget.SLEEP_STOP", widgetId, requestCode(widgetId, slotIndex, 33)));
        } else {
            views.setOnClickPendingIntent(R.id.row_action_button, openRecordIntent(context, widgetId, providerClass,
                    traceType, babyId, requestCode(widgetId, slotIndex, 34)));
        }
    }

    /**
     * Steps through candidates by taking the index of currentLabel plus one, wrapped. For [A, B,
     * C], current B gives C and current C wraps to A. A null or unknown label has index -1, so it
     * gives A. An empty list yields the empty string.
     */
    public final String nextLabel(String currentLabel, List candidates) {
        if (candidates.isEmpty()) {
            return "";
        }
        return (String) candidates.get(
                RangesKt.coerceAtLeast(candidates.indexOf(currentLabel == null ? "" : currentLabel) + 1, 0) % candidates.size());
    }

    /**
     * Binds the suck counter section: left, right and total counts, six plus and minus buttons
     * that each send their own mutate action with codes 45 to 50, and an action button that saves
     * the draft with code 51. Without a draft the counts come from the latest record.
     */
    public final void bindSuckRow(Context context, RemoteViews views, Class providerClass, int widgetId, int slotIndex,
            String traceType, String babyId, DraftState draft, JSONObject recordData, int accentColor) {
        showRowType(views, TraceBoardRowType.SUCK);
        DraftState current;
        if (draft == null) {
            current = TraceBoardHelper.draftFromRecordDefault(TraceBoardHelper.INSTANCE, traceType, recordData, null, 4,
                    null);
        } else {
            current = draft;
        }
        // The shown total is at least left plus right: a stored total of 3 with left 2 and right 4
        // shows 6.
        int total = Math.max(current.getTotalAmount(), current.getLeftAmount() + current.getRightAmount());
        views.setTextViewText(R.id.suck_left_count, String.valueOf(current.getLeftAmount()));
        views.setTextViewText(R.id.suck_right_count, String.valueOf(current.getRightAmount()));
        views.setTextViewText(R.id.suck_total_count, String.valueOf(total));
        // Each entry pairs a button, icon and text id triple with its icon. All six use mask 2944,
        // so they are icon-only and tinted with the accent.
        for (Pair entry : (List<Pair>) CollectionsKt.listOf(new Pair[]{
                TuplesKt.to(new Triple(R.id.suck_left_dec_button, R.id.suck_left_dec_icon, R.id.suck_left_dec_text),
                        R.drawable.ic_minus),
                TuplesKt.to(new Triple(R.id.suck_left_inc_button, R.id.suck_left_inc_icon, R.id.suck_left_inc_text),
                        R.drawable.ic_plus),
                TuplesKt.to(new Triple(R.id.suck_right_dec_button, R.id.suck_right_dec_icon,
                        R.id.suck_right_dec_text), R.drawable.ic_minus),
                TuplesKt.to(new Triple(R.id.suck_right_inc_button, R.id.suck_right_inc_icon,
                        R.id.suck_right_inc_text), R.drawable.ic_plus),
                TuplesKt.to(new Triple(R.id.suck_total_dec_button, R.id.suck_total_dec_icon,
                        R.id.suck_total_dec_text), R.drawable.ic_minus),
                TuplesKt.to(new Triple(R.id.suck_total_inc_button, R.id.suck_total_inc_icon,
                        R.id.suck_total_inc_text), R.drawable.ic_plus)})) {
            Triple ids = (Triple) entry.component1();
            int iconRes = ((Number) entry.component2()).intValue();
            setSlotStyleDefault(INSTANCE, views, ((Number) ids.getFirst()).intValue(), ((Number) ids.getSecond()).intValue(),
                    ((Number) ids.getThird()).intValue(), android.R.color.transparent, iconRes, null, false, false, false,
                    accentColor, null, 2944, null);
        }
        views.setOnClickPendingIntent(R.id.suck_left_dec_button, mutateIntent(context, providerClass, widgetId,
                traceType, babyId, "suck_left_dec", requestCode(widgetId, slotIndex, 45)));
        views.setOnClickPendingIntent(R.id.suck_left_inc_button, mutateIntent(context, providerClass, widgetId,
                traceType, babyId, "suck_left_inc", requestCode(widgetId, slotIndex, 46)));
        views.setOnClickPendingIntent(R.id.suck_right_dec_button, mutateIntent(context, providerClass, widgetId,
                traceType, babyId, "suck_right_dec", requestCode(widgetId, slotIndex, 47)));
        views.setOnClickPendingIntent(R.id.suck_right_inc_button, mutateIntent(context, providerClass, widgetId,
                traceType, babyId, "suck_right_inc", requestCode(widgetId, slotIndex, 48)));
        views.setOnClickPendingIntent(R.id.suck_total_dec_button, mutateIntent(context, providerClass, widgetId,
                traceType, babyId, "suck_total_dec", requestCode(widgetId, slotIndex, 49)));
        views.setOnClickPendingIntent(R.id.suck_total_inc_button, mutateIntent(context, providerClass, widgetId,
                traceType, babyId, "suck_total_inc", requestCode(widgetId, slotIndex, 50)));
        views.setOnClickPendingIntent(R.id.row_action_button,
                saveIntent(context, providerClass, widgetId, traceType, babyId, requestCode(widgetId, slotIndex, 51)));
    }

    /**
     * Cycles the sleep position through none, supine, left side, right side, prone, hug, and back
     * to none. The leading null entry makes the step after hug clear the position. A current value
     * that is not in the list, such as the alias leftSide, is treated like index 0 and moves to
     * supine, the same as null.
     */
    public final String nextSleepPosition(String currentPosition) {
        List positions = CollectionsKt.listOf(new String[]{null, "sleep_position_supine", "sleep_position_left_side",
                "sleep_position_right_side", "sleep_position_prone", "sleep_position_hug"});
        Integer index = positions.indexOf(currentPosition);
        if (index.intValue() < 0) {
            index = null;
        }
        int nextIndex;
        if (index != null) {
            nextIndex = index;
        } else {
            nextIndex = 0;
        }
        nextIndex++;
        return (String) positions.get(nextIndex % positions.size());
    }

    /**
     * Sets the chip from a (text, background, text color) triple. Running uses the caller's text
     * and background, active but not running uses the paused chip, and neither gives null text.
     * Null or blank text hides the chip, so the zero background and color of the idle case are not
     * applied.
     */
    public final void bindStatusChip(Context context, RemoteViews views, int chipId, boolean running, boolean active,
            int runningTextRes, int runningBackgroundRes) {
        Integer zero = 0;
        Triple chip;
        if (running) {
            chip = new Triple(context.getString(runningTextRes), runningBackgroundRes, NO_COLOR);
        } else if (active) {
            chip = new Triple(context.getString(R.string.timer_status_paused), R.drawable.bg_chip_paused, NO_COLOR);
        } else {
            chip = new Triple(null, zero, zero);
        }
        String text = (String) chip.component1();
        int backgroundRes = ((Number) chip.component2()).intValue();
        int textColor = ((Number) chip.component3()).intValue();
        if (text != null && !StringsKt.isBlank(text)) {
            views.setInt(chipId, "setBackgroundResource", backgroundRes);
            views.setTextViewText(chipId, text);
            views.setTextColor(chipId, textColor);
            views.setViewVisibility(chipId, View.VISIBLE);
            return;
        }
        views.setViewVisibility(chipId, View.GONE);
    }

    /**
     * The result always has exactly count entries. Blank or missing values take the default at the
     * same index, or the CollectionsKt.last(defaults) fallback when defaults is shorter.
     */
    public final List normalizeSlotTypes(List values, List defaults, int count) {
        List normalized = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            String value = (String) CollectionsKt.getOrNull(values, index);
            CharSequence slotType;
            resolved: {
                if (value != null) {
                    // Values are trimmed, defaults are not. Example with defaults [d0, d1] and
                    // count 4: values [x, " ", null] give [x, d1, d1, d1]. The blank entry takes
                    // the default at index 1, and indexes 2 and 3 have neither a value nor a
                    // default, so they take the last default.
                    slotType = StringsKt.trim(value).toString();
                    if (slotType != null) {
                        if (slotType.length() <= 0) {
                            slotType = null;
                        }
                        if (slotType != null) {
                            break resolved;
                        }
                    }
                }
                slotType = (String) CollectionsKt.getOrNull(defaults, index);
                if (slotType == null) {
                    // defaults must be non-empty whenever a slot needs this fallback, because
                    // CollectionsKt.last throws on an empty list.
                    slotType = (String) CollectionsKt.last(defaults);
                }
            }
            normalized.add(slotType);
        }
        return normalized;
    }

    /**
     * Blends each ARGB channel linearly, with fraction clamped to 0..1; 0 returns from and 1
     * returns to. Example: a red channel of 200 blended toward white at 0.88 gives 200 * 0.12 +
     * 255 * 0.88 = 248.4, rounded to 248.
     */
    public final int blendColors(int from, int to, float fraction) {
        float amount = RangesKt.coerceIn(fraction, 0.0F, 1.0F);
        float inverse = 1.0F - amount;
        return Color.argb(MathKt.roundToInt(Color.alpha(from) * inverse + Color.alpha(to) * amount),
                MathKt.roundToInt(Color.red(from) * inverse + Color.red(to) * amount),
                MathKt.roundToInt(Color.green(from) * inverse + Color.green(to) * amount),
                MathKt.roundToInt(Color.blue(from) * inverse + Color.blue(to) * amount));
    }

    /**
     * Accepts values with or without a leading #, so "42A5F5" becomes "#42A5F5". Blank input, or
     * anything Color.parseColor rejects, gives null instead of an exception.
     */
    public final Integer parseColorHex(String hex) {
        Integer color = null;
        if (hex != null && !StringsKt.isBlank(hex)) {
            String trimmed = StringsKt.trim(hex).toString();
            String normalized = !StringsKt.startsWith(trimmed, "#", false) ? "#" + trimmed : trimmed;
            try {
                color = Color.parseColor(normalized);
            } catch (Exception e) {}
        }
        return color;
    }

    /**
     * Maps stored bottle-type spellings to a display label after trimming and lowercasing in
     * Locale.ROOT, so the match does not depend on the device language. The prefixed keys, the
     * plain English spellings and three non-ASCII aliases each map to breast milk, fresh milk or
     * water. Null and any other value show formula.
     */
    public final String bottleTypeLabel(Context context, String bottleType) {
        String trimmed;
        String normalized;
        if (bottleType != null && (trimmed = StringsKt.trim(bottleType).toString()) != null) {
            Locale locale = Locale.ROOT;
            normalized = trimmed.toLowerCase(locale);
        } else {
            normalized = null;
        }
        if (normalized != null) {
            switch (normalized) {
                case "bottle_type_fresh_milk":
                    return context.getString(R.string.bottle_fresh_milk);
                case "breast":
                    return context.getString(R.string.bottle_breast_milk);
                case "fresh milk":
                    return context.getString(R.string.bottle_fresh_milk);
                case "fresh_milk":
                    return context.getString(R.string.bottle_fresh_milk);
                case "freshmilk":
                    return context.getString(R.string.bottle_fresh_milk);
                case "\u6bcd\u4e73":
                    return context.getString(R.string.bottle_breast_milk);
                case "\u9c9c\u5976":
                    return context.getString(R.string.bottle_fresh_milk);
                case "\u767d\u5f00\u6c34":
                    return context.getString(R.string.bottle_water);
                case "water":
                    return context.getString(R.string.bottle_water);
                case "breast_milk":
                    return context.getString(R.string.bottle_breast_milk);
                case "bottle_type_breast_milk":
                    return context.getString(R.string.bottle_breast_milk);
                case "bottle_type_water":
                    return context.getString(R.string.bottle_water);
                default:
                    break;
            }
        }
        return context.getString(R.string.bottle_formula);
    }

    /**
     * Builds label metadata from a custom type row. The first attribute whose attribute_type,
     * trimmed and lowercased, equals "label" supplies the attribute id and an options string. Null
     * results come from a non-list attributes value, no label attribute, a missing or blank id,
     * missing or blank options, or options that parse to an empty list. Each attribute element is
     * cast to Map, which throws for any other element type.
     */
    public final TraceBoardCustomLabelMeta parseLabelMeta(Map customType) {
        Object attributes = customType.get("attributes");
        boolean isList = attributes instanceof List;
        TraceBoardCustomLabelMeta labelMeta = null;
        Iterable attributeList;
        if (isList) {
            attributeList = (List) attributes;
        } else {
            attributeList = null;
        }
        if (attributeList == null) {
            return null;
        }
        Iterator iterator = attributeList.iterator();
        Object attribute;
        String attributeType;
        do {
            if (!iterator.hasNext()) {
                attribute = null;
                break;
            }
            attribute = iterator.next();
            Object typeValue = ((Map) attribute).get("attribute_type");
            String typeText;
            if (typeValue instanceof String) {
                typeText = (String) typeValue;
            } else {
                typeText = null;
            }
            String trimmedType;
            if (typeText != null && (trimmedType = StringsKt.trim(typeText).toString()) != null) {
                Locale locale = Locale.getDefault();
                attributeType = trimmedType.toLowerCase(locale);
            } else {
                attributeType = null;
            }
        } while (!Intrinsics.areEqual(attributeType, "label"));
        Map labelAttribute = (Map) attribute;
        if (labelAttribute == null) {
            return null;
        }
        Object idValue = labelAttribute.get("id");
        String idText;
        if (idValue instanceof String) {
            idText = (String) idValue;
        } else {
            idText = null;
        }
        if (idText != null) {
            String attributeId = StringsKt.trim(idText).toString();
            if (attributeId != null) {
                if (attributeId.length() <= 0) {
                    attributeId = null;
                }
                if (attributeId != null) {
                    Object optionsValue = labelAttribute.get("options");
                    String optionsText;
                    if (optionsValue instanceof String) {
                        optionsText = (String) optionsValue;
                    } else {
                        optionsText = null;
                    }
                    if (optionsText != null) {
                        String trimmedOptions = StringsKt.trim(optionsText).toString();
                        if (trimmedOptions != null) {
                            if (trimmedOptions.length() <= 0) {
                                trimmedOptions = null;
                            }
                            if (trimmedOptions != null) {
                                // Options may be a JSON array or a comma-separated list;
                                // parseLabelOptions handles both.
                                List options = parseLabelOptions(trimmedOptions);
                                if (options.isEmpty()) {
                                    return null;
                                }
                                labelMeta = new TraceBoardCustomLabelMeta(attributeId, options);
                            }
                        }
                    }
                }
            }
        }
        return labelMeta;
    }

    /**
     * Formats start and an optional end as HH:mm in the default locale and time zone. A null or
     * non-positive start gives null, and an end that is non-positive or earlier than start is
     * dropped. Example: 08:00 to 09:15 gives "08:00 - 09:15", while an end before 08:00 gives only
     * "08:00".
     */
    public final String formatTimeRange(Long startMillis, Long endMillis) {
        if (startMillis != null) {
            if (startMillis.longValue() <= 0L) {
                startMillis = null;
            }
            if (startMillis != null) {
                long start = startMillis;
                String range = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(start));
                if (endMillis != null) {
                    long end = endMillis.longValue();
                    if (end < start || end <= 0L) {
                        endMillis = null;
                    }
                    if (endMillis != null) {
                        long validEnd = endMillis;
                        range = range + " - "
                                + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(validEnd));
                    }
                }
                return range;
            }
        }
        return null;
    }

    /**
     * Reads extended_data through toString as a JSON object and returns its mode, trimmed and
     * lowercased. Null, blank, non-object or malformed input gives "". loadCustomTypeOptions
     * treats "timer" as marking a timer type.
     */
    public final String parseExtendedMode(Object extendedData) {
        String text;
        String trimmed;
        if (extendedData != null && (text = extendedData.toString()) != null) {
            trimmed = StringsKt.trim(text).toString();
        } else {
            trimmed = null;
        }
        String mode = "";
        if (trimmed == null) {
            trimmed = "";
        }
        if (trimmed.length() == 0) {
            return "";
        }
        try {
            String rawMode = new JSONObject(trimmed).optString("mode", "");
            String trimmedMode = StringsKt.trim(rawMode).toString();
            Locale locale = Locale.getDefault();
            mode = trimmedMode.toLowerCase(locale);
        } catch (Exception e) {}
        return mode;
    }

    /**
     * Delegates to FeedingWidgetHelpers.formatRecordDetail and substitutes the empty-record string
     * when the detail is blank. bindContentRow compares against that same string to decide whether
     * to prefix a type name.
     */
    public final String contentSummary(Context context, String traceType, JSONObject recordData, String babyId) {
        String summary = FeedingWidgetHelpers.companion.formatRecordDetail(context, traceType, recordData, babyId);
        if (StringsKt.isBlank(summary)) {
            return context.getString(R.string.widget_empty_record);
        }
        return summary;
    }

    /**
     * Rebuilds a TimerState from stored timer JSON, accepting several key spellings for each field
     * and filling gaps in start, pause, running flag and banked seconds from one another. Any
     * exception while parsing yields null. The returned state may carry a new random id, so
     * callers that save it back change the stored id.
     */
    public final TimerState parseTimerState(String json, String babyId, String traceType) {
        TimerState state = null;
        try {
            JSONObject object = new JSONObject(json);
            long now = System.currentTimeMillis();
            // Default type id: the trace type without trace_type_custom_, trimmed and lowercased,
            // so "trace_type_custom_Nap" gives "nap".
            String typeSuffix = StringsKt.trim(StringsKt.removePrefix(traceType, "trace_type_custom_")).toString();
            Locale locale = Locale.getDefault();
            String defaultTypeId = typeSuffix.toLowerCase(locale);
            // typeId wins over customTypeId, which wins over the default; a value that is blank
            // after trimming also falls back to the default.
            String rawTypeId = object.optString("typeId", object.optString("customTypeId", defaultTypeId));
            String trimmedTypeId = StringsKt.trim(rawTypeId).toString();
            Locale typeLocale = Locale.getDefault();
            String lowerTypeId = trimmedTypeId.toLowerCase(typeLocale);
            String typeId = lowerTypeId.length() == 0 ? defaultTypeId : lowerTypeId;
            boolean running = object.optBoolean("timerRunning", false);
            // Banked seconds prefer elapsedSeconds, then duration, then 0, clamped at zero.
            // parseInteger truncates numbers and rejects strings that are not integers.
            Integer elapsedSeconds = parseInteger(object.opt("elapsedSeconds"));
            Integer durationSeconds = parseInteger(object.opt("duration"));
            int seconds = RangesKt.coerceAtLeast(elapsedSeconds != null ? elapsedSeconds.intValue()
                    : durationSeconds != null ? durationSeconds.intValue() : 0, 0);
            // Start is the first of createTime, timerStartTime and startTime; pause is the first
            // of pauseTime, wakeupTime, timerEndTime and endTime. parseTimestamp treats
            // non-positive or unparsable values as absent, so the next key is tried.
            Long startTime = parseTimestamp(object.opt("createTime"));
            if (startTime == null) {
                startTime = parseTimestamp(object.opt("timerStartTime"));
                if (startTime == null) {
                    startTime = parseTimestamp(object.opt("startTime"));
                }
            }
            Long pauseTime = parseTimestamp(object.opt("pauseTime"));
            if (pauseTime == null) {
                pauseTime = parseTimestamp(object.opt("wakeupTime"));
                if (pauseTime == null) {
                    pauseTime = parseTimestamp(object.opt("timerEndTime"));
                    if (pauseTime == null) {
                        pauseTime = parseTimestamp(object.opt("endTime"));
                    }
                }
            }
            // Without a start, it is derived as pause minus the banked seconds: a pause at
            // 10:00:00 with 90 s banked gives 09:58:30. With neither start nor pause, start is
            // now.
            long start;
            if (startTime != null) {
                start = startTime;
            } else {
                Long derivedStart;
                if (pauseTime != null) {
                    derivedStart = pauseTime - seconds * 1000L;
                } else {
                    derivedStart = null;
                }
                if (derivedStart != null) {
                    start = derivedStart;
                } else {
                    start = now;
                }
            }
            Long runStartTime;
            // A running state keeps elapsedSeconds as its banked total only when both a
            // runStartTime and a positive elapsedSeconds are present. Otherwise banked time
            // becomes the larger of the wall time since start and the stored seconds, and the run
            // restarts now: started 600 s ago with 120 stored gives 600. A running state keeps no
            // pause time.
            if (running) {
                runStartTime = parseTimestamp(object.opt("runStartTime"));
                if (runStartTime != null && elapsedSeconds != null && elapsedSeconds.intValue() > 0) {
                    seconds = RangesKt.coerceAtLeast(elapsedSeconds.intValue(), 0);
                } else {
                    seconds = Math.max(RangesKt.coerceAtLeast((int) ((now - start) / 1000L), 0), seconds);
                    runStartTime = now;
                }
                pauseTime = null;
            } else if (pauseTime == null) {
                // A stopped state without a pause time gets one at start plus banked seconds, so
                // its end matches its duration.
                pauseTime = start + seconds * 1000L;
                runStartTime = null;
            } else {
                runStartTime = null;
            }
            String rawId = object.optString("id", "");
            String id = StringsKt.trim(rawId).toString();
            // firstLabel is the first non-blank value in labelValues, in the JSONObject's key
            // iteration order; an explicit selectedLabelOption overrides it below.
            JSONObject labelValues = object.optJSONObject("labelValues");
            String firstLabel;
            found: {
                missing: {
                    if (labelValues != null) {
                        Iterator<String> keys = labelValues.keys();
                        do {
                            if (!keys.hasNext()) {
                                break missing;
                            }
                            String labelValue = labelValues.optString(keys.next(), "");
                            firstLabel = StringsKt.trim(labelValue).toString();
                        } while (firstLabel.length() <= 0);
                        break found;
                    }
                }
                firstLabel = null;
            }
            // A blank id, or one starting with custom_timer_, is replaced on each parse by a
            // random UUID in uppercase.
            if (id.length() == 0 || StringsKt.startsWith(id, "custom_timer_", false)) {
                String uuid = UUID.randomUUID().toString();
                Locale upperLocale = Locale.US;
                id = uuid.toUpperCase(upperLocale);
            }
            // The JSON's babyId wins unless it is blank, in which case the caller's babyId is
            // used.
            String rawBabyId = object.optString("babyId", babyId);
            String trimmedBabyId = StringsKt.trim(rawBabyId).toString();
            String stateBabyId = trimmedBabyId.length() == 0 ? babyId : trimmedBabyId;
            int clampedSeconds = RangesKt.coerceAtLeast(seconds, 0);
            String rawNote = object.optString("noteText", "");
            String trimmedNote = StringsKt.trim(rawNote).toString();
            String note = trimmedNote.length() > 0 ? trimmedNote : null;
            String rawSelected = object.optString("selectedLabelOption", "");
            String selected = StringsKt.trim(rawSelected).toString();
            if (selected.length() <= 0) {
                selected = null;
            }
            String label = selected == null ? firstLabel : selected;
            state = new TimerState(id, stateBabyId, typeId, start, pauseTime, runStartTime, clampedSeconds, running,
                    note, label);
        } catch (Exception e) {}
        return state;
    }

    /**
     * Maps a custom trace type to its timer storage type, so "trace_type_custom_Nap" gives
     * "custom_nap". Other trace types, and a suffix that is blank after trimming, give null, which
     * makes loadCustomTimerState and saveCustomTimerState do nothing.
     */
    public final String customTimerType(String traceType) {
        if (!StringsKt.startsWith(traceType, "trace_type_custom_", false)) {
            return null;
        }
        String suffix = StringsKt.trim(StringsKt.removePrefix(traceType, "trace_type_custom_")).toString();
        Locale locale = Locale.getDefault();
        String lowerSuffix = suffix.toLowerCase(locale);
        if (lowerSuffix.length() == 0) {
            return null;
        }
        return "custom_" + lowerSuffix;
    }

    /**
     * Null, JSONObject.NULL, blank and non-positive values give null. Strings try FeedingWidgetHelpers
     * first and then the numeric parse.
     */
    public final Long parseTimestamp(Object value) {
        Long result = null;
        if (value != null && !Intrinsics.areEqual(value, JSONObject.NULL)) {
            Long parsed;
            // Numbers are truncated with longValue, so 1.5E12 becomes 1500000000000.
            if (value instanceof Number) {
                parsed = ((Number) value).longValue();
                if (parsed.longValue() <= 0L) {
                    return result;
                }
            } else if (value instanceof String) {
                String text = StringsKt.trim((String) value).toString();
                if (text.length() == 0) {
                    return result;
                }
                Long timestamp = FeedingWidgetHelpers.companion.parseIso8601ToMillis(text);
                if (timestamp != null) {
                    return timestamp;
                }
                // When the ISO 8601 parse fails, a numeric string is used without scaling:
                // "1700000000000" is returned unchanged and "-5" gives null.
                parsed = StringsKt.toLongOrNull(text);
                if (parsed == null || parsed.longValue() <= 0L) {
                    return result;
                }
            } else {
                // Other types go through toString, so a Boolean or a JSONObject gives null.
                parsed = StringsKt.toLongOrNull(StringsKt.trim(value.toString()).toString());
                if (parsed == null || parsed.longValue() <= 0L) {
                    return result;
                }
            }
            result = parsed;
        }
        return result;
    }

    /**
     * Builds the row's meta: time text, interval text, and the anchors for the interval
     * chronometer and its color. A timer takes precedence over the latest record for both the
     * display time and the interval anchor. With no positive display time, the result is the
     * empty-record text with no interval.
     */
    public final TraceBoardMetaDisplay buildMetaDisplay(Context context, String traceType,
            TraceBoardLatestPayload payload, String babyId, BreastWidgetController.BreastTimerData breastTimer,
            SleepWidgetController.SleepTimerData sleepTimer, TimerState customTimer) {
        long now = System.currentTimeMillis();
        boolean isSleep = Intrinsics.areEqual(traceType, "trace_type_sleep");
        boolean useChronometer = false;
        Pair timerAnchors;
        // Each pair holds (display time, interval anchor). Sleep shows its create time while
        // running, else its wake-up time or create time. Breast shows its create time while either
        // side runs, else its end time or create time. A custom timer shows its start while
        // running, else its pause or start. For all three the interval anchor is the session's
        // create or start time, so the interval counts from the session start even while paused.
        if (isSleep) {
            timerAnchors = TuplesKt.to(sleepTimer == null ? null
                    : sleepTimer.isRunning() ? Long.valueOf(sleepTimer.getCreateTime())
                    : sleepTimer.getWakeupTime() != null ? sleepTimer.getWakeupTime()
                    : Long.valueOf(sleepTimer.getCreateTime()),
                    sleepTimer != null ? Long.valueOf(sleepTimer.getCreateTime()) : null);
        } else if (Intrinsics.areEqual(traceType, "trace_type_breast_feeding")) {
            timerAnchors = TuplesKt.to(breastTimer == null ? null
                    : !breastTimer.getLeftTimerRunning() && !breastTimer.getRightTimerRunning()
                    ? breastTimer.getEndTime() != null ? breastTimer.getEndTime()
                    : Long.valueOf(breastTimer.getCreateTime())
                    : Long.valueOf(breastTimer.getCreateTime()),
                    breastTimer != null ? Long.valueOf(breastTimer.getCreateTime()) : null);
        } else if (StringsKt.startsWith(traceType, "trace_type_custom_", false) && customTimer != null) {
            long displayMs;
            if (customTimer.isRunning()) {
                displayMs = customTimer.getStartTime();
            } else {
                Long pauseTime = customTimer.getPauseTime();
                displayMs = pauseTime != null ? pauseTime.longValue() : customTimer.getStartTime();
            }
            timerAnchors = TuplesKt.to(displayMs, customTimer.getStartTime());
        } else {
            timerAnchors = TuplesKt.to(null, null);
        }
        Long timerDisplayMs = (Long) timerAnchors.component1();
        Long timerRelativeMs = (Long) timerAnchors.component2();
        String createTime;
        if (payload != null) {
            createTime = payload.getCreateTime();
        } else {
            createTime = null;
        }
        Long recordAnchorMs;
        // The record anchor comes from FeedingWidgetHelpers.resolveRecordTime on the payload's
        // createTime and record data, parsed as ISO 8601; a missing or blank createTime gives
        // null.
        if (createTime != null && !StringsKt.isBlank(createTime)) {
            FeedingWidgetHelpers.Companion parser = FeedingWidgetHelpers.companion;
            String recordTime;
            if (payload == null || (recordTime = payload.getCreateTime()) == null) {
                recordTime = "";
            }
            recordAnchorMs = parser.parseIso8601ToMillis(parser.resolveRecordTime(context, traceType, recordTime,
                    payload != null ? payload.getRecordData() : null, babyId));
        } else {
            recordAnchorMs = null;
        }
        String labelCreateTime;
        if (payload != null) {
            labelCreateTime = payload.getCreateTime();
        } else {
            labelCreateTime = null;
        }
        String recordTimeText;
        // recordTimeText is the helper's time-range text for the record, or "" when there is no
        // createTime.
        if (labelCreateTime != null && !StringsKt.isBlank(labelCreateTime)) {
            FeedingWidgetHelpers.Companion parser = FeedingWidgetHelpers.companion;
            String recordTime;
            if (payload == null || (recordTime = payload.getCreateTime()) == null) {
                recordTime = "";
            }
            recordTimeText = parser.formatTimeRange(traceType, recordTime,
                    payload != null ? payload.getRecordData() : null);
        } else {
            recordTimeText = "";
        }
        // rangeText covers the timer session, with an end time only once the timer has stopped.
        String rangeText;
        if (Intrinsics.areEqual(traceType, "trace_type_sleep")) {
            rangeText = formatTimeRange(sleepTimer != null ? Long.valueOf(sleepTimer.getCreateTime()) : null,
                    sleepTimer != null && !sleepTimer.isRunning() ? sleepTimer.getWakeupTime() : null);
        } else if (Intrinsics.areEqual(traceType, "trace_type_breast_feeding")) {
            rangeText = formatTimeRange(breastTimer != null ? Long.valueOf(breastTimer.getCreateTime()) : null,
                    breastTimer != null && !breastTimer.getLeftTimerRunning() && !breastTimer.getRightTimerRunning()
                    ? breastTimer.getEndTime() : null);
        } else if (StringsKt.startsWith(traceType, "trace_type_custom_", false) && customTimer != null) {
            rangeText = formatTimeRange(customTimer.getStartTime(),
                    !customTimer.isRunning() ? customTimer.getPauseTime() : null);
        } else {
            rangeText = null;
        }
        // The timer's display time wins over the record anchor when both exist.
        Long displayAnchorMs;
        if (timerDisplayMs == null) {
            displayAnchorMs = recordAnchorMs;
        } else {
            displayAnchorMs = timerDisplayMs;
        }
        WidgetDiagnostics diagnostics = WidgetDiagnostics.INSTANCE;
        Boolean sleepRunning = sleepTimer != null ? Boolean.valueOf(sleepTimer.isRunning()) : null;
        Boolean breastLeftRunning = breastTimer != null ? Boolean.valueOf(breastTimer.getLeftTimerRunning()) : null;
        Boolean breastRightRunning = breastTimer != null ? Boolean.valueOf(breastTimer.getRightTimerRunning()) : null;
        Boolean customRunning = customTimer != null ? Boolean.valueOf(customTimer.isRunning()) : null;
        diagnostics.log("interval_anchors",
                "recordAnchorMs=" + recordAnchorMs + " timerDisplayMs=" + timerDisplayMs + " timerRelativeMs="
                + timerRelativeMs + " sleepRunning=" + sleepRunning + " breastLeftRunning=" + breastLeftRunning
                + " breastRightRunning=" + breastRightRunning + " customRunning=" + customRunning);
        if (displayAnchorMs != null && displayAnchorMs > 0L) {
            // Interval anchor order: timer start, then record time, then the display time; a
            // non-positive result leaves no anchor.
            Long anchorMs = timerRelativeMs != null ? timerRelativeMs.longValue()
                    : recordAnchorMs != null ? recordAnchorMs.longValue() : displayAnchorMs.longValue();
            if (anchorMs.longValue() <= 0L) {
                anchorMs = null;
            }
            Locale locale = Locale.getDefault();
            DateFormat format = new SimpleDateFormat("HH:mm", locale);
            long displayMs = displayAnchorMs;
            String text = format.format(new Date(displayMs));
            // Without an anchor elapsedMs is -1, which fails the chronometer test below and makes
            // formatElapsed return the just-now text.
            long elapsedMs;
            if (anchorMs != null) {
                elapsedMs = now - anchorMs;
            } else {
                elapsedMs = -1L;
            }
            // Chronometer only for anchors in the past and less than a year ago.
            if (anchorMs != null && anchorMs <= now && 0L <= elapsedMs && elapsedMs < 31536000001L) {
                useChronometer = true;
            }
            String mode = useChronometer ? "chronometer" : "static";
            diagnostics.log("interval_resolved",
                    "anchorSource=" + (timerRelativeMs != null ? "timer" : "record") + " anchorMs=" + anchorMs
                    + " wallNowMs=" + now + " elapsedMs=" + elapsedMs + " mode=" + mode);
            String intervalText;
            Long noAnchor;
            // Chronometer mode leaves the text empty so bindInterval shows the chronometer; static
            // mode formats the elapsed time. Example: an anchor 2 hours back runs the chronometer.
            // An anchor 400 days back fails the one-year bound and shows a years-ago text, and a
            // future anchor gives just now.
            if (useChronometer) {
                intervalText = "";
                noAnchor = null;
            } else {
                noAnchor = null;
                intervalText = formatElapsed(context, elapsedMs);
            }
            // Time text preference: the timer range, then the record's time text, else the HH:mm
            // of the display time set above.
            pick: {
                if (rangeText != null) {
                    if (StringsKt.isBlank(rangeText)) {
                        rangeText = null;
                    }
                    if (rangeText != null) {
                        text = rangeText;
                        break pick;
                    }
                }
                if (StringsKt.isBlank(recordTimeText)) {
                    recordTimeText = null;
                }
                if (recordTimeText != null) {
                    text = recordTimeText;
                }
            }
            // The chronometer base is set only in chronometer mode, while anchorMs is returned in
            // both modes for the interval color.
            Long chronometerAnchor = useChronometer ? anchorMs : noAnchor;
            return new TraceBoardMetaDisplay(text, intervalText, chronometerAnchor, anchorMs);
        }
        String noRecord = context.getString(R.string.widget_empty_record);
        return new TraceBoardMetaDisplay(noRecord, "", null, null);
    }

    /**
     * Parses the latest-record wrapper: createTime defaults to "", recordData may be null, and a
     * blank matchedTraceType becomes null. Null or blank input and malformed JSON give null.
     */
    public final TraceBoardLatestPayload parseLatestPayload(String recordJson) {
        TraceBoardLatestPayload payload = null;
        if (recordJson != null && !StringsKt.isBlank(recordJson)) {
            try {
                JSONObject object = new JSONObject(recordJson);
                String createTime = object.optString("createTime", "");
                JSONObject recordData = object.optJSONObject("recordData");
                String matched = object.optString("matchedTraceType", "");
                String matchedTraceType = StringsKt.isBlank(matched) ? null : matched;
                payload = new TraceBoardLatestPayload(createTime, recordData, matchedTraceType);
            } catch (Exception e) {}
        }
        return payload;
    }

    /**
     * Renders a picker preview with fixed negative ids, -92001 for medium and -92002 for large,
     * and with the size's default slot types instead of saved ones. A non-positive id makes
     * buildRootViews skip diagnostics and use PremiumAccessState.Premium without a lookup. Both
     * cases build the same layout spec.
     */
    public final RemoteViews buildPreview(Context context, WidgetSize size) {
        WidgetSize medium = WidgetSize.MEDIUM;
        int previewId = size == medium ? -92001 : -92002;
        TraceBoardLayoutSpec layoutSpec;
        switch (size) {
            case MEDIUM:
                layoutSpec = new TraceBoardLayoutSpec(R.layout.widget_trace_board, R.layout.widget_trace_board,
                        R.id.trace_board_container, R.id.trace_board_title, R.id.trace_board_slots,
                        R.layout.widget_trace_board_row, R.layout.widget_trace_board_row);
                break;
            case LARGE:
                layoutSpec = new TraceBoardLayoutSpec(R.layout.widget_trace_board, R.layout.widget_trace_board,
                        R.id.trace_board_container, R.id.trace_board_title, R.id.trace_board_slots,
                        R.layout.widget_trace_board_row, R.layout.widget_trace_board_row);
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return buildRootViews(context, previewId, size,
                size == medium ? TraceBoardMediumWidgetProvider.class : TraceBoardLargeWidgetProvider.class,
                layoutSpec, size.getDefaultTypes());
    }

    /**
     * Reads options as a JSON array of strings and drops entries that are empty after trimming;
     * input that is not a JSON array is split on commas instead. '["A"," ","B"]' gives [A, B], and
     * "A, B,,C" gives [A, B, C].
     */
    public final List parseLabelOptions(String raw) {
        List options;
        try {
            JSONArray array = new JSONArray(raw);
            List builder = CollectionsKt.createListBuilder();
            int length = array.length();
            for (int index = 0; index < length; index++) {
                String option = array.optString(index, "");
                CharSequence trimmed = StringsKt.trim(option).toString();
                if (trimmed.length() > 0) {
                    builder.add(trimmed);
                }
            }
            options = CollectionsKt.build(builder);
        } catch (Exception e) {
            // Fallback for input that is not a JSON array: split on commas, trim each part, and
            // drop empty ones.
            Iterable parts = StringsKt.split(raw, new String[]{","}, false, 0);
            ArrayList trimmedParts = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts, 10));
            for (String part : (Iterable<String>) parts) {
                trimmedParts.add(StringsKt.trim(part).toString());
            }
            options = new ArrayList<>();
            Iterator iterator = trimmedParts.iterator();
            while (iterator.hasNext()) {
                Object part = iterator.next();
                if (((String) part).length() > 0) {
                    options.add(part);
                }
            }
        }
        return options;
    }

    /**
     * Builds the whole board for one widget id. Slot types come from slotTypesOverride when given,
     * else from preferences, and are normalized to exactly the size's slot count. Records, custom
     * type options and both timers are loaded once and shared by all rows. Rows use the expanded
     * or compact row layout chosen by the stored content size, are bound in slot order and
     * appended to the row container; the premium overlay is bound last.
     */
    public final RemoteViews buildRootViews(Context context, int widgetId, WidgetSize size, Class providerClass,
            TraceBoardLayoutSpec layoutSpec, List slotTypesOverride) {
        String configuredId = configuredBabyId(context, size, widgetId);
        String effectiveBabyId = resolveBabyId(context, size, widgetId);
        boolean missingBaby;
        // missingBaby means a baby id was configured but resolveBabyId found no such baby in the
        // database. An unconfigured widget uses the active baby instead and is not treated as
        // missing.
        if (configuredId != null && !StringsKt.isBlank(configuredId) && (effectiveBabyId == null || StringsKt.isBlank(effectiveBabyId))) {
            missingBaby = true;
        } else {
            missingBaby = false;
        }
        List types = normalizeSlotTypes(slotTypesOverride == null ? slotTypes(context, size, widgetId)
                : slotTypesOverride, size.getDefaultTypes(), size.getSlotCount());
        Map typeOptions = effectiveBabyId != null && !StringsKt.isBlank(effectiveBabyId)
                ? loadCustomTypeOptions(context, effectiveBabyId) : MapsKt.emptyMap();
        Map recordJsons = new LinkedHashMap<>();
        if (effectiveBabyId != null && !StringsKt.isBlank(effectiveBabyId)) {
            // One latest-record lookup runs per distinct type, so two slots showing the same type
            // share an entry. Without a baby the map stays empty and each row parses a null
            // payload.
            for (String type : (List<String>) CollectionsKt.distinct(types)) {
                recordJsons.put(type, FeedingRecordWidgetProvider.companion.buildLatestRecordJson(context, type,
                        effectiveBabyId));
            }
        }
        BreastWidgetController.Companion breastController = BreastWidgetController.companion;
        FeedingRecordWidgetProvider.Companion provider = FeedingRecordWidgetProvider.companion;
        // Breast and sleep timer state is read by widget id once and shared by all rows of those
        // types.
        BreastWidgetController.BreastTimerData breastTimer =
                breastController.parseTimerData(provider.getBreastTimerState(context, widgetId));
        SleepWidgetController.SleepTimerData sleepTimer =
                SleepWidgetController.companion.parseTimerState(provider.getSleepTimerState(context, widgetId));
        ContentSize sizeLevel = contentSize(context, size, widgetId);
        // Widget id 0 and the negative preview ids skip the render_config log.
        if (widgetId > 0) {
            WidgetDiagnostics diagnostics = WidgetDiagnostics.INSTANCE;
            diagnostics.log("render_config",
                    "size=" + size.getKey() + " configuredBabyRef=" + diagnostics.hashId(configuredId)
                    + " effectiveBabyRef=" + diagnostics.hashId(effectiveBabyId) + " missingBaby=" + missingBaby
                    + " types=" + CollectionsKt.joinToString(types, ",", "", "", -1, "...", null) + " contentSize="
                    + sizeLevel.getKey());
        }
        // The stored content size chooses expanded or compact layouts for both the root and the
        // rows.
        int rootLayout = sizeLevel.isExpanded() ? layoutSpec.getLayoutResId() : layoutSpec.getCompactLayoutResId();
        int rowLayout = sizeLevel.isExpanded() ? layoutSpec.getRowLayoutResId() : layoutSpec.getCompactRowLayoutResId();
        // Dark mode is read once per render and passed to every row.
        boolean dark = isDarkMode(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), rootLayout);
        applyTheme(views, layoutSpec, dark);
        WidgetStyleHelper.INSTANCE.applyRootStyle(views, context, sizeLevel.getScaleFactor());
        PremiumAccessState accessState;
        // Non-positive ids, which previews use, skip the access lookup and count as premium.
        if (widgetId <= 0) {
            accessState = PremiumAccessState.Premium.INSTANCE;
        } else {
            accessState = WidgetPremiumAccess.resolveAccessState$default(WidgetPremiumAccess.INSTANCE, context,
                    size.getPremiumFeature(), effectiveBabyId, 0L, 8, null);
        }
        bindHeader(context, views, layoutSpec.getHeaderId(), effectiveBabyId, missingBaby);
        // The container is emptied before rows are added, so it holds only the rows built below.
        views.removeAllViews(layoutSpec.getRowContainerId());
        List bindingsBuilder = CollectionsKt.createListBuilder();
        int slotCount = size.getSlotCount();
        // Each binding keeps its original slot index, which requestCode uses, and a slot whose
        // type is blank after trimming gets no row.
        for (int index = 0; index < slotCount; index++) {
            String type = (String) CollectionsKt.getOrNull(types, index);
            String trimmedType;
            if (type != null) {
                trimmedType = StringsKt.trim(type).toString();
            } else {
                trimmedType = null;
            }
            if (trimmedType == null) {
                trimmedType = "";
            }
            if (trimmedType.length() > 0) {
                bindingsBuilder.add(new TraceBoardSlotBinding(index, trimmedType));
            }
        }
        List bindings = CollectionsKt.build(bindingsBuilder);
        Iterator iterator = bindings.iterator();
        int position = 0;
        // position counts bound rows, not slots, so isLast refers to the last row actually shown.
        while (iterator.hasNext()) {
            Object item = iterator.next();
            int nextPosition = position + 1;
            if (position < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            TraceBoardSlotBinding binding = (TraceBoardSlotBinding) item;
            RemoteViews rowViews = new RemoteViews(context.getPackageName(), rowLayout);
            WidgetStyleHelper.INSTANCE.applyRowStyle(rowViews, context, sizeLevel.getScaleFactor());
            WidgetDiagnostics diagnostics = WidgetDiagnostics.INSTANCE;
            int slotIndex = binding.getIndex();
            String traceType = binding.getTraceType();
            // Per-iteration copies give the lambda effectively final values; writing them back
            // below leaves missingBaby and effectiveBabyId unchanged.
            boolean rowMissingBaby = missingBaby;
            String rowBabyId = effectiveBabyId;
            Map rowRecordJsons = recordJsons;
            boolean rowDark = dark;
            int rowPosition = position;
            diagnostics.runWithRow(slotIndex, traceType, () -> bindSlotRow(context, rowViews, widgetId, providerClass,
                    binding, rowBabyId, typeOptions, rowRecordJsons, breastTimer, sleepTimer, rowMissingBaby, rowDark,
                    rowPosition, bindings));
            views.addView(layoutSpec.getRowContainerId(), rowViews);
            position = nextPosition;
            missingBaby = rowMissingBaby;
            effectiveBabyId = rowBabyId;
        }
        bindPremiumOverlay(context, views, widgetId, effectiveBabyId, size.getPremiumFeature(), accessState,
                providerClass);
        return views;
    }

    /**
     * Reads saved slot types from a JSON array and drops blank entries before normalizing, so
     * later entries shift left. ["a", "", "b"] with defaults [d0, d1, d2] and count 3 gives [a, b,
     * d2]. Null, blank or malformed JSON returns defaultTypes itself, without normalizing it to
     * count.
     */
    public final List parseSlotTypes(String savedSlotTypesJson, List defaultTypes, int count) {
        if (savedSlotTypesJson != null && !StringsKt.isBlank(savedSlotTypesJson)) {
            try {
                JSONArray array = new JSONArray(savedSlotTypesJson);
                List saved = new ArrayList<>();
                int length = array.length();
                for (int index = 0; index < length; index++) {
                    String type = array.optString(index, "");
                    CharSequence trimmed = StringsKt.trim(type).toString();
                    if (trimmed.length() > 0) {
                        saved.add(trimmed);
                    }
                }
                defaultTypes = normalizeSlotTypes(saved, defaultTypes, count);
            } catch (Exception e) {}
        }
        return defaultTypes;
    }

    /**
     * Every data-changing action a board control sends must be listed here. Unlisted actions
     * bypass the access check in handleWidgetIntent. The trial action is deliberately absent because it
     * is handled first.
     */
    public final boolean isPremiumAction(String action) {
        // Matching is exact and case-sensitive. handleWidgetIntent returns on a null action before
        // calling here, since a switch on null would throw.
        switch (action) {
            case "top.ralriria.apk.widget.TRACE_BOARD_CUSTOM_TIMER_STOP":
            case "top.ralriria.apk.widget.BREAST_PAUSE_LEFT":
            case "top.ralriria.apk.widget.TRACE_BOARD_SAVE":
            case "top.ralriria.apk.widget.BREAST_STOP":
            case "top.ralriria.apk.widget.TRACE_BOARD_MUTATE":
            case "top.ralriria.apk.widget.BREAST_RESUME_RIGHT":
            case "top.ralriria.apk.widget.SLEEP_STOP":
            case "top.ralriria.apk.widget.BREAST_START_RIGHT":
            case "top.ralriria.apk.widget.TRACE_BOARD_CUSTOM_TIMER_CYCLE_LABEL":
            case "top.ralriria.apk.widget.BREAST_PAUSE_RIGHT":
            case "top.ralriria.apk.widget.SLEEP_PAUSE":
            case "top.ralriria.apk.widget.SLEEP_START":
            case "top.ralriria.apk.widget.BREAST_RESUME_LEFT":
            case "top.ralriria.apk.widget.TRACE_BOARD_CUSTOM_TIMER_TOGGLE":
            case "top.ralriria.apk.widget.SLEEP_RESUME":
            case "top.ralriria.apk.widget.BREAST_START_LEFT":
                return true;
            default:
                break;
        }
        return false;
    }

    // Unique PendingIntent request code per widget, slot and control.
    public final int requestCode(int widgetId, int slotIndex, int control) {
        // Example: widget 12, slot 2, control 45 gives 12000 + 40 + 45 = 12085.
        return widgetId * 1000 + slotIndex * 20 + control;
    }

    /**
     * Seconds per side. Without a timer they are the record's leftDuration and rightDuration. With
     * a timer, a running side adds the whole seconds since its start to its banked duration, and a
     * stopped side shows its banked value. Example: 120 s banked and started 45 s ago gives 165.
     * Both results are clamped at zero.
     */
    public final Pair breastDurations(BreastWidgetController.BreastTimerData breastTimer, JSONObject recordData) {
        long now = System.currentTimeMillis();
        int left = RangesKt.coerceAtLeast(breastTimer == null ? recordData != null ? recordData.optInt("leftDuration", 0) : 0
                : breastTimer.getLeftTimerRunning() && breastTimer.getLeftStartTime() != null
                ? breastTimer.getLeftDuration()
                + (int) ((now - breastTimer.getLeftStartTime().longValue()) / 1000L)
                : breastTimer.getLeftDuration(), 0);
        int right;
        if (breastTimer == null) {
            right = recordData != null ? recordData.optInt("rightDuration", 0) : 0;
        } else if (breastTimer.getRightTimerRunning() && breastTimer.getRightStartTime() != null) {
            int baseSeconds = breastTimer.getRightDuration();
            right = (int) ((now - breastTimer.getRightStartTime()) / 1000L) + baseSeconds;
        } else {
            right = breastTimer.getRightDuration();
        }
        int clampedRight = RangesKt.coerceAtLeast(right, 0);
        return TuplesKt.to(left, clampedRight);
    }

    /**
     * Removes the board's per-widget keys and the provider's baby key for this id. Drafts and
     * timers, which are keyed by baby, are left in place.
     */
    public final void clearWidgetPrefs(Context context, WidgetSize size, int widgetId) {
        SharedPreferences.Editor editor = context.getSharedPreferences("feeding_widget_prefs", 0).edit();
        TraceBoardWidgetRenderer renderer = INSTANCE;
        editor.remove(renderer.babyIdPrefKey(size, widgetId));
        editor.remove(renderer.slotTypesKey(size, widgetId));
        editor.remove(renderer.contentSizeKey(size, widgetId));
        editor.remove(FeedingRecordWidgetProvider.companion.babyIdKey(widgetId));
        editor.apply();
    }

    /**
     * Picks the timer's label if it is one of the options, else the stored draft if it is one,
     * else CollectionsKt.firstOrNull(options). Empty options give null.
     */
    public final String resolveSelectedLabel(Context context, String traceType, String babyId, TimerState timerState,
            List options) {
        boolean empty = options.isEmpty();
        String selected = null;
        if (empty) {
            return null;
        }
        // A timer label that trims to empty or is not among the options falls through to the
        // draft.
        if (timerState != null) {
            String label = timerState.getSelectedLabel();
            if (label != null) {
                String trimmed = StringsKt.trim(label).toString();
                if (trimmed != null) {
                    if (trimmed.length() <= 0 || !options.contains(trimmed)) {
                        trimmed = null;
                    }
                    if (trimmed != null) {
                        selected = trimmed;
                        return selected == null ? (String) CollectionsKt.firstOrNull(options) : selected;
                    }
                }
            }
        }
        String draft = loadLabelDraft(context, babyId, traceType);
        if (draft != null && options.contains(draft)) {
            selected = draft;
        }
        return selected == null ? (String) CollectionsKt.firstOrNull(options) : selected;
    }

    /**
     * Broadcast back to the provider carrying the trace type and baby, used by the custom timer's
     * label, toggle and stop controls. handleWidgetIntent trims both extras and skips the action
     * if either is blank.
     */
    public final PendingIntent customTimerIntent(Context context, Class providerClass, String action, int widgetId,
            String traceType, String babyId, int requestCode) {
        PremiumFeature feature = premiumFeatureFor(providerClass);
        Intent intent = new Intent(context, providerClass);
        intent.setAction(action);
        intent.putExtra("appWidgetId", widgetId);
        intent.putExtra("trace_board_trace_type", traceType);
        intent.putExtra("trace_board_baby_id", babyId);
        intent.putExtra("widget_premium_feature", feature.getKey());
        intent.putExtra("widget_premium_baby_id", babyId);
        // Extras are refreshed on every rebuild, and the host cannot fill in the intent. Extras
        // don't make PendingIntents distinct, so each control needs its own request code.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Without a timer, the record's duration is shown, clamped at zero; with one,
     * TimerState.durationSeconds at the current time, also clamped at zero.
     */
    public final int customTimerSeconds(TimerState timerState, JSONObject recordData) {
        if (timerState == null) {
            return RangesKt.coerceAtLeast(recordData != null ? recordData.optInt("duration", 0) : 0, 0);
        }
        return RangesKt.coerceAtLeast(timerState.durationSeconds(System.currentTimeMillis()), 0);
    }

    /**
     * Broadcast for a draft change. draftAction names the step, such as bottle_inc_amount, and
     * handleWidgetIntent passes it to mutateDraft together with the trace type and baby.
     */
    public final PendingIntent mutateIntent(Context context, Class providerClass, int widgetId, String traceType,
            String babyId, String draftAction, int requestCode) {
        PremiumFeature feature = premiumFeatureFor(providerClass);
        Intent intent = new Intent(context, providerClass);
        intent.setAction("top.ralriria.apk.widget.TRACE_BOARD_MUTATE");
        intent.putExtra("appWidgetId", widgetId);
        intent.putExtra("trace_board_trace_type", traceType);
        intent.putExtra("trace_board_baby_id", babyId);
        intent.putExtra("trace_board_draft_action", draftAction);
        intent.putExtra("widget_premium_feature", feature.getKey());
        intent.putExtra("widget_premium_baby_id", babyId);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A configured baby id is returned only while the database still has that baby; otherwise the
     * result is null, with no fallback to the active baby. That null is what makes buildRootViews
     * report missingBaby. Without a configured id, the provider's active baby id is used.
     */
    public final String resolveBabyId(Context context, WidgetSize size, int widgetId) {
        String configured = configuredBabyId(context, size, widgetId);
        if (configured != null && !StringsKt.isBlank(configured)) {
            DatabaseHandler database = DatabaseHandler.getInstance(context);
            database.initDatabase();
            return database.getBabyById(configured) == null ? null : configured;
        }
        return FeedingRecordWidgetProvider.companion.getActiveBabyId(context);
    }

    /**
     * Opens the app's add-record flow for the type. Baby extras are added only for a non-blank id,
     * so rows without a baby open the flow with no baby set.
     */
    public final PendingIntent openRecordIntent(Context context, int widgetId, Class providerClass, String traceType,
            String babyId, int requestCode) {
        PremiumFeature feature = premiumFeatureFor(providerClass);
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is required when starting an activity from a widget context. The other two
        // reuse an open MainActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("action", "add_record_from_strip_widget");
        intent.putExtra("widget_id", widgetId);
        intent.putExtra("trace_type", traceType);
        intent.putExtra("widget_premium_feature", feature.getKey());
        if (babyId != null && !StringsKt.isBlank(babyId)) {
            intent.putExtra("baby_id", babyId);
            intent.putExtra("widget_premium_baby_id", babyId);
        }
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Prefers the baby id carried by the intent, trimmed; a missing or blank extra falls back to
     * resolveBabyId for this widget.
     */
    public final String babyIdFromIntent(Context context, Intent intent, WidgetSize size, int widgetId) {
        String extra = intent.getStringExtra("trace_board_baby_id");
        String babyId;
        if (extra != null) {
            babyId = StringsKt.trim(extra).toString();
        } else {
            babyId = null;
        }
        if (babyId == null) {
            babyId = "";
        }
        if (babyId.length() > 0) {
            return babyId;
        }
        return resolveBabyId(context, size, widgetId);
    }

    /**
     * Opens the app's premium screen for the feature and passes the baby when one is known.
     */
    public final PendingIntent openPremiumIntent(Context context, PremiumFeature feature, String babyId,
            int requestCode) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("action", "open_premium_from_widget");
        intent.putExtra("widget_premium_feature", feature.getKey());
        if (babyId != null && !StringsKt.isBlank(babyId)) {
            intent.putExtra("baby_id", babyId);
            intent.putExtra("widget_premium_baby_id", babyId);
        }
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Chooses the section for a slot type. Bottle feeding and jaundice share the bottle section
     * through the two break cases; sleep, suck, breast and diaper have their own sections. A
     * custom timer uses the sleep section, a custom type with label metadata uses the label chip,
     * and everything else, temperature included, is plain content. The timer test comes first, so
     * a custom timer with labels is still SLEEP.
     */
    public final TraceBoardRowType resolveRowType(String traceType, TraceBoardCustomLabelMeta labelMeta,
            boolean isTimer) {
        switch (traceType) {
            case "trace_type_bottle_feeding":
                break;
            case "trace_type_jaundice":
                break;
            case "trace_type_sleep":
                return TraceBoardRowType.SLEEP;
            case "trace_type_suck":
                return TraceBoardRowType.SUCK;
            case "trace_type_breast_feeding":
                return TraceBoardRowType.BREAST;
            case "trace_type_diaper":
                return TraceBoardRowType.DIAPER;
            default:
                return StringsKt.startsWith(traceType, "trace_type_custom_", false) && isTimer ? TraceBoardRowType.SLEEP
                        : StringsKt.startsWith(traceType, "trace_type_custom_", false) && labelMeta != null
                        ? TraceBoardRowType.CUSTOM_LABEL : TraceBoardRowType.CONTENT;
        }
        return TraceBoardRowType.BOTTLE;
    }

    /**
     * Draws the row action icon: a 32 dp circle filled with the color blended 88% toward white,
     * outlined and overlaid with the drawable in lighter, partly transparent shades of the same
     * color. Example at density 3: a 96 px bitmap, a 3 px stroke, radius 46.5 so the stroke stays
     * inside the bitmap, and the icon drawn within bounds 12 to 84.
     */
    public final Bitmap createActionIcon(Context context, int color, int iconRes) {
        float density = context.getResources().getDisplayMetrics().density;
        int size = RangesKt.coerceAtLeast(MathKt.roundToInt(32.0F * density), 1);
        float strokeWidth = RangesKt.coerceAtLeast(density * 1.0F, 1.0F);
        int inset = RangesKt.coerceAtLeast(MathKt.roundToInt(density * 4.0F), 1);
        int fillColor = blendColors(color, -1, 0.88F);
        int strokeColor = withAlpha(blendColors(color, -1, 0.62F), 0.58F);
        int iconColor = withAlpha(blendColors(color, -1, 0.52F), 0.82F);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float center = size / 2.0F;
        float radius = center - strokeWidth / 2.0F;
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        Paint fillPaint = new Paint(1);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);
        canvas.drawCircle(center, center, radius, fillPaint);
        Paint strokePaint = new Paint(1);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(strokeColor);
        canvas.drawCircle(center, center, radius, strokePaint);
        // mutate gives the tint its own drawable state, so other users of the same resource keep
        // their color. A missing drawable leaves only the circle.
        Drawable drawable = context.getDrawable(iconRes);
        Drawable icon;
        if (drawable != null) {
            icon = drawable.mutate();
        } else {
            icon = null;
        }
        if (icon != null) {
            icon.setTint(iconColor);
            int end = size - inset;
            icon.setBounds(inset, inset, end, end);
            icon.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Maps the provider class to its premium feature; any class other than the medium provider,
     * unknown ones included, maps to BOARD_LARGE.
     */
    public final PremiumFeature premiumFeatureFor(Class providerClass) {
        return Intrinsics.areEqual(providerClass, TraceBoardMediumWidgetProvider.class) ? PremiumFeature.BOARD_MEDIUM
                : Intrinsics.areEqual(providerClass, TraceBoardLargeWidgetProvider.class) ? PremiumFeature.BOARD_LARGE
                : PremiumFeature.BOARD_LARGE;
    }

    /**
     * Broadcast that makes handleWidgetIntent call saveRecord for the row's trace type and baby.
     */
    public final PendingIntent saveIntent(Context context, Class providerClass, int widgetId, String traceType,
            String babyId, int requestCode) {
        PremiumFeature feature = premiumFeatureFor(providerClass);
        Intent intent = new Intent(context, providerClass);
        intent.setAction("top.ralriria.apk.widget.TRACE_BOARD_SAVE");
        intent.putExtra("appWidgetId", widgetId);
        intent.putExtra("trace_board_trace_type", traceType);
        intent.putExtra("trace_board_baby_id", babyId);
        intent.putExtra("widget_premium_feature", feature.getKey());
        intent.putExtra("widget_premium_baby_id", babyId);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A timer's position wins; otherwise the per-baby draft is used, which may be null.
     */
    public final String sleepPosition(Context context, SleepWidgetController.SleepTimerData sleepTimer,
            String babyId) {
        String position;
        if (sleepTimer != null) {
            position = sleepTimer.getSleepPositionString();
            if (position != null) {
                return position;
            }
        }
        position = loadSleepPositionDraft(context, babyId);
        return position;
    }

    /**
     * Broadcast that starts a trial; handleWidgetIntent handles it before any access check.
     */
    public final PendingIntent startTrialIntent(Context context, Class providerClass, int widgetId,
            PremiumFeature feature, String babyId, int requestCode) {
        Intent intent = new Intent(context, providerClass);
        intent.setAction("top.ralriria.apk.widget.WIDGET_PREMIUM_START_TRIAL");
        intent.putExtra("appWidgetId", widgetId);
        intent.putExtra("widget_premium_feature", feature.getKey());
        if (babyId != null && !StringsKt.isBlank(babyId)) {
            intent.putExtra("widget_premium_baby_id", babyId);
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A running timer counts the seconds since its create time, and a stopped one uses its stored
     * duration; both are clamped at zero. Without a timer, the record's duration is returned
     * unclamped.
     */
    public final int sleepSeconds(SleepWidgetController.SleepTimerData sleepTimer, JSONObject recordData) {
        long now = System.currentTimeMillis();
        int seconds = 0;
        if (sleepTimer == null) {
            if (recordData != null) {
                seconds = recordData.optInt("duration", 0);
            }
        } else {
            seconds = sleepTimer.isRunning() ? RangesKt.coerceAtLeast((int) ((now - sleepTimer.getCreateTime()) / 1000L), 0)
                    : RangesKt.coerceAtLeast(sleepTimer.getDuration(), 0);
        }
        return seconds;
    }

    /**
     * Broadcast for breast and sleep timer actions, whose handlers act on the widget id alone. The
     * baby id is resolved here only so handleWidgetIntent can check access for it.
     */
    public final PendingIntent timerActionIntent(Context context, Class providerClass, String action, int widgetId,
            int requestCode) {
        PremiumFeature feature = premiumFeatureFor(providerClass);
        String babyId = resolveBabyId(context, sizeFor(providerClass), widgetId);
        Intent intent = new Intent(context, providerClass);
        intent.setAction(action);
        intent.putExtra("appWidgetId", widgetId);
        intent.putExtra("widget_premium_feature", feature.getKey());
        if (babyId != null && !StringsKt.isBlank(babyId)) {
            intent.putExtra("widget_premium_baby_id", babyId);
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * System display density, or 1.0 if reading it throws.
     */
    public final float screenDensity() {
        float density = 1.0F;
        try {
            density = Resources.getSystem().getDisplayMetrics().density;
        } catch (Throwable e) {}
        return density;
    }

    /**
     * Key in FlutterSharedPreferences, for example active_custom_timer_state:<babyId>:custom_nap.
     * saveCustomTimerState builds its sync timestamp keys from the same babyId and timerType pair.
     */
    public final String customTimerStateKey(String babyId, String timerType) {
        return "active_custom_timer_state:" + babyId + ":" + timerType;
    }

    /**
     * A custom type found in the per-baby option map is used directly. Any other type gets an
     * option built from the provider's type info and backgrounds, with no label metadata.
     */
    public final TraceBoardTraceTypeOption resolveTypeOption(Context context, String traceType, Map typeOptions) {
        TraceBoardTraceTypeOption option = (TraceBoardTraceTypeOption) typeOptions.get(traceType);
        if (option != null) {
            return option;
        }
        FeedingRecordWidgetProvider.Companion provider = FeedingRecordWidgetProvider.companion;
        FeedingRecordWidgetProvider.TraceTypeInfo info = provider.getTraceTypeInfo(context, traceType, null);
        return new TraceBoardTraceTypeOption(traceType, info.getEmoji(), info.getName(), info.getColor(),
                provider.getTraceTypeBackground(traceType), provider.getButtonBackground(traceType), null, false, 128, null);
    }

    /**
     * Moves the sleep position one step. If a sleep timer exists, the new position is written into
     * the timer JSON under the provider's sleepTimerKey for the baby, with none stored as JSON
     * null. Checked exceptions such as JSONException are rethrown unchecked.
     */
    public final void cycleSleepPosition(Context context, int widgetId, String babyId) {
        try {
            FeedingRecordWidgetProvider.Companion provider = FeedingRecordWidgetProvider.companion;
            String timerJson = provider.getSleepTimerState(context, widgetId);
            SleepWidgetController.SleepTimerData sleepTimer = SleepWidgetController.companion.parseTimerState(timerJson);
            String currentPosition;
            if (sleepTimer == null || (currentPosition = sleepTimer.getSleepPositionString()) == null) {
                currentPosition = loadSleepPositionDraft(context, babyId);
            }
            String nextPosition = nextSleepPosition(currentPosition);
            if (sleepTimer != null) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", 0);
                String timerKey = provider.sleepTimerKey(babyId);
                JSONObject object = new JSONObject(timerJson == null ? "{}" : timerJson);
                if (nextPosition == null) {
                    object.put("sleepPositionString", JSONObject.NULL);
                } else {
                    object.put("sleepPositionString", nextPosition);
                }
                sharedPreferences.edit().putString(timerKey, object.toString()).apply();
            }
            // The draft is written even when a timer exists, so sleepPosition still has the
            // position after the timer is gone; reaching none removes the draft key.
            saveSleepPositionDraft(context, babyId, nextPosition);
        } catch (Throwable e) {
            // sneakyThrow rethrows the original exception unchanged, so the outer throw is never
            // reached.
            throw sneakyThrow(e);
        }
    }

    /**
     * Falls back to #42A5F5 when the type has no usable color.
     */
    public final int resolveTypeColor(String colorHex) {
        Integer color = parseColorHex(colorHex);
        return color != null ? color.intValue() : Color.parseColor("#42A5F5");
    }

    /**
     * Returns the amount label for known keys: small and large in plain and prefixed forms, and
     * medium in both forms through the break cases. Null and unknown values give null, which
     * bindDiaperRow shows as small.
     */
    public final String diaperAmountLabel(Context context, String amount) {
        if (amount != null) {
            switch (amount) {
                case "medium":
                    break;
                case "diaper_amount_large":
                    return context.getString(R.string.diaper_amount_large);
                case "diaper_amount_small":
                    return context.getString(R.string.diaper_amount_small);
                case "large":
                    return context.getString(R.string.diaper_amount_large);
                case "small":
                    return context.getString(R.string.diaper_amount_small);
                case "diaper_amount_medium":
                    break;
                default:
                    return null;
            }
            return context.getString(R.string.diaper_amount_medium);
        }
        return null;
    }

    /**
     * Stores the trimmed label under trace_board_custom_timer_label_draft_<babyId>_<traceType>; a
     * null or blank label removes the key.
     */
    public final void saveLabelDraft(Context context, String babyId, String traceType, String label) {
        SharedPreferences.Editor editor = context.getSharedPreferences("feeding_widget_prefs", 0).edit();
        if (label != null && !StringsKt.isBlank(label)) {
            editor.putString("trace_board_custom_timer_label_draft_" + babyId + "_" + traceType,
                    StringsKt.trim(label).toString());
        } else {
            editor.remove("trace_board_custom_timer_label_draft_" + babyId + "_" + traceType);
        }
        editor.apply();
    }

    /**
     * Mixed and poop each have a plain and a prefixed spelling; null and any other value show pee.
     */
    public final String diaperTypeLabel(Context context, String type) {
        if (type != null) {
            switch (type) {
                case "both":
                    return context.getString(R.string.diaper_mixed);
                case "poop":
                    return context.getString(R.string.diaper_poop);
                case "diaper_type_poop":
                    return context.getString(R.string.diaper_poop);
                case "mixed":
                    return context.getString(R.string.diaper_mixed);
                case "diaper_type_mixed":
                    return context.getString(R.string.diaper_mixed);
                default:
                    break;
            }
        }
        return context.getString(R.string.diaper_pee);
    }

    /**
     * Writes or removes the custom timer JSON for the baby and type, bumps the local update
     * timestamp, removes the server timestamp and enqueues a sync with WidgetTimerSyncScheduler.
     * Non-custom trace types are ignored. When the type has label metadata, the selected label is
     * also written into labelValues under the label attribute id.
     */
    public final void saveCustomTimerState(Context context, String traceType, String babyId, TimerState state,
            boolean syncNow) {
        try {
            String timerType = customTimerType(traceType);
            if (timerType == null) {
                return;
            }
            boolean noState = false;
            SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", 0);
            String stateKey = customTimerStateKey(babyId, timerType);
            String updateKey = "active_timer_sync_update_ts:" + babyId + ":" + timerType;
            String serverKey = "active_timer_sync_server_ts:" + babyId + ":" + timerType;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (state == null) {
                editor.remove(stateKey);
            } else {
                JSONObject object = state.toJson(System.currentTimeMillis());
                TraceBoardCustomLabelMeta labelMeta = INSTANCE.loadLabelMeta(context, traceType, babyId);
                String label = state.getSelectedLabel();
                String trimmedLabel = null;
                if (label != null) {
                    String trimmed = StringsKt.trim(label).toString();
                    if (trimmed != null && trimmed.length() > 0) {
                        trimmedLabel = trimmed;
                    }
                }
                if (labelMeta != null && trimmedLabel != null) {
                    JSONObject labelValues = new JSONObject();
                    labelValues.put(labelMeta.getAttributeId(), trimmedLabel);
                    object.put("labelValues", labelValues);
                }
                editor.putString(stateKey, object.toString());
            }
            // The update timestamp only moves forward: it is the larger of now and the previous
            // value plus 1. If the clock reads 990 after a stored 1000, 1001 is written.
            long updateTs = Math.max(System.currentTimeMillis(), sharedPreferences.getLong(updateKey, 0L) + 1L);
            editor.putLong(updateKey, updateTs);
            editor.remove(serverKey);
            editor.apply();
            // apply updates the in-memory preferences at once and writes to disk later, so reads
            // through the same preferences after this point see the new state.
            WidgetTimerSyncScheduler.INSTANCE.enqueueSync(context, babyId, timerType,
                    "trace_board_custom_timer_state_saved", syncNow);
            AppLogger.INSTANCE.info("TraceBoardWidget",
                    "save custom timer state traceType=" + traceType + " babyId=" + babyId + " timerType=" + timerType
                    + " hasState=" + (state != null ? true : noState) + " updateTs=" + updateTs);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Relative-time buckets based on whole minutes. Input that is non-positive or under 1 minute
     * gives just now. Under 60 minutes shows minutes, and under 24 hours shows hours plus any
     * remaining minutes. Under 30 days shows days, then 30-day months, then 12-month years.
     * Example: 5,400,000 ms is 90 minutes, shown as 1 hour and 30 minutes; 400 days is 13 months,
     * shown as 1 year.
     */
    public final String formatElapsed(Context context, long elapsedMs) {
        if (elapsedMs <= 0L) {
            return context.getString(R.string.time_just_now);
        }
        int minutes = (int) (elapsedMs / 1000L) / 60;
        int hours = minutes / 60;
        int days = hours / 24;
        String text;
        if (minutes < 1) {
            text = context.getString(R.string.time_just_now);
        } else if (minutes < 60) {
            text = context.getString(R.string.time_minutes_ago, Integer.valueOf(minutes));
        } else if (hours < 24) {
            int remainingMinutes = minutes % 60;
            if (remainingMinutes > 0) {
                text = context.getString(R.string.time_hours_minutes_ago, Integer.valueOf(hours),
                        Integer.valueOf(remainingMinutes));
            } else {
                text = context.getString(R.string.time_hours_ago, Integer.valueOf(hours));
            }
        } else if (days < 30) {
            text = context.getString(R.string.time_days_ago, Integer.valueOf(days));
        } else {
            int months = days / 30;
            if (months < 12) {
                text = context.getString(R.string.time_months_ago, Integer.valueOf(months));
            } else {
                text = context.getString(R.string.time_years_ago, Integer.valueOf(months / 12));
            }
        }
        return text;
    }

    /**
     * Formats sleepSeconds with the shared duration formatter; for a running timer this text stays
     * hidden behind the chronometer.
     */
    public final String sleepDurationText(Context context, SleepWidgetController.SleepTimerData sleepTimer,
            JSONObject recordData) {
        int seconds = sleepSeconds(sleepTimer, recordData);
        return FeedingWidgetHelpers.companion.formatDurationText(context, seconds);
    }

    /**
     * Stores the position under trace_board_sleep_position_draft_<babyId>. Null or blank removes
     * the key, which is how cycling back to none is saved.
     */
    public final void saveSleepPositionDraft(Context context, String babyId, String position) {
        SharedPreferences.Editor editor = context.getSharedPreferences("feeding_widget_prefs", 0).edit();
        if (position != null && !StringsKt.isBlank(position)) {
            editor.putString("trace_board_sleep_position_draft_" + babyId, position);
        } else {
            editor.remove("trace_board_sleep_position_draft_" + babyId);
        }
        editor.apply();
    }

    public final int getSpacing2Px() {
        return ((Number) spacing2Px$delegate.getValue()).intValue();
    }

    /**
     * Persists the widget's configuration. The baby id goes under both the board key and the
     * provider's per-widget key, or both are removed when the id is blank. The stored content size
     * chooses the layouts on the next render.
     */
    public final void saveWidgetConfig(Context context, WidgetSize size, int widgetId, String babyId, List slotTypes,
            ContentSize contentSizeLevel) {
        SharedPreferences.Editor editor = context.getSharedPreferences("feeding_widget_prefs", 0).edit();
        if (babyId != null && !StringsKt.isBlank(babyId)) {
            editor.putString(INSTANCE.babyIdPrefKey(size, widgetId), babyId);
            editor.putString(FeedingRecordWidgetProvider.companion.babyIdKey(widgetId), babyId);
        } else {
            editor.remove(INSTANCE.babyIdPrefKey(size, widgetId));
            editor.remove(FeedingRecordWidgetProvider.companion.babyIdKey(widgetId));
        }
        TraceBoardWidgetRenderer renderer = INSTANCE;
        // Slot types pass through normalizeSlotTypes, so the stored JSON array has exactly the
        // size's slot count and slotTypes reads it back unchanged.
        List normalized = renderer.normalizeSlotTypes(slotTypes, size.getDefaultTypes(), size.getSlotCount());
        editor.putString(renderer.slotTypesKey(size, widgetId), new JSONArray(normalized).toString());
        editor.putString(renderer.contentSizeKey(size, widgetId), contentSizeLevel.getKey());
        editor.apply();
        AppLogger.INSTANCE.event("TraceBoardWidget",
                "save config size=" + size.getKey() + " widgetId=" + widgetId + " babyId="
                + (babyId == null ? "null" : babyId) + " contentSize=" + contentSizeLevel.getKey());
    }

    public final int getSpacing3Px() {
        return ((Number) spacing3Px$delegate.getValue()).intValue();
    }

    /**
     * Styles one control made of a container, an icon and a text view; buttonId 0 means there is
     * no such control, and nothing is set. Layout direction 1 (right-to-left) places the icon
     * after the text. A chevron beside text gets 8 dp on the left and 4 dp on the right, mirrored
     * when iconAtEnd. Other known icons get 2 dp per side with text and none without, and unknown
     * icons keep the layout's padding.
     */
    public final void setSlotStyle(RemoteViews views, int buttonId, int iconId, int textId, int backgroundRes,
            int iconRes, String text, boolean showText, boolean showIcon, boolean iconAtEnd, Integer iconTint,
            Integer textColor) {
        if (buttonId == 0) {
            return;
        }
        boolean chevron = iconRes == R.drawable.ic_chevron;
        boolean plus = iconRes == R.drawable.ic_plus;
        boolean minus = iconRes == R.drawable.ic_minus;
        boolean play = iconRes == R.drawable.ic_play;
        boolean pause = iconRes == R.drawable.ic_pause;
        boolean stop = iconRes == R.drawable.ic_stop;
        boolean knownIcon = chevron || plus || minus || play || pause || stop;
        boolean hasText = showText && textId != 0 && text != null && !StringsKt.isBlank(text);
        views.setInt(buttonId, "setBackgroundResource", backgroundRes);
        views.setInt(buttonId, "setLayoutDirection", iconAtEnd ? 1 : 0);
        if (knownIcon) {
            if (chevron && hasText) {
                views.setViewPadding(buttonId, iconAtEnd ? getSpacing4Px() : getSpacing8Px(), 0,
                        iconAtEnd ? getSpacing8Px() : getSpacing4Px(), 0);
            } else {
                int horizontalPadding;
                if (hasText) {
                    horizontalPadding = getSpacing2Px();
                } else {
                    horizontalPadding = 0;
                }
                views.setViewPadding(buttonId, horizontalPadding, 0, horizontalPadding, 0);
            }
        }
        // Icon padding is 0 for play, pause and stop, 3 dp for the other known icons and 6 dp for
        // unknown ones; a chevron beside text gets only 3 dp top and bottom. A tint, when given,
        // is applied as a color filter.
        if (showIcon && iconId != 0) {
            views.setImageViewResource(iconId, iconRes);
            views.setViewVisibility(iconId, View.VISIBLE);
            int iconPadding;
            if (!play && !pause && !stop) {
                iconPadding = knownIcon ? getSpacing3Px() : getSpacing6Px();
            } else {
                iconPadding = 0;
            }
            if (chevron && hasText) {
                views.setViewPadding(iconId, 0, getSpacing3Px(), 0, getSpacing3Px());
            } else if (showText) {
                views.setViewPadding(iconId, iconPadding, iconPadding, iconPadding, iconPadding);
            } else {
                views.setViewPadding(iconId, iconPadding, iconPadding, iconPadding, iconPadding);
            }
            if (iconTint != null) {
                views.setInt(iconId, "setColorFilter", iconTint);
            }
        } else if (iconId != 0) {
            views.setViewVisibility(iconId, View.GONE);
            views.setViewPadding(iconId, 0, 0, 0, 0);
        }
        // The text view is touched only when showText is set and the view exists. Blank text hides
        // it, and textColor is applied only when non-null.
        if (showText && textId != 0) {
            if (text != null && !StringsKt.isBlank(text)) {
                views.setTextViewText(textId, text);
                if (textColor != null) {
                    views.setTextColor(textId, textColor.intValue());
                }
                views.setViewVisibility(textId, View.VISIBLE);
            } else {
                views.setViewVisibility(textId, View.GONE);
            }
        }
    }

    public final int getSpacing6Px() {
        return ((Number) spacing6Px$delegate.getValue()).intValue();
    }

    public final int getSpacing4Px() {
        return ((Number) spacing4Px$delegate.getValue()).intValue();
    }

    /**
     * Shows the section for the given type and hides the other six.
     */
    public final void showRowType(RemoteViews views, TraceBoardRowType rowType) {
        views.setViewVisibility(R.id.breast_section, rowType == TraceBoardRowType.BREAST ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.bottle_section, rowType == TraceBoardRowType.BOTTLE ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.suck_section, rowType == TraceBoardRowType.SUCK ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.sleep_section, rowType == TraceBoardRowType.SLEEP ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.diaper_section, rowType == TraceBoardRowType.DIAPER ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.custom_label_section, rowType == TraceBoardRowType.CUSTOM_LABEL ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.content_section, rowType == TraceBoardRowType.CONTENT ? View.VISIBLE : View.GONE);
    }

    public final int getSpacing8Px() {
        return ((Number) spacing8Px$delegate.getValue()).intValue();
    }

    /**
     * Maps the provider class to its size; any class other than the medium provider is treated as
     * LARGE.
     */
    public final WidgetSize sizeFor(Class providerClass) {
        return Intrinsics.areEqual(providerClass, TraceBoardMediumWidgetProvider.class) ? WidgetSize.MEDIUM
                : Intrinsics.areEqual(providerClass, TraceBoardLargeWidgetProvider.class) ? WidgetSize.LARGE : WidgetSize.LARGE;
    }

    /**
     * Reads the baby id that saveWidgetConfig stored for this widget, trimmed; a missing or blank
     * value gives null.
     */
    public final String configuredBabyId(Context context, WidgetSize size, int widgetId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("feeding_widget_prefs", 0);
        String key = babyIdPrefKey(size, widgetId);
        String result = null;
        String stored = sharedPreferences.getString(key, null);
        if (stored != null) {
            String trimmed = StringsKt.trim(stored).toString();
            if (trimmed != null && trimmed.length() > 0) {
                result = trimmed;
            }
        }
        return result;
    }

    /**
     * Maps stored sleep position keys to labels, accepting up to three spellings of each:
     * prefixed, snake_case and camelCase. Six keys for held or hug reach the break and share the
     * held label. Null, empty and unknown keys give null, which bindSleepRow shows as unset. Each
     * case checks equals after the hash matches, because different strings can share a hash code.
     */
    public final String sleepPositionLabel(Context context, String position) {
        String label = null;
        if (position != null) {
            switch (position.hashCode()) {
                case -2089157341:
                    if (!position.equals("sleep_position_held")) {
                        return label;
                    }
                    break;
                case -1600652992:
                    if (!position.equals("sleep_position_supine")) {
                        return label;
                    }
                    return context.getString(R.string.sleep_position_supine);
                case -1569151597:
                    if (!position.equals("rightSide")) {
                        return label;
                    }
                    return context.getString(R.string.sleep_position_right_side);
                case -1391215785:
                    if (!position.equals("hold_sleep")) {
                        return label;
                    }
                    break;
                case -1387674214:
                    if (!position.equals("right_side")) {
                        return label;
                    }
                    return context.getString(R.string.sleep_position_right_side);
                case -891121966:
                    if (!position.equals("supine")) {
                        return label;
                    }
                    return context.getString(R.string.sleep_position_supine);
                case -362792607:
                    if (!position.equals("sleep_position_left_side")) {
                        return label;
                    }
                    return context.getString(R.string.sleep_position_left_side);
                case -331589386:
                    if (!position.equals("sleep_position_prone")) {
                        return label;
                    }
                    return context.getString(R.string.sleep_position_prone);
                case 0:
                    {
                        position.equals("");
                        return label;
                    }
                case 103674:
                    if (!position.equals("hug")) {
                        return label;
                    }
                    break;
                case 3198773:
                    if (!position.equals("held")) {
                        return label;
                    }
                    break;
                case 106940708:
                    if (!position.equals("prone")) {
                        return label;
                    }
                    return context.getString(R.string.sleep_position_prone);
                case 486797644:
                    if (!position.equals("sleep_position_hug")) {
                        return label;
                    }
                    break;
                case 1190750552:
                    if (!position.equals("holdSleep")) {
                        return label;
                    }
                    break;
                case 1718392318:
                    if (!position.equals("leftSide")) {
                        return label;
                    }
                    return context.getString(R.string.sleep_position_left_side);
                case 1741939343:
                    if (!position.equals("left_side")) {
                        return label;
                    }
                    return context.getString(R.string.sleep_position_left_side);
                case 2085112072:
                    if (!position.equals("sleep_position_right_side")) {
                        return label;
                    }
                    return context.getString(R.string.sleep_position_right_side);
                default:
                    return label;
            }
            label = context.getString(R.string.sleep_position_held);
        }
        return label;
    }

    /**
     * Per-widget key in the form <sizeKey>_widget_42_baby_id; slotTypesKey and contentSizeKey
     * follow the same pattern.
     */
    public final String babyIdPrefKey(WidgetSize size, int widgetId) {
        return size.getKey() + "_widget_" + widgetId + "_baby_id";
    }

    /**
     * Types whose rows edit a saved draft before saving: bottle, diaper, suck, temperature,
     * jaundice and every custom type.
     */
    public final boolean supportsDraft(String traceType) {
        return Intrinsics.areEqual(traceType, "trace_type_bottle_feeding") || Intrinsics.areEqual(traceType, "trace_type_diaper")
                || Intrinsics.areEqual(traceType, "trace_type_suck") || Intrinsics.areEqual(traceType, "trace_type_temperature")
                || Intrinsics.areEqual(traceType, "trace_type_jaundice")
                || StringsKt.startsWith(traceType, "trace_type_custom_", false);
    }

    /**
     * Parses the stored content-size key; a missing key is passed to ContentSize.fromKey as null.
     */
    public final ContentSize contentSize(Context context, WidgetSize size, int widgetId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("feeding_widget_prefs", 0);
        return ContentSize.Companion.fromKey(sharedPreferences.getString(contentSizeKey(size, widgetId), null));
    }

    /**
     * Same rule as supportsDraft, under the name that saveRecord uses.
     */
    public final boolean usesDraft(String traceType) {
        return supportsDraft(traceType);
    }

    public final String contentSizeKey(WidgetSize size, int widgetId) {
        return size.getKey() + "_widget_" + widgetId + "_content_size_level";
    }

    /**
     * Converts a JSON value to an Int. Numbers are truncated (12.9 gives 12), strings must hold an
     * integer after trimming ("12.5" gives null), and null or JSONObject.NULL give null.
     */
    public final Integer parseInteger(Object value) {
        if (value != null && !Intrinsics.areEqual(value, JSONObject.NULL)) {
            return value instanceof Number ? Integer.valueOf(((Number) value).intValue())
                    : value instanceof String ? StringsKt.toIntOrNull(StringsKt.trim((String) value).toString())
                    : StringsKt.toIntOrNull(StringsKt.trim(value.toString()).toString());
        }
        return null;
    }

    /**
     * This widget's saved slot types, or the size's defaults.
     */
    public final List slotTypes(Context context, WidgetSize size, int widgetId) {
        return parseSlotTypes(context.getSharedPreferences("feeding_widget_prefs", 0)
                .getString(slotTypesKey(size, widgetId), null), size.getDefaultTypes(), size.getSlotCount());
    }

    /**
     * Sends APPWIDGET_UPDATE to the provider with every bound id of that provider, so all boards
     * of this size rebuild. Returns how many widgets were found, and sends nothing when there are
     * none.
     */
    public final int refreshAll(Context context, WidgetSize size, Class providerClass) {
        int[] appWidgetIds = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, providerClass));
        if (appWidgetIds.length == 0) {
            return 0;
        }
        Intent intent = new Intent(context, providerClass);
        intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
        intent.putExtra("appWidgetIds", appWidgetIds);
        context.sendBroadcast(intent);
        AppLogger.INSTANCE.info("TraceBoardWidget", "refresh " + size.getKey() + " widgets count=" + appWidgetIds.length);
        return appWidgetIds.length;
    }

    /**
     * The button's background is made transparent because the bitmap draws its own circle.
     */
    public final void setCycleIcon(Context context, RemoteViews views, int color, int iconRes) {
        views.setInt(R.id.row_action_button, "setBackgroundResource", android.R.color.transparent);
        views.setImageViewBitmap(R.id.row_action_icon, createActionIcon(context, color, iconRes));
    }

    public final String slotTypesKey(WidgetSize size, int widgetId) {
        return size.getKey() + "_widget_" + widgetId + "_types";
    }

    /**
     * Runs pushWidgetUpdate inside WidgetDiagnostics.runUpdate for this widget id.
     */
    public final void renderAndPushWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
            WidgetSize size, Class providerClass, TraceBoardLayoutSpec layoutSpec) {
        WidgetDiagnostics.INSTANCE.runUpdate(appWidgetId,
                () -> pushWidgetUpdate(context, size, appWidgetId, providerClass, layoutSpec, appWidgetManager));
    }

    /**
     * Moves a custom timer's label to the next option. The current label is the timer's selected
     * label when non-blank, else the saved draft. The new label is saved as the draft and, if a
     * timer state exists, saved back in a copy that carries it. Blank inputs, or a type with no
     * options, do nothing.
     */
    public final void cycleCustomTimerLabel(Context context, String rawTraceType, String rawBabyId) {
        String traceType = StringsKt.trim(rawTraceType).toString();
        String babyId = StringsKt.trim(rawBabyId).toString();
        if (traceType.length() == 0 || babyId.length() == 0) {
            return;
        }
        TraceBoardCustomLabelMeta labelMeta = loadLabelMeta(context, traceType, babyId);
        String currentLabel = null;
        Iterable rawOptions;
        List options;
        if (labelMeta != null && (rawOptions = labelMeta.getOptions()) != null) {
            ArrayList trimmedOptions = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(rawOptions, 10));
            for (String option : (Iterable<String>) rawOptions) {
                trimmedOptions.add(StringsKt.trim(option).toString());
            }
            options = new ArrayList<>();
            Iterator iterator = trimmedOptions.iterator();
            while (iterator.hasNext()) {
                Object option = iterator.next();
                if (((String) option).length() > 0) {
                    options.add(option);
                }
            }
        } else {
            options = null;
        }
        if (options == null) {
            options = CollectionsKt.emptyList();
        }
        if (options.isEmpty()) {
            return;
        }
        TimerState timerState = loadCustomTimerState(context, traceType, babyId);
        if (timerState != null) {
            String selected = timerState.getSelectedLabel();
            if (selected != null) {
                String trimmed = StringsKt.trim(selected).toString();
                if (trimmed != null) {
                    if (trimmed.length() > 0) {
                        currentLabel = trimmed;
                    }
                    if (currentLabel == null) {
                        currentLabel = loadLabelDraft(context, babyId, traceType);
                    }
                } else {
                    currentLabel = loadLabelDraft(context, babyId, traceType);
                }
            } else {
                currentLabel = loadLabelDraft(context, babyId, traceType);
            }
        } else {
            currentLabel = loadLabelDraft(context, babyId, traceType);
        }
        // nextLabel wraps to the first option after the last, and a current label that is unknown
        // or null also yields the first option.
        String next = nextLabel(currentLabel, options);
        saveLabelDraft(context, babyId, traceType, next);
        if (timerState != null) {
            saveCustomTimerStateDefault(this, context, traceType, babyId,
                    TimerState.copyDefault(timerState, null, null, null, 0L, null, null, 0, false, null, next, 511,
                    null), false, 16, null);
        }
    }

    /**
     * Dark mode uses the dark board background with white (-1) header text; light mode uses the
     * light background with #1F1F1F.
     */
    public final void applyTheme(RemoteViews views, TraceBoardLayoutSpec layoutSpec, boolean dark) {
        if (dark) {
            views.setInt(layoutSpec.getBackgroundId(), "setBackgroundResource", R.drawable.bg_board_dark);
            views.setTextColor(layoutSpec.getHeaderId(), -1);
        } else {
            views.setInt(layoutSpec.getBackgroundId(), "setBackgroundResource", R.drawable.bg_board_light);
            views.setTextColor(layoutSpec.getHeaderId(), Color.parseColor("#1F1F1F"));
        }
    }

    /**
     * Ends a custom timer session. A session with positive duration is written to the database as
     * a widget record, queued for upload when the insert succeeds, stored as the latest record,
     * and its timer state is cleared. A missing timer does nothing. A zero duration or an empty
     * type id clears the state without writing a record.
     */
    public final void stopCustomTimer(Context context, String rawTraceType, String rawBabyId) {
        try {
            String traceType = StringsKt.trim(rawTraceType).toString();
            String babyId = StringsKt.trim(rawBabyId).toString();
            if (traceType.length() == 0 || babyId.length() == 0) {
                return;
            }
            TimerState timerState = loadCustomTimerState(context, traceType, babyId);
            if (timerState == null) {
                return;
            }
            long now = System.currentTimeMillis();
            int duration = timerState.durationSeconds(now);
            if (duration <= 0) {
                saveCustomTimerStateDefault(this, context, traceType, babyId, null, false, 16, null);
                return;
            }
            CharSequence typeId = StringsKt.trim(StringsKt.removePrefix(traceType, "trace_type_custom_")).toString();
            if (typeId.length() == 0) {
                saveCustomTimerStateDefault(this, context, traceType, babyId, null, false, 16, null);
                return;
            }
            long startTime = timerState.getStartTime();
            long endTime = timerState.endTime(now);
            String startText = DateFormatter.format(startTime);
            String endText = DateFormatter.format(endTime);
            String nowText = DateFormatter.format(now);
            String selected = timerState.getSelectedLabel();
            String label;
            if (selected == null || (label = StringsKt.trim(selected).toString()) == null || label.length() <= 0) {
                label = null;
            }
            // A non-blank label is kept as the draft, and toggleCustomTimer reads that draft when
            // it starts a new timer.
            if (label != null && !StringsKt.isBlank(label)) {
                saveLabelDraft(context, babyId, traceType, label);
            }
            TraceBoardCustomLabelMeta labelMeta = loadLabelMeta(context, traceType, babyId);
            JSONObject values = new JSONObject();
            if (label != null && !StringsKt.isBlank(label) && labelMeta != null) {
                values.put(labelMeta.getAttributeId(), label);
            }
            // Start and end are written under two spellings each (timerStartTime and startTime,
            // timerEndTime and endTime), along with typeId, customTypeId and duration in seconds;
            // parseTimerState accepts the same spellings.
            JSONObject recordData = new JSONObject();
            recordData.put("typeId", typeId);
            recordData.put("customTypeId", typeId);
            recordData.put("timerStartTime", startText);
            recordData.put("timerEndTime", endText);
            recordData.put("startTime", startText);
            recordData.put("endTime", endText);
            recordData.put("duration", duration);
            if (values.length() > 0) {
                recordData.put("values", values);
            }
            DatabaseHandler database = DatabaseHandler.getInstance(context);
            database.initDatabase();
            // The record id reuses the timer id unless it is blank or a custom_timer_ placeholder,
            // in which case a new uppercase UUID is used.
            String recordId = StringsKt.trim(timerState.getId()).toString();
            if (recordId.length() == 0 || StringsKt.startsWith(recordId, "custom_timer_", false)) {
                String uuid = UUID.randomUUID().toString();
                Locale locale = Locale.US;
                recordId = uuid.toUpperCase(locale);
            }
            // insertTrace returns a count; only a positive count queues the upload and requests an
            // immediate sync of the cleared state.
            int inserted = database.insertTrace(MapsKt.mapOf(TuplesKt.to("record_id", recordId),
                    TuplesKt.to("baby_id", babyId), TuplesKt.to("trace_type", traceType),
                    TuplesKt.to("record_data", recordData.toString()), TuplesKt.to("note", timerState.getNote()),
                    TuplesKt.to("from_source", "widget"), TuplesKt.to("created_at", startText),
                    TuplesKt.to("updated_at", nowText)));
            if (inserted > 0) {
                WidgetUploadScheduler.INSTANCE.enqueueUpload(context, babyId,
                        "top.ralriria.apk.widget.TRACE_BOARD_CUSTOM_TIMER_STOP");
            }
            saveCustomTimerState(context, traceType, babyId, null, inserted > 0);
            FeedingRecordWidgetProvider.Companion provider = FeedingRecordWidgetProvider.companion;
            // The new record is stored as the type's latest, with createTime set to the session
            // start.
            JSONObject latestRecord = new JSONObject();
            latestRecord.put("createTime", startText);
            latestRecord.put("recordData", recordData);
            String note = timerState.getNote();
            latestRecord.put("note", note == null ? "" : note);
            provider.saveLatestRecordsForBaby(context, babyId, MapsKt.mapOf(TuplesKt.to(traceType, latestRecord.toString())));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Replaces the alpha instead of scaling it: 0.58 gives round(147.9) = 148, whatever the input
     * alpha was.
     */
    public final int withAlpha(int color, float alpha) {
        return Color.argb(MathKt.roundToInt(RangesKt.coerceIn(alpha, 0.0F, 1.0F) * 255.0F), Color.red(color), Color.green(color),
                Color.blue(color));
    }

    /**
     * Binds the bottle section, which jaundice rows reuse. The chip cycles the bottle type or the
     * jaundice site, minus and plus change the amount or the reading, and the action button saves.
     * Codes 41 to 44.
     */
    public final void bindBottleRow(Context context, RemoteViews views, Class providerClass, int widgetId,
            int slotIndex, String traceType, String babyId, DraftState draft, JSONObject recordData,
            int accentColor) {
        showRowType(views, TraceBoardRowType.BOTTLE);
        boolean jaundice = Intrinsics.areEqual(traceType, "trace_type_jaundice");
        DraftState current;
        if (draft == null) {
            current = TraceBoardHelper.draftFromRecordDefault(TraceBoardHelper.INSTANCE, traceType, recordData, null, 4,
                    null);
        } else {
            current = draft;
        }
        setSlotStyleDefault(this, views, R.id.bottle_type_button, R.id.bottle_type_icon, R.id.bottle_type_text,
                R.drawable.bg_select_chip, R.drawable.ic_chevron,
                jaundice ? current.getJaundiceSiteName() : bottleTypeLabel(context, current.getBottleType()), false, false,
                false, accentColor, accentColor, 384, null);
        setSlotStyleDefault(this, views, R.id.bottle_dec_button, R.id.bottle_dec_icon, R.id.bottle_dec_text,
                android.R.color.transparent, R.drawable.ic_minus, null, false, false, false, accentColor, null, 2944,
                null);
        setSlotStyleDefault(this, views, R.id.bottle_inc_button, R.id.bottle_inc_icon, R.id.bottle_inc_text,
                android.R.color.transparent, R.drawable.ic_plus, null, false, false, false, accentColor, null, 2944,
                null);
        int valueId = R.id.bottle_value_text;
        String valueText;
        // A jaundice reading shows one decimal in Locale.US, so the separator is a dot, as in
        // 12.0; a reading not yet entered shows a dash. A bottle amount is clamped at zero and
        // followed by the ml unit.
        if (jaundice) {
            if (current.getJaundiceValueEntered()) {
                valueText = String.format(Locale.US, "%.1f",
                        Arrays.copyOf(new Object[]{Double.valueOf(current.getJaundiceMgdlValue())}, 1));
            } else {
                valueText = "\u2014";
            }
        } else {
            valueText = RangesKt.coerceAtLeast(current.getAmount(), 0) + context.getString(R.string.unit_ml);
        }
        views.setTextViewText(valueId, valueText);
        views.setOnClickPendingIntent(R.id.bottle_type_button, mutateIntent(context, providerClass, widgetId,
                traceType, babyId, jaundice ? "jaundice_cycle_location" : "bottle_cycle_type",
                requestCode(widgetId, slotIndex, 41)));
        views.setOnClickPendingIntent(R.id.bottle_dec_button, mutateIntent(context, providerClass, widgetId,
                traceType, babyId, jaundice ? "jaundice_dec_value" : "bottle_dec_amount",
                requestCode(widgetId, slotIndex, 42)));
        views.setOnClickPendingIntent(R.id.bottle_inc_button, mutateIntent(context, providerClass, widgetId,
                traceType, babyId, jaundice ? "jaundice_inc_value" : "bottle_inc_amount",
                requestCode(widgetId, slotIndex, 43)));
        views.setOnClickPendingIntent(R.id.row_action_button,
                saveIntent(context, providerClass, widgetId, traceType, babyId, requestCode(widgetId, slotIndex, 44)));
    }

    /**
     * Toggles a custom timer with three outcomes. No timer becomes a new running state with a
     * random id and the draft label, a running timer pauses with its seconds banked, and a paused
     * timer runs again from now. Blank inputs or an empty type id do nothing. A non-blank label is
     * saved as the draft, and the state is saved without an immediate sync.
     */
    public final void toggleCustomTimer(Context context, String rawTraceType, String rawBabyId) {
        String traceType = StringsKt.trim(rawTraceType).toString();
        String babyId = StringsKt.trim(rawBabyId).toString();
        if (traceType.length() == 0 || babyId.length() == 0) {
            return;
        }
        TimerState timerState = loadCustomTimerState(context, traceType, babyId);
        long now = System.currentTimeMillis();
        String typeSuffix = StringsKt.trim(StringsKt.removePrefix(traceType, "trace_type_custom_")).toString();
        Locale locale = Locale.getDefault();
        String typeId = typeSuffix.toLowerCase(locale);
        if (typeId.length() == 0) {
            return;
        }
        String label = null;
        Long pauseTime;
        if (timerState != null) {
            pauseTime = timerState.getPauseTime();
        } else {
            pauseTime = null;
        }
        // Paused for at least ten minutes: save the old session and start a new one.
        if (timerState != null && !timerState.isRunning() && pauseTime != null && now - pauseTime >= 600000L) {
            // The label is read before stopCustomTimer clears the state, then carried into the new
            // session.
            String selected = timerState.getSelectedLabel();
            if (selected != null) {
                String trimmed = StringsKt.trim(selected).toString();
                if (trimmed != null) {
                    if (trimmed.length() > 0) {
                        label = trimmed;
                    }
                    if (label == null) {
                        label = loadLabelDraft(context, babyId, traceType);
                    }
                } else {
                    label = loadLabelDraft(context, babyId, traceType);
                }
            } else {
                label = loadLabelDraft(context, babyId, traceType);
            }
            stopCustomTimer(context, traceType, babyId);
            String uuid = UUID.randomUUID().toString();
            Locale upperLocale = Locale.US;
            String newId = uuid.toUpperCase(upperLocale);
            Long runStartTime = now;
            saveCustomTimerStateDefault(this, context, traceType, babyId,
                    new TimerState(newId, babyId, typeId, now, null, runStartTime, 0, true, null, label), false, 16,
                    null);
            return;
        }
        TimerState nextState;
        if (timerState == null) {
            String uuid = UUID.randomUUID().toString();
            Locale upperLocale = Locale.US;
            String newId = uuid.toUpperCase(upperLocale);
            Long runStartTime = now;
            String draftLabel = loadLabelDraft(context, babyId, traceType);
            nextState = new TimerState(newId, babyId, typeId, now, null, runStartTime, 0, true, null, draftLabel);
        } else if (timerState.isRunning()) {
            // Pausing banks the current run: 300 s banked with a run that began 120 s ago gives
            // 420. A missing or future runStartTime adds nothing.
            int runSeconds = timerState.getRunStartTime() != null && timerState.getRunStartTime().longValue() <= now
                    ? (int) ((now - timerState.getRunStartTime().longValue()) / 1000L) : 0;
            int totalSeconds = RangesKt.coerceAtLeast(timerState.getElapsedSeconds() + runSeconds, 0);
            nextState = TimerState.copyDefault(timerState, null, null, null, 0L, now, null, totalSeconds, false, null,
                    null, 783, null);
        } else {
            nextState = TimerState.copyDefault(timerState, null, null, null, 0L, null, now, 0, true, null, null, 847,
                    null);
        }
        // Only a non-blank label overwrites the draft, so a toggle without a label keeps the
        // previous draft.
        String nextLabel = nextState.getSelectedLabel();
        if (nextLabel != null && !StringsKt.isBlank(nextLabel)) {
            saveLabelDraft(context, babyId, traceType, nextState.getSelectedLabel());
        }
        saveCustomTimerStateDefault(this, context, traceType, babyId, nextState, false, 16, null);
    }

    /**
     * Binds breast feeding from the widget's breast timer, with one control per side. A side's
     * action is pause while that side runs, resume when it has banked seconds and the other side
     * is idle, and start otherwise. A started side is tinted with a fixed color instead of the
     * accent. The action button is bound to stop the session in every state. Codes 21 to 23.
     */
    public final void bindBreastRow(Context context, RemoteViews views, Class providerClass, int widgetId,
            int slotIndex, JSONObject recordData, BreastWidgetController.BreastTimerData breastTimer, int accentColor,
            TraceBoardTraceTypeOption typeOption, int textColor) {
        showRowType(views, TraceBoardRowType.BREAST);
        boolean running = breastTimer != null && breastTimer.getLeftTimerRunning()
                || breastTimer != null && breastTimer.getRightTimerRunning();
        // Example: left paused with 60 s banked while right runs gives BREAST_START_LEFT, because
        // resume also requires the other side to be idle.
        String leftAction = breastTimer != null && breastTimer.getLeftTimerRunning()
                ? "top.ralriria.apk.widget.BREAST_PAUSE_LEFT"
                : (breastTimer != null ? breastTimer.getLeftDuration() : 0) > 0
                && !(breastTimer != null && breastTimer.getRightTimerRunning())
                ? "top.ralriria.apk.widget.BREAST_RESUME_LEFT" : "top.ralriria.apk.widget.BREAST_START_LEFT";
        String rightAction = breastTimer != null && breastTimer.getRightTimerRunning()
                ? "top.ralriria.apk.widget.BREAST_PAUSE_RIGHT"
                : (breastTimer != null ? breastTimer.getRightDuration() : 0) > 0
                && !(breastTimer != null && breastTimer.getLeftTimerRunning())
                ? "top.ralriria.apk.widget.BREAST_RESUME_RIGHT" : "top.ralriria.apk.widget.BREAST_START_RIGHT";
        // leftStarted is true when the left side runs or has banked seconds; rightStarted works
        // the same way for the right side.
        boolean leftStarted = !(!(breastTimer != null && breastTimer.getLeftTimerRunning())
                && (breastTimer != null ? breastTimer.getLeftDuration() : 0) <= 0);
        boolean rightStarted = !(!(breastTimer != null && breastTimer.getRightTimerRunning())
                && (breastTimer != null ? breastTimer.getRightDuration() : 0) <= 0);
        int chipId = R.id.breast_status_chip;
        boolean active = breastTimer != null;
        bindStatusChip(context, views, chipId, running, active, R.string.breast_status_feeding,
                R.drawable.bg_chip_breast);
        setSlotStyleDefault(this, views, R.id.custom_timer_toggle, R.id.custom_timer_toggle_icon, R.id.custom_timer_toggle_text,
                android.R.color.transparent,
                Intrinsics.areEqual(leftAction, "top.ralriria.apk.widget.BREAST_PAUSE_LEFT") ? R.drawable.ic_pause
                : R.drawable.ic_play, null, false, false, false, leftStarted ? -6381922 : accentColor, null, 2944,
                null);
        setSlotStyleDefault(this, views, R.id.custom_timer_stop, R.id.custom_timer_stop_icon, R.id.custom_timer_stop_text,
                android.R.color.transparent,
                Intrinsics.areEqual(rightAction, "top.ralriria.apk.widget.BREAST_PAUSE_RIGHT") ? R.drawable.ic_pause
                : R.drawable.ic_play, null, false, false, false, !rightStarted ? accentColor : -6381922, null, 2944,
                null);
        // Live seconds per side; bindTimer turns a running side's view into a chronometer.
        Pair durations = breastDurations(breastTimer, recordData);
        int leftValue = ((Number) durations.component1()).intValue();
        int rightValue = ((Number) durations.component2()).intValue();
        int leftSeconds = RangesKt.coerceAtLeast(leftValue, 0);
        int rightSeconds = RangesKt.coerceAtLeast(rightValue, 0);
        // While a timer exists, the static durations use the accent color.
        if (breastTimer != null) {
            textColor = accentColor;
        }
        int leftChronometerId = R.id.breast_left_chronometer;
        int leftDurationId = R.id.breast_left_duration;
        boolean leftRunning = breastTimer != null && breastTimer.getLeftTimerRunning();
        FeedingWidgetHelpers.Companion parser = FeedingWidgetHelpers.companion;
        bindTimer(views, leftChronometerId, leftDurationId, leftSeconds, leftRunning, accentColor,
                parser.formatDurationText(context, leftSeconds), textColor);
        bindTimer(views, R.id.breast_right_chronometer, R.id.breast_right_duration, rightSeconds,
                breastTimer != null && breastTimer.getRightTimerRunning(), accentColor,
                parser.formatDurationText(context, rightSeconds), textColor);
        // Each side's intent is shared by its button, its icon and both of its duration views.
        PendingIntent leftIntent = timerActionIntent(context, providerClass, leftAction, widgetId,
                requestCode(widgetId, slotIndex, 21));
        views.setOnClickPendingIntent(R.id.custom_timer_toggle, leftIntent);
        views.setOnClickPendingIntent(R.id.custom_timer_toggle_icon, leftIntent);
        views.setOnClickPendingIntent(R.id.breast_left_duration, leftIntent);
        views.setOnClickPendingIntent(R.id.breast_left_chronometer, leftIntent);
        PendingIntent rightIntent = timerActionIntent(context, providerClass, rightAction, widgetId,
                requestCode(widgetId, slotIndex, 22));
        views.setOnClickPendingIntent(R.id.custom_timer_stop, rightIntent);
        views.setOnClickPendingIntent(R.id.custom_timer_stop_icon, rightIntent);
        views.setOnClickPendingIntent(R.id.breast_right_duration, rightIntent);
        views.setOnClickPendingIntent(R.id.breast_right_chronometer, rightIntent);
        views.setOnClickPendingIntent(R.id.row_action_button, timerActionIntent(context, providerClass,
                "top.ralriria.apk.widget.BREAST_STOP", widgetId, requestCode(widgetId, slotIndex, 23)));
    }

    /**
     * Applies one draft action and saves the result. Sleep position is handled separately because
     * sleep has no draft, and other types without draft support are ignored. The draft is the
     * saved one, else one derived from the latest record. Jaundice actions go through
     * JaundiceSites and all others through TraceBoardHelper.applyAction, and the result is
     * normalized before it is saved.
     */
    public final void mutateDraft(Context context, int widgetId, String traceType, String babyId, String action) {
        if (Intrinsics.areEqual(traceType, "trace_type_sleep") && Intrinsics.areEqual(action, "sleep_cycle_position")) {
            cycleSleepPosition(context, widgetId, babyId);
            return;
        }
        if (!supportsDraft(traceType)) {
            return;
        }
        JSONObject recordData = loadLatestRecordData(context, traceType, babyId);
        TraceBoardCustomLabelMeta labelMeta = loadLabelMeta(context, traceType, babyId);
        TraceBoardHelper helper = TraceBoardHelper.INSTANCE;
        DraftState savedDraft = helper.loadDraft(context, traceType, babyId);
        DraftState draft = savedDraft == null ? helper.draftFromRecord(traceType, recordData, labelMeta) : savedDraft;
        // Jaundice drafts get their site resolved before the action is applied.
        if (Intrinsics.areEqual(traceType, "trace_type_jaundice")) {
            draft = JaundiceSites.resolveSelectedSiteDefault(JaundiceSites.INSTANCE, context, babyId, draft, false, 8,
                    null);
        }
        helper.saveDraft(context, traceType, babyId,
                helper.normalize(Intrinsics.areEqual(traceType, "trace_type_jaundice")
                ? JaundiceSites.INSTANCE.applyAction(context, babyId, draft, action)
                : helper.applyAction(draft, traceType, action, labelMeta), traceType, labelMeta));
    }

    /**
     * Shows a text summary of the latest record. Feeding-group slots prefix the matched type's
     * name and open the app from the action button, while other content rows save instead. Both
     * use code 72.
     */
    public final void bindContentRow(Context context, RemoteViews views, Class providerClass, int widgetId,
            int slotIndex, String traceType, String displayType, String babyId, JSONObject recordData,
            int textColor) {
        showRowType(views, TraceBoardRowType.CONTENT);
        String summary = contentSummary(context, displayType, recordData, babyId);
        // The prefix is skipped for the empty-record text, which is detected by comparing with the
        // same string resource.
        if (Intrinsics.areEqual(traceType, "trace_type_feeding_group") && recordData != null) {
            String typeName = FeedingRecordWidgetProvider.companion.getTraceTypeInfo(context, displayType, null).getName();
            if (!Intrinsics.areEqual(summary, context.getString(R.string.widget_empty_record))) {
                summary = typeName + " \u00b7 " + summary;
            }
        }
        views.setTextViewText(R.id.content_text, summary);
        views.setTextColor(R.id.content_text, textColor);
        PendingIntent actionIntent = Intrinsics.areEqual(traceType, "trace_type_feeding_group")
                ? openRecordIntent(context, widgetId, providerClass, traceType, babyId,
                requestCode(widgetId, slotIndex, 72))
                : saveIntent(context, providerClass, widgetId, traceType, babyId, requestCode(widgetId, slotIndex, 72));
        views.setOnClickPendingIntent(R.id.row_action_button, actionIntent);
    }

    /**
     * Entry point for every board broadcast, handling positive widget ids only. The trial action
     * is processed first and refreshes all boards. Actions that isPremiumAction lists are checked
     * against access for the intent's baby, and a blocked action is only logged before the
     * refresh. Any other action runs its handler, and every board of this provider is refreshed
     * afterwards, unknown actions included.
     */
    public final void handleWidgetIntent(Context context, Intent intent, WidgetSize size, Class providerClass) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // appWidgetId defaults to 0 when absent, so such intents fail the positive-id check and
        // are ignored.
        int widgetId = intent.getIntExtra("appWidgetId", 0);
        if (widgetId != 0 && widgetId > 0) {
            if (Intrinsics.areEqual(action, "top.ralriria.apk.widget.WIDGET_PREMIUM_START_TRIAL")) {
                boolean started = WidgetPremiumAccess.startTrialIfNeeded$default(WidgetPremiumAccess.INSTANCE, context,
                        size.getPremiumFeature(), intent.getStringExtra("widget_premium_baby_id"), 0L, 8, null);
                AppLogger.INSTANCE.event("TraceBoardWidget", "start trial feature="
                        + size.getPremiumFeature().getKey() + " widgetId=" + widgetId + " started=" + started);
                refreshAll(context, size, providerClass);
                return;
            }
            // The baby for the access check comes from the intent extra, else from this widget's
            // configuration.
            if (isPremiumAction(action)) {
                String babyId = babyIdFromIntent(context, intent, size, widgetId);
                if (!WidgetPremiumAccess.canAccess$default(WidgetPremiumAccess.INSTANCE, context,
                        size.getPremiumFeature(), babyId, 0L, 8, null)) {
                    AppLogger.INSTANCE.event("TraceBoardWidget",
                            "blocked action=" + action + " widgetId=" + widgetId + " feature="
                            + size.getPremiumFeature().getKey() + " babyId=" + (babyId == null ? "null" : babyId));
                    // A blocked action changes nothing, so the refresh redraws the boards from
                    // unchanged state.
                    refreshAll(context, size, providerClass);
                    return;
                }
            }
            // value and extra are shared by the cases, but only one case runs per intent. The
            // stop, save, mutate, label and toggle cases read trimmed extras and skip the work
            // when a needed extra is blank.
            String value = "";
            String extra = null;
            switch (action) {
                case "top.ralriria.apk.widget.TRACE_BOARD_CUSTOM_TIMER_STOP":
                    {
                        String typeExtra = intent.getStringExtra("trace_board_trace_type");
                        String traceType;
                        if (typeExtra != null) {
                            traceType = StringsKt.trim(typeExtra).toString();
                        } else {
                            traceType = null;
                        }
                        if (traceType == null) {
                            traceType = "";
                        }
                        String babyExtra = intent.getStringExtra("trace_board_baby_id");
                        if (babyExtra != null) {
                            extra = StringsKt.trim(babyExtra).toString();
                        }
                        if (extra != null) {
                            value = extra;
                        }
                        if (traceType.length() > 0 && value.length() > 0) {
                            stopCustomTimer(context, traceType, value);
                        }
                        break;
                    }
                case "top.ralriria.apk.widget.BREAST_PAUSE_LEFT":
                    BreastWidgetController.companion.pauseLeft(context, widgetId);
                    break;
                case "top.ralriria.apk.widget.TRACE_BOARD_SAVE":
                    {
                        String typeExtra = intent.getStringExtra("trace_board_trace_type");
                        String traceType;
                        if (typeExtra != null) {
                            traceType = StringsKt.trim(typeExtra).toString();
                        } else {
                            traceType = null;
                        }
                        if (traceType == null) {
                            traceType = "";
                        }
                        String babyExtra = intent.getStringExtra("trace_board_baby_id");
                        if (babyExtra != null) {
                            extra = StringsKt.trim(babyExtra).toString();
                        }
                        if (extra != null) {
                            value = extra;
                        }
                        if (traceType.length() > 0 && value.length() > 0) {
                            saveRecord(context, widgetId, traceType, value);
                        }
                        break;
                    }
                case "top.ralriria.apk.widget.BREAST_STOP":
                    BreastWidgetController.companion.stop(context, widgetId);
                    break;
                case "top.ralriria.apk.widget.TRACE_BOARD_MUTATE":
                    {
                        String typeExtra = intent.getStringExtra("trace_board_trace_type");
                        String traceType;
                        if (typeExtra != null) {
                            traceType = StringsKt.trim(typeExtra).toString();
                        } else {
                            traceType = null;
                        }
                        if (traceType == null) {
                            traceType = "";
                        }
                        String babyExtra = intent.getStringExtra("trace_board_baby_id");
                        String babyId;
                        if (babyExtra != null) {
                            babyId = StringsKt.trim(babyExtra).toString();
                        } else {
                            babyId = null;
                        }
                        if (babyId == null) {
                            babyId = "";
                        }
                        String actionExtra = intent.getStringExtra("trace_board_draft_action");
                        if (actionExtra != null) {
                            extra = StringsKt.trim(actionExtra).toString();
                        }
                        if (extra != null) {
                            value = extra;
                        }
                        if (traceType.length() > 0 && babyId.length() > 0 && value.length() > 0) {
                            mutateDraft(context, widgetId, traceType, babyId, value);
                        }
                        break;
                    }
                case "top.ralriria.apk.widget.BREAST_RESUME_RIGHT":
                    BreastWidgetController.companion.resumeRight(context, widgetId);
                    break;
                case "top.ralriria.apk.widget.SLEEP_STOP":
                    SleepWidgetController.companion.handleSleepStop(context, widgetId, true);
                    break;
                case "top.ralriria.apk.widget.BREAST_START_RIGHT":
                    BreastWidgetController.companion.startRight(context, widgetId);
                    break;
                case "top.ralriria.apk.widget.TRACE_BOARD_CUSTOM_TIMER_CYCLE_LABEL":
                    {
                        String typeExtra = intent.getStringExtra("trace_board_trace_type");
                        String traceType;
                        if (typeExtra != null) {
                            traceType = StringsKt.trim(typeExtra).toString();
                        } else {
                            traceType = null;
                        }
                        if (traceType == null) {
                            traceType = "";
                        }
                        String babyExtra = intent.getStringExtra("trace_board_baby_id");
                        if (babyExtra != null) {
                            extra = StringsKt.trim(babyExtra).toString();
                        }
                        if (extra != null) {
                            value = extra;
                        }
                        if (traceType.length() > 0 && value.length() > 0) {
                            cycleCustomTimerLabel(context, traceType, value);
                        }
                        break;
                    }
                case "top.ralriria.apk.widget.BREAST_PAUSE_RIGHT":
                    BreastWidgetController.companion.pauseRight(context, widgetId);
                    break;
                case "top.ralriria.apk.widget.SLEEP_PAUSE":
                    SleepWidgetController.companion.handleSleepPause(context, widgetId);
                    break;
                case "top.ralriria.apk.widget.SLEEP_START":
                    SleepWidgetController.companion.handleSleepStart(context, widgetId, true);
                    break;
                case "top.ralriria.apk.widget.BREAST_RESUME_LEFT":
                    BreastWidgetController.companion.resumeLeft(context, widgetId);
                    break;
                case "top.ralriria.apk.widget.TRACE_BOARD_CUSTOM_TIMER_TOGGLE":
                    {
                        String typeExtra = intent.getStringExtra("trace_board_trace_type");
                        String traceType;
                        if (typeExtra != null) {
                            traceType = StringsKt.trim(typeExtra).toString();
                        } else {
                            traceType = null;
                        }
                        if (traceType == null) {
                            traceType = "";
                        }
                        String babyExtra = intent.getStringExtra("trace_board_baby_id");
                        if (babyExtra != null) {
                            extra = StringsKt.trim(babyExtra).toString();
                        }
                        if (extra != null) {
                            value = extra;
                        }
                        if (traceType.length() > 0 && value.length() > 0) {
                            toggleCustomTimer(context, traceType, value);
                        }
                        break;
                    }
                case "top.ralriria.apk.widget.SLEEP_RESUME":
                    SleepWidgetController.companion.handleSleepResume(context, widgetId, true);
                    break;
                case "top.ralriria.apk.widget.BREAST_START_LEFT":
                    BreastWidgetController.companion.startLeft(context, widgetId);
                    break;
                default:
                    break;
            }
            // The refresh runs after every action that reaches the switch, including unknown ones
            // that fall to default.
            refreshAll(context, size, providerClass);
        }
    }

    /**
     * Shows the custom label chip with a non-blank draft label, else the first option of the
     * type's label metadata, else the unset text. The chip sends custom_cycle_label with code 55,
     * and the action button saves with code 56.
     */
    public final void bindCustomLabelRow(Context context, RemoteViews views, Class providerClass, int widgetId,
            int slotIndex, String traceType, String babyId, DraftState draft, TraceBoardTraceTypeOption typeOption,
            int accentColor) {
        showRowType(views, TraceBoardRowType.CUSTOM_LABEL);
        String fallbackLabel = null;
        String label;
        if (draft != null) {
            label = draft.getCustomLabelValue();
            if (label != null) {
                if (StringsKt.isBlank(label)) {
                    label = null;
                }
                if (label != null) {
                    setSlotStyleDefault(this, views, R.id.custom_label_button, R.id.custom_label_icon,
                            R.id.custom_label_text, R.drawable.bg_select_chip, R.drawable.ic_chevron, label, false,
                            false, false, accentColor, accentColor, 384, null);
                    views.setOnClickPendingIntent(R.id.custom_label_button, mutateIntent(context, providerClass,
                            widgetId, traceType, babyId, "custom_cycle_label", requestCode(widgetId, slotIndex, 55)));
                    views.setOnClickPendingIntent(R.id.row_action_button, saveIntent(context, providerClass, widgetId,
                            traceType, babyId, requestCode(widgetId, slotIndex, 56)));
                    return;
                }
            }
        }
        TraceBoardCustomLabelMeta labelMeta = typeOption.getLabelMeta();
        if (labelMeta != null) {
            List options = labelMeta.getOptions();
            if (options != null) {
                fallbackLabel = (String) CollectionsKt.firstOrNull(options);
            }
        }
        if (fallbackLabel == null) {
            fallbackLabel = context.getString(R.string.custom_label_unset);
        }
        label = fallbackLabel;
        setSlotStyleDefault(this, views, R.id.custom_label_button, R.id.custom_label_icon, R.id.custom_label_text,
                R.drawable.bg_select_chip, R.drawable.ic_chevron, label, false, false, false, accentColor,
                accentColor, 384, null);
        views.setOnClickPendingIntent(R.id.custom_label_button, mutateIntent(context, providerClass, widgetId,
                traceType, babyId, "custom_cycle_label", requestCode(widgetId, slotIndex, 55)));
        views.setOnClickPendingIntent(R.id.row_action_button,
                saveIntent(context, providerClass, widgetId, traceType, babyId, requestCode(widgetId, slotIndex, 56)));
    }

    /**
     * Saves the row when its action button is pressed. Blank type or baby does nothing. Draft
     * types load or derive their draft, normalize it and, for jaundice, settle the site before
     * FeedingRecordSaver submits it. Success clears the draft, and a toast reports success or
     * failure.
     */
    public final void saveRecord(Context context, int widgetId, String traceType, String babyId) {
        if (!StringsKt.isBlank(traceType) && !StringsKt.isBlank(babyId)) {
            // Sleep has no draft: saving starts a timer when none parses from stored state, and
            // stops it otherwise.
            if (Intrinsics.areEqual(traceType, "trace_type_sleep")) {
                SleepWidgetController.Companion sleepController = SleepWidgetController.companion;
                if (sleepController.parseTimerState(
                        FeedingRecordWidgetProvider.companion.getSleepTimerState(context, widgetId)) == null) {
                    sleepController.handleSleepStart(context, widgetId, true);
                } else {
                    sleepController.handleSleepStop(context, widgetId, true);
                }
                return;
            }
            TraceBoardCustomLabelMeta labelMeta = loadLabelMeta(context, traceType, babyId);
            JSONObject recordData = loadLatestRecordData(context, traceType, babyId);
            DraftState draft;
            if (usesDraft(traceType)) {
                TraceBoardHelper helper = TraceBoardHelper.INSTANCE;
                DraftState savedDraft = helper.loadDraft(context, traceType, babyId);
                draft = helper.normalize(savedDraft == null ? helper.draftFromRecord(traceType, recordData, labelMeta)
                        : savedDraft, traceType, labelMeta);
                if (Intrinsics.areEqual(traceType, "trace_type_jaundice")) {
                    draft = JaundiceSites.resolveSelectedSiteDefault(JaundiceSites.INSTANCE, context, babyId, draft,
                            false, 8, null);
                }
            } else {
                draft = null;
            }
            // The saver receives the draft (null for types without drafts), the latest record
            // data, the label metadata and the save action name.
            if (FeedingRecordSaver.Companion.create(context).submitRecord(traceType, babyId, draft, recordData,
                    labelMeta, "top.ralriria.apk.widget.TRACE_BOARD_SAVE").isSuccess()) {
                if (usesDraft(traceType)) {
                    TraceBoardHelper.INSTANCE.clearDraft(context, traceType, babyId);
                }
                Toast.makeText(context, context.getString(R.string.save_success), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, context.getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Binds a custom timer into the sleep section. The status chip uses the timer-running text,
     * the position button becomes a label chip when the type has options, and the toggle and
     * duration views send the custom toggle. Codes 81 to 84.
     */
    public final void bindCustomTimerRow(Context context, RemoteViews views, Class providerClass, int widgetId,
            int slotIndex, String traceType, String babyId, TimerState timerState, JSONObject recordData,
            int accentColor, TraceBoardTraceTypeOption typeOption, int textColor) {
        showRowType(views, TraceBoardRowType.SLEEP);
        boolean running;
        if (timerState != null && timerState.isRunning()) {
            running = true;
        } else {
            running = false;
        }
        boolean active;
        if (timerState != null) {
            active = true;
        } else {
            active = false;
        }
        TraceBoardCustomLabelMeta labelMeta = typeOption.getLabelMeta();
        Iterable rawOptions;
        List trimmedNonEmpty;
        if (labelMeta != null && (rawOptions = labelMeta.getOptions()) != null) {
            ArrayList trimmedOptions = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(rawOptions, 10));
            for (String option : (Iterable<String>) rawOptions) {
                trimmedOptions.add(StringsKt.trim(option).toString());
            }
            trimmedNonEmpty = new ArrayList<>();
            Iterator iterator = trimmedOptions.iterator();
            while (iterator.hasNext()) {
                Object option = iterator.next();
                if (((String) option).length() > 0) {
                    trimmedNonEmpty.add(option);
                }
            }
        } else {
            trimmedNonEmpty = null;
        }
        List options = trimmedNonEmpty == null ? CollectionsKt.emptyList() : trimmedNonEmpty;
        String selectedLabel = resolveSelectedLabel(context, traceType, babyId, timerState, options);
        bindStatusChip(context, views, R.id.sleep_status_chip, running, active, R.string.feeding_strip_timer_running,
                R.drawable.bg_chip_sleep);
        // Without options the label chip is hidden, leaving only the toggle and the duration.
        if (!options.isEmpty()) {
            views.setViewVisibility(R.id.sleep_position_button, View.VISIBLE);
            if (selectedLabel == null) {
                selectedLabel = context.getString(R.string.custom_label_unset);
            }
            setSlotStyleDefault(this, views, R.id.sleep_position_button, R.id.sleep_position_icon,
                    R.id.sleep_position_text, R.drawable.bg_select_chip, R.drawable.ic_chevron, selectedLabel, false,
                    false, false, accentColor, accentColor, 384, null);
            views.setOnClickPendingIntent(R.id.sleep_position_button, customTimerIntent(context, providerClass,
                    "top.ralriria.apk.widget.TRACE_BOARD_CUSTOM_TIMER_CYCLE_LABEL", widgetId, traceType, babyId,
                    requestCode(widgetId, slotIndex, 81)));
        } else {
            views.setViewVisibility(R.id.sleep_position_button, View.GONE);
        }
        setSlotStyleDefault(this, views, R.id.sleep_toggle_button, R.id.sleep_toggle_icon, R.id.sleep_toggle_text,
                android.R.color.transparent, running ? R.drawable.ic_pause : R.drawable.ic_play, null, false, false,
                false, accentColor, null, 2944, null);
        // The duration uses the accent color while a timer exists and the base color otherwise.
        int seconds = customTimerSeconds(timerState, recordData);
        int durationColor = active ? accentColor : textColor;
        bindTimer(views, R.id.sleep_chronometer, R.id.sleep_duration, seconds, running, accentColor,
                FeedingWidgetHelpers.companion.formatDurationText(context, seconds), durationColor);
        PendingIntent toggleIntent = customTimerIntent(context, providerClass,
                "top.ralriria.apk.widget.TRACE_BOARD_CUSTOM_TIMER_TOGGLE", widgetId, traceType, babyId,
                requestCode(widgetId, slotIndex, 82));
        views.setOnClickPendingIntent(R.id.sleep_toggle_button, toggleIntent);
        views.setOnClickPendingIntent(R.id.sleep_toggle_icon, toggleIntent);
        views.setOnClickPendingIntent(R.id.sleep_duration, toggleIntent);
        views.setOnClickPendingIntent(R.id.sleep_chronometer, toggleIntent);
        // With an active timer the action button stops it; with none it opens the app for the
        // type.
        if (active) {
            views.setOnClickPendingIntent(R.id.row_action_button, customTimerIntent(context, providerClass,
                    "top.ralriria.apk.widget.TRACE_BOARD_CUSTOM_TIMER_STOP", widgetId, traceType, babyId,
                    requestCode(widgetId, slotIndex, 83)));
        } else {
            views.setOnClickPendingIntent(R.id.row_action_button, openRecordIntent(context, widgetId, providerClass,
                    traceType, babyId, requestCode(widgetId, slotIndex, 84)));
        }
    }

    /**
     * theme_mode "dark" forces dark and "light" forces light. Any other value, including the
     * default "system", follows the night bits of uiMode (mask 0x30, with 32 being
     * UI_MODE_NIGHT_YES).
     */
    public final boolean isDarkMode(Context context) {
        String themeMode = context.getSharedPreferences("FlutterSharedPreferences", 0)
                .getString("theme_mode", "system");
        return Intrinsics.areEqual(themeMode, "dark") || !Intrinsics.areEqual(themeMode, "light")
                && (context.getResources().getConfiguration().uiMode & 0x30) == 32;
    }

    /**
     * Binds the diaper chips from the draft; with no draft the type shows pee and the amount shows
     * small. Codes 52 to 54.
     */
    public final void bindDiaperRow(Context context, RemoteViews views, Class providerClass, int widgetId,
            int slotIndex, String traceType, String babyId, DraftState draft, int accentColor) {
        showRowType(views, TraceBoardRowType.DIAPER);
        String typeText = diaperTypeLabel(context, draft != null ? draft.getDiaperType() : null);
        String amountText = diaperAmountLabel(context, draft != null ? draft.getDiaperAmount() : null);
        // An unknown or missing amount key shows small.
        if (amountText == null) {
            amountText = context.getString(R.string.diaper_amount_small);
        }
        setSlotStyleDefault(this, views, R.id.diaper_type_button, R.id.diaper_type_icon, R.id.diaper_type_text,
                R.drawable.bg_select_chip, R.drawable.ic_chevron, typeText, false, false, false, accentColor,
                accentColor, 384, null);
        setSlotStyleDefault(this, views, R.id.diaper_amount_button, R.id.diaper_amount_icon,
                R.id.diaper_amount_text, R.drawable.bg_select_chip, R.drawable.ic_chevron, amountText, false, false,
                false, accentColor, accentColor, 384, null);
        views.setOnClickPendingIntent(R.id.diaper_type_button, mutateIntent(context, providerClass, widgetId,
                traceType, babyId, "diaper_cycle_type", requestCode(widgetId, slotIndex, 52)));
        views.setOnClickPendingIntent(R.id.diaper_amount_button, mutateIntent(context, providerClass, widgetId,
                traceType, babyId, "diaper_cycle_amount", requestCode(widgetId, slotIndex, 53)));
        views.setOnClickPendingIntent(R.id.row_action_button,
                saveIntent(context, providerClass, widgetId, traceType, babyId, requestCode(widgetId, slotIndex, 54)));
    }

    /**
     * Finds the custom type whose trimmed id equals the trace type's suffix and parses its label
     * metadata; for example trace_type_custom_abc matches the id " abc ". Non-custom types and ids
     * with no match give null.
     */
    public final TraceBoardCustomLabelMeta loadLabelMeta(Context context, String traceType, String babyId) {
        if (!StringsKt.startsWith(traceType, "trace_type_custom_", false)) {
            return null;
        }
        String customTypeId = StringsKt.removePrefix(traceType, "trace_type_custom_");
        DatabaseHandler database = DatabaseHandler.getInstance(context);
        database.initDatabase();
        Iterator iterator = database.queryCustomTraceTypes(babyId, false, false).iterator();
        Object match;
        String id;
        do {
            if (!iterator.hasNext()) {
                match = null;
                break;
            }
            match = iterator.next();
            Object idValue = ((Map) match).get("id");
            if (idValue instanceof String) {
                id = (String) idValue;
            } else {
                id = null;
            }
        } while (!Intrinsics.areEqual(id != null ? StringsKt.trim(id).toString() : null, customTypeId));
        Map customType = (Map) match;
        if (customType == null) {
            return null;
        }
        return parseLabelMeta(customType);
    }

    /**
     * A missing baby shows the select prompt. Without an id, the selected baby is used, then CollectionsKt.firstOrNull
     * of all babies.
     */
    public final void bindHeader(Context context, RemoteViews views, int textId, String babyId, boolean missingBaby) {
        if (missingBaby) {
            views.setTextViewText(textId, context.getString(R.string.widget_empty_config_baby));
            return;
        }
        DatabaseHandler database = DatabaseHandler.getInstance(context);
        database.initDatabase();
        Map baby;
        if (babyId != null && !StringsKt.isBlank(babyId)) {
            baby = database.getBabyById(babyId);
        } else {
            baby = database.getDefaultBaby();
            if (baby == null) {
                baby = (Map) CollectionsKt.firstOrNull(database.getAllBabies());
            }
        }
        if (baby == null) {
            views.setTextViewText(textId, context.getString(R.string.header_no_baby));
            return;
        }
        Object nickNameValue = baby.get("nick_name");
        boolean isString = nickNameValue instanceof String;
        Boolean noCorrection = null;
        String nickNameText;
        if (isString) {
            nickNameText = (String) nickNameValue;
        } else {
            nickNameText = null;
        }
        String nickName = nickNameText != null ? StringsKt.trim(nickNameText).toString() : null;
        Object birthdayValue = baby.get("birthday");
        String birthday = birthdayValue instanceof String ? (String) birthdayValue : null;
        Object dueDateValue = baby.get("due_date");
        String dueDate = dueDateValue instanceof String ? (String) dueDateValue : null;
        // The premature-correction flag accepts a Boolean or a non-zero number; anything else
        // counts as false.
        Object correctionValue = baby.get("is_premature_correction_enabled");
        boolean correctionEnabled = Intrinsics.areEqual(correctionValue instanceof Boolean ? (Boolean) correctionValue
                : correctionValue instanceof Number ? Boolean.valueOf(((Number) correctionValue).intValue() != 0) : noCorrection, Boolean.TRUE);
        views.setTextViewText(textId,
                BabyInfoFormatter.INSTANCE.formatHeader(context, nickName, birthday, dueDate, correctionEnabled));
    }

    /**
     * Reads the key trace_board_custom_timer_label_draft_<babyId>_<traceType>, trimmed; a missing
     * or blank value gives null.
     */
    public final String loadLabelDraft(Context context, String babyId, String traceType) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("feeding_widget_prefs", 0);
        String key = "trace_board_custom_timer_label_draft_" + babyId + "_" + traceType;
        String result = null;
        String stored = sharedPreferences.getString(key, null);
        if (stored != null) {
            String trimmed = StringsKt.trim(stored).toString();
            if (trimmed != null && trimmed.length() > 0) {
                result = trimmed;
            }
        }
        return result;
    }

    /**
     * Shows either a running chronometer or static text. A running timer under 365 days gets a
     * base of elapsedRealtime minus the banked time, so 90 s appears as 01:30 and counts up.
     * Otherwise the chronometer is stopped and hidden, and the text is shown in textColor.
     */
    public final void bindTimer(RemoteViews views, int chronometerId, int textId, int seconds, boolean running,
            int runningColor, String text, int textColor) {
        long elapsedMs = RangesKt.coerceAtLeast(seconds, 0) * 1000L;
        if (running && elapsedMs <= 31536000000L) {
            views.setChronometer(chronometerId, SystemClock.elapsedRealtime() - elapsedMs, "%s", true);
            views.setTextColor(chronometerId, runningColor);
            views.setViewVisibility(chronometerId, View.VISIBLE);
            views.setViewVisibility(textId, View.GONE);
            return;
        }
        views.setChronometer(chronometerId, SystemClock.elapsedRealtime(), "%s", false);
        views.setViewVisibility(chronometerId, View.GONE);
        views.setTextViewText(textId, text);
        views.setTextColor(textId, textColor);
        views.setViewVisibility(textId, View.VISIBLE);
    }

    /**
     * Loads the stored custom timer for the baby. A stored state that is not running, has no run
     * start and has zero banked seconds is treated as no timer.
     */
    public final TimerState loadCustomTimerState(Context context, String traceType, String babyId) {
        String timerType = customTimerType(traceType);
        TimerState result = null;
        if (timerType == null) {
            return null;
        }
        String stored = context.getSharedPreferences("FlutterSharedPreferences", 0)
                .getString(customTimerStateKey(babyId, timerType), null);
        String json;
        if (stored != null) {
            json = StringsKt.trim(stored).toString();
        } else {
            json = null;
        }
        if (json != null && json.length() != 0) {
            TimerState parsed = parseTimerState(json, babyId, traceType);
            if (parsed == null) {
                return null;
            }
            // A parse failure has already returned null; here a state is kept only if it is
            // running, has a run start or has banked seconds.
            if (parsed.isRunning() || parsed.getRunStartTime() != null || parsed.getElapsedSeconds() > 0) {
                result = parsed;
            }
        }
        return result;
    }

    /**
     * When the meta carries a chronometer base time, the wall-clock age of the anchor becomes an
     * elapsedRealtime base, because Chronometer counts on that clock; a future anchor clamps to
     * zero. Without one, blank interval text hides the whole interval group, and non-blank text is
     * shown statically.
     */
    public final void bindInterval(Context context, RemoteViews views, TraceBoardMetaDisplay meta) {
        Long anchorMs = meta.getIntervalChronoBaseTimeMillis();
        if (anchorMs != null) {
            long elapsedMs = RangesKt.coerceAtLeast(System.currentTimeMillis() - anchorMs, 0L);
            long elapsedRealtime = SystemClock.elapsedRealtime();
            long chronometerBase = elapsedRealtime - elapsedMs;
            views.setChronometer(R.id.row_interval_chronometer, chronometerBase,
                    context.getString(R.string.interval_chronometer_format), true);
            WidgetDiagnostics.INSTANCE.log("interval_bind",
                    "mode=chronometer anchorMs=" + anchorMs + " elapsedMs=" + elapsedMs + " uptimeMs="
                    + elapsedRealtime + " chronoBaseMs=" + chronometerBase + " started=true");
            views.setViewVisibility(R.id.row_interval_chronometer, View.VISIBLE);
            views.setViewVisibility(R.id.row_interval_text, View.GONE);
            views.setViewVisibility(R.id.row_interval_icon, View.VISIBLE);
            views.setViewVisibility(R.id.row_interval_label, View.VISIBLE);
            return;
        }
        if (StringsKt.isBlank(meta.getIntervalText())) {
            WidgetDiagnostics.INSTANCE.log("interval_bind", "mode=hidden anchorMs=" + meta.getAnchor());
            views.setViewVisibility(R.id.row_interval_chronometer, View.GONE);
            views.setViewVisibility(R.id.row_interval_text, View.GONE);
            views.setViewVisibility(R.id.row_interval_icon, View.GONE);
            views.setViewVisibility(R.id.row_interval_label, View.GONE);
            return;
        }
        views.setTextViewText(R.id.row_interval_text, meta.getIntervalText());
        WidgetDiagnostics.INSTANCE.log("interval_bind", "mode=static anchorMs=" + meta.getAnchor());
        views.setViewVisibility(R.id.row_interval_chronometer, View.GONE);
        views.setViewVisibility(R.id.row_interval_text, View.VISIBLE);
        views.setViewVisibility(R.id.row_interval_icon, View.VISIBLE);
        views.setViewVisibility(R.id.row_interval_label, View.VISIBLE);
    }

    /**
     * Builds the option map for a baby's custom types, keyed trace_type_custom_<id>. Types without
     * a non-blank string id are skipped. Blank names and emoji get fixed fallbacks, a blank color
     * becomes null, and an extended_data mode of "timer" marks the type as a timer.
     */
    public final Map loadCustomTypeOptions(Context context, String babyId) {
        DatabaseHandler database = DatabaseHandler.getInstance(context);
        database.initDatabase();
        Iterable customTypes = database.queryCustomTraceTypes(babyId, false, false);
        Collection entries = new ArrayList<>();
        for (Map customType : (Iterable<Map>) customTypes) {
            Object idValue = customType.get("id");
            boolean isString = idValue instanceof String;
            Pair entry = null;
            String idText;
            if (isString) {
                idText = (String) idValue;
            } else {
                idText = null;
            }
            if (idText != null) {
                String id = StringsKt.trim(idText).toString();
                if (id != null) {
                    if (id.length() <= 0) {
                        id = null;
                    }
                    if (id != null) {
                        String traceType = "trace_type_custom_" + id;
                        Object nameValue = customType.get("name");
                        String nameText;
                        if (nameValue instanceof String) {
                            nameText = (String) nameValue;
                        } else {
                            nameText = null;
                        }
                        String name;
                        if (nameText != null) {
                            name = StringsKt.trim(nameText).toString();
                            if (name != null) {
                                if (name.length() <= 0) {
                                    name = null;
                                }
                                if (name == null) {
                                    name = "\u81ea\u5b9a\u4e49";
                                }
                            } else {
                                name = "\u81ea\u5b9a\u4e49";
                            }
                        } else {
                            name = "\u81ea\u5b9a\u4e49";
                        }
                        Object emojiValue = customType.get("emoji");
                        String emojiText;
                        if (emojiValue instanceof String) {
                            emojiText = (String) emojiValue;
                        } else {
                            emojiText = null;
                        }
                        String emoji;
                        if (emojiText != null) {
                            emoji = StringsKt.trim(emojiText).toString();
                            if (emoji != null) {
                                if (emoji.length() <= 0) {
                                    emoji = null;
                                }
                                if (emoji == null) {
                                    emoji = "\ud83d\udcdd";
                                }
                            } else {
                                emoji = "\ud83d\udcdd";
                            }
                        } else {
                            emoji = "\ud83d\udcdd";
                        }
                        Object colorValue = customType.get("color_hex");
                        String colorText;
                        if (colorValue instanceof String) {
                            colorText = (String) colorValue;
                        } else {
                            colorText = null;
                        }
                        String colorHex;
                        if (colorText == null || (colorHex = StringsKt.trim(colorText).toString()) == null
                                || colorHex.length() <= 0) {
                            colorHex = null;
                        }
                        TraceBoardWidgetRenderer renderer = INSTANCE;
                        TraceBoardCustomLabelMeta labelMeta = renderer.parseLabelMeta(customType);
                        String mode = renderer.parseExtendedMode(customType.get("extended_data"));
                        entry = TuplesKt.to(traceType, new TraceBoardTraceTypeOption(traceType, emoji, name, colorHex,
                                R.drawable.ic_custom_type, R.drawable.bg_custom_type, labelMeta,
                                Intrinsics.areEqual(mode, "timer")));
                    }
                }
            }
            if (entry != null) {
                entries.add(entry);
            }
        }
        // toMap keeps the last pair for a repeated key, so a duplicated id keeps its later type.
        return MapsKt.toMap(entries);
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

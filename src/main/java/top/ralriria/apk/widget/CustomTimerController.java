/*
 * Runs start, pause, resume and finish actions for timers on custom trace types, triggered from a
 * widget, and keeps each timer's state as JSON in the "FlutterSharedPreferences" store under one
 * key per baby and type. Each action first resolves a TimerTarget, which checks the prefix, finds
 * the baby and confirms the type's database record has mode "timer". It then loads and parses the
 * stored state, builds an updated CustomTimerState, saves it (which bumps a per-key update
 * timestamp and enqueues a sync) and refreshes the widgets. Finishing, or restarting after a long
 * pause, first writes the session as a trace row, enqueues an upload, clears the stored state and
 * stores the latest record for the widget.
 */
package top.ralriria.apk.widget;

import top.ralriria.apk.R;

import app.database.DatabaseHandler;

import app.trace.UserIdSyncer;
import app.trace.WidgetTimerSyncScheduler;
import app.trace.WidgetUploadScheduler;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import logging.AppLogger;

import kotlin.ranges.RangesKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless apart from its singleton, so every method can be called on INSTANCE from any widget
 * action.
 */
public final class CustomTimerController {
    /**
     * CustomTimerState.toJson formats its timestamps through this shared instance.
     */
    public static final CustomTimerController INSTANCE = new CustomTimerController();

    /**
     * The pattern has no zone or offset, so SimpleDateFormat renders it in the JVM default time
     * zone; parseTimestamp reads such strings back through the ISO 8601 helper.
     */
    public static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Static bridge that CustomTimerState.toJson uses to reach formatDate.
     */
    public static final String formatTimestamp(CustomTimerController controller, long timestamp) {
        return controller.formatDate(timestamp);
    }

    /**
     * Bit 0x20 of mask forces immediate to false; every caller in this class passes 32, so syncs
     * queued through this path are never immediate. saveTimerRecord calls saveTimerState directly
     * when it needs to pass its own flag.
     */
    public static void saveTimerStateDefault(CustomTimerController controller, Context context, String traceType, String babyId, CustomTimerState state, String sourceAction, boolean immediate, int mask, Object unused) {
        controller.saveTimerState(context, traceType, babyId, state, sourceAction, (mask & 0x20) != 0 ? false : immediate);
    }

    // 生成自定义类型的计时状态键
    public final String toTimerType(String traceType) {
        // The prefix test is case-sensitive, and null means the trace type is not custom, so no
        // state key exists for it.
        if (!StringsKt.startsWith(traceType, "trace_type_custom_", false)) {
            return null;
        }
        // Example: "trace_type_custom_ Abc " becomes "Abc", then "abc" after lowering with the
        // device locale. isTimerType, findTypeRecord, parseTimerState and resolveTarget lower it
        // the same way, so keys and ids line up.
        String customTypeId = StringsKt.trim(StringsKt.removePrefix(traceType, "trace_type_custom_")).toString();
        String lower = customTypeId.toLowerCase(Locale.getDefault());
        // A trace type that is only the prefix has no id and so no key.
        if (lower.length() == 0) {
            return null;
        }
        return "custom_" + lower;
    }

    // 生成当前进行中计时状态的偏好键
    public final String activeTimerStateKey(String babyId, String timerType) {
        // Example: babyId "b1" with timerType "custom_abc" gives
        // "active_custom_timer_state:b1:custom_abc". saveTimerState builds its two sync keys from
        // the same pair.
        return "active_custom_timer_state:" + babyId + ":" + timerType;
    }

    // 格式化时间戳为字符串
    public final String formatDate(long timestamp) {
        // A fresh SimpleDateFormat is built on each call, so no formatter instance is shared
        // between threads; Locale.US keeps the digits ASCII.
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(new Date(timestamp));
    }

    /**
     * Pausing folds the current run into elapsedSeconds, records the pause moment as timerEndTime
     * and clears runStartTime.
     */
    public final void pauseTimer(Context context, int appWidgetId, String traceType, String sourceAction, String babyId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(traceType, "traceType");
        Intrinsics.checkNotNullParameter(sourceAction, "sourceAction");
        
        TimerTarget target = resolveTarget(context, appWidgetId, traceType, babyId);
        if (target == null) {
            return;
        }
        
        CustomTimerState state = loadTimerState(context, target.getTraceType(), target.getBabyId());
        // With no stored state there is nothing to pause, and the widgets are not refreshed.
        if (state == null) return;
        
        // An already paused timer is left unchanged; only the widgets are redrawn.
        if (!state.isTimerRunning()) {
            FeedingRecordWidgetProvider.Companion.notifyWidgetsDefault$default(FeedingRecordWidgetProvider.companion, context, null, 2, null);
            return;
        }
        
        long now = System.currentTimeMillis();
        int additional = 0;
        // A runStartTime later than now, for example after the clock moved back, adds nothing.
        // Example: elapsed 120 with a run that started 45.7 s ago gives additional 45 (integer
        // division) and elapsed 165.
        if (state.getRunStartTime() != null && state.getRunStartTime() <= now) {
            additional = (int) ((now - state.getRunStartTime()) / 1000);
        }
        int elapsed = RangesKt.coerceAtLeast(state.getElapsedSeconds() + additional, 0);
        
        // Mask 783 (1+2+4+8+256+512) keeps id, babyId, typeId, timerStartTime, noteText and
        // selectedLabelOption from state. It takes timerEndTime = now, runStartTime = null,
        // elapsedSeconds = elapsed and timerRunning = false from the arguments; the 0L for the
        // start time is ignored.
        CustomTimerState updated = CustomTimerState.copyDefault(state, null, null, null, 0L, now, null, elapsed, false, null, null, 783, null);
        
        // The state is written before the widgets are notified, so a redraw reads the paused
        // values.
        saveTimerStateDefault(this, context, target.getTraceType(), target.getBabyId(), updated, sourceAction, false, 32, null);
        FeedingRecordWidgetProvider.Companion.notifyWidgetsDefault$default(FeedingRecordWidgetProvider.companion, context, null, 2, null);
    }

    /**
     * Resuming continues a paused session, or finalizes it and starts a new one when it was paused
     * too long.
     */
    public final void resumeTimer(Context context, int appWidgetId, String traceType, String sourceAction, String babyId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(traceType, "traceType");
        Intrinsics.checkNotNullParameter(sourceAction, "sourceAction");
        
        TimerTarget target = resolveTarget(context, appWidgetId, traceType, babyId);
        if (target == null) {
            return;
        }
        
        CustomTimerState state = loadTimerState(context, target.getTraceType(), target.getBabyId());
        // With nothing stored, resuming acts as starting; startTimer resolves the target again
        // from the normalized values.
        if (state == null) {
            startTimer(context, appWidgetId, target.getTraceType(), sourceAction, target.getBabyId());
            return;
        }
        
        // Resuming a running timer changes nothing and only redraws the widgets.
        if (state.isTimerRunning()) {
            FeedingRecordWidgetProvider.Companion.notifyWidgetsDefault$default(FeedingRecordWidgetProvider.companion, context, null, 2, null);
            return;
        }
        
        long now = System.currentTimeMillis();
        Long timerEndTime = state.getTimerEndTime();
        // 600000 ms is 10 minutes. A pause at least that long ends the old session as a saved
        // record, which also clears the stored state, and a new one begins at zero.
        if (timerEndTime != null && now - timerEndTime.longValue() >= 600000) {
            saveTimerRecord(context, target.getTraceType(), target.getBabyId(), state, sourceAction);
            
            // The new session gets an uppercase random UUID, starts and runs from now with 0
            // seconds and no note, and keeps the previous label only if resolveLabelValue still
            // finds it among the type's options.
            CustomTimerState fresh = new CustomTimerState(UUID.randomUUID().toString().toUpperCase(Locale.US), target.getBabyId(), target.getTypeId(), now, null, now, 0, true, null, resolveLabelValue(context, target.getBabyId(), target.getTraceType(), state.getSelectedLabelOption()));
            
            saveTimerStateDefault(this, context, target.getTraceType(), target.getBabyId(), fresh, sourceAction, false, 32, null);
            FeedingRecordWidgetProvider.Companion.notifyWidgetsDefault$default(FeedingRecordWidgetProvider.companion, context, null, 2, null);
            return;
        }
        
        // Mask 847 (1+2+4+8+64+256+512) keeps id, babyId, typeId, timerStartTime, elapsedSeconds,
        // noteText and selectedLabelOption. It sets timerEndTime = null, runStartTime = now and
        // timerRunning = true; the 0 passed for elapsed is ignored, so the accumulated seconds
        // carry over.
        CustomTimerState updated = CustomTimerState.copyDefault(state, null, null, null, 0L, null, now, 0, true, null, null, 847, null);
        
        saveTimerStateDefault(this, context, target.getTraceType(), target.getBabyId(), updated, sourceAction, false, 32, null);
        FeedingRecordWidgetProvider.Companion.notifyWidgetsDefault$default(FeedingRecordWidgetProvider.companion, context, null, 2, null);
    }

    /**
     * Creates, continues or restarts a session. A state that is already running passes through
     * unchanged but is still saved again, which bumps its update timestamp and enqueues another
     * sync.
     */
    public final void startTimer(Context context, int appWidgetId, String traceType, String sourceAction, String babyId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(traceType, "traceType");
        Intrinsics.checkNotNullParameter(sourceAction, "sourceAction");
        
        TimerTarget target = resolveTarget(context, appWidgetId, traceType, babyId);
        if (target == null) {
            return;
        }
        
        long now = System.currentTimeMillis();
        CustomTimerState state = loadTimerState(context, target.getTraceType(), target.getBabyId());
        
        // A first session takes the type's first label option, because no previous choice is
        // passed.
        if (state == null) {
            state = new CustomTimerState(UUID.randomUUID().toString().toUpperCase(Locale.US), target.getBabyId(), target.getTypeId(), now, null, now, 0, true, null, resolveLabelValue(context, target.getBabyId(), target.getTraceType(), null));
        } else if (!state.isTimerRunning()) {
            Long timerEndTime = state.getTimerEndTime();
            // This follows the same 10-minute rule as resumeTimer: a long pause is recorded and
            // replaced, and a short one is resumed with mask 847.
            if (timerEndTime != null && now - timerEndTime.longValue() >= 600000) {
                saveTimerRecord(context, target.getTraceType(), target.getBabyId(), state, sourceAction);
                
                state = new CustomTimerState(UUID.randomUUID().toString().toUpperCase(Locale.US), target.getBabyId(), target.getTypeId(), now, null, now, 0, true, null, resolveLabelValue(context, target.getBabyId(), target.getTraceType(), state.getSelectedLabelOption()));
            } else {
                state = CustomTimerState.copyDefault(state, null, null, null, 0L, null, now, 0, true, null, null, 847, null);
            }
        }
        
        // All branches, including an already running state, end here.
        saveTimerStateDefault(this, context, target.getTraceType(), target.getBabyId(), state, sourceAction, false, 32, null);
        FeedingRecordWidgetProvider.Companion.notifyWidgetsDefault$default(FeedingRecordWidgetProvider.companion, context, null, 2, null);
    }

    /**
     * Finishing saves the session as a trace record (or drops it if it has no seconds) and clears
     * the stored state.
     */
    public final void finishTimer(Context context, int appWidgetId, String traceType, String sourceAction, String babyId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(traceType, "traceType");
        Intrinsics.checkNotNullParameter(sourceAction, "sourceAction");
        
        TimerTarget target = resolveTarget(context, appWidgetId, traceType, babyId);
        if (target == null) {
            return;
        }
        
        CustomTimerState state = loadTimerState(context, target.getTraceType(), target.getBabyId());
        // Nothing is stored, so there is no record to write and the widgets are not refreshed.
        if (state == null) return;
        
        // saveTimerRecord clears the stored state on every path that returns normally, including a
        // zero-duration session.
        saveTimerRecord(context, target.getTraceType(), target.getBabyId(), state, sourceAction);
        FeedingRecordWidgetProvider.Companion.notifyWidgetsDefault$default(FeedingRecordWidgetProvider.companion, context, null, 2, null);
    }

    /**
     * Returns true only when the baby has a custom type whose id matches the trace type's suffix
     * (trimmed, case-insensitive) and whose extended_data JSON has mode "timer".
     */
    public final boolean isTimerType(Context context, String babyId, String traceType) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(babyId, "babyId");
        Intrinsics.checkNotNullParameter(traceType, "traceType");
        
        String trimmedBabyId = StringsKt.trim(babyId).toString();
        // A blank baby id cannot own any type, so the database is not queried.
        if (trimmedBabyId.length() == 0) return false;
        
        String normalizedTrace = StringsKt.trim(traceType).toString();
        if (!StringsKt.startsWith(normalizedTrace, "trace_type_custom_", false)) {
            return false;
        }
        
        String customTypeId = StringsKt.trim(StringsKt.removePrefix(normalizedTrace, "trace_type_custom_")).toString();
        String lowerCustomTypeId = customTypeId.toLowerCase(Locale.getDefault());
        if (lowerCustomTypeId.length() == 0) return false;
        
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        // initDatabase is called before every query in this class.
        db.initDatabase();
        
        List<Map<String, Object>> records = db.queryCustomTraceTypes(trimmedBabyId, false, false);
        Map<String, Object> record = null;
        
        // The first record whose trimmed, lowered "id" string equals the suffix wins; a record
        // with a non-string id never matches.
        for (Map<String, Object> item : records) {
            Object id = item.get("id");
            String idStr = (id instanceof String) ? (String) id : null;
            String lowerId = idStr != null ? StringsKt.trim(idStr).toString().toLowerCase(Locale.getDefault()) : null;
            if (Intrinsics.areEqual(lowerId, lowerCustomTypeId)) {
                record = item;
                break;
            }
        }
        
        if (record == null) {
            return false;
        }
        
        // extractMode returns "" for missing, blank or invalid JSON, so such types count as
        // non-timer.
        String mode = extractMode(record.get("extended_data"));
        return Intrinsics.areEqual(mode, "timer");
    }

    /**
     * Builds the label metadata of a type: the first attribute whose attribute_type is "label"
     * (trimmed, case-insensitive), its id, and its parsed options. It returns null when any of
     * these is absent or empty.
     */
    public final CustomLabelMeta findLabelMeta(Context context, String babyId, String traceType) {
        Map<String, Object> record = findTypeRecord(context, babyId, traceType);
        if (record == null) return null;
        
        Object attrsObj = record.get("attributes");
        List<?> attributes = (attrsObj instanceof List) ? (List<?>) attrsObj : null;
        if (attributes == null) return null;
        
        Map<?, ?> labelAttr = null;
        for (Object item : attributes) {
             // Each element of the attributes list is expected to be a Map; the cast is not
             // checked first.
             Map<?, ?> map = (Map<?, ?>) item;
             
             Object typeObj = map.get("attribute_type");
             String typeStr = (typeObj instanceof String) ? (String) typeObj : null;
             String lowerType = typeStr != null ? StringsKt.trim(typeStr).toString().toLowerCase(Locale.getDefault()) : null;
             
             if (Intrinsics.areEqual(lowerType, "label")) {
                 labelAttr = map;
                 break;
             }
        }
        
        if (labelAttr == null) return null;
        
        Object idObj = labelAttr.get("id");
        String rawId = (idObj instanceof String) ? (String) idObj : null;
        String attributeId = rawId != null ? StringsKt.trim(rawId).toString() : null;
        // A label attribute without a non-blank string id yields no metadata, since values are
        // stored under that id.
        if (attributeId == null || attributeId.length() <= 0) return null;
        
        Object optionsObj = labelAttr.get("options");
        String rawOptions = (optionsObj instanceof String) ? (String) optionsObj : null;
        String trimmedOptions = rawOptions != null ? StringsKt.trim(rawOptions).toString() : null;
        // Options are stored as one string, either a JSON array or a comma-separated list;
        // parseOptions handles both.
        if (trimmedOptions == null || trimmedOptions.length() <= 0) return null;
        
        List<String> options = parseOptions(trimmedOptions);
        // Resolved label values are picked from this list, so an attribute with no usable options
        // counts as absent.
        if (options.isEmpty()) return null;
        
        return new CustomLabelMeta(attributeId, options);
    }

    /**
     * Same case-insensitive id match as isTimerType, but without the prefix check or a trim of
     * babyId. removePrefix leaves an unprefixed string whole, so "abc" also matches id "abc".
     */
    public final Map<String, Object> findTypeRecord(Context context, String babyId, String traceType) {
        String customTypeId = StringsKt.trim(StringsKt.removePrefix(traceType, "trace_type_custom_")).toString();
        String lowerCustomTypeId = customTypeId.toLowerCase(Locale.getDefault());
        if (lowerCustomTypeId.length() == 0) return null;
        
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        db.initDatabase();
        
        List<Map<String, Object>> records = db.queryCustomTraceTypes(babyId, false, false);
        
        for (Map<String, Object> item : records) {
            Object id = item.get("id");
            String idStr = (id instanceof String) ? (String) id : null;
            String lowerId = idStr != null ? StringsKt.trim(idStr).toString().toLowerCase(Locale.getDefault()) : null;
            if (Intrinsics.areEqual(lowerId, lowerCustomTypeId)) {
                return item;
            }
        }
        
        return null;
    }

    /**
     * Returns the stored state only if the key holds parseable JSON describing a session that is
     * running, has a run start, or has accumulated seconds; otherwise null, which callers treat as
     * "no timer".
     */
    public final CustomTimerState loadTimerState(Context context, String traceType, String babyId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(traceType, "traceType");
        Intrinsics.checkNotNullParameter(babyId, "babyId");
        
        String trimmedBabyId = StringsKt.trim(babyId).toString();
        if (trimmedBabyId.length() == 0) return null;
        
        String normalizedTrace = StringsKt.trim(traceType).toString();
        String timerType = toTimerType(normalizedTrace);
        if (timerType == null) return null;
        
        // This is the same store and key scheme that saveTimerState writes.
        SharedPreferences sp = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        String raw = sp.getString(activeTimerStateKey(trimmedBabyId, timerType), null);
        String trimmedRaw = raw != null ? StringsKt.trim(raw).toString() : null;
        if (trimmedRaw == null) trimmedRaw = "";
        
        if (trimmedRaw.length() == 0) return null;
        
        // The normalized trace type supplies the fallback type id when the JSON carries none.
        CustomTimerState state = parseTimerState(trimmedRaw, trimmedBabyId, normalizedTrace);
        if (state == null) return null;
        
        // Only a running state gets a runStartTime from parseTimerState, so a paused state with 0
        // seconds is dropped here.
        if (state.isTimerRunning() || state.getRunStartTime() != null || state.getElapsedSeconds() > 0) {
            return state;
        }
        return null;
    }

    /**
     * Reads "mode" from a JSON object held as text. Example: '{"mode":" Timer "}' gives "timer";
     * any non-JSON or a missing key gives "".
     */
    public final String extractMode(Object extendedData) {
        String raw = extendedData != null ? extendedData.toString() : null;
        String trimmed = raw != null ? StringsKt.trim(raw).toString() : null;
        if (trimmed == null) trimmed = "";
        if (trimmed.length() == 0) return "";
        
        try {
            JSONObject json = new JSONObject(trimmed);
            String mode = json.optString("mode", "");
            return StringsKt.trim(mode).toString().toLowerCase(Locale.getDefault());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Tries a JSON array first: '["A"," ","B"]' gives [A, B]. If parsing throws, it splits on
     * commas and trims: "A, B,,C" gives [A, B, C]. Blank entries are dropped either way, so the
     * result may be empty.
     */
    public final List<String> parseOptions(String rawOptions) {
        try {
            JSONArray jsonArray = new JSONArray(rawOptions);
            List<String> options = CollectionsKt.createListBuilder();
            for (int i = 0; i < jsonArray.length(); i++) {
                String part = jsonArray.optString(i, "");
                String trimmed = StringsKt.trim(part).toString();
                if (trimmed.length() > 0) {
                    options.add(trimmed);
                }
            }
            return CollectionsKt.build(options);
        } catch (Exception e) {
            // Any parse failure lands here, including JSON text that is an object rather than an
            // array.
            Iterable<String> parts = StringsKt.split(rawOptions, new String[]{","}, false, 0);
            List<String> mapped = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts, 10));
            for (String item : parts) {
                mapped.add(StringsKt.trim(item).toString());
            }
            
            List<String> options = new ArrayList<>();
            for (String option : mapped) {
                if (option.length() > 0) {
                    options.add(option);
                }
            }
            return options;
        }
    }

    /**
     * Turns stored JSON into a CustomTimerState and accepts several alternative key names for each
     * field. It returns null if the text is not a JSON object or any step throws.
     */
    public final CustomTimerState parseTimerState(String rawState, String babyId, String traceType) {
        try {
            JSONObject json = new JSONObject(rawState);
            long now = System.currentTimeMillis();
            
            String customTypeId = StringsKt.trim(StringsKt.removePrefix(traceType, "trace_type_custom_")).toString();
            String fallbackTypeId = customTypeId.toLowerCase(Locale.getDefault());
            
            // "typeId" wins, then "customTypeId", then the id taken from traceType; a blank result
            // also falls back to traceType.
            String rawTypeId = json.optString("typeId", json.optString("customTypeId", fallbackTypeId));
            String typeId = StringsKt.trim(rawTypeId).toString().toLowerCase(Locale.getDefault());
            if (typeId.length() == 0) typeId = fallbackTypeId;
            
            boolean timerRunning = json.optBoolean("timerRunning", false);
            
            Integer elapsedSecondsVal = parseInteger(json.opt("elapsedSeconds"));
            Integer durationVal = parseInteger(json.opt("duration"));
            // "elapsedSeconds" wins over "duration"; a missing or unparseable value gives 0 and a
            // negative one is clamped to 0.
            int elapsedSeconds = RangesKt.coerceAtLeast(elapsedSecondsVal != null ? elapsedSecondsVal : (durationVal != null ? durationVal : 0), 0);
            
            // The start time comes from createTime, then timerStartTime, then startTime, whichever
            // first parses to a positive millis value.
            Long createTime = parseTimestamp(json.opt("createTime"));
            if (createTime == null) createTime = parseTimestamp(json.opt("timerStartTime"));
            if (createTime == null) createTime = parseTimestamp(json.opt("startTime"));
            
            // The pause or end moment comes from pauseTime, then wakeupTime, then timerEndTime,
            // then endTime.
            Long pauseOrEndTime = parseTimestamp(json.opt("pauseTime"));
            if (pauseOrEndTime == null) pauseOrEndTime = parseTimestamp(json.opt("wakeupTime"));
            if (pauseOrEndTime == null) pauseOrEndTime = parseTimestamp(json.opt("timerEndTime"));
            if (pauseOrEndTime == null) pauseOrEndTime = parseTimestamp(json.opt("endTime"));
            
            // Without a start time it is derived back from the end. Example: pauseTime 10:00:00
            // with 90 s elapsed gives a start of 09:58:30.
            Long derivedStartTime = createTime != null ? createTime : 
                                 (pauseOrEndTime != null ? Long.valueOf(pauseOrEndTime - elapsedSeconds * 1000L) : null);
            // With neither a start nor an end, the session is taken to start now.
            long timerStartTime = derivedStartTime != null ? derivedStartTime : now;
            
            Long timerEndTime = null;
            Long runStartTime = null;
            
            if (timerRunning) {
                runStartTime = parseTimestamp(json.opt("runStartTime"));
                // toJson writes "duration" but neither "elapsedSeconds" nor "runStartTime", so
                // running states saved by this class always take this branch. Seconds are
                // recomputed from wall time since the start, never below the stored count, and the
                // run restarts at now so computeElapsedSeconds does not count that span twice.
                if (runStartTime == null || elapsedSecondsVal == null || elapsedSecondsVal <= 0) {
                    // Example: createTime 300 s ago with duration 120 gives elapsed max(300, 120)
                    // = 300 and runStartTime = now.
                    elapsedSeconds = Math.max(RangesKt.coerceAtLeast((int) ((now - timerStartTime) / 1000L), 0), elapsedSeconds);
                    runStartTime = now;
                }
            } else {
                // For a paused session the end is the stored pause moment, or else start plus
                // elapsed. Example: start 10:00:00 with 90 s gives 10:01:30.
                timerEndTime = pauseOrEndTime;
                if (timerEndTime == null) timerEndTime = timerStartTime + elapsedSeconds * 1000L;
            }
            
            String rawId = json.optString("id", "");
            String id = StringsKt.trim(rawId).toString();
            
            String fallbackLabelValue = null;
            // The first non-blank entry in key iteration order is kept as a label fallback;
            // saveTimerState writes this object with one entry.
            JSONObject labelValuesJson = json.optJSONObject("labelValues");
            if (labelValuesJson != null) {
                Iterator<String> keys = labelValuesJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String val = labelValuesJson.optString(key, "");
                    String v = StringsKt.trim(val).toString();
                    if (v.length() > 0) {
                        fallbackLabelValue = v;
                        break;
                    }
                }
            }
            
            // Empty ids and ids with the "custom_timer_" prefix get a new uppercase UUID on each
            // parse; the id stays stable only once a save writes it back.
            if (id.length() == 0 || StringsKt.startsWith(id, "custom_timer_", false)) {
                id = UUID.randomUUID().toString().toUpperCase(Locale.US);
            }
            
            // A non-blank babyId in the JSON overrides the argument.
            String rawBabyId = json.optString("babyId", babyId);
            String finalBabyId = StringsKt.trim(rawBabyId).toString();
            if (finalBabyId.length() == 0) finalBabyId = babyId;
            
            // The isNull check turns an explicit JSON null into "" before optString runs; blank
            // notes become null.
            String rawNote = json.isNull("noteText") ? "" : json.optString("noteText", "");
            String noteText = StringsKt.trim(rawNote).toString();
            if (noteText.length() <= 0) noteText = null;
            
            String rawLabel = json.isNull("selectedLabelOption") ? "" : json.optString("selectedLabelOption", "");
            String selectedLabelOption = StringsKt.trim(rawLabel).toString();
            if (selectedLabelOption.length() <= 0) selectedLabelOption = null;
            // An unset selectedLabelOption falls back to the first value from labelValues.
            if (selectedLabelOption == null) selectedLabelOption = fallbackLabelValue;
            
            return new CustomTimerState(
                    id,
                    finalBabyId,
                    typeId,
                    timerStartTime,
                    timerEndTime,
                    runStartTime,
                    RangesKt.coerceAtLeast(elapsedSeconds, 0),
                    timerRunning,
                    noteText,
                    selectedLabelOption
            );
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Accepts positive numbers as epoch millis, strings in ISO 8601 form or as digit text, and
     * other objects through toString. Zero, negative, blank and JSON null all give null, so
     * callers can chain fallbacks.
     */
    public final Long parseTimestamp(Object value) {
        if (value == null || Intrinsics.areEqual(value, JSONObject.NULL)) return null;
        
        if (value instanceof Number) {
            long num = ((Number) value).longValue();
            return num > 0 ? num : null;
        }
        
        if (value instanceof String) {
            String trimmed = StringsKt.trim((String) value).toString();
            if (trimmed.length() == 0) return null;
            
            // ISO parsing is tried before numeric parsing, so only strings the helper rejects are
            // read as raw millis.
            Long isoDate = FeedingWidgetHelpers.companion.parseIso8601ToMillis(trimmed);
            if (isoDate != null) return isoDate;
            
            Long numeric = StringsKt.toLongOrNull(trimmed);
            return numeric != null && numeric > 0 ? numeric : null;
        }
        
        // Values that are neither numbers nor strings are parsed from their text form.
        Long numeric = StringsKt.toLongOrNull(StringsKt.trim(value.toString()).toString());
        return numeric != null && numeric > 0 ? numeric : null;
    }

    /**
     * Keeps the fallback if its trimmed form is exactly one of the label options (case-sensitive),
     * otherwise takes the first option. Returns null when the type has no label attribute.
     */
    public final String resolveLabelValue(Context context, String babyId, String traceType, String fallbackLabelValue) {
        CustomLabelMeta meta = findLabelMeta(context, babyId, traceType);
        if (meta == null) return null;
        
        List<String> options = meta.getOptions();
        if (options.isEmpty()) return null;
        
        String normalizedFallback = fallbackLabelValue != null ? StringsKt.trim(fallbackLabelValue).toString() : null;
        if (normalizedFallback != null && normalizedFallback.length() > 0 && options.contains(normalizedFallback)) {
            return normalizedFallback;
        }
        
        return CollectionsKt.first(options);
    }

    /**
     * Normalizes the trace type, picks the baby (a non-blank argument, else the widget's
     * configured baby) and rejects non-timer types. It returns null, after showing a toast or
     * writing a log where it applies, whenever the action should not run.
     */
    public final TimerTarget resolveTarget(Context context, int appWidgetId, String traceType, String babyId) {
        String normalizedTrace = StringsKt.trim(traceType).toString();
        if (!StringsKt.startsWith(normalizedTrace, "trace_type_custom_", false)) return null;
        
        String customTypeId = StringsKt.trim(StringsKt.removePrefix(normalizedTrace, "trace_type_custom_")).toString();
        String normalizedCustomTypeId = customTypeId.toLowerCase(Locale.getDefault());
        if (normalizedCustomTypeId.length() == 0) return null;
        
        String targetBabyId;
        if (babyId != null) {
            String trimmed = StringsKt.trim(babyId).toString();
            // A blank babyId argument falls back to the widget's configured baby, just as a null
            // one does.
            targetBabyId = trimmed.length() > 0 ? trimmed : FeedingRecordWidgetProvider.companion.getConfiguredBabyId(context, appWidgetId);
        } else {
            targetBabyId = FeedingRecordWidgetProvider.companion.getConfiguredBabyId(context, appWidgetId);
        }
        
        // handleMissingBaby shows its own toast and refreshes when no baby is found for a
        // non-legacy widget. A legacy widget without a baby falls through to the generic toast
        // below.
        if (handleMissingBaby(context, appWidgetId, targetBabyId)) return null;
        
        String finalBabyId = targetBabyId != null ? StringsKt.trim(targetBabyId).toString() : null;
        if (finalBabyId != null && finalBabyId.length() > 0) {
             // Actions aimed at custom types that are not timers are logged and ignored, so plain
             // custom types never get timer state.
             if (!isTimerType(context, finalBabyId, normalizedTrace)) {
                 AppLogger.INSTANCE.warn("WidgetCustomTimer", "skip action for non-timer custom type traceType=" + normalizedTrace + " babyId=" + finalBabyId);
                 return null;
             }
             // The trace type and baby id are trimmed, and the type id is lowered, matching the
             // key format from toTimerType.
             return new TimerTarget(normalizedTrace, finalBabyId, normalizedCustomTypeId);
        } else {
             Toast.makeText(context, context.getString(R.string.no_baby_available), Toast.LENGTH_SHORT).show();
             return null;
        }
    }

    /**
     * Writes the session as one trace row and then clears the stored timer state. JSON errors are
     * rethrown unchecked through sneakyThrow.
     */
    public final void saveTimerRecord(Context context, String traceType, String babyId, CustomTimerState state, String sourceAction) {
        try {
            long now = System.currentTimeMillis();
            int computed = state.computeElapsedSeconds(now);
            // A session with no counted seconds is discarded: the state is cleared without a
            // database row or upload.
            if (computed <= 0) {
                saveTimerStateDefault(this, context, traceType, babyId, null, sourceAction, false, 32, null);
                return;
            }
            
            String customTypeId = StringsKt.trim(StringsKt.removePrefix(traceType, "trace_type_custom_")).toString();
            // A trace type that is only the prefix cannot form record data, so the state is just
            // cleared.
            if (customTypeId.length() == 0) {
                saveTimerStateDefault(this, context, traceType, babyId, null, sourceAction, false, 32, null);
                return;
            }
            
            long startMillis = state.getTimerStartTime();
            // The end time is now for a running session, otherwise timerEndTime, or the start if
            // that is missing.
            long endMillis = state.getEffectiveTime(now);
            String startTime = formatDate(startMillis);
            String endTime = formatDate(endMillis);
            String updatedAt = formatDate(now);
            
            // The label is resolved against the type's current options, so a stored choice that
            // was since removed falls back to the first option.
            String labelValue = resolveLabelValue(context, babyId, traceType, state.getSelectedLabelOption());
            CustomLabelMeta labelMeta = findLabelMeta(context, babyId, traceType);
            
            JSONObject values = new JSONObject();
            if (labelValue != null && !StringsKt.isBlank(labelValue) && labelMeta != null) {
                // The values map is keyed by the label attribute id, and is left empty when the
                // type has no label attribute.
                values.put(labelMeta.getAttributeId(), labelValue);
            }
            
            JSONObject recordData = new JSONObject();
            // Both the type id and the times are written under two key names each; parseTimerState
            // accepts all of these names.
            recordData.put("typeId", customTypeId);
            recordData.put("customTypeId", customTypeId);
            recordData.put("timerStartTime", startTime);
            recordData.put("timerEndTime", endTime);
            recordData.put("startTime", startTime);
            recordData.put("endTime", endTime);
            // Duration is in whole seconds. Example: 90 s elapsed plus a run started 30.4 s ago
            // gives 120.
            recordData.put("duration", computed);
            if (values.length() > 0) {
                recordData.put("values", values);
            }
            
            DatabaseHandler db = DatabaseHandler.getInstance(context);
            db.initDatabase();
            
            String recordId = StringsKt.trim(state.getId()).toString();
            // The session id becomes record_id unless it is blank or has the "custom_timer_"
            // prefix, in which case a new UUID is used.
            if (recordId.length() == 0 || StringsKt.startsWith(recordId, "custom_timer_", false)) {
                recordId = UUID.randomUUID().toString().toUpperCase(Locale.US);
            }
            
            Map<String, Object> recordValues = MapsKt.mapOf(
                    TuplesKt.to("record_id", recordId),
                    TuplesKt.to("baby_id", babyId),
                    TuplesKt.to("trace_type", traceType),
                    TuplesKt.to("record_data", recordData.toString()),
                    TuplesKt.to("note", state.getNoteText()),
                    TuplesKt.to("from_source", "widget"),
                    TuplesKt.to("created_at", startTime),
                    TuplesKt.to("updated_at", updatedAt)
            );
            
            // insertTrace returns a row count; 0 means nothing was stored.
            int inserted = db.insertTrace(recordValues);
            
            AppLogger.INSTANCE.info("WidgetCustomTimer", "save record traceType=" + traceType + " babyId=" + babyId + " recordId=" + recordId + " customTypeId=" + customTypeId + " duration=" + computed + " values=" + values + " rows=" + inserted);
            
            // An upload is queued only after a row was actually inserted.
            if (inserted > 0) {
                WidgetUploadScheduler.INSTANCE.enqueueUpload(context, babyId, sourceAction);
            }
            
            // The state is cleared even when the insert failed; the sync is immediate only if a
            // row was written.
            saveTimerState(context, traceType, babyId, null, sourceAction, inserted > 0);
            
            // A compact copy of the record is kept per baby and trace type, presumably for the
            // widget's "latest record" display.
            JSONObject latestValue = new JSONObject();
            latestValue.put("createTime", startTime);
            latestValue.put("recordData", recordData);
            latestValue.put("note", state.getNoteText() != null ? state.getNoteText() : "");
            
            FeedingRecordWidgetProvider.companion.saveLatestRecordsForBaby(context, babyId, MapsKt.mapOf(
                    TuplesKt.to(traceType, latestValue.toString())
            ));
        } catch (Throwable thrown) {
            // sneakyThrow rethrows JSONException and other checked exceptions without declaring
            // them.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Writes or removes the state (null removes it), moves the update timestamp forward, drops the
     * server timestamp and enqueues a sync for the baby and type. Non-custom trace types and blank
     * baby ids are ignored silently.
     */
    public final void saveTimerState(Context context, String traceType, String babyId, CustomTimerState state, String sourceAction, boolean immediate) {
        try {
            String timerType = toTimerType(traceType);
            if (timerType == null) return;
            
            String trimmedBabyId = StringsKt.trim(babyId).toString();
            if (trimmedBabyId.length() == 0) return;
            
            SharedPreferences sp = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            String stateKey = activeTimerStateKey(trimmedBabyId, timerType);
            // Both sync keys use the same babyId and timerType suffix as the state key.
            String updateTsKey = "active_timer_sync_update_ts:" + trimmedBabyId + ":" + timerType;
            String serverTsKey = "active_timer_sync_server_ts:" + trimmedBabyId + ":" + timerType;
            
            SharedPreferences.Editor editor = sp.edit();
            
            if (state == null) {
                editor.remove(stateKey);
            } else {
                JSONObject json = state.toJson(System.currentTimeMillis());
                // UserIdSyncer receives the new JSON, the previously stored text and the
                // preferences before the label values are added.
                UserIdSyncer.INSTANCE.syncUserId(json, sp.getString(stateKey, null), sp);
                
                // labelValues is stored so parseTimerState can recover the label even when
                // selectedLabelOption is absent.
                CustomLabelMeta labelMeta = INSTANCE.findLabelMeta(context, trimmedBabyId, traceType);
                String selectedLabelOption = state.getSelectedLabelOption();
                String normalizedLabelValue = selectedLabelOption != null ? StringsKt.trim(selectedLabelOption).toString() : null;
                if (normalizedLabelValue != null && normalizedLabelValue.length() <= 0) {
                    normalizedLabelValue = null;
                }
                
                if (labelMeta != null && normalizedLabelValue != null) {
                    JSONObject values = new JSONObject();
                    values.put(labelMeta.getAttributeId(), normalizedLabelValue);
                    json.put("labelValues", values);
                }
                
                editor.putString(stateKey, json.toString());
            }
            
            long currentTs = sp.getLong(updateTsKey, 0L);
            // The timestamp strictly increases even if the clock moves back. Example: stored 1000
            // and clock 900 gives 1001.
            long newTs = Math.max(System.currentTimeMillis(), currentTs + 1);
            editor.putLong(updateTsKey, newTs);
            // Removing the server timestamp marks the local copy as changed since the last sync.
            editor.remove(serverTsKey);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the sync enqueued next reads the new values in this process.
            editor.apply();
            
            WidgetTimerSyncScheduler.INSTANCE.enqueueSync(context, trimmedBabyId, timerType, sourceAction, immediate);
            
            AppLogger.INSTANCE.info("WidgetCustomTimer", "save state traceType=" + traceType + " babyId=" + trimmedBabyId + " timerType=" + timerType + " hasState=" + (state != null) + " updateTs=" + newTs);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns true after showing a toast and refreshing the widgets when the baby id is null or
     * blank and the widget is not legacy; callers then stop.
     */
    public final boolean handleMissingBaby(Context context, int appWidgetId, String babyId) {
        if ((babyId == null || StringsKt.isBlank(babyId)) && !FeedingRecordWidgetProvider.companion.isLegacyWidget(context, appWidgetId)) {
            Toast.makeText(context, context.getString(R.string.widget_no_baby_configured), Toast.LENGTH_SHORT).show();
            FeedingRecordWidgetProvider.Companion.notifyWidgetsDefault$default(FeedingRecordWidgetProvider.companion, context, null, 2, null);
            return true;
        }
        return false;
    }

    /**
     * Numbers are truncated by intValue (12.9 gives 12); strings and other values go through
     * toIntOrNull, so "12.5" or "abc" give null, as do null and JSON null.
     */
    public final Integer parseInteger(Object value) {
        if (value != null && !Intrinsics.areEqual(value, JSONObject.NULL)) {
            return value instanceof Number ? Integer.valueOf(((Number) value).intValue())
                    : value instanceof String ? StringsKt.toIntOrNull(StringsKt.trim((String) value).toString())
                    : StringsKt.toIntOrNull(StringsKt.trim(value.toString()).toString());
        }
        return null;
    }

    // 重新抛出受检异常而无需在方法上声明
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // 自定义类型计时器的持久化状态
    public static final class CustomTimerState {
        public final String id;
        public final String babyId;
        public final String typeId;
        /**
         * Session start in epoch millis; pausing and resuming keep it.
         */
        public final long timerStartTime;
        /**
         * Set while paused to the pause moment; resuming clears it.
         */
        public final Long timerEndTime;
        /**
         * Start of the current running segment; it is null while paused.
         */
        public final Long runStartTime;
        /**
         * Seconds accumulated before runStartTime.
         */
        public final int elapsedSeconds;
        public final boolean timerRunning;
        public final String noteText;
        public final String selectedLabelOption;

        public CustomTimerState(String id, String babyId, String typeId, long timerStartTime, Long timerEndTime, Long runStartTime, int elapsedSeconds, boolean timerRunning, String noteText, String selectedLabelOption) {
            Intrinsics.checkNotNullParameter(id, "id");
            Intrinsics.checkNotNullParameter(babyId, "babyId");
            Intrinsics.checkNotNullParameter(typeId, "typeId");
            this.id = id;
            this.babyId = babyId;
            this.typeId = typeId;
            this.timerStartTime = timerStartTime;
            this.timerEndTime = timerEndTime;
            this.runStartTime = runStartTime;
            this.elapsedSeconds = elapsedSeconds;
            this.timerRunning = timerRunning;
            this.noteText = noteText;
            this.selectedLabelOption = selectedLabelOption;
        }

        public final String getId() {
            return id;
        }

        public final long getTimerStartTime() {
            return timerStartTime;
        }

        public final Long getTimerEndTime() {
            return timerEndTime;
        }

        public final Long getRunStartTime() {
            return runStartTime;
        }

        public final int getElapsedSeconds() {
            return elapsedSeconds;
        }

        public final boolean isTimerRunning() {
            return timerRunning;
        }

        public final String getNoteText() {
            return noteText;
        }

        public final String getSelectedLabelOption() {
            return selectedLabelOption;
        }

        // 计算当前计时秒数，包含运行中的实时增量
        public final int computeElapsedSeconds(long now) {
            int additional = 0;
            if (timerRunning && runStartTime != null && runStartTime <= now) {
                additional = (int) ((now - runStartTime) / 1000);
            }
            return RangesKt.coerceAtLeast(elapsedSeconds + additional, 0);
        }

        // 获取有效结束时间（运行中用 now，停止时用 timerEndTime 或 timerStartTime）
        public final long getEffectiveTime(long now) {
            if (timerRunning) {
                return now;
            }
            if (timerEndTime != null) {
                return timerEndTime;
            }
            return timerStartTime;
        }

        /**
         * createTime is back-computed as the end moment minus elapsed, not timerStartTime, so gaps
         * from pauses are dropped. Example: paused at 10:05:00 with 240 s gives createTime
         * 10:01:00. While running, pivot is null and both wakeupTime and pauseTime are written as
         * JSON null.
         */
        public final JSONObject toJson(long now) throws JSONException {
            int elapsed = RangesKt.coerceAtLeast(computeElapsedSeconds(now), 0);
            Long pivot = timerRunning ? null : getEffectiveTime(now);
            long createTime = (timerRunning ? now : (pivot != null ? pivot : timerStartTime)) - elapsed * 1000L;
            
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("babyId", babyId);
            json.put("duration", elapsed);
            json.put("timerRunning", timerRunning);
            json.put("createTime", CustomTimerController.formatTimestamp(CustomTimerController.INSTANCE, createTime));
            json.put("wakeupTime", pivot != null ? CustomTimerController.formatTimestamp(CustomTimerController.INSTANCE, pivot) : JSONObject.NULL);
            json.put("pauseTime", pivot != null ? CustomTimerController.formatTimestamp(CustomTimerController.INSTANCE, pivot) : JSONObject.NULL);
            json.put("noteText", noteText != null ? noteText : JSONObject.NULL);
            json.put("selectedLabelOption", selectedLabelOption != null ? selectedLabelOption : JSONObject.NULL);
            
            return json;
        }
        
        public final CustomTimerState copy(String id, String babyId, String typeId, long timerStartTime, Long timerEndTime, Long runStartTime, int elapsedSeconds, boolean timerRunning, String noteText, String selectedLabelOption) {
            return new CustomTimerState(id, babyId, typeId, timerStartTime, timerEndTime, runStartTime, elapsedSeconds, timerRunning, noteText, selectedLabelOption);
        }

        /**
         * Each mask bit, from 1 up to 512, matches one field in parameter order; a set bit keeps
         * state's field and ignores the argument. For example, 847 keeps everything except
         * timerEndTime, runStartTime and timerRunning.
         */
        public static CustomTimerState copyDefault(CustomTimerState state, String id, String babyId, String typeId, long timerStartTime, Long timerEndTime, Long runStartTime, int elapsedSeconds, boolean timerRunning, String noteText, String selectedLabelOption, int mask, Object unused) {
            return state.copy((mask & 1) != 0 ? state.id : id, (mask & 2) != 0 ? state.babyId : babyId, (mask & 4) != 0 ? state.typeId : typeId, (mask & 8) != 0 ? state.timerStartTime : timerStartTime, (mask & 16) != 0 ? state.timerEndTime : timerEndTime, (mask & 32) != 0 ? state.runStartTime : runStartTime, (mask & 64) != 0 ? state.elapsedSeconds : elapsedSeconds, (mask & 128) != 0 ? state.timerRunning : timerRunning, (mask & 256) != 0 ? state.noteText : noteText, (mask & 512) != 0 ? state.selectedLabelOption : selectedLabelOption);
        }
        
        /**
         * Compares all ten fields, so two states differ even if only runStartTime does.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof CustomTimerState)) return false;
            CustomTimerState that = (CustomTimerState) other;
            if (!Intrinsics.areEqual(id, that.id)) return false;
            if (!Intrinsics.areEqual(babyId, that.babyId)) return false;
            if (!Intrinsics.areEqual(typeId, that.typeId)) return false;
            if (timerStartTime != that.timerStartTime) return false;
            if (!Intrinsics.areEqual(timerEndTime, that.timerEndTime)) return false;
            if (!Intrinsics.areEqual(runStartTime, that.runStartTime)) return false;
            if (elapsedSeconds != that.elapsedSeconds) return false;
            if (timerRunning != that.timerRunning) return false;
            if (!Intrinsics.areEqual(noteText, that.noteText)) return false;
            return Intrinsics.areEqual(selectedLabelOption, that.selectedLabelOption);
        }
        
        @Override
        public int hashCode() {
            int result = id.hashCode();
            result = 31 * result + babyId.hashCode();
            result = 31 * result + typeId.hashCode();
            result = 31 * result + Long.hashCode(timerStartTime);
            result = 31 * result + (timerEndTime != null ? timerEndTime.hashCode() : 0);
            result = 31 * result + (runStartTime != null ? runStartTime.hashCode() : 0);
            result = 31 * result + Integer.hashCode(elapsedSeconds);
            result = 31 * result + Boolean.hashCode(timerRunning);
            result = 31 * result + (noteText != null ? noteText.hashCode() : 0);
            result = 31 * result + (selectedLabelOption != null ? selectedLabelOption.hashCode() : 0);
            return result;
        }
        
        @Override
        public String toString() {
            return "CustomTimerState(id=" + id + ", babyId=" + babyId + ", typeId=" + typeId + ", timerStartTime=" + timerStartTime + ", timerEndTime=" + timerEndTime + ", runStartTime=" + runStartTime + ", elapsedSeconds=" + elapsedSeconds + ", timerRunning=" + timerRunning + ", noteText=" + noteText + ", selectedLabelOption=" + selectedLabelOption + ")";
        }
    }

    /**
     * Holds a type's label attribute id and its non-empty, non-blank options, in stored order;
     * findLabelMeta builds it only when both are present.
     */
    public static final class CustomLabelMeta {
        public final String attributeId;
        public final List<String> options;

        public CustomLabelMeta(String attributeId, List<String> options) {
            Intrinsics.checkNotNullParameter(attributeId, "attributeId");
            Intrinsics.checkNotNullParameter(options, "options");
            this.attributeId = attributeId;
            this.options = options;
        }

        public final String getAttributeId() {
            return attributeId;
        }

        public final List<String> getOptions() {
            return options;
        }
        
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof CustomLabelMeta)) return false;
            CustomLabelMeta that = (CustomLabelMeta) other;
            if (!Intrinsics.areEqual(attributeId, that.attributeId)) return false;
            return Intrinsics.areEqual(options, that.options);
        }
        
        @Override
        public int hashCode() {
            int result = attributeId.hashCode();
            result = 31 * result + options.hashCode();
            return result;
        }
        
        @Override
        public String toString() {
            return "CustomLabelMeta(attributeId=" + attributeId + ", options=" + options + ")";
        }
    }

    /**
     * Holds the normalized action target: trimmed trace type, trimmed baby id and the lowered
     * custom type id used for new sessions.
     */
    public static final class TimerTarget {
        public final String traceType;
        public final String babyId;
        public final String typeId;

        public TimerTarget(String traceType, String babyId, String typeId) {
            Intrinsics.checkNotNullParameter(traceType, "traceType");
            Intrinsics.checkNotNullParameter(babyId, "babyId");
            Intrinsics.checkNotNullParameter(typeId, "typeId");
            this.traceType = traceType;
            this.babyId = babyId;
            this.typeId = typeId;
        }

        public final String getTraceType() {
            return traceType;
        }

        public final String getBabyId() {
            return babyId;
        }

        public final String getTypeId() {
            return typeId;
        }
        
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof TimerTarget)) return false;
            TimerTarget that = (TimerTarget) other;
            if (!Intrinsics.areEqual(traceType, that.traceType)) return false;
            if (!Intrinsics.areEqual(babyId, that.babyId)) return false;
            return Intrinsics.areEqual(typeId, that.typeId);
        }
        
        @Override
        public int hashCode() {
            int result = traceType.hashCode();
            result = 31 * result + babyId.hashCode();
            result = 31 * result + typeId.hashCode();
            return result;
        }
        
        @Override
        public String toString() {
            return "TimerTarget(traceType=" + traceType + ", babyId=" + babyId + ", typeId=" + typeId + ")";
        }
    }
}

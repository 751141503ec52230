/*
 * Turns a widget draft into a stored trace record. submitRecord runs saveRecord inside a
 * diagnostics scope. buildRecordData shapes a payload for each type from the draft or a source
 * record, and RecordJsonBuilder wraps it with a fresh id, the baby id and one timestamp; bottle
 * feeding payloads are then sanitized using the retain flag. The row goes through the repository
 * callback, and only when at least one row is written are the latest-record cache updated and an
 * upload scheduled. The id, clock and retain flag come from injected functions, which the nested
 * factory fills with a UUID generator, the system clock and a preference lookup on a Context.
 */
package top.ralriria.apk.widget;

import kotlin.TuplesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import logging.AppLogger;

import android.content.Context;

import app.database.DatabaseHandler;

import app.trace.DraftState;
import app.trace.JaundiceSites;
import app.trace.RecordCallback;
import app.trace.RecordJsonBuilder;
import app.trace.TraceBoardCustomLabelMeta;
import app.trace.TraceBoardSaveResult;
import app.trace.TraceDataNormalizer;
import app.trace.TraceMapResolver;
import app.trace.TraceTypeListener;
import app.trace.WidgetDiagnostics;
import app.trace.WidgetUploadScheduler;

import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class FeedingRecordSaver {

    /**
     * Shared factory whose create method builds a saver bound to an Android Context.
     */
    public static final FeedingRecordSaverFactory Companion = new FeedingRecordSaverFactory(null);

    /**
     * Inserts the assembled column map and returns the number of rows written; saveRecord treats
     * zero or less as a failed save.
     */
    public final TraceMapResolver traceRepository;

    /**
     * Receives the saved record JSON for one baby and trace type, only after a successful insert.
     */
    public final RecordCallback latestRecordCache;

    /**
     * Notified with the baby id and source action after a successful insert; the factory's version
     * enqueues an upload.
     */
    public final TraceTypeListener uploadScheduler;

    /**
     * Must return a String record id; the value is cast in saveRecord, so any other type throws
     * ClassCastException there.
     */
    public final Function0 idGenerator;

    /**
     * Must return a Number of epoch milliseconds, used for both the created and updated timestamps
     * of a record.
     */
    public final Function0 nowProvider;

    /**
     * Must return a Boolean, which is passed to TraceDataNormalizer for bottle feeding records
     * only.
     */
    public final Function0 retainRemainingProvider;

    /**
     * All six collaborators are required, and a null argument throws at once from the Kotlin
     * parameter checks.
     */
    public FeedingRecordSaver(final TraceMapResolver traceRepository, final RecordCallback latestRecordCache,
                              final TraceTypeListener uploadScheduler, final Function0 idGenerator, final Function0 nowProvider,
                              final Function0 retainRemainingProvider) {
        Intrinsics.checkNotNullParameter(traceRepository, "traceRepository");
        Intrinsics.checkNotNullParameter(latestRecordCache, "latestRecordCache");
        Intrinsics.checkNotNullParameter(uploadScheduler, "uploadScheduler");
        Intrinsics.checkNotNullParameter(idGenerator, "idGenerator");
        Intrinsics.checkNotNullParameter(nowProvider, "nowProvider");
        Intrinsics.checkNotNullParameter(retainRemainingProvider, "retainRemainingProvider");
        this.traceRepository = traceRepository;
        this.latestRecordCache = latestRecordCache;
        this.uploadScheduler = uploadScheduler;
        this.idGenerator = idGenerator;
        this.nowProvider = nowProvider;
        this.retainRemainingProvider = retainRemainingProvider;
    }

    // Default-argument constructor: mask bits 8, 16 and 32 select the default id, clock and retain providers
    public FeedingRecordSaver(TraceMapResolver traceRepository, RecordCallback latestRecordCache,
                              TraceTypeListener uploadScheduler, Function0 idGenerator, Function0 nowProvider,
                              Function0 retainRemainingProvider, int defaultsMask, DefaultConstructorMarker marker) {
        // The factory passes mask 24 (8 + 16), so the UUID and system-clock defaults replace its
        // null id and clock arguments while its own retain lambda is kept.
        this(traceRepository, latestRecordCache, uploadScheduler,
                (defaultsMask & 8) != 0 ? (() -> generateRecordId()) : idGenerator,
                (defaultsMask & 0x10) != 0 ? (() -> currentTimeMillis()) : nowProvider,
                (defaultsMask & 0x20) != 0 ? (() -> alwaysRetain()) : retainRemainingProvider);
    }

    /**
     * Returns saveRecord's result, run in a WidgetDiagnostics scope tagged with sourceAction;
     * draft, record and customLabelMeta may be null, and each type then falls back to its
     * defaults.
     */
    public final TraceBoardSaveResult submitRecord(String traceType, String babyId, DraftState draft, JSONObject record,
                                                   TraceBoardCustomLabelMeta customLabelMeta, String sourceAction) {
        Intrinsics.checkNotNullParameter(traceType, "traceType");
        Intrinsics.checkNotNullParameter(babyId, "babyId");
        Intrinsics.checkNotNullParameter(sourceAction, "sourceAction");
        FeedingRecordSaver saver = this;
        return (TraceBoardSaveResult) WidgetDiagnostics.INSTANCE.runWithScope(null, sourceAction,
                () -> saveRecord(saver, traceType, draft, record, customLabelMeta, babyId, sourceAction));
    }

    /**
     * Performs one save with the given saver. Only a non-positive insert count produces a failure
     * result; an exception from the providers, the JSON work or any collaborator propagates
     * unchanged through rethrow.
     */
    public static final TraceBoardSaveResult saveRecord(FeedingRecordSaver saver, String traceType, DraftState draft,
                                                        JSONObject recordJson, TraceBoardCustomLabelMeta customLabelMeta,
                                                        String babyId, String sourceAction) {
        try {
            // One timestamp is taken and reused for both time arguments of normalizeRecord and for
            // created_at and updated_at, so a new record's created and updated times are
            // identical.
            final String createTime = saver.formatTimestamp(((Number) saver.nowProvider.invoke()).longValue());
            final String recordId = (String) saver.idGenerator.invoke();
            final JSONObject payload = saver.buildRecordData(traceType, draft, recordJson, customLabelMeta);
            final JSONObject recordData = RecordJsonBuilder.INSTANCE.normalizeRecord(payload, recordId, babyId, createTime, createTime, "widget");
            // Only bottle feeding records pass through sanitizeTraceData, and only its traceData
            // entry is copied back over the one that normalizeRecord produced.
            if (Intrinsics.areEqual(traceType, "trace_type_bottle_feeding")) {
                final JSONObject traceDataResult = TraceDataNormalizer.INSTANCE.sanitizeTraceData(recordData, ((Boolean) saver.retainRemainingProvider.invoke()).booleanValue());

                recordData.put("traceData", traceDataResult.get("traceData"));
            }

            // Column map for a brand-new local row: not deleted, marked as coming from the widget,
            // server timestamp 0 and no last server timestamp, with record_data holding the
            // normalized JSON as text.
            final Map insertRow = MapsKt.mapOf(TuplesKt.to("record_id", recordId),
                    TuplesKt.to("baby_id", babyId),
                    TuplesKt.to("trace_type", traceType),
                    TuplesKt.to("record_data", recordData.toString()),
                    TuplesKt.to("note", null),
                    TuplesKt.to("image_data", null),
                    TuplesKt.to("is_deleted", Boolean.FALSE),
                    TuplesKt.to("from_source", "widget"),
                    TuplesKt.to("server_ts", 0L),
                    TuplesKt.to("last_server_ts", null),
                    TuplesKt.to("created_at", createTime),
                    TuplesKt.to("updated_at", createTime));
            int rows = saver.traceRepository.resolve(insertRow);
            int rowCount = rows;
            // A zero or negative row count logs only hashed ids and returns a failure result with
            // no record id or data, so the cache and the upload are both skipped.
            if (rows <= 0) {
                WidgetDiagnostics.INSTANCE.log("record_save_failed", "babyRef=" + WidgetDiagnostics.INSTANCE.hashId(babyId) + " type=" + traceType + " rows=" + rowCount);
                return new TraceBoardSaveResult(false, null, null, 6, null);
            } else {
                // The cache entry has the shape createTime, the normalized recordData object and
                // an empty note string.
                final JSONObject recordJsonResult = new JSONObject();
                recordJsonResult.put("createTime", createTime);
                recordJsonResult.put("recordData", recordData);
                recordJsonResult.put("note", "");
                WidgetDiagnostics.INSTANCE.log("record_saved", "babyRef=" + WidgetDiagnostics.INSTANCE.hashId(babyId) + " type=" + traceType + " recordRef=" + WidgetDiagnostics.INSTANCE.hashId(recordId) + " " + WidgetDiagnostics.INSTANCE.recordSummary(recordJsonResult.toString()));
                RecordCallback cache = saver.latestRecordCache;
                String resultJson = recordJsonResult.toString();
                Intrinsics.checkNotNullExpressionValue(resultJson, "toString(...)");
                // The cache is updated before the upload is scheduled, and both run only after the
                // insert succeeded.
                cache.onResult(babyId, traceType, resultJson);
                saver.uploadScheduler.onValueChanged(babyId, sourceAction);
                return new TraceBoardSaveResult(true, recordId, recordData);
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * Chooses the payload by traceType. Bottle, diaper, suck, temperature, jaundice and custom
     * types are built from the draft, and custom types also use the record's values. Any other
     * type copies the source record without its identity fields and falls back to defaultTraceData
     * when that copy is empty.
     */
    public final JSONObject buildRecordData(final String traceType, DraftState draft, JSONObject record, TraceBoardCustomLabelMeta customLabelMeta) throws JSONException {
        JSONObject copiedData;
        if (Intrinsics.areEqual(traceType, "trace_type_bottle_feeding")) {
            final JSONObject bottleData = new JSONObject();
            final String draftBottleType = draft != null ? draft.getBottleType() : null;
            String bottleType = draftBottleType;
            if (draftBottleType == null) {
                // With no draft bottle type, a fixed default string is used, the same one that
                // defaultTraceData writes.
                bottleType = "奶粉";
            }

            bottleData.put("bottleTypeString", bottleType);
            final int amount = draft != null ? draft.getAmount() : 0;
            // Negative draft amounts are clamped to 0, and a null draft gives amount 0.
            bottleData.put("amount", RangesKt.coerceAtLeast(amount, 0));
            return bottleData;
        } else if (Intrinsics.areEqual(traceType, "trace_type_diaper")) {
            CharSequence diaperAmount = null;
            final JSONObject diaperData = new JSONObject();
            String draftDiaperType = draft != null ? draft.getDiaperType() : null;
            String diaperType = draftDiaperType;
            if (draftDiaperType == null) {
                diaperType = "diaper_type_pee";
            }

            diaperData.put("diaperTypeString", diaperType);
            if (draft != null) {
                diaperAmount = draft.getDiaperAmount();
            }

            // diaperAmountString is written only for a non-blank amount, so blank or missing input
            // leaves the key absent.
            if (diaperAmount != null && !StringsKt.isBlank(diaperAmount)) {
                diaperData.put("diaperAmountString", diaperAmount);
            }

            return diaperData;
        } else if (Intrinsics.areEqual(traceType, "trace_type_suck")) {
            final int draftLeft = draft != null ? draft.getLeftAmount() : 0;
            final int leftAmount = RangesKt.coerceAtLeast(draftLeft, 0);
            final int draftRight = draft != null ? draft.getRightAmount() : 0;
            final int rightAmount = RangesKt.coerceAtLeast(draftRight, 0);
            // Without a draft the total starts as left plus right; with one it starts from the
            // draft's own total.
            final int draftTotal = draft != null ? draft.getTotalAmount() : leftAmount + rightAmount;
            final int totalAmount = RangesKt.coerceAtLeast(draftTotal, 0);
            // The larger side becomes lastSide, and a tie, including 0 and 0, gives right. For
            // example, left 40, right 60 and a draft total of 80 store lastSide right and
            // totalAmount max(80, 100) = 100, so the total never falls below the sum of the sides.
            final String lastSide = rightAmount > leftAmount ? "right" : (leftAmount > rightAmount ? "left" : "right");
            final JSONObject suckData = new JSONObject();
            suckData.put("leftAmount", leftAmount);
            suckData.put("rightAmount", rightAmount);
            suckData.put("totalAmount", Math.max(totalAmount, leftAmount + rightAmount));
            // In this branch the durations are always written as 0, whatever the draft holds.
            suckData.put("leftDuration", 0);
            suckData.put("rightDuration", 0);
            suckData.put("lastSide", lastSide);
            return suckData;
        } else if (Intrinsics.areEqual(traceType, "trace_type_temperature")) {
            final JSONObject temperatureData = new JSONObject();
            // A missing draft defaults to 36.5, which roundToTenth leaves as 36.5.
            final double temperature = draft != null ? draft.getTemperatureValue() : 36.5;
            temperatureData.put("temperature", this.roundToTenth(temperature));
            return temperatureData;
        } else if (Intrinsics.areEqual(traceType, "trace_type_jaundice")) {
            // The payload shape comes entirely from JaundiceSites, and a null draft is passed
            // through to it unchanged.
            return JaundiceSites.INSTANCE.buildMeasurementPayload(draft);
        } else if (StringsKt.startsWith(traceType, "trace_type_custom_", false)) {
            // For example, trace_type_custom_abc gives typeId abc.
            final String typeId = StringsKt.removePrefix(traceType, "trace_type_custom_");
            JSONObject storedValues;
            if (record != null) {
                storedValues = record.optJSONObject("values");
            } else {
                storedValues = null;
            }

            final JSONObject values = new JSONObject();
            // Stored values are copied key by key into a new object, so writing or removing the
            // label never alters the caller's values object.
            if (storedValues != null) {
                Iterator<String> keys = storedValues.keys();
                Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");

                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = storedValues.opt(key);
                    values.put(key, value);
                }
            }

            CharSequence label;
            // Without label metadata the copied values are kept as they are. With it, the draft's
            // trimmed label is written under the attribute id, and a null or blank label removes
            // that attribute instead.
            if (customLabelMeta != null) {
                String customLabel;
                if (draft == null || (customLabel = draft.getCustomLabelValue()) == null) {
                    customLabel = "";
                }
                label = StringsKt.trim(customLabel).toString();
                if (label.length() == 0) {
                    label = null;
                }
                if (label != null) {
                    values.put(customLabelMeta.getAttributeId(), label);
                } else {
                    values.remove(customLabelMeta.getAttributeId());
                }
            }

            final JSONObject customData = new JSONObject();
            customData.put("typeId", typeId);
            customData.put("values", values);
            return customData;
        } else {
            // Fallback for types without a dedicated branch, such as sleep or note; an empty or
            // null source record leads to the per-type defaults.
            copiedData = this.stripIdentityFields(record);
            if (copiedData.length() <= 0) {
                return this.defaultTraceData(traceType);
            }
            return copiedData;
        }
    }

    /**
     * Minimal payload for each known type. A custom type gets its typeId and empty values, and an
     * unrecognized non-custom type gets an empty object.
     */
    public final JSONObject defaultTraceData(final String traceType) throws JSONException {
        JSONObject data = new JSONObject();
        switch (traceType) {
            case "trace_type_suck":
                data.put("leftAmount", 0);
                data.put("rightAmount", 0);
                data.put("leftDuration", 0);
                data.put("rightDuration", 0);
                data.put("lastSide", "right");
                return data;
            case "trace_type_note":
                // Note title and content are written as explicit JSON nulls rather than left out.
                Object nullValue = JSONObject.NULL;
                data.put("title", nullValue);
                data.put("content", nullValue);
                return data;
            case "trace_type_sleep":
                data.put("duration", 0);
                return data;
            case "trace_type_diaper":
                data.put("diaperTypeString", "diaper_type_pee");
                return data;
            case "trace_type_breast_feeding":
                data.put("leftDuration", 0);
                data.put("rightDuration", 0);
                data.put("lastSide", "right");
                return data;
            case "trace_type_bottle_feeding":
                data.put("bottleTypeString", "奶粉");
                data.put("amount", 0);
                return data;
            case "trace_type_temperature":
                data.put("temperature", 36.5);
                return data;
            case "trace_type_jaundice":
                data.put("value", 0.0);
                data.put("measurementLocation", "");
                data.put("locationString", "");
                data.put("mgdl", 0.0);
                data.put("umolL", 0.0);
                return data;
            default:
                break;
        }
        if (StringsKt.startsWith(traceType, "trace_type_custom_", false)) {
            data.put("typeId", StringsKt.removePrefix(traceType, "trace_type_custom_"));
            data.put("values", new JSONObject());
        }

        return data;
    }

    /**
     * Deep-copies through a string round trip, so the removals never touch the caller's object; a
     * null record gives an empty object, which buildRecordData then replaces with defaults.
     */
    public final JSONObject stripIdentityFields(JSONObject record) throws JSONException {
        if (record == null) {
            return new JSONObject();
        } else {
            final JSONObject copy = new JSONObject(record.toString());
            copy.remove("id");
            copy.remove("baobaoId");
            copy.remove("babyId");
            copy.remove("createTime");
            copy.remove("updateTime");
            copy.remove("from");
            copy.remove("serverTs");
            copy.remove("lastServerTs");
            return copy;
        }
    }

    /**
     * Formats in the default time zone with no zone or offset suffix, and Locale.US keeps ASCII
     * digits whatever the device locale is.
     */
    public final String formatTimestamp(long timeMillis) {
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        final String formatted = formatter.format(new Date(timeMillis));
        Intrinsics.checkNotNullExpressionValue(formatted, "format(...)");
        return formatted;
    }

    /**
     * Rounds half-up to one decimal. The product goes through String.valueOf so that BigDecimal
     * sees the short decimal text rather than the double's exact binary value. For example, 37.25
     * becomes 372.5, rounds to 373 and returns 37.3.
     */
    public final double roundToTenth(double value) {
        final BigDecimal scaled = new BigDecimal(String.valueOf(value * (double) 10));
        final BigDecimal rounded = scaled.setScale(0, RoundingMode.HALF_UP);
        return rounded.doubleValue() / (double) 10;
    }

    // Rethrows any exception from the save lambda unchanged, checked ones included
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Builds savers bound to an Android Context; the constructor that takes a marker only
     * delegates to the plain one.
     */
    public static final class FeedingRecordSaverFactory {

        public FeedingRecordSaverFactory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public FeedingRecordSaverFactory() {
        }

        /**
         * Reads the retain flag from the Flutter shared preferences file in private mode,
         * defaulting to true when the key is missing.
         */
        public static final boolean isRetainEnabled(Context context) {
            return context.getSharedPreferences("FlutterSharedPreferences", 0).getBoolean("retainRemainingBreastMilk", true);
        }

        /**
         * Each callback looks up the database or helpers from the captured context when it is
         * called. The retain lambda reads preferences on every save, so a changed setting applies
         * to the next record.
         */
        public final FeedingRecordSaver create(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            return new FeedingRecordSaver(new TraceMapResolver() {

                @Override
                public int resolve(Map value) {
                    Intrinsics.checkNotNullParameter(value, "values");
                    // The database is initialized on every insert, just before the row is written.
                    DatabaseHandler database = DatabaseHandler.getInstance(context);
                    database.initDatabase();
                    return database.insertTrace(value);
                }
            }, new RecordCallback() {

                @Override
                public void onResult(String babyId, String traceType, String recordJson) {
                    Intrinsics.checkNotNullParameter(babyId, "babyId");
                    Intrinsics.checkNotNullParameter(traceType, "traceType");
                    Intrinsics.checkNotNullParameter(recordJson, "recordJson");
                    // Passes a single-entry map, so only this trace type's latest record for the
                    // baby is handed over.
                    FeedingRecordWidgetProvider.companion.saveLatestRecordsForBaby(context, babyId, MapsKt.mapOf(TuplesKt.to(traceType, recordJson)));
                }
            }, new TraceTypeListener() {

                @Override
                public void onValueChanged(String babyId, String sourceAction) {
                    Intrinsics.checkNotNullParameter(babyId, "babyId");
                    Intrinsics.checkNotNullParameter(sourceAction, "sourceAction");
                    // The upload is enqueued before the log line, and the log carries the raw
                    // babyId, unlike the hashed ids in saveRecord's diagnostics.
                    WidgetUploadScheduler.INSTANCE.enqueueUpload(context, babyId, sourceAction);
                    AppLogger logger = AppLogger.INSTANCE;
                    StringBuilder builder = new StringBuilder("enqueue upload babyId=");
                    builder.append(babyId);
                    builder.append(" action=");
                    builder.append(sourceAction);
                    logger.info("TraceBoardRecordWriter", builder.toString());
                }
            }, null, null, () -> isRetainEnabled(context), 24, null);
        }
    }

    /**
     * Uppercased with Locale.US so the case mapping does not depend on the device locale.
     */
    public static final String generateRecordId() {
        String id = UUID.randomUUID().toString();
        Intrinsics.checkNotNullExpressionValue(id, "toString(...)");
        Locale locale = Locale.US;
        Intrinsics.checkNotNullExpressionValue(locale, "US");
        id = id.toUpperCase(locale);
        Intrinsics.checkNotNullExpressionValue(id, "toUpperCase(...)");
        return id;
    }

    public static final long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Default retain flag used when no provider is supplied.
     */
    public static final boolean alwaysRetain() {
        return true;
    }
}

/*
 * Turns a raw push payload into a NativePushTraceRecord, or null when the payload is not a
 * complete baby-record sync. parseBabyRecordSync parses the JSON, unwraps the extras object,
 * checks the message type, and pulls each field through the opt helpers. Those helpers try several
 * key spellings in order and accept objects stored as JSON text and numbers stored as strings.
 * Trace types are normalized through TRACE_TYPE_MAP and resolveTraceType, and timestamps are
 * converted to local ISO date-times. A dedupe key is built from the push message id, or else from
 * the record id and server timestamp.
 */
package push;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import app.database.NativePushTraceRecord;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class PushPayloadParser {
    public static final PushPayloadParser INSTANCE = new PushPayloadParser();

    /**
     * Maps short trace names from payloads to the trace_type_ keys; three spellings of grow up
     * share one key. Lookups are case-sensitive, and names missing here pass through
     * resolveTraceType unchanged.
     */
    public static final Map TRACE_TYPE_MAP = MapsKt.mapOf(
            TuplesKt.to("breast", "trace_type_breast_feeding"),
            TuplesKt.to("bottle", "trace_type_bottle_feeding"),
            TuplesKt.to("diaper", "trace_type_diaper"),
            TuplesKt.to("suck", "trace_type_suck"),
            TuplesKt.to("sleep", "trace_type_sleep"),
            TuplesKt.to("tonic", "trace_type_tonic"),
            TuplesKt.to("medicine", "trace_type_medicine"),
            TuplesKt.to("food", "trace_type_food"),
            TuplesKt.to("temperature", "trace_type_temperature"),
            TuplesKt.to("jaundice", "trace_type_jaundice"),
            TuplesKt.to("growUp", "trace_type_growup"),
            TuplesKt.to("grow_up", "trace_type_growup"),
            TuplesKt.to("growup", "trace_type_growup"),
            TuplesKt.to("note", "trace_type_note"),
            TuplesKt.to("vaccine", "trace_type_vaccine"),
            TuplesKt.to("tooth", "trace_type_tooth"),
            TuplesKt.to("breast_milk_inventory", "trace_type_breast_milk_inventory"),
            TuplesKt.to("custom", "trace_type_custom")
    );

    /**
     * Returns null as soon as a required piece is missing. That covers an unparseable payload, a
     * type other than baby_record_sync after trimming and lowercasing, no record object, or a
     * blank record id. It also covers empty record data on a non-deleted record, a blank trace
     * type, a blank baby id, or no positive server timestamp.
     */
    public final NativePushTraceRecord parseBabyRecordSync(String payloadJson, String explicitJPushMessageId) {
        JSONObject root = parseJsonObject(payloadJson);
        if (root == null) {
            return null;
        }
        JSONObject extras = unwrapExtras(root);
        String typeRaw = optString(extras, "type", "notification_type");
        String type = typeRaw != null ? StringsKt.trim(typeRaw).toString().toLowerCase(Locale.ROOT) : null;
        if (!Intrinsics.areEqual(type, "baby_record_sync")) {
            return null;
        }
        JSONObject record = optJSONObject(extras, "record");
        if (record == null) {
            return null;
        }
        String recordIdRaw = optString(record, "record_id", "recordId");
        String recordId = recordIdRaw != null ? StringsKt.trim(recordIdRaw).toString() : null;
        if (recordId == null || recordId.length() <= 0) {
            recordId = null;
        }
        if (recordId == null) {
            return null;
        }

        // A deleted record may arrive without record_data and then gets an empty object, while a
        // live record with no data is dropped.
        boolean isDeleted = optBoolean(record, "is_deleted", "isDeleted");
        JSONObject recordData = optJSONObject(record, "record_data", "recordData");
        if (recordData == null) {
            recordData = new JSONObject();
        }
        if (!isDeleted && recordData.length() == 0) {
            return null;
        }

        String traceTypeRaw = optString(record, "trace_type", "traceType");
        String traceType = traceTypeRaw != null ? StringsKt.trim(traceTypeRaw).toString() : null;
        if (traceType == null || traceType.length() <= 0) {
            traceType = null;
        }
        if (traceType == null) {
            return null;
        }
        traceType = resolveTraceType(traceType, recordData);

        // Baby id lookup falls back from the extras to the record and then to record_data. The id
        // is only checked for blankness here and is trimmed when the record is built.
        String babyId = optString(extras, "baby_id", "babyId");
        if (babyId == null) {
            babyId = optString(record, "baby_id", "babyId");
        }
        if (babyId == null) {
            babyId = optString(recordData, "babyId", "");
        }
        if (babyId == null || StringsKt.isBlank(babyId)) {
            return null;
        }

        // A record-level server_ts that is 0, negative or unparseable falls back to the extras,
        // where a plain timestamp key is also accepted. For example, record server_ts "0" with
        // extras timestamp 1700 gives 1700.
        Long serverTsLong = optLong(record, "server_ts", "serverTs");
        long serverTs = serverTsLong != null && serverTsLong.longValue() > 0L
                ? serverTsLong.longValue()
                : optLong(extras, "server_ts", "serverTs", "timestamp");
        if (serverTs <= 0L) {
            return null;
        }

        // The previous server timestamp is optional: it stays null when neither the record nor the
        // extras carry it, and it is not checked for positivity.
        Long lastServerTsLong = optLongOrNull(record, "last_server_ts", "lastServerTs");
        if (lastServerTsLong == null) {
            lastServerTsLong = optLongOrNull(extras, "last_server_ts", "lastServerTs");
        }

        // Local time of parsing, used only as the last fallback for updatedAt.
        String syncedAt = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        // Tooth records may carry traceData.toothData. It is used only when its version is exactly
        // 2; a missing version reads as 0 and disables it.
        JSONObject toothData = Intrinsics.areEqual(traceType, "trace_type_tooth")
                ? optJSONObject(recordData, "traceData", "trace_data")
                : null;
        toothData = toothData != null ? optJSONObject(toothData, "toothData") : null;
        if (toothData != null && INSTANCE.optLong(toothData, "version") != 2L) {
            toothData = null;
        }
        String occurredAtIso = null;
        if (toothData != null) {
            try {
                // occurredAt must be a full offset date-time and is shifted to the device zone.
                // Any failure, including a missing value, leaves occurredAtIso null.
                occurredAtIso = OffsetDateTime.parse(INSTANCE.optString(toothData, "occurredAt"))
                        .atZoneSameInstant(ZoneId.systemDefault())
                        .toLocalDateTime()
                        .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            } catch (Throwable ignored) {
                occurredAtIso = null;
            }
        }
        String eventDateIso = null;
        if (toothData != null) {
            String eventDateText = optString(toothData, "eventDate");
            if (eventDateText != null) {
                try {
                    LocalDate date = LocalDate.parse(eventDateText);
                    // The round-trip check accepts the text only when it equals the parsed date's
                    // own ISO form; an accepted date becomes local midnight.
                    if (!Intrinsics.areEqual(date.toString(), eventDateText)) {
                        date = null;
                    }
                    eventDateIso = date != null
                            ? date.atStartOfDay().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                            : null;
                } catch (Throwable ignored) {
                    eventDateIso = null;
                }
            }
        }
        // Precedence is tooth occurredAt, then tooth eventDate, then record_data createTime, then
        // the record's created_at; the result may be null.
        String createdAt = occurredAtIso != null
                ? occurredAtIso
                : (eventDateIso != null
                        ? eventDateIso
                        : normalizeIsoDateTime(optString(recordData, "createTime") != null
                                ? optString(recordData, "createTime")
                                : optString(record, "created_at", "createdAt")));
        String updatedAt = normalizeIsoDateTime(optString(recordData, "updateTime") != null
                ? optString(recordData, "updateTime")
                : optString(record, "updated_at", "updatedAt"));
        // updatedAt is never null: without an update time it copies createdAt, and without that it
        // takes the parse time.
        if (updatedAt == null) {
            updatedAt = createdAt != null ? createdAt : syncedAt;
        }

        String normalizedPushId = null;
        if (explicitJPushMessageId != null) {
            String trimmed = StringsKt.trim(explicitJPushMessageId).toString();
            if (trimmed != null && trimmed.length() > 0) {
                normalizedPushId = trimmed;
            }
        }
        // Example: with no usable message id, record r1 at serverTs 1700 gets the key
        // record:r1:1700, so a repeat of the same version yields the same key. A message id abc
        // gives jpush:abc.
        String dedupeKey = normalizedPushId != null
                ? ("jpush:" + normalizedPushId)
                : ("record:" + recordId + ":" + serverTs);

        // The note is kept only when non-blank, and from defaults to add when record_data has no
        // from field.
        return new NativePushTraceRecord(
                dedupeKey,
                normalizedPushId,
                recordId,
                StringsKt.trim(babyId).toString(),
                traceType,
                recordData.toString(),
                createdAt,
                updatedAt,
                isDeleted,
                serverTs,
                lastServerTsLong,
                optNonBlankString(recordData, "note"),
                optString(recordData, "from") != null ? optString(recordData, "from") : "add",
                optString(record, "user_id", "userId")
        );
    }

    /**
     * Looks for the extras object first on the root, then inside a nested extras object, under
     * either key name. When neither exists, the root itself serves as the extras, so flat payloads
     * also parse.
     */
    public final JSONObject unwrapExtras(JSONObject root) {
        JSONObject direct = optJSONObject(root, "cn.jpush.android.EXTRA", "EXTRA");
        if (direct != null) {
            return direct;
        }
        JSONObject nested = optJSONObject(root, "extras");
        if (nested != null) {
            JSONObject nestedExtras = optJSONObject(nested, "cn.jpush.android.EXTRA", "EXTRA");
            if (nestedExtras != null) {
                return nestedExtras;
            }
        }
        return root;
    }

    /**
     * Names already starting with trace_type_ are kept; other names go through TRACE_TYPE_MAP, and
     * unknown ones are returned as given. A custom type with a non-blank type id gets it appended,
     * so custom with typeId " 42 " becomes trace_type_custom_42; without an id it stays
     * trace_type_custom.
     */
    public final String resolveTraceType(String traceType, JSONObject recordData) {
        String resolved = StringsKt.startsWith(traceType, "trace_type_", false)
                ? traceType
                : TRACE_TYPE_MAP.get(traceType) instanceof String ? (String) TRACE_TYPE_MAP.get(traceType) : traceType;
        if (Intrinsics.areEqual(resolved, "trace_type_custom")) {
            String customTypeId = optString(recordData, "type_id", "typeId", "customTypeId");
            String normalizedId = customTypeId != null ? StringsKt.trim(customTypeId).toString() : null;
            if (normalizedId == null || normalizedId.length() <= 0) {
                normalizedId = null;
            }
            if (normalizedId != null) {
                resolved = "trace_type_custom_" + normalizedId;
            }
        }
        return resolved;
    }

    /**
     * Returns the first name that is present and not JSON null, even if its value is an empty
     * string. Numbers and nested values come back as their toString text, so 12 becomes "12".
     */
    public final String optString(JSONObject json, String... names) {
        for (String name : names) {
            if (json.has(name) && !json.isNull(name)) {
                Object value = json.opt(name);
                return value instanceof String ? (String) value : value != null ? value.toString() : null;
            }
        }
        return null;
    }

    public final String optNonBlankString(JSONObject json, String... names) {
        String value = optString(json, (String[]) Arrays.copyOf(names, names.length));
        return value == null || StringsKt.isBlank(value) ? null : value;
    }

    /**
     * The first present value of Boolean, Number or String type decides the result. A number is
     * truncated to int, so 0.5 is false, and a string is true only for true in any case or exactly
     * 1. Values of other types move on to the next name, and finding nothing gives false.
     */
    public final boolean optBoolean(JSONObject json, String... names) {
        for (String name : names) {
            if (!json.has(name) || json.isNull(name)) {
                continue;
            }
            Object value = json.opt(name);
            if (value instanceof Boolean) {
                return ((Boolean) value).booleanValue();
            }
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            if (value instanceof String) {
                return StringsKt.equals((String) value, "true", true) || Intrinsics.areEqual(value, "1");
            }
        }
        return false;
    }

    /**
     * Absent or unparseable values read as 0, which callers treat as missing.
     */
    public final long optLong(JSONObject json, String... names) {
        Long value = optLongOrNull(json, (String[]) Arrays.copyOf(names, names.length));
        return value != null ? value.longValue() : 0L;
    }

    /**
     * Numbers are truncated to long, so 3.9 gives 3. Strings are trimmed and parsed, and an
     * unparseable string moves on to the next name instead of ending the search.
     */
    public final Long optLongOrNull(JSONObject json, String... names) {
        for (String name : names) {
            if (!json.has(name) || json.isNull(name)) {
                continue;
            }
            Object value = json.opt(name);
            if (value instanceof Number) {
                return Long.valueOf(((Number) value).longValue());
            }
            if (value instanceof String) {
                Number parsed = StringsKt.toLongOrNull(StringsKt.trim((String) value).toString());
                if (parsed != null) {
                    return Long.valueOf(parsed.longValue());
                }
            }
        }
        return null;
    }

    /**
     * opt gives null or JSONObject.NULL for absent or null keys, and neither branch matches those,
     * so no has check is needed. A value held as JSON text is parsed into a new object on each
     * call, so changes to that returned object do not reach the parent.
     */
    public final JSONObject optJSONObject(JSONObject json, String... names) {
        for (String name : names) {
            Object value = json.opt(name);
            if (value instanceof JSONObject) {
                return (JSONObject) value;
            }
            if (value instanceof String) {
                JSONObject parsed = parseJsonObject((String) value);
                if (parsed != null) {
                    return parsed;
                }
            }
        }
        return null;
    }

    /**
     * Null, blank, malformed or non-object text, such as a JSON array, all give null instead of an
     * exception.
     */
    public final JSONObject parseJsonObject(String json) {
        String trimmed = json == null ? null : StringsKt.trim(json).toString();
        if (trimmed == null || trimmed.length() <= 0) {
            return null;
        }
        try {
            return new JSONObject(trimmed);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * An offset date-time is shifted to the device zone and printed without offset. For example, a
     * value ending T08:00:00Z on a device at UTC+8 becomes the same day at T16:00:00.
     */
    public final String normalizeIsoDateTime(String value) {
        String trimmed = value == null ? null : StringsKt.trim(value).toString();
        if (trimmed == null || trimmed.length() <= 0) {
            return null;
        }
        try {
            return OffsetDateTime.parse(trimmed)
                    .atZoneSameInstant(ZoneId.systemDefault())
                    .toLocalDateTime()
                    .format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        } catch (Exception ignored) {
            // Not an offset date-time: keep the trimmed text as is.
            return trimmed;
        }
    }
}

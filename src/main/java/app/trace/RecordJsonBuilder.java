/*
 * Builds the JSON object for a saved record: it picks a data source, copies it, and stamps
 * identity, timestamps and origin on the copy. buildRecord takes the first parseable JSON from the
 * trace data and then the existing data, falling back to an empty object. It hands that object to
 * normalizeRecord. parseJsonOrNull turns null, blank or malformed text into null, which drives the
 * fallback.
 */
package app.trace;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordJsonBuilder {
    public static final RecordJsonBuilder INSTANCE = new RecordJsonBuilder();

    public final JSONObject buildRecord(String traceDataJson, String existingDataJson, String recordId,
                                        String babyId, String createTime, String updateTime, String fromSource)
            throws JSONException {
        Intrinsics.checkNotNullParameter(recordId, "recordId");
        Intrinsics.checkNotNullParameter(babyId, "babyId");
        Intrinsics.checkNotNullParameter(createTime, "createTime");
        Intrinsics.checkNotNullParameter(updateTime, "updateTime");
        Intrinsics.checkNotNullParameter(fromSource, "fromSource");
        // Prefer the given trace data, fall back to the existing data, else start empty
        JSONObject recordData = parseJsonOrNull(traceDataJson);
        if (recordData == null) {
            JSONObject existingData = parseJsonOrNull(existingDataJson);
            if (existingData != null) {
                recordData = existingData;
            } else {
                recordData = new JSONObject();
            }
        }
        return normalizeRecord(recordData, recordId, babyId, createTime, updateTime, fromSource);
    }

    public final JSONObject normalizeRecord(JSONObject recordData, String recordId, String babyId,
                                            String createTime, String updateTime, String fromSource)
            throws JSONException {
        Intrinsics.checkNotNullParameter(recordData, "recordData");
        Intrinsics.checkNotNullParameter(recordId, "recordId");
        Intrinsics.checkNotNullParameter(babyId, "babyId");
        Intrinsics.checkNotNullParameter(createTime, "createTime");
        Intrinsics.checkNotNullParameter(updateTime, "updateTime");
        Intrinsics.checkNotNullParameter(fromSource, "fromSource");
        // Round-tripping through toString gives a separate copy, so the puts and removes below
        // leave the caller's object untouched.
        JSONObject normalized = new JSONObject(recordData.toString());
        normalized.put("id", recordId);
        // The id is stored under baobaoId, and any babyId key from the source is dropped so only
        // one baby key remains.
        normalized.put("baobaoId", babyId);
        if (normalized.has("babyId")) {
            normalized.remove("babyId");
        }
        normalized.put("createTime", createTime);
        normalized.put("updateTime", updateTime);
        // A blank origin, for example "  ", is recorded as "widget".
        if (StringsKt.isBlank(fromSource)) {
            fromSource = "widget";
        }
        normalized.put("from", fromSource);
        // Server timestamp fields are stripped, so the output never carries those from the source
        // data.
        normalized.remove("serverTs");
        normalized.remove("lastServerTs");
        return normalized;
    }

    public final JSONObject parseJsonOrNull(String value) {
        if (value != null) {
            if (!StringsKt.isBlank(value)) {
                try {
                    return new JSONObject(value);
                } catch (Exception e) {
                    return null;
                }
            } else {
                return null;
            }
        }
        return null;
    }
}

/*
 * Returns a sanitized copy of a record object whose traceData may arrive as a nested object or as
 * a JSON string. Four breast-milk and end-time keys are removed both at the top level and inside
 * traceData. The retain flag is then written into traceData, and traceData is stored back as a
 * string.
 */
package app.trace;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class TraceDataNormalizer {
    public static final TraceDataNormalizer INSTANCE = new TraceDataNormalizer();

    public final JSONObject sanitizeTraceData(JSONObject data, boolean retainRemainingBreastMilk)
            throws JSONException {
        Intrinsics.checkNotNullParameter(data, "data");
        // Copying through toString keeps the caller's object unmodified.
        JSONObject output = new JSONObject(data.toString());
        // traceData may be a nested object or a JSON string
        Object traceDataValue = output.opt("traceData");
        JSONObject traceData;
        if (traceDataValue instanceof JSONObject) {
            traceData = new JSONObject(((JSONObject) traceDataValue).toString());
        } else if (traceDataValue instanceof String) {
            // A string that is not valid JSON throws JSONException here instead of falling back to
            // an empty object.
            traceData = new JSONObject((String) traceDataValue);
        } else {
            traceData = new JSONObject();
        }

        traceData.remove("consumedBreastMilkAllocations");
        traceData.remove("automaticallyDiscardedBreastMilkBagIDs");
        traceData.remove("automaticallyDiscardedBreastMilkSources");
        traceData.remove("endTime");
        traceData.put("retainRemainingBreastMilk", retainRemainingBreastMilk);

        output.remove("consumedBreastMilkAllocations");
        output.remove("automaticallyDiscardedBreastMilkBagIDs");
        output.remove("automaticallyDiscardedBreastMilkSources");
        output.remove("endTime");
        // Stored as a string even when it arrived nested, so callers always see traceData in
        // string form.
        output.put("traceData", traceData.toString());
        return output;
    }
}

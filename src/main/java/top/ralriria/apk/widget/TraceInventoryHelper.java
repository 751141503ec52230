/*
 * Reads and rewrites storage inventory information kept in a record's traceData, which may be a
 * nested object, a JSON string or, for flat records, the record itself. inventoryMetadata extracts
 * one InventoryMetadata, either from a matching entry of an inventoryBags array through
 * pickBagMetadata or from flat inventory fields. resolveStatus turns that metadata into used,
 * expired or available with help from isExpiredStorage, and stripInventoryFields and
 * withInventoryTrace return edited copies. Each method that reads traceData works on a fresh copy
 * from parseTraceData, and rewritten traceData is stored back as a JSON string.
 */
package top.ralriria.apk.widget;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import kotlin.text.StringsKt;

import app.database.BagMatcher;

import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TraceInventoryHelper {

    /**
     * Stateless helper used through this single static instance.
     */
    public static final TraceInventoryHelper instance = new TraceInventoryHelper();

    /**
     * Value object for one inventory reading. remainingAmount is null when a flat record has no
     * remaining amount, and equality and hashing cover all four fields.
     */
    public static final class InventoryMetadata {

        public final String storageMethod;

        public final String status;

        public final Integer remainingAmount;

        public final int totalAmount;

        public InventoryMetadata(String storageMethod, String status, Integer remainingAmount, int totalAmount) {
            Intrinsics.checkNotNullParameter(storageMethod, "storageMethod");
            Intrinsics.checkNotNullParameter(status, "status");
            this.storageMethod = storageMethod;
            this.status = status;
            this.remainingAmount = remainingAmount;
            this.totalAmount = totalAmount;
        }

        public final String getStorageMethod() {
            return this.storageMethod;
        }

        public final String getStatus() {
            return this.status;
        }

        public final Integer getRemainingAmount() {
            return this.remainingAmount;
        }

        public final int getTotalAmount() {
            return this.totalAmount;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof InventoryMetadata)) {
                return false;
            }
            InventoryMetadata value = (InventoryMetadata) other;
            if (!Intrinsics.areEqual(this.storageMethod, value.storageMethod)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.status, value.status)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.remainingAmount, value.remainingAmount)) {
                return false;
            }
            return this.totalAmount == value.totalAmount;
        }

        @Override
        public int hashCode() {
            int result = this.storageMethod.hashCode();
            result = (31 * result) + this.status.hashCode();
            Integer nullable = this.remainingAmount;
            result = (31 * result) + (nullable == null ? 0 : nullable.hashCode());
            return (31 * result) + Integer.hashCode(this.totalAmount);
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Metadata(storageMethod=");
            builder.append(this.storageMethod);
            builder.append(", status=");
            builder.append(this.status);
            builder.append(", remainingAmount=");
            builder.append(this.remainingAmount);
            builder.append(", totalAmount=");
            builder.append(this.totalAmount);
            return builder.append(')').toString();
        }
    }

    /**
     * Returns a copy in which every flat inventory key is removed from both the record and its
     * traceData. It also empties traceData's bag list and drops the top-level bag list and widget
     * display status, leaving the original recordData unmodified.
     */
    public final JSONObject stripInventoryFields(JSONObject recordData) throws JSONException {
        Intrinsics.checkNotNullParameter(recordData, "recordData");
        JSONObject copy = new JSONObject(recordData.toString());
        JSONObject parsed = parseTraceData(recordData);
        JSONObject traceData = parsed == null ? new JSONObject() : parsed;
        for (String key : (List<String>) CollectionsKt.listOf(new String[]{"inventoryStorageMethod", "inventoryStatus", "inventoryRemainingAmount", "inventoryTag"})) {
            traceData.remove(key);
            copy.remove(key);
        }
        traceData.put("inventoryBags", new JSONArray());
        copy.remove("inventoryBags");
        copy.remove("widgetInventoryDisplayStatus");
        // traceData is written back as a JSON string, even when it was a nested object before.
        copy.put("traceData", traceData.toString());
        return copy;
    }

    /**
     * Prefers the first bag matching recordId that is available and has remaining stock above 0;
     * otherwise it falls back to the first matching bag. For example, matching bags [used,
     * remaining 0] then [available, remaining 50] return the second, and if neither had stock the
     * first is returned with its own status.
     */
    public final InventoryMetadata pickBagMetadata(JSONObject traceData, String recordId) {
        Object rawBags = traceData.opt("inventoryBags");
        JSONArray bags = rawBags instanceof JSONArray ? (JSONArray) rawBags : null;
        if (bags == null && rawBags instanceof String) {
            // Bags stored as a JSON string; a string that does not parse yields no bags
            Object parsed;
            try {
                parsed = new JSONArray((String) rawBags);
            } catch (Throwable error) {
                parsed = ResultKt.createFailure(error);
            }
            bags = parsed instanceof JSONArray ? (JSONArray) parsed : null;
        }
        // A missing, unparseable or empty bag list gives null, as does a list with no bag matching
        // the record.
        if (bags == null) {
            return null;
        } else if (bags.length() == 0) {
            return null;
        } else {
            JSONObject firstMatch = null;
            int index = 0;
            for (int length = bags.length(); index < length; ++index) {
                JSONObject bag = bags.optJSONObject(index);
                if (bag != null) {
                    String bagId = bag.optString("bagId");
                    Intrinsics.checkNotNullExpressionValue(bagId, "optString(...)");
                    if (BagMatcher.INSTANCE.matchesSource(bagId, recordId)) {
                        if (firstMatch == null) {
                            firstMatch = bag;
                        }
                        // Negative remaining amounts count as 0, and a blank or missing status
                        // counts as available.
                        int remaining = RangesKt.coerceAtLeast(bag.optInt("remainingAmountMl", 0), 0);
                        String rawStatus = bag.optString("status", "available");
                        Intrinsics.checkNotNullExpressionValue(rawStatus, "optString(...)");
                        String status = StringsKt.trim((CharSequence) rawStatus).toString();
                        if (status.length() == 0) {
                            status = "available";
                        }
                        if (Intrinsics.areEqual(status, "available") && remaining > 0) {
                            String storageType = bag.optString("storageType", "refrigerated");
                            Intrinsics.checkNotNullExpressionValue(storageType, "optString(...)");
                            // The total defaults to the remaining amount when amountMl is missing.
                            return new InventoryMetadata(storageType, status, remaining, RangesKt.coerceAtLeast(bag.optInt("amountMl", remaining), 0));
                        }
                    }
                }
            }

            if (firstMatch == null) {
                return null;
            } else {
                // In the fallback a blank or missing status counts as used, and missing amounts
                // count as 0.
                String storageType = firstMatch.optString("storageType", "refrigerated");
                Intrinsics.checkNotNullExpressionValue(storageType, "optString(...)");
                String rawStatus = firstMatch.optString("status", "used");
                Intrinsics.checkNotNullExpressionValue(rawStatus, "optString(...)");
                String status = StringsKt.trim((CharSequence) rawStatus).toString();
                if (status.length() == 0) {
                    status = "used";
                }
                Integer remaining = RangesKt.coerceAtLeast(firstMatch.optInt("remainingAmountMl", 0), 0);
                return new InventoryMetadata(storageType, status, remaining, RangesKt.coerceAtLeast(firstMatch.optInt("amountMl", 0), 0));
            }
        }
    }

    /**
     * Reports expiry when the creation time plus the method's shelf life falls at or before now;
     * an unparseable timestamp or an unknown method returns false.
     */
    public final boolean isExpiredStorage(String method, String timestamp) {
        boolean expired = false;
        Long parsed = FeedingWidgetHelpers.companion.parseIso8601ToMillis(timestamp);
        if (parsed != null) {
            long millis = ((Number) parsed).longValue();
            Calendar calendar = Calendar.getInstance();
            // The fields added below are Calendar.MONTH (2), HOUR_OF_DAY (11) and DAY_OF_YEAR (6),
            // applied in the default time zone.
            calendar.setTimeInMillis(millis);
            // Shelf life: frozen 6 months, room temperature 4 hours, refrigerated 4 days
            switch (method.hashCode()) {
                case -1266085216:
                    if (!method.equals("frozen")) {
                        return false;
                    }

                    calendar.add(2, 6);
                    break;
                case 451503513:
                    if (!method.equals("roomTemperature")) {
                        return false;
                    }

                    calendar.add(11, 4);
                    break;
                case 501067804:
                    if (!method.equals("refrigerated")) {
                        return false;
                    }

                    calendar.add(6, 4);
                    break;
                default:
                    return false;
            }

            // When the expiry instant equals the current time exactly, the storage counts as
            // expired.
            expired = calendar.getTimeInMillis() <= System.currentTimeMillis();
        }

        return expired;
    }

    /**
     * Records with an inventoryBags key are resolved by bag, matched against the record's id.
     * Otherwise the trimmed flat storage method must be refrigerated, frozen or roomTemperature,
     * or null is returned.
     */
    public final InventoryMetadata inventoryMetadata(JSONObject recordData) throws JSONException {
        Intrinsics.checkNotNullParameter(recordData, "recordData");
        JSONObject traceData = parseTraceData(recordData);
        if (traceData == null) {
            return null;
        } else if (traceData.has("inventoryBags")) {
            String recordId = recordData.optString("id");
            Intrinsics.checkNotNullExpressionValue(recordId, "optString(...)");
            return pickBagMetadata(traceData, recordId);
        } else {
            String storageMethod = traceData.optString("inventoryStorageMethod");
            Intrinsics.checkNotNullExpressionValue(storageMethod, "optString(...)");
            storageMethod = StringsKt.trim((CharSequence) storageMethod).toString();
            if (!SetsKt.setOf(new String[]{"refrigerated", "frozen", "roomTemperature"}).contains(storageMethod)) {
                return null;
            } else {
                String status = traceData.optString("inventoryStatus", "available");
                Intrinsics.checkNotNullExpressionValue(status, "optString(...)");
                status = StringsKt.trim((CharSequence) status).toString();
                if (status.length() == 0) {
                    status = "available";
                }
                Integer remaining = null;
                // remaining stays null when the key is absent, and resolveStatus treats that as
                // not depleted.
                if (traceData.has("inventoryRemainingAmount")) {
                    remaining = RangesKt.coerceAtLeast(traceData.optInt("inventoryRemainingAmount"), 0);
                }

                // The total is the sum of the top-level leftAmount and rightAmount, clamped at 0;
                // for example, 60 and 40 give 100.
                int total = RangesKt.coerceAtLeast(recordData.optInt("leftAmount", 0) + recordData.optInt("rightAmount", 0), 0);
                return new InventoryMetadata(storageMethod, status, remaining, total);
            }
        }
    }

    /**
     * Bag-based records come back stripped through stripInventoryFields. Flat records with valid
     * metadata get a copy reset to available, with remaining equal to the total. Anything else is
     * returned as the same object, unchanged.
     */
    public final JSONObject withInventoryTrace(JSONObject recordData) throws JSONException {
        Intrinsics.checkNotNullParameter(recordData, "recordData");
        JSONObject traceData = parseTraceData(recordData);
        if (traceData != null && traceData.has("inventoryBags")) {
            return stripInventoryFields(recordData);
        } else {
            InventoryMetadata metadata = inventoryMetadata(recordData);
            if (metadata == null) {
                return recordData;
            } else {
                JSONObject copy = new JSONObject(recordData.toString());
                JSONObject copyTraceData = parseTraceData(copy);
                if (copyTraceData == null) {
                    copyTraceData = new JSONObject();
                }

                // Status is forced to available and remaining to the total, whatever the stored
                // values were.
                copyTraceData.put("inventoryStorageMethod", metadata.getStorageMethod());
                copyTraceData.put("inventoryStatus", "available");
                copyTraceData.put("inventoryRemainingAmount", metadata.getTotalAmount());
                copyTraceData.remove("inventoryTag");
                copy.remove("widgetInventoryDisplayStatus");
                copy.put("traceData", copyTraceData.toString());
                return copy;
            }
        }
    }

    /**
     * The stored statuses expired, discarded and used are returned unchanged, and any other status
     * is recomputed. A known remaining amount of 0 or less gives used; otherwise the storage age
     * decides between expired and available.
     */
    public final String resolveStatus(InventoryMetadata metadata, String createdAt) {
        Intrinsics.checkNotNullParameter(metadata, "metadata");
        Intrinsics.checkNotNullParameter(createdAt, "createdAt");
        switch (metadata.getStatus().hashCode()) {
            case -1309235419:
                if (metadata.getStatus().equals("expired")) {
                    return metadata.getStatus();
                }
                break;
            case -134257219:
                if (metadata.getStatus().equals("discarded")) {
                    return metadata.getStatus();
                }
                break;
            case 3599293:
                if (metadata.getStatus().equals("used")) {
                    return metadata.getStatus();
                }
        }

        boolean depleted;
        if (metadata.getRemainingAmount() != null && metadata.getRemainingAmount() <= 0) {
            depleted = true;
        } else {
            depleted = false;
        }

        if (depleted) {
            return "used";
        } else {
            return this.isExpiredStorage(metadata.getStorageMethod(), createdAt) ? "expired" : "available";
        }
    }

    /**
     * Always returns a fresh copy or null. A nested object is re-parsed. A null or JSON null falls
     * back to a copy of the whole record, but only when it carries inventoryStorageMethod. Any
     * other value is parsed from its string form, with null on failure.
     */
    public final JSONObject parseTraceData(JSONObject record) throws JSONException {
        Object rawTraceData = record.opt("traceData");
        if (rawTraceData instanceof JSONObject) {
            return new JSONObject(((JSONObject) rawTraceData).toString());
        } else {
            JSONObject result;
            if (rawTraceData == null || Intrinsics.areEqual(rawTraceData, JSONObject.NULL)) {
                if (record.has("inventoryStorageMethod")) {
                    result = new JSONObject(record.toString());
                } else {
                    result = null;
                }

                return result;
            } else {
                try {
                    // A string holding a JSON object parses; a number or malformed text throws and
                    // gives null.
                    result = new JSONObject(rawTraceData.toString());
                } catch (Exception error) {
                    result = null;
                }

                return result;
            }
        }
    }
}

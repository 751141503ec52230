/*
 * Reads a baby's food data for widgets. loadFoodRecords turns food trace rows from DatabaseHandler
 * into FoodWidgetRecord lists within a day range, filling names and categories from the baby_foods
 * catalog. loadAllergyFoods lists foods under observation or marked abnormal, each with a clamped
 * count of recent normal trials. Catalog and allergy reads use openReadOnlyDatabase, a separate
 * read-only connection that each caller closes in a finally block. Read and parse failures are
 * logged and become empty results or skipped records, apart from the trace query itself, which is
 * not caught here.
 */
package app.trace;

import app.database.DatabaseHandler;
import logging.AppLogger;
import top.ralriria.apk.R;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FoodWidgetRepository {

    public static final FoodWidgetRepository INSTANCE = new FoodWidgetRepository();

    /**
     * Serves as the mapping function when choosing a food name; returning null for a null input
     * makes mapNotNull drop that candidate.
     */
    public static String trimCandidate(String value) {
        return trimOrNull(value);
    }

    public static final String trimOrNull(String value) {
        return value != null ? StringsKt.trim((CharSequence) value).toString() : null;
    }

    public final List<FoodWidgetRecord> loadFoodRecords(Context context, String babyId,
            LocalDate startInclusive, LocalDate endExclusive) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(babyId, "babyId");
        Intrinsics.checkNotNullParameter(startInclusive, "startInclusive");
        Intrinsics.checkNotNullParameter(endExclusive, "endExclusive");

        ZoneId zoneId = ZoneId.systemDefault();
        // Both bounds are midnight in the device's zone, giving a half-open window: passing a day
        // and the following day selects exactly one local calendar day, and a record at endMs
        // falls outside.
        long startMs = startInclusive.atStartOfDay(zoneId).toInstant().toEpochMilli();
        long endMs = endExclusive.atStartOfDay(zoneId).toInstant().toEpochMilli();

        DatabaseHandler db = DatabaseHandler.getInstance(context);
        db.initDatabase();

        // Loaded once per call and looked up per item by trimmed foodId; when the database file is
        // absent or unreadable the map is empty and names fall back to the item's own fields.
        Map<String, FoodWidgetFood> foodsById = loadFoodCatalog(context, babyId);
        List<Map<String, Object>> rawRows = db.queryTraces(MapsKt.mapOf(
                TuplesKt.to("baby_id", babyId),
                TuplesKt.to("trace_type", "trace_type_food")));

        List<FoodWidgetRecord> result = new ArrayList<>();
        for (Map<String, Object> raw : rawRows) {
            String recordId;
            Object recordIdValue = raw.get("record_id");
            // A missing record_id ends up as an empty string rather than null; here it only feeds
            // the log message and the built record.
            if (recordIdValue == null || (recordId = recordIdValue.toString()) == null) {
                recordId = null;
            } else {
                recordId = StringsKt.trim((CharSequence) recordId).toString();
            }
            if (recordId == null) {
                recordId = "";
            }

            Object createdAtValue = raw.get("created_at");
            Long occurredAt = INSTANCE.parseTimestamp(createdAtValue != null ? createdAtValue.toString() : null);
            // Rows whose created_at is missing or fits none of the formats parseTimestamp accepts
            // are dropped without logging.
            if (occurredAt == null) {
                continue;
            }
            long occurredAtMs = occurredAt.longValue();
            if (occurredAtMs < startMs || occurredAtMs >= endMs) {
                continue;
            }

            JSONObject json;
            try {
                Object recordDataValue = raw.get("record_data");
                String recordData = recordDataValue != null ? recordDataValue.toString() : null;
                if (recordData == null) {
                    recordData = "";
                }
                // Null or blank record_data is read as an empty object, so such a row still yields
                // a record, with no foods, instead of being skipped.
                if (StringsKt.isBlank(recordData)) {
                    recordData = "{}";
                }
                json = new JSONObject(recordData);
            } catch (Exception e) {
                AppLogger.INSTANCE.warn("FoodWidgetRepository",
                        "Skip malformed food record=" + recordId + ": " + e.getMessage());
                continue;
            }

            // The food array may sit under "items" or, failing that, "foods"; with neither the
            // record is still kept with an empty list.
            JSONArray items = json.optJSONArray("items");
            if (items == null) {
                items = json.optJSONArray("foods");
            }
            if (items == null) {
                items = new JSONArray();
            }

            List<FoodWidgetFood> foods = CollectionsKt.createListBuilder();
            for (int i = 0; i < items.length(); i++) {
                // Entries that are not JSON objects give null from optJSONObject and are skipped
                // silently.
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    // optString returns an empty string for a missing key, so a missing, empty or
                    // whitespace-only foodId all become null and skip the catalog lookup.
                    String foodId = item.optString("foodId");
                    Intrinsics.checkNotNullExpressionValue(foodId, "optString(...)");
                    foodId = StringsKt.trim((CharSequence) foodId).toString();
                    if (foodId.length() <= 0) {
                        foodId = null;
                    }
                    FoodWidgetFood catalogFood = foodId != null ? foodsById.get(foodId) : null;
                    String customName = item.optString("customName");
                    String itemName = item.optString("name");
                    String catalogName = catalogFood != null ? catalogFood.getName() : null;
                    // First non-empty trimmed candidate, falling back to the default label
                    Iterator<String> candidates = SequencesKt.mapNotNull(
                            SequencesKt.sequenceOf(new String[]{customName, itemName, catalogName,
                                    item.optString("typeString")}),
                            value -> trimCandidate(value)).iterator();
                    // Priority is customName, the item's name, the catalog name, then typeString;
                    // an item with a customName of spaces and name "Rice" shows "Rice" even if the
                    // catalog names its foodId differently.
                    String name = null;
                    while (candidates.hasNext()) {
                        String candidate = candidates.next();
                        if (candidate.length() > 0) {
                            name = candidate;
                            break;
                        }
                    }
                    if (name == null) {
                        name = context.getString(R.string.baby_share_select_food);
                        Intrinsics.checkNotNullExpressionValue(name, "getString(...)");
                    }
                    String category = catalogFood != null ? catalogFood.getCategory() : null;
                    // A catalog food whose category is null also falls through here, so typeString
                    // can fill in even for a known food; a blank typeString leaves it null.
                    if (category == null) {
                        String rawCategory = item.optString("typeString");
                        Intrinsics.checkNotNullExpressionValue(rawCategory, "optString(...)");
                        String trimmed = StringsKt.trim((CharSequence) rawCategory).toString();
                        category = trimmed.length() == 0 ? null : trimmed;
                    }
                    foods.add(new FoodWidgetFood(foodId, name, category));
                }
            }
            // Records keep the order of the rows returned by queryTraces; nothing is sorted here.
            result.add(new FoodWidgetRecord(recordId, occurredAtMs, CollectionsKt.build(foods)));
        }
        return result;
    }

    /**
     * Later rows with the same food_id overwrite earlier ones. A null food_id or name makes the
     * Kotlin null checks throw, and the outer catch turns that into a logged warning and an empty
     * map, discarding rows already read.
     */
    public final Map<String, FoodWidgetFood> loadFoodCatalog(Context context, String babyId) {
        SQLiteDatabase db = openReadOnlyDatabase(context);
        if (db == null) {
            return MapsKt.emptyMap();
        }
        try {
            Map<String, FoodWidgetFood> result = MapsKt.createMapBuilder();
            Cursor cursor = db.rawQuery("SELECT food_id, name, category FROM baby_foods WHERE baby_id = ? AND is_deleted = 0",
                    new String[]{babyId});
            try {
                while (cursor.moveToNext()) {
                    String foodId = cursor.getString(0);
                    Intrinsics.checkNotNull(foodId);
                    String name = cursor.getString(1);
                    Intrinsics.checkNotNullExpressionValue(name, "getString(...)");
                    String category = cursor.isNull(2) ? null : cursor.getString(2);
                    result.put(foodId, new FoodWidgetFood(foodId, name, category));
                }
            } catch (Throwable th) {
                CloseableKt.closeFinally(cursor, th);
                throw th;
            }
            CloseableKt.closeFinally(cursor, null);
            return MapsKt.build(result);
        } catch (Exception e) {
            AppLogger.INSTANCE.warn("FoodWidgetRepository",
                    "Read food catalog failed: " + e.getMessage());
            return MapsKt.emptyMap();
        } finally {
            // Runs on every path after a successful open, including the return from the catch.
            db.close();
        }
    }

    public final List<FoodWidgetAllergyItem> loadAllergyFoods(Context context, String babyId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(babyId, "babyId");

        SQLiteDatabase db = openReadOnlyDatabase(context);
        if (db == null) {
            return CollectionsKt.emptyList();
        }
        try {
            // Per food: number of "normal" actions since the last "abnormal" or "reset"
            Map<String, Integer> passCounts = new LinkedHashMap<>();
            // Holds the occurred_ts of the last row seen per food; since rows are sorted ascending
            // this is the latest non-revert action.
            Map<String, Long> lastTimes = new LinkedHashMap<>();
            // Sorting by food_id keeps each food's rows contiguous, which the single-pass grouping
            // below depends on; 'revert' rows are excluded so they neither count nor move the last
            // time.
            Cursor cursor = db.rawQuery("SELECT food_id, type, occurred_ts\n"
                    + "FROM food_allergy_actions\n"
                    + "WHERE baby_id = ? AND type != 'revert'\n"
                    + "ORDER BY food_id, occurred_ts, id",
                    new String[]{babyId});
            try {
                // The empty string marks "no food yet", so the first row opens a group without
                // storing a count for a previous food.
                String currentFoodId = "";
                int consecutiveNormal = 0;
                int resultNormal = 0;
                while (cursor.moveToNext()) {
                    String foodId = cursor.getString(0);
                    if (!Intrinsics.areEqual(foodId, currentFoodId)) {
                        if (currentFoodId.length() > 0) {
                            // Total normals for the food minus normals up to its last stop; for
                            // normal, normal, abnormal, normal this gives 3 - 2 = 1, and with no
                            // stop it is simply the number of normals.
                            passCounts.put(currentFoodId, Integer.valueOf(consecutiveNormal - resultNormal));
                        }
                        consecutiveNormal = 0;
                        resultNormal = 0;
                        currentFoodId = foodId;
                    }

                    String type = cursor.getString(1);
                    boolean isStop = Intrinsics.areEqual(type, "abnormal")
                            || Intrinsics.areEqual(type, "reset");
                    if (isStop) {
                        // Each stop overwrites the snapshot, so only the most recent abnormal or
                        // reset counts; other types change neither counter but still update the
                        // last time.
                        resultNormal = consecutiveNormal;
                    }
                    if (Intrinsics.areEqual(type, "normal")) {
                        consecutiveNormal++;
                    }
                    lastTimes.put(foodId, Long.valueOf(cursor.getLong(2)));
                }
                // Stores the count for the final food, which no food_id change follows.
                if (currentFoodId.length() > 0) {
                    passCounts.put(currentFoodId, Integer.valueOf(consecutiveNormal - resultNormal));
                }
                Unit unit = Unit.INSTANCE;
            } catch (Throwable th) {
                CloseableKt.closeFinally(cursor, th);
                throw th;
            }
            CloseableKt.closeFinally(cursor, null);

            List<FoodWidgetAllergyItem> result = CollectionsKt.createListBuilder();
            // Abnormal foods come first, then by newest update_ts and name; foods with no action
            // rows still appear.
            Cursor cursor2 = db.rawQuery("SELECT food_id, name, category, allergy_state\n"
                    + "FROM baby_foods\n"
                    + "WHERE baby_id = ? AND is_deleted = 0\n"
                    + "  AND allergy_state IN ('observing', 'abnormal')\n"
                    + "ORDER BY CASE allergy_state WHEN 'abnormal' THEN 0 ELSE 1 END,\n"
                    + "         update_ts DESC, name",
                    new String[]{babyId});
            try {
                while (cursor2.moveToNext()) {
                    String foodId = cursor2.getString(0);
                    Intrinsics.checkNotNull(foodId);
                    String name = cursor2.getString(1);
                    Intrinsics.checkNotNullExpressionValue(name, "getString(...)");
                    String category = cursor2.isNull(2) ? null : cursor2.getString(2);
                    String allergyState = cursor2.getString(3);
                    Intrinsics.checkNotNullExpressionValue(allergyState, "getString(...)");
                    Integer num = passCounts.get(foodId);
                    // A missing count becomes 0 and values are clamped to 0..3, so five normals
                    // after the last stop show as 3.
                    int safeNormalCount = RangesKt.coerceIn(num != null ? num.intValue() : 0, 0, 3);
                    // Null when the food has no non-revert action rows.
                    Long lastTime = lastTimes.get(foodId);
                    result.add(new FoodWidgetAllergyItem(foodId, name, category, allergyState, safeNormalCount, lastTime));
                }
            } catch (Throwable th) {
                CloseableKt.closeFinally(cursor2, th);
                throw th;
            }
            CloseableKt.closeFinally(cursor2, null);
            return CollectionsKt.build(result);
        } catch (Exception e) {
            // A failure in either query returns an empty list, even when the first pass already
            // succeeded.
            AppLogger.INSTANCE.warn("FoodWidgetRepository",
                    "Read allergy projection failed: " + e.getMessage());
            return CollectionsKt.emptyList();
        } finally {
            db.close();
        }
    }

    /**
     * Returns a read-only connection (flag 1 is SQLiteDatabase.OPEN_READONLY) that the caller must
     * close, or null when the file is absent or any step throws, including initDatabase.
     */
    public final SQLiteDatabase openReadOnlyDatabase(Context context) {
        try {
            DatabaseHandler.getInstance(context).initDatabase();
            File databaseFile = context.getDatabasePath("ralriria.db");
            if (!databaseFile.exists()) {
                return null;
            }
            return SQLiteDatabase.openDatabase(databaseFile.getPath(), null, 1);
        } catch (Exception e) {
            AppLogger.INSTANCE.warn("FoodWidgetRepository",
                    "Open read-only database failed: " + e.getMessage());
            return null;
        }
    }

    // Tries ISO instant, then offset date-time, then local date-time in the system zone
    public final Long parseTimestamp(String value) {
        String trimmedValue = null;
        if (value != null) {
            CharSequence trimmed = StringsKt.trim((CharSequence) value);
            if (trimmed != null) {
                trimmedValue = trimmed.toString();
            }
        }
        String s = trimmedValue;
        if (s == null) {
            s = "";
        }
        // Null, empty and whitespace-only input return null before any parsing is tried.
        if (s.length() == 0) {
            return null;
        }

        Object parsedInstant;
        try {
            Result.Companion companion = Result.Companion;
            // First attempt, for text ending in Z such as yyyy-MM-ddTHH:mm:ssZ; a parse error is
            // captured as a Result failure rather than thrown.
            parsedInstant = Long.valueOf(Instant.parse(s).toEpochMilli());
        } catch (Throwable th) {
            Result.Companion companion2 = Result.Companion;
            parsedInstant = ResultKt.createFailure(th);
        }

        Long epochMilli = (Long) (parsedInstant instanceof Result.Failure ? null : parsedInstant);
        if (epochMilli != null) {
            return epochMilli;
        }

        Object parsedOffset;
        try {
            // Second attempt, for text with an explicit offset such as +08:00, keeping the instant
            // that offset defines.
            parsedOffset = Long.valueOf(OffsetDateTime.parse(s).toInstant().toEpochMilli());
        } catch (Throwable th2) {
            Result.Companion companion4 = Result.Companion;
            parsedOffset = ResultKt.createFailure(th2);
        }

        Long epochMilli2 = (Long) (parsedOffset instanceof Result.Failure ? null : parsedOffset);
        if (epochMilli2 != null) {
            return epochMilli2;
        }

        Object parsedLocal;
        try {
            // Last attempt, for text with no zone or offset, read as wall-clock time in the
            // device's current zone; if it fails too the method returns null.
            parsedLocal = Long.valueOf(LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        } catch (Throwable th3) {
            Result.Companion companion6 = Result.Companion;
            parsedLocal = ResultKt.createFailure(th3);
        }

        Long epochMilli3 = (Long) (parsedLocal instanceof Result.Failure ? null : parsedLocal);
        return epochMilli3;
    }
}

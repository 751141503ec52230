/*
 * Loads food records and allergy items through FoodWidgetRepository from rows written straight
 * into a fresh database. Helpers insert catalog foods and allergy actions as raw rows and meals
 * through insertTrace, all for baby-f. Each test resets the handler and calls initDatabase before
 * writing anything.
 */
package app.trace;

import top.ralriria.apk.R;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import app.database.DatabaseHandler;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FoodWidgetRepositoryTest {
    @Before
    public void freshDatabase() {
        // Without this, getInstance would return the handler from an earlier test, tied to that
        // test's application.
        FoodTestDatabase.reset();
    }

    private static void food(SQLiteDatabase db, String foodId, String name, String category, String state, long updateTs) {
        ContentValues row = new ContentValues();
        // The row id is derived from foodId, so each food can be inserted only once per test.
        row.put("id", "bf-" + foodId);
        row.put("baby_id", "baby-f");
        row.put("food_id", foodId);
        row.put("name", name);
        row.put("category", category);
        row.put("allergy_state", state);
        row.put("update_ts", updateTs);
        db.insert("baby_foods", null, row);
    }

    private static void action(SQLiteDatabase db, String id, String foodId, String type, long at) {
        ContentValues row = new ContentValues();
        row.put("id", id);
        row.put("baby_id", "baby-f");
        row.put("food_id", foodId);
        row.put("type", type);
        row.put("occurred_ts", at);
        db.insert("food_allergy_actions", null, row);
    }

    /**
     * Goes through insertTrace instead of raw SQL, so the record takes whatever form the handler
     * stores.
     */
    private static void meal(DatabaseHandler db, String recordId, String createdAt, String data) {
        Map<String, Object> trace = new HashMap<>();
        trace.put("record_id", recordId);
        trace.put("baby_id", "baby-f");
        trace.put("trace_type", "trace_type_food");
        trace.put("created_at", createdAt);
        trace.put("record_data", data);
        db.insertTrace(trace);
    }

    @Test
    public void foodRecordsOfTheDayTakeCatalogNamesAndFallBacks() {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        // Creates the tables; the raw inserts below need them.
        db.initDatabase();
        food(db.getWritableDatabase(), "f1", "Carrot", "vegetable", "none", 1);
        LocalDate day = LocalDate.of(2026, 3, 4);
        // The record id carries spaces and the name " Oats " too; the test expects both trimmed.
        // The empty third item expects the baby_share_select_food text with no id or category.
        meal(db, " r1 ", "2026-03-04T08:30:00", "{\"items\":[{\"foodId\":\"f1\"},{\"customName\":\" Oats \",\"typeString\":\"staple\"},{}]}");
        // r2 falls at midnight on the end day, and the test expects it dropped, so the end bound
        // is exclusive.
        meal(db, "r2", "2026-03-05T00:00:00", "{\"items\":[{\"foodId\":\"f1\"}]}");

        List<FoodWidgetRecord> records = FoodWidgetRepository.INSTANCE.loadFoodRecords(context, "baby-f", day, day.plusDays(1));
        assertEquals(1, records.size());
        assertEquals("r1", records.get(0).getRecordId());
        assertEquals(List.of(new FoodWidgetFood("f1", "Carrot", "vegetable"), new FoodWidgetFood(null, "Oats", "staple"),
                new FoodWidgetFood(null, context.getString(R.string.baby_share_select_food), null)), records.get(0).getFoods());
    }

    @Test
    public void allergyFoodsCountNormalTrialsSinceTheLastAbnormalOrReset() {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        db.initDatabase();
        SQLiteDatabase sql = db.getWritableDatabase();
        // Rice has state none and is expected absent; egg (observing) and fish (abnormal) are
        // listed.
        food(sql, "egg", "Egg", null, "observing", 5);
        food(sql, "fish", "Fish", null, "abnormal", 1);
        food(sql, "rice", "Rice", null, "none", 9);
        action(sql, "a1", "egg", "normal", 1);
        action(sql, "a2", "egg", "abnormal", 2);
        action(sql, "a3", "egg", "normal", 3);
        action(sql, "a4", "egg", "revert", 4);
        // Egg trace: a1 normal, a2 abnormal, a3 normal, a4 revert, a5 normal. Only normals after
        // the abnormal at ts 2 count, giving a3 and a5 = 2; the revert does not restart the count.
        action(sql, "a5", "egg", "normal", 5);

        List<FoodWidgetAllergyItem> items = FoodWidgetRepository.INSTANCE.loadAllergyFoods(context, "baby-f");
        assertEquals(2, items.size());
        assertEquals("fish", items.get(0).getFoodId());
        // Fish has no actions, so its count is 0.
        assertEquals(0, items.get(0).getConfirmedNormalCount());
        assertEquals("egg", items.get(1).getFoodId());
        assertEquals(2, items.get(1).getConfirmedNormalCount());
    }
}

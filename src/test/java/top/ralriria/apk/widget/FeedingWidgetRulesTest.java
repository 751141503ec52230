/*
 * Checks the rules under the feeding-record widget's jobs: a removed type falls back to bottle
 * feeding, quick insert copies the last record or a template and refuses types it cannot write, an
 * unbound widget moves the old global sleep-timer state to the default baby's key, and cleanup for
 * one baby drops only that baby's keys. Every test starts with Mia, id "b1", as the default baby,
 * and reads the provider's state straight from "feeding_widget_prefs".
 */
package top.ralriria.apk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.database.DatabaseHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.ralriria.apk.R;
import top.ralriria.apk.WorkManagerStart;

/** The rules the feeding-record widget's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FeedingWidgetRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final FeedingRecordWidgetProvider.Companion widgets = FeedingRecordWidgetProvider.companion;
    private final SharedPreferences widgetPrefs = app.getSharedPreferences("feeding_widget_prefs", 0);
    private DatabaseHandler db;

    @Before
    public void setUp() {
        // The database is opened and Mia inserted before each test, so every widget without a
        // binding resolves to b1.
        WorkManagerStart.start();
        db = DatabaseHandler.getInstance(app);
        db.initDatabase();
        Map<String, Object> baby = new HashMap<>();
        baby.put("id", "b1");
        baby.put("nick_name", "Mia");
        baby.put("is_default", 1);
        db.insertBaby(baby);
    }

    private void addRecord(String type, String json, String createdAt) {
        Map<String, Object> row = new HashMap<>();
        row.put("record_id", type + createdAt);
        row.put("baby_id", "b1");
        row.put("trace_type", type);
        row.put("record_data", json);
        row.put("created_at", createdAt);
        row.put("updated_at", createdAt);
        db.insertTrace(row);
    }

    private int placeWidget(String type) {
        int id = shadowOf(manager).createWidget(FeedingRecordWidgetProvider.class, R.layout.widget_feeding);
        widgets.saveWidgetConfig(app, id, type, "b1", ContentSize.STANDARD);
        widgets.refreshWidget(app, manager, id);
        return id;
    }

    private String text(int id, int viewId) {
        return ((TextView) shadowOf(manager).getViewFor(id).findViewById(viewId)).getText().toString();
    }

    private void quickInsert(int id, String type) {
        // An explicit QUICK_INSERT broadcast to the provider; a null trace_type leaves the choice
        // to the widget's saved type, as the first two inserts show.
        app.sendBroadcast(new Intent("top.ralriria.apk.widget.QUICK_INSERT")
                .setComponent(new ComponentName(app, FeedingRecordWidgetProvider.class))
                .putExtra("appWidgetId", id).putExtra("trace_type", type));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Map<String, Object>> rows(String type) {
        // The checks read element 0 as the newest row, which the amount 0 check after the template
        // insert relies on.
        return db.queryTraces(Map.of("baby_id", "b1", "trace_type", type));
    }

    @Test
    public void aRemovedTypeIsDrawnAndStoredAsBottleFeeding() {
        int id = shadowOf(manager).createWidget(FeedingRecordWidgetProvider.class, R.layout.widget_feeding);
        // The saved type is written straight into the prefs, bypassing saveWidgetConfig.
        widgetPrefs.edit().putString("widget_" + id + "_type", "trace_type_vaccine").commit();
        widgets.refreshWidget(app, manager, id);
        assertEquals(app.getString(R.string.widget_feeding_bottle), text(id, R.id.tv_baby_name));
        // The fallback is written back, so the saved type itself becomes bottle feeding, not just
        // the drawn label.
        assertEquals("trace_type_bottle_feeding", widgetPrefs.getString("widget_" + id + "_type", null));
    }

    @Test
    public void quickInsertCopiesTheLastRecordOrTheTemplateAndRefusesWhatItCannotWrite() throws Exception {
        addRecord("trace_type_bottle_feeding", "{\"bottleTypeString\":\"母乳\",\"amount\":120}", "2026-01-01T09:00:00");
        int id = placeWidget("trace_type_bottle_feeding");
        quickInsert(id, null);
        // With the default setting, quick insert copies the last bottle record, amount 120.
        assertEquals(120, new JSONObject((String) rows("trace_type_bottle_feeding").get(0).get("record_data")).getInt("amount"));

        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putBoolean("widget_use_last_record_quick_insert", false).commit();
        quickInsert(id, null);
        // With the flag off, the template is used and the amount is 0.
        assertEquals(0, new JSONObject((String) rows("trace_type_bottle_feeding").get(0).get("record_data")).getInt("amount"));

        quickInsert(id, "trace_type_feeding_group");
        quickInsert(id, "trace_type_breast_milk_inventory");
        // The group and inventory inserts write nothing: the count is the seeded row plus the two
        // inserts above, and no row of type trace_type_suck appears.
        assertEquals(3, rows("trace_type_bottle_feeding").size());
        assertTrue(rows("trace_type_suck").isEmpty());
        int inventory = placeWidget("trace_type_breast_milk_inventory");
        // An inventory widget hides its quick-insert button.
        assertEquals(View.GONE, shadowOf(manager).getViewFor(inventory).findViewById(R.id.iv_start).getVisibility());
    }

    @Test
    public void anUnboundWidgetMovesTheOldGlobalTimerStateToItsBabysKey() {
        int id = shadowOf(manager).createWidget(FeedingRecordWidgetProvider.class, R.layout.widget_feeding);
        SharedPreferences flutter = app.getSharedPreferences("FlutterSharedPreferences", 0);
        flutter.edit().putString("active_sleep_timer_state", "{\"createTime\":1}").commit();
        // Reading the state for an unbound widget moves the global key to the default baby's key
        // "active_sleep_timer_state_b1" and removes the old key.
        assertEquals("{\"createTime\":1}", widgets.getSleepTimerState(app, id));
        assertNull(flutter.getString("active_sleep_timer_state", null));
        assertEquals("{\"createTime\":1}", flutter.getString("active_sleep_timer_state_b1", null));
    }

    @Test
    public void cleaningUpABabyDropsOnlyItsBindingsCachesAndGroupSetting() {
        // " b1 " is stored with spaces and still counts as b1, while "b12" shares the prefix but
        // is a different baby.
        widgetPrefs.edit().putString("widget_7_baby_id", " b1 ").putString("widget_7_last_record", "{}")
                .putString("widget_8_baby_id", "b12").putString("latest_record_b1_trace_type_diaper", "{}")
                .putString("latest_record_b12_trace_type_diaper", "{}").putString("feeding_group_members_b1", "x").commit();
        widgets.cleanupBabyWidgets(app, "b1");
        assertFalse(widgetPrefs.contains("widget_7_baby_id") || widgetPrefs.contains("widget_7_last_record")
                || widgetPrefs.contains("latest_record_b1_trace_type_diaper") || widgetPrefs.contains("feeding_group_members_b1"));
        // Keys for b12 survive, so matching is on the whole trimmed id, not on a prefix.
        assertTrue(widgetPrefs.contains("widget_8_baby_id") && widgetPrefs.contains("latest_record_b12_trace_type_diaper"));
    }
}

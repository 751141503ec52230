/*
 * Runs the breast, sleep and custom timers by clicking the rendered widget views. setUp stores
 * baby b1 and a custom type ct1 in timer mode. Each test places either a feeding widget or a
 * medium trace board, which the board flag records. tap clicks a view and render refreshes through
 * the matching provider. Timer state lives as JSON under a per-baby key in
 * FlutterSharedPreferences. rewind moves a stored time back, so durations can be checked without
 * waiting, and onlyRecordData confirms exactly one trace row was written.
 */
package top.ralriria.apk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import app.database.DatabaseHandler;
import app.trace.DateFormatter;
import app.trace.FoodTestDatabase;
import app.trace.WidgetSize;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import top.ralriria.apk.R;

/** The breast, sleep and custom timers, tapped through the rendered PendingIntents. */
@RunWith(RobolectricTestRunner.class)
public class TimerWidgetJobsTest {
    private Context context;
    private ShadowAppWidgetManager widgets;
    private DatabaseHandler db;
    private SharedPreferences flutter;
    private boolean board;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        top.ralriria.apk.WorkManagerStart.start();
        FoodTestDatabase.reset();
        db = DatabaseHandler.getInstance(context);
        db.initDatabase();
        Map<String, Object> baby = new HashMap<>();
        baby.put("id", "b1");
        db.insertBaby(baby);
        Map<String, Object> type = new HashMap<>();
        type.put("id", "ct1");
        type.put("baby_id", "b1");
        type.put("name", "Tummy time");
        // The custom timer tests depend on ct1 being a timer-mode type, which this extended_data
        // sets.
        type.put("extended_data", "{\"mode\":\"timer\"}");
        db.insertCustomTraceType(type);
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        // By default every update re-inflates the view, so views must be looked up again after
        // each render. The breast test turns this off.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        flutter = context.getSharedPreferences("FlutterSharedPreferences", 0);
    }

    private int placeFeedingWidget(String traceType) {
        FoodTestDatabase.onlyWidgetReceiver(RuntimeEnvironment.getApplication(), FeedingRecordWidgetProvider.class);
        int id = widgets.createWidget(FeedingRecordWidgetProvider.class, R.layout.widget_feeding);
        // The widget is configured for the given trace type, baby b1 and standard content size.
        FeedingRecordWidgetProvider.companion.saveWidgetConfig(context, id, traceType, "b1", ContentSize.STANDARD);
        // Rendering once right away gives the first tap a view with its click targets set.
        render(id);
        return id;
    }

    private void render(int id) {
        // Idle first so the broadcast from the last click is handled. The widget is then
        // re-rendered explicitly through the provider in use.
        shadowOf(Looper.getMainLooper()).idle();
        if (!board) {
            FeedingRecordWidgetProvider.companion.refreshWidget(context, AppWidgetManager.getInstance(context), id);
        } else {
            TraceBoardMediumWidgetProvider.companion.updateWidget(context, AppWidgetManager.getInstance(context), id);
        }
    }

    private void tap(int id, View view) {
        // performClick returns true only when a click listener ran, so a view with no click action
        // fails here.
        assertTrue(view.performClick());
        render(id);
    }

    private void tap(int id, int viewId) {
        tap(id, widgets.getViewFor(id).findViewById(viewId));
    }

    private JSONObject state(String key) throws Exception {
        String raw = flutter.getString(key, null);
        // A null result means no active timer is stored under the key.
        return raw == null ? null : new JSONObject(raw);
    }

    /** Moves a stored time of a timer back, as if that much time had passed. */
    private void rewind(String key, String field, long millis) throws Exception {
        JSONObject state = state(key);
        // For example, 90_000 stores a time 90 s before now, and 0 stores the current time.
        state.put(field, DateFormatter.format(System.currentTimeMillis() - millis));
        flutter.edit().putString(key, state.toString()).commit();
    }

    private JSONObject onlyRecordData(String traceType) throws Exception {
        Map<String, Object> query = new HashMap<>();
        query.put("baby_id", "b1");
        query.put("trace_type", traceType);
        List<Map<String, Object>> rows = db.queryTraces(query);
        // Exactly one row must exist, so a stop that wrote twice or not at all fails.
        assertEquals(1, rows.size());
        return new JSONObject((String) rows.get(0).get("record_data"));
    }

    @Test
    public void breastTimerOnTheFeedingWidgetWritesOneRecordWithBothSides() throws Exception {
        String key = "active_breast_timer_state_b1";
        widgets.setAlwaysRecreateViewsDuringUpdate(false); // updates re-applied to the shown view, as a launcher does
        int id = placeFeedingWidget("trace_type_breast_feeding");
        tap(id, R.id.custom_timer_toggle); // start left
        assertTrue(state(key).getBoolean("leftTimerRunning"));
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.breast_first_chronometer).getVisibility()); // left runs on its chronometer
        // Left has now run for 90 s.
        rewind(key, "leftStartTime", 90_000L);
        tap(id, R.id.custom_timer_toggle); // pause left
        // The pattern 01:3\d accepts 01:30 to 01:39, leaving slack for time spent in the test.
        assertTrue(((android.widget.TextView) widgets.getViewFor(id).findViewById(R.id.breast_first_duration)).getText().toString().matches("01:3\\d")); // paused: its time
        flutter.edit().putString(key, state(key).put("leftTimerRunning", true).toString()).commit(); // the app resumes left
        // Left restarts at now, yet the chronometer base must still include the 90 s banked before
        // the pause.
        rewind(key, "leftStartTime", 0L);
        render(id);
        assertTrue(android.os.SystemClock.elapsedRealtime() - ((android.widget.Chronometer) widgets.getViewFor(id).findViewById(R.id.breast_first_chronometer)).getBase() >= 90_000L); // goes on from 01:30
        // On the breast layout, the stop button starts the right side.
        tap(id, R.id.custom_timer_stop); // start right
        assertTrue(state(key).getBoolean("rightTimerRunning"));
        // Right has now run for 60 s.
        rewind(key, "rightStartTime", 60_000L);
        tap(id, R.id.custom_timer_stop); // pause right
        tap(id, R.id.iv_start); // both sides have time: the summary button ends the session
        assertNull(state(key));
        JSONObject data = onlyRecordData("trace_type_breast_feeding");
        // Durations are in seconds and only lower bounds are checked, because real time passes
        // during the test.
        assertTrue(data.toString(), data.getInt("leftDuration") >= 90 && data.getInt("rightDuration") >= 60);
        // Right ran last, so lastSide is right.
        assertEquals("right", data.getString("lastSide"));
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.breast_timer_block).getVisibility()); // the record line, no stale side rows
    }

    @Test
    public void sleepTimerOnTheFeedingWidgetWritesOneRecordOnStop() throws Exception {
        String key = "active_sleep_timer_state_b1";
        int id = placeFeedingWidget("trace_type_sleep");
        tap(id, R.id.iv_start); // start
        // 1_800_000 ms is 30 min, so the record must hold at least 1800 s.
        rewind(key, "createTime", 1_800_000L);
        tap(id, R.id.custom_timer_toggle); // pause
        assertFalse(state(key).getBoolean("timerRunning"));
        tap(id, R.id.custom_timer_toggle); // resume
        assertTrue(state(key).getBoolean("timerRunning"));
        tap(id, R.id.custom_timer_stop); // stop
        assertNull(state(key));
        assertTrue(onlyRecordData("trace_type_sleep").getInt("duration") >= 1_800);
    }

    @Test
    public void customTimerOnTheFeedingWidgetWritesOneRecordOfItsType() throws Exception {
        // The custom key uses colons and a custom_ prefix, unlike the underscore-joined sleep and
        // breast keys.
        String key = "active_custom_timer_state:b1:custom_ct1";
        int id = placeFeedingWidget("trace_type_custom_ct1");
        tap(id, R.id.iv_start); // start
        // 300_000 ms means a duration of at least 300 s.
        rewind(key, "createTime", 300_000L);
        tap(id, R.id.custom_timer_toggle); // pause
        tap(id, R.id.custom_timer_toggle); // resume
        tap(id, R.id.custom_timer_stop); // stop
        assertNull(state(key));
        JSONObject data = onlyRecordData("trace_type_custom_ct1");
        // The record carries the custom type's id, taken from trace_type_custom_ct1.
        assertEquals("ct1", data.getString("customTypeId"));
        assertTrue(data.getInt("duration") >= 300);
    }

    @Test
    public void sleepAndCustomTimersRunFromTheirBoardRows() throws Exception {
        // With board set, render refreshes through the medium board provider instead.
        board = true;
        FoodTestDatabase.onlyWidgetReceiver(RuntimeEnvironment.getApplication(), TraceBoardMediumWidgetProvider.class);
        int id = widgets.createWidget(TraceBoardMediumWidgetProvider.class, R.layout.widget_trace_board);
        // The slot order puts sleep in row 0 and the custom type in row 1.
        TraceBoardWidgetRenderer.INSTANCE.saveWidgetConfig(context, WidgetSize.MEDIUM, id, "b1",
                Arrays.asList("trace_type_sleep", "trace_type_custom_ct1"), ContentSize.STANDARD);
        render(id);
        // The trial button unlocks the board before its rows are tapped.
        tap(id, R.id.premium_trial_button);
        ViewGroup rows = widgets.getViewFor(id).findViewById(R.id.trace_board_slots);
        tap(id, rows.getChildAt(0).findViewById(R.id.sleep_toggle_button)); // sleep: start
        rewind("active_sleep_timer_state_b1", "createTime", 600_000L);
        // Views are recreated on each update, so the rows are fetched again before every click.
        rows = widgets.getViewFor(id).findViewById(R.id.trace_board_slots);
        tap(id, rows.getChildAt(0).findViewById(R.id.row_action_button)); // sleep: stop
        assertTrue(onlyRecordData("trace_type_sleep").getInt("duration") >= 600);

        String key = "active_custom_timer_state:b1:custom_ct1";
        rows = widgets.getViewFor(id).findViewById(R.id.trace_board_slots);
        tap(id, rows.getChildAt(1).findViewById(R.id.sleep_toggle_button)); // custom: start
        rewind(key, "createTime", 120_000L);
        rows = widgets.getViewFor(id).findViewById(R.id.trace_board_slots);
        tap(id, rows.getChildAt(1).findViewById(R.id.row_action_button)); // custom: stop
        assertNull(state(key));
        assertTrue(onlyRecordData("trace_type_custom_ct1").getInt("duration") >= 120);
    }
}

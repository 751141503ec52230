/*
 * Covers the trace board widgets: configuring, the rendered rows, their buttons and intents, the
 * premium lock, and cleanup on deletion. setUp stores one baby, b1, with a birthday, a due date
 * and premature correction on. It also turns on view recreation, so every read re-fetches the
 * widget view. placedMediumBoard runs the configure screen, optionally changes slot 2, confirms,
 * and taps the trial button so the rows can be used. row() returns a slot view by index, 0 for
 * breast and 1 for bottle. Drafts, board config and timer state are then checked in the shared
 * preferences and the database.
 */
package top.ralriria.apk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import app.database.DatabaseHandler;
import app.trace.FoodTestDatabase;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import top.ralriria.apk.R;

@RunWith(RobolectricTestRunner.class)
public class TraceBoardJobsTest {
    private Context context;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        top.ralriria.apk.WorkManagerStart.start();
        FoodTestDatabase.reset();
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        db.initDatabase();
        Map<String, Object> baby = new HashMap<>();
        baby.put("id", "b1");
        baby.put("nick_name", "小米");
        baby.put("birthday", "2024-01-01T00:00:00");
        // The due date is a month after the birthday, and the correction flag makes the header
        // show a corrected age.
        baby.put("due_date", "2024-02-01T00:00:00");
        baby.put("is_premature_correction_enabled", true);
        db.insertBaby(baby);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void configureMediumBoardSavesAndRendersRows() {
        // Dropping the nanoseconds keeps any fraction of a second out of the created_at text.
        java.time.LocalDateTime fed = java.time.LocalDateTime.now().minusHours(3).withNano(0);
        Map<String, Object> record = new HashMap<>();
        record.put("record_id", "r1");
        record.put("baby_id", "b1");
        record.put("trace_type", "trace_type_bottle_feeding");
        // An amount of 90 is shown on the bottle row as "90ml".
        record.put("record_data", "{\"amount\":90}");
        record.put("created_at", fed.toString());
        DatabaseHandler.getInstance(context).insertTrace(record);
        FoodTestDatabase.onlyWidgetReceiver(RuntimeEnvironment.getApplication(), TraceBoardMediumWidgetProvider.class);
        int widgetId = widgets.createWidget(TraceBoardMediumWidgetProvider.class, R.layout.widget_trace_board);
        // The intent carries only the widget id, because buildActivity names the activity class
        // itself.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        TraceBoardMediumWidgetConfigureActivity activity = Robolectric
                .buildActivity(TraceBoardMediumWidgetConfigureActivity.class, configure).setup().get();
        // Idle so the spinners are filled before being read.
        shadowOf(Looper.getMainLooper()).idle();
        Spinner babies = activity.findViewById(R.id.baby_spinner);
        // With one baby stored, that baby is preselected.
        assertEquals("小米", babies.getSelectedItem().toString());
        activity.findViewById(R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        View board = widgets.getViewFor(widgetId);
        // The header's age counts from the due date: the database keeps the correction flag as 1.
        assertTrue(text(board, R.id.trace_board_title), text(board, R.id.trace_board_title).startsWith("小米 矫正"));
        ViewGroup rows = board.findViewById(R.id.trace_board_slots);
        // The default medium slots give two rows, with breast at index 0 and bottle at index 1.
        assertEquals(2, rows.getChildCount());
        // The bottle row shows its latest record, three hours old: the interval is coloured orange.
        View bottle = rows.getChildAt(1);
        // The time is zero-padded hours and minutes, e.g. 07:05.
        assertEquals(String.format("%02d:%02d", fed.getHour(), fed.getMinute()), text(bottle, R.id.row_time_text));
        assertEquals("90ml", text(bottle, R.id.bottle_value_text));
        assertEquals(app.trace.TraceColorResolver.colorOrange, ((TextView) bottle.findViewById(R.id.row_interval_text)).getCurrentTextColor());
        // Without premium the board is locked; its trial button starts the trial and unlocks it.
        assertEquals(View.VISIBLE, board.findViewById(R.id.premium_overlay).getVisibility());
        board.findViewById(R.id.premium_trial_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The view is fetched again after the trial re-render, because updates recreate it.
        board = widgets.getViewFor(widgetId);
        assertEquals(View.GONE, board.findViewById(R.id.premium_overlay).getVisibility());
    }

    private void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A configured, unlocked medium board (slots: breast, bottle); answers its widget id. */
    private int placedMediumBoard() {
        return placedMediumBoard(-1);
    }

    /** The same, with the second slot's spinner set to the given option first (-1: left as offered). */
    private int placedMediumBoard(int secondSlotOption) {
        FoodTestDatabase.onlyWidgetReceiver(RuntimeEnvironment.getApplication(), TraceBoardMediumWidgetProvider.class);
        int widgetId = widgets.createWidget(TraceBoardMediumWidgetProvider.class, R.layout.widget_trace_board);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity activity = Robolectric.buildActivity(TraceBoardMediumWidgetConfigureActivity.class, configure).setup().get();
        if (secondSlotOption >= 0) {
            ((Spinner) activity.findViewById(R.id.slot_spinner_2)).setSelection(secondSlotOption);
        }
        tap(activity.findViewById(R.id.confirm_button));
        tap(widgets.getViewFor(widgetId).findViewById(R.id.premium_trial_button));
        return widgetId;
    }

    private View row(int widgetId, int index) {
        return ((ViewGroup) widgets.getViewFor(widgetId).findViewById(R.id.trace_board_slots)).getChildAt(index);
    }

    @Test
    public void bottleDraftIsEditedThenSavedAsARecord() throws Exception {
        // This session id becomes part of the upload work name checked below,
        // widget_record_upload_s1_b1.
        context.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("auth_session_id", "s1").commit();
        int widgetId = placedMediumBoard();
        // Each tap re-renders the board, so the row is looked up fresh for every click.
        tap(row(widgetId, 1).findViewById(R.id.bottle_inc_button));
        tap(row(widgetId, 1).findViewById(R.id.bottle_inc_button));
        tap(row(widgetId, 1).findViewById(R.id.bottle_type_button));
        // The draft value after two increments and a type change is expected to be 10ml.
        assertEquals("10ml", text(row(widgetId, 1), R.id.bottle_value_text));
        assertEquals("鲜奶", text(row(widgetId, 1), R.id.bottle_type_text));
        tap(row(widgetId, 1).findViewById(R.id.row_action_button));
        // The saved toast is read through ShadowToast.
        assertEquals("已保存", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Map<String, Object> query = new HashMap<>();
        query.put("baby_id", "b1");
        query.put("trace_type", "trace_type_bottle_feeding");
        java.util.List<Map<String, Object>> records = DatabaseHandler.getInstance(context).queryTraces(query);
        assertEquals(1, records.size());
        // The stored record_data JSON must hold the draft's amount, 10.
        assertTrue(String.valueOf(records.get(0).get("record_data")), String.valueOf(records.get(0).get("record_data")).contains("\"amount\":10"));
        // One upload request is queued under the unique name for session s1 and baby b1.
        assertEquals(1, androidx.work.WorkManager.getInstance(context).getWorkInfosForUniqueWork("widget_record_upload_s1_b1").get().size());
        // The draft is cleared and the row now starts from the saved record.
        assertEquals(null, context.getSharedPreferences("feeding_widget_prefs", 0).getString("trace_board_draft_b1_trace_type_bottle_feeding", null));
        assertEquals("10ml", text(row(widgetId, 1), R.id.bottle_value_text));
    }

    @Test
    public void breastTimerStartsFromTheRowAndStopWritesARecord() throws Exception {
        int widgetId = placedMediumBoard();
        // The breast row's toggle starts a timer, whose state key then appears in
        // FlutterSharedPreferences.
        tap(row(widgetId, 0).findViewById(R.id.custom_timer_toggle));
        // The whole preference map is searched, so any key holding this state name passes.
        assertTrue(context.getSharedPreferences("FlutterSharedPreferences", 0).getAll().toString().contains("active_breast_timer_state"));
        assertEquals(View.VISIBLE, row(widgetId, 0).findViewById(R.id.breast_status_chip).getVisibility());
        // The feed started 90 s ago: the stored state's left run is moved back.
        android.content.SharedPreferences flutter = context.getSharedPreferences("FlutterSharedPreferences", 0);
        org.json.JSONObject state = new org.json.JSONObject(flutter.getString("active_breast_timer_state_b1", "{}"));
        state.put("leftStartTime", app.trace.DateFormatter.format(System.currentTimeMillis() - 90_000L));
        flutter.edit().putString("active_breast_timer_state_b1", state.toString()).commit();
        tap(row(widgetId, 0).findViewById(R.id.row_action_button));
        Map<String, Object> query = new HashMap<>();
        query.put("baby_id", "b1");
        query.put("trace_type", "trace_type_breast_feeding");
        java.util.List<Map<String, Object>> records = DatabaseHandler.getInstance(context).queryTraces(query);
        assertEquals(1, records.size());
        // A 90 s left run stores a leftDuration starting with 9, e.g. 90 or 91.
        assertTrue(String.valueOf(records.get(0).get("record_data")), String.valueOf(records.get(0).get("record_data")).contains("\"leftDuration\":9"));
    }

    @Test
    public void rowHeaderOpensTheAppToAddARecord() {
        int widgetId = placedMediumBoard();
        // Tapping the bottle row's header fires an intent that opens the app for that row's trace
        // type and baby.
        tap(row(widgetId, 1).findViewById(R.id.row_header));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("top.ralriria.apk.MainActivity", started.getComponent().getClassName());
        assertEquals("add_record_from_strip_widget", started.getStringExtra("action"));
        assertEquals("trace_type_bottle_feeding", started.getStringExtra("trace_type"));
        assertEquals("b1", started.getStringExtra("baby_id"));
    }

    @Test
    public void largeBoardOffersCustomTypesRendersFiveRowsAndForgetsItsConfigWhenRemoved() {
        Map<String, Object> custom = new HashMap<>();
        custom.put("id", "c1");
        custom.put("baby_id", "b1");
        custom.put("name", "维D");
        custom.put("emoji", "💊");
        DatabaseHandler.getInstance(context).insertCustomTraceType(custom);
        FoodTestDatabase.onlyWidgetReceiver(RuntimeEnvironment.getApplication(), TraceBoardLargeWidgetProvider.class);
        int widgetId = widgets.createWidget(TraceBoardLargeWidgetProvider.class, R.layout.widget_trace_board);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity activity = Robolectric.buildActivity(TraceBoardLargeWidgetConfigureActivity.class, configure).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner fifth = activity.findViewById(R.id.slot_spinner_5);
        // The fifth slot offers 14 choices, with the custom type last at index 13, shown as its
        // emoji, a space and its name.
        assertEquals(14, fifth.getAdapter().getCount());
        assertEquals("💊 维D", fifth.getAdapter().getItem(13).toString());
        tap(activity.findViewById(R.id.confirm_button));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The large board renders one row for each of its five slots.
        assertEquals(5, ((ViewGroup) widgets.getViewFor(widgetId).findViewById(R.id.trace_board_slots)).getChildCount());
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(context, TraceBoardLargeWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        shadowOf(Looper.getMainLooper()).idle();
        // After deletion, no key in feeding_widget_prefs may contain widget_<id>_, e.g. widget_3_
        // for id 3.
        assertTrue(context.getSharedPreferences("feeding_widget_prefs", 0).getAll().toString(),
                context.getSharedPreferences("feeding_widget_prefs", 0).getAll().keySet().stream()
                        .noneMatch(key -> key.contains("widget_" + widgetId + "_")));
    }

    @Test
    public void anAccountWithAnUnexpiredMembershipSeesTheBoardWithoutATrial() {
        Map<String, Object> owned = new HashMap<>();
        owned.put("id", "b1");
        // Baby b1 is inserted again with owner_id acc-1, the account_id signed in below.
        owned.put("owner_id", "acc-1");
        DatabaseHandler.getInstance(context).insertBaby(owned);
        java.time.Instant now = java.time.Instant.now();
        // The membership expires 86 400 s (one day) after now, and both captured times are now, so
        // it reads as unexpired.
        context.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("auth_token", "t").putString("account_id", "acc-1")
                .putString("user_data", "{\"accountId\":\"acc-1\",\"isPremium\":true,\"premiumType\":\"MONTHLY\",\"premiumExpiredAt\":\""
                        + now.plusSeconds(86_400) + "\",\"membershipServerTime\":\"" + now + "\",\"membershipLocalCapturedAt\":\"" + now
                        + "\",\"schemaVersion\":2}").commit();
        FoodTestDatabase.onlyWidgetReceiver(RuntimeEnvironment.getApplication(), TraceBoardMediumWidgetProvider.class);
        int widgetId = widgets.createWidget(TraceBoardMediumWidgetProvider.class, R.layout.widget_trace_board);
        Activity activity = Robolectric.buildActivity(TraceBoardMediumWidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        tap(activity.findViewById(R.id.confirm_button));
        // No trial tap happens here, yet the overlay is already hidden.
        assertEquals(View.GONE, widgets.getViewFor(widgetId).findViewById(R.id.premium_overlay).getVisibility());
    }

    @Test
    public void configureScreenSaysSoWhenThereAreNoBabies() {
        // Deleting setUp's only baby leaves the configure screen with no baby to offer.
        DatabaseHandler.getInstance(context).deleteBabyProfile("b1");
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        Activity activity = Robolectric.buildActivity(TraceBoardMediumWidgetConfigureActivity.class, configure).setup().get();
        assertEquals("还没有宝宝，请先在应用中添加", text(activity.getWindow().getDecorView(), R.id.title_text));
        // Confirm is disabled, so nothing can be saved without a baby.
        assertEquals(false, activity.findViewById(R.id.confirm_button).isEnabled());
    }
}

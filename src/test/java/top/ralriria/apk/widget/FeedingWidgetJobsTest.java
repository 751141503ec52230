/*
 * Drives the feeding-record and feeding-strip widgets the way a user does: placing and configuring
 * them, tapping quick insert or a strip slot, opening the app, deleting a widget, and reacting to
 * method-channel calls made from the Dart side. Each test seeds babies and trace rows through the
 * shared DatabaseHandler, places a widget with the shadow AppWidgetManager and reads the rendered
 * view back. Refreshes the provider defers to WorkManager are run to completion by runRefresh
 * before the view is checked. Saved widget config and caches are read straight from the
 * "feeding_widget_prefs" and "FlutterSharedPreferences" stores.
 */
package top.ralriria.apk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.database.DatabaseHandler;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.ralriria.apk.Dart;
import top.ralriria.apk.MainActivity;
import top.ralriria.apk.R;
import top.ralriria.apk.WorkManagerStart;

/** The feeding-record and feeding-strip widgets' jobs, from the start a user has. */
@RunWith(RobolectricTestRunner.class)
public class FeedingWidgetJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private DatabaseHandler db;

    @Before
    public void setUp() {
        WorkManagerStart.start();

        // One DatabaseHandler instance is shared with the widgets, and initDatabase must run
        // before any insert or query.
        db = DatabaseHandler.getInstance(app);
        db.initDatabase();
    }

    private void addBaby(String id, String name) {
        Map<String, Object> baby = new HashMap<>();
        baby.put("id", id);
        baby.put("nick_name", name);
        // Every baby added here is marked default, so a test with two babies has two default rows.
        baby.put("is_default", 1);
        db.insertBaby(baby);
    }

    private void addRecord(String babyId, String type, String json, String createdAt) {
        Map<String, Object> row = new HashMap<>();
        // The record id joins baby, type and time, so two rows for the same baby, type and time
        // would share an id; seeded records keep distinct times.
        row.put("record_id", babyId + type + createdAt);
        row.put("baby_id", babyId);
        row.put("trace_type", type);
        row.put("record_data", json);
        row.put("created_at", createdAt);
        row.put("updated_at", createdAt);
        db.insertTrace(row);
    }

    private SharedPreferences flutterPrefs() {
        return app.getSharedPreferences("FlutterSharedPreferences", 0);
    }

    private View widget(int id) {
        // Fetched fresh on every call, so each check sees the latest update the provider pushed,
        // not a view that an update replaced.
        return shadowOf(manager).getViewFor(id);
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) widget(widgetId).findViewById(viewId)).getText().toString();
    }

    private void tap(int widgetId, int viewId) {
        widget(widgetId).findViewById(viewId).performClick();
        // Idling lets the click's broadcast and any update it posts finish before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the debounced refresh work to its end, as WorkManager does after its 300 ms delay. */
    private void runRefresh() throws Exception {
        WorkManager workManager = WorkManager.getInstance(app);
        // Each round advances fake time by 100 ms and then sleeps 20 ms of real time so the worker
        // thread can progress; after 200 rounds, that is 20 s of fake time, it gives up.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork("refresh_all_feeding_widgets").get();
            // Unique work can list several entries after a replace, so only the last one is
            // checked; the final idle delivers the widget updates the worker posted.
            if (!infos.isEmpty() && infos.get(infos.size() - 1).getState() == WorkInfo.State.SUCCEEDED) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("refresh work did not finish");
    }

    /**
     * Places a widget already configured for baby b1 at STANDARD size, skipping the configure
     * screen, and renders it once.
     */
    private int place(String type) {
        int id = shadowOf(manager).createWidget(FeedingRecordWidgetProvider.class, R.layout.widget_feeding);
        FeedingRecordWidgetProvider.companion.saveWidgetConfig(app, id, type, "b1", ContentSize.STANDARD);
        FeedingRecordWidgetProvider.companion.refreshWidget(app, manager, id);
        return id;
    }

    /**
     * Packs the alternating key-value args into a map; the returned envelope carries success or an
     * errorCode for the checks.
     */
    private MethodChannel.Envelope widgetCall(FlutterEngine engine, String method, Object... args) {
        return Dart.call(engine, "top.ralriria/widget", method, Dart.map(args));
    }

    private static String bottle(int ml) {
        // A bottle-feeding record with a fixed time; the amount in ml is what the tests look for
        // in the detail text, for example 150 after bottle(150).
        return "{\"createTime\":\"2026-01-02T08:00:00\",\"recordData\":{\"bottleTypeString\":\"奶粉\",\"amount\":" + ml + "},\"note\":\"\"}";
    }

    private Activity configure(Class<? extends Activity> activity, int widgetId) {
        // The intent names no class; buildActivity sets the component, while the extra tells the
        // screen which widget it configures.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    @Test
    public void placingAFeedingWidgetConfiguresItAndRendersTheBabysLatestRecordInTheAppTheme() {
        addBaby("b1", "Mia");
        addBaby("b2", "Leo");
        // Only Leo has a diaper record, so choosing Leo and the diaper type is what puts a record
        // on the widget.
        addRecord("b2", "trace_type_diaper", "{\"diaperTypeString\":\"diaper_type_pee\"}", "2026-01-01T08:00:00");
        flutterPrefs().edit().putString("theme_mode", "dark").commit();
        int id = shadowOf(manager).createWidget(FeedingRecordWidgetProvider.class, R.layout.widget_feeding);
        Activity screen = configure(FeedingRecordWidgetConfigureActivity.class, id);
        Spinner babies = screen.findViewById(R.id.baby_spinner);
        assertEquals(2, babies.getCount());
        for (int i = 0; i < babies.getCount(); i++) {
            if ("Leo".equals(babies.getItemAtPosition(i).toString())) {
                babies.setSelection(i);
            }
        }
        // Lets the baby selection settle before the type is picked and the form is confirmed.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) screen.findViewById(R.id.typeSpinner)).setSelection(3); // diaper
        screen.findViewById(R.id.confirm_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The title line shows the record type's name, not the baby's, and the detail turns
        // diaper_type_pee into "嘘嘘".
        assertEquals("尿布", text(id, R.id.tv_baby_name));
        assertTrue(text(id, R.id.tv_record_detail).contains("嘘嘘"));
        // The dark theme_mode saved in the Flutter prefs makes the widget text white.
        assertEquals(Color.WHITE, ((TextView) widget(id).findViewById(R.id.tv_baby_name)).getCurrentTextColor());
    }

    @Test
    public void withNoBabiesTheConfigureScreenSaysSoAndCancelLeavesNoConfig() {
        int id = shadowOf(manager).createWidget(FeedingRecordWidgetProvider.class, R.layout.widget_feeding);
        Activity screen = configure(FeedingRecordWidgetConfigureActivity.class, id);
        assertEquals(app.getString(R.string.widget_no_baby), ((TextView) screen.findViewById(R.id.title_text)).getText().toString());
        assertFalse(screen.findViewById(R.id.confirm_button).isEnabled());
        screen.findViewById(R.id.cancel_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // Cancelling writes nothing, so no type key exists for this widget.
        assertFalse(app.getSharedPreferences("feeding_widget_prefs", 0).contains("widget_" + id + "_type"));
    }

    @Test
    public void quickInsertWritesARecordQueuesAnUploadAndTheRefreshShowsIt() throws Exception {
        addBaby("b1", "Mia");
        // The session id becomes part of the upload work name checked below,
        // "widget_record_upload_s1_b1".
        flutterPrefs().edit().putString("auth_session_id", "s1").commit();
        int id = shadowOf(manager).createWidget(FeedingRecordWidgetProvider.class, R.layout.widget_feeding);
        // Before any record exists, the empty message is shown.
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.tv_empty_message).getVisibility());

        // A device language whose own digits are not ASCII still stores an ISO time.
        Locale deviceLocale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar"));
        try {
            tap(id, R.id.iv_start);
        } finally {
            // The default locale is restored even if the tap throws, so later tests keep the
            // device locale.
            Locale.setDefault(deviceLocale);
        }

        // The widget has no saved config, yet the record lands as bottle feeding for b1, the
        // default baby.
        List<Map<String, Object>> rows = db.queryTraces(Map.of("baby_id", "b1", "trace_type", "trace_type_bottle_feeding"));
        assertEquals(1, rows.size());
        // created_at must be ASCII ISO digits even though the Arabic locale was active during the
        // tap.
        assertTrue(String.valueOf(rows.get(0).get("created_at")).matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}"));
        assertEquals("widget", rows.get(0).get("from_source"));
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("widget_record_upload_s1_b1").get().isEmpty());
        runRefresh();
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.tv_record_detail).getVisibility());
        assertEquals(View.GONE, widget(id).findViewById(R.id.tv_empty_message).getVisibility());
    }

    @Test
    public void theDetailAreaOpensTheAppToAddARecord() {
        addBaby("b1", "Mia");
        int id = shadowOf(manager).createWidget(FeedingRecordWidgetProvider.class, R.layout.widget_feeding);
        // The detail area opens MainActivity, carrying the action and the widget id so the app
        // knows which widget asked.
        tap(id, R.id.detail_container);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, MainActivity.class), started.getComponent());
        assertEquals("add_record_from_widget", started.getStringExtra("action"));
        assertEquals(id, started.getIntExtra("widget_id", -1));
    }

    @Test
    public void removingAWidgetDropsItsConfig() {
        addBaby("b1", "Mia");
        int id = shadowOf(manager).createWidget(FeedingRecordWidgetProvider.class, R.layout.widget_feeding);
        FeedingRecordWidgetProvider.companion.saveWidgetConfig(app, id, "trace_type_sleep", "b1", ContentSize.COMPACT);
        // The delete broadcast goes explicitly to the provider, which must drop all three config
        // keys of that widget.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(new ComponentName(app, FeedingRecordWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = app.getSharedPreferences("feeding_widget_prefs", 0);
        assertFalse(prefs.contains("widget_" + id + "_type") || prefs.contains("widget_" + id + "_baby_id")
                || prefs.contains("widget_" + id + "_content_size_level"));
    }

    @Test
    public void aThemeChangeFromTheDartSideRefreshesThePlacedWidgets() throws Exception {
        addBaby("b1", "Mia");
        int id = shadowOf(manager).createWidget(FeedingRecordWidgetProvider.class, R.layout.widget_feeding);
        // Without a theme setting the name text is the light-theme #333333.
        assertEquals(Color.parseColor("#333333"), ((TextView) widget(id).findViewById(R.id.tv_baby_name)).getCurrentTextColor());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setting theme_mode through the shared_preferences channel, not the widget channel, is
        // enough to queue a refresh of placed widgets.
        Dart.call(activity.getFlutterEngine(), "top.ralriria/shared_preferences", "setString", Map.of("key", "theme_mode", "value", "dark"));
        runRefresh();
        assertEquals(Color.WHITE, ((TextView) widget(id).findViewById(R.id.tv_baby_name)).getCurrentTextColor());
    }

    @Test
    public void theStripIsLockedUntilItsTrialStartsThenASlotTapActsAndTheStripShowsIt() throws Exception {
        addBaby("b1", "Mia");
        int id = shadowOf(manager).createWidget(FeedingStripWidgetProvider.class, R.layout.widget_feeding_strip);
        Activity screen = configure(FeedingStripWidgetConfigureActivity.class, id);
        screen.findViewById(R.id.confirm_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(app.getString(R.string.widget_feeding_bottle), text(id, R.id.strip_slot_1_name));
        // Before any bottle record exists, slot 1 shows the no-interval text.
        assertEquals(app.getString(R.string.widget_no_interval_time), text(id, R.id.strip_slot_1_time));

        // No premium and no trial: the overlay shows and a slot tap is refused.
        assertEquals(View.VISIBLE, widget(id).findViewById(R.id.premium_overlay).getVisibility());
        tap(id, R.id.strip_slot_1);
        // The refused tap writes nothing to the database.
        assertTrue(db.queryTraces(Map.of("baby_id", "b1", "trace_type", "trace_type_bottle_feeding")).isEmpty());

        // Starting the trial hides the overlay, after which the same slot tap writes one bottle
        // record.
        tap(id, R.id.premium_trial_button);
        assertEquals(View.GONE, widget(id).findViewById(R.id.premium_overlay).getVisibility());
        tap(id, R.id.strip_slot_1);
        assertEquals(1, db.queryTraces(Map.of("baby_id", "b1", "trace_type", "trace_type_bottle_feeding")).size());
        runRefresh();
        // After the refresh a latest bottle record for b1 can be built, and slot 1's time text is
        // no longer the placeholder.
        assertNotNull(FeedingRecordWidgetProvider.companion.buildLatestRecordJson(app, "trace_type_bottle_feeding", "b1"));
        assertFalse(text(id, R.id.strip_slot_1_time).equals(app.getString(R.string.widget_no_interval_time)));
    }

    @Test
    public void aRecordSavedInTheAppReachesThePlacedWidgetsThroughTheWidgetChannel() throws Exception {
        addBaby("b1", "Mia");
        addRecord("b1", "trace_type_bottle_feeding", "{\"bottleTypeString\":\"奶粉\",\"amount\":100}", "2026-01-01T08:00:00");
        int bottleWidget = place("trace_type_bottle_feeding");
        int diaperWidget = place("trace_type_diaper");
        assertTrue(text(bottleWidget, R.id.tv_record_detail).contains("100"));
        FlutterEngine engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();

        // Saving one latest record for the active baby updates only widgets of that type once the
        // refresh runs: 100 becomes 150.
        assertTrue(widgetCall(engine, "saveLatestRecordForActiveBaby", "traceType", "trace_type_bottle_feeding", "recordJson", bottle(150)).success);
        runRefresh();
        assertTrue(text(bottleWidget, R.id.tv_record_detail).contains("150"));

        // The batch call takes a map from trace type to record JSON and updates the bottle and
        // diaper widgets in one refresh.
        widgetCall(engine, "saveLatestRecordsForActiveBaby", "latestRecords", Map.of("trace_type_bottle_feeding", bottle(180),
                "trace_type_diaper", "{\"createTime\":\"2026-01-02T09:00:00\",\"recordData\":{\"diaperTypeString\":\"diaper_type_pee\"}}"));
        runRefresh();
        assertTrue(text(bottleWidget, R.id.tv_record_detail).contains("180"));
        assertTrue(text(diaperWidget, R.id.tv_record_detail).contains("嘘嘘"));
    }

    @Test
    public void theGroupMembersAndTheBabyNameFlagFromTheAppChangeWhatTheWidgetShows() throws Exception {
        addBaby("b1", "Mia");
        // The bottle record at 09:00 is later than the breast record at 08:00, so the group widget
        // first shows bottle feeding.
        addRecord("b1", "trace_type_breast_feeding", "{\"leftDuration\":300,\"rightDuration\":0}", "2026-01-01T08:00:00");
        addRecord("b1", "trace_type_bottle_feeding", "{\"bottleTypeString\":\"奶粉\",\"amount\":90}", "2026-01-01T09:00:00");
        int id = place("trace_type_feeding_group");
        assertTrue(text(id, R.id.tv_record_detail).startsWith(app.getString(R.string.widget_feeding_bottle) + " · "));
        assertEquals(View.GONE, widget(id).findViewById(R.id.tv_baby_nickname).getVisibility());
        FlutterEngine engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();

        // With the group members set to breast and vaccine, bottle no longer counts, so the breast
        // record becomes the latest shown.
        widgetCall(engine, "saveFeedingGroupMembers", "babyId", "b1", "members", List.of("trace_type_breast_feeding", "trace_type_vaccine"));
        widgetCall(engine, "saveBabyNameFlag", "showBabyName", true);
        runRefresh();
        assertTrue(text(id, R.id.tv_record_detail).startsWith(app.getString(R.string.widget_feeding_breast) + " · "));
        // The baby-name flag turns on the nickname line, which was hidden before.
        assertEquals("Mia", text(id, R.id.tv_baby_nickname));
    }

    @Test
    public void aBabyDeletedInTheAppIsUnboundFromEveryWidgetKindAndAMissingIdIsRefused() {
        addBaby("b1", "Mia");
        int feeding = place("trace_type_bottle_feeding");
        // Ids 7 and 8 are bindings saved straight into the other two widget kinds, without placed
        // widgets.
        BabyWidgetProvider.Companion.saveWidgetBabyId(app, 7, "b1");
        FoodWidgetCore.INSTANCE.saveBabyId(app, 8, "b1");
        FlutterEngine engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();

        // A call without babyId fails with INVALID_ARGS and leaves the feeding widget's binding as
        // it was.
        assertEquals("INVALID_ARGS", widgetCall(engine, "cleanupBabyWidgets").errorCode);
        assertEquals("b1", app.getSharedPreferences("feeding_widget_prefs", 0).getString("widget_" + feeding + "_baby_id", null));
        for (String method : new String[]{"cleanupBabyWidgets", "removeBabyBindings", "clearBabyWidgets"}) {
            // All three method names are accepted; after the first clears the bindings, the later
            // calls still succeed.
            assertTrue(widgetCall(engine, method, "babyId", "b1").success);
        }
        assertFalse(app.getSharedPreferences("feeding_widget_prefs", 0).contains("widget_" + feeding + "_baby_id"));
        assertNull(BabyWidgetProvider.Companion.getBabyIdForWidget(app, 7));
        assertNull(FoodWidgetCore.INSTANCE.loadBabyId(app, 8));
    }
}

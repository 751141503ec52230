/*
 * Follows a widget timer's state between SharedPreferences and a local ShareServer, with the real
 * WorkManager running each sync. A save writes the timer state and an update timestamp under
 * per-baby keys and enqueues unique work named after the baby and the timer type. The worker posts
 * the state and stores the server's server_ts. When the server already holds a newer update_ts,
 * the worker takes the server's state into the local keys instead. setUp prepares WorkManager, the
 * server, the session and a shared baby before any save, and tearDown stops the server so each
 * test starts against a fresh one.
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

import androidx.work.WorkInfo;

import app.database.DatabaseHandler;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ShareServer;
import top.ralriria.apk.R;

/** A sleep timer's saved state goes to the server through the real WorkManager; newest wins both ways. */
@RunWith(RobolectricTestRunner.class)
public class WidgetActiveTimerSyncTest {
    /**
     * The baby id feeds every key and work name below, so changing it here keeps them consistent.
     */
    private static final String BABY = "baby-timer";
    /**
     * The unique work name the sleep sync runs under; await polls this name until the job reaches
     * the wanted state.
     */
    private static final String WORK = "widget_active_timer_sync_" + BABY + "_sleep";
    /**
     * The keys must spell exactly what the widget code writes, or the reads below would silently
     * return their defaults.
     */
    private static final String STATE_KEY = "active_sleep_timer_state_" + BABY;
    /**
     * The local stamp of the latest save, compared with the server's update_ts to decide which
     * side wins.
     */
    private static final String UPDATE_TS_KEY = "active_timer_sync_update_ts:" + BABY + ":sleep";
    /**
     * The server_ts the server returned on the last successful sync; it is absent until one
     * succeeds.
     */
    private static final String SERVER_TS_KEY = "active_timer_sync_server_ts:" + BABY + ":sleep";

    private Context context;
    private SharedPreferences prefs;
    private ShareServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SyncTestSupport.initWorkManager(context);
        server = ShareServer.start();
        SyncTestSupport.signIn(context, server, true);
        SyncTestSupport.addBaby(context, BABY, true);
        // Flutter's shared_preferences plugin uses this file, so the widget and the app read the
        // same timer state.
        prefs = context.getSharedPreferences("FlutterSharedPreferences", 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A start, pause or stop on the sleep widget ends in this save, which stamps update_ts and asks for the sync. */
    private void saveAndSync(String state) throws Exception {
        SleepWidgetController.companion.saveSleepTimerState(context, BABY, new JSONObject(state), false);
    }

    @Test
    public void newerLocalStateReachesTheServerAndANewerServerStateComesBack() throws Exception {
        // First save: the server holds no sleep timer yet, so the local state is accepted as it
        // is.
        saveAndSync("{\"id\":\"t1\",\"timerRunning\":true,\"createTime\":\"2026-12-15T08:00:00\"}");
        assertEquals(WorkInfo.State.SUCCEEDED, SyncTestSupport.await(context, WORK, SyncTestSupport::finished).getState());
        // After success the server holds exactly the local update_ts, and the local side keeps the
        // server_ts the server assigned.
        long localUpdateTs = prefs.getLong(UPDATE_TS_KEY, 0);
        JSONObject held = server.timer(BABY, "sleep");
        assertEquals(localUpdateTs, held.getLong("update_ts"));
        assertTrue(held.getJSONObject("timer_data").getBoolean("timerRunning"));
        assertEquals(held.getLong("server_ts"), prefs.getLong(SERVER_TS_KEY, 0));

        // Another device of the family paused the timer later than this device's next save.
        long otherUpdateTs = System.currentTimeMillis() + 60_000;
        // Posted with another bearer token, as a second device of the family would, with the timer
        // paused.
        post("/api/babies/" + BABY + "/active-timer-sync", "{\"timer_type\":\"sleep\",\"update_ts\":" + otherUpdateTs
                + ",\"timer_data\":{\"id\":\"t1\",\"timerRunning\":false,\"createTime\":\"2026-12-15T08:00:00\"}}");
        // This save would keep the timer running with a duration of 5, but its stamp is older than
        // the one just posted.
        saveAndSync("{\"id\":\"t1\",\"timerRunning\":true,\"createTime\":\"2026-12-15T08:00:00\",\"duration\":5}");
        assertEquals(WorkInfo.State.SUCCEEDED, SyncTestSupport.await(context, WORK, SyncTestSupport::finished).getState());
        // The server keeps the other device's version, and the worker copies that paused state and
        // its update_ts into the local keys.
        assertEquals(otherUpdateTs, server.timer(BABY, "sleep").getLong("update_ts"));
        assertFalse(new JSONObject(prefs.getString(STATE_KEY, null)).getBoolean("timerRunning"));
        assertEquals(otherUpdateTs, prefs.getLong(UPDATE_TS_KEY, 0));
    }

    @Test
    public void breastAndCustomTimersStartedOnTheFeedingWidgetPostTheirState() throws Exception {
        // A custom trace type in timer mode, so the feeding widget shows a timer for it.
        DatabaseHandler.getInstance(context).insertCustomTraceType(new HashMap<>(Map.of("id", "ct1", "baby_id", BABY,
                "name", "Tummy time", "extended_data", "{\"mode\":\"timer\"}")));
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Each row gives the widget trace type, the timer type used in the work name and the
        // server key, and the flag the posted timer data must set.
        String[][] timers = {{"trace_type_breast_feeding", "breast", "leftTimerRunning"}, {"trace_type_custom_ct1", "custom_ct1", "timerRunning"}};
        for (String[] timer : timers) {
            int id = shadowOf(manager).createWidget(FeedingRecordWidgetProvider.class, R.layout.widget_feeding);
            FeedingRecordWidgetProvider.companion.saveWidgetConfig(context, id, timer[0], BABY, ContentSize.STANDARD);
            FeedingRecordWidgetProvider.companion.refreshWidget(context, manager, id);
            // The breast widget starts from custom_timer_toggle, the custom widget from iv_start.
            int start = timer[1].equals("breast") ? R.id.custom_timer_toggle : R.id.iv_start;
            // performClick returns true only when a click listener ran, so a missing wiring fails
            // here.
            assertTrue(shadowOf(manager).getViewFor(id).findViewById(start).performClick());
            WorkInfo sync = SyncTestSupport.await(context, "widget_active_timer_sync_" + BABY + "_" + timer[1], SyncTestSupport::finished);
            assertEquals(WorkInfo.State.SUCCEEDED, sync.getState());
            assertTrue(server.timer(BABY, timer[1]).getJSONObject("timer_data").getBoolean(timer[2]));
        }
    }

    @Test
    public void aServerAnsweringAnErrorGetsARetryAndNothingChangesLocally() throws Exception {
        // From now on the server answers requests with an error.
        server.setUnavailable(true);
        saveAndSync("{\"id\":\"t1\",\"timerRunning\":true,\"createTime\":\"2026-12-15T08:00:00\"}");
        long localUpdateTs = prefs.getLong(UPDATE_TS_KEY, 0);
        // Waits until the job is set for a retry rather than finished.
        SyncTestSupport.await(context, WORK, SyncTestSupport::retried);
        // A failed sync stores no server_ts, and the local stamp and running state stay exactly as
        // the save left them.
        assertFalse(prefs.contains(SERVER_TS_KEY));
        assertEquals(localUpdateTs, prefs.getLong(UPDATE_TS_KEY, 0));
        assertTrue(new JSONObject(prefs.getString(STATE_KEY, null)).getBoolean("timerRunning"));
        // The server holds no sleep timer for this baby after the failed attempt.
        assertNull(server.timer(BABY, "sleep"));
    }

    /**
     * Sends a raw authenticated POST outside the app's own sync path, so the server changes
     * without touching local prefs.
     */
    private void post(String path, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", "Bearer other-device");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request, and anything but 200 fails the test.
        assertEquals(200, conn.getResponseCode());
        conn.disconnect();
    }
}

/*
 * Checks that feeding records saved from a widget reach a local ShareServer through the upload job
 * WidgetUploadScheduler enqueues. Each test starts a server, signs in and opens the database.
 * addRecord inserts a row that is still pending, and upload enqueues unique work named after the
 * session and the baby, then waits for it to finish. On success the server holds the record, the
 * local row takes the server's server_ts and no longer counts as pending. Unshared or locked
 * babies finish without sending anything, a session in transition queues no work, and a server
 * that is down leaves the job retrying.
 */
package top.ralriria.apk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.database.DatabaseHandler;
import app.trace.WidgetUploadScheduler;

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

/** Records written on a widget reach the server through the real WorkManager. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRecordUploadTest {
    private Context context;
    private DatabaseHandler db;
    private ShareServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SyncTestSupport.initWorkManager(context);
        server = ShareServer.start();
        SyncTestSupport.signIn(context, server, true);
        db = DatabaseHandler.getInstance(context);
        db.initDatabase();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A bottle feeding saved from the widget's quick insert, not yet uploaded. */
    private void addRecord(String babyId, String recordId) {
        Map<String, Object> row = new HashMap<>();
        row.put("record_id", recordId);
        row.put("baby_id", babyId);
        row.put("trace_type", "trace_type_bottle_feeding");
        // The record JSON carries the same id as the row, a 120 ml amount and its creation time.
        row.put("record_data", "{\"id\":\"" + recordId + "\",\"amount\":120,\"createTime\":\"2026-12-15T08:30:00\"}");
        row.put("from_source", "widget");
        row.put("created_at", "2026-12-15T08:30:00");
        // insertTrace reports one row written; anything else stops the test before uploading.
        assertEquals(1, db.insertTrace(row));
    }

    private WorkInfo upload(String babyId) throws Exception {
        WidgetUploadScheduler.INSTANCE.enqueueUpload(context, babyId, "top.ralriria.apk.widget.QUICK_INSERT");
        // The unique work name joins the session id and the baby id, and await polls that name
        // until the job finishes.
        return SyncTestSupport.await(context, "widget_record_upload_" + SyncTestSupport.SESSION + "_" + babyId, SyncTestSupport::finished);
    }

    @Test
    public void aSharedBabysRecordIsStoredOnTheServerAndTheRowTakesItsServerTs() throws Exception {
        SyncTestSupport.addBaby(context, "baby-up", true);
        addRecord("baby-up", "rec-up-1");
        assertEquals(WorkInfo.State.SUCCEEDED, upload("baby-up").getState());

        assertEquals(1, server.records("baby-up").size());
        JSONObject stored = server.records("baby-up").get(0);
        // The local trace type trace_type_bottle_feeding arrives on the server as "bottle".
        assertEquals("bottle", stored.getString("trace_type"));
        // The uploaded record data carries the baby id under baobaoId.
        assertEquals("baby-up", stored.getJSONObject("record_data").getString("baobaoId"));
        long serverTs = stored.getLong("server_ts");
        // The local row takes the exact server_ts the server assigned.
        assertEquals(serverTs, ((Number) db.getTraceByRecordId("rec-up-1").get("server_ts")).longValue());
        // Once uploaded, the row no longer counts as pending for this baby and account.
        assertTrue(db.getPendingUploadTraces("baby-up", 50, SyncTestSupport.ACCOUNT).isEmpty());
        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", 0);
        // The newest server_ts is also kept in prefs under a key built from the baby id.
        assertEquals(serverTs, prefs.getLong("baby_baby-up_native_push_latest_server_ts", 0));
    }

    @Test
    public void unsharedOrLockedBabiesUploadNothingAndNoSessionQueuesNothing() throws Exception {
        SyncTestSupport.addBaby(context, "baby-solo", false);
        addRecord("baby-solo", "rec-solo-1");
        // The job still ends as SUCCEEDED for an unshared baby, even though nothing is sent.
        assertEquals(WorkInfo.State.SUCCEEDED, upload("baby-solo").getState());

        // After signing in again with false, this shared baby's job also succeeds without sending
        // anything.
        SyncTestSupport.signIn(context, server, false);
        SyncTestSupport.addBaby(context, "baby-locked", true);
        addRecord("baby-locked", "rec-locked-1");
        assertEquals(WorkInfo.State.SUCCEEDED, upload("baby-locked").getState());

        // With the session set to "transition", the enqueue below creates no work under that
        // session's name.
        context.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("auth_session_id", "transition").commit();
        WidgetUploadScheduler.INSTANCE.enqueueUpload(context, "baby-locked", "top.ralriria.apk.widget.QUICK_INSERT");
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork("widget_record_upload_transition_baby-locked").get().isEmpty());

        assertTrue(server.records("baby-solo").isEmpty());
        assertTrue(server.records("baby-locked").isEmpty());
        // The locked baby's row keeps a server_ts of 0, so it was never marked as uploaded.
        assertEquals(0L, ((Number) db.getTraceByRecordId("rec-locked-1").get("server_ts")).longValue());
    }

    @Test
    public void aServerThatIsDownGetsARetryAndTheRowStaysPending() throws Exception {
        SyncTestSupport.addBaby(context, "baby-down", true);
        addRecord("baby-down", "rec-down-1");
        // The server is stopped before the enqueue, so the request cannot succeed.
        server.stop();
        WidgetUploadScheduler.INSTANCE.enqueueUpload(context, "baby-down", "top.ralriria.apk.widget.QUICK_INSERT");
        SyncTestSupport.await(context, "widget_record_upload_" + SyncTestSupport.SESSION + "_baby-down", SyncTestSupport::retried);
        // The failed attempt leaves the row pending, ready for the retry.
        assertEquals(1, db.getPendingUploadTraces("baby-down", 50, SyncTestSupport.ACCOUNT).size());
    }
}

/*
 * Feeds family-share pushes to NativePushHandler.applyNativePush in the shape a push receiver
 * hands them over. It checks what lands in the database, in the feeding widget and in the
 * preferences that tell the Flutter side about a gap. Each test starts WorkManager afresh, opens
 * the database, adds baby b1 owned by the signed-in account a1 and sets that baby's download
 * cursor to 400. The second test covers duplicate, older and malformed pushes, none of which may
 * change the stored record or the latest server timestamp.
 */
package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.database.DatabaseHandler;
import app.database.SyncStatus;

import java.time.Duration;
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
import top.ralriria.apk.widget.FeedingRecordWidgetProvider;

/** A family-share push as a JPush receiver hands it to NativePushHandler. */
@RunWith(RobolectricTestRunner.class)
public class NativePushHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("FlutterSharedPreferences", 0);
    private final NativePushHandler handler = new NativePushHandler(app);
    private DatabaseHandler db;

    @Before
    public void setUp() {
        // WorkManager has to be started before the handler runs, because applying a push schedules
        // the widget refresh as unique work.
        WorkManagerStart.start();
        db = DatabaseHandler.getInstance(app);
        db.initDatabase();
        db.insertBaby(Map.of("id", "b1", "nick_name", "Mia", "is_default", 1, "owner_id", "a1"));
        // The token and account id make a1 the signed-in account, matching the owner of b1; the
        // download state's cursor of 400 is the point the gap is measured from.
        prefs.edit().putString("auth_token", "tok").putString("account_id", "a1")
                .putString("baby_b1_record_download_state_v2", "{\"cursor\":400}").commit();
    }

    /** The receiver's intent extras: JPush's EXTRA is a JSON string. */
    private static String push(String babyId, String recordId, long serverTs, String amount) throws Exception {
        // The trace type travels in its short form, and the record data as a nested object with an
        // amount and a create time.
        JSONObject record = new JSONObject().put("record_id", recordId).put("trace_type", "bottle")
                .put("record_data", new JSONObject().put("amount", amount).put("createTime", "2024-05-01T08:00:00"));
        JSONObject extra = new JSONObject().put("type", "baby_record_sync").put("baby_id", babyId).put("server_ts", serverTs).put("record", record);
        // The extra goes in as a string holding JSON, not as a nested object, so the handler has
        // to parse it a second time.
        return new JSONObject().put("cn.jpush.android.EXTRA", extra.toString()).toString();
    }

    private String storedData(String recordId) {
        return (String) db.getTraceByRecordId(recordId).get("record_data");
    }

    @Test
    public void aPushedRecordIsStoredTheWidgetShowsItAndTheGapIsRecorded() throws Exception {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(FeedingRecordWidgetProvider.class, R.layout.widget_feeding);
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        // Before any record exists, the widget shows its empty message.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.tv_empty_message).getVisibility());

        // The second argument is the message id used to spot a repeated push; the third names the
        // push source.
        assertEquals(SyncStatus.APPLIED, handler.applyNativePush(push("b1", "r1", 500, "120"), "m-1", "jpush").getStatus());

        assertTrue(storedData("r1").contains("120"));
        // The short trace type from the push is stored under its full name.
        assertEquals("trace_type_bottle_feeding", db.getTraceByRecordId("r1").get("trace_type"));
        WorkManager workManager = WorkManager.getInstance(app);
        // The refresh runs as a worker off the main thread. The loop therefore advances the main
        // looper and sleeps until the last run of the unique work has SUCCEEDED, giving up after
        // 200 rounds.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork("refresh_all_feeding_widgets").get();
            if (!infos.isEmpty() && infos.get(infos.size() - 1).getState() == WorkInfo.State.SUCCEEDED) {
                break;
            }
            Thread.sleep(20);
        }
        // A final idle delivers the widget update that the finished work posted to the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
        widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        assertEquals(View.GONE, widget.findViewById(R.id.tv_empty_message).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.tv_record_detail).getVisibility());

        // The push is ahead of the download cursor (400): Flutter is told to fetch from there.
        assertEquals(500L, prefs.getLong("baby_b1_native_push_latest_server_ts", 0));
        // The gap starts at the cursor, 400, not at the push's 500, so records between the two are
        // fetched as well.
        assertEquals(400L, prefs.getLong("baby_b1_native_push_gap_from_ts", -1));
        // The generation counts the gaps found; one push ahead of the cursor makes it 1.
        assertEquals(1L, prefs.getLong("baby_b1_native_push_gap_generation", 0));
        assertTrue(prefs.getBoolean("baby_b1_native_push_sync_needed", false));
    }

    @Test
    public void aDuplicateOrOlderPushIsNotAppliedAndAMalformedOneIsIgnored() throws Exception {
        handler.applyNativePush(push("b1", "r1", 500, "120"), "m-1", "jpush");
        // The same message id counts as a duplicate even though the amount differs, so 999 is
        // never written.
        assertEquals(SyncStatus.DUPLICATE, handler.applyNativePush(push("b1", "r1", 500, "999"), "m-1", "jpush").getStatus());
        // A new message id with a server time of 450, below the 500 already applied to this
        // record, is stale.
        assertEquals(SyncStatus.STALE, handler.applyNativePush(push("b1", "r1", 450, "999"), "m-2", "jpush").getStatus());
        assertTrue(storedData("r1").contains("120"));
        assertEquals(500L, prefs.getLong("baby_b1_native_push_latest_server_ts", 0));

        // Unparseable extra JSON, a type other than baby_record_sync and a blank baby id all
        // return null instead of a status.
        assertNull(handler.applyNativePush("{\"cn.jpush.android.EXTRA\":\"{not json\"}", "m-3", "jpush"));
        assertNull(handler.applyNativePush(push("b1", "r2", 600, "80").replace("baby_record_sync", "chat"), "m-4", "jpush"));
        assertNull(handler.applyNativePush(push(" ", "r3", 600, "80"), "m-5", "jpush"));
        // A baby this account has no access to is not written either.
        db.insertBaby(Map.of("id", "b2", "owner_id", "someone-else"));
        // b2 exists locally but belongs to another owner, so the push is dropped before any write.
        assertNull(handler.applyNativePush(push("b2", "r4", 600, "80"), "m-6", "jpush"));
        assertNull(db.getTraceByRecordId("r2"));
        assertNull(db.getTraceByRecordId("r3"));
        assertNull(db.getTraceByRecordId("r4"));
        // None of the ignored pushes moved the latest server timestamp off 500.
        assertEquals(500L, prefs.getLong("baby_b1_native_push_latest_server_ts", 0));
    }
}

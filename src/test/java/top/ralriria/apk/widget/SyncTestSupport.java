/*
 * Gives the sync tests their shared setup. initWorkManager installs a WorkManager for the current
 * application on a network that counts as connected, and must run before any work is enqueued.
 * signIn writes the session and account into FlutterSharedPreferences. addBaby stores a baby owned
 * by that same account. await then polls a unique work name until its newest request meets a
 * predicate such as finished or retried.
 */
package top.ralriria.apk.widget;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;

import app.database.DatabaseHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import server.ShareServer;

/** Set-up the sync tests share: a WorkManager for this test's app, a signed-in premium owner, babies. */
final class SyncTestSupport {
    /**
     * Reused as both account_id and owner_id, so babies from addBaby belong to the signed-in
     * account.
     */
    static final String ACCOUNT = "acc-1";
    static final String SESSION = "session-1";

    private SyncTestSupport() {
    }

    /**
     * A fresh WorkManager on this test's application (Robolectric gives each test a new one), on a device whose
     * network is up and validated, as the workers' CONNECTED constraint asks.
     */
    static void initWorkManager(Context context) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The active network gets INTERNET and VALIDATED, which the shadow reports as a usable
        // connection.
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // setDelegate swaps the WorkManager singleton, so WorkManager.getInstance in the workers
        // and in await returns this instance.
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(context, new Configuration.Builder().build()));
    }

    /** Signs in as the app's Flutter side does, with the account's premium in user_data, and points the app at the server. */
    static void signIn(Context context, ShareServer server, boolean premium) {
        context.getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putString("custom_server_url", server.baseUrl())
                .putString("auth_session_id", SESSION)
                .putString("auth_token", "token-1")
                .putString("account_id", ACCOUNT)
                .putString("user_data", "{\"accountId\":\"" + ACCOUNT + "\",\"isPremium\":" + premium + ",\"premiumType\":\"LIFETIME\"}")
                .commit();
    }

    /** A baby owned by the signed-in account; shared through a share code or not at all. */
    static void addBaby(Context context, String babyId, boolean shared) {
        Map<String, Object> baby = new HashMap<>();
        baby.put("id", babyId);
        baby.put("nick_name", "Mia");
        baby.put("owner_id", ACCOUNT);
        // Shared babies get SHARE- followed by their id, e.g. SHARE-b1.
        baby.put("share_code", shared ? "SHARE-" + babyId : "");
        baby.put("is_join", 0);
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        db.initDatabase();
        db.insertBaby(baby);
    }

    /** Waits (up to 20 s) until the unique work's newest request satisfies the condition. */
    static WorkInfo await(Context context, String uniqueWork, Predicate<WorkInfo> done) throws Exception {
        // 400 polls with a 50 ms sleep come to about 20 s of waiting, plus query time.
        for (int i = 0; i < 400; i++) {
            List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueWork).get();
            // The list's last element is taken as the newest request under the unique name.
            if (!infos.isEmpty() && done.test(infos.get(infos.size() - 1))) {
                return infos.get(infos.size() - 1);
            }
            // Idling the main looper between polls lets callbacks posted to the main thread run.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        throw new AssertionError("work " + uniqueWork + " did not get there");
    }

    static boolean finished(WorkInfo info) {
        // isFinished is true for SUCCEEDED, FAILED and CANCELLED.
        return info.getState().isFinished();
    }

    /** Ran once and is queued again for its backoff. */
    static boolean retried(WorkInfo info) {
        // Requiring at least one run attempt separates a request re-queued after failing from one
        // that has not run yet.
        return info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() >= 1;
    }
}

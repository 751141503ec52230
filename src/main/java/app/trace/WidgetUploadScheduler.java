/*
 * Queues a network-bound WidgetRecordUploadWorker run for one baby under the current login
 * session. enqueueUpload exits early when babyId is blank, or when the stored auth session id is
 * missing, blank or the literal "transition". Otherwise it builds a unique work name from the
 * session and the baby. With APPEND_OR_REPLACE, uploads for the same pair run in order while
 * different pairs run independently.
 */
package app.trace;

import kotlin.jvm.internal.Intrinsics;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.work.Data;

import kotlin.text.StringsKt;

import java.util.concurrent.TimeUnit;

import logging.AppLogger;

import top.ralriria.apk.widget.WidgetRecordUploadWorker;

public final class WidgetUploadScheduler {
    public static final WidgetUploadScheduler INSTANCE = new WidgetUploadScheduler();

    public final void enqueueUpload(Context context, String babyId, String sourceAction) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(babyId, "babyId");
        Intrinsics.checkNotNullParameter(sourceAction, "sourceAction");
        if (StringsKt.isBlank(babyId)) {
            AppLogger.INSTANCE.warn("WidgetUploadScheduler",
                    "[SyncFlow][WidgetUpload] skip enqueue due to blank babyId source=" + sourceAction);
            return;
        }
        Context appContext = context.getApplicationContext();
        // Reads the session id from the SharedPreferences file named FlutterSharedPreferences,
        // opened in private mode (0).
        SharedPreferences prefs = appContext.getSharedPreferences("FlutterSharedPreferences", 0);
        String authSessionId = prefs.getString("auth_session_id", null);
        if (authSessionId == null || StringsKt.isBlank(authSessionId)) {
            return;
        }
        String authSessionId2 = authSessionId;
        // A session of "transition" is skipped without logging, like a missing session.
        if (Intrinsics.areEqual(authSessionId2, "transition")) {
            return;
        }

        // For example, session s1 and baby b7 give widget_record_upload_s1_b7.
        String uniqueWorkName = "widget_record_upload_" + authSessionId2 + "_" + babyId;
        AppLogger.INSTANCE.info("WidgetUploadScheduler",
                "[SyncFlow][WidgetUpload] enqueue request source=" + sourceAction
                        + " babyId=" + babyId
                        + " uniqueWork=" + uniqueWorkName);
        Data inputData = new Data.Builder()
                .put("auth_session_id", authSessionId2)
                .put("baby_id", babyId)
                .put("source_action", sourceAction)
                .build();
        // The work waits for a connected network and retries with exponential backoff starting at
        // 30 s. The tag groups all uploads for the baby across sessions.
        OneTimeWorkRequest.Builder req = new OneTimeWorkRequest.Builder(WidgetRecordUploadWorker.class)
                .setInputData(inputData)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
                .addTag("widget_upload_" + babyId);
        // Expedited execution is requested only on API 31 and above; when the expedited quota is
        // used up, the work runs as normal work.
        if (Build.VERSION.SDK_INT >= 31) {
            req.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        }
        OneTimeWorkRequest request = req.build();
        // APPEND_OR_REPLACE chains this request after unfinished work of the same name, and starts
        // a new chain if the previous one failed or was cancelled.
        WorkManager.getInstance(appContext)
                .beginUniqueWork(uniqueWorkName, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
                .enqueue();
        AppLogger.INSTANCE.info("WidgetUploadScheduler",
                "[SyncFlow][WidgetUpload] enqueue success source=" + sourceAction
                        + " babyId=" + babyId
                        + " workId=" + request.getId());
    }
}

/*
 * Schedules a one-off background sync of a widget's active timer through WorkManager, after
 * rejecting a blank baby id or an unsupported timer type with a logged warning. Each baby and
 * timer type pair has its own unique work name, so a new request replaces a pending one for the
 * same pair while other pairs stay independent. The request carries the baby id, normalized timer
 * type, source action and alert flag as input data, waits for a network connection and retries
 * with exponential backoff.
 */
package app.trace;

import android.content.Context;
import android.os.Build;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import logging.AppLogger;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import top.ralriria.apk.widget.WidgetActiveTimerSyncWorker;

public final class WidgetTimerSyncScheduler {
    public static final WidgetTimerSyncScheduler INSTANCE = new WidgetTimerSyncScheduler();
    public static final Regex TIMER_TYPE_PATTERN = new Regex("^custom_[a-z0-9-]+$");

    public final void enqueueSync(Context context, String babyId, String timerType, String sourceAction, boolean suppressAlert) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(babyId, "babyId");
        Intrinsics.checkNotNullParameter(timerType, "timerType");
        Intrinsics.checkNotNullParameter(sourceAction, "sourceAction");
        if (StringsKt.isBlank(babyId)) {
            AppLogger.INSTANCE.warn("WidgetTimerSyncScheduler", "[WidgetTimerSync] skip enqueue due to blank babyId source=" + sourceAction + " timerType=" + timerType);
            return;
        }
        // Trimming and lower-casing first lets " Sleep " count as "sleep"; the normalized value,
        // not the raw argument, goes into the work name and input data.
        String safeTimerType = StringsKt.trim((CharSequence) timerType).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(safeTimerType, "toLowerCase(...)");
        if (!isSupportedTimerType(safeTimerType)) {
            AppLogger.INSTANCE.warn("WidgetTimerSyncScheduler", "[WidgetTimerSync] skip enqueue due to unsupported timerType=" + timerType + " source=" + sourceAction + " babyId=" + babyId);
            return;
        }
        Context appContext = context.getApplicationContext();
        // babyId is used untrimmed, so ids differing only by surrounding spaces give distinct work
        // names.
        String uniqueWorkName = "widget_active_timer_sync_" + babyId + "_" + safeTimerType;
        AppLogger.INSTANCE.info("WidgetTimerSyncScheduler", "[WidgetTimerSync] enqueue request source=" + sourceAction + " babyId=" + babyId + " timerType=" + safeTimerType + " uniqueWork=" + uniqueWorkName);
        Data.Builder builder = new Data.Builder();
        for (Pair pair : new Pair[]{TuplesKt.to("baby_id", babyId), TuplesKt.to("timer_type", safeTimerType), TuplesKt.to("source_action", sourceAction), TuplesKt.to("suppress_alert", Boolean.valueOf(suppressAlert))}) {
            builder.put((String) pair.component1(), pair.component2());
        }
        Data inputData = builder.build();
        Intrinsics.checkNotNullExpressionValue(inputData, "dataBuilder.build()");
        // The first retry waits 20 seconds and later ones grow exponentially; the tag equals the
        // unique name so the work can also be found by tag.
        WorkRequest.Builder workRequestBuilder = new OneTimeWorkRequest.Builder(WidgetActiveTimerSyncWorker.class).setInputData(inputData).setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 20L, TimeUnit.SECONDS).addTag(uniqueWorkName);
        // Expedited work is requested only on API 31 and above; once the expedited quota is used
        // up it runs as ordinary work instead.
        if (Build.VERSION.SDK_INT >= 31) {
            workRequestBuilder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        }
        OneTimeWorkRequest request = (OneTimeWorkRequest) workRequestBuilder.build();
        // REPLACE cancels an unfinished request under the same name before enqueueing this one.
        WorkManager.getInstance(appContext).beginUniqueWork(uniqueWorkName, ExistingWorkPolicy.REPLACE, request).enqueue();
        AppLogger.INSTANCE.info("WidgetTimerSyncScheduler", "[WidgetTimerSync] enqueue success source=" + sourceAction + " babyId=" + babyId + " timerType=" + safeTimerType + " workId=" + request.getId());
    }

    public final boolean isSupportedTimerType(String timerType) {
        // Expects an already normalized value: matching is case-sensitive and must cover the whole
        // string, so "custom_nap-2" passes while "Custom_Nap" or "custom_" does not.
        return Intrinsics.areEqual(timerType, "sleep") || Intrinsics.areEqual(timerType, "breast") || TIMER_TYPE_PATTERN.matches(timerType);
    }
}

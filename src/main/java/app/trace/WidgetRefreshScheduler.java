/*
 * Schedules a debounced background refresh of the widgets of the nine listed providers, but only
 * when at least one of them is placed. refreshWidgets normalizes the source label and then asks
 * hasActiveWidgets. If a widget is placed, it enqueues one WidgetRefreshWorker as unique work with
 * REPLACE, so calls within the 300 ms delay collapse into the latest request. hasActiveWidgets
 * scans widgetProviderClasses and stops at the first provider that has a placed widget.
 */
package app.trace;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import androidx.work.Data;

import kotlin.text.StringsKt;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import logging.AppLogger;

import top.ralriria.apk.widget.FeedingRecordWidgetProvider;
import top.ralriria.apk.widget.FeedingStripWidgetProvider;
import top.ralriria.apk.widget.FoodAllergyWidgetProvider;
import top.ralriria.apk.widget.FoodMonthWidgetProvider;
import top.ralriria.apk.widget.FoodTodayWidgetProvider;
import top.ralriria.apk.widget.FoodWeekWidgetProvider;
import top.ralriria.apk.widget.ValteNoWidgetProvider;
import top.ralriria.apk.widget.TraceBoardLargeWidgetProvider;
import top.ralriria.apk.widget.TraceBoardMediumWidgetProvider;
import top.ralriria.apk.widget.WidgetRefreshWorker;

public final class WidgetRefreshScheduler {
    public static final WidgetRefreshScheduler INSTANCE = new WidgetRefreshScheduler();

    /**
     * A provider missing from this list is not counted by hasActiveWidgets, so if only such
     * widgets are placed, no refresh is scheduled.
     */
    public static final List widgetProviderClasses = CollectionsKt.listOf(new Class[]{
            FeedingRecordWidgetProvider.class,
            FeedingStripWidgetProvider.class,
            TraceBoardMediumWidgetProvider.class,
            TraceBoardLargeWidgetProvider.class,
            FoodAllergyWidgetProvider.class,
            FoodTodayWidgetProvider.class,
            FoodWeekWidgetProvider.class,
            FoodMonthWidgetProvider.class,
            ValteNoWidgetProvider.class
    });

    public final void refreshWidgets(Context context, String source) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(source, "source");
        // Surrounding whitespace is trimmed and an empty result becomes "unknown"; for example, "
        // " is logged as source=unknown.
        String normalizedSource = StringsKt.trim(source).toString();
        if (normalizedSource.length() == 0) {
            normalizedSource = "unknown";
        }
        // The application context is passed to the widget query and to WorkManager instead of the
        // caller's context.
        Context appContext = context.getApplicationContext();
        Intrinsics.checkNotNull(appContext);
        if (!hasActiveWidgets(appContext)) {
            AppLogger.INSTANCE.debug("WidgetRefreshScheduler",
                    "[WidgetRefresh] skip source=" + normalizedSource + " reason=no_active_widgets");
            return;
        }
        // Input data gives the worker the source and the current diagnostic request id. The 300 ms
        // initial delay is the debounce window, and failed runs retry with a linear 10 s backoff.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(WidgetRefreshWorker.class)
                .setInputData(new Data.Builder()
                        .put("source", normalizedSource)
                        .put("diagnostic_id", WidgetDiagnostics.INSTANCE.currentRequestId())
                        .build())
                .setInitialDelay(300L, TimeUnit.MILLISECONDS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10L, TimeUnit.SECONDS)
                .addTag("refresh_all_feeding_widgets")
                .build();
        // REPLACE cancels any pending refresh under the same unique name, so a burst of calls runs
        // the worker once, with the last source.
        WorkManager.getInstance(appContext)
                .beginUniqueWork("refresh_all_feeding_widgets", ExistingWorkPolicy.REPLACE, request)
                .enqueue();
        AppLogger appLogger = AppLogger.INSTANCE;
        UUID workId = request.getId();
        // When no diagnostic id is present, the log falls back to the work request's UUID.
        Object requestIdFromDiagnostic = WidgetDiagnostics.INSTANCE.currentRequestId();
        appLogger.info("WidgetRefreshScheduler",
                "[WidgetRefresh] enqueue source=" + normalizedSource
                        + " workId=" + workId
                        + " requestId=" + (requestIdFromDiagnostic == null ? request.getId() : requestIdFromDiagnostic)
                        + " policy=REPLACE debounceMs=300");
    }

    public final boolean hasActiveWidgets(Context context) {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Any provider with at least one placed widget is enough
            for (Object widgetClass : widgetProviderClasses) {
                // getAppWidgetIds returns the ids placed for that provider; an empty array means
                // none are placed.
                int[] widgetIds = appWidgetManager.getAppWidgetIds(
                        new ComponentName(context, (Class<?>) widgetClass));
                Intrinsics.checkNotNullExpressionValue(widgetIds, "getAppWidgetIds(...)");
                if (!(widgetIds.length == 0)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            AppLogger.INSTANCE.warn("WidgetRefreshScheduler",
                    "[WidgetRefresh] query active widgets failed; skip scheduling", e);
            return false;
        }
    }
}

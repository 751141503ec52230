/*
 * Refreshes every placed home-screen widget of four provider types, then two further widget
 * groups, and logs the start, stop, finish or failure of each run under a request id. doWork
 * normalizes the "source" input, takes the id from "diagnostic_id" or falls back to the worker id,
 * and runs refreshWidgets inside WidgetDiagnostics.runWithScope. refreshWidgets walks each
 * provider's widget ids in turn and checks isStopped before each widget, so a cancellation ends
 * the current loop; each later loop then breaks on its first id. Per-type counters feed the final
 * log line.
 */
package top.ralriria.apk.widget;

import app.trace.WidgetDiagnostics;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import kotlin.text.StringsKt;

import logging.AppLogger;

import java.util.UUID;

public final class WidgetRefreshWorker extends Worker {

  /**
   * Companion declares no members, so this instance carries no state.
   */
  public static final WidgetRefreshWorker.Companion companion = new WidgetRefreshWorker.Companion();

  public WidgetRefreshWorker(Context appContext, WorkerParameters params) {
    super(appContext, params);
  }

  @Override
  public void onStopped() {
    super.onStopped();
    AppLogger logger = AppLogger.INSTANCE;
    UUID workerId = this.getId();
    String source = this.getInputData().getString("source");
    String requestId = this.getInputData().getString("diagnostic_id");
    if (requestId == null) {
      requestId = this.getId().toString();
    }

    logger.info("WidgetRefreshWorker", "[WidgetRefresh] stopped workerId=" + workerId + " source=" + source + " requestId=" + requestId);
  }

  @Override
  public Result doWork() {
    long startedAt = System.currentTimeMillis();
    String rawSource = this.getInputData().getString("source");
    // A source of " boot " becomes "boot", while null or all-blank input becomes "unknown".
    String trimmedSource = rawSource != null ? StringsKt.trim(rawSource).toString() : "";
    String source = trimmedSource.length() == 0 ? "unknown" : trimmedSource;

    AppWidgetManager manager = AppWidgetManager.getInstance(this.getApplicationContext());
    AppLogger logger = AppLogger.INSTANCE;
    UUID workerId = this.getId();
    // The attempt count is 0 on the first run and rises by one on each retry.
    int attempt = this.getRunAttemptCount();
    String requestId = this.getInputData().getString("diagnostic_id");
    if (requestId == null) {
      requestId = this.getId().toString();
    }

    logger.info("WidgetRefreshWorker", "[WidgetRefresh] start source=" + source + " workerId=" + workerId + " attempt=" + attempt + " requestId=" + requestId);
    WidgetDiagnostics diagnostics = WidgetDiagnostics.INSTANCE;
    // This reads the same key with the same fallback as requestId above, so both hold the same
    // value.
    String diagnosticId = this.getInputData().getString("diagnostic_id");
    if (diagnosticId == null) {
      diagnosticId = this.getId().toString();
    }

    // The lambda captures manager, startedAt and source, which must stay effectively final; the
    // cast requires runWithScope to return the lambda's Result.
    return (Result) diagnostics.runWithScope(diagnosticId, source, () -> refreshWidgets(manager, startedAt, source));
  }

  public final Result refreshWidgets(AppWidgetManager manager, long startedAt, String source) {
    Result result;
    try {
      int feedingCount = 0;
      int stripCount = 0;
      int mediumCount = 0;
      int largeCount = 0;
      int[] widgetIds = manager.getAppWidgetIds(new ComponentName(this.getApplicationContext(), FeedingRecordWidgetProvider.class));
      int count = widgetIds.length;

      for(int index = 0; index < count; ++index) {
        int id = widgetIds[index];
        // Stopping is checked only between widgets, so a refresh that has already started runs to
        // completion.
        if (this.isStopped()) {
          break;
        }

        FeedingRecordWidgetProvider.Companion feedingProvider = FeedingRecordWidgetProvider.companion;
        Context context = this.getApplicationContext();
        feedingProvider.refreshWidget(context, manager, id);
        ++feedingCount;
      }

      widgetIds = manager.getAppWidgetIds(new ComponentName(this.getApplicationContext(), FeedingStripWidgetProvider.class));
      count = widgetIds.length;

      for(int index = 0; index < count; ++index) {
        int id = widgetIds[index];
        if (this.isStopped()) {
          break;
        }

        FeedingStripWidgetProvider.Companion stripProvider = FeedingStripWidgetProvider.companion;
        Context context = this.getApplicationContext();
        stripProvider.refreshWidget(context, manager, id);
        ++stripCount;
      }

      widgetIds = manager.getAppWidgetIds(new ComponentName(this.getApplicationContext(), TraceBoardMediumWidgetProvider.class));
      count = widgetIds.length;

      for(int index = 0; index < count; ++index) {
        int id = widgetIds[index];
        if (this.isStopped()) {
          break;
        }

        TraceBoardMediumWidgetProvider.Companion mediumProvider = TraceBoardMediumWidgetProvider.companion;
        Context context = this.getApplicationContext();
        // Both board providers are driven through updateWidget rather than refreshWidget.
        mediumProvider.updateWidget(context, manager, id);
        ++mediumCount;
      }

      widgetIds = manager.getAppWidgetIds(new ComponentName(this.getApplicationContext(), TraceBoardLargeWidgetProvider.class));
      count = widgetIds.length;

      for(int index = 0; index < count; ++index) {
        int id = widgetIds[index];
        if (this.isStopped()) {
          break;
        }

        TraceBoardLargeWidgetProvider.Companion largeProvider = TraceBoardLargeWidgetProvider.Companion;
        Context context = this.getApplicationContext();
        largeProvider.updateWidget(context, manager, id);
        ++largeCount;
      }

      // The food and audio widgets are skipped entirely once the worker is stopped, and they are
      // never counted in the done line.
      if (!this.isStopped()) {
        FoodWidgetCore foodCore = FoodWidgetCore.INSTANCE;
        Context foodContext = this.getApplicationContext();
        foodCore.refreshAll(foodContext);
        ValteNoWidgetProvider.WidgetHelper audioHelper = ValteNoWidgetProvider.helper;
        Context audioContext = this.getApplicationContext();
        audioHelper.refreshWidgets(audioContext);
      }

      // startedAt was taken at the top of doWork, so costMs also covers input parsing and the time
      // spent entering the diagnostics scope.
      long costMs = System.currentTimeMillis() - startedAt;
      AppLogger logger = AppLogger.INSTANCE;
      StringBuilder message = new StringBuilder();
      message.append("[WidgetRefresh] done source=").append(source).append(" feeding=").append(feedingCount).append(" strip=").append(stripCount).append(" medium=").append(mediumCount).append(" large=").append(largeCount).append(" costMs=").append(costMs).append(" stopped=").append(this.isStopped());
      // The id is read from WidgetDiagnostics rather than the local requestId, so it shows
      // whatever id the active scope holds.
      message.append(" requestId=").append(WidgetDiagnostics.INSTANCE.currentRequestId());
      logger.info("WidgetRefreshWorker", message.toString());
      // A run that stopped partway still reports success; the "stopped=" flag in the log is the
      // only sign of it.
      result = Result.success();
    } catch (Exception error) {
      AppLogger logger = AppLogger.INSTANCE;
      StringBuilder message = new StringBuilder();
      message.append("[WidgetRefresh] failed source=").append(source).append(" attempt=").append(this.getRunAttemptCount());
      logger.error("WidgetRefreshWorker", message.toString(), (Throwable)error);
      // Retry once on the first failure, afterwards report success to stop retrying.
      if (this.getRunAttemptCount() == 0) {
         result = Result.retry();
      } else {
         result = Result.success();
      }
    }

    return result;
  }


  public static final class Companion {
    public Companion() {
    }
  }
}

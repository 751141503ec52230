/*
 * Runs the widget refresh when the WorkManager boundary job booked by refreshWidgets fires. It
 * calls refreshWidgets directly, skipping the debounce.
 */
package top.ralriria.apk.widget;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Refreshes the sleep-audio widget when a timer or replay-access boundary is reached.
 */
public final class ValteNoWidgetRefreshWorker extends Worker {

    public ValteNoWidgetRefreshWorker(
            Context context,
            WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        try {
            ValteNoWidgetProvider.WidgetHelper helper = ValteNoWidgetProvider.helper;
            helper.refreshWidgets(getApplicationContext());
            // That refresh books the next boundary, if any. An exception returns failure, which
            // WorkManager does not retry.
            return Result.success();
        } catch (Exception exception) {
            return Result.failure();
        }
    }
}

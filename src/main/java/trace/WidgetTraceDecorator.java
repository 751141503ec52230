/*
 * Only logs: the views are read for their layout id and never changed, so calling decorate has no
 * effect on what is drawn.
 */
package trace;

import android.content.Context;
import android.widget.RemoteViews;

import logging.AppLogger;

/** Traces each widget render (its layout and package) in the diagnostics log before the views are applied. */
public final class WidgetTraceDecorator {
    public static final WidgetTraceDecorator INSTANCE = new WidgetTraceDecorator();

    private WidgetTraceDecorator() {
    }

    public void decorate(RemoteViews views, Context context) {
        AppLogger.debug("WidgetTrace", "render layout=" + views.getLayoutId() + " package=" + context.getPackageName());
    }
}

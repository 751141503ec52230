/*
 * Receives home-screen widget broadcasts for the medium trace board and hands every operation to
 * TraceBoardWidgetRenderer along with WidgetSize.MEDIUM and this class. Updates draw each widget
 * through Companion.updateWidget, which the configure activity also calls after saving, deletions
 * clear each widget's stored prefs, and other actions go to the renderer's intent handler.
 */
package top.ralriria.apk.widget;

import top.ralriria.apk.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.trace.TraceBoardLayoutSpec;
import app.trace.WidgetSize;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public final class TraceBoardMediumWidgetProvider extends AppWidgetProvider {
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        public Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Renders one widget id using the medium size and this provider's layout spec, and pushes
         * the result through the given manager.
         */
        public final void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager");
            TraceBoardWidgetRenderer.INSTANCE.renderAndPushWidget(context, appWidgetManager, appWidgetId, WidgetSize.MEDIUM, TraceBoardMediumWidgetProvider.class, TraceBoardMediumWidgetProvider.getWidgetLayoutIds());
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager");
        Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
        for (int i : appWidgetIds) {
            companion.updateWidget(context, appWidgetManager, i);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // The superclass dispatches the standard widget broadcasts to onUpdate and onDeleted; the
        // update action returns early here so it is not handled a second time by the renderer.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (Intrinsics.areEqual(action, "android.appwidget.action.APPWIDGET_UPDATE")) {
            return;
        }
        TraceBoardWidgetRenderer.INSTANCE.handleWidgetIntent(context, intent, WidgetSize.MEDIUM, TraceBoardMediumWidgetProvider.class);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
        // Prefs are cleared per deleted id before the superclass call.
        for (int i : appWidgetIds) {
            TraceBoardWidgetRenderer.INSTANCE.clearWidgetPrefs(context, WidgetSize.MEDIUM, i);
        }
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * The same widget layout and the same row layout are each passed in two positions of the spec.
     */
    public static final TraceBoardLayoutSpec widgetLayoutIds = new TraceBoardLayoutSpec(R.layout.widget_trace_board, R.layout.widget_trace_board, R.id.trace_board_container, R.id.trace_board_title, R.id.trace_board_slots, R.layout.widget_trace_board_row, R.layout.widget_trace_board_row);

    public static final TraceBoardLayoutSpec getWidgetLayoutIds() {
        return widgetLayoutIds;
    }
}

/*
 * Android app-widget provider base that sends every lifecycle callback for one widget kind into
 * FoodWidgetCore. Subclasses supply a WidgetKind. onUpdate redraws each requested widget id, and
 * onDeleted clears the preferences stored for each id. onReceive handles a custom navigate
 * broadcast: it advances the page first and then redraws that one widget, so the redraw shows the
 * new page.
 */
package app.trace;

import kotlin.jvm.internal.Intrinsics;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import top.ralriria.apk.widget.FoodWidgetCore;

public abstract class BaseWidgetProvider extends AppWidgetProvider {
    /**
     * Passed with every FoodWidgetCore call, so a single core can serve each widget kind
     * separately.
     */
    public final WidgetKind kind;

    public BaseWidgetProvider(WidgetKind kind) {
        Intrinsics.checkNotNullParameter(kind, "kind");
        this.kind = kind;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(manager, "manager");
        Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
        int length = appWidgetIds.length;
        for (int i = 0; i < length; i++) {
            int it = appWidgetIds[i];
            // Each id is redrawn on its own; an empty array does nothing.
            FoodWidgetCore.INSTANCE.updateWidget(context, manager, it, this.kind);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
        int length = appWidgetIds.length;
        for (int i = 0; i < length; i++) {
            int id = appWidgetIds[i];
            FoodWidgetCore.INSTANCE.clearWidgetPrefs(context, id);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // super runs first so the standard widget broadcasts still reach onUpdate and onDeleted.
        super.onReceive(context, intent);
        if (Intrinsics.areEqual(intent.getAction(), "top.ralriria.apk.widget.FOOD_NAVIGATE")) {
            int appWidgetId = intent.getIntExtra("appWidgetId", -1);
            int direction = intent.getIntExtra("food_widget_direction", 0);
            // -1 and 0 are the defaults for missing extras, so a broadcast without either extra,
            // or with a non-positive id, is ignored.
            if (appWidgetId > 0 && direction != 0) {
                FoodWidgetCore.INSTANCE.advancePage(context, appWidgetId, this.kind, direction);
                // The navigate broadcast carries no manager, so one is fetched to redraw after the
                // page change.
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                Intrinsics.checkNotNullExpressionValue(appWidgetManager, "getInstance(...)");
                FoodWidgetCore.INSTANCE.updateWidget(context, appWidgetManager, appWidgetId, this.kind);
            }
        }
    }
}

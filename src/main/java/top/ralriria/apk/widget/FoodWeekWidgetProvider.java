/*
 * Registers a widget provider whose only behavior is handing WidgetKind.WEEK to
 * BaseWidgetProvider.
 */
package top.ralriria.apk.widget;

import app.trace.BaseWidgetProvider;
import app.trace.WidgetKind;

public final class FoodWeekWidgetProvider extends BaseWidgetProvider {
    public FoodWeekWidgetProvider() {
        super(WidgetKind.WEEK);
    }
}

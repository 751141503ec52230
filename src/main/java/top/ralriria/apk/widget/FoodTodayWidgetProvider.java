/*
 * Registers a widget provider whose only behavior is handing WidgetKind.TODAY to
 * BaseWidgetProvider.
 */
package top.ralriria.apk.widget;

import app.trace.BaseWidgetProvider;
import app.trace.WidgetKind;

public final class FoodTodayWidgetProvider extends BaseWidgetProvider {
    public FoodTodayWidgetProvider() {
        super(WidgetKind.TODAY);
    }
}

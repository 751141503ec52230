/*
 * Registers a widget provider whose only behavior is handing WidgetKind.MONTH to
 * BaseWidgetProvider.
 */
package top.ralriria.apk.widget;

import app.trace.BaseWidgetProvider;
import app.trace.WidgetKind;

public final class FoodMonthWidgetProvider extends BaseWidgetProvider {
    public FoodMonthWidgetProvider() {
        super(WidgetKind.MONTH);
    }
}

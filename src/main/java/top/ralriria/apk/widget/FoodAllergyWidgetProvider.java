/*
 * Registers a widget provider whose only behavior is handing WidgetKind.ALLERGY to
 * BaseWidgetProvider.
 */
package top.ralriria.apk.widget;

import app.trace.BaseWidgetProvider;
import app.trace.WidgetKind;

public final class FoodAllergyWidgetProvider extends BaseWidgetProvider {
    public FoodAllergyWidgetProvider() {
        super(WidgetKind.ALLERGY);
    }
}

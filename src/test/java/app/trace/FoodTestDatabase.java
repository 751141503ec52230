/*
 * Test helpers for the food widget tests. One clears the cached DatabaseHandler so each test opens
 * a database in its own application. The other removes competing widget-update receivers so a
 * broadcast reaches only the provider under test.
 */
package app.trace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import app.database.DatabaseHandler;
import java.lang.reflect.Field;
import org.robolectric.shadows.ShadowApplication;

/** Test support for the food widgets, used by other areas too. */
public final class FoodTestDatabase {
    private FoodTestDatabase() {
    }

    /** Each Robolectric test has its own application and data folder: drop the handler made for an earlier test. */
    public static void reset() {
        try {
            // The private static field is cleared by reflection because nothing in the code offers
            // a reset; the next getInstance then builds a new handler.
            Field instance = DatabaseHandler.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test at once, not later with an error from
            // stale data.
            throw new AssertionError(e);
        }
    }

    /**
     * Robolectric hands an explicit APPWIDGET_UPDATE broadcast to every receiver declaring that action; the system
     * hands it to the named provider only. Keep only that provider's receiver.
     */
    public static void onlyWidgetReceiver(Application app, Class<?> provider) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // Compares exact classes, so a subclass of provider is removed too; receivers without
            // the update action are left alone.
            if (wrapper.broadcastReceiver.getClass() != provider && wrapper.intentFilter.hasAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
                app.unregisterReceiver(wrapper.broadcastReceiver);
            }
        }
    }
}

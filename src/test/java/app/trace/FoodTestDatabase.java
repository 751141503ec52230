package app.trace;

import app.database.DatabaseHandler;
import java.lang.reflect.Field;

/** Each Robolectric test has its own application and data folder: drop the handler made for an earlier test. */
public final class FoodTestDatabase {
    private FoodTestDatabase() {
    }

    public static void reset() {
        try {
            Field instance = DatabaseHandler.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

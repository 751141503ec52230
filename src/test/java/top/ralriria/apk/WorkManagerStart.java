package top.ralriria.apk;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

/**
 * Starts WorkManager for a test as the system starts the app: through the InitializationProvider that
 * the manifest declares (Robolectric creates no manifest provider by itself). WorkManager and
 * androidx.startup keep their instances in statics, which outlive the Application that Robolectric
 * makes for each test, so the previous test's instances are let go first.
 */
public final class WorkManagerStart {
    private WorkManagerStart() {
    }

    public static void start() {
        try {
            clear(WorkManagerImpl.class, "sDefaultInstance");
            clear(WorkManagerImpl.class, "sDelegatedInstance");
            clear(AppInitializer.class, "sInstance");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Robolectric.setupContentProvider(InitializationProvider.class, "top.ralriria.apk.androidx-startup");
    }

    private static void clear(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}

/*
 * Resets WorkManager between tests in a fixed order. settle lets the previous instance finish,
 * clear nulls three static fields by reflection, and only then is the startup provider created, so
 * initialization runs again against the new application. Any reflection or wait failure becomes an
 * IllegalStateException and fails the test at setup.
 */
package top.ralriria.apk;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkQuery;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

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
            // Settling must come first, because once the statics are cleared the previous instance
            // can no longer be reached; on the first test getInstance gives null, which settle
            // skips.
            settle(WorkManagerImpl.getInstance());
            clear(WorkManagerImpl.class, "sDefaultInstance");
            clear(WorkManagerImpl.class, "sDelegatedInstance");
            clear(AppInitializer.class, "sInstance");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The authority is the package name plus the suffix androidx.startup uses for its
        // provider; creating the provider runs the initializers, WorkManager's included.
        Robolectric.setupContentProvider(InitializationProvider.class, "top.ralriria.apk.androidx-startup");
    }

    /**
     * Cancels the previous test's work and waits until none runs: a worker left running would open
     * DatabaseHandler with that test's application and so close the handler of the test now starting.
     */
    private static void settle(WorkManagerImpl previous) throws Exception {
        if (previous == null) {
            return;
        }
        // Waits up to five seconds for the cancellation to be applied; a timeout throws, and start
        // wraps it.
        previous.cancelAllWork().getResult().get(5, TimeUnit.SECONDS);
        // A worker being made when the work was cancelled is made on this executor: wait for it.
        java.util.concurrent.CountDownLatch made = new java.util.concurrent.CountDownLatch(1);
        // The serial executor runs tasks in order, so when this task counts down, every task
        // queued before it has finished.
        previous.getWorkTaskExecutor().getSerialTaskExecutor().execute(made::countDown);
        made.await(5, TimeUnit.SECONDS);
        WorkQuery running = WorkQuery.fromStates(WorkInfo.State.RUNNING);
        // Polls for running work every 20 ms, up to 250 times (about five seconds), then returns
        // even if work is still running.
        for (int i = 0; i < 250 && !previous.getWorkInfos(running).get(5, TimeUnit.SECONDS).isEmpty(); i++) {
            Thread.sleep(20);
        }
    }

    private static void clear(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // Passing null as the target works only because these fields are static.
        field.set(null, null);
    }
}

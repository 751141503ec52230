/*
 * Runs WorkManager's constraint controllers against real trackers under Robolectric. Each
 * controller is checked two ways: hasConstraint says whether a WorkSpec asks for its constraint,
 * and isMatch, given a tracker state, returns true when that state holds the work back. Battery
 * state comes from a sticky battery broadcast; the other states are passed to isMatch directly.
 */
package app.constraints;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.impl.constraints.NetworkState;
import androidx.work.impl.constraints.trackers.BatteryChargingTracker;
import androidx.work.impl.constraints.trackers.BatteryNotLowTracker;
import androidx.work.impl.constraints.trackers.NetworkStateTrackerKt;
import androidx.work.impl.constraints.trackers.StorageNotLowTracker;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConstraintControllersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Runs tracker tasks inline on the calling thread, so no background executor has to be
     * drained.
     */
    private final TaskExecutor executor = new WorkManagerTaskExecutor(Runnable::run);

    /**
     * A throwaway WorkSpec whose only meaningful part is the built constraints.
     */
    private static WorkSpec spec(Constraints.Builder constraints) {
        WorkSpec spec = new WorkSpec("id", "Worker");
        spec.constraints = constraints.build();
        return spec;
    }

    private boolean batteryHoldsBack(BatteryNotLowController controller, int level) {
        // readSystemState reads back this sticky ACTION_BATTERY_CHANGED: the given level out of a
        // scale of 100, while discharging.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        return controller.isMatch(controller.tracker.readSystemState());
    }

    @Test
    public void batteryStorageAndIdleControllersHoldBackOnlyTheirWorkWhileTheStateIsFalse() {
        BatteryNotLowController battery = new BatteryNotLowController(new BatteryNotLowTracker(context, executor));
        // The battery controller claims only specs that require battery-not-low; a storage-only
        // spec is not its concern.
        assertTrue(battery.hasConstraint(spec(new Constraints.Builder().setRequiresBatteryNotLow(true))));
        assertFalse(battery.hasConstraint(spec(new Constraints.Builder().setRequiresStorageNotLow(true))));
        // Level 5 counts as low and holds the work back; level 80 does not.
        assertTrue(batteryHoldsBack(battery, 5));
        assertFalse(batteryHoldsBack(battery, 80));

        StorageNotLowController storage = new StorageNotLowController(new StorageNotLowTracker(context, executor));
        assertTrue(storage.hasConstraint(spec(new Constraints.Builder().setRequiresStorageNotLow(true))));
        assertFalse(storage.hasConstraint(spec(new Constraints.Builder())));
        // isMatch(false) holds the work back because storage is reported low; isMatch(true) lets
        // it run.
        assertTrue(storage.isMatch(false));
        assertFalse(storage.isMatch(true));

        DeviceIdleController idle = new DeviceIdleController(new BatteryChargingTracker(context, executor));
        assertTrue(idle.hasConstraint(spec(new Constraints.Builder().setRequiresDeviceIdle(true))));
        assertFalse(idle.hasConstraint(spec(new Constraints.Builder().setRequiresBatteryNotLow(true))));
        assertTrue(idle.isMatch(false));
        assertFalse(idle.isMatch(true));
    }

    @Test
    public void networkControllersMatchTheirNetworkTypeAndHoldBackOnAnUnfitNetwork() {
        NetworkConnectedController connected = new NetworkConnectedController(NetworkStateTrackerKt.NetworkStateTracker(context, executor));
        assertTrue(connected.hasConstraint(spec(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED))));
        assertFalse(connected.hasConstraint(spec(new Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED))));
        // The NetworkState arguments are connected, validated, metered and not roaming. A fully
        // connected network lets CONNECTED work run; by these assertions, a connected but
        // unvalidated network, and no network at all, hold it back.
        assertFalse(connected.isMatch(new NetworkState(true, true, true, true)));
        assertTrue(connected.isMatch(new NetworkState(true, false, false, true)));
        assertTrue(connected.isMatch(new NetworkState(false, false, false, true)));

        NetworkUnmeteredController unmetered = new NetworkUnmeteredController(NetworkStateTrackerKt.NetworkStateTracker(context, executor));
        assertTrue(unmetered.hasConstraint(spec(new Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED))));
        // The unmetered controller also claims TEMPORARILY_UNMETERED work.
        assertTrue(unmetered.hasConstraint(spec(new Constraints.Builder().setRequiredNetworkType(NetworkType.TEMPORARILY_UNMETERED))));
        assertFalse(unmetered.hasConstraint(spec(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED))));
        // A validated unmetered network lets the work run; a metered one, or none at all, holds it
        // back.
        assertFalse(unmetered.isMatch(new NetworkState(true, true, false, true)));
        assertTrue(unmetered.isMatch(new NetworkState(true, true, true, true)));
        assertTrue(unmetered.isMatch(new NetworkState(false, false, false, true)));
    }
}

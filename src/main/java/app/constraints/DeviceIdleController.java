/*
 * Constraint controller, priority 9, for work that requires the device to be idle. It reads
 * Boolean states from its tracker. hasConstraint selects only specs whose constraints request
 * device idle. isMatch returns true exactly when the tracked value is false, through invert.
 */
package app.constraints;

import androidx.work.impl.constraints.trackers.ConstraintTracker;

import androidx.work.impl.model.WorkSpec;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceIdleController extends ConstraintController<Boolean> {
   public final int priority = 9;

   public DeviceIdleController(ConstraintTracker<Boolean> tracker) {
      super(tracker);
      Intrinsics.checkNotNullParameter(tracker, "tracker");
   }

   @Override
   public int getPriority() {
      return this.priority;
   }

   @Override
   public boolean hasConstraint(WorkSpec workSpec) {
      Intrinsics.checkNotNullParameter(workSpec, "workSpec");
      return workSpec.constraints.requiresDeviceIdle();
   }

   public boolean invert(boolean value) {
      return !value;
   }

   /**
    * Example: a tracked value of true gives false, and false gives true.
    */
   @Override
   public boolean isMatch(Boolean value) {
      return this.invert(value);
   }
}

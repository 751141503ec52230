/*
 * Constraint controller, priority 5, for work that requires storage not to be low. It uses a
 * StorageNotLowTracker. hasConstraint selects only specs requesting storage-not-low. isMatch
 * returns true exactly when the tracked value is false, through invert.
 */
package app.constraints;

import androidx.work.impl.constraints.trackers.StorageNotLowTracker;

import androidx.work.impl.model.WorkSpec;

import kotlin.jvm.internal.Intrinsics;

public final class StorageNotLowController extends ConstraintController<Boolean> {
   public final int priority = 5;

   public StorageNotLowController(StorageNotLowTracker tracker) {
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
      return workSpec.constraints.requiresStorageNotLow();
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

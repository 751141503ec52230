/*
 * Constraint controller, priority 7, for work that requires an unmetered network. hasConstraint
 * selects specs asking for UNMETERED, or for TEMPORARILY_UNMETERED from API 30. isMatch reports
 * true when the tracked NetworkState is disconnected or metered.
 */
package app.constraints;

import androidx.work.NetworkType;

import androidx.work.impl.constraints.trackers.ConstraintTracker;

import androidx.work.impl.model.WorkSpec;

import kotlin.jvm.internal.Intrinsics;

import androidx.work.impl.constraints.NetworkState;

import android.os.Build;

public final class NetworkUnmeteredController extends ConstraintController<NetworkState> {
   public final int priority = 7;

   public NetworkUnmeteredController(ConstraintTracker<NetworkState> tracker) {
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
      NetworkType networkType = workSpec.constraints.getRequiredNetworkType();
      // TEMPORARILY_UNMETERED is only counted on API 30 and later. Below that, such a spec is not
      // selected here.
      if (networkType == NetworkType.UNMETERED || (Build.VERSION.SDK_INT >= 30 && networkType == NetworkType.TEMPORARILY_UNMETERED)) {
         return true;
      }

      return false;
   }

   @Override
   public boolean isMatch(NetworkState value) {
      Intrinsics.checkNotNullParameter(value, "value");
      // Only a connected, unmetered network gives false. Disconnected gives true even when the
      // state is not metered.
      return !value.isConnected() || value.isMetered();
   }
}

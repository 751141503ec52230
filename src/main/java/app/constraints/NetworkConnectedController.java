/*
 * Constraint controller, priority 7, for work whose required network type is CONNECTED. isMatch
 * reports true when the tracked NetworkState does not offer a usable connection. What counts as
 * usable depends on the Android version.
 */
package app.constraints;

import androidx.work.NetworkType;

import androidx.work.impl.constraints.trackers.ConstraintTracker;

import androidx.work.impl.model.WorkSpec;

import kotlin.jvm.internal.Intrinsics;

import androidx.work.impl.constraints.NetworkState;

import android.os.Build;

public final class NetworkConnectedController extends ConstraintController<NetworkState> {
   public final int priority = 7;

   public NetworkConnectedController(ConstraintTracker<NetworkState> tracker) {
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
      // Only an exact CONNECTED requirement counts. UNMETERED and other types are not handled by
      // this controller.
      return workSpec.constraints.getRequiredNetworkType() == NetworkType.CONNECTED;
   }

   @Override
   public boolean isMatch(NetworkState value) {
      Intrinsics.checkNotNullParameter(value, "value");
      // From API 26 the network must be both connected and validated. Below 26 only connectivity
      // is checked. For example, a connected but unvalidated network gives true on API 26 and
      // false on API 25.
      if (Build.VERSION.SDK_INT >= 26) {
         if (!value.isConnected() || !value.isValidated()) {
            return true;
         }
      } else if (!value.isConnected()) {
         return true;
      }

      return false;
   }
}

package app.constraints;

import work.NetworkType;

import trackers.ConstraintTracker;

import data.DatabaseRow;

import runtime.Intrinsics;

import network.NetworkState;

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
   public boolean hasConstraint(DatabaseRow workSpec) {
      Intrinsics.checkNotNullParameter(workSpec, "workSpec");
      // Only CONNECTED applies here. Any other required network type returns false.
      return workSpec.constraints.getRequiredNetworkType() == NetworkType.CONNECTED;
   }

   @Override
   public boolean isMatch(NetworkState value) {
      Intrinsics.checkNotNullParameter(value, "value");
      // From API 26 a connected network must also be validated, or this returns true. Below 26
      // only a disconnected network returns true.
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

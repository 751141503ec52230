/*
 * Base for controllers that share one ConstraintTracker and leave three checks to subclasses: a
 * priority, whether a WorkSpec uses the constraint, and whether a tracked value holds the work
 * back.
 */
package app.constraints;

import androidx.work.impl.constraints.trackers.ConstraintTracker;
import androidx.work.impl.model.WorkSpec;

/**
 * Base of the constraint controllers. Each one is given the tracker of its state, and tells whether a work spec
 * asks for its constraint and whether a tracked value holds that work back.
 */
public abstract class ConstraintController<T> {
   /**
    * Set once by the constructor, then read directly by subclasses and callers.
    */
   public final ConstraintTracker<T> tracker;

   public ConstraintController(ConstraintTracker<T> tracker) {
      this.tracker = tracker;
   }

   public abstract int getPriority();

   public abstract boolean hasConstraint(WorkSpec workSpec);

   /** True when the tracked value keeps work that has this constraint from running. */
   public abstract boolean isMatch(T value);
}

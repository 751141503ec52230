/*
 * Stores an immutable first, last and step, with last snapped to the final value the step actually
 * reaches. Iteration walks from first to last by step through IntProgressionIterator, and isEmpty
 * compares first with last in the step's direction.
 */
package ranges;

import kotlin.collections.IntIterator;

/**
 * A progression of values of type `Int`.
 */
public abstract class IntProgression implements Iterable<Integer>, kotlin.jvm.internal.markers.KMappedMarker {
    public final int first;
    public final int last;
    public final int step;

    public IntProgression(int start, int endInclusive, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        if (step == Integer.MIN_VALUE) {
            throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
        }
        this.first = start;
        // Last element actually reached when stepping from start towards endInclusive
        this.last = kotlin.internal.ProgressionUtilKt.getProgressionLastElement(start, endInclusive, step);
        this.step = step;
    }

    public final int getFirst() {
        return this.first;
    }

    public final int getLast() {
        return this.last;
    }

    @Override
    public IntIterator iterator() {
        return new IntProgressionIterator(this.first, this.last, this.step);
    }

    /**
     * Checks if the progression is empty.
     */
    public boolean isEmpty() {
        // Example: 5 to 1 with step 1 is empty since 5 > 1, while the same bounds with step -1 are
        // not.
        return this.step > 0 ? this.first > this.last : this.first < this.last;
    }
}

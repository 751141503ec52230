/*
 * Holds an immutable Long progression given by its first value, its last reached value and its
 * step, and hands out LongProgressionIterator instances that walk it. The constructor rejects a
 * step that would never advance or could not be negated.
 */
package ranges;

import kotlin.collections.LongIterator;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A progression of values of type `Long`.
 */
public abstract class LongProgression implements Iterable<Long>, kotlin.jvm.internal.markers.KMappedMarker {
    public static final Companion Companion = new Companion(null);
    public final long first;
    public final long last;
    public final long step;

    public LongProgression(long start, long endInclusive, long step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        // Long.MIN_VALUE has no positive counterpart in a long, so negating it would overflow.
        if (step == Long.MIN_VALUE) {
            throw new IllegalArgumentException("Step must be greater than Long.MIN_VALUE to avoid overflow on negation.");
        }
        this.first = start;
        // Last element actually reached when stepping from start towards endInclusive
        this.last = kotlin.internal.ProgressionUtilKt.getProgressionLastElement(start, endInclusive, step);
        this.step = step;
    }

    public final long getFirst() {
        return this.first;
    }

    public final long getLast() {
        return this.last;
    }

    @Override
    public LongIterator iterator() {
        // Each call makes a fresh iterator, so the same progression can be walked any number of
        // times.
        return new LongProgressionIterator(this.first, this.last, this.step);
    }

    public static final class Companion {
        public Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}

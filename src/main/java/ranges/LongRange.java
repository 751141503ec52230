/*
 * Represents a closed range of Long values with step 1 on top of LongProgression, taking
 * emptiness, membership, equality and text from the first and last values. Every range whose first
 * value is above its last is empty, equal to every other empty range, and hashes to -1.
 */
package ranges;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A range of values of type `Long`.
 */
public final class LongRange extends LongProgression {
    public static final Companion Companion = new Companion(null);
    public static final LongRange EMPTY = new LongRange(1, 0);

    public LongRange(long start, long endInclusive) {
        super(start, endInclusive, 1);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof LongRange) {
            if (isEmpty() && ((LongRange) other).isEmpty()) {
                return true;
            }
            // Here at least one side is non-empty, so the ranges are equal only when both bounds
            // match.
            return getFirst() == ((LongRange) other).getFirst() && getLast() == ((LongRange) other).getLast();
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (isEmpty()) {
            return -1;
        }
        // Each bound is folded to 32 bits by XOR of its high and low halves, the same folding
        // Long.hashCode uses; for 3..5 this gives 31*3+5 = 98.
        return (int) (31 * (getFirst() ^ (getFirst() >>> 32)) + (getLast() ^ (getLast() >>> 32)));
    }

    /**
     * Checks if the range is empty.
     */
    public boolean isEmpty() {
        return getFirst() > getLast();
    }

    /**
     * Checks if the specified [value] belongs to this range.
     */
    public boolean contains(long value) {
        return getFirst() <= value && value <= getLast();
    }

    @Override
    public String toString() {
        return getFirst() + ".." + getLast();
    }

    public static final class Companion {
        public Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}

/*
 * Represents a closed range of Int values with step 1 on top of IntProgression, using the
 * inherited first and last values for emptiness, membership, equality and text. Every range whose
 * first value exceeds its last counts as empty, and all empty ranges compare equal and share one
 * hash code.
 */
package ranges;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A range of values of type `Int`.
 */
public final class IntRange extends IntProgression {
    public static final Companion Companion = new Companion(null);
    /**
     * Shared empty instance: its first value 1 lies above its last value 0.
     */
    public static final IntRange EMPTY = new IntRange(1, 0);

    public IntRange(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }

    public static final IntRange getEmptyRange() {
        return EMPTY;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof IntRange) {
            // Empty ranges are equal whatever their bounds, so 5..2 equals 1..0.
            if (isEmpty() && ((IntRange) other).isEmpty()) {
                return true;
            }
            return getFirst() == ((IntRange) other).getFirst() && getLast() == ((IntRange) other).getLast();
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (isEmpty()) {
            // A single fixed value for every empty range keeps hashCode consistent with equals,
            // which treats all empty ranges as equal.
            return -1;
        }
        // For 3..5 this gives 31*3+5 = 98.
        return (31 * getFirst()) + getLast();
    }

    /**
     * Checks if the range is empty.
     */
    @Override
    public boolean isEmpty() {
        return getFirst() > getLast();
    }

    /**
     * Checks if the specified [value] belongs to this range.
     */
    public boolean contains(int value) {
        return getFirst() <= value && value <= getLast();
    }

    public Integer getEndInclusive() {
        return getLast();
    }

    public Integer getStart() {
        return getFirst();
    }

    @Override
    public String toString() {
        return getFirst() + ".." + getLast();
    }

    public static final class Companion {
        public Companion() {
        }

        public final IntRange getEmpty() {
            return IntRange.getEmptyRange();
        }

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}

package ranges;

import kotlin.collections.LongIterator;

import java.util.NoSuchElementException;

/**
 * An [Iterator] that iterates through a [LongProgression].
 */
public final class LongProgressionIterator extends LongIterator {
    /**
     * False once finalElement has been returned, or from the start when the progression is empty.
     */
    public boolean hasRemaining;
    public long next;
    public final long step;
    public final long finalElement;

    public LongProgressionIterator(long start, long last, long step) {
        this.step = step;
        this.finalElement = last;
        // The bounds comparison flips with the sign of step.
        this.hasRemaining = step > 0 ? start <= last : start >= last;
        // When empty, next starts at finalElement, so nextLong() throws on the first call.
        this.next = this.hasRemaining ? start : this.finalElement;
    }

    @Override
    public boolean hasNext() {
        return this.hasRemaining;
    }

    /** Returns the next element of the progression. */
    @Override
    public long nextLong() {
        long value = this.next;
        // Checking for finalElement before adding step keeps next from overflowing past the long
        // range.
        if (value == this.finalElement) {
            if (!this.hasRemaining) {
                throw new NoSuchElementException();
            }
            this.hasRemaining = false;
        } else {
            this.next += this.step;
        }
        return value;
    }
}

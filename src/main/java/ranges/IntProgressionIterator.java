package ranges;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

/** An [Iterator] that iterates through an [IntProgression]. */
public final class IntProgressionIterator extends IntIterator {
    /**
     * step is never zero here, and its sign decides which way the bounds are compared.
     */
    public final int step;
    public final int finalElement;
    public boolean hasRemaining;
    public int next;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.finalElement = last;
        // With a positive step the progression is empty when first > last. With a negative step it
        // is empty when first < last.
        this.hasRemaining = this.step > 0 ? first <= last : first >= last;
        // When empty, next starts at finalElement, so the first nextInt() call reaches the throw.
        this.next = this.hasRemaining ? first : this.finalElement;
    }

    @Override
    public boolean hasNext() {
        return this.hasRemaining;
    }

    /** Returns the next element of the progression. */
    @Override
    public int nextInt() {
        int value = this.next;
        // Stopping on equality with finalElement means step is never added after the last element,
        // so next never runs past the int range.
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

/*
 * One AtomicLong starts at zero; next increments and returns it atomically, so the first call
 * yields 1.
 */
package app.valteno;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The playback service's request sequencer: each start or cancel takes the next number, and a result
 * is applied only while its number is still the latest.
 */
public final class ContentSizeLevel {
    private final AtomicLong current = new AtomicLong();

    public long next() {
        return current.incrementAndGet();
    }

    /**
     * Example: a start takes 1, then a cancel takes 2, so the start's result compares 1 with 2 and
     * is dropped.
     */
    public boolean isCurrent(long sequence) {
        return current.get() == sequence;
    }
}

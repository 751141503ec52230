/*
 * Wraps a string comparator and, when it reports a tie, falls back to natural string order, so
 * sorting site ids gives one deterministic order.
 */
package app.trace;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class FallbackSiteComparator implements Comparator<String> {

    public final Comparator<String> primary;

    public FallbackSiteComparator(Comparator<String> comparator) {
        this.primary = comparator;
    }

    @Override
    public int compare(String first, String second) {
        int result = this.primary.compare(first, second);
        return result != 0 ? result : ComparisonsKt.compareValues(first, second);
    }
}

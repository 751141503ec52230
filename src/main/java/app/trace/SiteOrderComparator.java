/*
 * Ranks site id strings into fixed buckets so stored measurement values can be listed in a set
 * order.
 */
package app.trace;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

// Orders forehead, chest, cheek, then any other site, with "unspecified" last.
public final class SiteOrderComparator implements Comparator<String> {
    @Override
    public int compare(String a, String b) {
        // Every id not listed shares rank 3, so this comparator alone treats two custom ids as
        // equal; wrapping it in FallbackSiteComparator breaks that tie by string order. Example:
        // "cheek" gets rank 2 and "custom_a" rank 3, so cheek comes first.
        int rankA;
        switch (a) {
            case "unspecified":
                rankA = 4;
                break;
            case "cheek":
                rankA = 2;
                break;
            case "chest":
                rankA = 1;
                break;
            case "forehead":
                rankA = 0;
                break;
            default:
                rankA = 3;
                break;
        }
        int rankB;
        switch (b) {
            case "unspecified":
                rankB = 4;
                break;
            case "cheek":
                rankB = 2;
                break;
            case "chest":
                rankB = 1;
                break;
            case "forehead":
                rankB = 0;
                break;
            default:
                rankB = 3;
                break;
        }
        return ComparisonsKt.compareValues(Integer.valueOf(rankA), Integer.valueOf(rankB));
    }
}

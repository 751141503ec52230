/*
 * Compares site JSON objects by integer sortOrder, with a missing or unparsable sortOrder counting
 * as 0.
 */
package app.trace;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

import org.json.JSONObject;

public final class SortOrderComparator implements Comparator<JSONObject> {
    @Override
    public int compare(JSONObject a, JSONObject b) {
        return ComparisonsKt.compareValues(Integer.valueOf(a.optInt("sortOrder")), Integer.valueOf(b.optInt("sortOrder")));
    }
}

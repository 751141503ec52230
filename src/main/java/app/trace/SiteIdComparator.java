/*
 * Orders site JSON objects by a supplied primary comparator and breaks ties by comparing their
 * "id" strings, so sites with equal sortOrder still get one deterministic order.
 */
package app.trace;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

import org.json.JSONObject;

public final class SiteIdComparator implements Comparator<JSONObject> {

    public final Comparator<JSONObject> primary;

    public SiteIdComparator(Comparator<JSONObject> comparator) {
        this.primary = comparator;
    }

    @Override
    public int compare(JSONObject first, JSONObject second) {
        int result = this.primary.compare(first, second);
        if (result != 0) {
            return result;
        }
        return ComparisonsKt.compareValues(first.optString("id"), second.optString("id"));
    }
}

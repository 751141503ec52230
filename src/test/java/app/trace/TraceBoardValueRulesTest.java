/*
 * Covers TraceColorResolver's age bands and TraceDataNormalizer's cleanup of trace data. The
 * colour helper fixes "now" and passes the record time as now minus an age, so each case states
 * only how long ago the record was. The sanitize test checks which keys are removed at the top
 * level and inside traceData, and that the caller's input is left as it was.
 */
package app.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TraceBoardValueRulesTest {
    private static final long HOUR = 3_600_000L;
    private static final long DAY = 24 * HOUR;
    /**
     * DEF and FALLBACK are distinct markers, so an assertion shows which of the two the resolver
     * returned.
     */
    private static final int DEF = 1, FALLBACK = 2;

    /**
     * With "now" fixed, a negative age puts the record in the future.
     */
    private static int color(String type, long ago) {
        long now = 1_000_000_000_000L;
        return TraceColorResolver.INSTANCE.resolveColor(type, now - ago, now, DEF, FALLBACK);
    }

    @Test
    public void intervalColourEscalatesPerTypeBand() {
        // Feeding: 2.5 h orange (lower edge included), 3.5 h dark orange, 4.5 h red.
        assertEquals(DEF, color("trace_type_bottle_feeding", 2 * HOUR));
        // Exactly 2.5 h already counts as orange, and breast and bottle feeding share the same
        // bands.
        assertEquals(TraceColorResolver.colorOrange, color("trace_type_breast_feeding", (long) (2.5 * HOUR)));
        // 4 h lies in the 3.5–4.5 h band.
        assertEquals(TraceColorResolver.colorDarkOrange, color("trace_type_bottle_feeding", 4 * HOUR));
        // 5 h is past the 4.5 h edge.
        assertEquals(TraceColorResolver.colorRed, color("trace_type_bottle_feeding", 5 * HOUR));
        // Diaper bands are 2/3/4 h, temperature 6/12/24 days, notes 1/3/7 days.
        assertEquals(TraceColorResolver.colorOrange, color("trace_type_diaper", 2 * HOUR));
        assertEquals(TraceColorResolver.colorDarkOrange, color("trace_type_temperature", 12 * DAY));
        assertEquals(TraceColorResolver.colorRed, color("trace_type_note", 7 * DAY));
        // Sleep and unknown types never escalate; a future record gives the fallback; no record the default.
        assertEquals(DEF, color("trace_type_sleep", 30 * DAY));
        assertEquals(DEF, color("trace_type_custom_x", 30 * DAY));
        // A record time after "now" gives the fallback rather than a band colour.
        assertEquals(FALLBACK, color("trace_type_diaper", -HOUR));
        // A null last-record time gives the default colour.
        assertEquals(DEF, TraceColorResolver.INSTANCE.resolveColor("trace_type_diaper", null, 5L, DEF, FALLBACK));
    }

    @Test
    public void sanitizeStripsAllocationKeysAndStoresTraceDataAsString() throws Exception {
        JSONObject in = new JSONObject()
                .put("amount", 90)
                .put("endTime", "x")
                .put("consumedBreastMilkAllocations", "[]")
                .put("traceData", new JSONObject().put("automaticallyDiscardedBreastMilkBagIDs", "[1]").put("keep", 1));
        // Top-level endTime and allocation keys are removed, and traceData comes back as a JSON
        // string carrying the retain flag taken from the boolean argument.
        JSONObject out = TraceDataNormalizer.INSTANCE.sanitizeTraceData(in, true);
        assertFalse(out.has("endTime") || out.has("consumedBreastMilkAllocations"));
        assertEquals(90, out.getInt("amount"));
        JSONObject traceData = new JSONObject(out.getString("traceData"));
        assertFalse(traceData.has("automaticallyDiscardedBreastMilkBagIDs"));
        assertEquals(1, traceData.getInt("keep"));
        assertEquals(true, traceData.getBoolean("retainRemainingBreastMilk"));
        // The input is left as passed in; a string traceData is parsed the same way.
        assertEquals("x", in.getString("endTime"));
        // A string traceData is parsed, its endTime is stripped, and it is written back holding
        // only the flag, here false.
        JSONObject fromString = TraceDataNormalizer.INSTANCE.sanitizeTraceData(new JSONObject().put("traceData", "{\"endTime\":1}"), false);
        assertEquals("{\"retainRemainingBreastMilk\":false}", fromString.getString("traceData"));
    }
}

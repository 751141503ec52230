/*
 * Drives TraceBoardHelper's draft pipeline: draftFromRecord turns a stored record's JSON into a
 * DraftState, applyAction returns a new edited draft for a named action, and normalize checks a
 * draft against a custom label's options. Custom-label types take a TraceBoardCustomLabelMeta
 * holding the label key and its allowed values. A null meta is passed for every other type.
 */
package app.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TraceBoardHelperRulesTest {
    private final TraceBoardHelper helper = TraceBoardHelper.INSTANCE;

    @Test
    public void draftActionsStepClampAndCycle() throws Exception {
        DraftState bottle = helper.draftFromRecord("trace_type_bottle_feeding", new JSONObject().put("amount", 3).put("bottleTypeString", "water"), null);
        // The stored "water" type string is mapped to its display label when the draft is built.
        assertEquals("白开水", bottle.getBottleType());
        // An amount of 3 decremented once is clamped at 0 rather than going negative.
        assertEquals(0, helper.applyAction(bottle, "trace_type_bottle_feeding", "bottle_dec_amount", null).getAmount());
        assertEquals("母乳", helper.applyAction(bottle, "trace_type_bottle_feeding", "bottle_cycle_type", null).getBottleType());
        // Changing the total splits it by the left/right ratio; a side change resets the total to the sum.
        DraftState suck = helper.draftFromRecord("trace_type_suck", new JSONObject().put("leftAmount", 10).put("rightAmount", 5), null);
        DraftState more = helper.applyAction(suck, "trace_type_suck", "suck_total_inc", null);
        // Total 15 → 20 keeps the 2:1 ratio: 13.33 and 6.67 are rounded to 13 and 7.
        assertEquals(Arrays.asList(13, 7, 20), Arrays.asList(more.getLeftAmount(), more.getRightAmount(), more.getTotalAmount()));
        // Right 7 → 12 sets the total to the sum, 13 + 12 = 25.
        assertEquals(25, helper.applyAction(more, "trace_type_suck", "suck_right_inc", null).getTotalAmount());
        // The diaper amount cycles through "none" after the largest.
        DraftState diaper = helper.draftFromRecord("trace_type_diaper", new JSONObject().put("diaperAmountString", "diaper_amount_large"), null);
        // "Large" is the last amount, so cycling from it gives null, meaning no amount.
        assertNull(helper.applyAction(diaper, "trace_type_diaper", "diaper_cycle_amount", null).getDiaperAmount());
        assertEquals("diaper_type_poop", helper.applyAction(diaper, "trace_type_diaper", "diaper_cycle_type", null).getDiaperType());
        // A custom label keeps only known options and cycles through them.
        TraceBoardCustomLabelMeta meta = new TraceBoardCustomLabelMeta("a1", Arrays.asList("x", "y"));
        // The stored value "gone" is not among the options, so the draft falls back to the first
        // option, "x".
        DraftState custom = helper.draftFromRecord("trace_type_custom_c1", new JSONObject().put("values", new JSONObject().put("a1", "gone")), meta);
        assertEquals("x", custom.getCustomLabelValue());
        assertEquals("y", helper.applyAction(custom, "trace_type_custom_c1", "custom_cycle_label", meta).getCustomLabelValue());
        // Normalizing with a null meta leaves the already valid "x" as it is.
        assertEquals("x", helper.normalize(custom, "trace_type_custom_c1", null).getCustomLabelValue());
        // A null record still gives a usable temperature draft, and one increment from it gives
        // 36.6.
        assertEquals(36.6, helper.applyAction(helper.draftFromRecord("trace_type_temperature", null, null), "trace_type_temperature", "temperature_inc_value", null).getTemperatureValue(), 1e-9);
    }
}

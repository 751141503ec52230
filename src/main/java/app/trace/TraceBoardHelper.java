/*
 * Keeps per-baby, per-record-type editing drafts for a trace board. It builds a DraftState from a
 * stored JSON record, applies button actions that step amounts or cycle through fixed option
 * lists, and normalizes drafts so each field lands in a legal range or option set. Drafts are
 * persisted as JSON strings in the "feeding_widget_prefs" shared preferences. applyAction and
 * normalize dispatch on the same trace type strings, route any "trace_type_custom_" prefix to the
 * custom-label logic, and return other unknown types unchanged. saveDraft, loadDraft and
 * clearDraft all derive their key through draftKey, so a blank baby id makes saving and clearing
 * do nothing and loading return null.
 */
package app.trace;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import kotlin.TuplesKt;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;

public final class TraceBoardHelper {
    /**
     * Cycle order for bottle_cycle_type. normalizeBottleType only returns members of this list, so
     * the index lookup in bottleAction finds the current type.
     */
    public static final List bottleTypes;
    public static final TraceBoardHelper INSTANCE = new TraceBoardHelper();
    /**
     * Cycle order for diaper_cycle_type; normalizeDiaperType maps every input to one of these
     * three.
     */
    public static final List diaperTypes = CollectionsKt.listOf("diaper_type_pee", "diaper_type_poop", "diaper_type_mixed");
    /**
     * Accepted diaper amounts. Any other stored amount is treated as no amount (null) by
     * normalize, diaperAction and draftFromRecord.
     */
    public static final List diaperAmounts = CollectionsKt.listOf("diaper_amount_small", "diaper_amount_medium", "diaper_amount_large");
    /**
     * Cycle order for jaundice_cycle_location. The empty string stands for no location and is the
     * first entry, so cycling from it moves to the second entry.
     */
    public static final List jaundiceLocations = CollectionsKt.listOf("", "前额", "脸颊", "前胸", "腹部");

    static {
        bottleTypes = CollectionsKt.listOf("母乳", "奶粉", "鲜奶", "白开水");
    }

    /**
     * Applies default arguments: mask bit 4 replaces the meta with null before delegating to
     * draftFromRecord. The marker argument is not read.
     */
    public static DraftState draftFromRecordDefault(TraceBoardHelper traceBoardHelper, String traceType, JSONObject json, TraceBoardCustomLabelMeta customLabelMeta, int mask, Object marker) {
        if ((mask & 4) != 0) {
            customLabelMeta = null;
        }
        return traceBoardHelper.draftFromRecord(traceType, json, customLabelMeta);
    }

    /**
     * Routes the action to the handler for the trace type. Unknown types, and unknown actions
     * inside each handler, return the same state object unchanged. Only custom types use
     * customLabelMeta.
     */
    public final DraftState applyAction(DraftState state, String traceType, String action, TraceBoardCustomLabelMeta customLabelMeta) {
        Intrinsics.checkNotNullParameter(state, "state");
        Intrinsics.checkNotNullParameter(traceType, "traceType");
        Intrinsics.checkNotNullParameter(action, "action");
        if (Intrinsics.areEqual(traceType, "trace_type_bottle_feeding")) {
            return bottleAction(state, action);
        }
        if (Intrinsics.areEqual(traceType, "trace_type_diaper")) {
            return diaperAction(state, action);
        }
        if (Intrinsics.areEqual(traceType, "trace_type_suck")) {
            return suckAction(state, action);
        }
        if (Intrinsics.areEqual(traceType, "trace_type_temperature")) {
            return temperatureAction(state, action);
        }
        if (Intrinsics.areEqual(traceType, "trace_type_jaundice")) {
            return jaundiceAction(state, action);
        }
        if (!StringsKt.startsWith(traceType, "trace_type_custom_", false)) {
            return state;
        }
        return customAction(state, action, customLabelMeta);
    }

    public final void clearDraft(Context context, String traceType, String babyId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(traceType, "traceType");
        Intrinsics.checkNotNullParameter(babyId, "babyId");
        // A null key (blank baby id or blank trace type) means there is no storage slot to remove.
        String draftKey = draftKey(traceType, babyId);
        if (draftKey == null) {
            return;
        }
        // Must use the same preferences file and mode as saveDraft and loadDraft, or the removal
        // would miss the stored draft. apply() writes asynchronously.
        context.getSharedPreferences("feeding_widget_prefs", 0).edit().remove(draftKey).apply();
    }

    // Splits the total between left and right in proportion to the current left/right amounts.
    public final Pair splitByRatio(int totalAmount, int leftRatio, int rightRatio) {
        // Negative inputs are clamped to zero first. For example, total 25 with left 10 and right
        // 30 gives weightSum 40 and a left share of 25*0.25 = 6.25, truncated to 6, with 19 on the
        // right. With both weights 0, a total of 7 splits 3 and 4, the odd unit going right.
        int total = RangesKt.coerceAtLeast(totalAmount, 0);
        int left = RangesKt.coerceAtLeast(leftRatio, 0);
        int weightSum = left + RangesKt.coerceAtLeast(rightRatio, 0);
        if (total == 0) {
            return TuplesKt.to(0, 0);
        }
        if (weightSum <= 0) {
            int half = total / 2;
            return TuplesKt.to(Integer.valueOf(half), Integer.valueOf(total - half));
        }
        // Truncating the left share and taking the right as the remainder keeps left+right exactly
        // equal to total. coerceIn keeps the left share inside 0..total.
        int leftShare = RangesKt.coerceIn((int) (total * ((double) left / weightSum)), 0, total);
        return TuplesKt.to(Integer.valueOf(leftShare), Integer.valueOf(total - leftShare));
    }

    /**
     * Unlike applyAction, this only repairs fields. Amounts are clamped at zero, decimals are
     * rounded to one place, and strings are mapped onto known options.
     */
    public final DraftState normalize(DraftState state, String traceType, TraceBoardCustomLabelMeta customLabelMeta) {
        Intrinsics.checkNotNullParameter(state, "state");
        Intrinsics.checkNotNullParameter(traceType, "traceType");
        if (Intrinsics.areEqual(traceType, "trace_type_bottle_feeding")) {
            return DraftState.copy$default(state, RangesKt.coerceAtLeast(state.getAmount(), 0), normalizeBottleType(state.getBottleType()), null, null, 0, 0, 0, 0.0d, false, 0, null, null, 0.0d, null, null, null, 65532, null);
        }
        if (Intrinsics.areEqual(traceType, "trace_type_diaper")) {
            String normalizeDiaperType = normalizeDiaperType(state.getDiaperType());
            String diaperAmount = state.getDiaperAmount();
            // A diaper amount outside diaperAmounts becomes null rather than a default.
            return DraftState.copy$default(state, 0, null, normalizeDiaperType, diaperAmount != null ? diaperAmounts.contains(diaperAmount) ? diaperAmount : null : null, 0, 0, 0, 0.0d, false, 0, null, null, 0.0d, null, null, null, 65523, null);
        } else if (Intrinsics.areEqual(traceType, "trace_type_suck")) {
            int left = RangesKt.coerceAtLeast(state.getLeftAmount(), 0);
            int right = RangesKt.coerceAtLeast(state.getRightAmount(), 0);
            // The total may exceed left+right but is raised to at least their sum. For example,
            // left 10, right 20 and total 25 become total 30.
            return DraftState.copy$default(state, 0, null, null, null, left, right, Math.max(RangesKt.coerceAtLeast(state.getTotalAmount(), 0), left + right), 0.0d, false, 0, null, null, 0.0d, null, null, null, 65423, null);
        } else if (Intrinsics.areEqual(traceType, "trace_type_temperature")) {
            return DraftState.copy$default(state, 0, null, null, null, 0, 0, 0, roundToOneDecimal(RangesKt.coerceAtLeast(state.getTemperatureValue(), 0.0d)), false, 0, null, null, 0.0d, null, null, null, 65407, null);
        } else {
            if (Intrinsics.areEqual(traceType, "trace_type_jaundice")) {
                return DraftState.copy$default(state, 0, null, null, null, 0, 0, 0, 0.0d, false, 0, null, null, roundToOneDecimal(RangesKt.coerceAtLeast(state.getJaundiceMgdlValue(), 0.0d)), state.getJaundiceMeasurementLocation(), null, null, 53247, null);
            }
            if (!StringsKt.startsWith(traceType, "trace_type_custom_", false)) {
                return state;
            }
            if (customLabelMeta == null) {
                return DraftState.copy$default(state, 0, null, null, null, 0, 0, 0, 0.0d, false, 0, null, null, 0.0d, null, null, null, 65535, null);
            }
            String customLabelValue = state.getCustomLabelValue();
            // A stored label survives only if it is one of the current options. Otherwise the
            // label falls back to what CollectionsKt.firstOrNull gives for the options.
            String labelValue = customLabelValue != null ? StringsKt.trim(customLabelValue).toString() : null;
            boolean valid = true;
            // Trimming happens before the membership test, so a stored " B " matches option "B".
            // An empty options list leaves the label null.
            if (labelValue == null || labelValue.length() == 0 || !customLabelMeta.getOptions().contains(labelValue)) {
                valid = false;
            }
            if (!valid) {
                labelValue = null;
            }
            if (labelValue == null) {
                labelValue = (String) CollectionsKt.firstOrNull(customLabelMeta.getOptions());
            }
            // The attribute id is always rewritten from the current metadata, so a draft stored
            // under another attribute id is re-tagged.
            return DraftState.copy$default(state, 0, null, null, null, 0, 0, 0, 0.0d, false, 0, null, null, 0.0d, null, customLabelMeta.getAttributeId(), labelValue, 16383, null);
        }
    }

    public final void saveDraft(Context context, String traceType, String babyId, DraftState state) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(traceType, "traceType");
        Intrinsics.checkNotNullParameter(babyId, "babyId");
        Intrinsics.checkNotNullParameter(state, "state");
        String draftKey = draftKey(traceType, babyId);
        if (draftKey == null) {
            return;
        }
        // Serializes with DraftState.toJson; loadDraft reverses this with
        // DraftState.Companion.fromJson under the same key.
        context.getSharedPreferences("feeding_widget_prefs", 0).edit().putString(draftKey, state.toJson().toString()).apply();
    }

    public final DraftState bottleAction(DraftState state, String action) {
        // Steps the amount by 5 in either direction, floored at 0 and capped at Integer.MAX_VALUE
        // through addClamped, or advances the bottle type. Each branch checks the hash and then
        // equals, so an action whose hash matches but whose text differs still returns the state
        // unchanged.
        int amount = RangesKt.coerceAtLeast(state.getAmount(), 0);
        int hashCode = action.hashCode();
        if (hashCode != 1680626444) {
            if (hashCode != 154321906) {
                if (hashCode == 224110414 && action.equals("bottle_dec_amount")) {
                    return DraftState.copy$default(state, RangesKt.coerceAtLeast(amount - 5, 0), null, null, null, 0, 0, 0, 0.0d, false, 0, null, null, 0.0d, null, null, null, 65534, null);
                }
                return state;
            } else if (!action.equals("bottle_inc_amount")) {
                return state;
            } else {
                return DraftState.copy$default(state, addClamped(amount, 5), null, null, null, 0, 0, 0, 0.0d, false, 0, null, null, 0.0d, null, null, null, 65534, null);
            }
        } else if (!action.equals("bottle_cycle_type")) {
            return state;
        }
        String normalizeBottleType = normalizeBottleType(state.getBottleType());
        List list = bottleTypes;
        Integer index = Integer.valueOf(list.indexOf(normalizeBottleType));
        if (!(index.intValue() >= 0)) {
            index = null;
        }
        // For example, the current "白开水" is index 3, so (3+1)%4 = 0 selects "母乳". A missing index
        // would count as 0 and select the second entry.
        return DraftState.copy$default(state, 0, (String) list.get(((index != null ? index.intValue() : 0) + 1) % list.size()), null, null, 0, 0, 0, 0.0d, false, 0, null, null, 0.0d, null, null, null, 65533, null);
    }

    public final DraftState customAction(DraftState state, String action, TraceBoardCustomLabelMeta customLabelMeta) {
        // Without metadata or options there is nothing to cycle to, so the state is returned as
        // is.
        if (!Intrinsics.areEqual(action, "custom_cycle_label") || customLabelMeta == null || customLabelMeta.getOptions().isEmpty()) {
            return state;
        }
        String customLabelValue = state.getCustomLabelValue();
        if (customLabelValue != null) {
            customLabelValue = StringsKt.trim(customLabelValue).toString();
        }
        if (customLabelValue == null) {
            customLabelValue = "";
        }
        // A label not in the options, including the empty fallback, gives indexOf -1, so -1+1 = 0
        // selects the first option. With options [A, B], a current "B" at index 1 wraps to (1+1)%2
        // = 0, which is "A".
        return DraftState.copy$default(state, 0, null, null, null, 0, 0, 0, 0.0d, false, 0, null, null, 0.0d, null, customLabelMeta.getAttributeId(), (String) customLabelMeta.getOptions().get(RangesKt.coerceAtLeast(customLabelMeta.getOptions().indexOf(customLabelValue) + 1, 0) % customLabelMeta.getOptions().size()), 16383, null);
    }

    public final DraftState diaperAction(DraftState state, String action) {
        if (Intrinsics.areEqual(action, "diaper_cycle_type")) {
            String normalizeDiaperType = normalizeDiaperType(state.getDiaperType());
            List list = diaperTypes;
            Integer index = Integer.valueOf(list.indexOf(normalizeDiaperType));
            if (!(index.intValue() >= 0)) {
                index = null;
            }
            // Same wraparound as the bottle cycle: "diaper_type_mixed" at index 2 goes to (2+1)%3
            // = 0, which is "diaper_type_pee".
            return DraftState.copy$default(state, 0, null, (String) list.get(((index != null ? index.intValue() : 0) + 1) % list.size()), null, 0, 0, 0, 0.0d, false, 0, null, null, 0.0d, null, null, null, 65531, null);
        } else if (!Intrinsics.areEqual(action, "diaper_cycle_amount")) {
            return state;
        } else {
            // The cycle includes a leading "no amount" entry.
            List amountOptions = CollectionsKt.plus(CollectionsKt.listOf((Object) null), diaperAmounts);
            String diaperAmount = state.getDiaperAmount();
            // An unrecognised amount is looked up as null (index 0), so it moves to
            // "diaper_amount_small". "diaper_amount_large" at index 3 wraps to index 0, which is
            // null.
            Integer amountIndex = Integer.valueOf(amountOptions.indexOf(diaperAmount != null ? diaperAmounts.contains(diaperAmount) ? diaperAmount : null : null));
            if (!(amountIndex.intValue() >= 0)) {
                amountIndex = null;
            }
            return DraftState.copy$default(state, 0, null, null, (String) amountOptions.get(((amountIndex != null ? amountIndex.intValue() : 0) + 1) % amountOptions.size()), 0, 0, 0, 0.0d, false, 0, null, null, 0.0d, null, null, null, 65527, null);
        }
    }

    public final DraftState jaundiceAction(DraftState state, String action) {
        // Steps the value by 0.1, floored at 0 on decrease, or cycles the measurement location.
        // The value is re-rounded to one decimal on every step so repeated steps do not build up
        // floating error.
        double value = RangesKt.coerceAtLeast(state.getJaundiceMgdlValue(), 0.0d);
        int hashCode = action.hashCode();
        if (hashCode != -1494590136) {
            if (hashCode != 447323756) {
                if (hashCode == 809834102 && action.equals("jaundice_cycle_location")) {
                    String normalizeJaundiceLocation = normalizeJaundiceLocation(state.getJaundiceMeasurementLocation());
                    List list = jaundiceLocations;
                    Integer index = Integer.valueOf(list.indexOf(normalizeJaundiceLocation));
                    if (!(index.intValue() >= 0)) {
                        index = null;
                    }
                    // For example, "" at index 0 moves to "前额", and "腹部" at index 4 wraps to
                    // (4+1)%5 = 0, the empty entry.
                    return DraftState.copy$default(state, 0, null, null, null, 0, 0, 0, 0.0d, false, 0, null, null, 0.0d, (String) list.get(((index != null ? index.intValue() : 0) + 1) % list.size()), null, null, 57343, null);
                }
                return state;
            } else if (!action.equals("jaundice_dec_value")) {
                return state;
            } else {
                return DraftState.copy$default(state, 0, null, null, null, 0, 0, 0, 0.0d, true, 0, null, null, roundToOneDecimal(RangesKt.coerceAtLeast(value - 0.1d, 0.0d)), null, null, null, 61183, null);
            }
        } else if (!action.equals("jaundice_inc_value")) {
            return state;
        } else {
            return DraftState.copy$default(state, 0, null, null, null, 0, 0, 0, 0.0d, true, 0, null, null, roundToOneDecimal(value + 0.1d), null, null, null, 61183, null);
        }
    }

    public final DraftState suckAction(DraftState state, String action) {
        // Starts from non-negative sides and a total at least their sum. Side actions step one
        // side by 5 and reset the total to the exact sum, dropping any surplus the stored total
        // had. Total actions step the total by 5 and re-split it with splitByRatio in the current
        // left:right proportion.
        int left = RangesKt.coerceAtLeast(state.getLeftAmount(), 0);
        int right = RangesKt.coerceAtLeast(state.getRightAmount(), 0);
        int total = Math.max(RangesKt.coerceAtLeast(state.getTotalAmount(), 0), left + right);
        switch (action) {
            case "suck_left_dec":
                left = RangesKt.coerceAtLeast(left - 5, 0);
                total = left + right;
                break;
            case "suck_right_inc":
                right = addClamped(right, 5);
                total = left + right;
                break;
            case "suck_right_dec":
                right = RangesKt.coerceAtLeast(right - 5, 0);
                total = left + right;
                break;
            case "suck_total_dec": {
                // For example, left 10, right 20 and total 40: the total becomes 35, the left gets
                // 35*(10/30) = 11.67, truncated to 11, and the right gets 24.
                int reducedTotal = RangesKt.coerceAtLeast(total - 5, 0);
                Pair splitByRatio = splitByRatio(reducedTotal, left, right);
                left = ((Number) splitByRatio.getFirst()).intValue();
                right = ((Number) splitByRatio.getSecond()).intValue();
                total = reducedTotal;
                break;
            }
            case "suck_total_inc": {
                total = addClamped(total, 5);
                Pair splitByRatio2 = splitByRatio(total, left, right);
                left = ((Number) splitByRatio2.getFirst()).intValue();
                right = ((Number) splitByRatio2.getSecond()).intValue();
                break;
            }
            case "suck_left_inc":
                left = addClamped(left, 5);
                total = left + right;
                break;
            default:
                break;
        }
        // The final max keeps total >= left+right on every path, including unknown actions.
        return DraftState.copy$default(state, 0, null, null, null, left, right, Math.max(total, left + right), 0.0d, false, 0, null, null, 0.0d, null, null, null, 65423, null);
    }

    public final DraftState temperatureAction(DraftState state, String action) {
        // No upper limit applies on increase, and a decrease floors at 0. Any other action only
        // reclamps and rounds the current value.
        double temperature = RangesKt.coerceAtLeast(state.getTemperatureValue(), 0.0d);
        if (Intrinsics.areEqual(action, "temperature_inc_value")) {
            temperature += 0.1d;
        } else if (Intrinsics.areEqual(action, "temperature_dec_value")) {
            temperature = RangesKt.coerceAtLeast(temperature - 0.1d, 0.0d);
        }
        return DraftState.copy$default(state, 0, null, null, null, 0, 0, 0, roundToOneDecimal(temperature), false, 0, null, null, 0.0d, null, null, null, 65407, null);
    }

    public final DraftState draftFromRecord(String traceType, JSONObject json, TraceBoardCustomLabelMeta customLabelMeta) {
        // Builds a fresh draft from a saved record, or from defaults when json is null. Blank
        // strings fall back to the default option, numbers are clamped at zero, and strings go
        // through the same normalizers used elsewhere.
        Intrinsics.checkNotNullParameter(traceType, "traceType");
        String labelValue = null;
        if (Intrinsics.areEqual(traceType, "trace_type_bottle_feeding")) {
            int amount = json != null ? RangesKt.coerceAtLeast(json.optInt("amount", 0), 0) : 0;
            String bottleType = "奶粉";
            if (json != null) {
                // A stored blank string keeps the "奶粉" default; any other value is mapped by
                // normalizeBottleType.
                String storedType = json.optString("bottleTypeString", "奶粉");
                if (storedType != null && !StringsKt.isBlank(storedType)) {
                    bottleType = storedType;
                }
            }
            return new DraftState(amount, normalizeBottleType(bottleType), null, null, 0, 0, 0, 0.0d, false, 0, null, null, 0.0d, null, null, null, 65532, null);
        } else if (Intrinsics.areEqual(traceType, "trace_type_diaper")) {
            String diaperType = "diaper_type_pee";
            if (json != null) {
                String storedType = json.optString("diaperTypeString", "diaper_type_pee");
                if (storedType != null && !StringsKt.isBlank(storedType)) {
                    diaperType = storedType;
                }
            }
            String diaperAmount = null;
            if (json != null) {
                String optString = json.optString("diaperAmountString", "");
                if (optString != null) {
                    String trimmed = StringsKt.trim(optString).toString();
                    // The amount is trimmed and kept only if it is one of diaperAmounts; otherwise
                    // the draft has no amount.
                    if (trimmed != null && trimmed.length() > 0 && diaperAmounts.contains(trimmed)) {
                        diaperAmount = trimmed;
                    }
                }
            }
            return new DraftState(0, null, normalizeDiaperType(diaperType), diaperAmount, 0, 0, 0, 0.0d, false, 0, null, null, 0.0d, null, null, null, 65523, null);
        } else if (Intrinsics.areEqual(traceType, "trace_type_suck")) {
            int left = RangesKt.coerceAtLeast(json != null ? json.optInt("leftAmount", 0) : 0, 0);
            int right = RangesKt.coerceAtLeast(json != null ? json.optInt("rightAmount", 0) : 0, 0);
            // The stored total defaults to left+right and is raised to at least that sum. For
            // example, left 10, right 15 and totalAmount 20 give 25.
            return new DraftState(0, null, null, null, left, right, Math.max(json != null ? RangesKt.coerceAtLeast(json.optInt("totalAmount", left + right), 0) : left + right, left + right), 0.0d, false, 0, null, null, 0.0d, null, null, null, 65423, null);
        } else if (Intrinsics.areEqual(traceType, "trace_type_temperature")) {
            // A missing record falls back to 36.5, and the value is then floored at 0 and rounded
            // to one decimal.
            return new DraftState(0, null, null, null, 0, 0, 0, roundToOneDecimal(RangesKt.coerceAtLeast(json != null ? json.optDouble("temperature", 36.5d) : 36.5d, 0.0d)), false, 0, null, null, 0.0d, null, null, null, 65407, null);
        } else {
            boolean valid = false;
            if (Intrinsics.areEqual(traceType, "trace_type_jaundice")) {
                // Jaundice drafts do not read json: they always start from
                // JaundiceSites.INSTANCE.createEmptyDraft() serialized with toString.
                return new DraftState(0, null, null, null, 0, 0, 0, 0.0d, false, 3, JaundiceSites.INSTANCE.createEmptyDraft().toString(), null, 0.0d, null, null, null, 63999, null);
            }
            if (!StringsKt.startsWith(traceType, "trace_type_custom_", false)) {
                // Trace types that are neither known nor custom get a draft with every field at
                // its default.
                return new DraftState(0, null, null, null, 0, 0, 0, 0.0d, false, 0, null, null, 0.0d, null, null, null, 65535, null);
            }
            // The label is read from the "values" object under the metadata's attribute id,
            // trimmed, and kept only if it is a current option; otherwise the first option is
            // used. With no metadata, both the attribute id and the label stay null.
            JSONObject values = json != null ? json.optJSONObject("values") : null;
            if (customLabelMeta == null) {
                labelValue = null;
            } else if (values == null) {
                labelValue = (String) CollectionsKt.firstOrNull(customLabelMeta.getOptions());
            } else {
                String optString2 = values.optString(customLabelMeta.getAttributeId(), "");
                Intrinsics.checkNotNullExpressionValue(optString2, "optString(...)");
                String trimmed = StringsKt.trim(optString2).toString();
                if (trimmed.length() > 0 && customLabelMeta.getOptions().contains(trimmed)) {
                    valid = true;
                }
                labelValue = valid ? trimmed : (String) CollectionsKt.firstOrNull(customLabelMeta.getOptions());
            }
            return new DraftState(0, null, null, null, 0, 0, 0, 0.0d, false, 0, null, null, 0.0d, null, customLabelMeta != null ? customLabelMeta.getAttributeId() : null, labelValue, 16383, null);
        }
    }

    public final int addClamped(int value, int increment) {
        // Widening to long before adding keeps the sum from wrapping: Integer.MAX_VALUE - 2 plus 5
        // yields Integer.MAX_VALUE instead of a negative int. Only the upper bound is clamped, and
        // callers pass positive steps.
        return (int) RangesKt.coerceAtMost((long) value + increment, (long) Integer.MAX_VALUE);
    }

    public final String draftKey(String traceType, String babyId) {
        Intrinsics.checkNotNullParameter(traceType, "traceType");
        // Both parts are trimmed. A null or blank baby id, or a blank trace type, gives null,
        // which callers treat as no storage slot. For example, baby " b1 " and type
        // "trace_type_diaper" give "trace_board_draft_b1_trace_type_diaper".
        String trimmedBabyId = babyId != null ? StringsKt.trim(babyId).toString() : null;
        if (trimmedBabyId == null || trimmedBabyId.length() <= 0) {
            trimmedBabyId = null;
        }
        if (trimmedBabyId == null) {
            return null;
        }
        String trimmedType = StringsKt.trim(traceType).toString();
        if (trimmedType.length() <= 0) {
            return null;
        }
        return "trace_board_draft_" + trimmedBabyId + "_" + trimmedType;
    }

    public final DraftState loadDraft(Context context, String traceType, String babyId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(traceType, "traceType");
        Intrinsics.checkNotNullParameter(babyId, "babyId");
        String draftKey = draftKey(traceType, babyId);
        if (draftKey == null) {
            return null;
        }
        String string = context.getSharedPreferences("feeding_widget_prefs", 0).getString(draftKey, null);
        if (string == null) {
            return null;
        }
        try {
            // A corrupt stored string, or any exception from fromJson, is treated the same as no
            // draft and yields null.
            return DraftState.Companion.fromJson(new JSONObject(string));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Accepts both display values and older or English spellings. Null and unrecognised values
     * become "奶粉", matching the draftFromRecord default.
     */
    public final String normalizeBottleType(String bottleType) {
        if (bottleType == null) {
            return "奶粉";
        }
        if (Intrinsics.areEqual(bottleType, "母乳") || Intrinsics.areEqual(bottleType, "breast_milk") || Intrinsics.areEqual(bottleType, "breast") || Intrinsics.areEqual(bottleType, "bottle_type_breast_milk")) {
            return "母乳";
        }
        if (Intrinsics.areEqual(bottleType, "白开水") || Intrinsics.areEqual(bottleType, "water") || Intrinsics.areEqual(bottleType, "bottle_type_water")) {
            return "白开水";
        }
        if (Intrinsics.areEqual(bottleType, "鲜奶") || Intrinsics.areEqual(bottleType, "bottle_type_fresh_milk") || Intrinsics.areEqual(bottleType, "fresh milk") || Intrinsics.areEqual(bottleType, "fresh_milk") || Intrinsics.areEqual(bottleType, "freshMilk") || Intrinsics.areEqual(bottleType, "freshmilk") || Intrinsics.areEqual(bottleType, "Fresh Milk")) {
            return "鲜奶";
        }
        return "奶粉";
    }

    /**
     * Accepts the canonical keys plus the short spellings "pee", "poop", "mixed" and "both". Null
     * and anything unrecognised default to "diaper_type_pee", matching draftFromRecord.
     */
    public final String normalizeDiaperType(String diaperType) {
        if (diaperType == null) {
            return "diaper_type_pee";
        }
        if (!Intrinsics.areEqual(diaperType, "diaper_type_pee") && !Intrinsics.areEqual(diaperType, "pee")) {
            if (!Intrinsics.areEqual(diaperType, "diaper_type_poop") && !Intrinsics.areEqual(diaperType, "poop")) {
                if (!Intrinsics.areEqual(diaperType, "diaper_type_mixed") && !Intrinsics.areEqual(diaperType, "mixed") && !Intrinsics.areEqual(diaperType, "both")) {
                    return "diaper_type_pee";
                }
                return "diaper_type_mixed";
            }
            return "diaper_type_poop";
        }
        return "diaper_type_pee";
    }

    /**
     * Maps English names and the display values onto jaundiceLocations entries. Null, "none" and
     * unrecognised text all become the empty no-location entry.
     */
    public final String normalizeJaundiceLocation(String location) {
        if (location == null) {
            return "";
        }
        if (!Intrinsics.areEqual(location, "") && !Intrinsics.areEqual(location, "none")) {
            if (!Intrinsics.areEqual(location, "forehead") && !Intrinsics.areEqual(location, "前额")) {
                if (!Intrinsics.areEqual(location, "face") && !Intrinsics.areEqual(location, "脸颊") && !Intrinsics.areEqual(location, "cheek")) {
                    if (!Intrinsics.areEqual(location, "chest") && !Intrinsics.areEqual(location, "前胸")) {
                        if (!Intrinsics.areEqual(location, "abdomen") && !Intrinsics.areEqual(location, "腹部")) {
                            return "";
                        }
                        return "腹部";
                    }
                    return "前胸";
                }
                return "脸颊";
            }
            return "前额";
        }
        return "";
    }

    /**
     * Math.rint rounds halves to the even neighbour. For example, 0.1 + 0.2 = 0.30000000000000004;
     * times 10 is about 3.0000000000000004, rint gives 3.0, and the result is 0.3.
     */
    public final double roundToOneDecimal(double value) {
        return Math.rint(value * 10.0d) / 10.0d;
    }
}

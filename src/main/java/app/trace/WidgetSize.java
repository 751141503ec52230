/*
 * Each size carries a prefs key prefix, the premium feature that gates it, and an ordered list of
 * default trace types. The slot count is derived from that list rather than stored, so MEDIUM has
 * two slots and LARGE five, and adding a default type adds a slot.
 */
package app.trace;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import top.ralriria.apk.widget.PremiumFeature;

/**
 * The two trace-board sizes. The key prefixes each board's prefs ("<key>_widget_<id>_..."), the
 * default types fill the rows (one per slot) when nothing is saved.
 */
public enum WidgetSize {
    MEDIUM("trace_board_medium", PremiumFeature.BOARD_MEDIUM,
            "trace_type_breast_feeding", "trace_type_bottle_feeding"),
    LARGE("trace_board_large", PremiumFeature.BOARD_LARGE,
            "trace_type_breast_feeding", "trace_type_bottle_feeding", "trace_type_diaper", "trace_type_sleep",
            "trace_type_suck");

    private final String key;
    private final PremiumFeature premiumFeature;
    private final List<String> defaultTypes;

    WidgetSize(String key, PremiumFeature premiumFeature, String... defaultTypes) {
        this.key = key;
        this.premiumFeature = premiumFeature;
        // Wrapped read-only, so callers of getDefaultTypes cannot change the defaults that every
        // user of the constant shares.
        this.defaultTypes = Collections.unmodifiableList(Arrays.asList(defaultTypes));
    }

    public final String getKey() {
        return this.key;
    }

    public final PremiumFeature getPremiumFeature() {
        return this.premiumFeature;
    }

    public final List<String> getDefaultTypes() {
        return this.defaultTypes;
    }

    /**
     * The list's length, e.g. 2 for MEDIUM and 5 for LARGE.
     */
    public final int getSlotCount() {
        return this.defaultTypes.size();
    }
}

/*
 * Maps each gated feature to a string key and back, with fromKey as the reverse lookup for a key
 * that arrives as text. The keys are the same strings FlutterWidgetPreview.buildViews switches on
 * for its strip and board previews.
 */
package top.ralriria.apk.widget;

/**
 * A widget feature behind the premium gate. The key names its trial in the widget preferences and travels in
 * the "widget_premium_feature" intent extra.
 */
public enum PremiumFeature {
    STRIP("feeding_strip"),
    BOARD_MEDIUM("trace_board_medium"),
    BOARD_LARGE("trace_board_large");

    public static final Companion Companion = new Companion();

    private final String key;

    PremiumFeature(String key) {
        this.key = key;
    }

    public final String getKey() {
        return this.key;
    }

    public static final class Companion {
        private Companion() {
        }

        /** The feature with this key; null or an unknown key gives null. */
        public final PremiumFeature fromKey(String key) {
            for (PremiumFeature feature : values()) {
                // Calling equals on the feature's own key makes a null argument simply unequal, so
                // no separate null check is needed.
                if (feature.key.equals(key)) {
                    return feature;
                }
            }
            return null;
        }
    }
}

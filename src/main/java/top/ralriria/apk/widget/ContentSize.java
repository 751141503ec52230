/*
 * Four levels, each with a stored key and a text scale factor from 0.85 to 1.1. Callers multiply
 * base text sizes by the factor, and the two helpers choose the compact or expanded layout from
 * the level.
 */
package top.ralriria.apk.widget;

/**
 * How much room a widget's content takes, in the configure screens' seek-bar order. The key is what
 * the widget prefs store; an unknown or missing key reads as STANDARD.
 */
public enum ContentSize {
    ULTRA_COMPACT("ultra_compact", 0.85f),
    COMPACT("compact", 0.92f),
    STANDARD("standard", 1.0f),
    COMFORTABLE("comfortable", 1.1f);

    private final String key;
    private final float scaleFactor;

    ContentSize(String key, float scaleFactor) {
        this.key = key;
        this.scaleFactor = scaleFactor;
    }

    public final String getKey() {
        return this.key;
    }

    public final float getScaleFactor() {
        return this.scaleFactor;
    }

    /** The two smallest levels use the compact layout. */
    public final boolean usesCompactLayout() {
        return this == ULTRA_COMPACT || this == COMPACT;
    }

    /** The largest level uses the expanded layout. */
    public final boolean isExpanded() {
        return this == COMFORTABLE;
    }

    public static final class Companion {
        private Companion() {
        }

        public static ContentSize fromKey(String key) {
            for (ContentSize size : values()) {
                // size.key is never null, so a null key matches nothing and falls through to
                // STANDARD; matching is exact and case-sensitive, so Compact with a capital C also
                // reads as STANDARD.
                if (size.key.equals(key)) {
                    return size;
                }
            }
            return STANDARD;
        }
    }
}

/*
 * Four constants, each carrying a fixed lowercase key that is set once in the constructor and read
 * through getKey.
 */
package app.trace;

/**
 * The four food widget kinds. The key goes into the page preference key and the navigation URI.
 */
public enum WidgetKind {
    ALLERGY("allergy"),
    TODAY("today"),
    WEEK("week"),
    MONTH("month");

    private final String key;

    WidgetKind(String key) {
        this.key = key;
    }

    public final String getKey() {
        return this.key;
    }
}

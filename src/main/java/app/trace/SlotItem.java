/*
 * An immutable id and label pair; toString returns the label, so a display relying on toString
 * shows it while code reads getId.
 */
package app.trace;

/** One trace type offered by a board's slot spinner; the spinner shows the label. */
public final class SlotItem {
    private final String id;
    private final String label;

    public SlotItem(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public final String getId() {
        return this.id;
    }

    @Override
    public String toString() {
        return this.label;
    }
}

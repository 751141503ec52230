package app.trace;

/**
 * A baby offered in a configure screen's spinner: its id, and the label the spinner shows (toString).
 */
public final class MemberChoice {
    private final String id;
    private final String label;

    public MemberChoice(String id, String label) {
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

/*
 * Immutable value holding two boolean header preferences, with value-based equality, hashing and
 * text form. Changes never modify an instance: copy builds a new one, and copy$default lets a
 * caller override only some fields while each set mask bit keeps that field from the source.
 */
package app.trace;

public final class TraceBoardHeaderPrefs {
    public final boolean isBirthDayZero;
    public final boolean showBirthTotalDays;

    public TraceBoardHeaderPrefs(boolean isBirthDayZero, boolean showBirthTotalDays) {
        this.isBirthDayZero = isBirthDayZero;
        this.showBirthTotalDays = showBirthTotalDays;
    }

    /**
     * Mask bit 1 keeps isBirthDayZero and bit 2 keeps showBirthTotalDays from the source. For
     * example, mask 2 with isBirthDayZero=true yields (true, source's showBirthTotalDays). The
     * marker argument is not read.
     */
    public static TraceBoardHeaderPrefs copy$default(TraceBoardHeaderPrefs traceBoardHeaderPrefs, boolean isBirthDayZero, boolean showBirthTotalDays, int mask, Object marker) {
        if ((mask & 1) != 0) {
            isBirthDayZero = traceBoardHeaderPrefs.isBirthDayZero;
        }
        if ((mask & 2) != 0) {
            showBirthTotalDays = traceBoardHeaderPrefs.showBirthTotalDays;
        }
        return traceBoardHeaderPrefs.copy(isBirthDayZero, showBirthTotalDays);
    }

    public final TraceBoardHeaderPrefs copy(boolean isBirthDayZero, boolean showBirthTotalDays) {
        return new TraceBoardHeaderPrefs(isBirthDayZero, showBirthTotalDays);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TraceBoardHeaderPrefs)) {
            return false;
        }
        TraceBoardHeaderPrefs traceBoardHeaderPrefs = (TraceBoardHeaderPrefs) obj;
        if (this.isBirthDayZero == traceBoardHeaderPrefs.isBirthDayZero && this.showBirthTotalDays == traceBoardHeaderPrefs.showBirthTotalDays) {
            return true;
        }
        return false;
    }

    public final boolean getShowBirthTotalDays() {
        return this.showBirthTotalDays;
    }

    @Override
    public int hashCode() {
        // Combines both flags with the multiplier 31, so instances that equals treats as equal
        // always hash alike.
        return (Boolean.hashCode(this.isBirthDayZero) * 31) + Boolean.hashCode(this.showBirthTotalDays);
    }

    public final boolean isBirthDayZero() {
        return this.isBirthDayZero;
    }

    @Override
    public String toString() {
        return "TraceBoardHeaderPrefs(isBirthDayZero=" + this.isBirthDayZero + ", showBirthTotalDays=" + this.showBirthTotalDays + ")";
    }
}

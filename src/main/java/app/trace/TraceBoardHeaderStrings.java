/*
 * Immutable value class holding five non-null strings for a trace board header: a newborn label,
 * the year, month and day unit words, and a corrected prefix. The constructor rejects null for
 * each one. Because of that, equals and hashCode can call methods on every field without null
 * checks. Two instances are equal only when all five strings match.
 */
package app.trace;

import kotlin.jvm.internal.Intrinsics;

public final class TraceBoardHeaderStrings {
    public final String newborn;
    public final String yearUnit;
    public final String monthUnit;
    public final String dayUnit;
    public final String correctedPrefix;

    /**
     * Each argument is checked before it is assigned, so a null fails here rather than later
     * inside equals or hashCode.
     */
    public TraceBoardHeaderStrings(String newborn, String yearUnit, String monthUnit, String dayUnit, String correctedPrefix) {
        Intrinsics.checkNotNullParameter(newborn, "newborn");
        Intrinsics.checkNotNullParameter(yearUnit, "yearUnit");
        Intrinsics.checkNotNullParameter(monthUnit, "monthUnit");
        Intrinsics.checkNotNullParameter(dayUnit, "dayUnit");
        Intrinsics.checkNotNullParameter(correctedPrefix, "correctedPrefix");
        this.newborn = newborn;
        this.yearUnit = yearUnit;
        this.monthUnit = monthUnit;
        this.dayUnit = dayUnit;
        this.correctedPrefix = correctedPrefix;
    }

    public final String getNewborn() {
        return this.newborn;
    }

    public final String getYearUnit() {
        return this.yearUnit;
    }

    public final String getMonthUnit() {
        return this.monthUnit;
    }

    public final String getDayUnit() {
        return this.dayUnit;
    }

    public final String getCorrectedPrefix() {
        return this.correctedPrefix;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TraceBoardHeaderStrings)) return false;
        TraceBoardHeaderStrings that = (TraceBoardHeaderStrings) other;
        // Fields are compared in declaration order, and the first mismatch returns false.
        if (!this.newborn.equals(that.newborn)) return false;
        if (!this.yearUnit.equals(that.yearUnit)) return false;
        if (!this.monthUnit.equals(that.monthUnit)) return false;
        if (!this.dayUnit.equals(that.dayUnit)) return false;
        return this.correctedPrefix.equals(that.correctedPrefix);
    }

    @Override
    public int hashCode() {
        // A 31-multiplier fold over all five fields in declaration order, consistent with equals,
        // which compares the same fields.
        int result = this.newborn.hashCode();
        result = 31 * result + this.yearUnit.hashCode();
        result = 31 * result + this.monthUnit.hashCode();
        result = 31 * result + this.dayUnit.hashCode();
        return 31 * result + this.correctedPrefix.hashCode();
    }

    @Override
    public String toString() {
        // Names every field, so the text shows all five strings for debugging.
        return "TraceBoardHeaderStrings(newborn=" + this.newborn + ", yearUnit=" + this.yearUnit + ", monthUnit=" + this.monthUnit + ", dayUnit=" + this.dayUnit + ", correctedPrefix=" + this.correctedPrefix + ")";
    }
}

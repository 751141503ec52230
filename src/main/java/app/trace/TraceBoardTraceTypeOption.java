/*
 * Describes one selectable trace type for a board: its key, emoji, display name, optional color,
 * two resource ids, optional custom label data and a timer flag. Instances are immutable values.
 * equals and hashCode cover all eight fields, so options can be compared or used as map keys, and
 * a second constructor applies defaults through a bit mask.
 */
package app.trace;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TraceBoardTraceTypeOption {

    /**
     * Has no getter; it is read only by equals, hashCode and toString.
     */
    public final String traceType;
    public final String emoji;
    public final String name;
    public final String colorHex;
    public final int circleBackgroundResId;
    /**
     * Also has no getter and is read only by equals, hashCode and toString.
     */
    public final int actionBackgroundResId;
    public final TraceBoardCustomLabelMeta customLabelMeta;
    public final boolean isCustomTimerMode;

    /**
     * traceType, emoji and name go through Intrinsics.checkNotNullParameter before assignment, and hashCode dereferences
     * them with no null check. colorHex and customLabelMeta are treated as nullable throughout.
     */
    public TraceBoardTraceTypeOption(String traceType, String emoji, String name, String colorHex, int circleBackgroundResId, int actionBackgroundResId, TraceBoardCustomLabelMeta customLabelMeta, boolean isCustomTimerMode) {
        // These checks run before any field is set, so a null here throws before an instance
        // exists.
        Intrinsics.checkNotNullParameter(traceType, "traceType");
        Intrinsics.checkNotNullParameter(emoji, "emoji");
        Intrinsics.checkNotNullParameter(name, "name");
        this.traceType = traceType;
        this.emoji = emoji;
        this.name = name;
        this.colorHex = colorHex;
        this.circleBackgroundResId = circleBackgroundResId;
        this.actionBackgroundResId = actionBackgroundResId;
        this.customLabelMeta = customLabelMeta;
        this.isCustomTimerMode = isCustomTimerMode;
    }

    // Fills in customLabelMeta and isCustomTimerMode with their defaults when their bits are set in the mask.
    public TraceBoardTraceTypeOption(String traceType, String emoji, String name, String colorHex, int circleBackgroundResId, int actionBackgroundResId, TraceBoardCustomLabelMeta customLabelMeta, boolean isCustomTimerMode, int mask, DefaultConstructorMarker marker) {
        // Bit 64 matches the seventh parameter and bit 128 the eighth, counting traceType as bit
        // value 1. For example, mask 192 gives a null customLabelMeta and a false timer flag
        // whatever was passed, while mask 64 keeps the passed isCustomTimerMode. Other bits are
        // ignored, since the first six parameters take no default here.
        this(traceType, emoji, name, colorHex, circleBackgroundResId, actionBackgroundResId, (mask & 64) != 0 ? null : customLabelMeta, (mask & 128) != 0 ? false : isCustomTimerMode);
    }

    public final String getEmoji() {
        return this.emoji;
    }

    public final String getName() {
        return this.name;
    }

    public final String getColorHex() {
        return this.colorHex;
    }

    public final int getCircleBackgroundResId() {
        return this.circleBackgroundResId;
    }

    /**
     * May return null, since customLabelMeta is never checked.
     */
    public final TraceBoardCustomLabelMeta getLabelMeta() {
        return this.customLabelMeta;
    }

    public final boolean isTimer() {
        return this.isCustomTimerMode;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TraceBoardTraceTypeOption)) {
            return false;
        }
        // Fields are compared in declaration order, and the first mismatch returns false; areEqual
        // treats two nulls in colorHex or customLabelMeta as equal.
        TraceBoardTraceTypeOption option = (TraceBoardTraceTypeOption) other;
        if (!Intrinsics.areEqual(this.traceType, option.traceType)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.emoji, option.emoji)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, option.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.colorHex, option.colorHex)) {
            return false;
        }
        if (this.circleBackgroundResId != option.circleBackgroundResId) {
            return false;
        }
        if (this.actionBackgroundResId != option.actionBackgroundResId) {
            return false;
        }
        if (!Intrinsics.areEqual(this.customLabelMeta, option.customLabelMeta)) {
            return false;
        }
        return this.isCustomTimerMode == option.isCustomTimerMode;
    }

    @Override
    public int hashCode() {
        // Uses the same field order as equals with hash * 31 + field, and nulls add 0.
        // Boolean.hashCode adds 1231 for true and 1237 for false, so two options that differ only
        // in the timer flag still hash apart.
        int hash = ((((this.traceType.hashCode() * 31) + this.emoji.hashCode()) * 31) + this.name.hashCode()) * 31;
        String colorHex = this.colorHex;
        int hash2 = (((((hash + (colorHex == null ? 0 : colorHex.hashCode())) * 31) + Integer.hashCode(this.circleBackgroundResId)) * 31) + Integer.hashCode(this.actionBackgroundResId)) * 31;
        TraceBoardCustomLabelMeta customLabelMeta = this.customLabelMeta;
        return ((hash2 + (customLabelMeta != null ? customLabelMeta.hashCode() : 0)) * 31) + Boolean.hashCode(this.isCustomTimerMode);
    }

    @Override
    public String toString() {
        String traceType = this.traceType;
        String emoji = this.emoji;
        String name = this.name;
        String colorHex = this.colorHex;
        int circleBackgroundResId = this.circleBackgroundResId;
        int actionBackgroundResId = this.actionBackgroundResId;
        TraceBoardCustomLabelMeta customLabelMeta = this.customLabelMeta;
        return "TraceBoardTraceTypeOption(traceType=" + traceType + ", emoji=" + emoji + ", name=" + name + ", colorHex=" + colorHex + ", circleBackgroundResId=" + circleBackgroundResId + ", actionBackgroundResId=" + actionBackgroundResId + ", customLabelMeta=" + customLabelMeta + ", isCustomTimerMode=" + this.isCustomTimerMode + ")";
    }
}

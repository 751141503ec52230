/*
 * Immutable pairing of a slot index with a non-null trace type string. Two bindings are equal only
 * when both the index and the type match.
 */
package app.trace;

import kotlin.jvm.internal.Intrinsics;

public final class TraceBoardSlotBinding {
    public final int slotIndex;
    public final String traceType;

    /**
     * slotIndex is not range-checked, so negative values are kept as given.
     */
    public TraceBoardSlotBinding(int slotIndex, String traceType) {
        Intrinsics.checkNotNullParameter(traceType, "traceType");
        this.slotIndex = slotIndex;
        this.traceType = traceType;
    }

    /**
     * Exposes slotIndex under the name getIndex.
     */
    public final int getIndex() {
        return this.slotIndex;
    }

    public final String getTraceType() {
        return this.traceType;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TraceBoardSlotBinding)) return false;
        TraceBoardSlotBinding that = (TraceBoardSlotBinding) other;
        if (this.slotIndex != that.slotIndex) return false;
        return this.traceType.equals(that.traceType);
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(this.slotIndex);
        return 31 * result + this.traceType.hashCode();
    }

    @Override
    public String toString() {
        return "TraceBoardSlotBinding(slotIndex=" + this.slotIndex + ", traceType=" + this.traceType + ")";
    }
}

/*
 * Immutable outcome of a save: a success flag, an optional record id and an optional record JSON
 * object. The mask constructor lets callers leave out the id or the data, which then become null.
 * equals and hashCode accept those nulls.
 */
package app.trace;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class TraceBoardSaveResult {
    public final boolean success;
    public final String recordId;
    public final JSONObject recordData;

    // Kotlin default-argument constructor: bits in mask select defaulted parameters
    public TraceBoardSaveResult(boolean success, String recordId, JSONObject recordData, int mask, DefaultConstructorMarker marker) {
        // Bit 2 nulls recordId and bit 4 nulls recordData. For example, mask 6 gives (success,
        // null, null) whatever is passed. Success always comes from the argument.
        this(success, (mask & 2) != 0 ? null : recordId, (mask & 4) != 0 ? null : recordData);
    }

    public TraceBoardSaveResult(boolean success, String recordId, JSONObject recordData) {
        this.success = success;
        this.recordId = recordId;
        this.recordData = recordData;
    }

    public final boolean isSuccess() {
        return this.success;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TraceBoardSaveResult)) return false;
        TraceBoardSaveResult that = (TraceBoardSaveResult) other;
        if (this.success != that.success) return false;
        if (!Intrinsics.areEqual(this.recordId, that.recordId)) return false;
        return Intrinsics.areEqual(this.recordData, that.recordData);
    }

    @Override
    public int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false before the nullable fields are
        // folded in.
        int result = Boolean.hashCode(this.success);
        result = 31 * result + (this.recordId == null ? 0 : this.recordId.hashCode());
        return 31 * result + (this.recordData == null ? 0 : this.recordData.hashCode());
    }

    @Override
    public String toString() {
        return "TraceBoardSaveResult(success=" + this.success + ", recordId=" + this.recordId + ", recordData=" + this.recordData + ")";
    }
}

/*
 * Immutable result of applying one pushed record. It holds the sync status, the record, baby and
 * trace type identifiers, the incoming server timestamp, the local server timestamp when one was
 * known, the deletion flag and any error. equals, hashCode and toString cover all eight fields.
 */
package app.database;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class NativePushApplyResult {
    public final SyncStatus status;
    public final String recordId;
    public final String babyId;
    public final String traceType;
    public final long serverTs;
    /**
     * Boxed so it can be null when no local timestamp was available; equals compares it
     * null-safely.
     */
    public final Long localServerTs;
    public final boolean isDeleted;
    /**
     * Null when no failure was recorded for this result.
     */
    public final Throwable error;

    /**
     * The bit mask selects defaults: bit 32 forces localServerTs to null, bit 64 forces isDeleted
     * to false and bit 128 forces error to null. With mask 96, for example, only the error
     * argument survives among the last three. The marker argument is ignored, and the null checks
     * happen in the constructor this one delegates to.
     */
    public NativePushApplyResult(SyncStatus status, String recordId, String babyId, String traceType, long serverTs, Long localServerTs, boolean isDeleted, Throwable error, int defaultsMask, DefaultConstructorMarker marker) {
        this(status, recordId, babyId, traceType, serverTs, (defaultsMask & 32) != 0 ? null : localServerTs, (defaultsMask & 64) != 0 ? false : isDeleted, (defaultsMask & 128) != 0 ? null : error);
    }

    /**
     * status, recordId, babyId and traceType must be non-null, and a null one throws before any
     * field is set; localServerTs and error may be null.
     */
    public NativePushApplyResult(SyncStatus status, String recordId, String babyId, String traceType, long serverTs, Long localServerTs, boolean isDeleted, Throwable error) {
        Intrinsics.checkNotNullParameter(status, "status");
        Intrinsics.checkNotNullParameter(recordId, "recordId");
        Intrinsics.checkNotNullParameter(babyId, "babyId");
        Intrinsics.checkNotNullParameter(traceType, "traceType");
        this.status = status;
        this.recordId = recordId;
        this.babyId = babyId;
        this.traceType = traceType;
        this.serverTs = serverTs;
        this.localServerTs = localServerTs;
        this.isDeleted = isDeleted;
        this.error = error;
    }

    public final SyncStatus getStatus() {
        return this.status;
    }

    public final String getBabyId() {
        return this.babyId;
    }

    public final String getTraceType() {
        return this.traceType;
    }

    public final Long getLocalServerTs() {
        return this.localServerTs;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof NativePushApplyResult)) return false;
        NativePushApplyResult nativePushApplyResult = (NativePushApplyResult) obj;
        if (this.status != nativePushApplyResult.status) return false;
        if (!Intrinsics.areEqual(this.recordId, nativePushApplyResult.recordId)) return false;
        if (!Intrinsics.areEqual(this.babyId, nativePushApplyResult.babyId)) return false;
        if (!Intrinsics.areEqual(this.traceType, nativePushApplyResult.traceType)) return false;
        if (this.serverTs != nativePushApplyResult.serverTs) return false;
        if (!Intrinsics.areEqual(this.localServerTs, nativePushApplyResult.localServerTs)) return false;
        if (this.isDeleted != nativePushApplyResult.isDeleted) return false;
        // Throwables go through their own equals, which for exceptions that do not override it
        // means two results match only when they hold the very same error instance.
        if (!Intrinsics.areEqual(this.error, nativePushApplyResult.error)) return false;
        return true;
    }

    public int hashCode() {
        // Folds the fields in declaration order with multiplier 31. Nullable localServerTs and
        // error add 0 when null, which keeps the hash consistent with equals.
        int hashCode = ((((((this.status.hashCode() * 31) + this.recordId.hashCode()) * 31) + this.babyId.hashCode()) * 31) + this.traceType.hashCode()) * 31;
        int result = Long.hashCode(this.serverTs);
        int hashCode2 = ((hashCode + result) * 31) + (this.localServerTs == null ? 0 : this.localServerTs.hashCode());
        int deletedHash = Boolean.hashCode(this.isDeleted);
        result = ((hashCode2 * 31) + deletedHash) * 31;
        Throwable currentError = this.error;
        int errorHash;
        if (currentError == null) {
            errorHash = 0;
        } else {
            errorHash = currentError.hashCode();
        }
        return result + errorHash;
    }

    public String toString() {
        SyncStatus status = this.status;
        String recordId = this.recordId;
        String babyId = this.babyId;
        String traceType = this.traceType;
        long serverTs = this.serverTs;
        Long localServerTs = this.localServerTs;
        boolean isDeleted = this.isDeleted;
        Throwable error = this.error;
        return "NativePushApplyResult(status=" + status + ", recordId=" + recordId + ", babyId=" + babyId + ", traceType=" + traceType + ", serverTs=" + serverTs + ", localServerTs=" + localServerTs + ", isDeleted=" + isDeleted + ", error=" + error + ")";
    }
}

/*
 * Immutable description of one pushed record change: event, baby and record IDs, trace type,
 * server timestamp and deletion flag. toMap exposes these six fields under snake_case keys, boxing
 * the timestamp as Long and the flag as Boolean. equals, hashCode and toString cover the same six
 * fields.
 */
package app.database;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

/** Fields of a native push change event, convertible to a map. */
public final class NativePushChangeEvent {
    public final String eventId;
    public final String babyId;
    public final String recordId;
    public final String traceType;
    public final long serverTs;
    public final boolean isDeleted;

    /**
     * All four string fields are required; a null argument throws before any field is assigned.
     */
    public NativePushChangeEvent(String eventId, String babyId, String recordId, String traceType, long serverTs, boolean isDeleted) {
        Intrinsics.checkNotNullParameter(eventId, "eventId");
        Intrinsics.checkNotNullParameter(babyId, "babyId");
        Intrinsics.checkNotNullParameter(recordId, "recordId");
        Intrinsics.checkNotNullParameter(traceType, "traceType");
        this.eventId = eventId;
        this.babyId = babyId;
        this.recordId = recordId;
        this.traceType = traceType;
        this.serverTs = serverTs;
        this.isDeleted = isDeleted;
    }

    /**
     * The keys are event_id, baby_id, record_id, trace_type, server_ts and is_deleted, and mapOf
     * keeps them in this insertion order. For serverTs 5 and isDeleted false, the last two entries
     * read server_ts=5 and is_deleted=false.
     */
    public final Map toMap() {
        return MapsKt.mapOf(
                TuplesKt.to("event_id", this.eventId),
                TuplesKt.to("baby_id", this.babyId),
                TuplesKt.to("record_id", this.recordId),
                TuplesKt.to("trace_type", this.traceType),
                TuplesKt.to("server_ts", Long.valueOf(this.serverTs)),
                TuplesKt.to("is_deleted", Boolean.valueOf(this.isDeleted)));
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof NativePushChangeEvent)) return false;
        NativePushChangeEvent nativePushChangeEvent = (NativePushChangeEvent) obj;
        if (!Intrinsics.areEqual(this.eventId, nativePushChangeEvent.eventId)) return false;
        if (!Intrinsics.areEqual(this.babyId, nativePushChangeEvent.babyId)) return false;
        if (!Intrinsics.areEqual(this.recordId, nativePushChangeEvent.recordId)) return false;
        if (!Intrinsics.areEqual(this.traceType, nativePushChangeEvent.traceType)) return false;
        // Primitive fields are compared directly; the strings use a null-safe comparison even
        // though the constructor already rejects nulls.
        if (this.serverTs != nativePushChangeEvent.serverTs) return false;
        if (this.isDeleted != nativePushChangeEvent.isDeleted) return false;
        return true;
    }

    public int hashCode() {
        // Folds the four strings, then serverTs and isDeleted, multiplying by 31 at each step, so
        // the hash covers exactly the fields equals compares.
        int hashCode = ((((((this.eventId.hashCode() * 31) + this.babyId.hashCode()) * 31) + this.recordId.hashCode()) * 31) + this.traceType.hashCode()) * 31;
        int result = Long.hashCode(this.serverTs);
        result = (hashCode + result) * 31;
        int deletedHash = Boolean.hashCode(this.isDeleted);
        return result + deletedHash;
    }

    public String toString() {
        String eventId = this.eventId;
        String babyId = this.babyId;
        String recordId = this.recordId;
        String traceType = this.traceType;
        long serverTs = this.serverTs;
        boolean isDeleted = this.isDeleted;
        return "NativePushChangeEvent(eventId=" + eventId + ", babyId=" + babyId + ", recordId=" + recordId + ", traceType=" + traceType + ", serverTs=" + serverTs + ", isDeleted=" + isDeleted + ")";
    }
}

/*
 * Immutable carrier for one pushed trace record. It holds identifiers, the trace type, the record
 * body as JSON text, created and updated times as strings, the deletion flag, the incoming server
 * timestamp, an optional earlier server timestamp, a note, the source and the user. Thirteen
 * fields have getters. createdAt is reached only through resolveCreatedAt, which falls back from
 * the stored value to a caller-supplied one and then to updatedAt. equals and hashCode cover all
 * fourteen fields.
 */
package app.database;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class NativePushTraceRecord {
    public final String eventId;
    /**
     * May be null; the constructor does not check it.
     */
    public final String messageId;
    public final String recordId;
    public final String babyId;
    public final String traceType;
    /**
     * Kept as raw JSON text; nothing in this class parses it.
     */
    public final String recordDataJson;
    /**
     * Nullable; when null, resolveCreatedAt looks at other values instead.
     */
    public final String createdAt;
    /**
     * Required and never null, because it is the last fallback in resolveCreatedAt.
     */
    public final String updatedAt;
    public final boolean isDeleted;
    public final long serverTs;
    /**
     * Nullable boxed timestamp, separate from the required primitive serverTs.
     */
    public final Long lastServerTs;
    public final String note;
    /**
     * Required, whereas note and userId may be null.
     */
    public final String fromSource;
    public final String userId;

    /**
     * Seven parameters are null-checked: eventId, recordId, babyId, traceType, recordDataJson,
     * updatedAt and fromSource. messageId, createdAt, lastServerTs, note and userId are accepted
     * as null.
     */
    public NativePushTraceRecord(String eventId, String messageId, String recordId, String babyId, String traceType, String recordDataJson, String createdAt, String updatedAt, boolean isDeleted, long serverTs, Long lastServerTs, String note, String fromSource, String userId) {
        Intrinsics.checkNotNullParameter(eventId, "eventId");
        Intrinsics.checkNotNullParameter(recordId, "recordId");
        Intrinsics.checkNotNullParameter(babyId, "babyId");
        Intrinsics.checkNotNullParameter(traceType, "traceType");
        Intrinsics.checkNotNullParameter(recordDataJson, "recordDataJson");
        Intrinsics.checkNotNullParameter(updatedAt, "updatedAt");
        Intrinsics.checkNotNullParameter(fromSource, "fromSource");
        this.eventId = eventId;
        this.messageId = messageId;
        this.recordId = recordId;
        this.babyId = babyId;
        this.traceType = traceType;
        this.recordDataJson = recordDataJson;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.isDeleted = isDeleted;
        this.serverTs = serverTs;
        this.lastServerTs = lastServerTs;
        this.note = note;
        this.fromSource = fromSource;
        this.userId = userId;
    }

    public final String getEventId() {
        return this.eventId;
    }

    public final String getRecordId() {
        return this.recordId;
    }

    public final String getBabyId() {
        return this.babyId;
    }

    public final String getTraceType() {
        return this.traceType;
    }

    public final String getRecordDataJson() {
        return this.recordDataJson;
    }

    public final String getUpdatedAt() {
        return this.updatedAt;
    }

    public final boolean isDeleted() {
        return this.isDeleted;
    }

    public final long getServerTs() {
        return this.serverTs;
    }

    public final Long getLastServerTs() {
        return this.lastServerTs;
    }

    public final String getNote() {
        return this.note;
    }

    public final String getUserId() {
        return this.userId;
    }

    public final String getMessageId() {
        return this.messageId;
    }

    public final String getFromSource() {
        return this.fromSource;
    }

    /**
     * Returns createdAt, else the given value when not blank, else updatedAt.
     */
    public final String resolveCreatedAt(String recordCreatedAt) {
        String resolved;
        // A non-null stored createdAt always wins, even when it is empty, because only the
        // argument is tested for blankness. For example, with createdAt null, argument C gives C,
        // while a null argument gives updatedAt.
        if (this.createdAt != null) {
            resolved = this.createdAt;
        } else if (recordCreatedAt != null) {
            // isBlank treats empty and whitespace-only strings alike, so with createdAt null and
            // an argument of two spaces the result is updatedAt.
            String nonBlank = StringsKt.isBlank(recordCreatedAt) ? null : recordCreatedAt;
            resolved = nonBlank != null ? nonBlank : this.updatedAt;
        } else {
            resolved = this.updatedAt;
        }

        return resolved;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof NativePushTraceRecord)) return false;
        NativePushTraceRecord nativePushTraceRecord = (NativePushTraceRecord) obj;
        if (!Intrinsics.areEqual(this.eventId, nativePushTraceRecord.eventId)) return false;
        if (!Intrinsics.areEqual(this.messageId, nativePushTraceRecord.messageId)) return false;
        if (!Intrinsics.areEqual(this.recordId, nativePushTraceRecord.recordId)) return false;
        if (!Intrinsics.areEqual(this.babyId, nativePushTraceRecord.babyId)) return false;
        if (!Intrinsics.areEqual(this.traceType, nativePushTraceRecord.traceType)) return false;
        // The JSON body is compared as exact text, so two records whose JSON differs only in
        // whitespace or key order are unequal.
        if (!Intrinsics.areEqual(this.recordDataJson, nativePushTraceRecord.recordDataJson)) return false;
        if (!Intrinsics.areEqual(this.createdAt, nativePushTraceRecord.createdAt)) return false;
        if (!Intrinsics.areEqual(this.updatedAt, nativePushTraceRecord.updatedAt)) return false;
        if (this.isDeleted != nativePushTraceRecord.isDeleted) return false;
        if (this.serverTs != nativePushTraceRecord.serverTs) return false;
        if (!Intrinsics.areEqual(this.lastServerTs, nativePushTraceRecord.lastServerTs)) return false;
        if (!Intrinsics.areEqual(this.note, nativePushTraceRecord.note)) return false;
        if (!Intrinsics.areEqual(this.fromSource, nativePushTraceRecord.fromSource)) return false;
        if (!Intrinsics.areEqual(this.userId, nativePushTraceRecord.userId)) return false;
        return true;
    }

    public int hashCode() {
        int hashCode = this.eventId.hashCode() * 31;
        int nullableHash = this.messageId == null ? 0 : this.messageId.hashCode();
        // Folds the fields in declaration order with multiplier 31; nullable messageId, createdAt,
        // lastServerTs, note and userId each add 0 when null.
        int hashCode2 = ((((((((((hashCode + nullableHash) * 31 + this.recordId.hashCode()) * 31 + this.babyId.hashCode()) * 31 + this.traceType.hashCode()) * 31 + this.recordDataJson.hashCode()) * 31) + (this.createdAt == null ? 0 : this.createdAt.hashCode())) * 31 + this.updatedAt.hashCode()) * 31 + Boolean.hashCode(this.isDeleted)) * 31 + Long.hashCode(this.serverTs)) * 31;
        nullableHash = this.lastServerTs == null ? 0 : this.lastServerTs.hashCode();
        hashCode2 = ((hashCode2 + nullableHash) * 31) + (this.note == null ? 0 : this.note.hashCode());
        int fromSourceHash = this.fromSource.hashCode();
        hashCode2 = (hashCode2 * 31) + fromSourceHash;
        nullableHash = this.userId == null ? 0 : this.userId.hashCode();
        return hashCode2 * 31 + nullableHash;
    }

    public String toString() {
        String eventId = this.eventId;
        String messageId = this.messageId;
        String recordId = this.recordId;
        String babyId = this.babyId;
        String traceType = this.traceType;
        String recordDataJson = this.recordDataJson;
        String createdAt = this.createdAt;
        String updatedAt = this.updatedAt;
        boolean isDeleted = this.isDeleted;
        long serverTs = this.serverTs;
        Long lastServerTs = this.lastServerTs;
        String note = this.note;
        String fromSource = this.fromSource;
        String userId = this.userId;
        return "NativePushTraceRecord(eventId=" + eventId + ", messageId=" + messageId + ", recordId=" + recordId + ", babyId=" + babyId + ", traceType=" + traceType + ", recordDataJson=" + recordDataJson + ", createdAt=" + createdAt + ", updatedAt=" + updatedAt + ", isDeleted=" + isDeleted + ", serverTs=" + serverTs + ", lastServerTs=" + lastServerTs + ", note=" + note + ", fromSource=" + fromSource + ", userId=" + userId + ")";
    }
}

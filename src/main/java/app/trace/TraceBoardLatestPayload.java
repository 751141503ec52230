/*
 * Immutable value class pairing a required creation time string with an optional record JSON
 * object and an optional matched trace type. Only createTime is null-checked. recordData and
 * matchedTraceType may be null, and equals, hashCode and toString all handle that.
 */
package app.trace;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class TraceBoardLatestPayload {
    public final String createTime;
    public final JSONObject recordData;
    public final String matchedTraceType;

    public TraceBoardLatestPayload(String createTime, JSONObject recordData, String matchedTraceType) {
        Intrinsics.checkNotNullParameter(createTime, "createTime");
        this.createTime = createTime;
        this.recordData = recordData;
        this.matchedTraceType = matchedTraceType;
    }

    public final String getCreateTime() {
        return this.createTime;
    }

    public final JSONObject getRecordData() {
        return this.recordData;
    }

    public final String getMatchedTraceType() {
        return this.matchedTraceType;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TraceBoardLatestPayload)) return false;
        TraceBoardLatestPayload that = (TraceBoardLatestPayload) other;
        if (!this.createTime.equals(that.createTime)) return false;
        // Intrinsics.areEqual treats two nulls as equal, so payloads that both lack record data or
        // a matched type can still match.
        if (!Intrinsics.areEqual(this.recordData, that.recordData)) return false;
        return Intrinsics.areEqual(this.matchedTraceType, that.matchedTraceType);
    }

    @Override
    public int hashCode() {
        int result = this.createTime.hashCode();
        // A null field contributes 0, matching the null-tolerant comparison in equals.
        result = 31 * result + (this.recordData == null ? 0 : this.recordData.hashCode());
        return 31 * result + (this.matchedTraceType == null ? 0 : this.matchedTraceType.hashCode());
    }

    @Override
    public String toString() {
        return "TraceBoardLatestPayload(createTime=" + this.createTime + ", recordData=" + this.recordData + ", matchedTraceType=" + this.matchedTraceType + ")";
    }
}

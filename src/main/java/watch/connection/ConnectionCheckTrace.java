package watch.connection;

import E3.TuplesKt;

import F3.MapsKt;

import S3.DefaultConstructorMarker;
import S3.Intrinsics;

import ranges.RangesKt;

import java.util.Map;

/** Tracks the id, start time and current stage of one connection check. */
public final class ConnectionCheckTrace {
    public final long checkId;
    public final long startedAtMs;
    /**
     * stage is the only mutable field. Because equals and hashCode include it, changing the stage
     * changes the hash.
     */
    public String stage;

    public ConnectionCheckTrace(long checkId, long startedAtMs, String stage) {
        Intrinsics.f(stage, "stage");
        this.checkId = checkId;
        this.startedAtMs = startedAtMs;
        this.stage = stage;
    }

    /**
     * When bit 4 of i is set, the passed stage is ignored and "created" is used instead.
     */
    public ConnectionCheckTrace(long checkId, long startedAtMs, String stage, int i, DefaultConstructorMarker marker) {
        this(checkId, startedAtMs, (i & 4) != 0 ? "created" : stage);
    }

    /**
     * When bit 1 of i is set, the passed completedAtMs is replaced with the current time. o is not
     * read.
     */
    public static Map toMap(ConnectionCheckTrace connectionCheckTrace, long completedAtMs, int i, Object o) {
        if ((i & 1) != 0) {
            completedAtMs = System.currentTimeMillis();
        }
        return connectionCheckTrace.toMap(completedAtMs);
    }

    public final String getStage() {
        return stage;
    }

    /**
     * Timestamps are reported under "native" keys along with the last stage reached.
     */
    public final Map<String, Object> toMap(long completedAtMs) {
        return MapsKt.k(TuplesKt.a("checkId", checkId),
                TuplesKt.a("nativeStartedAtMs", startedAtMs),
                TuplesKt.a("nativeCompletedAtMs", completedAtMs),
                TuplesKt.a("nativeElapsedMs", (RangesKt.e(completedAtMs - startedAtMs, 0L))),
                TuplesKt.a("lastNativeStage", stage));
    }

    public final String describe() {
        return "[checkId=" + checkId + "][stage=" + stage + "]";
    }

    public final void setStage(String str) {
        Intrinsics.f(str, "<set-?>");
        stage = str;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConnectionCheckTrace)) return false;
        ConnectionCheckTrace connectionCheckTrace = (ConnectionCheckTrace) o;
        if (checkId != connectionCheckTrace.checkId) return false;
        if (startedAtMs != connectionCheckTrace.startedAtMs) return false;
        if (!Intrinsics.b(stage, connectionCheckTrace.stage)) return false;
        return true;
    }

    @Override
    public int hashCode(){
        int result = Long.hashCode(checkId);
        result = 31 * result + Long.hashCode(startedAtMs);
        // stage can be dereferenced here because every assignment of it is checked first.
        result = 31 * result + stage.hashCode();
        return result;
    }

    @Override
    public String toString(){
        return "ConnectionCheckTrace(id=" + checkId + ", startedAtMs=" + startedAtMs + ", stage=" + stage + ")" ;
    }
}

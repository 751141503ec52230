/*
 * Records one connection check: its id, its start time in milliseconds and a mutable stage name
 * that is updated as the check proceeds. toMap turns the trace into a report with the elapsed time
 * up to a completion timestamp, and describe gives a short log tag. equals and hashCode compare
 * all three fields, including the current stage.
 */
package watch.connection;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import java.util.Map;

/** Tracks the id, start time and current stage of one connection check. */
public final class ConnectionCheckTrace {
    public final long checkId;
    public final long startedAtMs;
    /**
     * The only mutable field; changing it changes equals and hashCode, so a trace held in a
     * hash-based collection should not have its stage changed.
     */
    public String stage;

    public ConnectionCheckTrace(long checkId, long startedAtMs, String stage) {
        Intrinsics.checkNotNullParameter(stage, "stage");
        this.checkId = checkId;
        this.startedAtMs = startedAtMs;
        this.stage = stage;
    }

    public ConnectionCheckTrace(long checkId, long startedAtMs, String stage, int i, DefaultConstructorMarker marker) {
        // When bit 4 of the mask is set, the stage argument is ignored and "created" is used
        // instead.
        this(checkId, startedAtMs, (i & 4) != 0 ? "created" : stage);
    }

    public static Map toMap(ConnectionCheckTrace connectionCheckTrace, long completedAtMs, int i, Object o) {
        // When bit 1 of the mask is set, the completedAtMs argument is ignored and the current
        // wall-clock time is used.
        if ((i & 1) != 0) {
            completedAtMs = System.currentTimeMillis();
        }
        return connectionCheckTrace.toMap(completedAtMs);
    }

    public final String getStage() {
        return stage;
    }

    public final Map<String, Object> toMap(long completedAtMs) {
        // Elapsed time is clamped at zero, so a start of 1000 and a completion of 900 report 0
        // rather than -100.
        return MapsKt.mapOf(TuplesKt.to("checkId", checkId),
                TuplesKt.to("nativeStartedAtMs", startedAtMs),
                TuplesKt.to("nativeCompletedAtMs", completedAtMs),
                TuplesKt.to("nativeElapsedMs", (RangesKt.coerceAtLeast(completedAtMs - startedAtMs, 0L))),
                TuplesKt.to("lastNativeStage", stage));
    }

    public final String describe() {
        return "[checkId=" + checkId + "][stage=" + stage + "]";
    }

    public final void setStage(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        stage = str;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConnectionCheckTrace)) return false;
        ConnectionCheckTrace connectionCheckTrace = (ConnectionCheckTrace) o;
        if (checkId != connectionCheckTrace.checkId) return false;
        if (startedAtMs != connectionCheckTrace.startedAtMs) return false;
        if (!Intrinsics.areEqual(stage, connectionCheckTrace.stage)) return false;
        return true;
    }

    @Override
    public int hashCode(){
        int result = Long.hashCode(checkId);
        result = 31 * result + Long.hashCode(startedAtMs);
        result = 31 * result + stage.hashCode();
        return result;
    }

    @Override
    public String toString(){
        return "ConnectionCheckTrace(id=" + checkId + ", startedAtMs=" + startedAtMs + ", stage=" + stage + ")" ;
    }
}

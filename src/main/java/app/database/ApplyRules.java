package app.database;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

/**
 * Centralizes stale record and legacy delete decisions
 */
public final class ApplyRules {
    public static final ApplyRules INSTANCE = new ApplyRules();

    /**
     * Resolves whether the incoming operation is to be applied, a duplicate, or stale
     */
    public final SyncDecision resolveApplyAction(boolean exists, long serverTs, long localServerTs, boolean localDeleted) {
        if (!exists) {
            return SyncDecision.APPLY;
        }
        return localDeleted
        ? SyncDecision.STALE
        : serverTs == localServerTs ? SyncDecision.DUPLICATE
                : serverTs < localServerTs ? SyncDecision.STALE
                        : SyncDecision.APPLY;
    }

    /**
     * Rejects unversioned legacy records of the listed trace types that the stale delete policy blocks
     */
    public final boolean shouldSuppressTraceType(String traceType, long serverTs, long localServerTs, boolean incomingDeleted, boolean localDeleted) {
        // All three conditions must hold, so a record with a positive serverTs is never suppressed
        // here.
        return serverTs <= 0
        && CollectionsKt.contains(
                SetsKt.setOf(new String[]{
                        "trace_type_suck",
                        "suck",
                        "trace_type_bottle_feeding",
                        "trace_type_tooth",
                        "tooth"}),
                traceType)
        && StaleDeletePolicy.INSTANCE.isBlocked(serverTs, localServerTs, incomingDeleted, localDeleted);
    }
}

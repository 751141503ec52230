package app.database;

/**
 * Evaluates whether a stale or unversioned incoming trace must be rejected.
 */
public final class StaleDeletePolicy {
    public static final StaleDeletePolicy INSTANCE = new StaleDeletePolicy();

    /**
     * Returns whether the incoming trace must not mutate local trace state.
     */
    public final boolean isBlocked(long serverTs, long localServerTs, boolean incomingDeleted, boolean localDeleted) {
        // An incoming trace older than the local copy never changes it.
        if (serverTs < localServerTs) {
            return true;
        }
        // Example: serverTs 0, localServerTs 0 and both sides deleted is not blocked; the same
        // case with either side live is blocked.
        return serverTs <= 0 && (!incomingDeleted || !localDeleted);
    }
}

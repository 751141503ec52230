/*
 * Five plain constants: the three decisions plus a failure and a missing baby.
 */
package app.database;

/**
 * Outcome of applying one pushed trace record (NativePushApplyResult.status).
 */
public enum SyncStatus {
    APPLIED,
    DUPLICATE,
    STALE,
    FAILED,
    BABY_NOT_FOUND
}

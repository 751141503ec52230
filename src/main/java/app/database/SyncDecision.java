/*
 * Three plain constants: the record is applied, a duplicate, or stale.
 */
package app.database;

/**
 * What ApplyRules.resolveApplyAction decides for an incoming record.
 */
public enum SyncDecision {
    APPLY,
    DUPLICATE,
    STALE
}

/*
 * Fieldless enum; code compares the constants directly, and ordinals follow declaration order.
 */
package trace;

/**
 * The current account's relation to a baby: its owner, a member it is shared with, or neither.
 */
public enum BabyRole {
    OWNER,
    MEMBER,
    UNKNOWN
}

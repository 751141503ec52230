/*
 * Fieldless enum of seven constants, compared directly; declaration order fixes the ordinals.
 */
package trace;

/** The section a board row shows (one per row layout section). */
public enum TraceBoardRowType {
    BREAST,
    SLEEP,
    BOTTLE,
    SUCK,
    DIAPER,
    CUSTOM_LABEL,
    CONTENT
}

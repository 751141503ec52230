/*
 * Two plain constants, with no fields or behavior.
 */
package app.valteno;

/** A play/pause command as the widget sends it. */
public enum ValteNoCommand {
    PLAY,
    PAUSE
}

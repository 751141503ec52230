/*
 * Four plain constants: start, resume, pause, or leave playback as it is.
 */
package app.valteno;

/** What a widget command does to the current playback (ValteNoLogic.resolveCommand). */
public enum CommandOutcome {
    START,
    RESUME,
    PAUSE,
    NONE
}

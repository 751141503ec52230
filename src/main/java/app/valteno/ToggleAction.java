/*
 * Three plain constants for what the button currently offers.
 */
package app.valteno;

/** What the widget's action button offers: play, pause, or choosing a track in the app. */
public enum ToggleAction {
    PLAY,
    PAUSE,
    CHOOSE
}

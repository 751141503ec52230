/*
 * Decision rules for the player: they read a ValteNoState and return the action or outcome that
 * applies, or a new state once a timer is due, without changing anything themselves.
 */
package app.valteno;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

public final class ValteNoLogic {
    public static final ValteNoLogic INSTANCE = new ValteNoLogic();

    public final ToggleAction resolveToggleAction(String trackId, boolean enabled, ValteNoState valteNoState, boolean playByDefault) {
        Intrinsics.checkNotNullParameter(valteNoState, "state");
        // Example: with state trackId "a" and status "playing", asking for "a" gives PAUSE, while
        // asking for "b" gives PLAY if playByDefault is set and CHOOSE otherwise; a null trackId
        // or enabled false always gives CHOOSE.
        return (trackId == null || !enabled) ? ToggleAction.CHOOSE : Intrinsics.areEqual(valteNoState.getTrackId(), trackId) && Intrinsics.areEqual(valteNoState.getStatus(), "playing") ? ToggleAction.PAUSE : (Intrinsics.areEqual(valteNoState.getTrackId(), trackId) && Intrinsics.areEqual(valteNoState.getStatus(), "paused")) ? ToggleAction.PLAY : playByDefault ? ToggleAction.PLAY : ToggleAction.CHOOSE;
    }

    public final CommandOutcome resolveCommand(ValteNoCommand valteNoCommand, ValteNoState valteNoState) {
        Intrinsics.checkNotNullParameter(valteNoCommand, "command");
        Intrinsics.checkNotNullParameter(valteNoState, "state");
        switch (valteNoCommand) {
            case PLAY:
                return (valteNoState.getTrackId() == null || Intrinsics.areEqual(valteNoState.getStatus(), "idle")) ? CommandOutcome.START : Intrinsics.areEqual(valteNoState.getStatus(), "paused") ? CommandOutcome.RESUME : CommandOutcome.NONE;
            case PAUSE:
                return Intrinsics.areEqual(valteNoState.getStatus(), "playing") ? CommandOutcome.PAUSE : CommandOutcome.NONE;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public final ValteNoState checkTimer(ValteNoState valteNoState, boolean active, long nowMs) {
        Intrinsics.checkNotNullParameter(valteNoState, "state");
        // Mask 123 keeps only the volume, so an inactive call gives an idle state with everything
        // else cleared. Mask 91 also keeps stopReason, so a timer end at or before nowMs gives an
        // idle state with stopReason "timer".
        return !active ? new ValteNoState(null, null, valteNoState.getVolume(), null, null, null, false, 123, null) : (valteNoState.getTimerEndEpochMs() == null || valteNoState.getTimerEndEpochMs().longValue() > nowMs) ? valteNoState : new ValteNoState(null, null, valteNoState.getVolume(), null, null, "timer", false, 91, null);
    }
}

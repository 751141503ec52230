package app.valteno;

import S3.m_2;

public final class ValteNoLogic {
    public static final ValteNoLogic INSTANCE = new ValteNoLogic();

    /**
     * Checks run in order: no track or disabled gives CHOOSE. The same track playing gives PAUSE,
     * and the same track paused gives PLAY. Otherwise playByDefault decides between PLAY and
     * CHOOSE.
     */
    public final ToggleAction resolveToggleAction(String trackId, boolean enabled, ValteNoState valteNoState, boolean playByDefault) {
        m_2.f(valteNoState, "state");
        return (trackId == null || !enabled) ? ToggleAction.CHOOSE : m_2.b(valteNoState.getTrackId(), trackId) && m_2.b(valteNoState.getStatus(), "playing") ? ToggleAction.PAUSE : (m_2.b(valteNoState.getTrackId(), trackId) && m_2.b(valteNoState.getStatus(), "paused")) ? ToggleAction.PLAY : playByDefault ? ToggleAction.PLAY : ToggleAction.CHOOSE;
    }

    public final CommandOutcome resolveCommand(ValteNoCommand valteNoCommand, ValteNoState valteNoState) {
        m_2.f(valteNoCommand, "command");
        m_2.f(valteNoState, "state");
        switch (valteNoCommand) {
            case PLAY:
                // START when nothing is loaded or the state is idle, RESUME when paused, and NONE
                // in every other status.
                return (valteNoState.getTrackId() == null || m_2.b(valteNoState.getStatus(), "idle")) ? CommandOutcome.START : m_2.b(valteNoState.getStatus(), "paused") ? CommandOutcome.RESUME : CommandOutcome.NONE;
            case PAUSE:
                return m_2.b(valteNoState.getStatus(), "playing") ? CommandOutcome.PAUSE : CommandOutcome.NONE;
            default:
                throw new E3.f_2();
        }
    }

    /**
     * Inactive resets to defaults but keeps volume (mask 123). A timer expires when its end is at
     * or before nowMs, and a null end never expires. On expiry, mask 91 also keeps stopReason
     * "timer".
     */
    public final ValteNoState checkTimer(ValteNoState valteNoState, boolean active, long nowMs) {
        m_2.f(valteNoState, "state");
        return !active ? new ValteNoState(null, null, valteNoState.getVolume(), null, null, null, false, 123, null) : (valteNoState.getTimerEndEpochMs() == null || valteNoState.getTimerEndEpochMs().longValue() > nowMs) ? valteNoState : new ValteNoState(null, null, valteNoState.getVolume(), null, null, "timer", false, 91, null);
    }
}

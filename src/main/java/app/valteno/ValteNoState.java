/*
 * Immutable snapshot of player state: status, current track, volume, timer end and preset, stop
 * reason, and whether a native event was recorded. Changes produce new instances through copy or
 * copy$default, and the mask constructor fills in defaults. toMap turns the snapshot into the
 * key-value form that WidgetStore serializes, and equals and hashCode compare all seven fields.
 */
package app.valteno;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

public final class ValteNoState {
    /**
     * ValteNoLogic compares it against "idle", "playing" and "paused"; it is never null, because
     * both the constructor and copy check it.
     */
    public final String status;
    public final String trackId;
    public final double volume;
    /**
     * Wall-clock milliseconds at which checkTimer resets the state; null when no timer is set.
     */
    public final Long timerEndEpochMs;
    public final Integer timerPresetMinutes;
    public final String stopReason;
    public final boolean nativeEventRecorded;

    public ValteNoState(String status, String trackId, double volume, Long timerEndEpochMs, Integer timerPresetMinutes, String stopReason, boolean nativeEventRecorded) {
        Intrinsics.checkNotNullParameter(status, "status");
        this.status = status;
        this.trackId = trackId;
        this.volume = volume;
        this.timerEndEpochMs = timerEndEpochMs;
        this.timerPresetMinutes = timerPresetMinutes;
        this.stopReason = stopReason;
        this.nativeEventRecorded = nativeEventRecorded;
    }

    /**
     * Each set bit of mask keeps the existing field instead of the argument: 1 status, 2 trackId,
     * 4 volume, 8 timer end, 16 preset, 32 stopReason, 64 nativeEventRecorded. For example, mask
     * 123 sets every bit except 4, so only volume is replaced.
     */
    public static ValteNoState copy$default(ValteNoState valteNoState, String status, String trackId, double volume, Long timerEndEpochMs, Integer timerPresetMinutes, String stopReason, boolean nativeEventRecorded, int mask, Object marker) {
        if ((mask & 1) != 0) status = valteNoState.status;
        if ((mask & 2) != 0) trackId = valteNoState.trackId;
        if ((mask & 4) != 0) volume = valteNoState.volume;
        if ((mask & 8) != 0) timerEndEpochMs = valteNoState.timerEndEpochMs;
        if ((mask & 16) != 0) timerPresetMinutes = valteNoState.timerPresetMinutes;
        if ((mask & 32) != 0) stopReason = valteNoState.stopReason;
        if ((mask & 64) != 0) nativeEventRecorded = valteNoState.nativeEventRecorded;
        return valteNoState.copy(status, trackId, volume, timerEndEpochMs, timerPresetMinutes, stopReason, nativeEventRecorded);
    }

    public final Map toMap() {
        // nativePersistsRecent is always true and is not a field; null fields appear as null
        // values instead of being left out.
        return MapsKt.mapOf(TuplesKt.to("status", this.status), TuplesKt.to("trackId", this.trackId), TuplesKt.to("volume", this.volume), TuplesKt.to("timerEndEpochMs", this.timerEndEpochMs), TuplesKt.to("timerPresetMinutes", this.timerPresetMinutes), TuplesKt.to("stopReason", this.stopReason), TuplesKt.to("nativePersistsRecent", true), TuplesKt.to("nativeEventRecorded", this.nativeEventRecorded));
    }

    public final ValteNoState copy(String status, String trackId, double volume, Long timerEndEpochMs, Integer timerPresetMinutes, String stopReason, boolean nativeEventRecorded) {
        Intrinsics.checkNotNullParameter(status, "status");
        return new ValteNoState(status, trackId, volume, timerEndEpochMs, timerPresetMinutes, stopReason, nativeEventRecorded);
    }

    public final String getStatus() {
        return this.status;
    }

    public final Long getTimerEndEpochMs() {
        return this.timerEndEpochMs;
    }

    public final String getTrackId() {
        return this.trackId;
    }

    public final double getVolume() {
        return this.volume;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ValteNoState)) return false;
        ValteNoState that = (ValteNoState) o;
        if (!Intrinsics.areEqual(this.status, that.status)) return false;
        if (!Intrinsics.areEqual(this.trackId, that.trackId)) return false;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
        // matches Double.hashCode below, so equal states hash alike.
        if (Double.compare(this.volume, that.volume) != 0) return false;
        if (!Intrinsics.areEqual(this.timerEndEpochMs, that.timerEndEpochMs)) return false;
        if (!Intrinsics.areEqual(this.timerPresetMinutes, that.timerPresetMinutes)) return false;
        if (!Intrinsics.areEqual(this.stopReason, that.stopReason)) return false;
        return this.nativeEventRecorded == that.nativeEventRecorded;
    }

    @Override
    public int hashCode() {
        int hash = this.status.hashCode() * 31;
        String trackId = this.trackId;
        // A null trackId or stopReason hashes the same as an empty string, which is 0, so null and
        // "" are told apart only by equals.
        if (trackId == null) trackId = "";
        int h = (hash + trackId.hashCode()) * 31;
        int volumeHash = Double.hashCode(this.volume);
        h = (h + volumeHash) * 31;
        Long timerEndEpochMs = this.timerEndEpochMs;
        h = (h + (timerEndEpochMs == null ? 0 : timerEndEpochMs.hashCode())) * 31;
        Integer timerPresetMinutes = this.timerPresetMinutes;
        h = (h + (timerPresetMinutes == null ? 0 : timerPresetMinutes.hashCode())) * 31;
        String stopReason = this.stopReason;
        if (stopReason == null) stopReason = "";
        h += stopReason.hashCode();
        return h * 31 + Boolean.hashCode(this.nativeEventRecorded);
    }

    @Override
    public String toString() {
        String status = this.status;
        String trackId = this.trackId;
        double volume = this.volume;
        Long timerEndEpochMs = this.timerEndEpochMs;
        Integer timerPresetMinutes = this.timerPresetMinutes;
        String stopReason = this.stopReason;
        boolean recorded = this.nativeEventRecorded;
        return "ValteNoState(status=" + status + ", trackId=" + trackId + ", volume=" + volume + ", timerEndEpochMs=" + timerEndEpochMs + ", timerPresetMinutes=" + timerPresetMinutes + ", stopReason=" + stopReason + ", nativeEventRecorded=" + recorded + ")";
    }

    public ValteNoState(String status, String trackId, double volume, Long timerEndEpochMs, Integer timerPresetMinutes, String stopReason, boolean nativeEventRecorded, int mask, DefaultConstructorMarker marker) {
        // Each set mask bit replaces its argument with a default: "idle" for status, 0.6 for
        // volume, false for nativeEventRecorded and null for the rest; mask 127 gives a fully
        // default state.
        this((mask & 1) != 0 ? "idle" : status, (mask & 2) != 0 ? null : trackId, (mask & 4) != 0 ? 0.6d : volume, (mask & 8) != 0 ? null : timerEndEpochMs, (mask & 16) != 0 ? null : timerPresetMinutes, (mask & 32) != 0 ? null : stopReason, (mask & 64) != 0 ? false : nativeEventRecorded);
    }
}

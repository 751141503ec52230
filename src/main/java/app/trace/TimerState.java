/*
 * Describes one custom timer of the trace board: who and what it belongs to, when it started and
 * ended, and how many seconds it has counted. While the timer is running, durationSeconds adds the
 * seconds since runStartTime to elapsedSeconds, and endTime reports the current time. toJson
 * builds on both: it takes the duration, picks an end time (none while running), and back-dates a
 * createTime from that end by the duration. The time arguments are millisecond values, since
 * durationSeconds divides their difference by 1000. copy and copyDefault produce changed
 * instances; the object itself never changes.
 */
package app.trace;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import org.json.JSONException;
import org.json.JSONObject;

/** State of a custom timer on the trace board. */
public final class TimerState {
    public final String stateId;
    public final String babyId;
    public final String typeId;
    public final long timerStartTime;
    /**
     * Nullable; when the timer is not running, endTime and toJson use it as the end, falling back
     * to timerStartTime when it is null.
     */
    public final Long timerEndTime;
    /**
     * Counted only while timerRunning is true and only when it is not later than the time passed
     * in.
     */
    public final Long runStartTime;
    /**
     * Seconds counted before the current run; durationSeconds adds the running part on top of
     * this.
     */
    public final int elapsedSeconds;
    public final boolean timerRunning;
    public final String noteText;
    public final String selectedLabelOption;

    /**
     * Only id, babyId and typeId are checked for null; the times, note and label may be null or
     * any value.
     */
    public TimerState(
            String id,
            String babyId,
            String typeId,
            long timerStartTime,
            Long timerEndTime,
            Long runStartTime,
            int elapsedSeconds,
            boolean timerRunning,
            String noteText,
            String selectedLabelOption) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(babyId, "babyId");
        Intrinsics.checkNotNullParameter(typeId, "typeId");
        this.stateId = id;
        this.babyId = babyId;
        this.typeId = typeId;
        this.timerStartTime = timerStartTime;
        this.timerEndTime = timerEndTime;
        this.runStartTime = runStartTime;
        this.elapsedSeconds = elapsedSeconds;
        this.timerRunning = timerRunning;
        this.noteText = noteText;
        this.selectedLabelOption = selectedLabelOption;
    }

    /**
     * Repeats the constructor's null checks and returns a new instance.
     */
    public final TimerState copy(
            String id,
            String babyId,
            String typeId,
            long timerStartTime,
            Long timerEndTime,
            Long runStartTime,
            int elapsedSeconds,
            boolean timerRunning,
            String noteText,
            String selectedLabelOption) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(babyId, "babyId");
        Intrinsics.checkNotNullParameter(typeId, "typeId");
        return new TimerState(
                id,
                babyId,
                typeId,
                timerStartTime,
                timerEndTime,
                runStartTime,
                elapsedSeconds,
                timerRunning,
                noteText,
                selectedLabelOption);
    }

    /**
     * Each set bit of mask keeps the field of timerState instead of the argument, bit 1 for
     * stateId up to bit 512 for selectedLabelOption; mask 128 keeps only timerRunning. The marker
     * argument is not read.
     */
    public static TimerState copyDefault(
            TimerState timerState,
            String stateId,
            String babyId,
            String typeId,
            long timerStartTime,
            Long timerEndTime,
            Long runStartTime,
            int elapsedSeconds,
            boolean timerRunning,
            String noteText,
            String selectedLabelOption,
            int mask,
            Object marker) {
        return timerState.copy(
                (mask & 1) != 0 ? timerState.stateId : stateId,
                (mask & 2) != 0 ? timerState.babyId : babyId,
                (mask & 4) != 0 ? timerState.typeId : typeId,
                (mask & 8) != 0 ? timerState.timerStartTime : timerStartTime,
                (mask & 16) != 0 ? timerState.timerEndTime : timerEndTime,
                (mask & 32) != 0 ? timerState.runStartTime : runStartTime,
                (mask & 64) != 0 ? timerState.elapsedSeconds : elapsedSeconds,
                (mask & 128) != 0 ? timerState.timerRunning : timerRunning,
                (mask & 256) != 0 ? timerState.noteText : noteText,
                (mask & 512) != 0 ? timerState.selectedLabelOption : selectedLabelOption);
    }

    /** Stored seconds plus the seconds of the current run, never below zero. */
    public final int durationSeconds(long nowMillis) {
        Long runStart;
        int extraSeconds = 0;
        // A run start later than nowMillis adds nothing, so the result never includes negative
        // running time.
        if (timerRunning && (runStart = this.runStartTime) != null && runStart.longValue() <= nowMillis) {
            // Integer division drops partial seconds; for example runStartTime 10_000 and
            // nowMillis 25_500 add 15 seconds, so elapsedSeconds 90 gives 105.
            extraSeconds = (int) ((nowMillis - this.runStartTime.longValue()) / 1000L);
        }
        // A negative sum, such as from a negative elapsedSeconds, is clamped to 0.
        return RangesKt.coerceAtLeast(elapsedSeconds + extraSeconds, 0);
    }

    /** The given time while running, else the end time or, without one, the start time. */
    public final long endTime(long nowMillis) {
        Long endTime;
        if (timerRunning) {
            return nowMillis;
        }
        endTime = this.timerEndTime;
        if (endTime == null) {
            return timerStartTime;
        }
        return endTime.longValue();
    }

    public final int getElapsedSeconds() {
        return this.elapsedSeconds;
    }

    /**
     * Compares all ten fields in declaration order; the nullable Long and String fields compare by
     * value, with two nulls counted as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TimerState)) {
            return false;
        }
        TimerState other = (TimerState) o;
        if (!Intrinsics.areEqual(this.stateId, other.stateId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.babyId, other.babyId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.typeId, other.typeId)) {
            return false;
        }
        if (this.timerStartTime != other.timerStartTime) {
            return false;
        }
        if (!Intrinsics.areEqual(this.timerEndTime, other.timerEndTime)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.runStartTime, other.runStartTime)) {
            return false;
        }
        if (this.elapsedSeconds != other.elapsedSeconds) {
            return false;
        }
        if (this.timerRunning != other.timerRunning) {
            return false;
        }
        if (!Intrinsics.areEqual(this.noteText, other.noteText)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.selectedLabelOption, other.selectedLabelOption)) {
            return false;
        }
        return true;
    }

    public final String getId() {
        return this.stateId;
    }

    public final String getNote() {
        return this.noteText;
    }

    public final Long getRunStartTime() {
        return this.runStartTime;
    }

    @Override
    public int hashCode() {
        // Folds all ten fields in equals order with base 31; null fields contribute 0, so equal
        // timers hash alike.
        int hash = (((this.stateId.hashCode() * 31 + this.babyId.hashCode()) * 31 + this.typeId.hashCode()) * 31
                + Long.hashCode(this.timerStartTime)) * 31;
        hash = (hash + (this.timerEndTime == null ? 0 : this.timerEndTime.hashCode())) * 31;
        hash = (((hash + (this.runStartTime == null ? 0 : this.runStartTime.hashCode())) * 31
                + Integer.hashCode(this.elapsedSeconds)) * 31 + Boolean.hashCode(this.timerRunning)) * 31;
        hash = (hash + (this.noteText == null ? 0 : this.noteText.hashCode())) * 31;
        return hash + (this.selectedLabelOption == null ? 0 : this.selectedLabelOption.hashCode());
    }

    public final String getSelectedLabel() {
        return this.selectedLabelOption;
    }

    public final Long getPauseTime() {
        return this.timerEndTime;
    }

    public final boolean isRunning() {
        return this.timerRunning;
    }

    public final long getStartTime() {
        return this.timerStartTime;
    }

    public final JSONObject toJson(long nowMillis) throws JSONException {
        long createTime;
        Long endTime;
        int durationSeconds = RangesKt.coerceAtLeast(durationSeconds(nowMillis), 0);
        // While running there is no end, so wakeupTime and pauseTime are written as JSON null
        // below.
        if (this.timerRunning) {
            endTime = null;
        } else {
            endTime = this.timerEndTime;
            if (endTime == null) {
                endTime = this.timerStartTime;
            }
        }
        if (this.timerRunning) {
            // A running timer is back-dated from now; nowMillis 200_000 with 105 seconds gives
            // createTime 95_000.
            createTime = nowMillis - (durationSeconds * 1000L);
        } else {
            long relativeEnd = endTime != null ? endTime.longValue() : this.timerStartTime;
            // A stopped timer is back-dated from its end; an end of 600_000 with 120 seconds gives
            // 480_000.
            createTime = relativeEnd - (durationSeconds * 1000L);
        }
        JSONObject obj = new JSONObject();
        obj.put("id", this.stateId);
        obj.put("babyId", this.babyId);
        obj.put("duration", durationSeconds);
        obj.put("timerRunning", this.timerRunning);
        obj.put("createTime", DateFormatter.format(createTime));
        // wakeupTime and pauseTime both receive the formatted end time; JSONObject.NULL is written
        // when there is no end or when DateFormatter.format returns null.
        Object wakeupValue = (endTime == null || (wakeupValue = DateFormatter.format(endTime.longValue())) == null) ? JSONObject.NULL : wakeupValue;
        obj.put("wakeupTime", wakeupValue);
        Object pauseValue = (endTime == null || (pauseValue = DateFormatter.format(endTime.longValue())) == null) ? JSONObject.NULL : pauseValue;
        obj.put("pauseTime", pauseValue);
        // A null note or label is written as JSONObject.NULL, so the key is present either way.
        obj.put("noteText", (Object) this.noteText == null ? JSONObject.NULL : this.noteText);
        obj.put("selectedLabelOption", (Object) this.selectedLabelOption == null ? JSONObject.NULL : this.selectedLabelOption);
        return obj;
    }

    @Override
    public String toString() {
        return "TraceBoardCustomTimerState(id="
                + this.stateId
                + ", babyId="
                + this.babyId
                + ", typeId="
                + this.typeId
                + ", timerStartTime="
                + this.timerStartTime
                + ", timerEndTime="
                + this.timerEndTime
                + ", runStartTime="
                + this.runStartTime
                + ", elapsedSeconds="
                + this.elapsedSeconds
                + ", timerRunning="
                + this.timerRunning
                + ", noteText="
                + this.noteText
                + ", selectedLabelOption="
                + this.selectedLabelOption
                + ")";
    }
}

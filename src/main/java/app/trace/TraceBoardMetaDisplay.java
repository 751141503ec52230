/*
 * Immutable value class holding display data for a trace board meta line: required record time and
 * interval texts, plus two optional millisecond values. The nullable Longs let callers leave out a
 * chronometer base or a color anchor. equals and hashCode treat null as a value of its own.
 * getAnchor returns intervalColorAnchorMillis under a shorter name.
 */
package app.trace;

import kotlin.jvm.internal.Intrinsics;

public final class TraceBoardMetaDisplay {
    public final String recordTimeText;
    public final String intervalText;
    /**
     * Boxed Long, so absence is shown by null rather than by a sentinel number.
     */
    public final Long intervalChronoBaseTimeMillis;
    public final Long intervalColorAnchorMillis;

    /**
     * Only the two texts are null-checked; both Long arguments may be null.
     */
    public TraceBoardMetaDisplay(String recordTimeText, String intervalText, Long intervalChronoBaseTimeMillis, Long intervalColorAnchorMillis) {
        Intrinsics.checkNotNullParameter(recordTimeText, "recordTimeText");
        Intrinsics.checkNotNullParameter(intervalText, "intervalText");
        this.recordTimeText = recordTimeText;
        this.intervalText = intervalText;
        this.intervalChronoBaseTimeMillis = intervalChronoBaseTimeMillis;
        this.intervalColorAnchorMillis = intervalColorAnchorMillis;
    }

    public final String getRecordTimeText() {
        return this.recordTimeText;
    }

    public final String getIntervalText() {
        return this.intervalText;
    }

    public final Long getIntervalChronoBaseTimeMillis() {
        return this.intervalChronoBaseTimeMillis;
    }

    public final Long getAnchor() {
        return this.intervalColorAnchorMillis;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TraceBoardMetaDisplay)) return false;
        TraceBoardMetaDisplay that = (TraceBoardMetaDisplay) other;
        if (!this.recordTimeText.equals(that.recordTimeText)) return false;
        if (!this.intervalText.equals(that.intervalText)) return false;
        // Intrinsics.areEqual compares boxed Longs by value and treats two nulls as equal, so two
        // separate boxed 1000L values match.
        if (!Intrinsics.areEqual(this.intervalChronoBaseTimeMillis, that.intervalChronoBaseTimeMillis)) return false;
        return Intrinsics.areEqual(this.intervalColorAnchorMillis, that.intervalColorAnchorMillis);
    }

    @Override
    public int hashCode() {
        int result = this.recordTimeText.hashCode();
        result = 31 * result + this.intervalText.hashCode();
        result = 31 * result + (this.intervalChronoBaseTimeMillis == null ? 0 : this.intervalChronoBaseTimeMillis.hashCode());
        // A null contributes 0, consistent with equals.
        return 31 * result + (this.intervalColorAnchorMillis == null ? 0 : this.intervalColorAnchorMillis.hashCode());
    }

    @Override
    public String toString() {
        return "TraceBoardMetaDisplay(recordTimeText=" + this.recordTimeText + ", intervalText=" + this.intervalText + ", intervalChronoBaseTimeMillis=" + this.intervalChronoBaseTimeMillis + ", intervalColorAnchorMillis=" + this.intervalColorAnchorMillis + ")";
    }
}

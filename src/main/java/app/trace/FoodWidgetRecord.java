/*
 * Holds one logged food entry for the widget: an id, a timestamp in milliseconds and a list of
 * foods, with value equality over all three fields. The timestamp turns into a calendar day only
 * through toLocalDate2, so the day depends on the zone passed in.
 */
package app.trace;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Objects;

public final class FoodWidgetRecord {
    /**
     * Stored by reference, so later changes to the caller's list show up in equals, hashCode and
     * toString.
     */
    public final List foods;
    public final String recordId;
    public final long occurredAtMillis;

    public FoodWidgetRecord(String recordId, long occurredAtMillis, List foods) {
        this.recordId = recordId;
        this.occurredAtMillis = occurredAtMillis;
        this.foods = foods;
    }

    public final List getFoods() {
        return this.foods;
    }

    public final long getOccurredAtMillis() {
        return this.occurredAtMillis;
    }

    public final String getRecordId() {
        return this.recordId;
    }

    /**
     * The instant is read as milliseconds since the epoch, so 0 gives 1970-01-01 in UTC but
     * 1969-12-31 in a zone behind UTC such as America/New_York.
     */
    public final LocalDate toLocalDate2(ZoneId zoneId) {
        ZonedDateTime atZone = Instant.ofEpochMilli(this.occurredAtMillis).atZone(zoneId);
        LocalDate localDate = atZone.toLocalDate();
        return localDate;
    }

    // Uses the system default zone when bit 0 of the mask is set
    public static LocalDate toLocalDate2$default(FoodWidgetRecord foodWidgetRecord, ZoneId zoneId, int i, Object marker) {
        LocalDate local2;
        if ((i & 1) != 0) zoneId = ZoneId.systemDefault();
        local2 = foodWidgetRecord.toLocalDate2(zoneId);
        return local2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FoodWidgetRecord)) {
            return false;
        }
        FoodWidgetRecord other = (FoodWidgetRecord) o;
        if (!Objects.equals(recordId, other.recordId)) {
            return false;
        }
        if (occurredAtMillis != other.occurredAtMillis) {
            return false;
        }
        if (!Objects.equals(foods, other.foods)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Fields are combined in the same order that equals compares them, so equal records get
        // equal hashes.
        return (recordId.hashCode() * 31 + Long.hashCode(occurredAtMillis)) * 31 + foods.hashCode();
    }

    @Override
    public String toString() {
        return "FoodWidgetRecord(recordId=" + recordId + ", occurredAtMillis=" + occurredAtMillis + ", foods=" + foods + ")";
    }
}

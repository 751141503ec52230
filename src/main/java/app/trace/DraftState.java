/*
 * Holds one draft entry of the trace board as an immutable value: feeding amounts, bottle and
 * diaper types, temperature, jaundice readings and an optional custom label. toJson writes every
 * field under fixed keys, and Companion.fromJson reads those same keys back, using defaults for
 * missing keys. Blank optional strings become JSON null on the way out and null on the way back,
 * so a draft survives the round trip. The mask constructor and copy$default fill chosen arguments
 * from defaults or from an existing instance, and copy builds the new value. equals and hashCode
 * cover all sixteen fields in one order.
 */
package app.trace;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

/** Draft state of a trace board entry, convertible to and from JSON. */
public final class DraftState {
    public final int amount;
    /**
     * Never null after construction; the constructor and copy check it, and fromJson falls back to
     * a default string.
     */
    public final String bottleType;
    public final String diaperType;
    /**
     * Nullable; toJson writes null, empty or whitespace-only values as JSON null, and fromJson
     * trims and maps an empty result to null.
     */
    public final String diaperAmount;
    public final int leftAmount;
    public final int rightAmount;
    public final int totalAmount;
    public final double temperatureValue;
    public final boolean jaundiceValueEntered;
    public final int jaundiceDraftVersion;
    /**
     * Nullable; toJson leaves the key out entirely when this is null instead of writing JSON null.
     */
    public final String jaundiceData;
    public final String jaundiceSiteName;
    public final double jaundiceMgdlValue;
    public final String jaundiceMeasurementLocation;
    /**
     * Nullable like diaperAmount: blank values are written as JSON null and read back as null.
     */
    public final String customLabelAttributeId;
    public final String customLabelValue;
    /**
     * Single shared instance through which fromJson is reached.
     */
    public static final Companion Companion = new Companion(null);

    /**
     * Only the four strings checked below must be non-null; the other strings may be null, and
     * numbers take any value with no range check.
     */
    public DraftState(int amount, String bottleTypeString, String diaperTypeString, String diaperAmount, int leftAmount, int rightAmount, int totalAmount, double temperatureValue, boolean jaundiceValueEntered, int jaundiceDraftVersion, String jaundiceData, String jaundiceSiteName, double jaundiceMgdlValue, String jaundiceMeasurementLocationString, String customLabelAttributeId, String customLabelValue) {
        // Each check fails before any field is assigned, so a half-filled instance is never built.
        Intrinsics.checkNotNullParameter(bottleTypeString, "bottleTypeString");
        Intrinsics.checkNotNullParameter(diaperTypeString, "diaperTypeString");
        Intrinsics.checkNotNullParameter(jaundiceSiteName, "jaundiceSiteName");
        Intrinsics.checkNotNullParameter(jaundiceMeasurementLocationString, "jaundiceMeasurementLocationString");
        this.amount = amount;
        this.bottleType = bottleTypeString;
        this.diaperType = diaperTypeString;
        this.diaperAmount = diaperAmount;
        this.leftAmount = leftAmount;
        this.rightAmount = rightAmount;
        this.totalAmount = totalAmount;
        this.temperatureValue = temperatureValue;
        this.jaundiceValueEntered = jaundiceValueEntered;
        this.jaundiceDraftVersion = jaundiceDraftVersion;
        this.jaundiceData = jaundiceData;
        this.jaundiceSiteName = jaundiceSiteName;
        this.jaundiceMgdlValue = jaundiceMgdlValue;
        this.jaundiceMeasurementLocation = jaundiceMeasurementLocationString;
        this.customLabelAttributeId = customLabelAttributeId;
        this.customLabelValue = customLabelValue;
    }

    /**
     * Each set bit of mask replaces one argument with a default, bit 1 for amount up to bit 32768
     * for customLabelValue, in parameter order; for example mask 129 (1 + 128) yields amount 0 and
     * temperatureValue 36.5 whatever was passed. The marker argument is not read.
     */
    public DraftState(int amount, String bottleType, String diaperType, String diaperAmount, int leftAmount, int rightAmount, int totalAmount, double temperatureValue, boolean jaundiceValueEntered, int jaundiceDraftVersion, String jaundiceData, String jaundiceSiteName, double jaundiceMgdlValue, String jaundiceMeasurementLocation, String customLabelAttributeId, String customLabelValue, int mask, DefaultConstructorMarker marker) {
        // These defaults match the fallbacks fromJson uses for missing keys, so a draft built with
        // defaults and one parsed from an empty object are equal.
        this((mask & 1) != 0 ? 0 : amount, (mask & 2) != 0 ? "\u5976\u7c89" : bottleType, (mask & 4) != 0 ? "diaper_type_pee" : diaperType, (mask & 8) != 0 ? null : diaperAmount, (mask & 16) != 0 ? 0 : leftAmount, (mask & 32) != 0 ? 0 : rightAmount, (mask & 64) != 0 ? 0 : totalAmount, (mask & 128) != 0 ? 36.5 : temperatureValue, (mask & 256) != 0 ? false : jaundiceValueEntered, (mask & 512) != 0 ? 0 : jaundiceDraftVersion, (mask & 1024) != 0 ? null : jaundiceData, (mask & 2048) != 0 ? "" : jaundiceSiteName, (mask & 4096) != 0 ? 0.0d : jaundiceMgdlValue, (mask & 8192) != 0 ? "" : jaundiceMeasurementLocation, (mask & 16384) != 0 ? null : customLabelAttributeId, (mask & 32768) != 0 ? null : customLabelValue);
    }

    /**
     * Same bit layout as the mask constructor, but a set bit keeps the field of draftState instead
     * of a default; mask 2 keeps only the old bottleType, and mask 0 takes every argument as
     * given. The marker argument is not read.
     */
    public static DraftState copy$default(DraftState draftState, int amount, String bottleType, String diaperType, String diaperAmount, int leftAmount, int rightAmount, int totalAmount, double temperatureValue, boolean jaundiceValueEntered, int jaundiceDraftVersion, String jaundiceData, String jaundiceSiteName, double jaundiceMgdlValue, String jaundiceMeasurementLocation, String customLabelAttributeId, String customLabelValue, int mask, Object marker) {
        return draftState.copy((mask & 1) != 0 ? draftState.amount : amount, (mask & 2) != 0 ? draftState.bottleType : bottleType, (mask & 4) != 0 ? draftState.diaperType : diaperType, (mask & 8) != 0 ? draftState.diaperAmount : diaperAmount, (mask & 16) != 0 ? draftState.leftAmount : leftAmount, (mask & 32) != 0 ? draftState.rightAmount : rightAmount, (mask & 64) != 0 ? draftState.totalAmount : totalAmount, (mask & 128) != 0 ? draftState.temperatureValue : temperatureValue, (mask & 256) != 0 ? draftState.jaundiceValueEntered : jaundiceValueEntered, (mask & 512) != 0 ? draftState.jaundiceDraftVersion : jaundiceDraftVersion, (mask & 1024) != 0 ? draftState.jaundiceData : jaundiceData, (mask & 2048) != 0 ? draftState.jaundiceSiteName : jaundiceSiteName, (mask & 4096) != 0 ? draftState.jaundiceMgdlValue : jaundiceMgdlValue, (mask & 8192) != 0 ? draftState.jaundiceMeasurementLocation : jaundiceMeasurementLocation, (mask & 16384) != 0 ? draftState.customLabelAttributeId : customLabelAttributeId, (mask & 32768) != 0 ? draftState.customLabelValue : customLabelValue);
    }

    /**
     * Repeats the constructor's null checks and returns a new instance; the receiver is left
     * unchanged.
     */
    public final DraftState copy(int amount, String bottleTypeString, String diaperTypeString, String diaperAmount, int leftAmount, int rightAmount, int totalAmount, double temperatureValue, boolean jaundiceValueEntered, int jaundiceDraftVersion, String jaundiceData, String jaundiceSiteName, double jaundiceMgdlValue, String jaundiceMeasurementLocationString, String customLabelAttributeId, String customLabelValue) {
        Intrinsics.checkNotNullParameter(bottleTypeString, "bottleTypeString");
        Intrinsics.checkNotNullParameter(diaperTypeString, "diaperTypeString");
        Intrinsics.checkNotNullParameter(jaundiceSiteName, "jaundiceSiteName");
        Intrinsics.checkNotNullParameter(jaundiceMeasurementLocationString, "jaundiceMeasurementLocationString");
        return new DraftState(amount, bottleTypeString, diaperTypeString, diaperAmount, leftAmount, rightAmount, totalAmount, temperatureValue, jaundiceValueEntered, jaundiceDraftVersion, jaundiceData, jaundiceSiteName, jaundiceMgdlValue, jaundiceMeasurementLocationString, customLabelAttributeId, customLabelValue);
    }

    public final int getAmount() {
        return this.amount;
    }

    public final String getBottleType() {
        return this.bottleType;
    }

    public final String getCustomLabelValue() {
        return this.customLabelValue;
    }

    /**
     * Compares fields in declaration order and stops at the first difference; areEqual treats two
     * nulls as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DraftState)) {
            return false;
        }
        DraftState other = (DraftState) o;
        if (this.amount != other.amount) {
            return false;
        }
        if (!Intrinsics.areEqual(this.bottleType, other.bottleType)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.diaperType, other.diaperType)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.diaperAmount, other.diaperAmount)) {
            return false;
        }
        if (this.leftAmount != other.leftAmount) {
            return false;
        }
        if (this.rightAmount != other.rightAmount) {
            return false;
        }
        if (this.totalAmount != other.totalAmount) {
            return false;
        }
        // Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, unlike ==, which keeps
        // this consistent with Double.hashCode in hashCode.
        if (Double.compare(this.temperatureValue, other.temperatureValue) != 0) {
            return false;
        }
        if (this.jaundiceValueEntered != other.jaundiceValueEntered) {
            return false;
        }
        if (this.jaundiceDraftVersion != other.jaundiceDraftVersion) {
            return false;
        }
        if (!Intrinsics.areEqual(this.jaundiceData, other.jaundiceData)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.jaundiceSiteName, other.jaundiceSiteName)) {
            return false;
        }
        if (Double.compare(this.jaundiceMgdlValue, other.jaundiceMgdlValue) != 0) {
            return false;
        }
        if (!Intrinsics.areEqual(this.jaundiceMeasurementLocation, other.jaundiceMeasurementLocation)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.customLabelAttributeId, other.customLabelAttributeId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.customLabelValue, other.customLabelValue)) {
            return false;
        }
        return true;
    }

    public final String getDiaperAmount() {
        return this.diaperAmount;
    }

    public final String getDiaperType() {
        return this.diaperType;
    }

    public final String getJaundiceData() {
        return this.jaundiceData;
    }

    /**
     * Folds all fields in the same order as equals into a base-31 polynomial, so equal drafts hash
     * alike; nullable fields add 0 when null, and the four checked strings are dereferenced
     * directly.
     */
    @Override
    public int hashCode() {
        int hash = ((Integer.hashCode(this.amount) * 31 + this.bottleType.hashCode()) * 31 + this.diaperType.hashCode()) * 31;
        hash = (((((((hash + (this.diaperAmount == null ? 0 : this.diaperAmount.hashCode())) * 31 + Integer.hashCode(this.leftAmount)) * 31 + Integer.hashCode(this.rightAmount)) * 31
                + Integer.hashCode(this.totalAmount)) * 31 + Double.hashCode(this.temperatureValue)) * 31 + Boolean.hashCode(this.jaundiceValueEntered)) * 31
                + Integer.hashCode(this.jaundiceDraftVersion)) * 31;
        hash = ((((hash + (this.jaundiceData == null ? 0 : this.jaundiceData.hashCode())) * 31 + this.jaundiceSiteName.hashCode()) * 31 + Double.hashCode(this.jaundiceMgdlValue)) * 31
                + this.jaundiceMeasurementLocation.hashCode()) * 31;
        hash = (hash + (this.customLabelAttributeId == null ? 0 : this.customLabelAttributeId.hashCode())) * 31;
        return hash + (this.customLabelValue == null ? 0 : this.customLabelValue.hashCode());
    }

    public final int getJaundiceDraftVersion() {
        return this.jaundiceDraftVersion;
    }

    public final String getJaundiceMeasurementLocation() {
        return this.jaundiceMeasurementLocation;
    }

    public final double getJaundiceMgdlValue() {
        return this.jaundiceMgdlValue;
    }

    public final String getJaundiceSiteName() {
        return this.jaundiceSiteName;
    }

    public final boolean getJaundiceValueEntered() {
        return this.jaundiceValueEntered;
    }

    public final int getLeftAmount() {
        return this.leftAmount;
    }

    public final int getRightAmount() {
        return this.rightAmount;
    }

    public final double getTemperatureValue() {
        return this.temperatureValue;
    }

    public final int getTotalAmount() {
        return this.totalAmount;
    }

    /**
     * Keys for the bottle type, diaper type, diaper amount and measurement location carry a String
     * suffix that fromJson must match. A JSONException from put is rethrown through sneakyThrow,
     * so the method declares no checked exception.
     */
    public final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("amount", this.amount);
            json.put("bottleTypeString", this.bottleType);
            json.put("diaperTypeString", this.diaperType);
            // A whitespace-only amount such as three spaces is written as JSON null, which
            // fromJson turns back into null.
            if (this.diaperAmount == null || StringsKt.isBlank(this.diaperAmount)) {
                json.put("diaperAmountString", JSONObject.NULL);
            } else {
                json.put("diaperAmountString", this.diaperAmount);
            }
            json.put("leftAmount", this.leftAmount);
            json.put("rightAmount", this.rightAmount);
            json.put("totalAmount", this.totalAmount);
            json.put("temperatureValue", this.temperatureValue);
            json.put("jaundiceValueEntered", this.jaundiceValueEntered);
            json.put("jaundiceDraftVersion", this.jaundiceDraftVersion);
            // Absent and JSON-null keys both read back as null in fromJson, so leaving the key out
            // round-trips the same way.
            if (this.jaundiceData != null) {
                json.put("jaundiceData", this.jaundiceData);
            }
            json.put("jaundiceSiteName", this.jaundiceSiteName);
            json.put("jaundiceMgdlValue", this.jaundiceMgdlValue);
            json.put("jaundiceMeasurementLocationString", this.jaundiceMeasurementLocation);
            // Both custom label fields use the same blank-to-null rule as diaperAmount.
            if (this.customLabelAttributeId == null || StringsKt.isBlank(this.customLabelAttributeId)) {
                json.put("customLabelAttributeId", JSONObject.NULL);
            } else {
                json.put("customLabelAttributeId", this.customLabelAttributeId);
            }
            if (this.customLabelValue == null || StringsKt.isBlank(this.customLabelValue)) {
                json.put("customLabelValue", JSONObject.NULL);
            } else {
                json.put("customLabelValue", this.customLabelValue);
            }
            return json;
        } catch (Throwable th) {
            // The throw keyword only satisfies flow analysis, because sneakyThrow itself throws
            // and never returns.
            throw sneakyThrow(th);
        }
    }

    @Override
    public String toString() {
        // Lists every field using the JSON-style key names.
        return "TraceBoardDraftState(amount=" + this.amount + ", bottleTypeString=" + this.bottleType + ", diaperTypeString=" + this.diaperType + ", diaperAmountString=" + this.diaperAmount + ", leftAmount=" + this.leftAmount + ", rightAmount=" + this.rightAmount + ", totalAmount=" + this.totalAmount + ", temperatureValue=" + this.temperatureValue + ", jaundiceValueEntered=" + this.jaundiceValueEntered + ", jaundiceDraftVersion=" + this.jaundiceDraftVersion + ", jaundiceData=" + this.jaundiceData + ", jaundiceSiteName=" + this.jaundiceSiteName + ", jaundiceMgdlValue=" + this.jaundiceMgdlValue + ", jaundiceMeasurementLocationString=" + this.jaundiceMeasurementLocation + ", customLabelAttributeId=" + this.customLabelAttributeId + ", customLabelValue=" + this.customLabelValue + ")";
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable propagates
        // unchanged without being wrapped.
        throw (T) thrown;
    }

    /**
     * Holds no state; it only supplies fromJson.
     */
    public static final class Companion {
        /**
         * The marker is ignored, and the call delegates to the no-argument constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }

        /**
         * Every key is optional: a missing or unusable number falls back through optInt, optDouble
         * or optBoolean to the same default the mask constructor uses, so an empty object gives
         * amount 0 and temperatureValue 36.5.
         */
        public final DraftState fromJson(JSONObject json) throws JSONException {
            Intrinsics.checkNotNullParameter(json, "json");
            int amount = json.optInt("amount", 0);
            // Same default bottle type string as the mask constructor uses for bit 2.
            String bottleType = json.optString("bottleTypeString", "\u5976\u7c89");
            Intrinsics.checkNotNullExpressionValue(bottleType, "optString(...)");
            String diaperType = json.optString("diaperTypeString", "diaper_type_pee");
            Intrinsics.checkNotNullExpressionValue(diaperType, "optString(...)");
            // isNull is true both for a missing key and for JSON null, so either case becomes an
            // empty string before trimming.
            String diaperAmountRaw = json.isNull("diaperAmountString") ? "" : json.optString("diaperAmountString", "");
            Intrinsics.checkNotNullExpressionValue(diaperAmountRaw, "optString(...)");
            String diaperAmountTrimmed = StringsKt.trim(diaperAmountRaw).toString();
            // Trimming first means a value of " 3 " is stored as "3", and a whitespace-only value
            // becomes null, which mirrors toJson.
            String diaperAmount = diaperAmountTrimmed.length() > 0 ? diaperAmountTrimmed : null;
            int leftAmount = json.optInt("leftAmount", 0);
            int rightAmount = json.optInt("rightAmount", 0);
            int totalAmount = json.optInt("totalAmount", 0);
            double temperatureValue = json.optDouble("temperatureValue", 36.5d);
            boolean jaundiceValueEntered = json.optBoolean("jaundiceValueEntered", false);
            int jaundiceDraftVersion = json.optInt("jaundiceDraftVersion", 0);
            // Both the has and isNull checks must pass before getString runs; an absent key or
            // JSON null yields null.
            String jaundiceData = (json.has("jaundiceData") && !json.isNull("jaundiceData")) ? json.getString("jaundiceData") : null;
            String jaundiceSiteName = json.optString("jaundiceSiteName", "");
            Intrinsics.checkNotNullExpressionValue(jaundiceSiteName, "optString(...)");
            double jaundiceMgdlValue = json.optDouble("jaundiceMgdlValue", 0.0d);
            String jaundiceMeasurementLocation = json.optString("jaundiceMeasurementLocationString", "");
            Intrinsics.checkNotNullExpressionValue(jaundiceMeasurementLocation, "optString(...)");
            // Read with the same null-or-blank handling as diaperAmount.
            String customLabelAttributeIdRaw = json.isNull("customLabelAttributeId") ? "" : json.optString("customLabelAttributeId", "");
            Intrinsics.checkNotNullExpressionValue(customLabelAttributeIdRaw, "optString(...)");
            String customLabelAttributeId = StringsKt.trim(customLabelAttributeIdRaw).toString();
            // An empty result after trimming becomes null, so a blank identifier is never stored.
            if (customLabelAttributeId.length() <= 0) {
                customLabelAttributeId = null;
            }
            String customLabelValueRaw = json.isNull("customLabelValue") ? "" : json.optString("customLabelValue", "");
            Intrinsics.checkNotNullExpressionValue(customLabelValueRaw, "optString(...)");
            String customLabelValueTrimmed = StringsKt.trim(customLabelValueRaw).toString();
            // The custom label value is trimmed and turned into null when empty inline, like the
            // two fields above.
            return new DraftState(amount, bottleType, diaperType, diaperAmount, leftAmount, rightAmount, totalAmount, temperatureValue, jaundiceValueEntered, jaundiceDraftVersion, jaundiceData, jaundiceSiteName, jaundiceMgdlValue, jaundiceMeasurementLocation, customLabelAttributeId, customLabelValueTrimmed.length() > 0 ? customLabelValueTrimmed : null);
        }
    }
}

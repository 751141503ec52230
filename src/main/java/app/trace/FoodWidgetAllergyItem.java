/*
 * Holds one food's allergy status as an immutable value whose equals, hashCode and toString all
 * cover the same six fields, so two items built from equal inputs compare and hash alike.
 * toSummary is the only conversion, producing the smaller FoodWidgetFood view.
 */
package app.trace;

import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable value for one food's allergy status. category and lastOccurredAtMillis may be null.
 * foodId, name and state pass through Intrinsics.checkNotNullParameter and are dereferenced directly in hashCode.
 */
public final class FoodWidgetAllergyItem {

    public final String foodId;
    public final String name;
    public final String category;
    public final String state;
    /**
     * Stored as given; the constructor accepts any int, negative values included.
     */
    public final int confirmedNormalCount;
    public final Long lastOccurredAtMillis;

    public FoodWidgetAllergyItem(String foodId, String name, String category, String state, int confirmedNormalCount, Long lastOccurredAtMillis) {
        Intrinsics.checkNotNullParameter(foodId, "foodId");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(state, "state");
        this.foodId = foodId;
        this.name = name;
        this.category = category;
        this.state = state;
        this.confirmedNormalCount = confirmedNormalCount;
        this.lastOccurredAtMillis = lastOccurredAtMillis;
    }

    public final String getFoodId() {
        return this.foodId;
    }

    public final String getName() {
        return this.name;
    }

    public final String getState() {
        return this.state;
    }

    public final int getConfirmedNormalCount() {
        return this.confirmedNormalCount;
    }

    /**
     * Keeps only foodId, name and category and drops state, confirmedNormalCount and
     * lastOccurredAtMillis, so summaries of one food in different states are built from identical
     * arguments.
     */
    public final FoodWidgetFood toSummary() {
        return new FoodWidgetFood(this.foodId, this.name, this.category);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FoodWidgetAllergyItem)) {
            return false;
        }
        FoodWidgetAllergyItem item = (FoodWidgetAllergyItem) other;
        // Intrinsics.areEqual is null-safe, so a null category or lastOccurredAtMillis on both
        // sides counts as a match rather than throwing.
        if (!Intrinsics.areEqual(this.foodId, item.foodId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, item.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.category, item.category)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.state, item.state)) {
            return false;
        }
        if (this.confirmedNormalCount != item.confirmedNormalCount) {
            return false;
        }
        return Intrinsics.areEqual(this.lastOccurredAtMillis, item.lastOccurredAtMillis);
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order as hash = hash * 31 + field, with a null category
        // or lastOccurredAtMillis adding 0, and int overflow simply wraps. Integer.hashCode of the
        // count is the count itself, so a count of 3 adds 3 at that step.
        int hash = ((this.foodId.hashCode() * 31) + this.name.hashCode()) * 31;
        String category = this.category;
        int hash2 = (((((hash + (category == null ? 0 : category.hashCode())) * 31) + this.state.hashCode()) * 31) + Integer.hashCode(this.confirmedNormalCount)) * 31;
        Long lastOccurredAtMillis = this.lastOccurredAtMillis;
        return hash2 + (lastOccurredAtMillis != null ? lastOccurredAtMillis.hashCode() : 0);
    }

    @Override
    public String toString() {
        String foodId = this.foodId;
        String name = this.name;
        String category = this.category;
        String state = this.state;
        int confirmedNormalCount = this.confirmedNormalCount;
        Long lastOccurredAtMillis = this.lastOccurredAtMillis;
        // A null category or timestamp prints as the text null.
        return "FoodWidgetAllergyItem(foodId=" + foodId + ", name=" + name + ", category=" + category + ", state=" + state + ", confirmedNormalCount=" + confirmedNormalCount + ", lastOccurredAtMillis=" + lastOccurredAtMillis + ")";
    }
}

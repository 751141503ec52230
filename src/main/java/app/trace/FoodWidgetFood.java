/*
 * Holds one food entry (optional id, required name, optional category) as an immutable value with
 * field-wise equality. It also picks a display symbol by testing keyword groups, in a fixed order,
 * against the lower-cased category and name; the first group with a hit wins.
 */
package app.trace;

import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class FoodWidgetFood {
    public final String foodId;
    public final String name;
    public final String category;

    public FoodWidgetFood(String foodId, String name, String category) {
        // Only name is checked for null; foodId and category may be null, and equals, hashCode and
        // resolveEmoji all handle that.
        Intrinsics.checkNotNullParameter(name, "name");
        this.foodId = foodId;
        this.name = name;
        this.category = category;
    }

    public final String getFoodId() {
        return this.foodId;
    }

    public final String getName() {
        return this.name;
    }

    public final String getCategory() {
        return this.category;
    }

    // Picks an emoji by keyword match on category and name
    public final String resolveEmoji() {
        String category = this.category;
        if (category == null) {
            // A null category becomes empty, so the joined text starts with a space but still
            // holds the whole name.
            category = "";
        }
        String joined = category + " " + this.name;
        // Locale.ROOT lower-casing lets the English keywords match any letter case regardless of
        // device language, which the case-sensitive contains calls below rely on.
        String lowerCase = joined.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        String value = lowerCase;

        // Groups are tried top to bottom and the first hit returns, so a name containing both
        // "fish" and "egg" gets the fish group's symbol, not the egg group's.
        for (String keyword : CollectionsKt.listOf("\u6c34\u679c", "fruit", "\u82f9\u679c", "\u68a8", "\u9999\u8549", "\u8393")) {
            if (StringsKt.contains(value, keyword, false)) {
                return "\ud83c\udf4e";
            }
        }
        for (String keyword : CollectionsKt.listOf("\u852c\u83dc", "vegetable", "\u83dc", "\u74dc", "\u8c46")) {
            if (StringsKt.contains(value, keyword, false)) {
                return "\ud83e\udd6c";
            }
        }
        for (String keyword : CollectionsKt.listOf("\u9c7c", "fish", "\u867e", "\u6d77\u9c9c")) {
            if (StringsKt.contains(value, keyword, false)) {
                return "\ud83d\udc1f";
            }
        }
        for (String keyword : CollectionsKt.listOf("\u86cb", "egg")) {
            if (StringsKt.contains(value, keyword, false)) {
                return "\ud83e\udd5a";
            }
        }
        for (String keyword : CollectionsKt.listOf("\u5976", "milk", "\u9178\u5976")) {
            if (StringsKt.contains(value, keyword, false)) {
                return "\ud83e\udd5b";
            }
        }
        for (String keyword : CollectionsKt.listOf("\u8089", "meat", "\u725b", "\u732a", "\u9e21")) {
            if (StringsKt.contains(value, keyword, false)) {
                return "\ud83e\udd69";
            }
        }
        for (String keyword : CollectionsKt.listOf("\u7ca5", "\u9762", "\u7c73", "\u4e3b\u98df", "staple", "porridge")) {
            if (StringsKt.contains(value, keyword, false)) {
                return "\ud83e\udd63";
            }
        }
        // Reached only when no keyword of any group occurs in the text.
        return "\ud83c\udf7d\ufe0f";
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FoodWidgetFood)) {
            return false;
        }
        FoodWidgetFood otherFood = (FoodWidgetFood) other;
        return Intrinsics.areEqual(this.foodId, otherFood.foodId)
                && Intrinsics.areEqual(this.name, otherFood.name)
                && Intrinsics.areEqual(this.category, otherFood.category);
    }

    @Override
    public int hashCode() {
        String str = this.foodId;
        // Standard 31-multiplier combination with 0 for null fields; with foodId and category both
        // null the result is name.hashCode() * 31.
        int hashCode = ((str == null ? 0 : str.hashCode()) * 31 + this.name.hashCode()) * 31;
        String category = this.category;
        return hashCode + (category != null ? category.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "FoodWidgetFood(foodId=" + this.foodId + ", name=" + this.name + ", category=" + this.category + ")";
    }
}

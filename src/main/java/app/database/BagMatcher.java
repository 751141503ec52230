package app.database;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Bag ID helpers for matching and resolving record sources.
 */
public final class BagMatcher {
    public static final BagMatcher INSTANCE = new BagMatcher();
    /**
     * Accepts exactly "legacy:<uuid>:0"; group 1 holds the bare UUID.
     */
    public static final Regex LEGACY_BAG_ID_PATTERN = new Regex("^legacy:([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}):0$");
    public static final Regex UUID_PATTERN = new Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    /**
     * Returns true unless a legacy bag ID's UUID fails the check against a non-empty source trace ID
     */
    public final boolean matchesSource(String bagId, String sourceTraceId) {
        Intrinsics.checkNotNullParameter(bagId, "bagId");
        Intrinsics.checkNotNullParameter(sourceTraceId, "sourceTraceId");
        String legacyUuid = extractLegacyUuid(bagId);
        // Bag IDs that are not legacy, and empty source trace IDs, always match.
        return legacyUuid == null || sourceTraceId.length() == 0 || StringsKt.equals(legacyUuid, sourceTraceId, true);
    }

    /**
     * Decides how a copy of a UUID bag is handled based on its incoming and existing sources
     */
    public final String resolveSource(String bagId, String incomingSource, String existingSource) {
        Intrinsics.checkNotNullParameter(bagId, "bagId");
        Intrinsics.checkNotNullParameter(incomingSource, "incomingSource");
        Intrinsics.checkNotNullParameter(existingSource, "existingSource");
        // An empty source on either side gives "unresolved".
        if (!isUuid(bagId) || incomingSource.length() == 0 || existingSource.length() == 0) {
            return "unresolved";
        }
        // An incoming widget copy is excluded whatever the existing source is.
        if (Intrinsics.areEqual(incomingSource, "widget")) {
            return "exclude_copy";
        }
        // "reclaim_copy" applies only when just the existing copy came from the widget.
        return Intrinsics.areEqual(existingSource, "widget") ? "reclaim_copy" : "unresolved";
    }

    public final boolean isUuid(String bagId) {
        Intrinsics.checkNotNullParameter(bagId, "bagId");
        return UUID_PATTERN.matches(bagId);
    }

    public final String extractLegacyUuid(String bagId) {
        Intrinsics.checkNotNullParameter(bagId, "bagId");
        MatchResult match = LEGACY_BAG_ID_PATTERN.matchEntire(bagId);
        // Returns null when the ID is not in the legacy form.
        return match != null ? (String) match.getGroupValues().get(1) : null;
    }
}

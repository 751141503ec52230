/*
 * Builds a SQL fragment restricting trace_type to the given built-in types plus custom types,
 * passing every value as a bound argument.
 */
package app.database;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * Builder for the trace type SQL filter.
 */
public final class TraceTypeFilter {
    public static final TraceTypeFilter INSTANCE = new TraceTypeFilter();

    /**
     * Builds the SQL clause and bound args for the trace type filter.
     * Null inputs are treated as empty lists; when no types remain the clause is empty.
     */
    public final TraceTypeSelection buildTraceTypeSelection(List<String> builtInTypes, List<String> customTypes) {
        List<String> safeBuiltIn = builtInTypes != null ? builtInTypes : CollectionsKt.emptyList();
        List<String> safeCustomIds = customTypes != null ? customTypes : CollectionsKt.emptyList();
        // Each custom ID gains the prefix trace_type_custom_, so ID 7 becomes trace_type_custom_7.
        List<String> customKeys = new java.util.ArrayList<>(CollectionsKt.collectionSizeOrDefault(safeCustomIds, 10));
        for (String customId : safeCustomIds) {
            customKeys.add("trace_type_custom_" + customId);
        }
        // Built-in types come first, then custom keys, with later duplicates removed; placeholders
        // and args follow this same order.
        List<String> normalizedIn = CollectionsKt.distinct(CollectionsKt.plus(safeBuiltIn, customKeys));
        if (normalizedIn.isEmpty()) {
            return new TraceTypeSelection("", CollectionsKt.emptyList());
        }
        // maskValue turns each value into one ?, so types a and b give trace_type IN (?,?); the
        // limit of -1 means nothing is truncated.
        String inClause = "trace_type IN ("
                + CollectionsKt.joinToString(normalizedIn, ",", "", "", -1, "...",
                value -> maskValue((String) value))
                + ")";
        // When the built-in list holds trace_type_custom, an extra GLOB ? bound to
        // trace_type_custom_* also matches every prefixed custom type.
        if (safeBuiltIn.contains("trace_type_custom")) {
            String clause = " AND (" + inClause + " OR trace_type GLOB ?)";
            List<String> args = CollectionsKt.plus(normalizedIn, "trace_type_custom_*");
            return new TraceTypeSelection(clause, args);
        }
        return new TraceTypeSelection(" AND " + inClause, normalizedIn);
    }

    public static final CharSequence maskValue(String it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return "?";
    }
}

package app.database;

import F3.p_2;
import F3.x_2;

import S3.Intrinsics;

import java.util.List;

/**
 * Builder for the trace type SQL filter.
 */
public final class TraceTypeFilter {
    /**
     * Stateless; every call builds a fresh selection from its inputs.
     */
    public static final TraceTypeFilter INSTANCE = new TraceTypeFilter();

    /**
     * Builds the SQL clause and bound args for the trace type filter.
     * Null inputs are treated as empty lists; when no types remain the clause is empty.
     */
    public final TraceTypeSelection buildTraceTypeSelection(List<String> builtInTypes, List<String> customTypes) {
        List<String> safeBuiltIn = builtInTypes != null ? builtInTypes : p_2.k();
        List<String> safeCustomIds = customTypes != null ? customTypes : p_2.k();
        List<String> customKeys = new java.util.ArrayList<>(F3.q_2.u(safeCustomIds, 10));
        for (String customId : safeCustomIds) {
            // Custom IDs get the key prefix, e.g. "42" becomes "trace_type_custom_42".
            customKeys.add("trace_type_custom_" + customId);
        }
        List<String> normalizedIn = x_2.L(x_2.f0(safeBuiltIn, customKeys));
        // Empty clause and no args, so callers can append the result unchanged.
        if (normalizedIn.isEmpty()) {
            return new TraceTypeSelection("", p_2.k());
        }
        String inClause = "trace_type IN ("
                + x_2.a0(normalizedIn, ",", null, null, 0, null,
                value -> maskValue((String) value),
                30, null)
                + ")";
        // The built-in marker "trace_type_custom" also admits every custom key through GLOB; that
        // extra "?" needs its pattern in args after the IN values.
        if (safeBuiltIn.contains("trace_type_custom")) {
            String clause = " AND (" + inClause + " OR trace_type GLOB ?)";
            List<String> args = x_2.g0(normalizedIn, "trace_type_custom_*");
            return new TraceTypeSelection(clause, args);
        }
        return new TraceTypeSelection(" AND " + inClause, normalizedIn);
    }

    /**
     * Always a single placeholder, whatever the value, so no type text enters the SQL.
     */
    public static final CharSequence maskValue(String it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return "?";
    }
}

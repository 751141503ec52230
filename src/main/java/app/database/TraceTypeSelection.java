/*
 * Immutable pair of a SQL clause fragment and its positional arguments, as built by
 * TraceTypeFilter. The argument list must hold one value for each ? in the clause, in order.
 * equals and hashCode cover both parts.
 */
package app.database;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/** SQL clause and bound args of a trace type filter. */
public final class TraceTypeSelection {
    public final String clause;
    public final List<String> args;

    /**
     * Both parts must be non-null; TraceTypeFilter returns an empty clause with an empty list when
     * there is nothing to filter.
     */
    public TraceTypeSelection(String clause, List<String> args) {
        Intrinsics.checkNotNullParameter(clause, "clause");
        Intrinsics.checkNotNullParameter(args, "args");
        this.clause = clause;
        this.args = args;
    }

    public final String getClause() {
        return this.clause;
    }

    public final List<String> getArgs() {
        return this.args;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof TraceTypeSelection)) return false;
        TraceTypeSelection traceTypeSelection = (TraceTypeSelection) obj;
        if (!Intrinsics.areEqual(this.clause, traceTypeSelection.clause)) return false;
        if (!Intrinsics.areEqual(this.args, traceTypeSelection.args)) return false;
        return true;
    }

    public int hashCode() {
        return this.clause.hashCode() * 31 + this.args.hashCode();
    }

    public String toString() {
        return "TraceTypeSelection(clause=" + this.clause + ", args=" + this.args + ")";
    }
}

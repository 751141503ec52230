/*
 * IllegalStateException that wraps a cause together with a diagnostics map. Its message is taken
 * from the cause, and the map is stored as given and returned by the getter.
 */
package app.database;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

/**
 * Exception carrying diagnostics along with the original cause.
 */
public final class TraceSyncException extends IllegalStateException {
    public final Map diagnostics;

    public TraceSyncException(Map diagnostics, Exception cause) {
        super(cause.getMessage(), cause);
        Intrinsics.checkNotNullParameter(diagnostics, "diagnostics");
        Intrinsics.checkNotNullParameter(cause, "cause");
        this.diagnostics = diagnostics;
    }

    public final Map getDiagnostics() {
        return this.diagnostics;
    }
}

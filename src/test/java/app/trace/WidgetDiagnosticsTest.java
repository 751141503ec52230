/*
 * Checks that WidgetDiagnostics keeps a request id for the length of a runWithScope block, and
 * that nested runUpdate and runWithRow calls read the same id through currentRequestId. Once the
 * block returns, the id is gone from the thread.
 */
package app.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A widget refresh's request id follows its renders and rows, and leaves the thread with the block. */
@RunWith(RobolectricTestRunner.class)
public class WidgetDiagnosticsTest {
    private final WidgetDiagnostics diagnostics = WidgetDiagnostics.INSTANCE;

    @Test
    public void aScopesRequestIdCarriesIntoRendersAndRowsAndEndsWithTheBlock() {
        String[] seen = new String[3];
        diagnostics.runWithScope("req-1", "feeding_widget_update", () -> diagnostics.runUpdate(7, () ->
                diagnostics.runWithRow(2, "trace_type_sleep", () -> seen[0] = diagnostics.currentRequestId())));
        assertEquals("req-1", seen[0]);
        // After runWithScope returns, the thread has no id again.
        assertNull(diagnostics.currentRequestId());

        // A malformed id from a caller is replaced; outside any scope a row carries no id.
        diagnostics.runWithScope("req 1; drop", "unknown", () -> seen[1] = diagnostics.currentRequestId());
        // An id containing spaces or punctuation is replaced by a generated one of the form "n" +
        // letters and digits + "-" + digits.
        assertTrue(seen[1], seen[1].matches("n[0-9a-z]+-[0-9]+"));
        diagnostics.runWithRow(1, "trace_type_sleep", () -> seen[2] = diagnostics.currentRequestId());
        // Without an enclosing scope, runWithRow does not create an id.
        assertNull(seen[2]);
    }
}

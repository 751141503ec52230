/*
 * Covers three parts of external-file import. ImportIntentChecker decides whether an incoming
 * intent is a file to import and what to call it. ExternalFileReader reads the opened stream under
 * a byte limit, and PendingValue holds a delivered value until one consumer takes it. Each is
 * tested on its own, through its singleton or constructor, with plain inputs.
 */
package extfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExternalFileImportTest {
    private static final String VIEW = "android.intent.action.VIEW";

    @Test
    public void importCheckerAcceptsOnlyAViewOfTheThreeFileKindsAndNamesTheFile() {
        ImportIntentChecker checker = ImportIntentChecker.INSTANCE;
        // An upper-case extension still matches, so the name check does not depend on case; the
        // next two lines show that a text MIME type alone, or the vendor type alone, is also
        // enough.
        assertTrue(checker.shouldImport(VIEW, null, null, "Records.XLSX"));
        assertTrue(checker.shouldImport(VIEW, "text/plain", null, null));
        assertTrue(checker.shouldImport(VIEW, null, "application/vnd.brightleaf.moonvifood", "content"));
        // Image types are refused even when a file name is given, and any action other than VIEW
        // is refused whatever the content.
        assertFalse(checker.shouldImport(VIEW, "image/png", "image/png", "photo.png"));
        assertFalse(checker.shouldImport("android.intent.action.SEND", "text/plain", null, "notes.txt"));

        // With no usable name, the file gets a prefix, the given number and an extension from the
        // MIME type; a null type gives the spreadsheet extension, so 42 becomes the name asserted
        // here.
        assertEquals("brightleaf_import_42.xlsx", checker.resolveFileName(null, null, 42));
        assertEquals("brightleaf_import_7.txt", checker.resolveFileName("  ", "text/plain", 7));
        assertEquals("backup.moonvifood", checker.resolveFileName("backup", "application/vnd.brightleaf.moonvifood", 1));
        // A name that already has an extension keeps it even when the MIME type points to another
        // kind; only a bare name like backup gets an extension appended.
        assertEquals("notes.TXT", checker.resolveFileName("notes.TXT", "application/vnd.brightleaf.moonvifood", 1));
    }

    @Test
    public void readerReadsUpToTheLimitAndRefusesMissingEmptyOrOversizedContent() throws IOException {
        byte[] content = "hello".getBytes(StandardCharsets.UTF_8);
        // A stream of exactly the limit, five bytes against a limit of 5, is still accepted.
        assertArrayEquals(content, ExternalFileReader.INSTANCE.readBytes(5, () -> new ByteArrayInputStream(content)));

        AtomicInteger closed = new AtomicInteger();
        // The close override counts calls so the test can see that the reader releases the stream
        // after rejecting it.
        ByteArrayInputStream tooLarge = new ByteArrayInputStream(content) {
            @Override
            public void close() {
                closed.incrementAndGet();
            }
        };
        // Five bytes against a limit of 4 must fail, and the assert that follows shows close ran
        // exactly once.
        IllegalStateException error = assertThrows(IllegalStateException.class, () -> ExternalFileReader.INSTANCE.readBytes(4, () -> tooLarge));
        assertEquals("外部文件超过大小限制", error.getMessage());
        assertEquals(1, closed.get());
        error = assertThrows(IllegalStateException.class, () -> ExternalFileReader.INSTANCE.readBytes(4, () -> new ByteArrayInputStream(new byte[0])));
        assertEquals("外部文件内容为空", error.getMessage());
        // An opener that returns null, empty content and oversized content each fail with a
        // message of their own.
        error = assertThrows(IllegalStateException.class, () -> ExternalFileReader.INSTANCE.readBytes(4, () -> null));
        assertEquals("无法打开外部文件", error.getMessage());
    }

    @Test
    public void pendingValueSignalsADeliveryAndHandsTheValueOutOnce() {
        AtomicInteger signalled = new AtomicInteger();
        PendingValue pending = new PendingValue(() -> {
            signalled.incrementAndGet();
            return Unit.INSTANCE;
        });
        // Delivery runs the callback once; take then hands back the value and clears it, so the
        // second take sees null.
        pending.deliver("content://import/1");
        assertEquals(1, signalled.get());
        assertEquals("content://import/1", pending.take());
        assertNull(pending.take());
    }
}

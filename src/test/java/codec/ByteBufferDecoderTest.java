/*
 * Builds an event-message payload byte by byte, hands it to ByteBufferDecoder as a MetadataDecoder
 * and checks that every field comes back in one EventMessage. The payload order is scheme URI,
 * value, duration, id, then the message bytes up to the end of the buffer.
 */
package codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.MetadataDecoder;
import androidx.media3.extractor.metadata.MetadataInputBuffer;
import androidx.media3.extractor.metadata.emsg.EventMessage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteBufferDecoderTest {
    @Test
    public void decodesAnEmsgPayloadIntoItsEventMessage() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Both strings end in a NUL byte because the layout carries them as terminated strings;
        // the asserts expect the text without that byte.
        out.write("urn:scte:scte35:2014:bin\0".getBytes(StandardCharsets.UTF_8));
        out.write("1\0".getBytes(StandardCharsets.UTF_8));
        // DataOutputStream writes each long as eight big-endian bytes, so 3000 must read back as
        // durationMs 3000 and 42 as id.
        out.writeLong(3000L);
        out.writeLong(42L);
        out.write(new byte[] {7, 8, 9});
        MetadataInputBuffer input = new MetadataInputBuffer();
        input.ensureSpaceForWrite(bytes.size());
        input.data.put(bytes.toByteArray());
        // Flipping moves the read position back to zero and sets the limit to the written size;
        // without it the decoder would find no bytes left to read.
        input.flip();

        MetadataDecoder decoder = new ByteBufferDecoder();
        Metadata metadata = decoder.decode(input);

        assertEquals(1, metadata.length());
        EventMessage message = (EventMessage) metadata.get(0);
        assertEquals("urn:scte:scte35:2014:bin", message.schemeIdUri);
        assertEquals("1", message.value);
        assertEquals(3000L, message.durationMs);
        assertEquals(42L, message.id);
        assertArrayEquals(new byte[] {7, 8, 9}, message.messageData);
    }
}

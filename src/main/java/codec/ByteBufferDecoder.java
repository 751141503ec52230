/*
 * Decodes a metadata buffer into a single EventMessage entry. decode wraps the buffer's backing
 * array, up to its limit, in a ParsableByteArray, and readEntry reads from it in a fixed order:
 * two null-terminated strings, two longs, then all remaining bytes as the payload.
 */
package codec;

import java.nio.ByteBuffer;
import java.util.Arrays;

import androidx.media3.common.Metadata;

import androidx.media3.common.util.ParsableByteArray;

import androidx.media3.extractor.metadata.MetadataInputBuffer;

import androidx.media3.extractor.metadata.SimpleMetadataDecoder;

import androidx.media3.extractor.metadata.emsg.EventMessage;

public final class ByteBufferDecoder extends SimpleMetadataDecoder {
    @Override // SimpleMetadataDecoder
    /**
     * 解码二进制条目为 Metadata。
     *
     * @param codec 输入缓冲。
     * @param buf 原始字节缓冲。
     * @return 解码后的实体。
     */
    public Metadata decode(final MetadataInputBuffer codec, final ByteBuffer buf) {
        // Reading starts at index zero of the backing array and stops at limit, ignoring the
        // buffer's position; buf must be array-backed, otherwise array() throws.
        Metadata.Entry[] entries = {readEntry(new ParsableByteArray(buf.array(), buf.limit()))};
        return new Metadata(entries);
    }

    /**
     * 从字节数组中依次读取两个字符串、两个长整数与剩余数据。
     */
    public EventMessage readEntry(final ParsableByteArray data) {
        // checkNotNull turns a null result from the string read into an immediate failure instead
        // of a null field.
        String first = (String) androidx.media3.common.util.Assertions.checkNotNull(data.readNullTerminatedString());
        String second = (String) androidx.media3.common.util.Assertions.checkNotNull(data.readNullTerminatedString());
        // Each long takes 8 big-endian bytes; with strings "a" and "b" (2 bytes each with
        // terminators) the longs occupy bytes 4–19 and the payload starts at 20.
        long firstValue = data.readLong();
        long secondValue = data.readLong();
        // The payload is copied, so it does not alias the input array.
        byte[] payload = Arrays.copyOfRange(data.getData(), data.getPosition(), data.limit());
        return new EventMessage(first, second, firstValue, secondValue, payload);
    }
}

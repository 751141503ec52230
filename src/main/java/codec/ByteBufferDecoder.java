package codec;

import java.nio.ByteBuffer;
import java.util.Arrays;

import s0.H_2;

import v0.A_2;

import V0.b_2;

import V0.c_2;

import X0.a_2;

public final class ByteBufferDecoder extends c_2 {
    @Override // V0.c_2
    /**
     * 解码二进制条目为 H_2。
     *
     * @param codec 输入缓冲。
     * @param buf 原始字节缓冲。
     * @return 解码后的实体。
     */
    public H_2 b(final b_2 codec, final ByteBuffer buf) {
        // Each buffer yields exactly one entry. buf.array() throws for a buffer without an
        // accessible array.
        H_2.b_2[] entries = {readEntry(new A_2(buf.array(), buf.limit()))};
        return new H_2(entries);
    }

    /**
     * 从字节数组中依次读取两个字符串、两个长整数与剩余数据。
     */
    public a_2 readEntry(final A_2 data) {
        // Fields are read in a fixed order, and reordering shifts every later field.
        String first = (String) v0.a_2.e(data.A());
        String second = (String) v0.a_2.e(data.A());
        long firstValue = data.z();
        long secondValue = data.z();
        // A copy is taken, so the payload does not share the source array.
        byte[] payload = Arrays.copyOfRange(data.e(), data.f(), data.g());
        return new a_2(first, second, firstValue, secondValue, payload);
    }
}

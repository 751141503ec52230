/*
 * Reads a whole stream into a byte array under a size cap. readBytes opens the stream through the
 * caller's callback, copies it in 8 KB chunks and closes it on both success and failure. It throws
 * IllegalStateException for a null stream, for data over the limit and for an empty result.
 */
package extfile;

import kotlin.jvm.internal.Intrinsics;

import kotlin.io.CloseableKt;

import kotlin.jvm.functions.Function0;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 外部文件读取工具。
 * 将输入流读取为 ByteArray，统一大小限制检查与异常消息。
 */
public final class ExternalFileReader {

    public static final ExternalFileReader INSTANCE = new ExternalFileReader();

    /**
     * 从输入流读取全部字节。
     *
     * @param maxSize 最大允许字节数
     * @param openStream 打开输入流的回调，可返回 null
     * @return 读取到的 ByteArray
     * @throws IOException 读取失败
     */
    public final byte[] readBytes(int maxSize, Function0 openStream) throws IOException {
        Intrinsics.checkNotNullParameter(openStream, "openStream");
        var input = (InputStream) openStream.invoke();
        if (input == null) {
            throw new IllegalStateException("无法打开外部文件");
        }
        final byte[] bytes;
        try {
            var output = new ByteArrayOutputStream();
            var buffer = new byte[8192];
            var read = 0;
            while ((read = input.read(buffer)) >= 0) {
                // The check runs before writing, so the total never exceeds maxSize; with maxSize
                // 10000, after 8192 bytes a 2000-byte read exceeds the 1808 left and throws. A
                // maxSize of zero rejects any data.
                if (read > maxSize - output.size()) {
                    throw new IllegalStateException("外部文件超过大小限制");
                }
                output.write(buffer, 0, read);
            }
            bytes = output.toByteArray();
        } catch (Throwable e) {
            // 关闭输入流，保留原始异常后重新抛出
            CloseableKt.closeFinally(input, e);
            throw e;
        }
        // The stream is closed before the empty check, so that failure leaves nothing open.
        CloseableKt.closeFinally(input, null);
        // An empty stream is treated as an error rather than returned as an empty array.
        if (bytes.length == 0) {
            throw new IllegalStateException("外部文件内容为空");
        }
        return bytes;
    }
}

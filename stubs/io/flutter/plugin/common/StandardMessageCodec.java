// Stand-in for Flutter's StandardMessageCodec: values pass through the stand-in messenger unencoded.
package io.flutter.plugin.common;

/**
 * Empty here, while Flutter's encodes values in its binary format.
 */
public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}

// Stand-in for Flutter's StandardMethodCodec: calls and replies pass through the stand-in messenger unencoded.
package io.flutter.plugin.common;

/**
 * Empty, and implementing no codec interface, unlike Flutter's.
 */
public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();
}

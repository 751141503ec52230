/*
 * Stands in for the Dart side in tests. call sends a MethodCall to a named channel through the
 * engine's executor and pumps the main looper until the reply arrives; map builds the argument map
 * Dart would send.
 */
package top.ralriria.apk;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.robolectric.shadows.ShadowLooper;

/** Plays the Dart side: calls a channel method through the engine's messenger and waits for the reply. */
public final class Dart {
    private Dart() {
    }

    public static MethodChannel.Envelope call(FlutterEngine engine, String channel, String method, Object args) {
        AtomicReference<Object> reply = new AtomicReference<>();
        // A null reply is stored as the string "null" so the loop below can tell an answer that
        // carried nothing from no answer yet; the later type check then rejects it.
        engine.getDartExecutor().dartSend(channel, new MethodCall(method, args), value -> reply.set(value == null ? "null" : value));
        // Runs up to 400 rounds of idling the main looper and sleeping 10 ms, about four seconds,
        // before giving up.
        for (int i = 0; i < 400 && reply.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            if (reply.get() == null) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // Anything that is not an Envelope, including the stored "null", fails the test with the
        // channel and method named.
        if (!(reply.get() instanceof MethodChannel.Envelope)) {
            throw new AssertionError("no reply from " + channel + "#" + method);
        }
        return (MethodChannel.Envelope) reply.get();
    }

    /** Arguments as the Dart side sends them: a map of the given key/value pairs. */
    public static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Pairs must come as key, value, key, value, and every key must be a string; an odd count
        // reads past the end of the array and throws.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }
}

/*
 * Drives the shared-preferences method channel the way Dart does, through the engine of a started
 * MainActivity. It checks each typed setter and getter, key listing, removal, reload and clear
 * against the native preferences file. The second test covers invokeForAccountSession, which runs
 * a nested preferences call only while the stored auth_session_id still matches the caller's
 * session.
 */
package flutter.sharedprefs;

import static org.junit.Assert.assertEquals;
import static top.ralriria.apk.Dart.map;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import top.ralriria.apk.Dart;
import top.ralriria.apk.MainActivity;

/** The preferences channel as the Dart side calls it, then its account-session gate. */
@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesPluginTest {
    private FlutterEngine engine;

    @Before
    public void start() {
        // Each test starts a fresh activity, so the channel is registered on an engine that
        // belongs to this test's application.
        engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
    }

    private MethodChannel.Envelope reply(String method, Object args) {
        return Dart.call(engine, "top.ralriria/shared_preferences", method, args);
    }

    /**
     * When a call is answered with an error, the assert fails with the method name and the whole
     * envelope, so the message shows which step failed.
     */
    private Object ok(String method, Object args) {
        MethodChannel.Envelope envelope = reply(method, args);
        assertTrue(method + " -> " + envelope, envelope.success);
        return envelope.result;
    }

    @Test
    public void everyTypeRoundTripsThenKeysRemoveClearAndReload() {
        assertEquals(true, ok("setString", map("key", "name", "value", "Mia")));
        assertEquals(true, ok("setBool", map("key", "on", "value", true)));
        assertEquals(true, ok("setInt", map("key", "count", "value", 42)));
        // This value is above the int range, which is why the long setter and getter are tested
        // apart from the int pair.
        assertEquals(true, ok("setLong", map("key", "ts", "value", 1700000000123L)));
        assertEquals(true, ok("setDouble", map("key", "scale", "value", 1.5)));
        assertEquals(true, ok("setStringList", map("key", "tags", "value", Arrays.asList("a", "b"))));
        assertEquals("Mia", ok("getString", map("key", "name")));
        assertEquals(true, ok("getBool", map("key", "on")));
        assertEquals(42, ok("getInt", map("key", "count")));
        assertEquals(1700000000123L, ok("getLong", map("key", "ts")));
        assertEquals(1.5, ok("getDouble", map("key", "scale")));
        // Both sides become sets because the test pins only the members of the list, not their
        // order.
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), new HashSet<>((List<?>) ok("getStringList", map("key", "tags"))));
        // A key that was never written reads back as null, not as an error.
        assertNull(ok("getBool", map("key", "absent")));
        assertEquals(new HashSet<>(Arrays.asList("name", "on", "count", "ts", "scale", "tags")), new HashSet<>((List<?>) ok("getKeys", null)));

        assertEquals(true, ok("remove", map("key", "name")));
        assertNull(ok("getString", map("key", "name")));
        // A getter called with no key argument is answered with an error envelope carrying
        // INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", reply("getInt", map()).errorCode);

        // A value written natively to the same file reads back through the channel after reload.
        RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("native", "yes").commit();
        // reload has to come before the read below, because the native write went straight to the
        // file the channel reads from.
        assertEquals(true, ok("reload", null));
        assertEquals("yes", ok("getString", map("key", "native")));

        assertEquals(true, ok("clear", null));
        // clear empties every key, including the one written natively.
        assertTrue(((List<?>) ok("getKeys", null)).isEmpty());
    }

    @Test
    public void theAccountSessionGatePassesOnlyTheCurrentSession() {
        // The stored auth_session_id is the value the gate compares each call's sessionId against.
        ok("setString", map("key", "auth_session_id", "value", "s1"));
        // The nested method and its arguments run as if they had been sent directly, and the
        // nested call's result becomes the reply.
        assertEquals(true, ok("invokeForAccountSession", map("sessionId", "s1", "method", "setInt", "arguments", map("key", "n", "value", 7))));
        assertEquals(7, ok("invokeForAccountSession", map("sessionId", "s1", "method", "getInt", "arguments", map("key", "n"))));
        // An older id, a blank id and a missing id are all refused the same way.
        for (String stale : new String[] {"s0", " ", null}) {
            MethodChannel.Envelope refused = reply("invokeForAccountSession", map("sessionId", stale, "method", "setInt", "arguments", map("key", "n", "value", 8)));
            assertEquals("ACCOUNT_SESSION_CHANGED", refused.errorCode);
        }
        // The refused writes of 8 changed nothing, so the value is still 7.
        assertEquals(7, ok("getInt", map("key", "n")));
        // A call with a session id but no nested method is an argument error, not a session error.
        assertEquals("INVALID_ARGS", reply("invokeForAccountSession", map("sessionId", "s1")).errorCode);

        ok("setString", map("key", "auth_session_id", "value", "transition"));
        // While the stored id is the transition marker, nothing passes: not a caller presenting
        // that same value, and not the former session s1.
        assertEquals("ACCOUNT_SESSION_CHANGED", reply("invokeForAccountSession", map("sessionId", "transition", "method", "getKeys")).errorCode);
        assertFalse(reply("invokeForAccountSession", map("sessionId", "s1", "method", "getKeys")).success);
    }
}

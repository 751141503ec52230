/*
 * Tests the sleep-audio rules apart from the playback service. ValteNoLogic chooses the widget
 * toggle action, the outcome of a command and the state after a timer check. ValteNoStore holds a
 * shared state that it hands to a listener and pushes to Dart over a registered MethodChannel.
 * ProtectedResources maps track ids to salted-hash asset paths and decrypts them. The store test
 * sets global fields and registrations, and its finally block clears them so that later tests
 * start empty.
 */
package app.valteno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The sleep-audio rules that stand without the service: state transitions, the store, the protected asset names. */
@RunWith(RobolectricTestRunner.class)
public class ValteNoRulesTest {
    /**
     * Every state uses volume 0.4; the timer count 5 is set only when a timer end is given.
     */
    private static ValteNoState state(String status, String trackId, Long timerEnd) {
        return new ValteNoState(status, trackId, 0.4, timerEnd, timerEnd == null ? null : 5, null, false);
    }

    @Test
    public void widgetButtonAndCommandFollowThePlaybackState() {
        ValteNoLogic logic = ValteNoLogic.INSTANCE;
        // A null track id gives CHOOSE whatever the state.
        assertEquals(ToggleAction.CHOOSE, logic.resolveToggleAction(null, true, state("idle", null, null), true));
        // With the second flag false the answer is CHOOSE, even while the same track plays.
        assertEquals(ToggleAction.CHOOSE, logic.resolveToggleAction("rain", false, state("playing", "rain", null), true));
        // When the same track is playing the toggle pauses it, and when it is paused (next line)
        // the toggle plays it.
        assertEquals(ToggleAction.PAUSE, logic.resolveToggleAction("rain", true, state("playing", "rain", null), false));
        assertEquals(ToggleAction.PLAY, logic.resolveToggleAction("rain", true, state("paused", "rain", null), false));
        // Another track playing asks the user to choose instead of pausing it.
        assertEquals(ToggleAction.CHOOSE, logic.resolveToggleAction("rain", true, state("playing", "ocean", null), false));
        // Idle with the last flag true plays the requested track directly.
        assertEquals(ToggleAction.PLAY, logic.resolveToggleAction("rain", true, state("idle", null, null), true));

        // PLAY from idle starts playback whether or not a track is remembered; from paused it
        // resumes.
        assertEquals(CommandOutcome.START, logic.resolveCommand(ValteNoCommand.PLAY, state("idle", null, null)));
        assertEquals(CommandOutcome.START, logic.resolveCommand(ValteNoCommand.PLAY, state("idle", "rain", null)));
        assertEquals(CommandOutcome.RESUME, logic.resolveCommand(ValteNoCommand.PLAY, state("paused", "rain", null)));
        // PLAY while already playing and PAUSE while already paused both do nothing.
        assertEquals(CommandOutcome.NONE, logic.resolveCommand(ValteNoCommand.PLAY, state("playing", "rain", null)));
        assertEquals(CommandOutcome.PAUSE, logic.resolveCommand(ValteNoCommand.PAUSE, state("playing", "rain", null)));
        assertEquals(CommandOutcome.NONE, logic.resolveCommand(ValteNoCommand.PAUSE, state("paused", "rain", null)));
    }

    @Test
    public void timerResetsWhenInactiveAndStopsAtItsEnd() {
        ValteNoLogic logic = ValteNoLogic.INSTANCE;
        ValteNoState running = state("playing", "rain", 1000L);
        // Before the end the very same instance comes back, not a copy.
        assertSame(running, logic.checkTimer(running, true, 999L));
        ValteNoState expired = logic.checkTimer(running, true, 1000L);
        // At the end, which counts as reached, the state turns idle: the track and timer fields
        // are cleared, the volume stays, and the reason is "timer".
        assertEquals(new ValteNoState("idle", null, 0.4, null, null, "timer", false), expired);
        // A false activity flag resets to idle with no reason, whatever the time.
        assertEquals(new ValteNoState("idle", null, 0.4, null, null, null, false), logic.checkTimer(running, false, 0L));
        ValteNoState noTimer = state("playing", "rain", null);
        // Without a timer end there is never an expiry, even at Long.MAX_VALUE.
        assertSame(noTimer, logic.checkTimer(noTimer, true, Long.MAX_VALUE));
    }

    @Test
    public void storeUpdatesReachTheListenerAndTheDartSide() {
        // A fresh DartExecutor records outgoing messages, so the test can read what the store
        // pushed.
        DartExecutor dart = new DartExecutor();
        ChannelRegistry.INSTANCE.register(new MethodChannel(dart, "top.ralriria/sleep_audio"));
        List<ValteNoState> heard = new ArrayList<>();
        ValteNoStore store = ValteNoStore.INSTANCE;
        // The shared state field is written directly to set up the playing case.
        ValteNoStore.state = state("playing", "rain", null);
        store.setListener(s -> heard.add((ValteNoState) s));
        try {
            // While playing, a new default volume does not touch the current 0.4.
            store.setDefaultVolume(0.9);
            assertEquals(0.4, store.getState().getVolume(), 0.0);
            ValteNoState paused = store.update(s -> ((ValteNoState) s).copy("paused", "rain", 0.4, null, null, null, false));
            ValteNoStore.state = state("idle", null, null);
            // Once idle, the state takes the new default of 0.9.
            store.setDefaultVolume(0.9);
            assertEquals(0.9, store.getState().getVolume(), 0.0);
            // Listener calls and channel pushes are posted to the main looper and only run when it
            // is idled.
            ShadowLooper.idleMainLooper();
            // The listener heard both changes, in order: the pause and then the volume change.
            assertEquals(Arrays.asList(paused, store.getState()), heard);
            List<Object> pushed = dart.messagesToDart("top.ralriria/sleep_audio");
            // Each change was pushed once, and the first push reports the paused status with
            // nativePersistsRecent set.
            assertEquals(2, pushed.size());
            MethodCall first = (MethodCall) pushed.get(0);
            assertEquals("stateChanged", first.method);
            assertEquals("paused", ((Map) first.arguments).get("status"));
            assertEquals(true, ((Map) first.arguments).get("nativePersistsRecent"));
        } finally {
            // Both registrations are global, so they are cleared even when an assertion fails.
            store.setListener(null);
            ChannelRegistry.INSTANCE.register(null);
        }
    }

    @Test
    public void protectedAssetsAreNamedBySaltedHashAndReadBack() throws Exception {
        ProtectedResources resources = ProtectedResources.INSTANCE;
        // The expected name is the MD5 of the id's UTF-8 bytes followed by the salt, written as
        // lower-case hex.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update("rain".getBytes("UTF-8"));
        md5.update(KeyMaterial.INSTANCE.buildHashSalt());
        StringBuilder hex = new StringBuilder();
        for (byte b : md5.digest()) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        // Audio lives under "r/" with ".bin" and images under "i/" with ".png", both named by the
        // same hash.
        assertEquals("flutter_assets/assets/r/" + hex + ".bin", resources.rawPath("rain"));
        assertEquals("flutter_assets/assets/i/" + hex + ".png", resources.imagePath("rain"));
        // Upper-case ids and path segments such as "../" are rejected before any hashing.
        assertThrows(IllegalArgumentException.class, () -> resources.rawPath("Rain"));
        assertThrows(IllegalArgumentException.class, () -> resources.rawPath("../rain"));

        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        byte[] audio = resources.readProtectedResource(assets, "rain");
        // The decrypted data begins with "RIFF".
        assertArrayEquals("RIFF".getBytes("US-ASCII"), Arrays.copyOf(audio, 4));
        // Input that starts with the magic bytes but is only 20 bytes long is rejected, and so are
        // 40 zero bytes whose magic does not match.
        byte[] tooShort = Arrays.copyOf(ProtectedResources.magic, 20);
        assertThrows(IllegalArgumentException.class, () -> resources.decrypt(tooShort));
        byte[] badMagic = new byte[40];
        assertThrows(IllegalArgumentException.class, () -> resources.decrypt(badMagic));
        byte[] wiped = {1, 2, 3};
        // wipe zeroes the array in place and accepts null without throwing.
        resources.wipe(wiped);
        resources.wipe(null);
        assertArrayEquals(new byte[3], wiped);
        // The decoded audio is longer than a 44-byte header, so it holds samples too.
        assertTrue(audio.length > 44);
    }
}

/*
 * Runs the voice recorder plugin through a real MainActivity's Flutter engine. A shadow microphone
 * supplies samples, calls go over the "top.ralriria/voice_recorder" channel, and events are read
 * from its "/events" stream. A recording is started per session id and later stopped or cancelled,
 * writing a WAV file in the app's cache directory. Events and replies are delivered on the main
 * looper, so the tests idle it, polling with idleUntil where work runs in the background. tearDown
 * removes the shadow source so other tests get the default microphone.
 */
package app.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import top.ralriria.apk.Dart;
import top.ralriria.apk.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderPluginTest {
    private static final String CHANNEL = "top.ralriria/voice_recorder";
    private static final String EVENTS = CHANNEL + "/events";
    private static final Map<String, Object> SESSION = Collections.singletonMap("sessionId", "s1");
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private FlutterEngine engine;

    @Before
    public void setUp() {
        // A microphone that hears a steady tone, a 1280-sample chunk every 20 ms.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // Alternating ±8,000 samples give a steady, non-zero level for the meter.
                    data[offset + i] = (short) (i % 2 == 0 ? 8000 : -8000);
                }
                try {
                    // The sleep paces reads in real time, so meter events arrive over time and the
                    // duration grows.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the recording thread can still see a stop
                    // request.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // Building and setting up the activity creates the engine with the plugin's channels
        // registered.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = activity.getFlutterEngine();
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    /**
     * Polls for up to 300 rounds of 10 ms, about 3 s, idling the main looper each round because
     * events are delivered there.
     */
    private void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void permissionAnswersTheMicrophoneGrant() {
        AtomicReference<Object> reply = new AtomicReference<>();
        // The reply is caught as an envelope and stays empty until the permission result comes
        // back.
        engine.getDartExecutor().dartSend(CHANNEL, new MethodCall("permission", null), reply::set);
        ShadowLooper.idleMainLooper();
        assertEquals(7129, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Feeding a grant back with the same request code resolves the pending call to true.
        activity.onRequestPermissionsResult(7129, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(true, ((MethodChannel.Envelope) reply.get()).result);
    }

    @Test
    public void startRecordsAWavWithMeterEventsAndStopAnswersItsFileAndDuration() throws Exception {
        // Listening first makes the plugin send events for the test to read.
        engine.getDartExecutor().dartSend(EVENTS, new MethodCall("listen", null), reply -> { });
        assertTrue(Dart.call(engine, CHANNEL, "start", SESSION).success);
        // A second session is refused with BUSY while s1 records.
        assertEquals("BUSY", Dart.call(engine, CHANNEL, "start", Collections.singletonMap("sessionId", "s2")).errorCode);
        // Waits for more than two events so there is audio and at least one meter reading before
        // stopping.
        idleUntil(() -> engine.getDartExecutor().messagesToDart(EVENTS).size() > 2);
        Map<?, ?> stopped = (Map<?, ?>) Dart.call(engine, CHANNEL, "stop", SESSION).result;

        File wav = new File((String) stopped.get("path"));
        assertEquals(app.getCacheDir(), wav.getParentFile());
        double duration = (Double) stopped.get("duration");
        assertTrue(duration > 0);
        byte[] header = new byte[44];
        try (RandomAccessFile file = new RandomAccessFile(wav, "r")) {
            file.readFully(header);
            // 16,000 samples per second at two bytes each is 32,000 bytes per second; for example,
            // 0.5 s gives 44 + 16,000 = 16,044 bytes.
            assertEquals(44 + Math.round(duration * 32_000), file.length());
        }
        ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(header, 0, 4));
        assertEquals("WAVEfmt ", new String(header, 8, 8));
        // The sample rate sits at byte offset 24 of the header.
        assertEquals(16_000, fields.getInt(24));
        List<Object> events = engine.getDartExecutor().messagesToDart(EVENTS);
        Map<?, ?> meter = (Map<?, ?>) events.get(0);
        assertEquals("meter", meter.get("event"));
        // The ±8,000 tone gives a meter level above 0.06.
        assertTrue((Double) meter.get("level") > 0.06);
        // Stopping closes the stream with an "ended" event.
        assertEquals("ended", ((Map<?, ?>) events.get(events.size() - 1)).get("event"));
    }

    @Test
    public void cancelDeletesTheRecordingAndCleanupClearsOldFiles() throws Exception {
        // A file that matches the recording prefix but belongs to no session.
        File old = new File(app.getCacheDir(), "ralriria-quick-voice-old.wav");
        assertTrue(old.createNewFile());
        assertTrue(Dart.call(engine, CHANNEL, "start", SESSION).success);
        // Only the new session's file is matched; the seeded "-old.wav" file is excluded.
        File[] current = app.getCacheDir().listFiles((dir, name) -> name.startsWith("ralriria-quick-voice-") && !name.endsWith("-old.wav"));
        assertEquals(1, current.length);

        // cleanup deletes the stray file but keeps the file of the recording in progress.
        Dart.call(engine, CHANNEL, "cleanup", null);
        assertFalse(old.exists());
        assertTrue(current[0].exists());
        // cancel answers null right away and deletes the file later, so the test waits for it to
        // go.
        assertNull(Dart.call(engine, CHANNEL, "cancel", SESSION).result);
        idleUntil(() -> !current[0].exists());
        assertFalse(current[0].exists());
    }
}

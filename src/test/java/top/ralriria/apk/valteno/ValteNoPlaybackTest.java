/*
 * Exercises the sleep-audio feature through each way it is started: method calls on its channel
 * through the activity's engine, taps on the home-screen widget, and the media session the
 * playback service exposes. Play state is shared through the static ValteNoStore, the service runs
 * the player and the widget reads WidgetStore. For that reason setUp resets those statics, and
 * each test advances time with run, which also performs any service start the app requested. Calls
 * and widget taps are checked against the same store and the same service instance.
 */
package top.ralriria.apk.valteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.database.DatabaseHandler;
import app.valteno.ValteNoState;
import app.valteno.ValteNoStore;
import app.valteno.WidgetStore;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import top.ralriria.apk.MainActivity;
import top.ralriria.apk.R;
import top.ralriria.apk.widget.ValteNoWidgetProvider;

/** The sleep-audio jobs from their starts: Dart calls through the engine, widget taps, the service as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class ValteNoPlaybackTest {
    private static final String CHANNEL = "top.ralriria/sleep_audio";
    private Application app;
    private MainActivity activity;
    /**
     * Kept across run calls so a later start is delivered to the service already created, not to a
     * second one.
     */
    private ServiceController<ValteNoPlaybackService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // WorkManager can be initialized only once per process; a second initialize would throw.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(app, new Configuration.Builder().build());
        }
        // Both stores are static and survive from the previous test, so they are reset to a fresh
        // state before the activity starts.
        WidgetStore.appContext = null;
        ValteNoStore.state = new ValteNoState(null, null, 0.0, null, null, null, false, 127, null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Only a service that is still alive is destroyed; a test that never started playback
        // leaves instance null and service unset.
        if (ValteNoPlaybackService.instance != null) {
            service.destroy();
        }
    }

    /**
     * Lets time pass (the clock moves 1 ms per 2 ms of real time, so background loads beat the watchdogs); a
     * service start that Android would perform is performed as Android does it.
     */
    private void run(long ms) {
        for (long t = 0; t < ms; t++) {
            // A start the app requested shows up as the next started service. The first one
            // creates the service with start id 1, and later ones go to that same service with
            // start id 2.
            Intent start = shadowOf(app).getNextStartedService();
            if (start != null) {
                service = ValteNoPlaybackService.instance == null
                    ? Robolectric.buildService(ValteNoPlaybackService.class, start).create().startCommand(0, 1)
                    : service.withIntent(start).startCommand(0, 2);
            }
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Key/value arguments become the map sent with the call. The reply is awaited for up to 5000
     * rounds of run, about ten seconds of real time, so any start the call requests is performed
     * while waiting.
     */
    private MethodChannel.Envelope call(String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            args.put((String) keyValues[i], keyValues[i + 1]);
        }
        AtomicReference<Object> reply = new AtomicReference<>();
        activity.getFlutterEngine().getDartExecutor().dartSend(CHANNEL, new MethodCall(method, args), reply::set);
        for (int i = 0; i < 5000 && reply.get() == null; i++) {
            run(1);
        }
        assertNotNull("no reply to " + method, reply.get());
        return (MethodChannel.Envelope) reply.get();
    }

    private static Object field(MethodChannel.Envelope reply, String key) {
        // Reads one state field from a successful reply whose result is a map.
        return ((Map) reply.result).get(key);
    }

    @Test
    public void dartSidePlaysTogglesTimesAndStops() {
        // Each call is answered with the resulting state, so the volume sent comes straight back.
        assertEquals(0.3, field(call("initialize", "volume", 0.3), "volume"));
        MethodChannel.Envelope played = call("play", "trackId", "rain");
        assertEquals("playing", field(played, "status"));
        assertEquals("rain", field(played, "trackId"));
        // Two hundred simulated milliseconds let the player start and move its position past zero.
        run(200);
        assertTrue(service.get().player.isPlaying());
        assertTrue(service.get().player.getCurrentPosition() > 0);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("sleep_audio_playback", notification.getChannelId());
        // The last message pushed to Dart on the channel carries the same state the call returned.
        List<Object> pushed = activity.getFlutterEngine().getDartExecutor().messagesToDart(CHANNEL);
        Map last = (Map) ((MethodCall) pushed.get(pushed.size() - 1)).arguments;
        assertEquals("playing", last.get("status"));
        assertEquals("rain", last.get("trackId"));

        // Selecting the track that is already playing pauses it, and selecting it again resumes
        // it.
        assertEquals("paused", field(call("selectOrToggle", "trackId", "rain"), "status"));
        assertFalse(service.get().player.getPlayWhenReady());
        assertEquals("playing", field(call("selectOrToggle", "trackId", "rain"), "status"));
        run(50);
        assertEquals("paused", field(call("pause"), "status"));
        call("resume");
        run(50);
        assertEquals("playing", ValteNoStore.INSTANCE.getState().getStatus());
        // A volume of 1.7 is capped at 1.0, both in the state and on the player.
        assertEquals(1.0, field(call("setVolume", "volume", 1.7), "volume"));
        assertEquals(1.0f, service.get().player.getVolume(), 0f);

        assertEquals(2, field(call("setTimer", "minutes", 2), "timerPresetMinutes"));
        // Zero minutes clears the timer preset to null instead of setting a zero-length timer.
        assertEquals(null, field(call("setTimer", "minutes", 0), "timerPresetMinutes"));
        call("setTimer", "minutes", 1);
        // Moving the clock 61 seconds passes the one-minute timer, which stops playback with the
        // stop reason timer.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        run(20);
        assertEquals("idle", ValteNoStore.INSTANCE.getState().getStatus());
        assertEquals("timer", ValteNoStore.INSTANCE.getState().stopReason);
        assertFalse(service.get().player.isPlaying());

        call("play", "trackId", "rain");
        MethodChannel.Envelope stopped = call("stop");
        assertEquals("idle", field(stopped, "status"));
        assertEquals("user", field(stopped, "stopReason"));
        // A user stop also ends the service through stopSelf.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("idle", field(call("getState"), "status"));
    }

    @Test
    public void premiumTrackNeedsMembershipFromTheAppsOwnData() {
        // Without a signed-in account, the premium track is refused.
        assertEquals("MEMBERSHIP_REQUIRED", call("play", "trackId", "ocean").errorCode);
        // Membership is read from the app's own data: a token and account id, a default baby, and
        // user data marking the account as premium.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
            .putString("auth_token", "token").putString("account_id", "acc1").putString("default_baby_id", "b1")
            .putString("user_data", "{\"accountId\":\"acc1\",\"isPremium\":true,\"premiumType\":\"LIFETIME\"}").commit();
        Map<String, Object> baby = new HashMap<>();
        baby.put("id", "b1");
        baby.put("owner_id", "acc1");
        // The database is set up and given baby b1 owned by acc1, so the default baby belongs to
        // the signed-in account.
        DatabaseHandler.getInstance(app).initDatabase();
        DatabaseHandler.getInstance(app).insertBaby(baby);
        MethodChannel.Envelope played = call("play", "trackId", "ocean");
        assertEquals("playing", field(played, "status"));
        assertEquals("ocean", field(played, "trackId"));
    }

    @Test
    public void unknownTracksAreAnsweredWithTheirError() {
        assertEquals("INVALID_ARGUMENT", call("play", "trackId", "thunder").errorCode);
        assertEquals("INVALID_ARGUMENT", call("selectOrToggle", "trackId", "thunder").errorCode);
        call("play", "trackId", "rain");
        call("pause");
        // The store is edited directly so the paused state names a track id that does not exist;
        // resume must then refuse it.
        ValteNoStore.INSTANCE.update(s -> ((ValteNoState) s).copy("paused", "gone", 0.6, null, null, null, false));
        assertEquals("INVALID_ARGUMENT", call("resume").errorCode);
    }

    @Test
    public void widgetShowsTheRecentTrackAndItsButtonsDriveThePlayer() throws Exception {
        // The recent track and the dark theme are saved before the widget is created, so its first
        // render shows them.
        WidgetStore.INSTANCE.saveRecentTrack(app, "rain");
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("theme_mode", "dark").commit();
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ValteNoWidgetProvider.class, R.layout.widget_layout);
        // The widget's first update is applied asynchronously; 300 ms gives it time to land.
        run(300);
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        assertEquals("雨声", ((TextView) widget.findViewById(R.id.title_text)).getText().toString());
        // The dark theme draws the title in opaque white.
        assertEquals(0xFFFFFFFF, ((TextView) widget.findViewById(R.id.title_text)).getCurrentTextColor());
        assertEquals("播放", ((TextView) widget.findViewById(R.id.statusText)).getText().toString());
        assertEquals(View.GONE, widget.findViewById(R.id.coverPlaceholder).getVisibility());

        // A tap on the action button requests a service start, which run performs; 1500 ms gives
        // playback time to begin.
        widget.findViewById(R.id.actionButton).performClick();
        run(1500);
        assertEquals("playing", ValteNoStore.INSTANCE.getState().getStatus());
        assertTrue(service.get().player.isPlaying());
        widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        // The status text now shows a different label from the one it shows while not playing.
        assertEquals("暂停", ((TextView) widget.findViewById(R.id.statusText)).getText().toString());

        widget.findViewById(R.id.actionButton).performClick();
        run(300);
        assertEquals("paused", ValteNoStore.INSTANCE.getState().getStatus());
        widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        assertEquals("播放", ((TextView) widget.findViewById(R.id.statusText)).getText().toString());

        // A timer set while paused enqueues the unique boundary work for the widget.
        call("setTimer", "minutes", 5);
        run(300);
        List<WorkInfo> boundary = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sleep_audio_widget_boundary").get();
        assertEquals(WorkInfo.State.ENQUEUED, boundary.get(0).getState());

        // Each widget tap is queued as an event for the Dart side, in tap order: play, then pause.
        MethodChannel.Envelope events = call("pendingWidgetEvents");
        List<Map> pending = (List<Map>) events.result;
        assertEquals("sleep_audio_play", pending.get(0).get("name"));
        assertEquals("sleep_audio_pause", pending.get(1).get("name"));
        // Acknowledging both ids removes them, so the next read is empty.
        call("ackWidgetEvents", "ids", java.util.Arrays.asList(pending.get(0).get("id"), pending.get(1).get("id")));
        assertTrue(((List) call("pendingWidgetEvents").result).isEmpty());

        // Tapping the widget body opens MainActivity with a deep link that marks the widget as its
        // source.
        widget.findViewById(R.id.rootView).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("ralriria://sleep-audio?source=widget", opened.getDataString());
    }

    @Test
    public void mediaSessionControlsTheSamePlayerUnderItsNotification() {
        call("play", "trackId", "rain");
        ValteNoPlaybackService playback = service.get();
        // The foreground notification is posted under id 1001.
        assertEquals(1001, shadowOf(playback).getLastForegroundNotificationId());
        androidx.media3.common.Player sessionPlayer = playback.mediaSession.getPlayer();
        // The session's player drives the same playback, so pausing it shows up in the shared
        // store.
        sessionPlayer.pause();
        run(50);
        assertEquals("paused", ValteNoStore.INSTANCE.getState().getStatus());
        sessionPlayer.play();
        run(200);
        assertEquals("playing", ValteNoStore.INSTANCE.getState().getStatus());
        assertTrue(playback.player.isPlaying());
    }
}

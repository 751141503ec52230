/*
 * Runs background sleep audio as a Media3 session service and keeps a shared playback state in
 * ValteNoStore up to date. Callers go through ServiceCompanion.send. It either calls handleIntent
 * on the live instance, or starts the service and parks the reply in pendingReplies until
 * onStartCommand claims it by request id. A start passes through startTrack (access check on the
 * executor), then scheduleStart (asset load, plus a second access check for premium tracks).
 * startPlayback finishes it on the main thread, and each stage drops its result unless the request
 * is still current. Stops, pauses, failures and the sleep timer all go through clearCurrentRequest
 * and stopPlayback, which tear the player down under the switching flag and wipe the audio bytes
 * in currentResource.
 */
package top.ralriria.apk.valteno;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import app.valteno.ChannelRegistry;
import app.valteno.CommandOutcome;
import app.valteno.ContentSizeLevel;
import app.valteno.ProtectedResources;
import app.valteno.ValteNoCommand;
import app.valteno.ValteNoLogic;
import app.valteno.ValteNoState;
import app.valteno.ValteNoStore;
import app.valteno.WidgetStore;

import app.trace.WidgetBabyFeatureAccessSnapshot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import top.ralriria.apk.R;

import top.ralriria.apk.widget.ValteNoWidgetProvider;

public final class ValteNoPlaybackService extends MediaSessionService {

    /**
     * Holds replies for start intents sent while no instance was running, keyed by the random
     * request id that send puts into the intent. onStartCommand removes the entry, and send
     * removes it itself if starting the service throws, so each reply is taken out at most once.
     */
    public static final ConcurrentHashMap<String, Function3> pendingReplies = new ConcurrentHashMap<>();

    public static final ServiceCompanion companion = new ServiceCompanion(null);

    /**
     * Set in onCreate and cleared in onDestroy. send reads it to choose between calling
     * handleIntent directly and starting the service; volatile so a caller on another thread sees
     * the latest value.
     */
    public static volatile ValteNoPlaybackService instance;

    /**
     * Main-looper handler that carries the start timeouts, the sleep timer and every result posted
     * back from the executor. onDestroy drops all of them at once with
     * removeCallbacksAndMessages(null).
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs the blocking parts of a start: access checks and reading the audio and cover assets.
     * Its tasks never touch the player; they post their results to mainHandler.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Sequence source for start requests. startTrack takes next() for each new request, and
     * clearCurrentRequest calls next() on every cancel. The posted results pass their own number
     * to isCurrent before acting.
     */
    public final ContentSizeLevel sequencer = new ContentSizeLevel();

    /**
     * The single start in flight, or null. startPlayback clears it on success and
     * clearCurrentRequest on cancel or failure. The listener callbacks check it so they leave the
     * status alone while a start is pending.
     */
    public StartRequest request;

    public ExoPlayer player;

    public MediaSession mediaSession;

    /**
     * Audio bytes read by the current media source. releaseResource wipes and drops them whenever
     * the player has been stopped or is about to get new media.
     */
    public byte[] currentResource;
    /**
     * True while the service itself stops the player or swaps its media. The Player.Listener
     * callbacks check it and ignore the events this causes, rather than treating them as pauses or
     * completions.
     */
    public boolean switching;
    /**
     * Copied from the request in startPlayback. stopPlayback$default uses it as the default
     * widgetStart flag, which decides whether a stop is logged as a widget event, and
     * onPlayerError uses it for its failure event. stopPlayback resets it to false.
     */
    public boolean widgetStart;
    /**
     * Set only by a widget resume. The next onIsPlayingChanged(true) turns it into a single "sleep_audio_resume"
     * event and clears it.
     */
    public boolean resumePending;

    /**
     * Sleep timer task, posted by scheduleTimer and removed by every stop path. When it runs it
     * stops playback with reason "timer" and stops the service through the mask 14 defaults.
     */
    public final Runnable timerRunnable = new Runnable() {
        @Override
        public final void run() {
            ValteNoPlaybackService.timerRunnable$lambda$0(ValteNoPlaybackService.this);
        }
    };

    /**
     * Registered on mainHandler in onCreate and unregistered first thing in onDestroy. Any audio
     * output added or removed only asks the widget to refresh; playback itself is not touched
     * here.
     */
    public final AudioDeviceCallback audioDeviceListener = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            Intrinsics.checkNotNullParameter(addedDevices, "addedDevices");
            ValteNoWidgetProvider.helper.scheduleRefresh(ValteNoPlaybackService.this);
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            Intrinsics.checkNotNullParameter(removedDevices, "removedDevices");
            ValteNoWidgetProvider.helper.scheduleRefresh(ValteNoPlaybackService.this);
        }
    };

    /**
     * One pending start. The first five fields are fixed at creation; installed, accessContext and
     * accessDeadline are filled in as the start advances through the access check and the install
     * in scheduleStart$lambda$42.
     */
    public static final class StartRequest {
        /**
         * Taken from sequencer.next() in startTrack. The posted access and load results check it
         * with isCurrent, so results of a superseded start are dropped.
         */
        public final long sequence;

        public final ValteNoCatalog.Track track;
        public final boolean widget;
        /**
         * True when the store already held a track when the start began. startPlayback then logs
         * the widget play event with action "switch" instead of "start".
         */
        public final boolean switching;

        /**
         * Reply invoked as (state, null, null) on success or cancel and as (null, errorCode,
         * message) on failure. It is null when the caller asked for no reply, and fail sets it to
         * null before cancelling.
         */
        public final Function3 callback;
        /**
         * Set just before play() in scheduleStart$lambda$42. startPlayback ignores the request
         * until then, and clearCurrentRequest only stops the player and resets the store for an
         * installed request.
         */
        public boolean installed;

        /**
         * Access context captured before the first access check. For premium tracks,
         * scheduleStart$lambda$42 fails the start with ACCESS_CHANGED when it no longer equals the
         * current context.
         */
        public String accessContext;

        /**
         * Expiry in epoch milliseconds from the latest access snapshot. It is replaced by the
         * second snapshot when one is taken, and a premium start fails once the deadline is not
         * later than the current time.
         */
        public Long accessDeadline;

        public StartRequest(long sequence, ValteNoCatalog.Track track, boolean widget, boolean switching, Function3 callback, boolean installed, String accessContext, Long accessDeadline) {
            Intrinsics.checkNotNullParameter(track, "track");
            this.sequence = sequence;
            this.track = track;
            this.widget = widget;
            this.switching = switching;
            this.callback = callback;
            this.installed = installed;
            this.accessContext = accessContext;
            this.accessDeadline = accessDeadline;
        }

        /**
         * Default-argument constructor. Bits 32, 64 and 128 of i replace installed, accessContext
         * and accessDeadline with false, null and null; startTrack passes 224, which sets all
         * three.
         */
        public StartRequest(long sequence, ValteNoCatalog.Track track, boolean widget, boolean switching, Function3 callback, boolean installed, String accessContext, Long accessDeadline, int i, DefaultConstructorMarker defaultConstructorMarker) {
            this(sequence, track, widget, switching, callback, (i & 32) != 0 ? false : installed, (i & 64) != 0 ? null : accessContext, (i & 128) != 0 ? null : accessDeadline);
        }

        public final long getSequence() {
            return this.sequence;
        }

        public final ValteNoCatalog.Track getTrack() {
            return this.track;
        }

        public final boolean getWidget() {
            return this.widget;
        }

        public final boolean getSwitching() {
            return this.switching;
        }

        public final Function3 getCallback() {
            return this.callback;
        }

        public final boolean getInstalled() {
            return this.installed;
        }

        public final String getAccessContext() {
            return this.accessContext;
        }

        public final Long getAccessDeadline() {
            return this.accessDeadline;
        }

        public final void setInstalled(boolean z) {
            this.installed = z;
        }

        public final void setAccessContext(String str) {
            this.accessContext = str;
        }

        public final void setAccessDeadline(Long l) {
            this.accessDeadline = l;
        }

        public final StartRequest copy(long sequence, ValteNoCatalog.Track track, boolean widget, boolean switching, Function3 callback, boolean installed, String accessContext, Long accessDeadline) {
            Intrinsics.checkNotNullParameter(track, "track");
            return new StartRequest(sequence, track, widget, switching, callback, installed, accessContext, accessDeadline);
        }

        /**
         * Each set bit of i keeps the field from startRequest instead of the argument. For
         * example, fail passes 239, which has every bit set except 16, so only callback takes the
         * new value, null.
         */
        public static StartRequest copy$default(StartRequest startRequest, long sequence, ValteNoCatalog.Track track, boolean widget, boolean switching, Function3 callback, boolean installed, String accessContext, Long accessDeadline, int i, Object obj) {
            return startRequest.copy((i & 1) != 0 ? startRequest.sequence : sequence, (i & 2) != 0 ? startRequest.track : track,
                    (i & 4) != 0 ? startRequest.widget : widget, (i & 8) != 0 ? startRequest.switching : switching,
                    (i & 16) != 0 ? startRequest.callback : callback, (i & 32) != 0 ? startRequest.installed : installed,
                    (i & 64) != 0 ? startRequest.accessContext : accessContext, (i & 128) != 0 ? startRequest.accessDeadline : accessDeadline);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof StartRequest)) {
                return false;
            }
            StartRequest startRequest = (StartRequest) obj;
            if (this.sequence != startRequest.sequence || !Intrinsics.areEqual(this.track, startRequest.track) || this.widget != startRequest.widget || this.switching != startRequest.switching || !Intrinsics.areEqual(this.callback, startRequest.callback) || this.installed != startRequest.installed || !Intrinsics.areEqual(this.accessContext, startRequest.accessContext) || !Intrinsics.areEqual(this.accessDeadline, startRequest.accessDeadline)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int iHashCode = ((((((Long.hashCode(this.sequence) * 31) + this.track.hashCode()) * 31) + Boolean.hashCode(this.widget)) * 31) + Boolean.hashCode(this.switching)) * 31;
            Function3 replyCallback = this.callback;
            int iHashCode2 = (((iHashCode + (replyCallback == null ? 0 : replyCallback.hashCode())) * 31) + Boolean.hashCode(this.installed)) * 31;
            String str = this.accessContext;
            int iHashCode3 = (iHashCode2 + (str == null ? 0 : str.hashCode())) * 31;
            Long l = this.accessDeadline;
            return iHashCode3 + (l != null ? l.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "StartRequest(sequence=" + this.sequence + ", track=" + this.track + ", widget=" + this.widget + ", switching=" + this.switching + ", callback=" + this.callback + ", installed=" + this.installed + ", accessContext=" + this.accessContext + ", accessDeadline=" + this.accessDeadline + ")";
        }
    }

    /**
     * Static entry point for code outside the service; it handles both the running and the
     * not-running case.
     */
    public static final class ServiceCompanion {
        public ServiceCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * True only between onCreate and onDestroy of an instance.
         */
        public final boolean isRunning() {
            return ValteNoPlaybackService.instance != null;
        }

        /**
         * With no running instance, start actions go through startService and get their reply
         * later via pendingReplies. Other actions are answered at once from ValteNoStore.
         */
        public final void send(Context context, Intent intent, Function3 reply) {
            // The field is read once, so every call below goes to the same instance even if
            // instance changes meanwhile.
            ValteNoPlaybackService valteNoPlaybackServiceInstance = ValteNoPlaybackService.instance;
            if (valteNoPlaybackServiceInstance != null) {
                try {
                    Player activePlayer = valteNoPlaybackServiceInstance.player;
                    if (activePlayer == null) {
                        // throwUninitializedPropertyAccessException always throws, so the null
                        // assignment after it never runs; the same pattern guards each later use
                        // of player and mediaSession.
                        Intrinsics.throwUninitializedPropertyAccessException("player");
                        activePlayer = null;
                    }
                    // Start actions promote the running service to foreground before they are
                    // handled, unless isPlaying() is true. RESUME is in this list but not in the one
                    // below, because a service that is not running has nothing to resume.
                    if (!activePlayer.isPlaying() && CollectionsKt.contains(SetsKt.setOf(new String[]{"top.ralriria.valteno.PLAY", "top.ralriria.valteno.SELECT", "top.ralriria.valteno.WIDGET_PLAY", "top.ralriria.valteno.RESUME"}), intent.getAction())) {
                        valteNoPlaybackServiceInstance.startForegroundNotification();
                    }
                    // handleIntent answers reply itself in the branches that reply.
                    valteNoPlaybackServiceInstance.handleIntent(intent, reply);
                } catch (Exception e) {
                    // An exception from the foreground promotion or from handling becomes a
                    // PLAYBACK_FAILED reply with the exception message, so the caller still gets
                    // an answer.
                    reply.invoke(null, "PLAYBACK_FAILED", e.getMessage());
                }
                return;
            }
            // With no instance, only the three start actions start the service; anything else is
            // answered from the stored state without starting it.
            if (!CollectionsKt.contains(SetsKt.setOf(new String[]{"top.ralriria.valteno.PLAY", "top.ralriria.valteno.SELECT", "top.ralriria.valteno.WIDGET_PLAY"}), intent.getAction())) {
                if (Intrinsics.areEqual(intent.getAction(), "top.ralriria.valteno.VOLUME")) {
                    // The volume extra is clamped to [0, 1] before it is saved as the default. For
                    // example, 1.4 is saved as 1.0, and a missing extra gives 0.6.
                    ValteNoStore.INSTANCE.setDefaultVolume(RangesKt.coerceIn(intent.getDoubleExtra("volume", 0.6d), 0.0, 1.0d));
                }
                reply.invoke(ValteNoStore.INSTANCE.getState(), null, null);
                return;
            }
            // The callback can't travel inside the intent through the system, so a random id in
            // the intent ties it to the pending reply instead.
            String string = UUID.randomUUID().toString();
            Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
            ValteNoPlaybackService.pendingReplies.put(string, reply);
            intent.putExtra("request_id", string);
            try {
                // On SDK 26 and later, a service started with startForegroundService must call
                // startForeground soon after. The foreground_start extra tells onStartCommand to
                // do that before handling.
                if (Build.VERSION.SDK_INT >= 26) {
                    intent.putExtra("foreground_start", true);
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            } catch (Exception e2) {
                // If starting the service throws, the parked reply is taken back and answered with
                // PLAYBACK_FAILED. remove returns null when the entry is already gone, so it is
                // answered at most once.
                Function3 pendingReply = ValteNoPlaybackService.pendingReplies.remove(string);
                if (pendingReply != null) {
                    pendingReply.invoke(null, "PLAYBACK_FAILED", e2.getMessage());
                }
            }
        }

        public ServiceCompanion() {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // WidgetStore is initialised before the listener is set, because the listener saves
        // snapshots through it.
        WidgetStore.INSTANCE.init(this);
        instance = this;
        final ValteNoStore valteNoStore = ValteNoStore.INSTANCE;
        // From here every state the store reports is saved as a widget snapshot. onDestroy clears
        // the listener only after its final stopPlayback, so that stopped state is saved too.
        valteNoStore.setListener(current -> onCreate$lambda$8(this, (ValteNoState) current));
        // Notification id 1001 and channel "sleep_audio_playback" match the ones in
        // startForegroundNotification, so the fallback foreground notification and the media
        // notification share one slot.
        setMediaNotificationProvider(new DefaultMediaNotificationProvider.Builder(this).setNotificationId(1001).setChannelId("sleep_audio_playback").setChannelName(R.string.sleep_audio_channel_name).build());
        final ExoPlayer exoPlayer = new ExoPlayer.Builder(this).build();
        Intrinsics.checkNotNullExpressionValue(exoPlayer, "build(...)");
        // Repeat mode is set here and again before each play in scheduleStart$lambda$42, after the
        // media is replaced.
        exoPlayer.setRepeatMode(1);
        exoPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(2).build(), true);
        exoPlayer.setHandleAudioBecomingNoisy(true);
        exoPlayer.setWakeMode(1);
        // The player starts at the stored volume; VOLUME intents later change both the player and
        // the store.
        exoPlayer.setVolume((float) valteNoStore.getState().getVolume());
        exoPlayer.addListener(new Player.Listener() {

            @Override
            public void onPlaybackSuppressionReasonChanged(int i) {
                // Ignored during a swap or a pending start. Otherwise the status is "playing" only
                // when getPlayWhenReady() is true and the reported value is 0.
                if (ValteNoPlaybackService.this.switching || ValteNoPlaybackService.this.request != null) {
                    return;
                }
                // With no track in the store there is no status to change, so the event is
                // ignored.
                if (valteNoStore.getState().getTrackId() == null) {
                    return;
                }
                final String str = exoPlayer.getPlayWhenReady() && i == 0 ? "playing" : "paused";
                valteNoStore.update(current -> ValteNoPlaybackService.suppressionChangedState(str, (ValteNoState) current));
            }

            @Override
            public void onPlaybackStateChanged(int i) {
                // Same guard as the suppression callback. Events caused by the service's own stop
                // or swap, or arriving before a pending start completes, must not change the
                // status or restart playback.
                if (ValteNoPlaybackService.this.switching || ValteNoPlaybackService.this.request != null) {
                    return;
                }
                // When a track is set and value 4 is reported, seekToDefaultPosition() then play() keep the same track
                // going unless the sleep timer has expired. When checkTimerExpired returns true,
                // it has already stopped playback itself.
                if (i == 4 && valteNoStore.getState().getTrackId() != null) {
                    if (!ValteNoPlaybackService.this.checkTimerExpired()) {
                        exoPlayer.seekToDefaultPosition();
                        exoPlayer.play();
                    }
                    return;
                }
                // Value 1 with a track set and getPlayWhenReady() false stops as "remote". Mask 14 leaves
                // stopService at true, so the service stops too.
                if (i == 1 && valteNoStore.getState().getTrackId() != null && !exoPlayer.getPlayWhenReady()) {
                    ValteNoPlaybackService.stopPlayback$default(ValteNoPlaybackService.this, "remote", false, false, false, 14, null);
                }
            }

            @Override
            public void onIsPlayingChanged(boolean z) {
                // A swap in progress raises isPlaying changes that must neither complete a start
                // nor change the status.
                if (ValteNoPlaybackService.this.switching) {
                    return;
                }
                // onIsPlayingChanged(true) completes a pending start. startPlayback returns early unless the
                // request is installed and current, and it clears request, so the status block
                // below can run in the same call.
                if (z) {
                    ValteNoPlaybackService.this.startPlayback();
                }
                ValteNoState valteNoStateB = valteNoStore.getState();
                if (valteNoStateB.getTrackId() != null && ValteNoPlaybackService.this.request == null) {
                    // The status is "paused" when playback stopped and play is not requested, or
                    // when suppression is not 0. So z false with getPlayWhenReady() true and
                    // suppression 0 still reads "playing".
                    final String str = (!z && !exoPlayer.getPlayWhenReady()) || exoPlayer.getPlaybackSuppressionReason() != 0 ? "paused" : "playing";
                    // Writes only when the status differs, so repeated callbacks with the same
                    // status cause no store update.
                    if (!Intrinsics.areEqual(str, valteNoStateB.getStatus())) {
                        valteNoStore.update(current -> ValteNoPlaybackService.playingChangedState(str, (ValteNoState) current));
                    }
                }
                if (z) {
                    final ValteNoPlaybackService valteNoPlaybackService = ValteNoPlaybackService.this;
                    if (valteNoPlaybackService.resumePending) {
                        valteNoPlaybackService.resumePending = false;
                        WidgetStore.INSTANCE.trackEvent(valteNoPlaybackService, "sleep_audio_resume", MapsKt.mapOf(TuplesKt.to("track_id", valteNoStore.getState().getTrackId())));
                    }
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Intrinsics.checkNotNullParameter(error, "error");
                StartRequest startRequest = ValteNoPlaybackService.this.request;
                ValteNoCatalog.Track track;
                String strD;
                // The failing track is the pending request's track when a start is in flight,
                // otherwise the store's current track; either can be null.
                if (startRequest == null || (track = startRequest.getTrack()) == null || (strD = track.getId()) == null) {
                    strD = valteNoStore.getState().getTrackId();
                }
                // Only errors during already started widget playback are logged here. For a
                // pending widget request, fail below logs its own failure event with the error
                // code as reason.
                if (ValteNoPlaybackService.this.request == null && ValteNoPlaybackService.this.widgetStart) {
                    WidgetStore.INSTANCE.trackEvent(ValteNoPlaybackService.this, "sleep_audio_playback_failure", MapsKt.mapOf(TuplesKt.to("track_id", strD), TuplesKt.to("reason", "playback_failure")));
                }
                // Errors with these codes also mark the track invalid through reportInvalidTrack;
                // other codes only fail playback.
                if (SetsKt.setOf(new Integer[]{3001, 3003, 3002, 4005}).contains(error.errorCode)) {
                    WidgetStore.INSTANCE.reportInvalidTrack(ValteNoPlaybackService.this, strD);
                }
                // fail answers a pending request's reply with the error and cancels it. Then
                // stopPlayback tears down the player and stops the service, because mask 14 leaves
                // stopService true.
                ValteNoPlaybackService.this.fail("PLAYBACK_FAILED", error.getMessage());
                ChannelRegistry.INSTANCE.report("playback_failure", error.getMessage());
                ValteNoPlaybackService.stopPlayback$default(ValteNoPlaybackService.this, "playback_failure", false, false, false, 14, null);
            }

            @Override
            public void onPlayWhenReadyChanged(boolean z, int i) {
                // Only a drop of playWhenReady to false is handled here. A rise to true is
                // followed through onIsPlayingChanged, and changes during a swap are ignored.
                if (ValteNoPlaybackService.this.switching || z) {
                    return;
                }
                ValteNoPlaybackService.this.resumePending = false;
                // A pause cancels any pending start before the status is set. If that start was
                // installed, clearCurrentRequest also resets the store, and the track check below
                // then returns early.
                ValteNoPlaybackService.this.clearCurrentRequest();
                if (valteNoStore.getState().getTrackId() == null) {
                    return;
                }
                valteNoStore.update(current -> ValteNoPlaybackService.pausedState((ValteNoState) current));
            }
        });
        // The player is stored only after its listener is attached, so no event is lost.
        this.player = exoPlayer;
        // The session activity uses the same intent as the fallback notification's content intent
        // in startForegroundNotification.
        MediaSession session = new MediaSession.Builder(this, exoPlayer).setSessionActivity(ValteNoWidgetProvider.helper.buildOpenAppIntent(this, 0)).build();
        this.mediaSession = session;
        if (session == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mediaSession");
            session = null;
        }
        addSession(session);
        // Output device callbacks are delivered on mainHandler, the same thread as the player and
        // store work.
        getSystemService(AudioManager.class).registerAudioDeviceCallback(this.audioDeviceListener, this.mainHandler);
    }

    /**
     * Store update for onIsPlayingChanged: a copy of the latest state carrying the new status
     * string str. suppressionChangedState below builds the same copy for suppression changes.
     */
    public static final ValteNoState playingChangedState(String str, ValteNoState valteNoState) {
        Intrinsics.checkNotNullParameter(valteNoState, "it");
        return ValteNoState.copy$default(valteNoState, str, null, 0.0, null, null, null, false, 126, null);
    }

    public static final ValteNoState suppressionChangedState(String str, ValteNoState valteNoState) {
        Intrinsics.checkNotNullParameter(valteNoState, "it");
        return ValteNoState.copy$default(valteNoState, str, null, 0.0, null, null, null, false, 126, null);
    }

    /**
     * Store update for a user pause: the same copy with the literal "paused".
     */
    public static final ValteNoState pausedState(ValteNoState valteNoState) {
        Intrinsics.checkNotNullParameter(valteNoState, "it");
        return ValteNoState.copy$default(valteNoState, "paused", null, 0.0, null, null, null, false, 126, null);
    }

    /**
     * Body of the store listener: it saves each reported state as the widget snapshot.
     */
    public static final Unit onCreate$lambda$8(ValteNoPlaybackService valteNoPlaybackService, ValteNoState valteNoState) {
        Intrinsics.checkNotNullParameter(valteNoState, "it");
        WidgetStore.INSTANCE.saveSnapshot(valteNoPlaybackService, valteNoState);
        return Unit.INSTANCE;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Function3 replyCallback = null;
        // Foreground promotion comes before anything else, since a service started with
        // startForegroundService must call startForeground in time even if handling later fails.
        // It is skipped when the player is already playing.
        if (intent != null && intent.getBooleanExtra("foreground_start", false)) {
            Player activePlayer = this.player;
            if (activePlayer == null) {
                Intrinsics.throwUninitializedPropertyAccessException("player");
                activePlayer = null;
            }
            if (!activePlayer.isPlaying()) {
                startForegroundNotification();
            }
        }
        if (intent != null) {
            String requestId = intent.getStringExtra("request_id");
            if (requestId != null) {
                // Removing the entry both fetches the reply and makes sure it is answered only
                // here. An id without an entry leaves replyCallback null, and handling goes on
                // without a reply.
                replyCallback = pendingReplies.remove(requestId);
            }
        }
        if (intent != null) {
            handleIntent(intent, replyCallback);
        }
        // The superclass still sees the intent; its return value is discarded and 2 is returned
        // instead.
        super.onStartCommand(intent, flags, startId);
        return 2;
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        Intrinsics.checkNotNullParameter(controllerInfo, "controllerInfo");
        // Every controller gets the one session built in onCreate.
        MediaSession session = this.mediaSession;
        if (session == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mediaSession");
            session = null;
        }
        return session;
    }

    @Override
    public void onDestroy() {
        getSystemService(AudioManager.class).unregisterAudioDeviceCallback(this.audioDeviceListener);
        // A pending start is cancelled before the handler is cleared, so its reply is still
        // answered with the current state.
        clearCurrentRequest();
        // Drops timeouts, the sleep timer and any executor results already posted, then interrupts
        // the executor, so no late result reaches the released player.
        this.mainHandler.removeCallbacksAndMessages(null);
        this.executor.shutdownNow();
        // Mask 12 keeps stopService at the passed false, because the service is already being
        // destroyed; widgetStart comes from the field.
        stopPlayback$default(this, "remote", false, false, false, 12, null);
        // From here send starts a new service instead of calling this instance.
        instance = null;
        ValteNoStore.INSTANCE.setListener(null);
        MediaSession session = this.mediaSession;
        if (session == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mediaSession");
            session = null;
        }
        session.release();
        ExoPlayer activePlayer = this.player;
        if (activePlayer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("player");
            activePlayer = null;
        }
        activePlayer.release();
        releaseResource();
        super.onDestroy();
    }

    public final void handleIntent(Intent intent, Function3 replyCallback) {
        // An expired sleep timer is handled before the action. For example, a PLAY that arrives
        // after the deadline first stops the old playback, keeping the service alive, and then
        // starts the new track.
        checkTimerExpired();
        // from_widget decides event logging and is passed through as the widget flag of later
        // calls.
        final boolean booleanExtra = intent.getBooleanExtra("from_widget", false);
        String action = intent.getAction();
        // The labelled block lets a branch leave with break dispatch and skip the track selection
        // code after the switch. PLAY and SELECT use a plain break to reach it. In every case
        // releaseOwnedIfIdle runs at the end.
        dispatch:
        {
            if (action == null) {
                break dispatch;
            }
            // Switch on hashCode, then equals to confirm. A hash hit on another string, or any
            // unknown action, leaves through break dispatch with no reply.
            switch (action.hashCode()) {
                case 1487425991:
                    if (!action.equals("top.ralriria.valteno.RESUME")) {
                        break dispatch;
                    }
                    resumePlayback(replyCallback, booleanExtra);
                    break dispatch;
                case 1515830934:
                    if (!action.equals("top.ralriria.valteno.SELECT")) {
                        break dispatch;
                    }
                    break;
                case 1610969268: {
                    if (!action.equals("top.ralriria.valteno.VOLUME")) {
                        break dispatch;
                    }
                    // Clamped to [0, 1]: 1.4 becomes 1.0, -0.2 becomes 0.0, and a missing extra
                    // gives 0.6.
                    final double dH = RangesKt.coerceIn(intent.getDoubleExtra("volume", 0.6d), 0.0, 1.0d);
                    Player activePlayer = this.player;
                    if (activePlayer == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("player");
                        activePlayer = null;
                    }
                    activePlayer.setVolume((float) dH);
                    final ValteNoStore valteNoStore = ValteNoStore.INSTANCE;
                    // The volume goes to both the player and the store, even with no track, so the
                    // next start picks it up when scheduleStart$lambda$42 sets the player volume.
                    valteNoStore.update(current -> handleIntent$lambda$13$lambda$12(dH, (ValteNoState) current));
                    if (replyCallback != null) {
                        replyCallback.invoke(valteNoStore.getState(), null, null);
                    }
                    break dispatch;
                }
                case -114706610:
                    if (!action.equals("top.ralriria.valteno.PLAY")) {
                        break dispatch;
                    }
                    break;
                case -114609124: {
                    if (!action.equals("top.ralriria.valteno.STOP")) {
                        break dispatch;
                    }
                    String stringExtra = intent.getStringExtra("stop_reason");
                    // A STOP without a reason is recorded as "user".
                    if (stringExtra == null) {
                        stringExtra = "user";
                    }
                    // Mask 2 makes stopService true and passes the other flags as given:
                    // widgetStart is from_widget and the last flag is its negation. So widgetStart
                    // || no_debounce in the store update is true for every STOP intent.
                    stopPlayback$default(this, stringExtra, false, booleanExtra, !booleanExtra, 2, null);
                    if (replyCallback != null) {
                        replyCallback.invoke(ValteNoStore.INSTANCE.getState(), null, null);
                    }
                    break dispatch;
                }
                case 797446901: {
                    if (!action.equals("top.ralriria.valteno.WIDGET_PLAY")) {
                        break dispatch;
                    }
                    ValteNoStore valteNoStore2 = ValteNoStore.INSTANCE;
                    // resolveCommand decides from the stored state whether a widget tap starts a
                    // track or resumes one; any other outcome only returns the state.
                    CommandOutcome outcome = ValteNoLogic.INSTANCE.resolveCommand(ValteNoCommand.PLAY, valteNoStore2.getState());
                    switch (outcome) {
                        case START:
                            // A widget tap never replaces a pending start; it is answered with the
                            // current state instead.
                            if (this.request == null) {
                                // The widget starts the track id from
                                // WidgetStore.getRecentTrackId, which startPlayback saves. An id
                                // that findTrack can't resolve ends in INVALID_ARGUMENT inside
                                // startTrack.
                                startTrack(WidgetStore.INSTANCE.getRecentTrackId(this), intent, replyCallback, true);
                                break;
                            }
                            if (replyCallback != null) {
                                replyCallback.invoke(valteNoStore2.getState(), null, null);
                            }
                            break;
                        case RESUME:
                            if (this.request == null) {
                                resumePlayback(replyCallback, true);
                                break;
                            }
                            if (replyCallback != null) {
                                replyCallback.invoke(valteNoStore2.getState(), null, null);
                            }
                            break;
                        default:
                            if (replyCallback != null) {
                                replyCallback.invoke(valteNoStore2.getState(), null, null);
                            }
                            break;
                    }
                    break dispatch;
                }
                case 738753788:
                    if (!action.equals("top.ralriria.valteno.PAUSE")) {
                        break dispatch;
                    }
                    pausePlayback(replyCallback, booleanExtra);
                    break dispatch;
                case 742678091: {
                    if (!action.equals("top.ralriria.valteno.TIMER")) {
                        break dispatch;
                    }
                    Long longExtra = intent.getLongExtra("timer_end", 0L);
                    // A timer_end at or below 0, including a missing extra, clears the end time;
                    // for example, timer_end 0 gives null.
                    final Long l = longExtra.longValue() <= 0L ? null : longExtra;
                    final ValteNoStore valteNoStore3 = ValteNoStore.INSTANCE;
                    // The lambda changes the state only when a track is loaded, so a timer set
                    // while idle leaves the state as it was.
                    valteNoStore3.update(current -> handleIntent$lambda$14$lambda$11(l, intent, (ValteNoState) current));
                    // Rearms or cancels the timer from whatever end time the store now holds.
                    scheduleTimer();
                    if (replyCallback != null) {
                        replyCallback.invoke(valteNoStore3.getState(), null, null);
                    }
                    break dispatch;
                }
                default:
                    break dispatch;
            }
            // Reached only for PLAY and SELECT.
            String stringExtra2 = intent.getStringExtra("track_id");
            ValteNoState valteNoStateB = ValteNoStore.INSTANCE.getState();
            if (Intrinsics.areEqual(intent.getAction(), "top.ralriria.valteno.SELECT")) {
                String currentTrackId = null;
                StartRequest startRequest = this.request;
                if (startRequest != null) {
                    ValteNoCatalog.Track track = startRequest.getTrack();
                    if (track != null) {
                        currentTrackId = track.getId();
                    }
                }
                // A SELECT on the track that is pending or currently loaded toggles it rather than
                // restarting it.
                if (Intrinsics.areEqual(currentTrackId, stringExtra2) || Intrinsics.areEqual(valteNoStateB.getTrackId(), stringExtra2)) {
                    // Resumes only when nothing is pending and the status is not "playing".
                    // Otherwise it pauses, which also cancels a pending start of the same track.
                    if (this.request == null && !Intrinsics.areEqual(valteNoStateB.getStatus(), "playing")) {
                        resumePlayback(replyCallback, false);
                    } else {
                        pausePlayback(replyCallback, false);
                    }
                } else {
                    startTrack(stringExtra2, intent, replyCallback, booleanExtra);
                }
            } else {
                // PLAY always goes through startTrack, even for the track already loaded.
                startTrack(stringExtra2, intent, replyCallback, booleanExtra);
            }
        }
        // Stops the service when the action left no pending start and no track. Examples are a
        // failed start or a VOLUME or TIMER intent while idle.
        releaseOwnedIfIdle();
    }

    /**
     * Store update for VOLUME: a copy of the state with d as the new volume.
     */
    public static final ValteNoState handleIntent$lambda$13$lambda$12(double d, ValteNoState valteNoState) {
        Intrinsics.checkNotNullParameter(valteNoState, "it");
        return ValteNoState.copy$default(valteNoState, null, null, d, null, null, null, false, 123, null);
    }

    public static final ValteNoState handleIntent$lambda$14$lambda$11(Long l, Intent intent, ValteNoState valteNoState) {
        Intrinsics.checkNotNullParameter(valteNoState, "it");
        // Only with a loaded track are the end time l and the minutes stored, and timer_minutes at
        // or below 0 is stored as null. Without a track the state is returned unchanged.
        if (valteNoState.getTrackId() != null) {
            Integer minutes = intent.getIntExtra("timer_minutes", 0);
            valteNoState = ValteNoState.copy$default(valteNoState, null, null, 0.0, l, minutes.intValue() <= 0 ? null : minutes, null, false, 103, null);
        }
        return valteNoState;
    }

    public final void startTrack(String trackId, Intent startIntent, Function3 replyCallback, boolean fromWidget) {
        // Cancels any earlier start first, answering its reply with the current state and
        // advancing the sequencer, so that start's late results are dropped.
        clearCurrentRequest();
        final ValteNoCatalog.Track track = ValteNoCatalog.INSTANCE.findTrack(trackId);
        if (track == null) {
            // An unknown id is reported and answered with INVALID_ARGUMENT without setting
            // request. handleIntent's releaseOwnedIfIdle may then stop the service.
            WidgetStore.INSTANCE.reportInvalidTrack(this, trackId);
            if (replyCallback != null) {
                replyCallback.invoke(null, "INVALID_ARGUMENT", "invalid trackId");
            }
            ValteNoWidgetProvider.helper.scheduleRefresh(this);
            return;
        }
        // Mask 224 leaves installed, accessContext and accessDeadline at false, null and null.
        // switching records whether the store already held a track, for the later play event.
        final StartRequest startRequest = new StartRequest(this.sequencer.next(), track, fromWidget, ValteNoStore.INSTANCE.getState().getTrackId() != null, replyCallback, false, null, null, 224, null);
        this.request = startRequest;
        final ValteNoPlaybackService service = this;
        final Runnable runnable = () -> startTrack$lambda$18(service, startRequest);
        // If the access check hasn't come back within 3000 ms, the start fails with
        // ACCESS_TIMEOUT; the result handler removes this runnable when it arrives.
        this.mainHandler.postDelayed(runnable, 3000L);
        // The access check runs on the executor; its result is posted back to the main thread.
        this.executor.execute(() -> startTrack$lambda$21(service, track, runnable, startRequest, startIntent));
    }

    public static final void startTrack$lambda$18(ValteNoPlaybackService valteNoPlaybackService, StartRequest startRequest) {
        // The timeout acts only if this start is still the pending one.
        if (valteNoPlaybackService.request == startRequest) {
            valteNoPlaybackService.fail("ACCESS_TIMEOUT", "local access data unavailable");
        }
    }

    public static final void startTrack$lambda$21(ValteNoPlaybackService valteNoPlaybackService, ValteNoCatalog.Track track, Runnable runnable, StartRequest startRequest, Intent intent) {
        Object objB;
        ValteNoWidgetHelper valteNoWidgetHelper = ValteNoWidgetHelper.INSTANCE;
        Context applicationContext = valteNoPlaybackService.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        // The access context is captured before the check and later stored on the request, so
        // scheduleStart$lambda$42 can compare it with the context at install time.
        final String strA = valteNoWidgetHelper.accessContext(applicationContext);
        try {
            Result.Companion resultCompanion = Result.Companion;
            Context applicationContext2 = valteNoPlaybackService.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext2, "getApplicationContext(...)");
            // checkAccess is wrapped in a Result, so a thrown exception becomes a Result.Failure
            // passed to the main thread rather than ending the executor task.
            objB = valteNoWidgetHelper.checkAccess(applicationContext2, track);
        } catch (Throwable th) {
            Result.Companion resultCompanion2 = Result.Companion;
            objB = ResultKt.createFailure(th);
        }
        final Object accessResult = objB;
        valteNoPlaybackService.mainHandler.post(() -> startTrack$lambda$21$lambda$20(valteNoPlaybackService, runnable, startRequest, accessResult, strA, intent));
    }

    public static final void startTrack$lambda$21$lambda$20(ValteNoPlaybackService valteNoPlaybackService, Runnable runnable, StartRequest startRequest, Object obj, String str, Intent intent) {
        // The timeout is removed first, even when the result turns out to be stale.
        valteNoPlaybackService.mainHandler.removeCallbacks(runnable);
        // The result is used only if this start is still request and its sequence still passes
        // isCurrent; otherwise it is dropped silently.
        if (valteNoPlaybackService.request == startRequest && valteNoPlaybackService.sequencer.isCurrent(startRequest.getSequence())) {
            // A check that threw is reported like the timeout, as ACCESS_TIMEOUT.
            if (obj instanceof Result.Failure) {
                valteNoPlaybackService.fail("ACCESS_TIMEOUT", "local access data unavailable");
                return;
            }
            ResultKt.throwOnFailure(obj);
            WidgetBabyFeatureAccessSnapshot snapshot = (WidgetBabyFeatureAccessSnapshot) obj;
            // The replay access result is recorded whether or not access is allowed.
            WidgetStore.INSTANCE.setReplayAccess(valteNoPlaybackService, snapshot.getAllowed(), snapshot.getExpiresAtMillis());
            if (!snapshot.getAllowed()) {
                valteNoPlaybackService.fail("MEMBERSHIP_REQUIRED", "sleep audio access required");
                return;
            }
            // Context and deadline are stored for the install-time checks in
            // scheduleStart$lambda$42.
            startRequest.setAccessContext(str);
            startRequest.setAccessDeadline(snapshot.getExpiresAtMillis());
            valteNoPlaybackService.scheduleStart(startRequest, intent);
        }
    }

    public final void scheduleStart(final StartRequest request, final Intent startIntent) {
        final ValteNoPlaybackService service = this;
        // The whole load and install gets 15000 ms. The runnable is not removed on success; it
        // does nothing once startPlayback or a cancel has cleared request.
        this.mainHandler.postDelayed(() -> scheduleStart$lambda$30(service, request), 15000L);
        this.executor.execute(() -> scheduleStart$lambda$41(service, request, startIntent));
    }

    public static final void scheduleStart$lambda$30(ValteNoPlaybackService valteNoPlaybackService, StartRequest startRequest) {
        if (valteNoPlaybackService.request == startRequest) {
            valteNoPlaybackService.fail("PLAYBACK_FAILED", "audio start timed out");
        }
    }

    // Runs on the executor: loads the audio and cover, then checks access for premium tracks.
    public static final void scheduleStart$lambda$41(ValteNoPlaybackService valteNoPlaybackService, StartRequest startRequest, Intent intent) {
        Object objB;
        try {
            Result.Companion resultCompanion = Result.Companion;
            ProtectedResources loader = ProtectedResources.INSTANCE;
            AssetManager assets = valteNoPlaybackService.getAssets();
            Intrinsics.checkNotNullExpressionValue(assets, "getAssets(...)");
            // Reads the track's protected audio bytes from assets by track id. A failure such as
            // FileNotFoundException is kept as a Result.Failure for the main thread to classify.
            objB = loader.readProtectedResource(assets, startRequest.getTrack().getId());
        } catch (Throwable th) {
            Result.Companion resultCompanion2 = Result.Companion;
            objB = ResultKt.createFailure(th);
        }
        Object objB2;
        try {
            // The stream is closed in finally. Any failure to read the cover just leaves cover
            // null, and playback starts without artwork.
            InputStream stream = valteNoPlaybackService.getAssets().open(startRequest.getTrack().getCoverAsset());
            byte[] coverBytes;
            Throwable cause = null;
            try {
                Intrinsics.checkNotNull(stream);
                coverBytes = ByteStreamsKt.readBytes(stream);
            } catch (Throwable th2) {
                cause = th2;
                throw th2;
            } finally {
                CloseableKt.closeFinally(stream, cause);
            }
            objB2 = coverBytes;
        } catch (Throwable th3) {
            Result.Companion resultCompanion3 = Result.Companion;
            objB2 = ResultKt.createFailure(th3);
        }
        final byte[] cover = (byte[]) (objB2 instanceof Result.Failure ? null : objB2);
        // Timeout for the second access check; it is posted only when that check runs.
        final Runnable runnable = () -> scheduleStart$lambda$32(valteNoPlaybackService, startRequest);
        ValteNoWidgetHelper valteNoWidgetHelper = ValteNoWidgetHelper.INSTANCE;
        Context applicationContext = valteNoPlaybackService.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        // Captured at load time and compared with the current context after install, in addition
        // to the context from the first check.
        final String strA = valteNoWidgetHelper.accessContext(applicationContext);
        Object[] accessResult = null;
        // The second check runs only for premium tracks whose audio loaded. Otherwise accessResult
        // stays null and the main thread skips the snapshot steps.
        if (!(objB instanceof Result.Failure) && startRequest.getTrack().isPremium()) {
            // Posted from this executor thread; Handler.postDelayed may be called from any thread.
            valteNoPlaybackService.mainHandler.postDelayed(runnable, 3000L);
            Object access;
            try {
                Context applicationContext2 = valteNoPlaybackService.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext2, "getApplicationContext(...)");
                access = valteNoWidgetHelper.checkAccess(applicationContext2, startRequest.getTrack());
            } catch (Throwable th4) {
                Result.Companion resultCompanion4 = Result.Companion;
                access = ResultKt.createFailure(th4);
            }
            // A one-element array, so null means the check was skipped, apart from whatever result
            // the check itself returned.
            accessResult = new Object[]{access};
        }
        final Object[] finalAccessResult = accessResult;
        final Object audioResult = objB;
        valteNoPlaybackService.mainHandler.post(() -> scheduleStart$lambda$42(valteNoPlaybackService, runnable, startRequest, audioResult, finalAccessResult, strA, intent, cover));
    }

    public static final void scheduleStart$lambda$32(ValteNoPlaybackService valteNoPlaybackService, StartRequest startRequest) {
        if (valteNoPlaybackService.request == startRequest) {
            valteNoPlaybackService.fail("ACCESS_TIMEOUT", "local access data unavailable");
        }
    }

    public static final void scheduleStart$lambda$42(ValteNoPlaybackService valteNoPlaybackService, Runnable runnable, StartRequest startRequest, Object obj, Object[] accessResult, String str, Intent intent, byte[] cover) {
        // The access timeout is removed whether or not the result is still wanted.
        valteNoPlaybackService.mainHandler.removeCallbacks(runnable);
        if (valteNoPlaybackService.request != startRequest || !valteNoPlaybackService.sequencer.isCurrent(startRequest.getSequence())) {
            // A stale start only wipes the bytes it loaded; when the load failed, null is passed
            // to wipe.
            ProtectedResources.INSTANCE.wipe((byte[]) (obj instanceof Result.Failure ? null : obj));
            return;
        }
        Throwable thD = obj instanceof Result.Failure ? ((Result.Failure) obj).exception : null;
        // On a load failure, FileNotFoundException ends as MISSING_RESOURCE and
        // IllegalArgumentException as PLAYBACK_FAILED, both after reportInvalidTrack. Any other
        // throwable is PLAYBACK_FAILED without a report. There are no bytes to wipe.
        if (thD != null) {
            boolean missing = thD instanceof FileNotFoundException;
            if (missing || (thD instanceof IllegalArgumentException)) {
                WidgetStore.INSTANCE.reportInvalidTrack(valteNoPlaybackService, startRequest.getTrack().getId());
            }
            valteNoPlaybackService.fail(missing ? "MISSING_RESOURCE" : "PLAYBACK_FAILED", thD.getMessage());
            return;
        }
        // A second check that threw counts as ACCESS_TIMEOUT, like its 3000 ms timeout.
        if (accessResult != null && accessResult[0] instanceof Result.Failure) {
            ProtectedResources.INSTANCE.wipe((byte[]) (obj instanceof Result.Failure ? null : obj));
            valteNoPlaybackService.fail("ACCESS_TIMEOUT", "local access data unavailable");
            return;
        }
        WidgetBabyFeatureAccessSnapshot snapshot;
        if (accessResult != null) {
            Object value = accessResult[0];
            snapshot = (WidgetBabyFeatureAccessSnapshot) (value instanceof Result.Failure ? null : value);
        } else {
            snapshot = null;
        }
        // The fresh snapshot replaces the deadline from the first check before the deadline test
        // below.
        if (snapshot != null) {
            WidgetStore.INSTANCE.setReplayAccess(valteNoPlaybackService, snapshot.getAllowed(), snapshot.getExpiresAtMillis());
            startRequest.setAccessDeadline(snapshot.getExpiresAtMillis());
            if (!snapshot.getAllowed()) {
                ProtectedResources.INSTANCE.wipe((byte[]) (obj instanceof Result.Failure ? null : obj));
                valteNoPlaybackService.fail("MEMBERSHIP_REQUIRED", "sleep audio access required");
                return;
            }
        }
        // Premium tracks need both the context from the first check and the one captured at load
        // to equal the current context. A change at any point since the first check fails with
        // ACCESS_CHANGED.
        if (startRequest.getTrack().isPremium()) {
            String strC = startRequest.getAccessContext();
            ValteNoWidgetHelper valteNoWidgetHelper = ValteNoWidgetHelper.INSTANCE;
            if (!Intrinsics.areEqual(strC, valteNoWidgetHelper.accessContext(valteNoPlaybackService)) || !Intrinsics.areEqual(str, valteNoWidgetHelper.accessContext(valteNoPlaybackService))) {
                ProtectedResources.INSTANCE.wipe((byte[]) (obj instanceof Result.Failure ? null : obj));
                valteNoPlaybackService.fail("ACCESS_CHANGED", "sleep audio access changed");
                return;
            }
            Long lD = startRequest.getAccessDeadline();
            // A deadline not later than now also fails. With the clock at 1,000, a deadline of
            // 1,000 fails and a deadline of 1,001 passes.
            if (lD != null && lD.longValue() <= System.currentTimeMillis()) {
                ProtectedResources.INSTANCE.wipe((byte[]) (obj instanceof Result.Failure ? null : obj));
                valteNoPlaybackService.fail("ACCESS_CHANGED", "sleep audio access changed");
                return;
            }
        }
        // If the sleep timer expired during the load, checkTimerExpired has stopped playback. Its
        // clearCurrentRequest has already answered this request's reply with the stopped state, so
        // only the new bytes need wiping.
        if (valteNoPlaybackService.checkTimerExpired()) {
            ProtectedResources.INSTANCE.wipe((byte[]) (obj instanceof Result.Failure ? null : obj));
            return;
        }
        // obj is a success here; throwOnFailure only confirms it before the cast.
        ResultKt.throwOnFailure(obj);
        final byte[] bArr = (byte[]) obj;
        try {
            MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
            String stringExtra = intent.getStringExtra("title");
            // Title and album come from intent extras when present, falling back to the track's
            // title and the localized album string.
            MediaMetadata.Builder titledBuilder = metadataBuilder.setTitle(stringExtra == null ? startRequest.getTrack().getTitle(valteNoPlaybackService) : stringExtra);
            String stringExtra2 = intent.getStringExtra("album");
            if (stringExtra2 == null) {
                stringExtra2 = ValteNoCatalog.INSTANCE.createLocalizedContext(valteNoPlaybackService).getString(R.string.sleep_audio_album);
                Intrinsics.checkNotNullExpressionValue(stringExtra2, "getString(...)");
            }
            MediaMetadata.Builder albumBuilder = titledBuilder.setAlbumTitle(stringExtra2);
            if (cover != null) {
                albumBuilder.setArtworkData(cover, 3);
            }
            Intrinsics.checkNotNullExpressionValue(albumBuilder, "apply(...)");
            // The memory: URI only names the item. The data source factory below serves the bytes
            // from the array, so nothing is fetched from that URI.
            MediaItem mediaItem = new MediaItem.Builder().setMediaId(startRequest.getTrack().getId()).setUri("memory:///resource").setMediaMetadata(albumBuilder.build()).build();
            Intrinsics.checkNotNullExpressionValue(mediaItem, "build(...)");
            // The swap runs under switching, so the events raised by stop, clearMediaItems,
            // prepare and play are ignored by the listener until the flag is cleared below.
            valteNoPlaybackService.switching = true;
            Player activePlayer = valteNoPlaybackService.player;
            if (activePlayer == null) {
                Intrinsics.throwUninitializedPropertyAccessException("player");
                activePlayer = null;
            }
            activePlayer.stop();
            Player activePlayer2 = valteNoPlaybackService.player;
            if (activePlayer2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("player");
                activePlayer2 = null;
            }
            activePlayer2.clearMediaItems();
            // Old bytes are wiped only after the player has stopped and dropped its items, since
            // its data source was reading them.
            valteNoPlaybackService.releaseResource();
            final ValteNoStore valteNoStore = ValteNoStore.INSTANCE;
            // The store is reset for the swap before the new bytes become currentResource.
            valteNoStore.update(current -> scheduleStart$lambda$42$lambda$36((ValteNoState) current));
            valteNoPlaybackService.currentResource = bArr;
            ExoPlayer activePlayer3 = valteNoPlaybackService.player;
            if (activePlayer3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("player");
                activePlayer3 = null;
            }
            // Every data source the factory creates reads the same array, which currentResource
            // owns until releaseResource.
            activePlayer3.setMediaSource(new ProgressiveMediaSource.Factory(() -> scheduleStart$lambda$42$lambda$34(bArr)).createMediaSource(mediaItem));
            // Must be set before the play calls below. Otherwise an onIsPlayingChanged(true) raised by them would
            // find the request not installed and leave it pending.
            startRequest.setInstalled(true);
            Player activePlayer4 = valteNoPlaybackService.player;
            if (activePlayer4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("player");
                activePlayer4 = null;
            }
            activePlayer4.setRepeatMode(1);
            Player activePlayer5 = valteNoPlaybackService.player;
            if (activePlayer5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("player");
                activePlayer5 = null;
            }
            activePlayer5.setVolume((float) valteNoStore.getState().getVolume());
            Player activePlayer6 = valteNoPlaybackService.player;
            if (activePlayer6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("player");
                activePlayer6 = null;
            }
            activePlayer6.prepare();
            Player activePlayer7 = valteNoPlaybackService.player;
            if (activePlayer7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("player");
                activePlayer7 = null;
            }
            activePlayer7.play();
            // switching is cleared before the isPlaying check, so later listener events are
            // handled normally again.
            valteNoPlaybackService.switching = false;
            ExoPlayer activePlayer8 = valteNoPlaybackService.player;
            if (activePlayer8 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("player");
                activePlayer8 = null;
            }
            // If isPlaying() is already true, the start is completed here. Otherwise onIsPlayingChanged(true) completes
            // it later.
            if (activePlayer8.isPlaying()) {
                valteNoPlaybackService.startPlayback();
            }
            // Rearms the sleep timer from the store for the new playback; scheduleTimer removes
            // any earlier post first.
            valteNoPlaybackService.scheduleTimer();
        } catch (Exception e) {
            // On any exception the flag is reset and the new bytes wiped. The request fails, and
            // playback and the service are stopped with mask 14.
            valteNoPlaybackService.switching = false;
            ProtectedResources.INSTANCE.wipe(bArr);
            valteNoPlaybackService.fail("PLAYBACK_FAILED", e.getMessage());
            ValteNoPlaybackService.stopPlayback$default(valteNoPlaybackService, "playback_failure", false, false, false, 14, null);
        }
    }

    public static final ValteNoState scheduleStart$lambda$42$lambda$36(ValteNoState valteNoState) {
        Intrinsics.checkNotNullParameter(valteNoState, "it");
        return ValteNoState.copy$default(valteNoState, "idle", null, 0.0, null, null, null, true, 28, null);
    }

    /**
     * Creates a new data source over the shared array on each call.
     */
    public static final DataSource scheduleStart$lambda$42$lambda$34(byte[] bArr) {
        return new ByteArrayDataSource(bArr);
    }

    /**
     * Completes a pending start once the player is active. It returns early unless the request is
     * installed and current, so repeated onIsPlayingChanged(true) calls do nothing.
     */
    public final void startPlayback() {
        final StartRequest startRequest = this.request;
        if (startRequest == null) {
            return;
        }
        if (!startRequest.getInstalled() || !this.sequencer.isCurrent(startRequest.getSequence())) {
            return;
        }
        // Clearing request before the store update lets the status code in onIsPlayingChanged,
        // which runs right after this call, see no pending start.
        this.request = null;
        // Remembered so that later stops and errors of this playback are logged as widget events.
        this.widgetStart = startRequest.getWidget();
        WidgetStore widgetStore = WidgetStore.INSTANCE;
        widgetStore.saveRecentTrack(this, startRequest.getTrack().getId());
        final ValteNoStore valteNoStore = ValteNoStore.INSTANCE;
        // Sets the status to "playing" together with the started track id.
        valteNoStore.update(current -> startPlayback$lambda$45(startRequest, (ValteNoState) current));
        if (startRequest.getWidget()) {
            widgetStore.trackEvent(this, "sleep_audio_play", MapsKt.mapOf(TuplesKt.to("track_id", startRequest.getTrack().getId()), TuplesKt.to("action", startRequest.getSwitching() ? "switch" : "start")));
        }
        // The reply comes last, after the store holds the playing state it returns.
        Function3 replyCallback = startRequest.getCallback();
        if (replyCallback != null) {
            replyCallback.invoke(valteNoStore.getState(), null, null);
        }
    }

    public static final ValteNoState startPlayback$lambda$45(StartRequest startRequest, ValteNoState valteNoState) {
        Intrinsics.checkNotNullParameter(valteNoState, "it");
        return ValteNoState.copy$default(valteNoState, "playing", startRequest.getTrack().getId(), 0.0, null, null, null, false, 28, null);
    }

    public final void fail(String error, String message) {
        // Works with or without a pending request; without one it only refreshes the widget and
        // may stop the service.
        final StartRequest startRequest = this.request;
        Function3 replyCallback = startRequest != null ? startRequest.getCallback() : null;
        if (startRequest != null) {
            // Drop the callback so clearing the request does not answer it with a success state.
            this.request = StartRequest.copy$default(startRequest, 0L, null, false, false, null, false, null, null, 239, null);
        }
        // Tears down an installed start and advances the sequencer. With the callback removed
        // above, clearCurrentRequest answers nothing, leaving the error reply below as the only
        // one.
        clearCurrentRequest();
        if (startRequest != null && startRequest.getWidget()) {
            Pair[] params = new Pair[2];
            params[0] = TuplesKt.to("track_id", startRequest.getTrack().getId());
            // The failure event's reason is the error in lower case; for example, ACCESS_TIMEOUT
            // is logged as access_timeout.
            String reason = error.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(reason, "toLowerCase(...)");
            params[1] = TuplesKt.to("reason", reason);
            WidgetStore.INSTANCE.trackEvent(this, "sleep_audio_playback_failure", MapsKt.mapOf(params));
        }
        if (replyCallback != null) {
            replyCallback.invoke(null, error, message);
        }
        ValteNoWidgetProvider.helper.scheduleRefresh(this);
        // Stops the service if the failure left no track in the store.
        releaseOwnedIfIdle();
    }

    /**
     * Cancels any pending start first. The player is paused if either the store or getPlayWhenReady() says it is
     * active. The widget event is logged only when the store said "playing".
     */
    public final void pausePlayback(Function3 replyCallback, boolean fromWidget) {
        this.resumePending = false;
        clearCurrentRequest();
        final ValteNoStore valteNoStore = ValteNoStore.INSTANCE;
        ValteNoState valteNoStateB = valteNoStore.getState();
        if (valteNoStateB.getTrackId() != null) {
            boolean playing = Intrinsics.areEqual(valteNoStateB.getStatus(), "playing");
            Player activePlayer = this.player;
            if (activePlayer == null) {
                Intrinsics.throwUninitializedPropertyAccessException("player");
                activePlayer = null;
            }
            if (playing || activePlayer.getPlayWhenReady()) {
                activePlayer.pause();
                if (fromWidget && playing) {
                    WidgetStore.INSTANCE.trackEvent(this, "sleep_audio_pause", MapsKt.mapOf(TuplesKt.to("track_id", valteNoStateB.getTrackId())));
                }
            }
        }
        if (replyCallback != null) {
            replyCallback.invoke(valteNoStore.getState(), null, null);
        }
    }

    public final void resumePlayback(Function3 replyCallback, boolean fromWidget) {
        ValteNoStore valteNoStore = ValteNoStore.INSTANCE;
        ValteNoState valteNoStateB = valteNoStore.getState();
        // Only a paused track in the store can resume; any other state is returned unchanged
        // through the reply.
        if (valteNoStateB.getTrackId() != null && Intrinsics.areEqual(valteNoStateB.getStatus(), "paused")) {
            ValteNoCatalog.Track track = ValteNoCatalog.INSTANCE.findTrack(valteNoStateB.getTrackId());
            if (track == null) {
                if (replyCallback != null) {
                    replyCallback.invoke(null, "INVALID_ARGUMENT", "invalid trackId");
                }
                return;
            }
            // Access is checked synchronously here on the calling thread, unlike startTrack, which
            // uses the executor. Denied access answers PREMIUM_REQUIRED and leaves playback
            // paused.
            if (!ValteNoWidgetHelper.INSTANCE.checkAccess(this, track).getAllowed()) {
                if (replyCallback != null) {
                    replyCallback.invoke(null, "PREMIUM_REQUIRED", "会员权益已失效");
                }
                return;
            }
            // Set before play(), so the onIsPlayingChanged(true) that follows logs one widget
            // resume event.
            this.resumePending = fromWidget;
            Player activePlayer = this.player;
            if (activePlayer == null) {
                Intrinsics.throwUninitializedPropertyAccessException("player");
                activePlayer = null;
            }
            activePlayer.play();
        }
        if (replyCallback != null) {
            // The status change to "playing" comes from the listener, not from this method.
            replyCallback.invoke(valteNoStore.getState(), null, null);
        }
    }

    public static final void timerRunnable$lambda$0(ValteNoPlaybackService valteNoPlaybackService) {
        // Mask 14 stops the service as well, using the stored widgetStart flag.
        stopPlayback$default(valteNoPlaybackService, "timer", false, false, false, 14, null);
    }

    public final boolean checkTimerExpired() {
        Long lE = ValteNoStore.INSTANCE.getState().getTimerEndEpochMs();
        // Stops with reason "timer" but keeps the service (mask 12), so callers such as
        // handleIntent go on with their action. An end 1 ms in the past returns true; a null end
        // returns false.
        if (lE != null && lE.longValue() <= System.currentTimeMillis()) {
            stopPlayback$default(this, "timer", false, false, false, 12, null);
            return true;
        }
        return false;
    }

    public final void scheduleTimer() {
        // Any earlier post is removed first, so at most one timer is pending.
        this.mainHandler.removeCallbacks(this.timerRunnable);
        Long lE = ValteNoStore.INSTANCE.getState().getTimerEndEpochMs();
        if (lE != null) {
            long jLongValue = lE.longValue();
            // The delay is the time left, floored at 0. An end 60,000 ms ahead posts with a 60,000
            // ms delay, and an end already past posts with a 0 delay.
            this.mainHandler.postDelayed(this.timerRunnable, RangesKt.coerceAtLeast(jLongValue - System.currentTimeMillis(), 0L));
        }
    }

    public static void stopPlayback$default(ValteNoPlaybackService valteNoPlaybackService, String str, boolean z, boolean z2, boolean z3, int i, Object obj) {
        // Bit 2 makes stopService true, bit 4 takes widgetStart from the field, and bit 8 makes
        // no_debounce false. So 14 stops the service, while 12 keeps the passed stopService.
        if ((i & 2) != 0) {
            z = true;
        }
        if ((i & 4) != 0) {
            z2 = valteNoPlaybackService.widgetStart;
        }
        if ((i & 8) != 0) {
            z3 = false;
        }
        valteNoPlaybackService.stopPlayback(str, z, z2, z3);
    }

    public final void stopPlayback(final String reason, boolean stopService, final boolean widgetStart, final boolean no_debounce) {
        this.resumePending = false;
        final ValteNoStore valteNoStore = ValteNoStore.INSTANCE;
        // The state is read before clearCurrentRequest can reset it, so the stop event still names
        // the track that was playing.
        ValteNoState valteNoStateB = valteNoStore.getState();
        // Cancels a pending start; its reply gets the current state.
        clearCurrentRequest();
        this.mainHandler.removeCallbacks(this.timerRunnable);
        // Under switching, the stop and clear below cause no status changes through the listener.
        this.switching = true;
        Player activePlayer = this.player;
        if (activePlayer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("player");
            activePlayer = null;
        }
        activePlayer.stop();
        Player activePlayer2 = this.player;
        if (activePlayer2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("player");
            activePlayer2 = null;
        }
        activePlayer2.clearMediaItems();
        releaseResource();
        this.switching = false;
        // A stop is logged only for widget-started playback that had a track.
        if (widgetStart && valteNoStateB.getTrackId() != null) {
            WidgetStore.INSTANCE.trackEvent(this, "sleep_audio_stop", MapsKt.mapOf(TuplesKt.to("track_id", valteNoStateB.getTrackId()), TuplesKt.to("reason", reason)));
        }
        // Replaces the state with one built from the old volume, the reason and widgetStart ||
        // no_debounce.
        valteNoStore.update(current -> stopPlayback$lambda$10(reason, widgetStart, no_debounce, (ValteNoState) current));
        // Reset so a later stop of playback not started from the widget logs nothing.
        this.widgetStart = false;
        if (stopService) {
            stopForeground(1);
            stopSelf();
        }
    }

    public static final ValteNoState stopPlayback$lambda$10(String str, boolean z, boolean z2, ValteNoState valteNoState) {
        Intrinsics.checkNotNullParameter(valteNoState, "it");
        return new ValteNoState(null, null, valteNoState.getVolume(), null, null, str, z || z2, 27, null);
    }

    public final void clearCurrentRequest() {
        // The sequencer advances even when nothing is pending; the posted start results compare
        // their sequence through isCurrent after this.
        this.sequencer.next();
        StartRequest startRequest = this.request;
        if (startRequest == null) {
            return;
        }
        this.request = null;
        // Only an installed request has put media on the player, so only then are the player, its
        // bytes and the store reset. An uninstalled request owns nothing on the player.
        if (startRequest.getInstalled()) {
            this.mainHandler.removeCallbacks(this.timerRunnable);
            this.switching = true;
            Player activePlayer = this.player;
            if (activePlayer == null) {
                Intrinsics.throwUninitializedPropertyAccessException("player");
                activePlayer = null;
            }
            activePlayer.stop();
            Player activePlayer2 = this.player;
            if (activePlayer2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("player");
                activePlayer2 = null;
            }
            activePlayer2.clearMediaItems();
            releaseResource();
            this.switching = false;
            ValteNoStore.INSTANCE.update(current -> clearCurrentRequest$lambda$53((ValteNoState) current));
        }
        // The reply gets the resulting state; fail removes the callback first so its error reply
        // is the only one.
        Function3 replyCallback = startRequest.getCallback();
        if (replyCallback != null) {
            replyCallback.invoke(ValteNoStore.INSTANCE.getState(), null, null);
        }
    }

    public static final ValteNoState clearCurrentRequest$lambda$53(ValteNoState sl) {
        Intrinsics.checkNotNullParameter(sl, "it");
        // Reset state built from the old volume only.
        return new ValteNoState(null, null, sl.getVolume(), null, null, null, false, 123, null);
    }

    public final void releaseResource() {
        // Wipes and forgets the bytes. Each caller stops the player and clears its items, or
        // releases it, before calling this.
        ProtectedResources.INSTANCE.wipe(this.currentResource);
        this.currentResource = null;
    }

    public final void releaseOwnedIfIdle() {
        // The service owns nothing when no start is pending and no track is stored, so it leaves
        // the foreground and stops itself.
        if (this.request == null && ValteNoStore.INSTANCE.getState().getTrackId() == null) {
            stopForeground(1);
            stopSelf();
        }
    }

    public final void startForegroundNotification() {
        Context contextC = ValteNoCatalog.INSTANCE.createLocalizedContext(this);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Looks for an active notification with id 1001, the id onCreate gives the media
        // notification provider. Reusing it keeps startForeground from showing a second
        // notification.
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        Intrinsics.checkNotNullExpressionValue(activeNotifications, "getActiveNotifications(...)");
        int length = activeNotifications.length;
        int i = 0;
        StatusBarNotification statusBarNotification;
        while (true) {
            if (i >= length) {
                statusBarNotification = null;
                break;
            }
            statusBarNotification = activeNotifications[i];
            if (statusBarNotification.getId() == 1001) {
                break;
            } else {
                i++;
            }
        }
        if (statusBarNotification != null) {
            startForeground(1001, statusBarNotification.getNotification());
            return;
        }
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 26) {
            // Channels exist from SDK 26; creating a channel that already exists does not
            // duplicate it.
            notificationManager.createNotificationChannel(new NotificationChannel("sleep_audio_playback", contextC.getString(R.string.sleep_audio_channel_name), 2));
        }
        Notification.Builder builder;
        if (sdkInt >= 26) {
            builder = new Notification.Builder(this, "sleep_audio_playback");
        } else {
            builder = new Notification.Builder(this);
        }
        // Plain ongoing notification with the localized channel name as title; tapping it opens
        // the same intent as the session activity.
        startForeground(1001, builder.setSmallIcon(R.drawable.ic_sleep_audio_notification).setContentTitle(contextC.getString(R.string.sleep_audio_channel_name)).setContentIntent(ValteNoWidgetProvider.helper.buildOpenAppIntent(this, 0)).setOngoing(true).build());
    }
}

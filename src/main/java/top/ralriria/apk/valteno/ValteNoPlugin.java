/*
 * Connects a Flutter method channel to the sleep-audio stores and playback service.
 * onAttachedToEngine must run first: it sets appContext, initialises WidgetStore, creates the
 * channel and publishes it in ChannelRegistry. onDetachedFromEngine removes the handler and clears
 * the registry only if it still holds this channel. onMethodCall answers the store-backed methods
 * synchronously, and otherwise turns the call into an intent whose result arrives later through
 * reply.
 */
package top.ralriria.apk.valteno;

import app.valteno.ChannelRegistry;
import app.valteno.ValteNoState;
import app.valteno.ValteNoStore;
import app.valteno.WidgetStore;

import android.content.Context;
import android.content.Intent;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

/**
 * Bridges the "top.ralriria/sleep_audio" channel. State and widget-event calls are answered
 * here. Playback commands go to ValteNoPlaybackService, and their results come back through a
 * callback.
 */
public final class ValteNoPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public static final Companion Companion = new Companion();
    /**
     * Null until onAttachedToEngine runs; onDetachedFromEngine dereferences it, so detach must
     * follow attach.
     */
    public MethodChannel channel;
    /**
     * Set on attach and used for every store access and service intent, so calls before attach
     * have no context.
     */
    public Context appContext;

    public ValteNoPlugin() {
    }

    /**
     * An error code wins: when errorCode is non-null the state is ignored, otherwise Flutter gets
     * the state as a map or null. Returning Unit lets the Kotlin callback in onMethodCall use this
     * directly.
     */
    public static final Unit reply(MethodChannel.Result result, ValteNoState state, String errorCode, String errorMessage) {
        if (errorCode != null) {
            result.error(errorCode, errorMessage, null);
        } else {
            result.success(state != null ? state.toMap() : null);
        }
        return Unit.INSTANCE;
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Context context = binding.getApplicationContext();
        this.appContext = context;
        WidgetStore widgetStore = WidgetStore.INSTANCE;
        // WidgetStore is initialised before the handler is installed, so the first incoming call
        // already finds it ready.
        widgetStore.init(this.appContext);
        this.channel = new MethodChannel(binding.getBinaryMessenger(), "top.ralriria/sleep_audio");
        MethodChannel methodChannel = this.channel;
        methodChannel.setMethodCallHandler(this);
        ChannelRegistry channelRegistry = ChannelRegistry.INSTANCE;
        // Publishes the channel in ChannelRegistry; detach later compares getChannel against this
        // instance.
        channelRegistry.register(this.channel);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        MethodChannel methodChannel = this.channel;
        methodChannel.setMethodCallHandler(null);
        ChannelRegistry channelRegistry = ChannelRegistry.INSTANCE;
        MethodChannel registeredChannel = channelRegistry.getChannel();
        // The registry is cleared only if it still points at this channel, so detaching an older
        // engine cannot unregister a newer engine's channel.
        if (registeredChannel == this.channel) {
            channelRegistry.register(null);
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "initialize":
                    // The default volume is only seeded while the service is idle, so
                    // re-initialising during playback keeps the live volume; the state is returned
                    // either way.
                    if (!ValteNoPlaybackService.companion.isRunning()) {
                        ValteNoStore store = ValteNoStore.INSTANCE;
                        Number volumeArg = (Number) call.argument("volume");
                        double volume;
                        if (volumeArg != null) {
                            // Clamped to 0..1, e.g. 1.4 becomes 1.0 and -0.2 becomes 0.0; with no
                            // argument the volume saved in WidgetStore is used.
                            volume = RangesKt.coerceIn(volumeArg.doubleValue(), 0.0, 1.0);
                        } else {
                            volume = WidgetStore.INSTANCE.getSavedVolume(this.appContext);
                        }
                        store.setDefaultVolume(volume);
                    }
                    result.success(ValteNoStore.INSTANCE.getState().toMap());
                    return;
                case "ackWidgetEvents": {
                    List ids = (List) call.argument("ids");
                    // A missing ids list becomes an empty list, so removePendingEvents never
                    // receives null.
                    WidgetStore.INSTANCE.removePendingEvents(this.appContext, ids == null ? CollectionsKt.emptyList() : ids);
                    result.success(null);
                    return;
                }
                case "pendingWidgetEvents":
                    result.success(WidgetStore.INSTANCE.getPendingEvents(this.appContext));
                    return;
                case "getState":
                    result.success(ValteNoStore.INSTANCE.getState().toMap());
                    return;
                default:
                    break;
            }
        }

        // Playback commands are forwarded to the service as intent actions.
        String serviceMethod = call.method;
        if (serviceMethod != null) {
            String action;
            switch (serviceMethod) {
                case "resume":
                    action = "top.ralriria.valteno.RESUME";
                    break;
                case "play":
                    action = "top.ralriria.valteno.PLAY";
                    break;
                case "stop":
                    action = "top.ralriria.valteno.STOP";
                    break;
                case "pause":
                    action = "top.ralriria.valteno.PAUSE";
                    break;
                case "setVolume":
                    action = "top.ralriria.valteno.VOLUME";
                    break;
                case "setTimer":
                    action = "top.ralriria.valteno.TIMER";
                    break;
                case "selectOrToggle":
                    action = "top.ralriria.valteno.SELECT";
                    break;
                default:
                    // An unknown method is refused without starting the service.
                    result.notImplemented();
                    return;
            }

            Intent intent = new Intent(this.appContext, ValteNoPlaybackService.class);
            intent.setAction(action);
            // Every extra is filled for every action, whatever the command; absent string
            // arguments are stored as null extras.
            intent.putExtra("track_id", (String) call.argument("trackId"));
            intent.putExtra("title", (String) call.argument("title"));
            intent.putExtra("album", (String) call.argument("albumTitle"));
            intent.putExtra("stop_reason", (String) call.argument("reason"));
            Number volumeArg = (Number) call.argument("volume");
            // A missing volume becomes 0.6. Unlike initialize, the value is not passed through
            // RangesKt.coerceIn here.
            double volume = volumeArg != null ? volumeArg.doubleValue() : 0.6;
            intent.putExtra("volume", volume);
            Number minutesArg = (Number) call.argument("minutes");
            Integer minutes = null;
            // Only a positive minute count sets a timer; 0, negative or absent leaves minutes
            // null, and timer_end and timer_minutes are then both 0.
            if (minutesArg != null && minutesArg.intValue() > 0) {
                minutes = minutesArg.intValue();
            }

            long timerEnd;
            if (minutes != null) {
                int minuteCount = minutes.intValue();
                // The 60000L long factor keeps the multiplication in long range; e.g. 30 minutes
                // gives now plus 1,800,000 ms.
                timerEnd = System.currentTimeMillis() + minuteCount * 60000L;
            } else {
                timerEnd = 0L;
            }

            intent.putExtra("timer_end", timerEnd);
            intent.putExtra("timer_minutes", minutes != null ? minutes.intValue() : 0);
            // No reply is sent here; the service callback answers Flutter through reply once it
            // has handled the intent.
            ValteNoPlaybackService.companion.send(this.appContext, intent,
                    (state, errorCode, errorMessage) -> reply(result, (ValteNoState) state, (String) errorCode, (String) errorMessage));
            return;
        }
        // Reached only when the call has no method name.
        result.notImplemented();
    }

    public static final class Companion {
        public Companion() {
        }
    }
}

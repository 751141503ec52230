/*
 * One static, volatile channel slot is shared by all callers: register replaces it, getChannel
 * reads it, and publish and report turn a state or an error into a method call named stateChanged
 * or playbackError.
 */
package app.valteno;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the sleep-audio channel of the attached engine (ValteNoPlugin registers it) and pushes state
 * changes and playback failures to the Dart side on the main thread.
 */
public final class ChannelRegistry {
    public static final ChannelRegistry INSTANCE = new ChannelRegistry();
    private static volatile MethodChannel channel;

    public void register(MethodChannel methodChannel) {
        channel = methodChannel;
    }

    public MethodChannel getChannel() {
        return channel;
    }

    public void publish(ValteNoState state) {
        post("stateChanged", state.toMap());
    }

    public void report(String code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        post("playbackError", error);
    }

    private void post(String method, Object arguments) {
        // Read once into a local, so the null check and the posted call use the same channel; with
        // no channel registered, the message is dropped.
        MethodChannel target = channel;
        if (target != null) {
            // Posted to the main looper because Flutter channel calls must run on the platform
            // main thread, which lets publish and report be called from any thread.
            new Handler(Looper.getMainLooper()).post(() -> target.invokeMethod(method, arguments));
        }
    }
}

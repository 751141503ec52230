/*
 * Adapts a Wear Engine ping result into a call to WatchConnectionPlugin.handlePingResult, passing
 * along all the state of the check that started the ping. Holding these values lets the static
 * handler finish that same check, answer the same Flutter result and work with the same responded
 * flag, diagnostics map and history list as the code that created this callback.
 */
package watch.connection;

import android.content.Context;

import com.huawei.wearengine.device.Device;
import com.huawei.wearengine.p2p.PingCallback;

import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** Forwards a ping result to the plugin together with the context of the running check. */
public final class EchoPingCallback implements PingCallback {
    public final WatchConnectionPlugin sender;
    public final Device device;
    public final ConnectionCheckTrace trace;
    public final Context context;
    public final List<Device> states;
    public final MethodChannel.Result result;
    /**
     * The same instance that the creator holds, so a change made through it is seen by the creator
     * and by any other holder.
     */
    public final AtomicBoolean responded;
    public final Map<String, Object> diagnostics;
    public final int value;
    public final List<Map<String, Object>> history;


    public EchoPingCallback(WatchConnectionPlugin sender, Device device, ConnectionCheckTrace trace, Context context, List<Device> states, MethodChannel.Result result, AtomicBoolean responded,
                            Map<String, Object> diagnostics, int value, List<Map<String, Object>> history) {
        this.sender = sender;
        this.device = device;
        this.trace = trace;
        this.context = context;
        this.states = states;
        this.result = result;
        this.responded = responded;
        this.diagnostics = diagnostics;
        this.value = value;
        this.history = history;
    }

    @Override
    public final void onPingResult(int i) {
        // The ping code is passed last, after the stored values in their constructor order.
        WatchConnectionPlugin.handlePingResult(sender, device, trace, context, states, result, responded, diagnostics, value, history, i);
    }
}

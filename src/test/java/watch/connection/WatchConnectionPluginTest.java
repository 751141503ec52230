package watch.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.huawei.wearengine.HiWear;
import com.huawei.wearengine.WearEngineException;
import com.huawei.wearengine.device.Device;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import top.ralriria.apk.Dart;
import top.ralriria.apk.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class WatchConnectionPluginTest {
    private static final String CHANNEL = "top.ralriria/watch_connection";
    private static final String WATCH_APP = "top.ralriria.watch";
    private FlutterEngine engine;

    @Before
    public void setUp() {
        // HiWear keeps its state in static fields that outlive a test. Clearing it before the
        // activity is built stops watches paired in an earlier test from still showing as bonded.
        HiWear.reset();
        engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
    }

    /**
     * Calls the method with no arguments and fails, printing the envelope, unless the reply is a
     * success. The result is cast to a map, so a method answering anything else fails with
     * ClassCastException.
     */
    private Map<?, ?> check(String method) {
        MethodChannel.Envelope reply = Dart.call(engine, CHANNEL, method, null);
        assertEquals(reply.toString(), true, reply.success);
        return (Map<?, ?>) reply.result;
    }

    /**
     * The checkConnection here is setup as well as an assertion. sendEchoTest answers
     * echo_receiver_not_ready until such a check has run, as the echo test shows.
     */
    private Device connectedWatch() {
        HiWear.setDeviceManagerPermission(true, false);
        Device watch = HiWear.pairWatch("Watch", "W1", true).installApp(WATCH_APP, true);
        assertEquals("connected", check("checkConnection").get("state"));
        return watch;
    }

    /**
     * Sends without blocking; the reply callback fills the reference whenever it comes. One idle
     * of the main looper runs everything due now, so an immediate reply is present on return,
     * while a reply that waits on a timer stays null.
     */
    private AtomicReference<Object> send(String method) {
        AtomicReference<Object> reply = new AtomicReference<>();
        engine.getDartExecutor().dartSend(CHANNEL, new MethodCall(method, null), reply::set);
        ShadowLooper.idleMainLooper();
        return reply;
    }

    /**
     * Assumes the reply has arrived and succeeded with a map. If the reference is still empty,
     * this throws NullPointerException.
     */
    private static Object status(AtomicReference<Object> reply) {
        return ((Map<?, ?>) ((MethodChannel.Envelope) reply.get()).result).get("status");
    }

    @Test
    public void checkConnectionWithNoPairedWatchAnswersNoDevice() {
        HiWear.setDeviceManagerPermission(true, false);
        assertEquals("no_device", check("checkConnection").get("state"));
    }

    @Test
    public void checkConnectionWithItsAppRunningOnAConnectedWatchAnswersConnected() {
        HiWear.setDeviceManagerPermission(true, false);
        HiWear.pairWatch("Watch", "W1", true).installApp(WATCH_APP, true);
        Map<?, ?> diagnostics = (Map<?, ?>) check("checkConnection").get("diagnostics");
        assertEquals(1, diagnostics.get("connectedDeviceCount"));
        assertEquals(true, diagnostics.get("messageReceiverRegistered"));
        assertEquals(202, ((Map<?, ?>) ((List<?>) diagnostics.get("p2pAttempts")).get(0)).get("pingResultCode"));
    }

    @Test
    public void requestAuthorizationAndCheckAsksForThePermissionFirst() {
        // Not granted, and the user would refuse. checkConnection reports authorization_required
        // without prompting, while requestAuthorizationAndCheck prompts, gets onCancel and reports
        // authorization_denied.
        HiWear.setDeviceManagerPermission(false, false);
        assertEquals("authorization_required", check("checkConnection").get("state"));
        assertEquals("authorization_denied", check("requestAuthorizationAndCheck").get("state"));
        HiWear.setDeviceManagerPermission(false, true);
        Map<?, ?> report = check("requestAuthorizationAndCheck");
        assertEquals("no_device", report.get("state"));
        assertEquals(true, ((Map<?, ?>) report.get("diagnostics")).get("deviceManagerAuthorized"));
    }

    @Test
    public void theStateIsTheBestAnswerOfThePairedWatches() {
        HiWear.setDeviceManagerPermission(true, false);
        // Watches accumulate, each a better candidate than the last: unreachable (ping 203), then
        // connected without the app (200), then the app installed but idle (201). The reported
        // state follows the best watch paired so far.
        HiWear.pairWatch("Off", "W1", false);
        assertEquals("device_disconnected", check("checkConnection").get("state"));
        HiWear.pairWatch("Bare", "W1", true);
        assertEquals("watch_app_not_installed", check("checkConnection").get("state"));
        HiWear.pairWatch("Idle", "W1", true).installApp(WATCH_APP, false);
        assertEquals("watch_app_not_running", check("checkConnection").get("state"));
    }

    @Test
    public void sendEchoTestGetsTheWatchAck() {
        // No checkConnection has run yet, so the plugin refuses with an error code instead of
        // sending.
        assertEquals("echo_receiver_not_ready", Dart.call(engine, CHANNEL, "sendEchoTest", null).errorCode);
        connectedWatch();
        Map<?, ?> echo = (Map<?, ?>) Dart.call(engine, CHANNEL, "sendEchoTest", null).result;
        assertEquals("ack_received", echo.get("status"));
        assertEquals(echo.get("value"), echo.get("ackValue"));
        assertEquals(207, echo.get("sendResultCode"));
    }

    @Test
    public void anAckWithAnotherValueIsAMismatchAndNoAckTimesOut() throws Exception {
        // The watch still receives and records the request but never acks, so the test writes the
        // ack itself.
        Device watch = connectedWatch().setAnswersEcho(false);
        AtomicReference<Object> reply = send("sendEchoTest");
        // The only message this watch has received is the echo request. Its requestId and value
        // are copied so the forged ack answers that pending request.
        JSONObject request = new JSONObject(watch.receivedMessages().get(0));
        // Same requestId but value + 1: the ack is tied to the pending request, yet its value
        // differs, which the plugin reports as ack_mismatch rather than waiting on.
        watch.sendToPhone(new JSONObject().put("type", "ralriria.echo.ack")
                .put("requestId", request.getString("requestId")).put("value", request.getInt("value") + 1).toString());
        // Runs the receiver callback that sendToPhone posted, which completes the pending reply.
        ShadowLooper.idleMainLooper();
        assertEquals("ack_mismatch", status(reply));

        reply = send("sendEchoTest");
        // One idle isn't enough here, because no ack ever comes and the reply waits on the
        // plugin's timer.
        assertNull(reply.get());
        // Moves Robolectric's main looper clock 12 seconds ahead and runs everything falling due
        // in that span, so the plugin's ack timer must fire within 12 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals("ack_timeout", status(reply));
    }

    @Test
    public void sendWatchMessageSendsAJsonMessageAndRejectsAMalformedOne() {
        Device watch = connectedWatch();
        Map<?, ?> sent = (Map<?, ?>) Dart.call(engine, CHANNEL, "sendWatchMessage",
                Collections.singletonMap("messageJson", " {\"type\":\"feeding.sync\"} ")).result;
        assertEquals("sent", sent.get("status"));
        assertEquals("{\"type\":\"feeding.sync\"}", watch.receivedMessages().get(0));
        // {"kind":1} parses as JSON yet is still rejected, so the plugin checks more than that the
        // text parses.
        assertEquals("invalid_watch_message", Dart.call(engine, CHANNEL, "sendWatchMessage",
                Collections.singletonMap("messageJson", "{\"kind\":1}")).errorCode);
    }

    @Test
    public void aMessageFromTheWatchReachesDart() {
        // sendToPhone posts the message to each receiver on the main looper. Idling delivers it to
        // the plugin, which forwards the payload text unchanged to Dart.
        connectedWatch().sendToPhone("{\"type\":\"feeding.saved\"}");
        ShadowLooper.idleMainLooper();
        List<Object> toDart = engine.getDartExecutor().messagesToDart(CHANNEL);
        // messagesToDart keeps every call the plugin sent on this channel, oldest first, so the
        // watch message is the newest one.
        MethodCall call = (MethodCall) toDart.get(toDart.size() - 1);
        assertEquals("onWatchMessage", call.method);
        assertEquals("{\"type\":\"feeding.saved\"}", call.arguments);
    }

    @Test
    public void wearEngineCodesMapToStatesAndErrorCategories() {
        WearEngineStatusMapper mapper = WearEngineStatusMapper.INSTANCE;
        // Ping codes map one to one: 200 not installed, 201 not running, 202 connected, 203
        // p2p_unavailable.
        assertEquals("watch_app_not_installed", mapper.stateFromCode(200));
        assertEquals("watch_app_not_running", mapper.stateFromCode(201));
        assertEquals("connected", mapper.stateFromCode(202));
        assertEquals("p2p_unavailable", mapper.stateFromCode(203));
        // Exception codes 14, 8 and 9 have categories of their own. Any other code, and any
        // exception not from the Wear Engine, falls back to query_failed.
        assertEquals("service_unavailable", mapper.errorCategory(new WearEngineException(14)));
        assertEquals("service_not_configured", mapper.errorCategory(new WearEngineException(8)));
        assertEquals("authorization_failed", mapper.errorCategory(new WearEngineException(9)));
        assertEquals("query_failed", mapper.errorCategory(new WearEngineException(4)));
        assertEquals("query_failed", mapper.errorCategory(new IllegalStateException()));
        // The best state is picked whatever the list order. An empty list gives p2p_unavailable.
        assertEquals("watch_app_not_running", mapper.pickConnectionState(
                Arrays.asList("p2p_unavailable", "watch_app_not_running", "watch_app_not_installed")));
        assertEquals("p2p_unavailable", mapper.pickConnectionState(Collections.emptyList()));
    }
}

/*
 * Bridges a Flutter method channel to a companion watch app through the Wear Engine SDK. It checks
 * the connection, runs a random-number echo test and sends JSON messages to the watch. A
 * connection check is one asynchronous chain: check the DEVICE_MANAGER permission, optionally ask
 * the user for it, list bonded devices, ping each connected device in turn, then register a P2P
 * receiver on the first reachable one. That registered client, device and receiver, kept under
 * `lock`, is the shared state the echo test and message sending need, so a successful check must
 * run before either. Incoming watch messages are parsed as JSON and routed: echo requests get an
 * ack, acks complete the pending echo, and anything else goes to Dart as `onWatchMessage`.
 * Replies, timeouts and retries are posted on a main-looper handler, and per-call `AtomicBoolean`
 * flags let only the first completion path reply.
 */
package watch.connection;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.huawei.hmf.tasks.Task;
import com.huawei.wearengine.HiWear;
import com.huawei.wearengine.WearEngineException;
import com.huawei.wearengine.auth.AuthCallback;
import com.huawei.wearengine.auth.Permission;
import com.huawei.wearengine.common.WearEngineErrorCode;
import com.huawei.wearengine.device.Device;
import com.huawei.wearengine.p2p.Message;
import com.huawei.wearengine.p2p.P2pClient;
import com.huawei.wearengine.p2p.Receiver;
import com.huawei.wearengine.p2p.SendCallback;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import logging.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

public final class WatchConnectionPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private static final String TAG = "WatchConnectionPlugin";
    /**
     * Channel name the Dart side must also use; `onAttachedToEngine` binds it and
     * `emitWatchMessage` calls back to Dart over it.
     */
    private static final String CHANNEL_NAME = "top.ralriria/watch_connection";
    /**
     * Peer package name set on every P2pClient this class builds, for both pings and receiver
     * registration; it is also reported in the connection diagnostics.
     */
    private static final String WATCH_PACKAGE = "top.ralriria.watch";
    private static final String DEVICE_MANAGER_PERMISSION = "DEVICE_MANAGER";
    /**
     * The echo type strings serve as the JSON "type" field and as the message description;
     * `handleIncomingMessage` routes on the request type and the ack type.
     */
    private static final String ECHO_REQUEST_TYPE = "ralriria.echo.request";
    private static final String ECHO_ACK_TYPE = "ralriria.echo.ack";
    /**
     * Reported only in the receiver details of a check that reached registration; no message
     * carries it.
     */
    private static final int ECHO_PROTOCOL_VERSION = 1;
    /**
     * Peer fingerprint given to `setPeerFingerPrint` when registering the receiver; it is also
     * what `certificateType` and the receiver-reuse test compare against.
     */
    public static final String WATCH_CERTIFICATE =
            "top.ralriria.watch_BEu+eiSRGxrau92HJqYgHJWsSdV++xHDyHm9H2KCNbPP6fJnqLFymzWlNg9dkFD+5EsZOtoXR8AhFYg0QzEDNSU=";
    private static final String HUAWEI_HEALTH_PACKAGE = "com.huawei.health";
    private static final String HMS_CORE_PACKAGE = "com.huawei.hwid";
    /**
     * One budget shared by the echo ack wait and a whole `sendWatchMessage` call, retries
     * included, because each timer is started before the first attempt.
     */
    private static final long ECHO_TIMEOUT_MS = 12_000L;
    private static final long P2P_RETRY_DELAY_MS = 1_500L;
    /**
     * Attempts are numbered from 1 and a retry happens only while attempt < 2, so a send is tried
     * at most twice, with the second try 1.5 s after the first result.
     */
    private static final int MAX_P2P_ATTEMPTS = 2;

    /**
     * Set when a check starts and cleared only in `finishCheck` or `finishCheckFailure`, so every
     * check path must end in one of those two or later checks are refused.
     */
    private final AtomicBoolean checkInProgress = new AtomicBoolean(false);
    /**
     * Incremented once per check to give each trace its own session number in the logs.
     */
    private final AtomicLong sessionCounter = new AtomicLong(0);
    /**
     * Posts to the main looper, so Flutter results and `invokeMethod` run on the platform thread
     * no matter which thread the SDK callbacks use.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guards `p2pClient`, `device`, `receiver`, `watchCertificate` and `pendingEcho`; SDK calls
     * are made outside the lock on snapshots of these fields.
     */
    private final Object lock = new Object();

    private Context context;
    private Activity activity;
    private MethodChannel channel;
    /**
     * The first three fields are set together after a successful `registerReceiver` and cleared
     * together in `unregisterReceiver`; sending code treats the connection as ready only when all
     * three are non-null.
     */
    private P2pClient p2pClient;
    private Device device;
    private Receiver receiver;
    /**
     * Fingerprint recorded at the last successful registration; `unregisterReceiver` leaves it in
     * place, so it can outlive the receiver it belonged to.
     */
    private String watchCertificate;
    /**
     * The single echo test waiting for an ack; non-null blocks new echo tests until `completeEcho`
     * or `cleanup` clears it.
     */
    private PendingEchoRequest pendingEcho;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // Stores the application context, which outlives activities; checks and diagnostics use
        // it, and a null value after detach makes later checks and watch-message forwarding
        // refuse.
        this.context = binding.getApplicationContext();
        this.channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
        this.channel.setMethodCallHandler(this);
        logInfo("插件已注册");
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // The handler is removed before cleanup so no new Dart calls arrive while the receiver is
        // being unregistered and the echo timeout is cancelled.
        channel.setMethodCallHandler(null);
        cleanup();
        context = null;
        logInfo("插件已卸载");
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // Only the authorization request uses the activity; between detach and reattach it is null
        // and that request fails instead of showing a prompt.
        this.activity = binding.getActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        this.activity = null;
    }

    @Override
    public void onDetachedFromActivity() {
        this.activity = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Dispatches by method name; both check methods share one routine that differs only in
        // whether the user may be asked for permission.
        String method = call.method;
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "checkConnection":
                checkConnection(result, false);
                break;
            case "requestAuthorizationAndCheck":
                checkConnection(result, true);
                break;
            case "sendEchoTest":
                try {
                    runEchoTest(result);
                } catch (JSONException error) {
                    throw new IllegalStateException(error);
                }
                break;
            case "sendWatchMessage":
                sendWatchMessage(call, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private void checkConnection(MethodChannel.Result result, boolean requestAuthorization) {
        // Reads the field once into a local so a detach mid-check cannot null the context under
        // the running callbacks.
        Context appContext = context;
        if (appContext == null) {
            result.error("service_unavailable", "Android context is unavailable", null);
            return;
        }
        // compareAndSet lets exactly one check run; a concurrent call gets `check_in_progress` at
        // once and does not join the running check.
        if (!checkInProgress.compareAndSet(false, true)) {
            result.error("check_in_progress", "A watch connection check is already running", null);
            return;
        }

        // Shared by every callback of this check; `finishCheck` and `finishCheckFailure` flip it,
        // so whichever path finishes first replies and the rest are ignored.
        AtomicBoolean done = new AtomicBoolean(false);
        ConnectionCheckTrace trace = new ConnectionCheckTrace(
                sessionCounter.incrementAndGet(),
                System.currentTimeMillis(),
                null,
                4,
                null
        );
        logCheckStart(appContext, trace, requestAuthorization);
        try {
            // Records the stage before the SDK call so a failure report can name the stage and API
            // that failed.
            enterStage(trace, "check_device_manager_permission");
            Task<Boolean> authTask =
                    HiWear.getAuthClient(appContext).checkPermission(Permission.DEVICE_MANAGER);
            authTask
                    .addOnSuccessListener(hasPermission -> {
                        logInfo(trace.describe()
                                + " API成功 api=AuthClient.checkPermission permission=DEVICE_MANAGER authorized=" + hasPermission);
                        // Three outcomes: already authorized goes on to the device list,
                        // unauthorized with `requestAuthorization` asks the user, and otherwise
                        // the check ends as `authorization_required`, which is a state report
                        // rather than an error.
                        if (Boolean.TRUE.equals(hasPermission)) {
                            loadBondedDevices(appContext, result, done, trace);
                        } else if (requestAuthorization) {
                            requestDeviceManagerAuthorization(appContext, result, done, trace);
                        } else {
                            Map<String, Object> details = new LinkedHashMap<>(buildDiagnostics(appContext));
                            details.put("deviceManagerAuthorized", false);
                            finishCheck(
                                    result,
                                    done,
                                    "authorization_required",
                                    details,
                                    trace
                            );
                        }
                    })
                    .addOnFailureListener(error -> {
                        reportCheckFailure(
                                appContext,
                                result,
                                done,
                                error,
                                null,
                                trace
                        );
                    });
        } catch (Throwable error) {
            // Synchronous throws from the SDK, such as building the auth client, end up on the
            // same failure path as an asynchronous task failure.
            reportCheckFailure(appContext, result, done, error, null, trace);
        }
    }

    /**
     * Asks the user for DEVICE_MANAGER and then continues the same check; the auth client is built
     * from the activity rather than the application context.
     */
    private void requestDeviceManagerAuthorization(
            Context appContext,
            MethodChannel.Result result,
            AtomicBoolean done,
            ConnectionCheckTrace trace
    ) {
        Activity currentActivity = activity;
        if (currentActivity == null) {
            // Passing "authorization_failed" as the platform code overrides the category
            // `errorCategory` would derive from the exception.
            finishCheckFailure(
                    appContext,
                    result,
                    done,
                    new IllegalStateException("Android activity is unavailable for authorization"),
                    "authorization_failed",
                    trace
            );
            return;
        }
        try {
            enterStage(trace, "request_device_manager_permission");
            Task<Void> authTask =
                    HiWear.getAuthClient(currentActivity)
                            .requestPermission(
                                    new AuthCallback() {
                                        @Override
                                        public void onOk(com.huawei.wearengine.auth.Permission[] permissions) {
                                            logInfo(trace.describe()
                                                    + " 用户授权成功 api=AuthClient.requestPermission permissions="
                                                    + permissions.length);
                                            loadBondedDevices(appContext, result, done, trace);
                                        }

                                        @Override
                                        public void onCancel() {
                                            logWarning(trace.describe()
                                                    + " 用户取消授权 api=AuthClient.requestPermission permission=DEVICE_MANAGER", null);
                                            Map<String, Object> details = new LinkedHashMap<>(buildDiagnostics(appContext));
                                            details.put("deviceManagerAuthorized", false);
                                            finishCheck(result, done, "authorization_denied", details, trace);
                                        }
                                    },
                                    Permission.DEVICE_MANAGER
                            );
            // Only a failure is listened for here; a successful outcome arrives through the
            // AuthCallback above.
            authTask.addOnFailureListener(error -> {
                        handleAuthRequestFailure(appContext, result, done, error, trace);
                    });
        } catch (Throwable error) {
            reportCheckFailure(
                    appContext,
                    result,
                    done,
                    error,
                    null,
                    trace
            );
        }
    }

    /**
     * Lists bonded devices and picks the outcome. A null list counts as empty, giving `no_device`.
     * Paired devices with none connected give `device_disconnected`. Otherwise only the connected
     * devices are pinged.
     */
    private void loadBondedDevices(
            Context appContext,
            MethodChannel.Result result,
            AtomicBoolean done,
            ConnectionCheckTrace trace
    ) {
        try {
            enterStage(trace, "get_bonded_devices");
            Task<List<Device>> deviceTask =
                    HiWear.getDeviceClient(appContext).getBondedDevices();
            deviceTask
                    .addOnSuccessListener(devices -> {
                        // A null SDK result becomes an empty list, so the loops below and the
                        // `no_device` test need no null check.
                        List<Device> pairedDevices = devices == null
                                ? Collections.emptyList()
                                : devices;
                        List<Device> connectedDevices = new ArrayList<>();
                        for (Device item : pairedDevices) {
                            if (item.isConnected()) {
                                connectedDevices.add(item);
                            }
                        }
                        logInfo(trace.describe()
                                + " API成功 api=DeviceClient.getBondedDevices paired=" + pairedDevices.size()
                                + " connected=" + connectedDevices.size());
                        // Each paired device is logged under a 1-based label; with three devices
                        // the second is logged as "paired_device_2_of_3".
                        for (int index = 0; index < pairedDevices.size(); index += 1) {
                            logDiagnosticMap(
                                    trace,
                                    "paired_device_" + (index + 1) + "_of_" + pairedDevices.size(),
                                    describeDevice(pairedDevices.get(index))
                            );
                        }

                        // Built once here and carried into every later result of this check, so
                        // counts and device summaries appear in success and state reports alike.
                        Map<String, Object> diagnostics =
                                new LinkedHashMap<>(buildDiagnostics(appContext));
                        diagnostics.put("deviceManagerAuthorized", true);
                        diagnostics.put("watchAppPackage", WATCH_PACKAGE);
                        diagnostics.put("pairedDeviceCount", pairedDevices.size());
                        diagnostics.put("connectedDeviceCount", connectedDevices.size());
                        List<Map<String, Object>> deviceSummaries = new ArrayList<>();
                        for (Device item : pairedDevices) {
                            deviceSummaries.add(describeDevice(item));
                        }
                        diagnostics.put("pairedDevices", deviceSummaries);

                        if (pairedDevices.isEmpty()) {
                            finishCheck(
                                    result,
                                    done,
                                    "no_device",
                                    diagnostics,
                                    trace
                            );
                            return;
                        }
                        if (connectedDevices.isEmpty()) {
                            finishCheck(
                                    result,
                                    done,
                                    "device_disconnected",
                                    diagnostics,
                                    trace
                            );
                            return;
                        }
                        // Starts the device walk at index 0 with an empty attempt list;
                        // `handlePingResult` moves on by calling `pingDevices` again with index +
                        // 1.
                        pingDevices(
                                appContext,
                                connectedDevices,
                                result,
                                done,
                                diagnostics,
                                trace,
                                0,
                                new ArrayList<>()
                        );
                    })
                    .addOnFailureListener(error -> {
                        reportCheckFailure(
                                appContext,
                                result,
                                done,
                                error,
                                null,
                                trace
                        );
                    });
        } catch (Throwable error) {
            reportCheckFailure(appContext, result, done, error, null, trace);
        }
    }

    /**
     * Pings one device per call and continues asynchronously. Past the last device it picks a
     * final state from all recorded attempts. A reachable device with a registered receiver ends
     * the walk early as `connected`.
     */
    private void pingDevices(
            Context appContext,
            List<Device> devices,
            MethodChannel.Result result,
            AtomicBoolean done,
            Map<String, Object> diagnostics,
            ConnectionCheckTrace trace,
            int index,
            List<Map<String, Object>> attempts
    ) {
        // Stops the walk once any path has already replied, for example after a ping task failure
        // reported the check as failed.
        if (done.get()) return;
        if (index >= devices.size()) {
            // Attempts whose "state" is not a String are left out;
            // `WearEngineStatusMapper.pickConnectionState` then chooses the reported state from
            // the rest.
            List<String> states = new ArrayList<>();
            for (Map<String, Object> attempt : attempts) {
                Object state = attempt.get("state");
                if (state instanceof String) {
                    states.add((String) state);
                }
            }
            String finalState = WearEngineStatusMapper.INSTANCE.pickConnectionState(states);
            Map<String, Object> details = new LinkedHashMap<>(diagnostics);
            details.put("p2pAttempts", attempts);
            finishCheck(result, done, finalState, details, trace);
            return;
        }

        Device device = devices.get(index);
        try {
            enterStage(trace, "ping_watch_app_" + (index + 1) + "_of_" + devices.size());
            logInfo(trace.describe()
                    + " 开始API调用 api=P2pClient.ping watchPackage=" + WATCH_PACKAGE
                    + " device=" + device.getName()
                    + " model=" + device.getModel()
                    + " connected=" + device.isConnected());
            // A fresh client that carries only the peer package, with no peer fingerprint, unlike
            // the client `createP2pClient` builds for the receiver.
            P2pClient p2pClient = HiWear.getP2pClient(appContext)
                    .setPeerPkgName(WATCH_PACKAGE);
            Task<Void> pingTask = p2pClient.ping(
                    device,
                    new EchoPingCallback(
                            WatchConnectionPlugin.this,
                            device,
                            trace,
                            appContext,
                            devices,
                            result,
                            done,
                            diagnostics,
                            index,
                            attempts
                    )
            );
            // A failed ping task ends the whole check as a failure instead of moving on to the
            // next device.
            pingTask.addOnFailureListener(error -> {
                        reportCheckFailure(
                                appContext,
                                result,
                                done,
                                error,
                                null,
                                trace
                        );
                    });
        } catch (Throwable error) {
            reportCheckFailure(
                    appContext,
                    result,
                    done,
                    error,
                    null,
                    trace
            );
        }
    }

    /**
     * Turns a ping result code into a state through `stateFromCode` and records it with the device
     * summary, the code and the SDK's error message. A `connected` state leads to receiver
     * registration; any other state appends the attempt and pings the next device. The attempt
     * list is copied rather than changed in place, so earlier lists stay as they were.
     */
    public static void handlePingResult(
            WatchConnectionPlugin plugin,
            Device device,
            ConnectionCheckTrace trace,
            Context appContext,
            List<Device> devices,
            MethodChannel.Result result,
            AtomicBoolean done,
            Map<String, Object> diagnostics,
            int index,
            List<Map<String, Object>> attempts,
            int resultCode
    ) {
        String state = WearEngineStatusMapper.INSTANCE.stateFromCode(resultCode);
        Map<String, Object> attempt = new LinkedHashMap<>(plugin.describeDevice(device));
        attempt.put("pingResultCode", resultCode);
        attempt.put("pingResultMessage", WearEngineErrorCode.getErrorMsgFromCode(resultCode));
        attempt.put("state", state);
        plugin.logInfo(trace.describe()
                + " P2P探测完成 api=P2pClient.ping device=" + device.getName()
                + " resultCode=" + resultCode
                + " resultMessage=" + WearEngineErrorCode.getErrorMsgFromCode(resultCode)
                + " state=" + state);
        if ("connected".equals(state)) {
            // A reachable watch app still needs a registered receiver before the check counts as connected.
            plugin.ensureReceiverRegistered(
                    appContext,
                    device,
                    (registered, error) -> plugin.handleReceiverRegistration(
                            result,
                            done,
                            diagnostics,
                            attempts,
                            attempt,
                            trace,
                            appContext,
                            devices,
                            index,
                            registered,
                            error
                    )
            );
        } else {
            List<Map<String, Object>> nextAttempts = new ArrayList<>(attempts);
            nextAttempts.add(attempt);
            plugin.pingDevices(appContext, devices, result, done, diagnostics, trace, index + 1, nextAttempts);
        }
    }

    /**
     * Completion for `ensureReceiverRegistered`; it returns `Unit` because it is called as a
     * Kotlin `Function2`. On success the check ends as `connected`. On failure the attempt is
     * relabelled `p2p_unavailable`, the receiver details are folded into the diagnostics, and the
     * walk goes on to the next device.
     */
    private Unit handleReceiverRegistration(
            MethodChannel.Result result,
            AtomicBoolean done,
            Map<String, Object> diagnostics,
            List<Map<String, Object>> attempts,
            Map<String, Object> attempt,
            ConnectionCheckTrace trace,
            Context appContext,
            List<Device> devices,
            int index,
            boolean registered,
            Throwable error
    ) {
        String fingerprint;
        synchronized (lock) {
            // Read under the lock; after a failed registration this is whatever an earlier success
            // stored, or null if none has.
            fingerprint = watchCertificate;
        }
        Map<String, Object> receiverDetails = new LinkedHashMap<>();
        receiverDetails.put("echoProtocolVersion", ECHO_PROTOCOL_VERSION);
        receiverDetails.put("messageReceiverRegistered", registered);
        receiverDetails.put("watchCertificateFingerprint", fingerprint);
        // `certificateType` compares its argument with `WATCH_CERTIFICATE`, so passing the
        // constant itself yields "release".
        receiverDetails.put("watchCertificateType", certificateType(WATCH_CERTIFICATE));
        receiverDetails.put(
                "watchCertificateCandidates",
                Collections.singletonList(certificateType(WATCH_CERTIFICATE))
        );
        if (error != null) {
            String message = error.getMessage();
            receiverDetails.put(
                    "messageReceiverError",
                    message == null ? error.getClass().getSimpleName() : message
            );
        }
        List<Map<String, Object>> allAttempts = new ArrayList<>(attempts);
        // Only the registered branch finishes the check; the other branch passes `details`, with
        // the receiver fields merged in, on to the next device, so the last registration error
        // stays visible in the final report.
        if (registered) {
            allAttempts.add(attempt);
            Map<String, Object> details = new LinkedHashMap<>(diagnostics);
            details.put("p2pAttempts", allAttempts);
            details.putAll(receiverDetails);
            finishCheck(result, done, "connected", details, trace);
        } else {
            // The original attempt map keeps its `connected` state; the copy with
            // `p2p_unavailable` is what goes into the list and feeds the final state choice.
            Map<String, Object> unavailableAttempt = new LinkedHashMap<>(attempt);
            unavailableAttempt.put("state", "p2p_unavailable");
            allAttempts.add(unavailableAttempt);
            Map<String, Object> details = new LinkedHashMap<>(diagnostics);
            details.putAll(receiverDetails);
            pingDevices(appContext, devices, result, done, details, trace, index + 1, allAttempts);
        }
        return Unit.INSTANCE;
    }

    /**
     * Sends a random number to the watch and expects the same number back in an ack carrying the
     * same request id. The result arrives through `handleEchoAck`, the send callbacks or the
     * timeout, whichever reaches `completeEcho` first.
     */
    private void runEchoTest(MethodChannel.Result result) throws JSONException {
        EchoTarget target;
        // The client and device are copied as a pair under the lock so the send uses a consistent
        // target even if a re-registration changes the fields.
        synchronized (lock) {
            if (p2pClient == null || device == null || receiver == null) {
                target = null;
            } else {
                target = new EchoTarget(p2pClient, device);
            }
        }
        if (target == null) {
            result.error(
                    "echo_receiver_not_ready",
                    "随机数回环接收器未就绪，请先重新检测手表连接",
                    null
            );
            return;
        }

        synchronized (lock) {
            if (pendingEcho != null) {
                result.error("echo_in_progress", "已有随机数回环测试正在进行", null);
                return;
            }
        }

        // The upper bound of nextInt is exclusive, so the value is always six digits, 100000 to
        // 999999; the id is the millisecond clock, a dash and the value, such as
        // "<millis>-482913".
        int value = ThreadLocalRandom.current().nextInt(100_000, 1_000_000);
        String requestId = System.currentTimeMillis() + "-" + value;
        long startedAt = System.currentTimeMillis();
        String payload = new JSONObject()
                .put("type", ECHO_REQUEST_TYPE)
                .put("requestId", requestId)
                .put("value", value)
                .put("sentAtMs", startedAt)
                .toString();
        // The description repeats the type, so a receiver that finds an empty payload can still
        // tell what kind of message this was.
        Message message = new Message.Builder()
                .setPayload(payload.getBytes(StandardCharsets.UTF_8))
                .setDescription(ECHO_REQUEST_TYPE)
                .build();

        // Acts only if this same request is still pending, then reports `ack_timeout` with the
        // last recorded send code; if an ack or send failure completed it first, the runnable does
        // nothing.
        Runnable timeout = () -> {
            Integer sendCode;
            synchronized (lock) {
                sendCode = pendingEcho != null && requestId.equals(pendingEcho.getRequestId())
                        ? pendingEcho.getSendResultCode()
                        : null;
            }
            if (sendCode == null) return;
            long elapsedMs = System.currentTimeMillis() - startedAt;
            logWarning(
                    "[Echo] direction=phone-to-watch phase=ack-timeout requestId=" + requestId
                            + " value=" + value
                            + " sendResultCode=" + sendCode
                            + " elapsedMs=" + elapsedMs,
                    null
            );
            completeEcho(requestId, buildEchoResult(
                    false,
                    requestId,
                    value,
                    null,
                    sendCode,
                    elapsedMs,
                    "ack_timeout"
            ));
        };

        synchronized (lock) {
            // Stored before the timer starts and before the first send, so send callbacks and an
            // early ack find it; the send code starts at 203 and is replaced by each real send
            // result.
            pendingEcho = new PendingEchoRequest(
                    requestId,
                    value,
                    startedAt,
                    203,
                    timeout,
                    result
            );
        }
        // The timer starts before the first attempt, so a retry spends the same 12 s budget rather
        // than getting a new one.
        handler.postDelayed(timeout, ECHO_TIMEOUT_MS);
        logInfo("[Echo] direction=phone-to-watch phase=request-send-start requestId="
                + requestId + " value=" + value + " device=" + target.device.getName());
        sendEchoRequestAttempt(target.client, target.device, message, requestId, value, startedAt, 1);
    }

    private void sendWatchMessage(MethodCall call, MethodChannel.Result result) {
        // Accepts only a JSON object text with a non-blank "type"; a missing argument becomes "",
        // which fails to parse and yields `invalid_watch_message`.
        String messageJson = call.argument("messageJson");
        String payload = messageJson == null
                ? ""
                : messageJson.trim();
        String parsedType;
        try {
            String parsed = new JSONObject(payload).optString("type");
            // Blankness is tested on the trimmed type, but the untrimmed value is what becomes the
            // message description and appears in the logs.
            parsedType = parsed.trim().isEmpty() ? null : parsed;
        } catch (Throwable ignored) {
            parsedType = null;
        }
        String type = parsedType;
        if (type == null) {
            result.error("invalid_watch_message", "手表消息必须是包含 type 的 JSON 对象", null);
            return;
        }

        P2pClient sendClient;
        Device sendDevice;
        synchronized (lock) {
            // A message is sent only over the receiver registered by a connection check; without
            // one the call fails with `message_receiver_not_ready`.
            if (p2pClient == null || device == null || receiver == null) {
                sendClient = null;
                sendDevice = null;
            } else {
                sendClient = p2pClient;
                sendDevice = device;
            }
        }
        if (sendClient == null || sendDevice == null) {
            result.error("message_receiver_not_ready", "手表消息接收器未就绪，请先检测连接", null);
            return;
        }

        // The payload is sent as the trimmed JSON text, UTF-8 encoded, with the type as the
        // description.
        Message message = new Message.Builder()
                .setPayload(payload.getBytes(StandardCharsets.UTF_8))
                .setDescription(type)
                .build();
        // Shared by the timeout, the send callback and both failure paths so the Dart result is
        // answered exactly once.
        AtomicBoolean done = new AtomicBoolean(false);
        Runnable timeout = () -> {
            // The timeout replies through `success`, with success=false, send code 203 and status
            // `send_timeout`, so Dart gets a result map rather than an error.
            if (done.compareAndSet(false, true)) {
                logWarning(
                        "[WatchTransport] direction=phone-to-watch phase=send-timeout type=" + type,
                        null
                );
                Map<String, Object> timeoutResult = new LinkedHashMap<>();
                timeoutResult.put("success", false);
                timeoutResult.put("sendResultCode", 203);
                timeoutResult.put("status", "send_timeout");
                result.success(timeoutResult);
            }
        };

        logInfo("[WatchTransport] direction=phone-to-watch phase=send-start type="
                + type + " bytes=" + payload.length());
        // Started before the first attempt, so a retried send must still finish within the same 12
        // s.
        handler.postDelayed(timeout, ECHO_TIMEOUT_MS);
        sendWatchMessageAttempt(done, sendClient, sendDevice, message, type, timeout, result, 1);
    }

    /**
     * One send attempt. A 206 result on the first attempt schedules a second one through the
     * handler. Any other result, or a 206 on the last attempt, becomes a result map; a task
     * failure or a synchronous throw becomes a channel error.
     */
    private void sendWatchMessageAttempt(
            AtomicBoolean done,
            P2pClient sendClient,
            Device sendDevice,
            Message message,
            String type,
            Runnable timeout,
            MethodChannel.Result result,
            int attempt
    ) {
        // A retry that fires after the timeout or another path has replied does nothing.
        if (done.get()) return;
        try {
            Task<Void> sendTask =
                    sendClient.send(sendDevice, message, new SendCallback() {
                        @Override
                        public void onSendResult(int resultCode) {
                            // Only code 207 counts as delivered; every other code that is not
                            // retried is reported with status `send_failed` and its raw code.
                            boolean sent = resultCode == 207;
                            logInfo("[WatchTransport] direction=phone-to-watch phase=send-result type="
                                    + type + " attempt=" + attempt
                                    + " resultCode=" + resultCode
                                    + " success=" + sent);
                            // Result code 206 is retried once after a short delay.
                            if (!sent
                                    && resultCode == 206
                                    && attempt < MAX_P2P_ATTEMPTS) {
                                logWarning("[WatchTransport] direction=phone-to-watch phase=send-retry type="
                                        + type + " attempt=" + attempt, null);
                                handler.postDelayed(
                                        () -> sendWatchMessageAttempt(
                                                done,
                                                sendClient,
                                                sendDevice,
                                                message,
                                                type,
                                                timeout,
                                                result,
                                                attempt + 1
                                        ),
                                        P2P_RETRY_DELAY_MS
                                );
                                return;
                            }
                            Map<String, Object> sendResult = new LinkedHashMap<>();
                            sendResult.put("success", sent);
                            sendResult.put("sendResultCode", resultCode);
                            sendResult.put("status", sent ? "sent" : "send_failed");
                            completeWatchSend(done, timeout, result, sendResult);
                        }

                        @Override
                        public void onSendProgress(long progress) {
                        }
                    });
            // Task failures reply through `error` with the SDK error details; the `done` guard
            // skips this if the send callback or the timeout already replied.
            sendTask.addOnFailureListener(error -> {
                        if (!done.compareAndSet(false, true)) return;
                        handler.removeCallbacks(timeout);
                        logWarning(
                                "[WatchTransport] direction=phone-to-watch phase=send-error type="
                                        + type + " attempt=" + attempt
                                        + " message=" + error.getMessage(),
                                error
                        );
                        handler.post(() -> result.error(
                                "message_send_failed",
                                error.getMessage() != null ? error.getMessage() : "发送手表消息失败",
                                WearEngineStatusMapper.INSTANCE.errorDetails(error)
                        ));
                    });
        } catch (Throwable error) {
            // A synchronous throw from `send` is handled like a task failure, including cancelling
            // the timeout.
            if (!done.compareAndSet(false, true)) return;
            handler.removeCallbacks(timeout);
            logWarning(
                    "[WatchTransport] direction=phone-to-watch phase=send-threw type="
                            + type + " attempt=" + attempt
                            + " message=" + error.getMessage(),
                    error
            );
            handler.post(() -> result.error(
                    "message_send_failed",
                    error.getMessage() != null ? error.getMessage() : "发送手表消息失败",
                    WearEngineStatusMapper.INSTANCE.errorDetails(error)
            ));
        }
    }

    /**
     * Only the first caller gets past the flag; it cancels the timeout and posts the reply to the
     * main thread.
     */
    private void completeWatchSend(
            AtomicBoolean done,
            Runnable timeout,
            MethodChannel.Result result,
            Map<String, Object> sendResult
    ) {
        if (!done.compareAndSet(false, true)) return;
        handler.removeCallbacks(timeout);
        handler.post(() -> result.success(sendResult));
    }

    /**
     * One echo request send. Its result code is stored on the pending echo so the timeout and the
     * ack can report it. A 206 on the first attempt schedules one retry. A code of 207 leaves the
     * echo waiting for its ack. Any other code, or a failure, completes the echo at once as
     * failed.
     */
    private void sendEchoRequestAttempt(
            P2pClient sendClient,
            Device sendDevice,
            Message message,
            String requestId,
            int value,
            long startedAt,
            int attempt
    ) {
        PendingEchoRequest active;
        synchronized (lock) {
            active = pendingEcho;
        }
        // Checks only that some echo is pending, not that it is this request; a retry posted after
        // its echo finished stops here.
        if (active == null) return;
        try {
            Task<Void> sendTask =
                    sendClient.send(sendDevice, message, new SendCallback() {
                        @Override
                        public void onSendResult(int resultCode) {
                            synchronized (lock) {
                                // The request id match keeps a late callback from an old request
                                // from overwriting the send code of a newer echo.
                                if (pendingEcho != null
                                        && requestId.equals(pendingEcho.getRequestId())) {
                                    pendingEcho.setSendResultCode(resultCode);
                                }
                            }
                            logInfo("[Echo] direction=phone-to-watch phase=request-send-result requestId="
                                    + requestId + " value=" + value
                                    + " attempt=" + attempt + " resultCode=" + resultCode);
                            if (resultCode == 206
                                    && attempt < MAX_P2P_ATTEMPTS) {
                                logWarning("[Echo] direction=phone-to-watch phase=retry-scheduled requestId="
                                        + requestId + " value=" + value
                                        + " attempt=" + attempt, null);
                                handler.postDelayed(
                                        () -> sendEchoRequestAttempt(
                                                sendClient,
                                                sendDevice,
                                                message,
                                                requestId,
                                                value,
                                                startedAt,
                                                attempt + 1
                                        ),
                                        P2P_RETRY_DELAY_MS
                                );
                                return;
                            }
                            // On 207 nothing completes here; the ack or the timeout finishes the
                            // test. Any other code fails it at once with `send_failed`.
                            if (resultCode != 207) {
                                completeEcho(requestId, buildEchoResult(
                                        false,
                                        requestId,
                                        value,
                                        null,
                                        resultCode,
                                        System.currentTimeMillis() - startedAt,
                                        "send_failed"
                                ));
                            }
                        }

                        @Override
                        public void onSendProgress(long progress) {
                        }
                    });
            // The reported code is the SDK error code for a WearEngineException and 1 for any
            // other throwable.
            sendTask.addOnFailureListener(error -> {
                        logWarning("[Echo] direction=phone-to-watch phase=request-send-error requestId="
                                + requestId + " value=" + value + " attempt=" + attempt
                                + " message=" + error.getMessage(), error);
                        completeEcho(requestId, buildEchoResult(
                                false,
                                requestId,
                                value,
                                null,
                                error instanceof WearEngineException
                                        ? ((WearEngineException) error).getErrorCode()
                                        : 1,
                                System.currentTimeMillis() - startedAt,
                                "send_exception"
                        ));
                    });
        } catch (Throwable error) {
            logWarning("[Echo] direction=phone-to-watch phase=request-send-threw requestId="
                    + requestId + " value=" + value + " attempt=" + attempt
                    + " message=" + error.getMessage(), error);
            completeEcho(requestId, buildEchoResult(
                    false,
                    requestId,
                    value,
                    null,
                    error instanceof WearEngineException
                            ? ((WearEngineException) error).getErrorCode()
                            : 1,
                    System.currentTimeMillis() - startedAt,
                    "send_exception"
            ));
        }
    }

    /**
     * Takes the text from the payload bytes, falls back to the description when the bytes are
     * missing or blank, and to "" after that. An empty text fails JSON parsing and is only logged.
     * Echo requests and acks are handled here; every other typed message goes to Dart.
     */
    private void handleIncomingMessage(P2pClient client, Device fromDevice, Message message) {
        String payload = null;
        byte[] data = message.getData();
        if (data != null && data.length > 0) {
            payload = new String(data, StandardCharsets.UTF_8);
            if (payload.trim().isEmpty()) payload = null;
        }
        if (payload == null) {
            payload = message.getDescription();
            if (payload == null) payload = "";
        }

        try {
            JSONObject json = new JSONObject(payload);
            String type = json.optString("type");
            if (type.trim().isEmpty()) {
                logWarning("[WatchTransport] phase=message-invalid reason=missing-type", null);
                return;
            }
            if (ECHO_REQUEST_TYPE.equals(type)) {
                handleEchoRequest(client, fromDevice, json);
            } else if (ECHO_ACK_TYPE.equals(type)) {
                handleEchoAck(json);
            } else {
                emitWatchMessage(payload, type);
            }
        } catch (Throwable error) {
            logWarning("[WatchTransport] phase=message-parse-failed message="
                    + error.getMessage(), error);
        }
    }

    /**
     * Answers a watch-initiated echo by sending back the same request id and value.
     * `Integer.MIN_VALUE` serves as the missing-value marker, so a request that really carries
     * that value is also rejected.
     */
    private void handleEchoRequest(P2pClient client, Device fromDevice, JSONObject json) throws JSONException {
        String requestId = json.optString("requestId");
        int value = json.optInt("value", Integer.MIN_VALUE);
        if (requestId.trim().isEmpty() || value == Integer.MIN_VALUE) {
            logWarning("[Echo] direction=watch-to-phone phase=request-invalid", null);
            return;
        }

        logInfo("[Echo] direction=watch-to-phone phase=request-received requestId="
                + requestId + " value=" + value);
        // receivedAtMs and sentAtMs are read from the clock one call apart, so they are equal or
        // differ by a few milliseconds.
        String ackPayload = new JSONObject()
                .put("type", ECHO_ACK_TYPE)
                .put("requestId", requestId)
                .put("value", value)
                .put("receivedAtMs", System.currentTimeMillis())
                .put("sentAtMs", System.currentTimeMillis())
                .toString();
        Message ackMessage = new Message.Builder()
                .setPayload(ackPayload.getBytes(StandardCharsets.UTF_8))
                .setDescription(ECHO_ACK_TYPE)
                .build();
        logInfo("[Echo] direction=watch-to-phone phase=ack-send-start requestId="
                + requestId + " value=" + value);
        sendEchoAckAttempt(client, fromDevice, ackMessage, requestId, value, 1);
    }

    /**
     * Sends the ack without a caller waiting on it; results and failures are only logged, and a
     * 206 on the first attempt is retried once after the delay.
     */
    private void sendEchoAckAttempt(
            P2pClient client,
            Device fromDevice,
            Message ackMessage,
            String requestId,
            int value,
            int attempt
    ) {
        try {
            Task<Void> sendTask =
                    client.send(fromDevice, ackMessage, new SendCallback() {
                        @Override
                        public void onSendResult(int resultCode) {
                            logInfo("[Echo] direction=watch-to-phone phase=ack-send-result requestId="
                                    + requestId + " value=" + value
                                    + " attempt=" + attempt + " resultCode=" + resultCode);
                            if (resultCode == 206
                                    && attempt < MAX_P2P_ATTEMPTS) {
                                handler.postDelayed(
                                        () -> sendEchoAckAttempt(
                                                client,
                                                fromDevice,
                                                ackMessage,
                                                requestId,
                                                value,
                                                attempt + 1
                                        ),
                                        P2P_RETRY_DELAY_MS
                                );
                            }
                        }

                        @Override
                        public void onSendProgress(long progress) {
                        }
                    });
            sendTask.addOnFailureListener(error -> {
                        logWarning("[Echo] direction=watch-to-phone phase=ack-send-error requestId="
                                + requestId + " value=" + value
                                + " attempt=" + attempt + " message=" + error.getMessage(), error);
                    });
        } catch (Throwable error) {
            logWarning("[Echo] direction=watch-to-phone phase=ack-send-threw requestId="
                    + requestId + " value=" + value
                    + " attempt=" + attempt + " message=" + error.getMessage(), error);
        }
    }

    /**
     * Completes the pending echo when the ack's request id matches it and ignores stale or unknown
     * acks. Success needs the echoed value to equal the sent one: sending 482913 and getting
     * 482913 gives `ack_received`, while any other value, or a missing one read as
     * `Integer.MIN_VALUE`, gives `ack_mismatch`.
     */
    private void handleEchoAck(JSONObject json) {
        String requestId = json.optString("requestId");
        int value = json.optInt("value", Integer.MIN_VALUE);
        PendingEchoRequest active;
        synchronized (lock) {
            active = pendingEcho != null && requestId.equals(pendingEcho.getRequestId())
                    ? pendingEcho
                    : null;
        }
        if (active == null) {
            logInfo("[Echo] direction=phone-to-watch phase=ack-ignored requestId=" + requestId);
            return;
        }

        boolean success = value == active.getValue();
        long elapsedMs = System.currentTimeMillis() - active.getStartedAtMs();
        logInfo("[Echo] direction=phone-to-watch phase=ack-received requestId="
                + requestId + " value=" + active.getValue()
                + " ackValue=" + value + " sendResultCode=" + active.getSendResultCode()
                + " elapsedMs=" + elapsedMs);
        completeEcho(requestId, buildEchoResult(
                success,
                requestId,
                active.getValue(),
                value,
                active.getSendResultCode(),
                elapsedMs,
                success ? "ack_received" : "ack_mismatch"
        ));
    }

    /**
     * Takes and clears the pending echo in one locked step, only when the id matches, so the first
     * of ack, send failure or timeout replies and the others return here.
     */
    private void completeEcho(String requestId, Map<String, Object> echoResult) {
        PendingEchoRequest active;
        synchronized (lock) {
            active = pendingEcho != null && requestId.equals(pendingEcho.getRequestId())
                    ? pendingEcho
                    : null;
            if (active != null) pendingEcho = null;
        }
        if (active == null) return;
        // Cancelling the timeout after completion stops it from firing later for an echo that is
        // already answered.
        handler.removeCallbacks(active.getTimeout());
        handler.post(() -> active.getResult().success(echoResult));
    }

    /**
     * Forwards the raw JSON text to Dart on the main thread; a post that runs after the engine
     * detached is dropped because the context is null by then.
     */
    private void emitWatchMessage(String payload, String type) {
        logInfo("[WatchTransport] direction=watch-to-phone phase=message-received type="
                + type + " bytes=" + payload.length());
        handler.post(() -> {
            if (context == null) return;
            channel.invokeMethod("onWatchMessage", payload);
        });
    }

    private Map<String, Object> buildEchoResult(
            boolean success,
            String requestId,
            int value,
            Integer ackValue,
            int sendResultCode,
            long elapsedMs,
            String status
    ) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", success);
        result.put("requestId", requestId);
        result.put("value", value);
        // Null when no ack arrived, as for timeout and send-failure results.
        result.put("ackValue", ackValue);
        result.put("sendResultCode", sendResultCode);
        result.put("elapsedMs", elapsedMs);
        result.put("status", status);
        return result;
    }

    /**
     * Reuses the current receiver only when it belongs to the very same `Device` object (reference
     * equality), is present, and was registered with the current fingerprint. Otherwise the old
     * receiver is dropped and a new one registered. The shared fields are written only after
     * registration succeeds, and the completion gets (true, null) or (false, error).
     */
    private void ensureReceiverRegistered(
            Context appContext,
            Device targetDevice,
            Function2<Boolean, Throwable, Unit> completion
    ) {
        boolean reusable;
        synchronized (lock) {
            reusable = p2pClient != null
                    && device == targetDevice
                    && receiver != null
                    && WATCH_CERTIFICATE.equals(watchCertificate);
        }
        if (reusable) {
            logInfo("[WatchTransport] event=receiver-reused device=" + targetDevice.getName());
            completion.invoke(true, null);
            return;
        }

        // Clearing first means a failed registration leaves no registered state, so echo tests and
        // messages report not ready until a later check succeeds.
        unregisterReceiver();

        String certificateType = certificateType(WATCH_CERTIFICATE);
        P2pClient newClient = createP2pClient(appContext);
        // The receiver keeps its own client and device, so echo acks for watch requests go back
        // through the client that received them.
        Receiver newReceiver = message -> handleIncomingMessage(newClient, targetDevice, message);
        try {
            Task<Void> registerTask =
                    newClient.registerReceiver(targetDevice, newReceiver);
            registerTask
                    .addOnSuccessListener(unused -> {
                        synchronized (lock) {
                            p2pClient = newClient;
                            device = targetDevice;
                            receiver = newReceiver;
                            watchCertificate = WATCH_CERTIFICATE;
                        }
                        logInfo("[WatchTransport] event=receiver-ready device=" + targetDevice.getName()
                                + " certificate=" + certificateType + " peerPackage=" + WATCH_PACKAGE);
                        completion.invoke(true, null);
                    })
                    .addOnFailureListener(error -> {
                        logWarning("[WatchTransport] event=receiver-register-failed certificate="
                                + certificateType + " device=" + targetDevice.getName()
                                + " message=" + error.getMessage(), error);
                        completion.invoke(false, error);
                    });
        } catch (Throwable error) {
            logWarning("[WatchTransport] event=receiver-register-threw certificate="
                    + certificateType + " device=" + targetDevice.getName()
                    + " message=" + error.getMessage(), error);
            completion.invoke(false, error);
        }
    }

    /**
     * Clears the three fields under the lock and calls the SDK outside it; `watchCertificate` is
     * left unchanged, and nothing is sent to the SDK when no receiver was registered.
     */
    private void unregisterReceiver() {
        P2pClient oldClient;
        Receiver oldReceiver;
        synchronized (lock) {
            oldClient = p2pClient;
            oldReceiver = receiver;
            p2pClient = null;
            device = null;
            receiver = null;
        }
        if (oldClient == null || oldReceiver == null) return;
        try {
            oldClient.unregisterReceiver(oldReceiver)
                    .addOnSuccessListener(unused -> logInfo("[WatchTransport] event=receiver-unregistered"))
                    .addOnFailureListener(error -> logWarning("[WatchTransport] event=receiver-unregister-failed message="
                            + error.getMessage(), error));
        } catch (Throwable error) {
            logWarning("[WatchTransport] event=receiver-unregister-threw message="
                    + error.getMessage(), error);
        }
    }

    // ------------------------------------------------------------------
    // Failure/log helpers
    // ------------------------------------------------------------------

    private void reportCheckFailure(
            Context appContext,
            MethodChannel.Result result,
            AtomicBoolean done,
            Throwable error,
            String platformCode,
            ConnectionCheckTrace trace
    ) {
        finishCheckFailure(appContext, result, done, error, platformCode, trace);
    }

    private void handleAuthRequestFailure(
            Context appContext,
            MethodChannel.Result result,
            AtomicBoolean done,
            Throwable error,
            ConnectionCheckTrace trace
    ) {
        reportCheckFailure(appContext, result, done, error, null, trace);
    }

    /**
     * Ends a check as a channel error once, releasing the check lock. Detail maps are merged in a
     * fixed order, so later sources win on equal keys: error details, diagnostics, trace timing,
     * then hints. The log line reads `nativeElapsedMs` from that merged map.
     */
    private void finishCheckFailure(
            Context appContext,
            MethodChannel.Result result,
            AtomicBoolean done,
            Throwable error,
            String platformCode,
            ConnectionCheckTrace trace
    ) {
        if (!done.compareAndSet(false, true)) return;
        checkInProgress.set(false);

        // An explicit platform code, such as "authorization_failed", takes precedence; otherwise
        // `errorCategory` classifies the throwable.
        String code = platformCode != null
                ? platformCode
                : WearEngineStatusMapper.INSTANCE.errorCategory(error);
        Integer wearErrorCode = error instanceof WearEngineException
                ? ((WearEngineException) error).getErrorCode()
                : null;
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("platformCode", code);
        details.put("platformMessage", error.getMessage());
        details.put("failureStage", trace.getStage());
        details.put("failureApi", apiForStage(trace.getStage()));
        details.put("requestedPermission", DEVICE_MANAGER_PERMISSION);
        details.putAll(WearEngineStatusMapper.INSTANCE.errorDetails(error));
        details.putAll(buildDiagnostics(appContext));
        details.putAll(ConnectionCheckTrace.toMap(trace, 0, 1, null));
        details.putAll(diagnosticHints(code, wearErrorCode));
        logWarning(trace.describe()
                + " 连接检测失败 code=" + code
                + " wearEngineCode=" + wearErrorCode
                + " message=" + error.getMessage()
                + " api=" + details.get("failureApi")
                + " elapsedMs=" + details.get("nativeElapsedMs"), error);
        logDiagnosticMap(trace, "failure_details", details);
        handler.post(() -> result.error(
                code,
                "Failed to check the watch app connection",
                details
        ));
    }

    /**
     * Adds the two hint entries only for code `service_not_configured` or Wear Engine error code
     * 8; for every other failure it returns an empty map and adds nothing.
     */
    private Map<String, Object> diagnosticHints(String code, Integer wearErrorCode) {
        if (!"service_not_configured".equals(code)
                && (wearErrorCode == null || wearErrorCode != 8)) {
            return Collections.emptyMap();
        }
        Map<String, Object> hints = new LinkedHashMap<>();
        hints.put(
                "diagnosticConclusion",
                "Wear Engine scope validation rejected the Android app identity before device query"
        );
        hints.put(
                "recommendedAction",
                "Enable Wear Engine DEVICE_MANAGER for this Android app and verify appId, package name, and SHA-256 signing certificate"
        );
        return hints;
    }

    /**
     * Ends a check as a successful state report, even for states like `no_device`, once per check.
     * The trace timing fields are merged over the caller's details, and the report is built by
     * `buildStateReport` with the current time.
     */
    private void finishCheck(
            MethodChannel.Result result,
            AtomicBoolean done,
            String state,
            Map<String, Object> details,
            ConnectionCheckTrace trace
    ) {
        if (!done.compareAndSet(false, true)) return;
        checkInProgress.set(false);
        Map<String, Object> eventDetails = ConnectionCheckTrace.toMap(trace, 0, 1, null);
        logInfo(trace.describe()
                + " 连接检测完成 state=" + state
                + " elapsedMs=" + eventDetails.get("nativeElapsedMs"));
        Map<String, Object> finalDetails = new LinkedHashMap<>(details);
        finalDetails.putAll(eventDetails);
        logDiagnosticMap(trace, "success_details", finalDetails);
        handler.post(() -> result.success(WearEngineStatusMapper.INSTANCE.buildStateReport(
                state,
                System.currentTimeMillis(),
                finalDetails
        )));
    }

    /**
     * Builds the device summary used both in the paired-device list and as the base of every ping
     * attempt record.
     */
    private Map<String, Object> describeDevice(Device item) {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("name", item.getName());
        value.put("model", item.getModel());
        value.put("connected", item.isConnected());
        value.put("softwareVersion", item.getSoftwareVersion());
        value.put("deviceCategory", item.getDeviceCategory());
        value.put("deviceType", item.getDeviceType());
        value.put("productType", item.getProductType());
        value.put("p2pCapability", item.getP2pCapability());
        return value;
    }

    /**
     * Unlike the ping client, this one also sets the peer fingerprint; it is used only for
     * receiver registration.
     */
    private P2pClient createP2pClient(Context appContext) {
        return HiWear.getP2pClient(appContext)
                .setPeerPkgName(WATCH_PACKAGE)
                .setPeerFingerPrint(WATCH_CERTIFICATE);
    }

    private String certificateType(String fingerprint) {
        return WATCH_CERTIFICATE.equals(fingerprint) ? "release" : "debug";
    }

    /**
     * Collects environment facts for reports. Each lookup that can fail gives null, or a
     * not-installed entry, instead of throwing, so a broken lookup never aborts a check. The app
     * version fields are fixed literals rather than values read from the package.
     */
    private Map<String, Object> buildDiagnostics(Context appContext) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Throwable ignored) {
        }

        PackageDiagnostics health =
                readPackageInfo(appContext, HUAWEI_HEALTH_PACKAGE);
        PackageDiagnostics hmsCore =
                readPackageInfo(appContext, HMS_CORE_PACKAGE);
        String manufacturer = Build.MANUFACTURER;
        // Case-insensitive, so a manufacturer string in any letter case matches.
        boolean isHuawei = manufacturer != null
                && manufacturer.equalsIgnoreCase("HUAWEI");

        Map<String, Object> diagnostics = new LinkedHashMap<>();
        diagnostics.put("diagnosticCheckedAtMs", System.currentTimeMillis());
        diagnostics.put("appPackageName", appContext.getPackageName());
        diagnostics.put("appVersionName", "3.0.0");
        diagnostics.put("appVersionCode", 193);
        diagnostics.put("appBuildType", "release");
        diagnostics.put("appTargetSdk", appInfo == null ? null : appInfo.targetSdkVersion);
        diagnostics.put("appSigningSha256", signingCertificateSha256(appContext));
        String localFingerprint = signingCertificateSha256(appContext);
        // The same fingerprint with its colons removed, e.g. "AB:CD:EF" becomes "ABCDEF".
        diagnostics.put(
                "phonePeerCertificateSha256",
                localFingerprint == null
                        ? null
                        : localFingerprint.replace(":", "")
        );
        Object weAppId = appInfo == null || appInfo.metaData == null
                ? null
                : appInfo.metaData.get("com.huawei.hms.client.appid");
        diagnostics.put("wearEngineAppId", weAppId == null ? null : weAppId.toString());
        diagnostics.put("wearEngineSdkVersion", "5.0.3.304");
        diagnostics.put("deviceManufacturer", manufacturer);
        diagnostics.put("deviceBrand", Build.BRAND);
        diagnostics.put("deviceModel", Build.MODEL);
        diagnostics.put("androidVersion", Build.VERSION.RELEASE);
        diagnostics.put("androidSdkInt", Build.VERSION.SDK_INT);
        diagnostics.put("isHuaweiDevice", isHuawei);
        diagnostics.put("huaweiHealthInstalled", health.isInstalled());
        diagnostics.put("huaweiHealthVersionName", health.getVersionName());
        diagnostics.put("huaweiHealthVersionCode", health.getVersionCode());
        diagnostics.put("hmsCoreInstalled", hmsCore.isInstalled());
        diagnostics.put("hmsCoreVersionName", hmsCore.getVersionName());
        diagnostics.put("hmsCoreVersionCode", hmsCore.getVersionCode());
        return diagnostics;
    }

    /**
     * Returns the SHA-256 of the first signing certificate as upper-case hex pairs joined by
     * colons, 95 characters for 32 bytes. It uses signingInfo on API 28 and later and the older
     * signatures field before that. Any failure, or no signer, gives null.
     */
    private String signingCertificateSha256(Context appContext) {
        try {
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES
                    : PackageManager.GET_SIGNATURES;
            PackageInfo packageInfo = appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), flags);
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                signatures = packageInfo.signingInfo == null
                        ? null
                        : packageInfo.signingInfo.getApkContentsSigners();
            } else {
                signatures = packageInfo.signatures;
            }
            Signature signature = signatures == null || signatures.length == 0
                    ? null
                    : signatures[0];
            if (signature == null) return null;
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(signature.toByteArray());
            // Colon-separated upper-case hex, e.g. "AB:CD:..."
            StringBuilder builder = new StringBuilder();
            for (int index = 0; index < digest.length; index += 1) {
                if (index > 0) builder.append(":");
                // Formatter treats a negative Byte as unsigned for %X, so (byte) -1 prints "FF"
                // and (byte) 10 prints "0A".
                builder.append(String.format("%02X", digest[index]));
            }
            return builder.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A package that cannot be found, or any lookup error, is reported as not installed with null
     * version fields rather than as a failure.
     */
    private PackageDiagnostics readPackageInfo(Context appContext, String packageName) {
        PackageInfo info;
        try {
            info = appContext.getPackageManager()
                    .getPackageInfo(packageName, 0);
        } catch (Throwable ignored) {
            info = null;
        }
        if (info == null) {
            return new PackageDiagnostics(false, null, null, 6, null);
        }
        return new PackageDiagnostics(
                true,
                info.versionName,
                versionCodeOf(info)
        );
    }

    /**
     * API 28 and later return the long version code; older releases fall back to the int field.
     */
    private long versionCodeOf(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
    }

    /**
     * Storing the stage on the trace is what lets a later failure report name `failureStage` and
     * `failureApi`.
     */
    private void enterStage(ConnectionCheckTrace trace, String stage) {
        trace.setStage(stage);
        logInfo(trace.describe() + " 进入阶段 stage=" + stage + " api=" + apiForStage(stage));
    }

    /**
     * Ping stages carry a device position, so they match by prefix: "ping_watch_app_2_of_3" maps
     * to P2pClient.ping, and unknown stages give "unknown".
     */
    private String apiForStage(String stage) {
        if ("check_device_manager_permission".equals(stage)) {
            return "AuthClient.checkPermission";
        }
        if ("request_device_manager_permission".equals(stage)) {
            return "AuthClient.requestPermission";
        }
        if ("get_bonded_devices".equals(stage)) {
            return "DeviceClient.getBondedDevices";
        }
        if (stage.startsWith("ping_watch_app_")) return "P2pClient.ping";
        return "unknown";
    }

    private void logCheckStart(Context appContext, ConnectionCheckTrace trace, boolean requestAuthorization) {
        logInfo(trace.describe()
                + " 开始检测 requestAuthorization=" + requestAuthorization
                + " permission=" + DEVICE_MANAGER_PERMISSION
                + " watchPackage=" + WATCH_PACKAGE);
        // Logs the full diagnostics before the first SDK call, so the environment is on record
        // even if the check never finishes.
        logDiagnostics(appContext, trace, "preflight_environment");
    }

    private void logDiagnostics(Context appContext, ConnectionCheckTrace trace, String phase) {
        logDiagnosticMap(trace, phase, buildDiagnostics(appContext));
    }

    /**
     * Logs a count line, then one line per entry in map order, all tagged with the trace and phase
     * so a whole report can be grouped in the log.
     */
    private void logDiagnosticMap(ConnectionCheckTrace trace, String phase, Map<String, Object> details) {
        logInfo(trace.describe() + " " + phase + " entryCount=" + details.size());
        for (Map.Entry<String, Object> item : details.entrySet()) {
            logInfo(trace.describe()
                    + " " + phase + " " + item.getKey() + "="
                    + sanitizeLogValue(item.getValue()));
        }
    }

    private String sanitizeLogValue(Object value) {
        if (value == null) return "null";
        String text = value.toString();
        // Escapes CR and LF so a multi-line value stays on one log line and cannot split an entry.
        return text.replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Each message goes both to the app's own logger and to logcat under the same tag.
     */
    private void logInfo(String message) {
        AppLogger.INSTANCE.info(TAG, message);
        Log.i(TAG, message);
    }

    private void logWarning(String message, Throwable error) {
        AppLogger.INSTANCE.warn(TAG, message, error);
        Log.w(TAG, message, error);
    }

    /**
     * Drops the registered receiver and any pending echo, cancelling its timeout so it cannot fire
     * after detach.
     */
    private void cleanup() {
        unregisterReceiver();
        PendingEchoRequest echo;
        synchronized (lock) {
            echo = pendingEcho;
            pendingEcho = null;
        }
        if (echo != null) handler.removeCallbacks(echo.getTimeout());
    }

    /**
     * Immutable pair read under the lock in one step, so the echo send uses a client and device
     * from the same registration.
     */
    private static final class EchoTarget {
        final P2pClient client;
        final Device device;

        EchoTarget(P2pClient client, Device device) {
            this.client = client;
            this.device = device;
        }
    }
}

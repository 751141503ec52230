// Stand-in for the Wear Engine's Device, which can't be had here, and for the watch it stands for: connected or
// not, the apps installed on it (running or not), the messages its apps received, and the companion app's echo
// protocol: it answers an echo request ("ralriria.echo.request") with its ack carrying the same requestId and
// value, unless setAnswersEcho(false). Messages to the phone reach the receivers registered for this watch on
// the main looper.
package com.huawei.wearengine.device;

import android.os.Handler;
import android.os.Looper;
import com.huawei.wearengine.p2p.Message;
import com.huawei.wearengine.p2p.Receiver;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;

public class Device {
    private final String name;
    private final String model;
    private volatile boolean connected;
    private volatile boolean answersEcho = true;
    private final Map<String, Boolean> appsRunning = new ConcurrentHashMap<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<Receiver> receivers = new CopyOnWriteArrayList<>();

    public Device(String name, String model, boolean connected) {
        this.name = name;
        this.model = model;
        this.connected = connected;
    }

    public String getName() {
        return name;
    }

    public String getModel() {
        return model;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Always "1.0" in this stub, whatever watch is paired; the Wear Engine reports the paired
     * watch's own software version.
     */
    public String getSoftwareVersion() {
        return "1.0";
    }

    /**
     * Category, device type, product type and P2P capability are fixed for every watch here,
     * whereas the Wear Engine fills them from the paired device.
     */
    public String getDeviceCategory() {
        return "watch";
    }

    public int getDeviceType() {
        return 0;
    }

    public int getProductType() {
        return 0;
    }

    public int getP2pCapability() {
        return 1;
    }

    // The watch's state, set by a run or test.

    public Device setConnected(boolean connected) {
        this.connected = connected;
        return this;
    }

    public Device installApp(String packageName, boolean running) {
        appsRunning.put(packageName, running);
        return this;
    }

    public Device setAnswersEcho(boolean answersEcho) {
        this.answersEcho = answersEcho;
        return this;
    }

    /** The payloads the watch's apps received from the phone, oldest first. */
    public List<String> receivedMessages() {
        return new ArrayList<>(received);
    }

    /** The watch app sends a message to the phone's receivers for this watch. */
    public void sendToPhone(String payload) {
        Message message = new Message.Builder()
                .setPayload(payload.getBytes(StandardCharsets.UTF_8))
                .setDescription(typeOf(payload))
                .build();
        for (Receiver receiver : receivers) {
            new Handler(Looper.getMainLooper()).post(() -> receiver.onReceiveMessage(message));
        }
    }

    // What the stand-in's P2pClient does with this watch.

    /** 200 app not installed, 201 installed but not running, 202 running, 203 watch unreachable. */
    public int ping(String packageName) {
        if (!connected) return 203;
        Boolean running = appsRunning.get(packageName);
        if (running == null) return 200;
        return running ? 202 : 201;
    }

    /** Hands a message to an app on the watch: 207 delivered, 206 not (watch unreachable or app not running). */
    public int deliver(String packageName, Message message) {
        if (ping(packageName) != 202) return 206;
        String payload = new String(message.getData(), StandardCharsets.UTF_8);
        received.add(payload);
        if (answersEcho && "ralriria.echo.request".equals(typeOf(payload))) {
            // The app answers after the delivery has been reported to the sender.
            new Handler(Looper.getMainLooper()).post(() -> {
                long now = System.currentTimeMillis();
                try {
                    JSONObject json = new JSONObject(payload);
                    sendToPhone(new JSONObject()
                            .put("type", "ralriria.echo.ack")
                            .put("requestId", json.optString("requestId"))
                            .put("value", json.optInt("value"))
                            .put("receivedAtMs", now)
                            .put("sentAtMs", now)
                            .toString());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        return 207;
    }

    private static String typeOf(String payload) {
        try {
            return new JSONObject(payload).optString("type");
        } catch (Exception notJson) {
            return "";
        }
    }

    public void addReceiver(Receiver receiver) {
        receivers.add(receiver);
    }

    public boolean removeReceiver(Receiver receiver) {
        return receivers.remove(receiver);
    }
}

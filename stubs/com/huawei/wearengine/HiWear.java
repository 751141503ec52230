// Stand-in for the Huawei Wear Engine (HiWear), which can't be had here, and for the phone it runs on: the
// watches paired with this phone (none until a run or test pairs one with pairWatch) and whether the user has
// granted this app DEVICE_MANAGER (setDeviceManagerPermission). The clients it hands out act on that state.
package com.huawei.wearengine;

import android.content.Context;
import com.huawei.wearengine.auth.AuthClient;
import com.huawei.wearengine.device.Device;
import com.huawei.wearengine.device.DeviceClient;
import com.huawei.wearengine.p2p.P2pClient;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HiWear {
    private static final List<Device> pairedDevices = new CopyOnWriteArrayList<>();
    private static volatile boolean deviceManagerGranted;
    private static volatile boolean grantedOnRequest;

    private HiWear() {
    }

    public static AuthClient getAuthClient(Context context) {
        return new AuthClient();
    }

    public static DeviceClient getDeviceClient(Context context) {
        return new DeviceClient();
    }

    public static P2pClient getP2pClient(Context context) {
        return new P2pClient();
    }

    /** Pairs a watch with the phone; the watch has no apps until installApp. */
    public static Device pairWatch(String name, String model, boolean connected) {
        Device device = new Device(name, model, connected);
        pairedDevices.add(device);
        return device;
    }

    /** Whether DEVICE_MANAGER is granted now, and whether the user grants it when asked. */
    public static void setDeviceManagerPermission(boolean granted, boolean grantsOnRequest) {
        deviceManagerGranted = granted;
        grantedOnRequest = grantsOnRequest;
    }

    /** Back to a phone with no paired watch and no permission granted. */
    public static void reset() {
        pairedDevices.clear();
        setDeviceManagerPermission(false, false);
    }

    public static List<Device> pairedDevices() {
        return new ArrayList<>(pairedDevices);
    }

    public static boolean isDeviceManagerGranted() {
        return deviceManagerGranted;
    }

    public static boolean grantsDeviceManagerOnRequest() {
        return grantedOnRequest;
    }
}

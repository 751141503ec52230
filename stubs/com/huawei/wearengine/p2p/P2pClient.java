// Stand-in for the Wear Engine's P2pClient, which can't be had here: pings, sends to and listens to the peer app
// on a paired watch (the stand-in Device). Callbacks run on the main looper.
package com.huawei.wearengine.p2p;

import android.os.Handler;
import android.os.Looper;
import com.huawei.hmf.tasks.Task;
import com.huawei.wearengine.HiWear;
import com.huawei.wearengine.device.Device;

public class P2pClient {
    private String peerPkgName;

    public P2pClient setPeerPkgName(String peerPkgName) {
        this.peerPkgName = peerPkgName;
        return this;
    }

    /**
     * This stub ignores the fingerprint, so any value works; the Wear Engine's P2pClient uses it
     * to identify the peer app on the watch.
     */
    public P2pClient setPeerFingerPrint(String peerFingerPrint) {
        return this;
    }

    public Task<Void> ping(Device device, PingCallback callback) {
        int code = HiWear.pairedDevices().contains(device) ? device.ping(peerPkgName) : 203;
        new Handler(Looper.getMainLooper()).post(() -> callback.onPingResult(code));
        return Task.forResult(null);
    }

    public Task<Void> send(Device device, Message message, SendCallback callback) {
        int code = HiWear.pairedDevices().contains(device) ? device.deliver(peerPkgName, message) : 206;
        Handler main = new Handler(Looper.getMainLooper());
        if (code == 207) {
            main.post(() -> callback.onSendProgress(message.getData().length));
        }
        main.post(() -> callback.onSendResult(code));
        return Task.forResult(null);
    }

    public Task<Void> registerReceiver(Device device, Receiver receiver) {
        device.addReceiver(receiver);
        return Task.forResult(null);
    }

    public Task<Void> unregisterReceiver(Receiver receiver) {
        for (Device device : HiWear.pairedDevices()) {
            device.removeReceiver(receiver);
        }
        return Task.forResult(null);
    }
}

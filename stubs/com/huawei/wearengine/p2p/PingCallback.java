// Stand-in for the Wear Engine's PingCallback, which can't be had here.
package com.huawei.wearengine.p2p;

public interface PingCallback {
    void onPingResult(int resultCode);
}

// Stand-in for the Wear Engine's SendCallback, which can't be had here.
package com.huawei.wearengine.p2p;

public interface SendCallback {
    void onSendResult(int resultCode);

    void onSendProgress(long progress);
}

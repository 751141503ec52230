// Stand-in for the Wear Engine's Receiver, which can't be had here: takes the messages a watch app sends.
package com.huawei.wearengine.p2p;

public interface Receiver {
    void onReceiveMessage(Message message);
}

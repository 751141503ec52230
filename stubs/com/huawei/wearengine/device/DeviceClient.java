// Stand-in for the Wear Engine's DeviceClient, which can't be had here: the watches paired with the phone.
package com.huawei.wearengine.device;

import com.huawei.hmf.tasks.Task;
import com.huawei.wearengine.HiWear;
import java.util.List;

public class DeviceClient {
    public Task<List<Device>> getBondedDevices() {
        return Task.forResult(HiWear.pairedDevices());
    }
}

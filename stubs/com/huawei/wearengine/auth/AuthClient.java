// Stand-in for the Wear Engine's AuthClient, which can't be had here: answers from the permission state that
// HiWear holds; a prompt is answered as the user's choice set there says, on the main looper.
package com.huawei.wearengine.auth;

import android.os.Handler;
import android.os.Looper;
import com.huawei.hmf.tasks.Task;
import com.huawei.wearengine.HiWear;

public class AuthClient {
    /**
     * The stub ignores which permission is asked and answers for DEVICE_MANAGER; the Wear Engine
     * checks the permission passed.
     */
    public Task<Boolean> checkPermission(Permission permission) {
        return Task.forResult(HiWear.isDeviceManagerGranted());
    }

    public Task<Void> requestPermission(AuthCallback callback, Permission... permissions) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (HiWear.grantsDeviceManagerOnRequest()) {
                HiWear.setDeviceManagerPermission(true, true);
                callback.onOk(permissions);
            } else {
                callback.onCancel();
            }
        });
        return Task.forResult(null);
    }
}

// Stand-in for the Wear Engine's AuthCallback, which can't be had here: the user's answer to a permission prompt.
package com.huawei.wearengine.auth;

public interface AuthCallback {
    void onOk(Permission[] permissions);

    void onCancel();
}

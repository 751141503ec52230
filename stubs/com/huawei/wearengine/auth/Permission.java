// Stand-in for the Wear Engine's Permission, which can't be had here: the one permission the app asks for.
package com.huawei.wearengine.auth;

public final class Permission {
    /**
     * Only DEVICE_MANAGER exists in this stub, while the Wear Engine's Permission also defines
     * others.
     */
    public static final Permission DEVICE_MANAGER = new Permission();

    private Permission() {
    }
}

/*
 * Holds one value passed from a producer to a consumer: deliver stores it and fires the callback,
 * and take returns it once and resets it to null.
 */
package extfile;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function0;

/**
 * 等待态值。
 * 写入值时触发回调，取出时清空。
 */
public final class PendingValue {
    public final Function0 onAvailable;
    public Object value;

    public PendingValue(Function0 onAvailable) {
        Intrinsics.checkNotNullParameter(onAvailable, "onAvailable");
        this.onAvailable = onAvailable;
    }

    /**
     * 写入值并触发回调。
     */
    public final void deliver(Object newValue) {
        // The value is set before the callback, so a callback that calls take sees it; a second
        // deliver before take overwrites the first.
        value = newValue;
        onAvailable.invoke();
    }

    /**
     * 取出并清空等待的值。
     */
    public final Object take() {
        final Object current = value;
        value = null;
        return current;
    }
}

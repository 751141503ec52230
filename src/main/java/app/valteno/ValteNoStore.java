/*
 * Holds the single current ValteNoState and routes every change through update. Under the object's
 * lock, update applies a transform, stores the result, publishes it to ChannelRegistry and then
 * calls the optional listener, so observers see changes in order.
 */
package app.valteno;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ValteNoStore {
    public static final ValteNoStore INSTANCE = new ValteNoStore();
    public static Function1 listener;
    /**
     * volatile lets getState read the latest state without taking the lock; mask 127 makes the
     * starting value the default state.
     */
    public static volatile ValteNoState state = new ValteNoState(null, null, 0.0d, null, null, null, false, 127, null);

    public final ValteNoState getState() {
        return state;
    }

    public final void setDefaultVolume(double volume) {
        // The saved volume is applied only while no track is set, so it never overrides the volume
        // of a loaded track.
        if (state.getTrackId() == null) {
            update(it -> setDefaultVolume$lambda$0(volume, (ValteNoState) it));
        }
    }

    public final void setListener(Function1 newListener) {
        listener = newListener;
    }

    public final ValteNoState update(Function1 transform) {
        Intrinsics.checkNotNullParameter(transform, "transform");
        synchronized (this) {
            state = (ValteNoState) transform.invoke(state);
            ChannelRegistry.INSTANCE.publish(state);
            Function1 currentListener = listener;
            if (currentListener != null) {
                currentListener.invoke(state);
            }
            return state;
        }
    }

    public static final ValteNoState setDefaultVolume$lambda$0(double volume, ValteNoState valteNoState) {
        Intrinsics.checkNotNullParameter(valteNoState, "it");
        return ValteNoState.copy$default(valteNoState, null, null, volume, null, null, null, false, 123, null);
    }
}

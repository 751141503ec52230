/*
 * Flutter platform-view factory that creates a FlutterWidgetPreview for each requested view and
 * decodes creation arguments with the standard message codec.
 */
package app.trace;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

import top.ralriria.apk.widget.FlutterWidgetPreview;

public final class TraceBoardPlatformViewFactory extends PlatformViewFactory {
    public TraceBoardPlatformViewFactory() {
        super(StandardMessageCodec.INSTANCE);
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        Intrinsics.checkNotNullParameter(context, "context");
        // args is cast straight to Map and passed on, so a null args arrives as a null map.
        return new FlutterWidgetPreview(context, viewId, (Map) args);
    }
}

/*
 * Flutter builds one instance per embedded view. The constructor asks buildViews for the
 * RemoteViews of the "type" argument and inflates them into a frame, and getView hands that frame
 * to Flutter until dispose empties it and drops it. buildViews is static, so other callers can get
 * the same preview from just a context and a type.
 */
package top.ralriria.apk.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import app.trace.WidgetSize;

import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

/**
 * A home-screen widget's preview as a native view: the widget's own preview RemoteViews for the "type"
 * argument, inflated into a frame. Shown in the widget gallery and, as a platform view, inside the Flutter UI.
 */
public final class FlutterWidgetPreview implements PlatformView {
    private FrameLayout container;

    public FlutterWidgetPreview(Context context, int viewId, Map<?, ?> args) {
        container = new FrameLayout(context);
        // Absent args or a missing "type" become the empty string, which matches no case and so
        // gives the empty frame.
        Object type = args != null ? args.get("type") : null;
        RemoteViews views = buildViews(context, type != null ? type.toString() : "");
        // An unknown type leaves the frame empty.
        if (views != null) {
            // apply inflates the RemoteViews into real views in this process; -1 is MATCH_PARENT
            // both ways, so the preview fills the frame.
            container.addView(views.apply(context, container), new FrameLayout.LayoutParams(-1, -1));
        }
    }

    /**
     * type must not be null: a String switch on null throws NullPointerException, which is why the
     * constructor passes "" instead.
     */
    public static RemoteViews buildViews(Context context, String type) {
        switch (type) {
            case "baby":
                return BabyWidgetProvider.Companion.createPreviewViews(context);
            case "sleep_audio":
                return ValteNoWidgetProvider.helper.buildDefaultViews(context);
            case "feeding_strip":
                return FeedingStripWidgetProvider.companion.createPreviewViews(context);
            case "trace_board_medium":
                return TraceBoardWidgetRenderer.INSTANCE.buildPreview(context, WidgetSize.MEDIUM);
            case "trace_board_large":
                return TraceBoardWidgetRenderer.INSTANCE.buildPreview(context, WidgetSize.LARGE);
            default:
                // Any trace type previews the feeding-record widget set to that type.
                return type.startsWith("trace_type_") ? FeedingRecordWidgetProvider.companion.createTypePreview(context, type) : null;
        }
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void dispose() {
        if (container != null) {
            container.removeAllViews();
        }
        container = null;
    }
}

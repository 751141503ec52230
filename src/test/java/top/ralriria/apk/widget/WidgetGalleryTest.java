/*
 * Tests the widget gallery and the Flutter platform view, which both embed previews of the
 * home-screen widgets. The first test builds WidgetPreviewActivity and checks each preview card's
 * structure, the theme color of the add button, widget pinning and the tips dialog. The second
 * starts MainActivity's Flutter engine and creates previews by type over the platform_views
 * channel, as Dart would. The database is reset before each test, so previews render without rows
 * left by earlier tests.
 */
package top.ralriria.apk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import app.trace.FoodTestDatabase;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import top.ralriria.apk.R;
import top.ralriria.apk.Dart;
import top.ralriria.apk.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class WidgetGalleryTest {
    @Before
    public void freshDatabase() {
        FoodTestDatabase.reset();
    }

    @Test
    public void galleryRendersEveryPreviewCardHidesItsAddButtonsAndOpensTheTips() {
        // The theme color is written before the activity is built, so it is in place when the
        // gallery paints its buttons.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putLong("flutter.theme_color", 1).commit(); // the app's blue theme, as Flutter stores it
        WidgetPreviewActivity gallery = Robolectric.buildActivity(WidgetPreviewActivity.class).setup().get();
        // The add button's GradientDrawable carries the theme's blue, #5AA9E6.
        assertEquals(android.graphics.Color.parseColor("#5AA9E6"), ((android.graphics.drawable.GradientDrawable)
                gallery.findViewById(R.id.btn_baby_add).getBackground()).getColor().getDefaultColor());
        int[] cards = {R.id.preview_baby, R.id.preview_type, R.id.preview_sleep, R.id.preview_sleep_audio, R.id.preview_breast,
                R.id.preview_feeding_strip, R.id.preview_trace_board_medium, R.id.preview_trace_board_large};
        for (int card : cards) {
            // The widget's own preview views, under a tap-catching overlay.
            FrameLayout frame = gallery.findViewById(card);
            // Each card holds two children, the preview holder and the tap-catching overlay; the
            // holder holds exactly one inflated widget preview.
            assertEquals(2, frame.getChildCount());
            assertEquals(1, ((FrameLayout) frame.getChildAt(0)).getChildCount());
        }
        // The baby card really holds the baby widget's layout, found by its name view.
        assertNotNull(((FrameLayout) gallery.findViewById(R.id.preview_baby)).findViewById(R.id.baby_name));
        assertEquals(View.GONE, gallery.findViewById(R.id.btn_baby_add).getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.row_auto_add).getVisibility());

        // Hidden, but wired: the baby card's button asks the launcher to pin the baby widget.
        AppWidgetManager manager = AppWidgetManager.getInstance(gallery);
        // Without pin support, the click would not reach the launcher and no widget id would
        // exist.
        shadowOf(manager).setRequestPinAppWidgetSupported(true);
        gallery.findViewById(R.id.btn_baby_add).performClick();
        // One click gives exactly one pinned baby widget.
        assertEquals(1, manager.getAppWidgetIds(new ComponentName(gallery, BabyWidgetProvider.class)).length);

        gallery.findViewById(R.id.btn_info).performClick();
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips.isShowing());
        // The confirm button dismisses the tips dialog.
        tips.findViewById(R.id.btn_dialog_confirm).performClick();
        assertFalse(tips.isShowing());
    }

    @Test
    public void dartCreatesANativeWidgetPreviewAsAPlatformView() {
        // The create calls below succeed only if the engine of a set-up MainActivity has the
        // widget_preview factory registered.
        FlutterEngine engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
        String[] types = {"baby", "sleep_audio", "feeding_strip", "trace_board_medium", "trace_board_large", "trace_type_sleep"};
        // The loop index is used as the platform view id, so each create gets a distinct id and
        // can be looked up afterwards.
        for (int id = 0; id < types.length; id++) {
            Map<String, Object> params = new HashMap<>();
            params.put("type", types[id]);
            Map<String, Object> args = new HashMap<>();
            args.put("id", id);
            args.put("viewType", "widget_preview");
            args.put("params", params);
            MethodChannel.Envelope reply = Dart.call(engine, "flutter/platform_views", "create", args);
            assertTrue(reply.success);
            // The widget's preview views, inflated into the platform view's frame.
            View view = engine.getPlatformViewsController().getRegistry().getPlatformViewById(id).getView();
            // The type is the assertion message, so a failure names the preview that did not
            // inflate.
            assertEquals(types[id], 1, ((FrameLayout) view).getChildCount());
        }
        // Id 0 was created with type baby.
        View baby = engine.getPlatformViewsController().getRegistry().getPlatformViewById(0).getView();
        assertNotNull(((TextView) baby.findViewById(R.id.baby_name)).getText());
    }
}

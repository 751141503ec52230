/*
 * Follows one baby-info widget through its life: the Dart widget channel copies a picked avatar
 * and saves the global baby info, the preview activity and a newly placed widget both render it,
 * the configure activity binds the widget to a database baby, and a channel call removes that
 * binding again. Each check reads the view back from the shadow AppWidgetManager, so it sees only
 * what the provider last pushed. The bound baby wins over the global info, and the global info
 * returns once no binding is left.
 */
package top.ralriria.apk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import app.database.DatabaseHandler;
import app.trace.FoodTestDatabase;
import io.flutter.embedding.engine.FlutterEngine;
import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import top.ralriria.apk.R;
import top.ralriria.apk.Dart;
import top.ralriria.apk.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class BabyWidgetTest {
    @Before
    public void freshDatabase() {
        // Runs before the test, so no baby or binding from another test reaches the spinner or the
        // widget.
        FoodTestDatabase.reset();
    }

    /**
     * Throws if the id is missing or is not a TextView, so a changed layout fails loudly instead
     * of comparing wrong text.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void placedWidgetShowsTheBoundBabyElseTheSavedGlobalInfo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FoodTestDatabase.onlyWidgetReceiver(RuntimeEnvironment.getApplication(), BabyWidgetProvider.class);
        // The expected birthday text "1岁" further down is computed with these two flags set, so
        // changing either changes that assertion.
        context.getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putBoolean("isBirthDayZero", true).putBoolean("showBirthTotalDays", false).commit();
        File picked = new File(context.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // The source picture is 600 pixels wide, so the 512 checked on the widget shows that
            // the avatar is scaled down somewhere between copying and display.
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The Dart side copies the picked avatar and saves the global baby info through the widget channel.
        FlutterEngine engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
        String avatar = (String) Dart.call(engine, "top.ralriria/widget", "copyAvatar", Dart.map("sourcePath", picked.getPath())).result;
        // The parent of the returned path must equal the canonical avatar folder, so the channel
        // has to return a canonical path inside filesDir.
        assertEquals(new File(context.getFilesDir(), "widget_avatars").getCanonicalFile(), new File(avatar).getParentFile());
        // LocalDate prints as yyyy-MM-dd, so this gives an ISO local date-time exactly one year
        // before today, which is why the age reads "1岁".
        String birthday = LocalDate.now().minusYears(1) + "T08:00:00";
        Dart.call(engine, "top.ralriria/widget", "saveBabyInfo", Dart.map("name", "Mia", "birthday", birthday, "avatarPath", avatar));
        View card = Robolectric.buildActivity(WidgetPreviewActivity.class).setup().get().findViewById(R.id.preview_baby);
        assertEquals("Mia", text(card, R.id.baby_name));
        assertEquals("1岁", text(card, R.id.baby_birthday));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Creating the widget makes the provider render it at once, with no baby bound, so it
        // shows the saved global info.
        int widgetId = widgets.createWidget(BabyWidgetProvider.class, R.layout.baby_widget);
        View view = widgets.getViewFor(widgetId);
        assertEquals("Mia", text(view, R.id.baby_name));
        assertEquals("1岁", text(view, R.id.baby_birthday));
        Bitmap shown = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.baby_avatar)).getDrawable()).getBitmap();
        assertEquals(512, shown.getWidth());

        Map<String, Object> baby = new HashMap<>();
        baby.put("id", "baby-leo");
        // The padded nick name must come back trimmed, as the spinner and the widget both show
        // "Leo".
        baby.put("nick_name", " Leo ");
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        db.initDatabase();
        db.insertBaby(baby);
        // The configure screen, as the launcher starts it, binds the widget to the chosen baby.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(context, BabyWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity screen = Robolectric.buildActivity(BabyWidgetConfigureActivity.class, configure).setup().get();
        assertEquals("Leo", ((Spinner) screen.findViewById(R.id.baby_spinner)).getSelectedItem().toString());
        screen.findViewById(R.id.confirm_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The widget update is posted to the main looper; without idling, the view would still
        // show Mia.
        shadowOf(Looper.getMainLooper()).idle();
        view = widgets.getViewFor(widgetId);
        assertEquals("Leo", text(view, R.id.baby_name));
        // Leo was inserted without a birthday, so the birthday line is empty rather than hidden or
        // set to a default.
        assertEquals("", text(view, R.id.baby_birthday));
        // No avatar for Leo: the placeholder shape shows.
        assertTrue(((ImageView) view.findViewById(R.id.baby_avatar)).getDrawable() instanceof android.graphics.drawable.GradientDrawable);

        // A deleted baby is unbound: the widget goes back to the global info.
        Dart.call(engine, "top.ralriria/widget", "removeBabyBindings", Dart.map("babyId", "baby-leo"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mia", text(widgets.getViewFor(widgetId), R.id.baby_name));
        // The binding itself is gone, not just hidden, since the lookup by widget id returns null.
        assertTrue(BabyWidgetProvider.Companion.getBabyIdForWidget(context, widgetId) == null);
    }
}

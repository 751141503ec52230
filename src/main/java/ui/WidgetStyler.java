/*
 * Reads the stored theme choice and sets the root background and the two text colours on the given
 * RemoteViews, before those views are shown.
 */
package ui;

import android.content.Context;
import android.graphics.Color;
import android.widget.RemoteViews;

import top.ralriria.apk.R;

/**
 * Puts the baby widget in the app's theme: "theme_mode" "dark" or "light" from the Flutter preferences, else
 * the system night mode.
 */
public final class WidgetStyler {
    private WidgetStyler() {
    }

    public static void applyStyle(RemoteViews views, Context context) {
        String themeMode = context.getSharedPreferences("FlutterSharedPreferences", 0).getString("theme_mode", "system");
        // An explicit "dark" wins and an explicit "light" never goes dark; any other value follows
        // the system, where uiMode masked with 0x30 (UI_MODE_NIGHT_MASK) equals 0x20
        // (UI_MODE_NIGHT_YES) in night mode.
        boolean dark = "dark".equals(themeMode)
                || !"light".equals(themeMode) && (context.getResources().getConfiguration().uiMode & 0x30) == 0x20;
        views.setInt(R.id.widget_root, "setBackgroundResource", dark ? R.drawable.widget_background_dark : R.drawable.widget_background_light);
        views.setTextColor(R.id.baby_name, Color.parseColor(dark ? "#FFF5F5F5" : "#FF2B2528"));
        views.setTextColor(R.id.baby_birthday, Color.parseColor(dark ? "#FFD2B8C1" : "#FFA66E7E"));
    }
}

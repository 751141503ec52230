package res;

import top.ralriria.apk.R;

/** The app's drawables (R.drawable) under the names that the widget code uses. */
public final class DrawableRes {
    private DrawableRes() {
    }

    // food: food widgets, baby widget, widget gallery
    public static final int backgroundLight = R.drawable.widget_background_light;
    public static final int backgroundDark = R.drawable.widget_background_dark;
    public static final int default_avatar = R.drawable.default_avatar;
}

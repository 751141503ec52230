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
    public static final int ic_sleep_audio_notification = R.drawable.ic_sleep_audio_notification;
    public static final int bg_widget_light = R.drawable.bg_widget_light;
    public static final int bg_widget_dark = R.drawable.bg_widget_dark;
    public static final int ic_widget_play = R.drawable.ic_widget_play;
    public static final int ic_widget_pause = R.drawable.ic_widget_pause;
    public static final int widget_circle_bg = R.drawable.widget_circle_bg;
    public static final int widget_circle_bg_blue = R.drawable.widget_circle_bg_blue;
    public static final int widget_circle_bg_green = R.drawable.widget_circle_bg_green;
    public static final int widget_circle_bg_purple = R.drawable.widget_circle_bg_purple;
    public static final int widget_circle_bg_orange = R.drawable.widget_circle_bg_orange;
}

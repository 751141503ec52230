package res;

import top.ralriria.apk.R;

/** The app's drawables (R.drawable) under the names that the widget code uses. */
public final class DrawableRes {
    private DrawableRes() {
    }
    // Trace boards (board helper)
    public static final int bg_board_dark = R.drawable.bg_board_dark;
    public static final int bg_board_light = R.drawable.bg_board_light;
    public static final int bg_chip_breast = R.drawable.bg_chip_breast;
    public static final int bg_chip_sleep = R.drawable.bg_chip_sleep;
    public static final int bg_chip_paused = R.drawable.bg_chip_paused;
    public static final int bg_select_chip = R.drawable.bg_select_chip;
    public static final int bg_custom_type = R.drawable.bg_custom_type;
    public static final int ic_custom_type = R.drawable.ic_custom_type;
    public static final int ic_add = R.drawable.ic_add;
    public static final int ic_chevron = R.drawable.ic_chevron;
    public static final int ic_minus = R.drawable.ic_minus;
    public static final int ic_plus = R.drawable.ic_plus;

    // feeding (FeedingWidgetHelpers, the feeding configure screens)
    public static final int D = R.drawable.widget_btn_bg_breast_finish;
    // food: food widgets, baby widget, widget gallery
    public static final int backgroundLight = R.drawable.widget_background_light;
    public static final int backgroundDark = R.drawable.widget_background_dark;
    public static final int default_avatar = R.drawable.default_avatar;
    public static final int bg_button_active = R.drawable.bg_button_active;
    public static final int ic_play = R.drawable.ic_play;
    public static final int ic_pause = R.drawable.ic_pause;
    public static final int ic_stop = R.drawable.ic_stop;
    public static final int ic_timer_pause = R.drawable.ic_timer_pause;
    public static final int ic_timer_resume = R.drawable.ic_timer_resume;
    public static final int ic_timer_stop = R.drawable.ic_timer_stop;
    public static final int bg_timer_end_button = R.drawable.bg_timer_end_button;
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

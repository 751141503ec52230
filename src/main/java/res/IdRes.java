package res;

import top.ralriria.apk.R;

/** The app's view ids (R.id) under the names that the widget code uses. */
public final class IdRes {
    private IdRes() {
    }

    public static final int breast_left_button = R.id.custom_timer_toggle;
    public static final int breast_left_icon = R.id.custom_timer_toggle_icon;
    public static final int breast_left_text = R.id.custom_timer_toggle_text;
    public static final int breast_right_button = R.id.custom_timer_stop;
    public static final int breast_right_icon = R.id.custom_timer_stop_icon;
    public static final int breast_right_text = R.id.custom_timer_stop_text;
    public static final int timer_pause_button = R.id.custom_timer_toggle;
    public static final int timer_pause_icon = R.id.custom_timer_toggle_icon;
    public static final int timer_pause_label = R.id.custom_timer_toggle_text;
    public static final int timer_end_button = R.id.custom_timer_stop;
    public static final int timer_end_icon = R.id.custom_timer_stop_icon;
    public static final int timer_end_label = R.id.custom_timer_stop_text;
    public static final int rootView = R.id.rootView;
    public static final int coverPlaceholder = R.id.coverPlaceholder;
    public static final int coverImage = R.id.coverImage;
    public static final int statusText = R.id.statusText;
    public static final int actionIcon = R.id.actionIcon;
    public static final int actionButton = R.id.actionButton;
}

package res;

import top.ralriria.apk.R;

/** The app's view ids (R.id) under the names that the widget code uses. */
public final class IdRes {
    private IdRes() {
    }

    public static final int breast_left_button = R.id.breast_left_button;
    public static final int breast_left_icon = R.id.breast_left_icon;
    public static final int breast_left_text = R.id.breast_left_text;
    public static final int breast_right_button = R.id.breast_right_button;
    public static final int breast_right_icon = R.id.breast_right_icon;
    public static final int breast_right_text = R.id.breast_right_text;
    public static final int timer_pause_button = R.id.timer_pause_button;
    public static final int timer_pause_icon = R.id.timer_pause_icon;
    public static final int timer_pause_label = R.id.timer_pause_label;
    public static final int timer_end_button = R.id.timer_end_button;
    public static final int timer_end_icon = R.id.timer_end_icon;
    public static final int timer_end_label = R.id.timer_end_label;
}

package res;

import top.ralriria.apk.R;

/** The app's drawables (R.drawable) under the names that the widget code uses. */
public final class DrawableRes {
    private DrawableRes() {
    }

    public static final int bg_button_active = R.drawable.bg_button_active;
    public static final int ic_play = R.drawable.ic_play;
    public static final int ic_pause = R.drawable.ic_pause;
    public static final int ic_stop = R.drawable.ic_stop;
    public static final int ic_timer_pause = R.drawable.ic_timer_pause;
    public static final int ic_timer_resume = R.drawable.ic_timer_resume;
    public static final int ic_timer_stop = R.drawable.ic_timer_stop;
    public static final int bg_timer_end_button = R.drawable.bg_timer_end_button;
}

package res;

import top.ralriria.apk.R;

/** The app's view ids (R.id) under the names that the widget code uses. */
public final class IdRes {
    private IdRes() {
    }

    // feeding (FeedingWidgetHelpers, the feeding configure screens)
    public static final int N0 = R.id.tv_record_time;
    public static final int L0 = R.id.tv_record_detail;
    public static final int z2 = R.id.ll_elapsed_time;
    public static final int C0 = R.id.tv_last_record_time;
    public static final int B0 = R.id.tv_last_record_time_static;
    public static final int B2 = R.id.tv_elapsed_prefix;
    public static final int y2 = R.id.tv_elapsed_value;
    public static final int A2 = R.id.tv_elapsed_static;
    public static final int M0 = R.id.tv_note;
    public static final int D0 = R.id.tv_empty_message;
    public static final int c = R.id.iv_start;
    public static final int d = R.id.tv_quick_action;
    public static final int S2 = R.id.ll_custom_timer_controls;
    public static final int J = R.id.J;
    public static final int K = R.id.K;
    public static final int L = R.id.L;
    public static final int M = R.id.M;
    public static final int O = R.id.O;
    public static final int P = R.id.P;
    public static final int Q = R.id.Q;
    public static final int breast_extra_row = R.id.breast_extra_row;
    public static final int babySpinner = R.id.baby_spinner;
    public static final int typeSpinner = R.id.typeSpinner;
    public static final int confirmButton = R.id.confirm_button;
    public static final int cancelButton = R.id.cancel_button;
    public static final int contentSizeSeekBar = R.id.content_size_seek_bar;
    public static final int contentSizeValueText = R.id.content_size_value_text;
    public static final int title_text = R.id.title_text;
    public static final int content_size_seek_bar = R.id.content_size_seek_bar;
    public static final int content_size_value_text = R.id.content_size_value_text;
    public static final int top_spinner_1 = R.id.top_spinner_1;
    public static final int top_spinner_2 = R.id.top_spinner_2;
    public static final int top_spinner_3 = R.id.top_spinner_3;
    public static final int bottom_spinner_1 = R.id.bottom_spinner_1;
    public static final int bottom_spinner_2 = R.id.bottom_spinner_2;
    public static final int bottom_spinner_3 = R.id.bottom_spinner_3;
    public static final int bottom_spinner_4 = R.id.bottom_spinner_4;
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

package res;

import top.ralriria.apk.R;

/** The app's view ids (R.id) under the names that the widget code uses. */
public final class IdRes {
    private IdRes() {
    }

    // food: food widgets, baby widget, widget gallery
    public static final int widgetRoot = R.id.widget_root;
    public static final int titleText = R.id.title_text;
    public static final int babyNameText = R.id.baby_name_text;
    public static final int footerText = R.id.footer_text;
    public static final int addRecordButton = R.id.add_record_button;
    public static final int contentContainer = R.id.content_container;
    public static final int previousButton = R.id.previous_button;
    public static final int nextButton = R.id.next_button;
    public static final int periodText = R.id.period_text;
    public static final int recordRow = R.id.record_row;
    public static final int recordTimeText = R.id.record_time_text;
    public static final int recordFoodsText = R.id.record_foods_text;
    public static final int allergyRow = R.id.allergy_row;
    public static final int allergyEmojiText = R.id.allergy_emoji_text;
    public static final int allergyNameText = R.id.allergy_name_text;
    public static final int allergyStatusText = R.id.allergy_status_text;
    public static final int mondayCell = R.id.monday_cell;
    public static final int tuesdayCell = R.id.tuesday_cell;
    public static final int wednesdayCell = R.id.wednesday_cell;
    public static final int thursdayCell = R.id.thursday_cell;
    public static final int fridayCell = R.id.friday_cell;
    public static final int saturdayCell = R.id.saturday_cell;
    public static final int sundayCell = R.id.sunday_cell;
    public static final int dayCellRoot = R.id.day_cell_root;
    public static final int dayNumberText = R.id.day_number_text;
    public static final int dayFoodsText = R.id.day_foods_text;
    public static final int dayCountText = R.id.day_count_text;
    public static final int messageText = R.id.message_text;
    public static final int textTitle = R.id.text_title;
    public static final int spinnerMember = R.id.spinner_member;
    public static final int btnConfirm = R.id.btn_confirm;
    public static final int btnCancel = R.id.btn_cancel;
    public static final int widget_root = R.id.widget_root;
    public static final int baby_name = R.id.baby_name;
    public static final int baby_birthday = R.id.baby_birthday;
    public static final int baby_avatar = R.id.baby_avatar;
    public static final int title = R.id.title;
    public static final int baby_spinner = R.id.baby_spinner;
    public static final int confirm_button = R.id.confirm_button;
    public static final int cancel_button = R.id.cancel_button;
    public static final int header = R.id.header;
    public static final int btn_back = R.id.btn_back;
    public static final int btn_info = R.id.btn_info;
    public static final int text_title = R.id.text_title;
    public static final int preview_baby = R.id.preview_baby;
    public static final int preview_type = R.id.preview_type;
    public static final int preview_sleep = R.id.preview_sleep;
    public static final int preview_sleep_audio = R.id.preview_sleep_audio;
    public static final int preview_breast = R.id.preview_breast;
    public static final int preview_feeding_strip = R.id.preview_feeding_strip;
    public static final int preview_trace_board_medium = R.id.preview_trace_board_medium;
    public static final int preview_trace_board_large = R.id.preview_trace_board_large;
    public static final int btn_baby_add = R.id.btn_baby_add;
    public static final int btn_feeding_record_add = R.id.btn_feeding_record_add;
    public static final int btn_feeding_record_widget_add = R.id.btn_feeding_record_widget_add;
    public static final int btn_sleep_audio_add = R.id.btn_sleep_audio_add;
    public static final int btn_trace_feeding_record_add = R.id.btn_trace_feeding_record_add;
    public static final int btn_feeding_strip_add = R.id.btn_feeding_strip_add;
    public static final int btn_trace_board_medium_add = R.id.btn_trace_board_medium_add;
    public static final int btn_trace_board_large_add = R.id.btn_trace_board_large_add;
    public static final int row_auto_add = R.id.row_auto_add;
    public static final int switch_auto_add = R.id.switch_auto_add;
    public static final int text_sleep_audio_label = R.id.text_sleep_audio_label;
    public static final int btn_dialog_confirm = R.id.btn_dialog_confirm;
    public static final int rootView = R.id.rootView;
    public static final int coverPlaceholder = R.id.coverPlaceholder;
    public static final int coverImage = R.id.coverImage;
    public static final int statusText = R.id.statusText;
    public static final int actionIcon = R.id.actionIcon;
    public static final int actionButton = R.id.actionButton;
}

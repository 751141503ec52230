package res;

import top.ralriria.apk.R;

/** The app's strings (R.string) under the names that the widget code uses. */
public final class StringRes {
    private StringRes() {
    }

    // food: food widgets, baby widget, widget gallery
    public static final int todayTitle = R.string.today_title;
    public static final int allergyTitle = R.string.allergy_title;
    public static final int weekTitle = R.string.week_title;
    public static final int monthTitle = R.string.month_title;
    public static final int noBabySelected = R.string.no_baby_selected;
    public static final int todayEmpty = R.string.today_empty;
    public static final int allergyEmpty = R.string.allergy_empty;
    public static final int mealFallback = R.string.meal_fallback;
    public static final int recordCount = R.string.record_count;
    public static final int allergyAbnormal = R.string.allergy_abnormal;
    public static final int allergyNormalCount = R.string.allergy_normal_count;
    public static final int weekSummary = R.string.week_summary;
    public static final int foodWidgetConfigureTitle = R.string.food_widget_configure_title;
    public static final int foodWidgetNoMembers = R.string.food_widget_no_members;
    public static final int baby_share_select_food = R.string.baby_share_select_food;
    public static final int baby_not_found = R.string.baby_not_found;
    public static final int baby_not_found_hint = R.string.baby_not_found_hint;
    public static final int age_empty = R.string.age_empty;
    public static final int unit_year = R.string.unit_year;
    public static final int unit_month = R.string.unit_month;
    public static final int unit_day = R.string.unit_day;
    public static final int baby_widget_configure_title = R.string.baby_widget_configure_title;
    public static final int baby_widget_no_babies = R.string.baby_widget_no_babies;
    public static final int widget_selection_title = R.string.widget_selection_title;
    public static final int sleep_audio_widget_title = R.string.sleep_audio_widget_title;
    public static final int widget_pin_not_supported = R.string.widget_pin_not_supported;
    public static final int widget_card_baby = R.string.widget_card_baby;
    public static final int widget_card_trace_feeding_record = R.string.widget_card_trace_feeding_record;
    public static final int widget_card_sleep_audio = R.string.widget_card_sleep_audio;
    public static final int widget_card_feeding_strip = R.string.widget_card_feeding_strip;
    public static final int widget_card_trace_board_medium = R.string.widget_card_trace_board_medium;
    public static final int widget_card_trace_board_large = R.string.widget_card_trace_board_large;
    public static final int sleep_audio_channel_name = R.string.sleep_audio_channel_name;
    public static final int sleep_audio_album = R.string.sleep_audio_album;
    public static final int noTrack = R.string.noTrack;
    public static final int actionPlay = R.string.actionPlay;
    public static final int actionPause = R.string.actionPause;
    public static final int actionChoose = R.string.actionChoose;
}

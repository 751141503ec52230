package res;

import top.ralriria.apk.R;

/** The app's strings (R.string) under the names that the widget code uses. */
public final class StringRes {
    private StringRes() {
    }
    // Trace boards (board helper)
    public static final int widget_premium_trial = R.string.widget_premium_trial;
    public static final int widget_premium_unlock = R.string.widget_premium_unlock;
    public static final int widget_row_select_baby = R.string.widget_row_select_baby;
    public static final int widget_no_record = R.string.widget_no_record;
    public static final int widget_no_babies = R.string.widget_no_babies;
    public static final int header_select_baby = R.string.header_select_baby;
    public static final int header_no_baby = R.string.header_no_baby;
    public static final int sleep_status_sleeping = R.string.sleep_status_sleeping;
    public static final int timer_status_paused = R.string.timer_status_paused;
    public static final int breast_status_feeding = R.string.breast_status_feeding;
    public static final int custom_timer_running = R.string.custom_timer_running;
    public static final int sleep_position_unset = R.string.sleep_position_unset;
    public static final int custom_label_unset = R.string.custom_label_unset;
    public static final int bottle_breast_milk = R.string.bottle_breast_milk;
    public static final int bottle_fresh_milk = R.string.bottle_fresh_milk;
    public static final int bottle_water = R.string.bottle_water;
    public static final int bottle_formula = R.string.bottle_formula;
    public static final int diaper_amount_small = R.string.diaper_amount_small;
    public static final int diaper_amount_medium = R.string.diaper_amount_medium;
    public static final int diaper_amount_large = R.string.diaper_amount_large;
    public static final int diaper_pee = R.string.diaper_pee;
    public static final int diaper_poop = R.string.diaper_poop;
    public static final int diaper_mixed = R.string.diaper_mixed;
    public static final int sleep_position_supine = R.string.sleep_position_supine;
    public static final int sleep_position_left_side = R.string.sleep_position_left_side;
    public static final int sleep_position_right_side = R.string.sleep_position_right_side;
    public static final int sleep_position_prone = R.string.sleep_position_prone;
    public static final int sleep_position_held = R.string.sleep_position_held;
    public static final int time_just_now = R.string.time_just_now;
    public static final int time_minutes_ago = R.string.time_minutes_ago;
    public static final int time_hours_ago = R.string.time_hours_ago;
    public static final int time_hours_minutes_ago = R.string.time_hours_minutes_ago;
    public static final int time_days_ago = R.string.time_days_ago;
    public static final int time_months_ago = R.string.time_months_ago;
    public static final int time_years_ago = R.string.time_years_ago;
    public static final int unit_ml = R.string.unit_ml;
    public static final int interval_chronometer_format = R.string.interval_chronometer_format;
    public static final int save_success = R.string.save_success;
    public static final int save_failed = R.string.save_failed;
    public static final int trace_board_medium_configure_title = R.string.trace_board_medium_configure_title;
    public static final int board_age_newborn = R.string.board_age_newborn;
    public static final int board_unit_year = R.string.board_unit_year;
    public static final int board_unit_month = R.string.board_unit_month;
    public static final int board_unit_day = R.string.board_unit_day;
    public static final int board_age_corrected_prefix = R.string.board_age_corrected_prefix;
    public static final int U0 = R.string.trace_board_large_configure_title;
    public static final int k1 = R.string.widget_no_babies;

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
    public static final int jaundice_unreadable_record = R.string.jaundice_unreadable_record;
    public static final int jaundice_blood_test = R.string.jaundice_blood_test;
    public static final int jaundice_site_forehead = R.string.jaundice_site_forehead;
    public static final int jaundice_site_chest = R.string.jaundice_site_chest;
    public static final int jaundice_site_cheek = R.string.jaundice_site_cheek;
    public static final int select_baby_first = R.string.select_baby_first;
    public static final int breast_record_no_baby = R.string.breast_record_no_baby;
    public static final int widget_toast_not_bound = R.string.widget_toast_not_bound;
    public static final int widget_toast_baby_not_selected = R.string.widget_toast_baby_not_selected;
    public static final int no_baby_available = R.string.no_baby_available;
    public static final int widget_no_baby_configured = R.string.widget_no_baby_configured;
    public static final int sleep_audio_channel_name = R.string.sleep_audio_channel_name;
    public static final int sleep_audio_album = R.string.sleep_audio_album;
    public static final int noTrack = R.string.noTrack;
    public static final int actionPlay = R.string.actionPlay;
    public static final int actionPause = R.string.actionPause;
    public static final int actionChoose = R.string.actionChoose;
}

package res;

import top.ralriria.apk.R;

/** The app's layouts (R.layout) under the names that the widget code uses. */
public final class LayoutIds {
    private LayoutIds() {
    }
    // Trace boards (board helper)
    public static final int widget_trace_board_medium = R.layout.widget_trace_board;
    public static final int widget_trace_board_medium_empty = R.layout.widget_trace_board;
    public static final int s = R.layout.widget_trace_board;
    public static final int t = R.layout.widget_trace_board;
    public static final int trace_board_medium = R.layout.widget_trace_board;
    public static final int trace_board_large = R.layout.widget_trace_board;
    public static final int trace_board_compact = R.layout.widget_trace_board;
    public static final int widget_trace_board_slot = R.layout.widget_trace_board_row;
    public static final int widget_trace_board_slot_empty = R.layout.widget_trace_board_row;
    public static final int y = R.layout.widget_trace_board_row;
    public static final int z = R.layout.widget_trace_board_row;
    public static final int trace_board_medium_row = R.layout.widget_trace_board_row;
    public static final int trace_board_large_row = R.layout.widget_trace_board_row;
    public static final int trace_board_compact_row = R.layout.widget_trace_board_row;
    public static final int activity_trace_board_widget_configure = R.layout.activity_trace_board_widget_configure;
    public static final int u = R.layout.activity_trace_board_large_widget_configure;

    // feeding (FeedingWidgetHelpers, the feeding configure screens)
    public static final int feedingRecordWidgetConfigure = R.layout.activity_feeding_record_widget_configure;
    public static final int activity_feeding_strip_widget_configure = R.layout.activity_feeding_strip_widget_configure;
    // food: food widgets, baby widget, widget gallery
    public static final int widgetFoodToday = R.layout.widget_food_today;
    public static final int widgetFoodAllergy = R.layout.widget_food_allergy;
    public static final int widgetFoodWeek = R.layout.widget_food_week;
    public static final int widgetFoodMonth = R.layout.widget_food_month;
    public static final int itemFoodRecord = R.layout.item_food_record;
    public static final int itemFoodAllergy = R.layout.item_food_allergy;
    public static final int rowFoodWeek = R.layout.row_food_week;
    public static final int itemFoodDay = R.layout.item_food_day;
    public static final int itemFoodMessage = R.layout.item_food_message;
    public static final int activityFoodWidgetConfigure = R.layout.activity_food_widget_configure;
    public static final int baby_widget = R.layout.baby_widget;
    public static final int baby_widget_configure = R.layout.baby_widget_configure;
    public static final int activity_widget_preview = R.layout.activity_widget_preview;
    public static final int dialog_widget_keep_alive = R.layout.dialog_widget_keep_alive;
    public static final int spinner_item = R.layout.spinner_item;
    public static final int spinner_dropdown_item = R.layout.spinner_dropdown_item;
    public static final int widget_layout = R.layout.widget_layout;
}

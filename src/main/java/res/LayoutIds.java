package res;

import top.ralriria.apk.R;

/** The app's layouts (R.layout) under the names that the widget code uses. */
public final class LayoutIds {
    private LayoutIds() {
    }

    // feeding (FeedingWidgetHelpers, the feeding configure screens)
    public static final int feedingRecordWidgetConfigure = R.layout.activity_feeding_record_widget_configure;
    public static final int activity_feeding_strip_widget_configure = R.layout.activity_feeding_strip_widget_configure;
    public static final int spinner_item = R.layout.spinner_item;
    public static final int spinner_dropdown_item = R.layout.spinner_dropdown_item;
    public static final int widget_layout = R.layout.widget_layout;
}

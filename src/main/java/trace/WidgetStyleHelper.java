/*
 * Sets fixed sp sizes multiplied by one scale factor on the RemoteViews passed in: applyRootStyle
 * for the board title, applyRowStyle for one row's texts. A scale of 1.2 gives an 18 sp title and
 * 13.2 sp time texts.
 */
package trace;

import android.content.Context;
import android.util.TypedValue;
import android.widget.RemoteViews;

import top.ralriria.apk.R;

/** Scales the board's header and row texts by the content size the user picked. */
public final class WidgetStyleHelper {
    public static final WidgetStyleHelper INSTANCE = new WidgetStyleHelper();

    private WidgetStyleHelper() {
    }

    public final void applyRootStyle(RemoteViews views, Context context, float scale) {
        views.setTextViewTextSize(R.id.trace_board_title, TypedValue.COMPLEX_UNIT_SP, 15.0F * scale);
    }

    /**
     * Each call only records size actions on the given views; they take effect when those
     * RemoteViews are applied, so every row's views need their own call.
     */
    public final void applyRowStyle(RemoteViews views, Context context, float scale) {
        views.setTextViewTextSize(R.id.row_type_name, TypedValue.COMPLEX_UNIT_SP, 13.0F * scale);
        views.setTextViewTextSize(R.id.row_time_text, TypedValue.COMPLEX_UNIT_SP, 11.0F * scale);
        views.setTextViewTextSize(R.id.row_interval_text, TypedValue.COMPLEX_UNIT_SP, 11.0F * scale);
        views.setTextViewTextSize(R.id.content_text, TypedValue.COMPLEX_UNIT_SP, 12.0F * scale);
    }
}

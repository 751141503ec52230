/*
 * A stateless singleton walks one table of view ids and base sizes and sets each view's text size
 * in sp to the base times the scale.
 */
package app.trace;

import android.util.TypedValue;
import android.widget.RemoteViews;

import android.content.Context;

import top.ralriria.apk.R;

/**
 * Scales the text of the feeding widget's layout by its content-size level: each text view gets its
 * base size (sp) times the scale.
 */
public final class WidgetTextSizer {
    public static final WidgetTextSizer INSTANCE = new WidgetTextSizer();

    /** View id and base text size in sp, as the layouts draw them at scale 1. */
    private static final int[][] BASE_SIZES = {
            {R.id.type_icon, 18},
            {R.id.tv_baby_name, 14},
            {R.id.tv_baby_nickname, 11},
            {R.id.tv_quick_action, 13},
            {R.id.tv_last_record_time, 12},
            {R.id.tv_last_record_time_static, 12},
            {R.id.tv_record_time, 12},
            {R.id.tv_record_detail, 13},
            {R.id.tv_note, 11},
            {R.id.tv_empty_message, 12},
            {R.id.tv_elapsed_prefix, 12},
            {R.id.tv_elapsed_value, 14},
            {R.id.tv_elapsed_static, 14},
    };

    private WidgetTextSizer() {
    }

    public final void applyTextSize(RemoteViews views, Context context, float scale) {
        // Every listed view is resized on each call, so a layout passed in must contain these ids.
        for (int[] entry : BASE_SIZES) {
            // For example, tv_baby_name with base 14 gets 12.88 sp at scale 0.92; at scale 1.0
            // every view keeps its base size.
            views.setTextViewTextSize(entry[0], TypedValue.COMPLEX_UNIT_SP, entry[1] * scale);
        }
    }
}

package res;

import top.ralriria.apk.R;

/** The app's drawables (R.drawable) under the names that the widget code uses. */
public final class DrawableRes {
    private DrawableRes() {
    }

    // feeding (FeedingWidgetHelpers, the feeding configure screens)
    public static final int D = R.drawable.widget_btn_bg_breast_finish;
}

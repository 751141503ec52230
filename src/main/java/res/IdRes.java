package res;

import top.ralriria.apk.R;

/** The app's view ids (R.id) under the names that the widget code uses. */
public final class IdRes {
    private IdRes() {
    }

    public static final int rootView = R.id.rootView;
    public static final int coverPlaceholder = R.id.coverPlaceholder;
    public static final int coverImage = R.id.coverImage;
    public static final int statusText = R.id.statusText;
    public static final int actionIcon = R.id.actionIcon;
    public static final int actionButton = R.id.actionButton;
}

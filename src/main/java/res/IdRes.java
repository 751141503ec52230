package res;

import top.ralriria.apk.R;

/** The app's view ids (R.id) under the names that the widget code uses. */
public final class IdRes {
    private IdRes() {
    }

}

package res;

import top.ralriria.apk.R;

/** The app's strings (R.string) under the names that the widget code uses. */
public final class StringRes {
    private StringRes() {
    }

    public static final int jaundice_unreadable_record = R.string.jaundice_unreadable_record;
    public static final int jaundice_blood_test = R.string.jaundice_blood_test;
    public static final int jaundice_site_forehead = R.string.jaundice_site_forehead;
    public static final int jaundice_site_chest = R.string.jaundice_site_chest;
    public static final int jaundice_site_cheek = R.string.jaundice_site_cheek;
}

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

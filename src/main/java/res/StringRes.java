package res;

import top.ralriria.apk.R;

/** The app's strings (R.string) under the names that the widget code uses. */
public final class StringRes {
    private StringRes() {
    }

    public static final int sleep_audio_channel_name = R.string.sleep_audio_channel_name;
    public static final int sleep_audio_album = R.string.sleep_audio_album;
    public static final int noTrack = R.string.noTrack;
    public static final int actionPlay = R.string.actionPlay;
    public static final int actionPause = R.string.actionPause;
    public static final int actionChoose = R.string.actionChoose;
}

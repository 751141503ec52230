/*
 * A fixed table of two tracks, looked up by id, plus two context-dependent checks: whether a
 * track's protected audio asset can be opened, and a context switched to the language saved by the
 * Flutter side. Track titles resolve through that localized context, so they follow the in-app
 * language rather than the system one.
 */
package top.ralriria.apk.valteno;

import android.content.Context;
import android.content.res.Configuration;

import app.valteno.ProtectedResources;

import java.io.InputStream;
import java.util.Locale;
import java.util.Objects;

import top.ralriria.apk.R;

/**
 * The sleep-audio tracks the app ships (audio and cover as protected Flutter assets, named by
 * ProtectedResources) and the context in the language the app is set to.
 */
public final class ValteNoCatalog {
    public static final ValteNoCatalog INSTANCE = new ValteNoCatalog();

    /**
     * findTrack iterates in this order and the first match wins, so ids must stay unique.
     */
    private static final Track[] TRACKS = {
        new Track("rain", R.string.sleep_audio_track_rain, false, 0xFF5C7FC0),
        new Track("ocean", R.string.sleep_audio_track_ocean, true, 0xFF3E9C8F),
    };

    /** The track with this id, or null for an unknown or null id. */
    public Track findTrack(String id) {
        for (Track track : TRACKS) {
            // equals is called on the track's id, so a null argument compares unequal and the loop
            // falls through to null.
            if (track.getId().equals(id)) {
                return track;
            }
        }
        return null;
    }

    /** A track is available when its protected audio asset is shipped. */
    public boolean isTrackAvailable(Context context, Track track) {
        // Opening the asset is the whole check: a missing asset makes open throw, which yields
        // false, and try-with-resources closes the stream right away.
        try (InputStream stream = context.getAssets().open(ProtectedResources.INSTANCE.rawPath(track.getId()))) {
            return stream != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** The context in the app's language (Flutter pref app_language); the given one when none is set. */
    public Context createLocalizedContext(Context context) {
        // Mode 0 is MODE_PRIVATE; this is the preferences file that Flutter's shared_preferences
        // plugin writes.
        String language = context.getSharedPreferences("FlutterSharedPreferences", 0).getString("app_language", null);
        // A blank, missing or system value means following the device language, so the given
        // context passes through unchanged.
        if (language == null || language.trim().isEmpty() || "system".equals(language)) {
            return context;
        }
        // A copy, so the original context's configuration is left untouched.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        // Surrounding spaces are trimmed and underscores become hyphens to form a language tag, so
        // zh_CN becomes zh-CN.
        configuration.setLocale(Locale.forLanguageTag(language.trim().replace('_', '-')));
        return context.createConfigurationContext(configuration);
    }

    public static final class Track {
        public final String id;
        public final int titleRes;
        public final boolean premium;
        public final int argbColor;

        public Track(String id, int titleRes, boolean premium, int argbColor) {
            this.id = id;
            this.titleRes = titleRes;
            this.premium = premium;
            this.argbColor = argbColor;
        }

        public String getId() {
            return id;
        }

        public String getTitle(Context context) {
            // Reads the language pref on every call, so a title follows a language change without
            // a restart.
            return INSTANCE.createLocalizedContext(context).getString(titleRes);
        }

        public boolean isPremium() {
            return premium;
        }

        /** Asset path of the plain cover image that sits beside the protected audio. */
        public String getCoverAsset() {
            try {
                return ProtectedResources.INSTANCE.imagePath(id);
            } catch (Exception e) {
                // Any failure from ProtectedResources is rethrown unchecked, so callers need no
                // try block.
                throw new IllegalStateException(e);
            }
        }

        public int getArgbColor() {
            return argbColor;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Track)) return false;
            Track that = (Track) o;
            // All four fields take part, matching hashCode below.
            return id.equals(that.id) && titleRes == that.titleRes && premium == that.premium && argbColor == that.argbColor;
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, titleRes, premium, argbColor);
        }

        @Override
        public String toString() {
            // Leaves out the title resource and the color.
            return "Track(id=" + id + ", premium=" + premium + ")";
        }
    }
}

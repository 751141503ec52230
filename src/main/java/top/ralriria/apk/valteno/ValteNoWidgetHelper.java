/*
 * Reads the Flutter shared-preferences file to decide whether a widget may use a track, and to
 * build a string naming the current user and default baby pair.
 */
package top.ralriria.apk.valteno;

import app.trace.WidgetBabyFeatureAccessSnapshot;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.text.StringsKt;

import top.ralriria.apk.widget.WidgetPremiumAccess;

public final class ValteNoWidgetHelper {
    public static final ValteNoWidgetHelper INSTANCE = new ValteNoWidgetHelper();

    public ValteNoWidgetHelper() {
    }

    public final WidgetBabyFeatureAccessSnapshot checkAccess(
            Context context,
            ValteNoCatalog.Track track
    ) {
        // Free tracks are granted at once with no expiry and without reading preferences.
        if (!track.isPremium()) {
            return new WidgetBabyFeatureAccessSnapshot(true, (Long) null, 2, null);
        }
        String babyId = context.getSharedPreferences("FlutterSharedPreferences", 0).getString("default_baby_id", (String) null);
        if (babyId != null) {
            // A missing or whitespace-only default baby id falls through to the denied snapshot
            // below instead of a membership lookup.
            String id = StringsKt.trim(babyId).toString();
            if (id.length() > 0) {
                // Judged now; the snapshot carries the membership expiry as the access deadline.
                return WidgetPremiumAccess.INSTANCE.loadMembershipExpiry(context, id, System.currentTimeMillis());
            }
        }
        return new WidgetBabyFeatureAccessSnapshot(false, (Long) null, 2, null);
    }

    public final String accessContext(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", 0);
        String userId = prefs.getString("user_data", "");
        if (userId == null) {
            userId = "";
        }

        String babyId = prefs.getString("default_baby_id", "");
        if (babyId == null) {
            babyId = "";
        }

        // Missing values become empty strings, e.g. user_data "u1" and default_baby_id "b7" give
        // "u1:b7", and both missing give ":".
        return userId + ":" + babyId;
    }
}

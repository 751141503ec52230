package top.ralriria.apk.valteno;

import app.trace.WidgetBabyFeatureAccessSnapshot;

import android.content.Context;
import android.content.SharedPreferences;

import b4.z_2;

import top.ralriria.apk.widget.WidgetPremiumAccess;

public final class ValteNoWidgetHelper {
    public static final ValteNoWidgetHelper INSTANCE = new ValteNoWidgetHelper();

    public ValteNoWidgetHelper() {
    }

    /**
     * Tracks that need no premium are always accessible. Premium tracks need a non-empty default
     * baby id and are then judged by that baby's unlock state. With no baby, access is denied.
     */
    public final WidgetBabyFeatureAccessSnapshot loadWidgetData(
            Context context,
            ValteNoCatalog.Track track
    ) {
        if (!track.isRequiresPremium()) {
            return new WidgetBabyFeatureAccessSnapshot(true, (String) null, 2, null);
        }
        String babyId = context.getSharedPreferences("FlutterSharedPreferences", 0).getString("default_baby_id", (String) null);
        if (babyId != null) {
            String id = z_2.M0(babyId).toString();
            // An empty id counts the same as having no default baby.
            if (id.length() > 0) {
                // Mask 4 keeps the default value of the third parameter.
                return WidgetPremiumAccess.isBabyUnlocked$default(WidgetPremiumAccess.INSTANCE, context, id, 0L, 4, null);
            }
        }
        return new WidgetBabyFeatureAccessSnapshot(false, (String) null, 2, null);
    }

    /**
     * Builds "userId:babyId". Missing values become empty strings, so a user "u1" with no baby
     * gives "u1:".
     */
    public final String userBabyKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", 0);
        String userId = prefs.getString("user_data", "");
        if (userId == null) {
            userId = "";
        }

        String babyId = prefs.getString("default_baby_id", "");
        if (babyId == null) {
            babyId = "";
        }

        return userId + ":" + babyId;
    }
}

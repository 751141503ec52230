/*
 * Checks WidgetPremiumAccess, which decides whether a widget feature is open for a baby at a given
 * moment. It reads the session and Flutter's user_data from prefs, the baby row's entitlement
 * columns and a trial start for each feature. Each test resets the database, signs in as acc-1 and
 * adds a baby owned by acc-1. Every call takes an explicit now in milliseconds, so expiry is
 * tested without a real clock. resolveAccessState returns a PremiumAccessState subtype, and
 * canAccess, isBabyUnlocked and startTrialIfNeeded answer yes or no from the same inputs.
 */
package top.ralriria.apk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import app.database.DatabaseHandler;
import app.trace.FoodTestDatabase;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The paid state comes only from what the app stores: Flutter's user_data, the baby row and the widget trial start. */
@RunWith(RobolectricTestRunner.class)
public class WidgetPremiumAccessTest {
    /**
     * The fixed now, equal to the membership server time and capture time that userData writes.
     */
    private static final long NOW = Instant.parse("2026-06-01T00:00:00Z").toEpochMilli();
    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86_400_000L;
    private final WidgetPremiumAccess access = WidgetPremiumAccess.INSTANCE;
    private Context context;
    private SharedPreferences flutter;

    @Before
    public void signIn() {
        FoodTestDatabase.reset();
        context = RuntimeEnvironment.getApplication();
        flutter = context.getSharedPreferences("FlutterSharedPreferences", 0);
        // A token plus an account id make a signed-in session; removing the token later signs out.
        flutter.edit().putString("auth_token", "token").putString("account_id", "acc-1").commit();
        baby("baby-own", "acc-1", null);
    }

    /**
     * Builds a baby row with the nick name equal to the id; the extra columns are merged last and
     * can override the defaults.
     */
    private void baby(String id, String owner, Map<String, Object> extra) {
        Map<String, Object> row = new HashMap<>();
        row.put("id", id);
        row.put("nick_name", id);
        row.put("owner_id", owner);
        if (extra != null) {
            row.putAll(extra);
        }
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        db.initDatabase();
        db.insertBaby(row);
    }

    /**
     * With server time and capture time both equal to NOW, the membership clock at a given now is
     * 2026-06-01 plus now minus NOW.
     */
    private void userData(String account, String expiresAt) {
        flutter.edit().putString("user_data", "{\"accountId\":\"" + account + "\",\"isPremium\":true,\"premiumType\":\"MONTHLY\","
                + "\"premiumExpiredAt\":\"" + expiresAt + "\",\"membershipServerTime\":\"2026-06-01T00:00:00Z\","
                + "\"membershipLocalCapturedAt\":\"2026-06-01T00:00:00Z\",\"schemaVersion\":2}").commit();
    }

    @Test
    public void withoutPremiumTheTrialIsOfferedOnceAndUnlocksForFifteenDays() {
        // The trial is only offered: TrialAvailable still gives no access.
        assertTrue(access.resolveAccessState(context, PremiumFeature.STRIP, "baby-own", NOW) instanceof PremiumAccessState.TrialAvailable);
        assertFalse(access.canAccess(context, PremiumFeature.STRIP, "baby-own", NOW));

        // Starting the trial returns true the first time only.
        assertTrue(access.startTrialIfNeeded(context, PremiumFeature.STRIP, "baby-own", NOW));
        PremiumAccessState trial = access.resolveAccessState(context, PremiumFeature.STRIP, "baby-own", NOW + DAY);
        // The trial runs 15 days from its start at NOW: 15 × 86,400,000 = 1,296,000,000 ms,
        // checked one day in.
        assertEquals(NOW + 15 * DAY, ((PremiumAccessState.TrialActive) trial).getExpiresAt());
        // One millisecond before the end the trial still grants access, so the end is exclusive.
        assertTrue(access.canAccess(context, PremiumFeature.STRIP, "baby-own", NOW + 15 * DAY - 1));
        // One trial per feature: the other features still offer theirs.
        assertFalse(access.canAccess(context, PremiumFeature.BOARD_LARGE, "baby-own", NOW + DAY));

        // At exactly NOW + 15 days the state is TrialExpired.
        assertTrue(access.resolveAccessState(context, PremiumFeature.STRIP, "baby-own", NOW + 15 * DAY) instanceof PremiumAccessState.TrialExpired);
        // An expired trial cannot be started again.
        assertFalse(access.startTrialIfNeeded(context, PremiumFeature.STRIP, "baby-own", NOW + 16 * DAY));
        assertFalse(access.canAccess(context, PremiumFeature.STRIP, "baby-own", NOW + 16 * DAY));
    }

    @Test
    public void anUnexpiredMembershipOfTheSignedInOwnerPasses() {
        userData("acc-1", "2026-07-01T00:00:00Z");
        // The account that signed in owns the baby and has a membership ending 2026-07-01, so the
        // state is Premium.
        assertTrue(access.resolveAccessState(context, PremiumFeature.BOARD_MEDIUM, "baby-own", NOW + DAY) instanceof PremiumAccessState.Premium);
        assertEquals(Long.valueOf(Instant.parse("2026-07-01T00:00:00Z").toEpochMilli()),
                access.loadMembershipExpiry(context, "baby-own", NOW + DAY).getExpiresAtMillis());
        // A premium account never spends the trial.
        assertFalse(access.startTrialIfNeeded(context, PremiumFeature.BOARD_MEDIUM, "baby-own", NOW));

        // Expired: the server time at capture plus the time since passed the expiry.
        userData("acc-1", "2026-06-02T00:00:00Z");
        // Expiry is June 2; at NOW + 2 days the membership clock reads June 3, past it.
        assertFalse(access.isBabyUnlocked(context, "baby-own", NOW + 2 * DAY));
        // Another account's membership, or a signed-out session, gives nothing.
        userData("acc-9", "2026-07-01T00:00:00Z");
        // A membership stored for acc-9 does not count for the signed-in acc-1.
        assertFalse(access.canAccess(context, PremiumFeature.BOARD_MEDIUM, "baby-own", NOW));
        userData("acc-1", "2026-07-01T00:00:00Z");
        // Signed out, a valid membership no longer unlocks the baby.
        flutter.edit().remove("auth_token").commit();
        assertFalse(access.isBabyUnlocked(context, "baby-own", NOW));
    }

    @Test
    public void aSharedBabyPassesOnlyWithAnActiveBabyMembershipForThisAccount() {
        // A shared baby's entitlement lives in its own row: role MEMBER, granted to acc-1, active,
        // schema 2, ending 2026-07-01.
        Map<String, Object> member = new HashMap<>();
        member.put("baby_role", "MEMBER");
        member.put("baby_feature_granted_to_account_id", "acc-1");
        member.put("baby_feature_active", 1);
        member.put("baby_entitlement_schema_version", 2);
        member.put("baby_membership_type", "MONTHLY");
        member.put("baby_membership_expires_at", "2026-07-01T00:00:00Z");
        member.put("baby_membership_server_time", "2026-06-01T00:00:00Z");
        member.put("baby_membership_local_captured_at", "2026-06-01T00:00:00Z");
        // Owned by acc-2 and with no user_data in this test, only the row's columns can open the
        // baby for acc-1.
        baby("baby-shared", "acc-2", member);
        assertTrue(access.canAccess(context, PremiumFeature.STRIP, "baby-shared", NOW + DAY));
        assertTrue(access.isBabyUnlocked(context, "baby-shared", NOW + DAY));
        // NOW + 31 days is 2026-07-02, after the row's expiry.
        assertFalse(access.isBabyUnlocked(context, "baby-shared", NOW + 31 * DAY));

        // The same map is reused with the grant moved to acc-3; the first row was already
        // inserted.
        member.put("baby_feature_granted_to_account_id", "acc-3");
        baby("baby-other", "acc-2", member);
        // A baby shared with someone else resolves to Locked, not a trial offer, as does a baby
        // with no row at all.
        assertTrue(access.resolveAccessState(context, PremiumFeature.STRIP, "baby-other", NOW) instanceof PremiumAccessState.Locked);
        assertTrue(access.resolveAccessState(context, PremiumFeature.STRIP, "baby-gone", NOW) instanceof PremiumAccessState.Locked);
    }
}

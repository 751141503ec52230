/*
 * Decides whether a premium feature is unlocked for one baby record, combining cached account data
 * from the FLUTTER_PREFS_NAME preferences file, baby rows from DatabaseHandler, and a JSON access
 * snapshot stored under KEY_BABY_ACCESS. resolveAccessState first gates on hasBabyAccess, then
 * checks owner premium (account-level premium plus OWNER role), then shared baby premium (MEMBER
 * role with an active baby entitlement), and otherwise falls back to a per-feature trial whose
 * start time lives in the PREFS_NAME file. startTrialIfNeeded writes that start time only when the
 * derived state is TrialAvailable, so later calls see TrialActive or TrialExpired.
 * loadMembershipExpiry reuses the same role and premium checks to report an allowed flag and an
 * expiry adjusted from server time to the local clock. The static $default methods fill omitted
 * arguments from a bit mask before delegating.
 */
package top.ralriria.apk.widget;

import android.content.Context;
import android.content.SharedPreferences;

import app.database.DatabaseHandler;
import logging.AppLogger;
import trace.BabyRole;
import app.trace.WidgetBabyFeatureAccessSnapshot;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless singleton reached through INSTANCE; every input is re-read from preferences or the
 * database on each call, so results follow the latest stored data without any cache here.
 */
public final class WidgetPremiumAccess {
    private static final String FLUTTER_PREFS_NAME = "FlutterSharedPreferences";
    private static final String KEY_ACCOUNT_ID = "account_id";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    /**
     * Holds a JSON object whose "claims", "owners", "members" and "server_owners" objects and
     * "local_babies" array are consulted by hasBabyAccess and resolveRole.
     */
    private static final String KEY_BABY_ACCESS = "baby_account_access_v1";
    /**
     * The key depends only on the feature, not on the baby, so one trial start covers that feature
     * for every baby.
     */
    private static final String KEY_TRIAL_START_PREFIX = "widget_premium_trial_start_";
    private static final String KEY_USER_DATA = "user_data";
    private static final String PREFS_NAME = "feeding_widget_prefs";
    /**
     * 1,296,000,000 ms equals 15 × 86,400,000 ms, so a trial runs 15 days from its stored start.
     */
    private static final long TRIAL_DURATION_MS = 1296000000;
    public static final WidgetPremiumAccess INSTANCE = new WidgetPremiumAccess();

    /**
     * Bit 4 of the mask marks babyId as omitted (becomes null) and bit 8 marks the time as omitted
     * (becomes the current clock); a mask of 12 fills both.
     */
    public static boolean startTrialIfNeeded$default(WidgetPremiumAccess widgetPremiumAccess, Context context, PremiumFeature premiumFeature, String str, long j, int i, Object obj) {
        if ((i & 4) != 0) {
            str = null;
        }
        if ((i & 8) != 0) {
            j = System.currentTimeMillis();
        }
        return widgetPremiumAccess.startTrialIfNeeded(context, premiumFeature, str, j);
    }

    /**
     * Same mask convention as startTrialIfNeeded$default: bit 4 clears babyId, bit 8 substitutes
     * the current time.
     */
    public static PremiumAccessState resolveAccessState$default(WidgetPremiumAccess widgetPremiumAccess, Context context, PremiumFeature premiumFeature, String str, long j, int i, Object obj) {
        if ((i & 4) != 0) {
            str = null;
        }
        if ((i & 8) != 0) {
            j = System.currentTimeMillis();
        }
        return widgetPremiumAccess.resolveAccessState(context, premiumFeature, str, j);
    }

    /**
     * Here babyId is required, so bit 4 refers to the time argument and substitutes the current
     * clock.
     */
    public static WidgetBabyFeatureAccessSnapshot loadMembershipExpiry$default(WidgetPremiumAccess widgetPremiumAccess, Context context, String str, long j, int i, Object obj) {
        if ((i & 4) != 0) {
            j = System.currentTimeMillis();
        }
        return widgetPremiumAccess.loadMembershipExpiry(context, str, j);
    }

    /**
     * Bit 4 clears babyId and bit 8 substitutes the current time before delegating to canAccess.
     */
    public static boolean canAccess$default(WidgetPremiumAccess widgetPremiumAccess, Context context, PremiumFeature premiumFeature, String str, long j, int i, Object obj) {
        if ((i & 4) != 0) {
            str = null;
        }
        if ((i & 8) != 0) {
            j = System.currentTimeMillis();
        }
        return widgetPremiumAccess.canAccess(context, premiumFeature, str, j);
    }

    /**
     * Bit 4 refers to the time argument and substitutes the current clock, as in
     * loadMembershipExpiry$default.
     */
    public static boolean isBabyUnlocked$default(WidgetPremiumAccess widgetPremiumAccess, Context context, String str, long j, int i, Object obj) {
        if ((i & 4) != 0) {
            j = System.currentTimeMillis();
        }
        return widgetPremiumAccess.isBabyUnlocked(context, str, j);
    }

    /**
     * A non-blank explicit id wins after trimming, so "  b1 " yields "b1"; a null or blank id
     * falls back to the widget provider's active baby, and null is returned only when both are
     * blank.
     */
    public final String resolveBabyId(Context context, String babyId) {
        String requestedBabyId = babyId != null ? StringsKt.trim((CharSequence) babyId).toString() : null;
        if (requestedBabyId == null) {
            requestedBabyId = "";
        }
        if (requestedBabyId.length() > 0) {
            return requestedBabyId;
        }
        String selectedBabyId = FeedingRecordWidgetProvider.companion.getActiveBabyId(context);
        String trimmed = selectedBabyId != null ? StringsKt.trim((CharSequence) selectedBabyId).toString() : null;
        if (trimmed == null) {
            trimmed = "";
        }
        if (trimmed.length() > 0) {
            return trimmed;
        }
        return null;
    }

    /**
     * Checks both premium paths first so an already unlocked baby is logged with reason
     * already_unlocked and never consumes its trial; any state other than TrialAvailable,
     * including Locked, also returns false.
     */
    public final boolean startTrialIfNeeded(Context context, PremiumFeature feature, String babyId, long now) {
        if (isOwnerPremium(context, babyId, now) || hasSharedBabyPremium(context, babyId, now)) {
            AppLogger.INSTANCE.log("WidgetPremiumAccess", "[startTrialIfNeeded] skip feature=" + feature.getKey() + " babyId=" + (babyId == null ? "null" : babyId) + " reason=already_unlocked");
            return false;
        }
        PremiumAccessState state = resolveAccessState(context, feature, babyId, now);
        if (!(state instanceof PremiumAccessState.TrialAvailable)) {
            AppLogger.INSTANCE.log("WidgetPremiumAccess", "[startTrialIfNeeded] skip feature=" + feature.getKey() + " babyId=" + (babyId == null ? "null" : babyId) + " reason=state_" + describeState(state));
            return false;
        }
        // apply() updates the in-memory preferences at once and persists asynchronously, so a
        // resolveAccessState call right after this already sees TrialActive with expiry now +
        // TRIAL_DURATION_MS.
        context.getSharedPreferences(PREFS_NAME, 0).edit().putLong(trialStartKey(feature), now).apply();
        AppLogger.INSTANCE.log("WidgetPremiumAccess", "[startTrialIfNeeded] started feature=" + feature.getKey() + " babyId=" + (babyId == null ? "null" : babyId) + " start=" + now);
        return true;
    }

    public final String trialStartKey(PremiumFeature feature) {
        return KEY_TRIAL_START_PREFIX + feature.getKey();
    }

    /**
     * Locked is returned before any premium or trial check, so an existing trial never unlocks a
     * baby that hasBabyAccess rejects.
     */
    public final PremiumAccessState resolveAccessState(Context context, PremiumFeature feature, String babyId, long now) {
        if (!hasBabyAccess(context, babyId)) {
            return PremiumAccessState.Locked.INSTANCE;
        }
        boolean isOwnerPremium = isOwnerPremium(context, babyId, now);
        // The shared check runs only when the owner check fails, which skips a second database
        // lookup and leaves hasSharedAccess false in the log for owners.
        boolean hasSharedBabyPremium = !isOwnerPremium && hasSharedBabyPremium(context, babyId, now);
        Long trialStart = getTrialStart(context, feature);
        // The trial start is read even when premium applies, only so it appears in the log line
        // below.
        PremiumAccessState state = deriveAccessState(isOwnerPremium, hasSharedBabyPremium, trialStart, now);
        AppLogger appLogger = AppLogger.INSTANCE;
        String key = feature.getKey();
        // babyId is overwritten only for logging; the state has already been derived from the
        // original value.
        if (babyId == null) {
            babyId = "null";
        }
        appLogger.log("WidgetPremiumAccess", "[accessState] feature=" + key + " babyId=" + babyId + " isPremium=" + isOwnerPremium + " hasSharedAccess=" + hasSharedBabyPremium + " trialStart=" + trialStart + " now=" + now + " state=" + describeState(state));
        return state;
    }

    /**
     * Unlike resolveAccessState this does not consult hasBabyAccess or any trial; access comes
     * only from owner premium or member shared premium.
     */
    public final WidgetBabyFeatureAccessSnapshot loadMembershipExpiry(Context context, String babyId, long now) {
        String resolvedBabyId = resolveBabyId(context, babyId);
        if (resolvedBabyId == null) {
            // A missing baby id, a missing database row or a role without a matching premium
            // source all yield the same false snapshot.
            return new WidgetBabyFeatureAccessSnapshot(false, null, 2, null);
        }
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        db.initDatabase();
        Map<String, Object> baby = db.getBabyById(resolvedBabyId);
        if (baby == null) {
            return new WidgetBabyFeatureAccessSnapshot(false, null, 2, null);
        }
        BabyRole role = resolveRole(context, baby, getAccountId(context));
        // Owner premium here uses the account-level isPremiumUser directly because the role is
        // already known, avoiding the second lookup isOwnerPremium would do.
        boolean isOwnerPremium = role == BabyRole.OWNER && isPremiumUser(context, now);
        boolean isMember = role == BabyRole.MEMBER && hasSharedBabyPremium(context, resolvedBabyId, now);
        if (!roleGrantsAccess(role, isOwnerPremium, isMember)) {
            return new WidgetBabyFeatureAccessSnapshot(false, null, 2, null);
        }
        ArrayList<Long> expiries = new ArrayList<>();
        if (isOwnerPremium) {
            // Missing user_data becomes an empty string, which JSONObject rejects; the catch turns
            // that into a null user and therefore a null expiry entry.
            String optString = context.getSharedPreferences(FLUTTER_PREFS_NAME, 0).getString(KEY_USER_DATA, null);
            JSONObject user;
            try {
                user = new JSONObject(optString == null ? "" : optString);
            } catch (Throwable t) {
                user = null;
            }
            // Uses the account's own expiry fields with the same camelCase/snake_case fallbacks as
            // isPremiumUser.
            expiries.add(user != null ? INSTANCE.calculateExpiresAt(INSTANCE.optFirstString(user, "premiumExpiredAt", "premium_expired_at"), INSTANCE.optFirstString(user, "membershipServerTime", "membership_server_time"), INSTANCE.optFirstString(user, "membershipLocalCapturedAt", "membership_local_captured_at"), now) : null);
        }
        // Members take their expiry from the baby row, since the entitlement is shared per baby
        // rather than per account.
        if (isMember) {
            Object obj = baby.get("baby_membership_expires_at");
            String expiresAt = obj instanceof String ? (String) obj : null;
            Object obj2 = baby.get("baby_membership_server_time");
            String serverTime = obj2 instanceof String ? (String) obj2 : null;
            Object obj3 = baby.get("baby_membership_local_captured_at");
            expiries.add(calculateExpiresAt(expiresAt, serverTime, obj3 instanceof String ? (String) obj3 : null, now));
        }
        // An unknown expiry from any granting source leaves the overall expiry unknown.
        Long expiresAt;
        // Because a role is either OWNER or MEMBER and roleGrantsAccess passed, exactly one entry
        // was added, so the result is that entry; the empty branch cannot be reached from above.
        if (!expiries.isEmpty()) {
            Iterator<Long> iterator = expiries.iterator();
            while (true) {
                if (iterator.hasNext()) {
                    Long expiry = iterator.next();
                    if (expiry == null) {
                        expiresAt = null;
                        break;
                    }
                } else {
                    expiresAt = (Long) CollectionsKt.firstOrNull(CollectionsKt.filterNotNull(expiries));
                    break;
                }
            }
        } else {
            expiresAt = null;
        }
        // A null expiresAt with true access means no expiry could be computed, such as a lifetime
        // membership or an unparseable timestamp.
        return new WidgetBabyFeatureAccessSnapshot(true, expiresAt);
    }

    // Translates the server-side expiry onto the local clock using the captured server time.
    public final Long calculateExpiresAt(String premiumExpiredAt, String serverTime, String capturedAt, long now) {
        // An expiry that is missing or fails to parse returns null rather than treating the
        // membership as expired.
        Long expiresAtMs = parseInstantMillis(premiumExpiredAt);
        if (expiresAtMs == null) {
            return null;
        }
        long expiresAt = expiresAtMs.longValue();
        Long capturedAtMillis = parseInstantMillis(capturedAt);
        // Without a capture time the current clock stands in, which makes the elapsed-time
        // correction zero.
        long capturedAtLocal = capturedAtMillis != null ? capturedAtMillis.longValue() : now;
        Long serverTimeMillis = parseInstantMillis(serverTime);
        // Without a server time the capture time stands in, so the offset term cancels and the raw
        // expiry is returned unchanged.
        long serverTimeSource = serverTimeMillis != null ? serverTimeMillis.longValue() : capturedAtLocal;
        // For now at or after capture the now terms cancel: expires 1,000,000, server 400,000,
        // captured 500,000, now 600,000 gives 1,200,000 − 100,000 = 1,100,000, the expiry shifted
        // by the capture-time clock offset.
        long premiumAtServerTime = expiresAt + (now - serverTimeSource);
        // The clamp handles a local clock set back before the capture; then the result is
        // expiresAt + now − serverTime.
        return Long.valueOf(premiumAtServerTime - RangesKt.coerceAtLeast(now - capturedAtLocal, 0L));
    }

    /**
     * Delegates the decision to resolveAccessState and reports isUnlocked from the resulting
     * state, logging both for diagnosis.
     */
    public final boolean canAccess(Context context, PremiumFeature feature, String babyId, long now) {
        PremiumAccessState state = resolveAccessState(context, feature, babyId, now);
        AppLogger.INSTANCE.log("WidgetPremiumAccess", "[canAccess] feature=" + feature.getKey() + " babyId=" + (babyId == null ? "null" : babyId) + " state=" + describeState(state) + " unlocked=" + state.isUnlocked());
        return state.isUnlocked();
    }

    /**
     * Premium wins over any trial; a trial start of 0 or less counts as no trial and yields
     * TrialAvailable.
     */
    public final PremiumAccessState deriveAccessState(boolean isPremium, boolean hasSharedAccess, Long trialStart, long now) {
        if (isPremium || hasSharedAccess) {
            return PremiumAccessState.Premium.INSTANCE;
        }
        if (trialStart != null && trialStart.longValue() > 0) {
            long expiresAt = trialStart.longValue() + TRIAL_DURATION_MS;
            // The comparison is strict, so with start 1,000 the state is TrialActive up to now =
            // 1,000 + TRIAL_DURATION_MS − 1 and TrialExpired from exactly 1,000 +
            // TRIAL_DURATION_MS.
            return now < expiresAt ? new PremiumAccessState.TrialActive(expiresAt) : PremiumAccessState.TrialExpired.INSTANCE;
        }
        return PremiumAccessState.TrialAvailable.INSTANCE;
    }

    /**
     * Two paths depend on the auth token: signed-in users are judged by claims and role,
     * signed-out users by the local snapshot and finally the baby row's member markers.
     */
    public final boolean hasBabyAccess(Context context, String babyId) {
        String safeBabyId = resolveBabyId(context, babyId);
        boolean hasAccess = false;
        if (safeBabyId == null) {
            return false;
        }
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        db.initDatabase();
        Map<String, Object> baby = db.getBabyById(safeBabyId);
        if (baby == null) {
            return false;
        }
        SharedPreferences widgetAccessSp = context.getSharedPreferences(FLUTTER_PREFS_NAME, 0);
        JSONObject localSnapshot;
        try {
            // A missing key defaults to "{}", so only malformed JSON makes the snapshot null and
            // skips every snapshot check below.
            String accessSnapshot = widgetAccessSp.getString(KEY_BABY_ACCESS, "{}");
            localSnapshot = new JSONObject(accessSnapshot != null ? accessSnapshot : "");
        } catch (Throwable t) {
            localSnapshot = null;
        }
        String authToken = widgetAccessSp.getString(KEY_AUTH_TOKEN, null);
        if (!(authToken == null || StringsKt.isBlank(authToken))) {
            String babyAccountId = getAccountId(context);
            if (!(babyAccountId == null || StringsKt.isBlank(babyAccountId))) {
                String claimedAccountId = null;
                if (localSnapshot != null) {
                    JSONObject claims = localSnapshot.optJSONObject("claims");
                    if (claims != null) {
                        // org.json optString returns "" for a missing key, and that can never
                        // equal the non-blank account id checked above.
                        claimedAccountId = claims.optString(safeBabyId);
                    }
                }
                if (babyAccountId.equals(claimedAccountId)) {
                    return true;
                }
                if (resolveRole(context, baby, babyAccountId) != BabyRole.UNKNOWN) {
                    hasAccess = true;
                }
                return hasAccess;
            }
            // This branch is reached only with a null or blank account id, and resolveRole returns
            // UNKNOWN for those, so signed-in users without an account id are denied.
            if (resolveRole(context, baby, babyAccountId) != BabyRole.UNKNOWN) {
                hasAccess = true;
            }
            return hasAccess;
        }
        if (localSnapshot != null) {
            JSONObject jSONObject = localSnapshot.optJSONObject("claims");
            // Signed out, any claim entry for the baby grants access regardless of which account
            // claimed it.
            if (jSONObject != null && jSONObject.has(safeBabyId)) {
                return true;
            }
        }
        if (localSnapshot != null) {
            JSONArray optJSONArray = localSnapshot.optJSONArray("local_babies");
            if (optJSONArray != null) {
                // Linear scan of the local_babies array comparing each entry's string form with
                // the baby id.
                Iterable indices = RangesKt.until(0, optJSONArray.length());
                if (!(indices instanceof Collection) || !((Collection) indices).isEmpty()) {
                    Iterator iterator = indices.iterator();
                    while (iterator.hasNext()) {
                        int index = ((IntIterator) iterator).nextInt();
                        if (Intrinsics.areEqual(optJSONArray.optString(index), safeBabyId)) {
                            hasAccess = true;
                            break;
                        }
                    }
                }
            }
            if (hasAccess) {
                return true;
            }
        }
        if (localSnapshot != null) {
            // A baby listed among server owners but neither claimed nor local is treated as
            // belonging to another signed-in account and denied while signed out.
            JSONObject serverOwners = localSnapshot.optJSONObject("server_owners");
            if (serverOwners != null && serverOwners.has(safeBabyId)) {
                return false;
            }
        }
        Object rawRole = baby.get("baby_role");
        String role = rawRole instanceof String ? ((String) rawRole).toUpperCase(Locale.ROOT) : null;
        // Any non-null baby_feature_active value, even false, marks the row as shared, so only
        // rows that look like locally created babies are allowed.
        boolean isMember = isTruthy(baby.get("is_join")) || Intrinsics.areEqual(role, "MEMBER") || baby.get("baby_feature_active") != null;
        return !isMember;
    }

    public final boolean isBabyUnlocked(Context context, String babyId, long now) {
        return loadMembershipExpiry(context, babyId, now).getAllowed();
    }

    /**
     * Returns the trimmed account_id only while the auth token is non-blank and auth_session_id is
     * not "transition"; every other case, including a blank id, returns null.
     */
    public final String getAccountId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FLUTTER_PREFS_NAME, 0);
        String authToken = sharedPreferences.getString(KEY_AUTH_TOKEN, null);
        if (authToken != null && !StringsKt.isBlank(authToken)) {
            String authSessionId = sharedPreferences.getString("auth_session_id", null);
            if (!Intrinsics.areEqual(authSessionId, "transition")) {
                String accountId = sharedPreferences.getString(KEY_ACCOUNT_ID, null);
                if (accountId != null) {
                    String trimmed = StringsKt.trim((CharSequence) accountId).toString();
                    if (trimmed != null && trimmed.length() > 0) {
                        return trimmed;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Produces the labels used in log lines; an unexpected PremiumAccessState subtype throws
     * rather than logging a wrong label.
     */
    public final String describeState(PremiumAccessState state) {
        if (Intrinsics.areEqual(state, PremiumAccessState.Premium.INSTANCE)) {
            return "premium";
        }
        if (Intrinsics.areEqual(state, PremiumAccessState.TrialAvailable.INSTANCE)) {
            return "trialAvailable";
        }
        if (Intrinsics.areEqual(state, PremiumAccessState.Locked.INSTANCE)) {
            return "locked";
        }
        if (Intrinsics.areEqual(state, PremiumAccessState.TrialExpired.INSTANCE)) {
            return "trialExpired";
        }
        if (state instanceof PremiumAccessState.TrialActive) {
            return "trialActive(expiresAt=" + ((PremiumAccessState.TrialActive) state).getExpiresAt() + ")";
        }
        throw new NoWhenBranchMatchedException();
    }

    /**
     * OWNER passes only with owner premium, MEMBER only with shared premium, and UNKNOWN or any
     * other role never passes.
     */
    public final boolean roleGrantsAccess(BabyRole role, boolean isOwner, boolean isMember) {
        if (role == BabyRole.UNKNOWN) {
            return false;
        }
        if (role == BabyRole.OWNER) {
            return isOwner;
        }
        return role == BabyRole.MEMBER && isMember;
    }

    /**
     * The account-level premium check reads only preferences, so it runs before the database
     * lookup and short-circuits for non-premium users.
     */
    public final boolean isOwnerPremium(Context context, String babyId, long now) {
        boolean isPremiumUser = isPremiumUser(context, now);
        boolean isOwner = false;
        if (!isPremiumUser) {
            return false;
        }
        String safeBabyId = resolveBabyId(context, babyId);
        if (safeBabyId == null) {
            return false;
        }
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        db.initDatabase();
        Map<String, Object> baby = db.getBabyById(safeBabyId);
        if (baby == null) {
            return false;
        }
        BabyRole role = resolveRole(context, baby, getAccountId(context));
        if (role == BabyRole.OWNER) {
            isOwner = true;
        }
        return isOwner;
    }

    /**
     * Shared premium requires the current account to be a MEMBER and to match the row's granted
     * account before any entitlement field is examined.
     */
    public final boolean hasSharedBabyPremium(Context context, String babyId, long now) {
        String safeBabyId = resolveBabyId(context, babyId);
        if (safeBabyId == null) {
            return false;
        }
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        db.initDatabase();
        Map<String, Object> baby = db.getBabyById(safeBabyId);
        if (baby == null) {
            return false;
        }
        String babyAccountId = getAccountId(context);
        BabyRole role = resolveRole(context, baby, babyAccountId);
        Object obj = baby.get("baby_feature_granted_to_account_id");
        String grantedToAccountId = obj instanceof String ? (String) obj : null;
        if (!isGrantedToAccount(role, babyAccountId, grantedToAccountId)) {
            AppLogger.INSTANCE.log("WidgetPremiumAccess", "[hasSharedBabyPremiumAccess] babyId=" + safeBabyId + " denied accountSnapshotMismatch");
            return false;
        }
        Object obj2 = baby.get("baby_feature_active");
        boolean rawFeatureActive = isTruthy(obj2);
        // A missing or invalid schema version becomes 1, which enables the legacy no-expiry rule
        // in isMembershipActive.
        int schemaVersion = isParseSchemaVersion(baby.get("baby_entitlement_schema_version"));
        Object obj3 = baby.get("baby_membership_type");
        String rawMembershipType = obj3 instanceof String ? (String) obj3 : null;
        Object obj4 = baby.get("baby_membership_expires_at");
        String rawMembershipExpiresAt = obj4 instanceof String ? (String) obj4 : null;
        Object obj5 = baby.get("baby_membership_server_time");
        String rawMembershipServerTime = obj5 instanceof String ? (String) obj5 : null;
        Object obj6 = baby.get("baby_membership_local_captured_at");
        String rawMembershipLocalCapturedAt = obj6 instanceof String ? (String) obj6 : null;
        boolean active = isMembershipActive(rawFeatureActive, schemaVersion, rawMembershipType, rawMembershipExpiresAt, rawMembershipServerTime, rawMembershipLocalCapturedAt, now);
        // Logs the raw flag object rather than its parsed form so a string "1" and a boolean true
        // can be told apart.
        AppLogger.INSTANCE.log("WidgetPremiumAccess", "[hasSharedBabyPremiumAccess] babyId=" + safeBabyId + " rawFeatureActive=" + obj2 + " parsed=" + active);
        return active;
    }

    /**
     * Both ids are trimmed before comparison, so "  a1 " matches "a1"; an empty account id never
     * matches, even against an empty grant.
     */
    public final boolean isGrantedToAccount(BabyRole role, String babyAccountId, String grantedAccountId) {
        String babyAccountId2 = babyAccountId != null ? StringsKt.trim((CharSequence) babyAccountId).toString() : null;
        if (babyAccountId2 == null) {
            babyAccountId2 = "";
        }
        String grantedAccountId2 = grantedAccountId != null ? StringsKt.trim((CharSequence) grantedAccountId).toString() : null;
        String granted = grantedAccountId2 != null ? grantedAccountId2 : "";
        return role == BabyRole.MEMBER && babyAccountId2.length() > 0 && Intrinsics.areEqual(babyAccountId2, granted);
    }

    /**
     * Premium needs, in order, non-blank user_data, a non-blank cached account_id, a non-blank
     * auth token and a user JSON whose accountId equals that cached id; any failing step or a
     * parse exception returns false.
     */
    public final boolean isPremiumUser(Context context, long now) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FLUTTER_PREFS_NAME, 0);
        String userData = sharedPreferences.getString(KEY_USER_DATA, null);
        if (userData == null || StringsKt.isBlank(userData)) {
            AppLogger.INSTANCE.log("WidgetPremiumAccess", "[isPremiumUser] user_data empty -> false");
            return false;
        }
        boolean parsed = false;
        try {
            JSONObject user = new JSONObject(userData);
            String cachedAccountId = sharedPreferences.getString(KEY_ACCOUNT_ID, null);
            String cachedAccountId2 = cachedAccountId != null ? StringsKt.trim((CharSequence) cachedAccountId).toString() : null;
            if (cachedAccountId2 == null) {
                cachedAccountId2 = "";
            }
            if (cachedAccountId2.length() == 0) {
                return false;
            }
            String authToken = sharedPreferences.getString(KEY_AUTH_TOKEN, null);
            if (!(authToken == null || StringsKt.isBlank(authToken)) && Intrinsics.areEqual(optFirstString(user, "accountId", "account_id"), cachedAccountId2)) {
                // The camelCase flag takes precedence; is_premium is read only when isPremium is
                // absent, and a missing flag leaves parsed false.
                if (user.has("isPremium")) {
                    Object raw = user.opt("isPremium");
                    parsed = isTruthy(raw);
                    AppLogger.INSTANCE.log("WidgetPremiumAccess", "[isPremiumUser] source=isPremium raw=" + raw + " parsed=" + parsed);
                } else if (user.has("is_premium")) {
                    Object raw2 = user.opt("is_premium");
                    parsed = isTruthy(raw2);
                    AppLogger.INSTANCE.log("WidgetPremiumAccess", "[isPremiumUser] source=is_premium raw=" + raw2 + " parsed=" + parsed);
                } else {
                    AppLogger.INSTANCE.log("WidgetPremiumAccess", "[isPremiumUser] missing isPremium/is_premium -> false");
                }
                // Takes the first of six schema-version keys whose value is present and not JSON
                // null, trying camelCase before snake_case at each level.
                Object schemaRaw = user.opt("entitlementSchemaVersion");
                if (Intrinsics.areEqual(schemaRaw, JSONObject.NULL)) {
                    schemaRaw = null;
                }
                if (schemaRaw == null) {
                    schemaRaw = user.opt("entitlement_schema_version");
                    if (Intrinsics.areEqual(schemaRaw, JSONObject.NULL)) {
                        schemaRaw = null;
                    }
                    if (schemaRaw == null) {
                        schemaRaw = user.opt("membershipSchemaVersion");
                        if (Intrinsics.areEqual(schemaRaw, JSONObject.NULL)) {
                            schemaRaw = null;
                        }
                        if (schemaRaw == null) {
                            schemaRaw = user.opt("membership_schema_version");
                            if (Intrinsics.areEqual(schemaRaw, JSONObject.NULL)) {
                                schemaRaw = null;
                            }
                            if (schemaRaw == null) {
                                schemaRaw = user.opt("schemaVersion");
                                if (Intrinsics.areEqual(schemaRaw, JSONObject.NULL)) {
                                    schemaRaw = null;
                                }
                                if (schemaRaw == null) {
                                    schemaRaw = user.opt("schema_version");
                                    if (Intrinsics.areEqual(schemaRaw, JSONObject.NULL)) {
                                        schemaRaw = null;
                                    }
                                }
                            }
                        }
                    }
                }
                int schemaVersion = isParseSchemaVersion(schemaRaw);
                String premiumType = optFirstString(user, "premiumType", "premium_type");
                String premiumExpiresAt = optFirstString(user, "premiumExpiredAt", "premium_expired_at");
                String serverTime = optFirstString(user, "membershipServerTime", "membership_server_time");
                String capturedAt = optFirstString(user, "membershipLocalCapturedAt", "membership_local_captured_at");
                // When parsed is false isMembershipActive returns false immediately, so the
                // remaining fields matter only for premium users.
                return isMembershipActive(parsed, schemaVersion, premiumType, premiumExpiresAt, serverTime, capturedAt, now);
            }
            return false;
        } catch (Exception e) {
            AppLogger.INSTANCE.log("WidgetPremiumAccess", "parse user_data failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * An inactive flag always fails; with an expiry the membership is active while the expiry lies
     * after the estimated server time, and without one only the lifetime and legacy rules can
     * pass.
     */
    public final boolean isMembershipActive(boolean rawFeatureActive, int entitlementSchemaVersion, String rawMembershipType, String rawMembershipExpiresAt, String rawMembershipServerTime, String rawMembershipLocalCapturedAt, long now) {
        if (!rawFeatureActive) {
            return false;
        }
        Long premiumExpiresAt = parseInstantMillis(rawMembershipExpiresAt);
        String type = rawMembershipType != null ? StringsKt.trim((CharSequence) rawMembershipType).toString() : null;
        // A LIFETIME type (case-insensitive, trimmed) passes only when no expiry parses; with an
        // expiry it is still checked against time below.
        if (StringsKt.equals(type, "LIFETIME", true) && premiumExpiresAt == null) {
            return true;
        }
        if (premiumExpiresAt == null) {
            // Older entitlement schemas without a membership type carry no expiry.
            return entitlementSchemaVersion < 2 && (rawMembershipType == null || StringsKt.isBlank(rawMembershipType));
        }
        Long capturedAtMillis = parseInstantMillis(rawMembershipLocalCapturedAt);
        long capturedAt = capturedAtMillis != null ? capturedAtMillis.longValue() : now;
        Long serverTimeMillis = parseInstantMillis(rawMembershipServerTime);
        long serverMillis = serverTimeMillis != null ? serverTimeMillis.longValue() : capturedAt;
        // Elapsed time since capture is clamped at zero so a clock set backwards cannot move the
        // server estimate earlier.
        long elapsedMs = RangesKt.coerceAtLeast(now - capturedAt, 0L);
        long effectiveNowMs = serverMillis + elapsedMs;
        // Example: server time 1,000, captured locally at 5,000, now 8,000 gives elapsed 3,000 and
        // effective 4,000; an expiry of 4,001 is active, 4,000 is not.
        return premiumExpiresAt.longValue() > effectiveNowMs;
    }

    /**
     * contains() separates a never-started trial (null) from a stored value; a stored 0 is
     * returned as 0 and deriveAccessState treats it as no trial.
     */
    public final Long getTrialStart(Context context, PremiumFeature feature) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
        if (sharedPreferences.contains(trialStartKey(feature))) {
            return Long.valueOf(sharedPreferences.getLong(trialStartKey(feature), 0L));
        }
        return null;
    }

    /**
     * Returns the first key whose value is present, not JSON null and non-blank after trimming, so
     * {"accountId":" ","account_id":"a1"} yields "a1"; null when none qualifies.
     */
    public final String optFirstString(JSONObject json, String... keys) {
        for (String key : keys) {
            if (json.has(key) && !json.isNull(key)) {
                String value = json.optString(key);
                String trimmed = StringsKt.trim((CharSequence) value).toString();
                if (trimmed.length() > 0) {
                    return trimmed;
                }
            }
        }
        return null;
    }

    /**
     * Numbers pass only when intValue is 1, so 2 is false and 1.9 truncates to 1 and is true;
     * strings pass as "1" or any casing of "true"; null and other types are false.
     */
    public final boolean isTruthy(Object rawValue) {
        if (rawValue instanceof Boolean) {
            return ((Boolean) rawValue).booleanValue();
        }
        if (rawValue instanceof Number) {
            return ((Number) rawValue).intValue() == 1;
        }
        if (rawValue instanceof String) {
            String trimmed = StringsKt.trim((CharSequence) ((String) rawValue)).toString();
            return Intrinsics.areEqual(trimmed, "1") || StringsKt.equals(trimmed, "true", true);
        }
        return false;
    }

    /**
     * Blank input and any string Instant.parse rejects both yield null, so callers cannot tell a
     * missing timestamp from a malformed one.
     */
    public final Long parseInstantMillis(String raw) {
        String rawValue;
        if (raw != null) {
            rawValue = StringsKt.trim((CharSequence) raw).toString();
        } else {
            rawValue = null;
        }
        String trimmed = rawValue;
        if (trimmed == null) {
            trimmed = "";
        }
        if (trimmed.length() == 0) {
            return null;
        }
        try {
            return Long.valueOf(Instant.parse(trimmed).toEpochMilli());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Numbers truncate through intValue and strings are trimmed then parsed; anything not a
     * positive integer yields 1, so "3" gives 3, 2.7 gives 2, and "0" or "abc" give 1.
     */
    public final int isParseSchemaVersion(Object rawValue) {
        Integer intOrNull;
        Integer parsed = null;
        if (rawValue instanceof Number) {
            intOrNull = Integer.valueOf(((Number) rawValue).intValue());
        } else {
            intOrNull = rawValue instanceof String ? StringsKt.toIntOrNull(StringsKt.trim((CharSequence) ((String) rawValue)).toString()) : null;
        }
        Integer parsedValue = intOrNull;
        if (parsedValue != null && parsedValue.intValue() > 0) {
            parsed = parsedValue;
        }
        return parsed != null ? parsed.intValue() : 1;
    }

    // Fallback when no local access snapshot is cached: decide from the baby record alone.
    public final BabyRole resolveBabyRole(Map<String, ? extends Object> baby, String guardianAccountId) {
        String accountId = guardianAccountId != null ? StringsKt.trim((CharSequence) guardianAccountId).toString() : null;
        if (accountId == null) {
            accountId = "";
        }
        Object obj = baby.get("owner_id");
        String ownerAccountId = obj instanceof String ? (String) obj : null;
        String trimmed = ownerAccountId != null ? StringsKt.trim((CharSequence) ownerAccountId).toString() : null;
        if (trimmed == null) {
            trimmed = "";
        }
        if (accountId.length() == 0 || trimmed.length() == 0) {
            return BabyRole.UNKNOWN;
        }
        if (Intrinsics.areEqual(trimmed, accountId)) {
            return BabyRole.OWNER;
        }
        Object obj2 = baby.get("baby_role");
        String role = obj2 instanceof String ? ((String) obj2).toUpperCase(Locale.ROOT) : null;
        if (Intrinsics.areEqual(role, "MEMBER")) {
            Object obj3 = baby.get("baby_feature_granted_to_account_id");
            String grantedId = obj3 instanceof String ? (String) obj3 : null;
            if (Intrinsics.areEqual(grantedId != null ? StringsKt.trim((CharSequence) grantedId).toString() : null, accountId)) {
                return BabyRole.MEMBER;
            }
        }
        return BabyRole.UNKNOWN;
    }

    /**
     * With a parseable snapshot, owners are confirmed by claims or the owners list and members by
     * the members list; without a snapshot, or when the snapshot has no members entry for the
     * account, the decision falls to resolveBabyRole.
     */
    public final BabyRole resolveRole(Context context, Map<String, ? extends Object> baby, String guardianAccountId) {
        if (guardianAccountId == null || StringsKt.isBlank(guardianAccountId)) {
            return BabyRole.UNKNOWN;
        }
        Object obj = baby.get("owner_id");
        String ownerId = obj instanceof String ? (String) obj : null;
        if (ownerId == null || StringsKt.isBlank(ownerId)) {
            return BabyRole.UNKNOWN;
        }
        SharedPreferences prefs = context.getSharedPreferences(FLUTTER_PREFS_NAME, 0);
        String rawLocal = prefs.getString(KEY_BABY_ACCESS, null);
        if (rawLocal != null) {
            try {
                JSONObject json = new JSONObject(rawLocal);
                Object obj2 = baby.get("id");
                String candidateBabyId = obj2 instanceof String ? (String) obj2 : null;
                if (candidateBabyId == null) {
                    // A row without a string id cannot be looked up in the snapshot lists, so it
                    // is treated as unknown.
                    return BabyRole.UNKNOWN;
                }
                Object obj3 = baby.get("owner_id");
                String ownerAccountId = obj3 instanceof String ? (String) obj3 : null;
                String trimmed = ownerAccountId != null ? StringsKt.trim((CharSequence) ownerAccountId).toString() : null;
                // The trimmed owner_id is compared with the untrimmed account id, unlike
                // resolveBabyRole which trims both.
                if (Intrinsics.areEqual(trimmed, guardianAccountId)) {
                    JSONObject ownersMap = json.optJSONObject("owners");
                    JSONArray ownerArr = ownersMap != null ? ownersMap.optJSONArray(guardianAccountId) : null;
                    // null when the snapshot has no owner list for this account
                    Boolean listedAsOwner;
                    if (ownerArr != null) {
                        boolean found = false;
                        Iterable indices = RangesKt.until(0, ownerArr.length());
                        if (!(indices instanceof Collection) || !((Collection) indices).isEmpty()) {
                            Iterator iterator = indices.iterator();
                            while (iterator.hasNext()) {
                                int index = ((IntIterator) iterator).nextInt();
                                if (Intrinsics.areEqual(ownerArr.optString(index), candidateBabyId)) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        listedAsOwner = found;
                    } else {
                        listedAsOwner = null;
                    }
                    JSONObject claims = json.optJSONObject("claims");
                    String claimedAccountId = claims != null ? claims.optString(candidateBabyId) : null;
                    // A claim by this account confirms ownership even when the owners list omits
                    // the baby.
                    if (Intrinsics.areEqual(claimedAccountId, guardianAccountId)) {
                        return BabyRole.OWNER;
                    }
                    // Only an owners list that exists and lacks the baby revokes ownership; a
                    // missing list keeps the OWNER role from owner_id.
                    if (Intrinsics.areEqual(listedAsOwner, Boolean.FALSE)) {
                        return BabyRole.UNKNOWN;
                    }
                    return BabyRole.OWNER;
                }
                JSONObject membersObj = json.optJSONObject("members");
                if (membersObj != null && membersObj.has(guardianAccountId)) {
                    // getJSONArray throws when the value is not an array, and the catch below
                    // turns that into UNKNOWN.
                    JSONArray memberIds = membersObj.getJSONArray(guardianAccountId);
                    Object obj4 = baby.get("id");
                    String babyId = obj4 instanceof String ? (String) obj4 : null;
                    if (babyId == null) {
                        return BabyRole.UNKNOWN;
                    }
                    Iterable memberIndices = RangesKt.until(0, memberIds.length());
                    if (!(memberIndices instanceof Collection) || !((Collection) memberIndices).isEmpty()) {
                        Iterator iterator = memberIndices.iterator();
                        while (iterator.hasNext()) {
                            int index = ((IntIterator) iterator).nextInt();
                            if (Intrinsics.areEqual(memberIds.optString(index), babyId)) {
                                return BabyRole.MEMBER;
                            }
                        }
                    }
                    // The account has a members list but this baby is not in it, so no fallback to
                    // the baby row is tried.
                    return BabyRole.UNKNOWN;
                }
            } catch (Exception e) {
                // Malformed snapshot JSON yields UNKNOWN rather than falling back to the row-based
                // rules.
                return BabyRole.UNKNOWN;
            }
        }
        // Reached when no snapshot is stored or when a non-owner account has no members entry in
        // it.
        return resolveBabyRole(baby, guardianAccountId);
    }
}

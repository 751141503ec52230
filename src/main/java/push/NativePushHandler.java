/*
 * Applies a family-share push that carries one baby record to the local database, then keeps
 * per-baby sync bookkeeping in the Flutter shared-preferences file. applyNativePush takes a shared
 * lock and hands the payload to applyNativePushLocked. That method parses it with
 * PushPayloadParser, checks for a stored auth token and baby access, writes the record, refreshes
 * the widget when something was applied, and logs a one-line summary. resolveCursor compares the
 * incoming server timestamp with the stored download cursor. recordGap marks a baby as needing a
 * sync by widening a stored gap range and bumping its generation counter.
 */
package push;

import kotlin.Pair;
import kotlin.TuplesKt;

import app.database.DatabaseHandler;
import app.database.NativePushApplyResult;
import app.database.NativePushTraceRecord;
import app.database.SyncStatus;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import logging.AppLogger;

import flutter.sharedprefs.LockHolder;

import kotlin.text.StringsKt;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import top.ralriria.apk.widget.FeedingRecordWidgetProvider;
import top.ralriria.apk.widget.WidgetPremiumAccess;

public final class NativePushHandler {
    public static final Companion Companion = new Companion(null);
    /**
     * Guards only the read-modify-write of the gap keys in recordGap. It is a different lock from
     * the one applyNativePush takes, so calls through recordGapForBaby are serialized with push
     * handling too.
     */
    public static final Object LOCK = new Object();

    public final Context context;

    public NativePushHandler(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Keeps the application context, so the handler does not hold on to the component that
        // created it.
        this.context = context.getApplicationContext();
    }

    public final NativePushApplyResult applyNativePush(String payloadJson, String jpushMessageId, String source) {
        Intrinsics.checkNotNullParameter(source, "source");
        // The whole parse, apply and refresh sequence runs under the lock from LockHolder. Two
        // pushes, or a push and any other code taking the same lock, cannot interleave their
        // database and preference work.
        synchronized (LockHolder.instance.getLock()) {
            return applyNativePushLocked(payloadJson, jpushMessageId, source);
        }
    }

    /**
     * Takes no lock of its own; applyNativePush is the wrapper that holds the shared lock around
     * it. Returns null, without logging, when the payload is not a usable baby-record sync, when
     * no non-blank auth_token is stored, or when the baby is not accessible. Otherwise an
     * exception while applying becomes a FAILED result rather than escaping.
     */
    public final NativePushApplyResult applyNativePushLocked(String payloadJson, String jpushMessageId, String source) {
        long t0 = System.currentTimeMillis();
        NativePushTraceRecord record = PushPayloadParser.INSTANCE.parseBabyRecordSync(payloadJson, jpushMessageId);
        if (record == null) {
            return null;
        }

        NativePushApplyResult result;
        DatabaseHandler dbHandler = DatabaseHandler.getInstance(this.context);
        Pair cursorPair = null;
        // Mode 0 is Context.MODE_PRIVATE; resolveCursor and recordGap read the same file.
        SharedPreferences prefs = this.context.getSharedPreferences("FlutterSharedPreferences", 0);
        Object worker = null;
        try {
            // The database is initialized before the login and access checks, so this happens even
            // when the push is then dropped.
            dbHandler.initDatabase();

            String token = prefs.getString("auth_token", null);
            if (token == null || StringsKt.isBlank(token)) {
                return null;
            }
            if (!WidgetPremiumAccess.INSTANCE.hasBabyAccess(this.context, record.getBabyId())) {
                return null;
            }

            result = dbHandler.applyRecord(record);
        } catch (Throwable error) {
            // Anything thrown by initialization, the access check or applyRecord lands here. The
            // method then carries on with a FAILED result and still runs the gap bookkeeping and
            // summary log below.
            AppLogger.INSTANCE.error("FamilySharePush", "[Inventory] action=native_push_apply_failed operation_id=" + record.getEventId() + " baby_id=" + record.getBabyId() + " record_id=" + record.getRecordId() + " transaction_phase=unknown rollback=unknown", error);
            SyncStatus status = SyncStatus.FAILED;
            result = new NativePushApplyResult(status, record.getRecordId(), record.getBabyId(), record.getTraceType(), record.getServerTs(), null, record.isDeleted(), error, 32, null);
        }
        // Only APPLIED and DUPLICATE outcomes consult the download cursor, which may record a gap
        // inside resolveCursor.
        if (result.getStatus() == SyncStatus.APPLIED || result.getStatus() == SyncStatus.DUPLICATE) {
            cursorPair = resolveCursor(record.getBabyId(), record.getServerTs(), record.getLastServerTs());
        }

        // Widget outcome for the summary log: it stays skipped unless the record was APPLIED, then
        // becomes success or failed. A refresh failure is logged but never changes the returned
        // result.
        worker = "skipped";
        if (result.getStatus() == SyncStatus.APPLIED) {
            try {
                FeedingRecordWidgetProvider.Companion companion = FeedingRecordWidgetProvider.companion;
                Context appContext = this.context;
                Intrinsics.checkNotNullExpressionValue(appContext, "appContext");
                companion.refreshLatestRecord(appContext, result.getBabyId(), result.getTraceType());
                worker = "success";
            } catch (Throwable tr) {
                AppLogger.INSTANCE.error("FamilySharePush", "\u5c0f\u7ec4\u4ef6\u5237\u65b0\u5931\u8d25: recordId=" + record.getRecordId(), tr);
                worker = "failed";
            }
        }

        // Failures, unknown babies, and stale results whose local server timestamp is known but
        // not positive all flag a gap through the default bridge. This pulls the stored gap start
        // down to 0 and raises the latest target to this record's serverTs.
        if (result.getStatus() == SyncStatus.FAILED || result.getStatus() == SyncStatus.BABY_NOT_FOUND || (result.getStatus() == SyncStatus.STALE && result.getLocalServerTs() != null && result.getLocalServerTs() <= 0L)) {
            recordGap$default(this, record.getBabyId(), record.getServerTs(), 0L, 4, null);
        }

        long costMs = System.currentTimeMillis() - t0;
        String efficientMessageId = jpushMessageId != null ? jpushMessageId : "-";
        // cursorBefore and cursorAfter are filled only when resolveCursor ran.
        AppLogger.INSTANCE.info("FamilySharePush", "source=" + source + " messageId=" + efficientMessageId + " recordId=" + record.getRecordId() + " babyId=" + record.getBabyId() + " traceType=" + record.getTraceType() + " incomingServerTs=" + record.getServerTs() + " localServerTs=" + (result.getLocalServerTs() != null ? result.getLocalServerTs() : "0") + " applyResult=" + result.getStatus() + " cursorBefore=" + (cursorPair != null ? cursorPair.getFirst() : "-") + " cursorAfter=" + (cursorPair != null ? cursorPair.getSecond() : "") + " widgetRefreshResult=" + worker + " costMs=" + costMs);
        // Pushes taking longer than 200 ms from parse to log get an extra warning.
        if (costMs > 200) {
            AppLogger.INSTANCE.warn("FamilySharePush", "原生 Push 处理耗时较高: recordId=" + record.getRecordId() + ", costMs=" + costMs);
        }
        return result;
    }

    /**
     * Reads the stored download cursor for a baby and records a gap from that cursor when the
     * incoming serverTs is ahead of it. Both elements of the returned pair are the cursor read
     * here; incomingLastServerTs is only logged.
     */
    public final Pair resolveCursor(String babyId, long incomingServerTs, Long incomingLastServerTs) {
        long cursor;
        SharedPreferences prefs = this.context.getSharedPreferences("FlutterSharedPreferences", 0);
        try {
            // The v2 JSON state wins. The two legacy keys are read, in order, only when it is
            // absent, each as a Number or numeric String, with anything else counting as 0.
            String stateJson = prefs.getString("baby_" + babyId + "_record_download_state_v2", null);
            if (stateJson == null) {
                Object legacyEndTs = prefs.getAll().get("baby_" + babyId + "_end_server_ts");
                if (legacyEndTs == null) {
                    legacyEndTs = prefs.getAll().get("baby_record_server_ts_" + babyId);
                }
                cursor = legacyEndTs instanceof Number ? ((Number) legacyEndTs).longValue() : legacyEndTs instanceof String ? StringsKt.toLongOrNull((String) legacyEndTs) != null ? StringsKt.toLongOrNull((String) legacyEndTs).longValue() : 0L : 0L;
            } else {
                cursor = new JSONObject(stateJson).optLong("cursor", 0L);
            }
        } catch (Exception e) {
            // Malformed state JSON, or a non-string value under the v2 key, makes the JSONObject
            // constructor or getString throw. The cursor then becomes 0, so any positive serverTs
            // counts as ahead.
            cursor = 0;
        }
        // Example: a cursor of 1500 with an incoming 1200 or 1500 is not ahead of what was
        // downloaded, so nothing is written.
        if (incomingServerTs <= cursor) {
            return TuplesKt.to(Long.valueOf(cursor), Long.valueOf(cursor));
        }
        // Example: a cursor of 1000 with an incoming 1500 stores a gap starting at 1000 and raises
        // the latest target to at least 1500.
        recordGap(babyId, incomingServerTs, cursor);
        AppLogger.INSTANCE.info("FamilySharePush", "" + babyId + " cursor=" + cursor + " lastServerTs=" + incomingLastServerTs + " serverTs=" + incomingServerTs);
        return TuplesKt.to(Long.valueOf(cursor), Long.valueOf(cursor));
    }

    // Default-argument bridge: mask bit 4 means loadedServerTs falls back to 0.
    public static void recordGap$default(NativePushHandler handler, String babyId, long targetServerTs, long loadedServerTs, int mask, Object marker) {
        handler.recordGap(babyId, targetServerTs, (mask & 4) != 0 ? 0L : loadedServerTs);
    }

    /**
     * Merges one new gap into the baby's stored gap state. If the handled marker equals the
     * current generation, the stored gap start is treated as consumed and ignored; otherwise it is
     * kept and narrowed to the smaller of it and loadedServerTs. Example: generation 3, handled 3,
     * stored start 500 and loaded 1000 writes start 1000 and generation 4. With handled 2, it
     * writes start 500 and generation 4.
     */
    public final void recordGap(String babyId, long targetServerTs, long loadedServerTs) {
        synchronized (LOCK) {
            SharedPreferences prefs = this.context.getSharedPreferences("FlutterSharedPreferences", 0);
            // Missing generation or latest values read as 0 through toLongValue. The handled
            // marker stays null when absent, so an absent marker is not mistaken for a handled
            // generation 0.
            long generation = toLongValue(prefs.getAll().get(Companion.gapGenerationKey(babyId)));
            Object handledObj = prefs.getAll().get(Companion.gapHandledKey(babyId));
            Long handledGeneration = handledObj != null ? toLongValue(handledObj) : null;
            long currentLatest = toLongValue(prefs.getAll().get(Companion.latestServerTsKey(babyId)));

            Long currentGapFrom = null;
            if (handledGeneration == null || handledGeneration.longValue() != generation) {
                Object gapFromObj = prefs.getAll().get(Companion.gapFromTsKey(babyId));
                if (gapFromObj != null) {
                    currentGapFrom = toLongValue(gapFromObj);
                }
            }

            long minGapFromTs = (currentGapFrom == null) ? loadedServerTs : Math.min(currentGapFrom.longValue(), loadedServerTs);

            // The flag, the raised target, the start and the bumped generation go out in a single
            // synchronous commit, which returns false when the write fails.
            boolean success = prefs.edit()
                    .putBoolean(Companion.syncNeededKey(babyId), true)
                    .putLong(Companion.latestServerTsKey(babyId), Math.max(currentLatest, targetServerTs))
                    .putLong(Companion.gapFromTsKey(babyId), minGapFromTs)
                    .putLong(Companion.gapGenerationKey(babyId), generation + 1)
                    .commit();
            
            if (!success) {
                AppLogger.INSTANCE.error("FamilySharePush", "" + babyId);
            }
        }
    }

    /**
     * Null-checking public entry point for recording a gap with an explicit loaded timestamp;
     * recordGap does the work and the locking.
     */
    public final void recordGapForBaby(String babyId, long targetServerTs, long loadedServerTs) {
        Intrinsics.checkNotNullParameter(babyId, "babyId");
        recordGap(babyId, targetServerTs, loadedServerTs);
    }

    /**
     * Numbers are truncated to long and numeric strings are parsed. Null or anything else becomes
     * 0, which is how missing preference values read in recordGap.
     */
    public final long toLongValue(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            Long parsed = StringsKt.toLongOrNull((String) value);
            if (parsed != null) {
                return parsed.longValue();
            }
        }
        return 0L;
    }

    /**
     * Builds the per-baby preference key names used by recordGap. Each has the form
     * baby_<babyId>_native_push_<suffix>, so each baby has its own set.
     */
    public static final class Companion {
        public Companion() {
        }

        public final String latestServerTsKey(String babyId) {
            Intrinsics.checkNotNullParameter(babyId, "babyId");
            return "baby_" + babyId + "_native_push_latest_server_ts";
        }

        public final String gapFromTsKey(String babyId) {
            Intrinsics.checkNotNullParameter(babyId, "babyId");
            return "baby_" + babyId + "_native_push_gap_from_ts";
        }

        public final String gapGenerationKey(String babyId) {
            Intrinsics.checkNotNullParameter(babyId, "babyId");
            return "baby_" + babyId + "_native_push_gap_generation";
        }

        public final String gapHandledKey(String babyId) {
            Intrinsics.checkNotNullParameter(babyId, "babyId");
            return "baby_" + babyId + "_native_push_gap_handled";
        }

        public final String syncNeededKey(String babyId) {
            Intrinsics.checkNotNullParameter(babyId, "babyId");
            return "baby_" + babyId + "_native_push_sync_needed";
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}

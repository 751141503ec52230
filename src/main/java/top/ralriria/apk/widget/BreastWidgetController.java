/*
 * Drives a two-sided (left/right) feeding timer for home-screen widgets. Button broadcasts reach
 * updateTimer or stop, which read the current state JSON through the provider, change it, and
 * write it back through saveTimerState; that call also stamps per-baby sync metadata and enqueues
 * a sync job. stop adds any running side's elapsed time to its total, inserts a finished record
 * into the local database, caches it as the latest record and clears the active state.
 * applyBreastStatus turns parsed BreastTimerData into button icons, backgrounds and
 * PendingIntents, and every mutating path ends by asking the provider to refresh widgets.
 */
package top.ralriria.apk.widget;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import top.ralriria.apk.R;

import app.database.DatabaseHandler;

import app.trace.WidgetTimerSyncScheduler;
import app.trace.WidgetUploadScheduler;
import app.trace.UserIdSyncer;

import logging.AppLogger;

import kotlin.jvm.internal.Intrinsics;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import kotlin.text.StringsKt;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Breast feeding widget controller: left/right timers kept as JSON in shared preferences.
 */
public abstract class BreastWidgetController {

    /**
     * Singleton that holds all of the controller's behaviour; the outer class has no instance
     * members, so callers always go through this field.
     */
    public static final Companion companion = new Companion();

    /**
     * Snapshot of one feeding session as parsed from the stored JSON. Durations are whole seconds
     * already banked, excluding the segment that is running now; start times are epoch millis of
     * the running segment, or null when that side is stopped.
     */
    public static final class BreastTimerData {
        public final String id;
        /**
         * The two duration fields are not final, unlike every other field, so a holder of this
         * object can change them after construction.
         */
        public int leftDuration;
        public int rightDuration;
        public final Long leftStartTime;
        public final Long rightStartTime;
        public final boolean leftTimerRunning;
        public final boolean rightTimerRunning;
        /**
         * Epoch millis of the session's creation; parseTimerData sets it to 0 when the stored
         * createTime is missing or empty.
         */
        public final long createTime;
        public final Long endTime;
        /**
         * Holds only "left", "right" or null when built by parseTimerData, because that method
         * passes the raw value through normalizeSide.
         */
        public final String lastSide;

        public BreastTimerData(String id, int leftDuration, int rightDuration, Long leftStartTime, Long rightStartTime, boolean leftTimerRunning, boolean rightTimerRunning, long createTime, Long endTime, String lastSide) {
            this.id = id;
            this.leftDuration = leftDuration;
            this.rightDuration = rightDuration;
            this.leftStartTime = leftStartTime;
            this.rightStartTime = rightStartTime;
            this.leftTimerRunning = leftTimerRunning;
            this.rightTimerRunning = rightTimerRunning;
            this.createTime = createTime;
            this.endTime = endTime;
            this.lastSide = lastSide;
        }

        public final String getId() {
            return this.id;
        }

        public final int getLeftDuration() {
            return this.leftDuration;
        }

        public final int getRightDuration() {
            return this.rightDuration;
        }

        public final Long getLeftStartTime() {
            return this.leftStartTime;
        }

        public final Long getRightStartTime() {
            return this.rightStartTime;
        }

        public final boolean getLeftTimerRunning() {
            return this.leftTimerRunning;
        }

        public final boolean getRightTimerRunning() {
            return this.rightTimerRunning;
        }

        public final long getCreateTime() {
            return this.createTime;
        }

        public final Long getEndTime() {
            return this.endTime;
        }

        public final String getLastSide() {
            return this.lastSide;
        }

        /**
         * Compares all ten fields in order; the nullable ones use Intrinsics.areEqual, which
         * treats two nulls as equal.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof BreastTimerData)) {
                return false;
            } else {
                BreastTimerData data = (BreastTimerData) other;
                if (!Intrinsics.areEqual(this.id, data.id)) {
                    return false;
                } else if (this.leftDuration != data.leftDuration) {
                    return false;
                } else if (this.rightDuration != data.rightDuration) {
                    return false;
                } else if (!Intrinsics.areEqual(this.leftStartTime, data.leftStartTime)) {
                    return false;
                } else if (!Intrinsics.areEqual(this.rightStartTime, data.rightStartTime)) {
                    return false;
                } else if (this.leftTimerRunning != data.leftTimerRunning) {
                    return false;
                } else if (this.rightTimerRunning != data.rightTimerRunning) {
                    return false;
                } else if (this.createTime != data.createTime) {
                    return false;
                } else if (!Intrinsics.areEqual(this.endTime, data.endTime)) {
                    return false;
                } else if (!Intrinsics.areEqual(this.lastSide, data.lastSide)) {
                    return false;
                } else {
                    return true;
                }
            }
        }

        @Override
        public int hashCode() {
            // Builds a 31-multiplier hash chain over all ten fields, with null fields adding 0. id
            // is dereferenced directly, so it must be non-null; parseTimerData supplies "" when
            // the key is absent.
            int result = this.id.hashCode();
            result = (result * 31 + Integer.hashCode(this.leftDuration)) * 31 + Integer.hashCode(this.rightDuration);
            Long timestamp = this.leftStartTime;
            // Starts at 0 and serves as the null contribution for rightStartTime. It is then
            // overwritten with lastSide's hash when that field is present.
            int nullHash = 0;
            int fieldHash;
            if (timestamp == null) {
                fieldHash = 0;
            } else {
                fieldHash = timestamp.hashCode();
            }

            result = (result * 31 + fieldHash) * 31;
            timestamp = this.rightStartTime;
            if (timestamp == null) {
                fieldHash = nullHash;
            } else {
                fieldHash = timestamp.hashCode();
            }

            result = ((((result + fieldHash) * 31 + Boolean.hashCode(this.leftTimerRunning)) * 31 + Boolean.hashCode(this.rightTimerRunning)) * 31 + Long.hashCode(this.createTime)) * 31;
            timestamp = this.endTime;
            if (timestamp == null) {
                fieldHash = 0;
            } else {
                fieldHash = timestamp.hashCode();
            }

            result = (result + fieldHash) * 31;
            String side = this.lastSide;
            if (side != null) {
                nullHash = side.hashCode();
            }

            return result + nullHash;
        }

        @Override
        public String toString() {
            return "BreastTimerData(id=" + this.id + ", leftDuration=" + this.leftDuration + ", rightDuration=" + this.rightDuration + ", leftStartTime=" + this.leftStartTime + ", rightStartTime=" + this.rightStartTime + ", leftTimerRunning=" + this.leftTimerRunning + ", rightTimerRunning=" + this.rightTimerRunning + ", createTime=" + this.createTime + ", endTime=" + this.endTime + ", lastSide=" + this.lastSide + ")";
        }
    }

    public static final class Companion {
        public Companion() {
        }

        /**
         * Default-argument bridge: when bit 8 of the mask is set, the fourth optional argument is
         * ignored and syncImmediately becomes false.
         */
        public static void saveTimerState$default(Companion companion, Context context, String babyId, JSONObject state, boolean syncImmediately, int mask, Object marker) {
            companion.saveTimerState(context, babyId, state, (mask & 8) != 0 ? false : syncImmediately);
        }

        /**
         * Default-argument bridge: when bit 0x20 of the mask is set, text becomes null, so
         * bindButton leaves the text view's current text in place.
         */
        public static void bindButton$default(Companion companion, RemoteViews views, int iconViewId, int textViewId, int iconRes, boolean showText, String text, int mask, Object marker) {
            companion.bindButton(views, iconViewId, textViewId, iconRes, showText, (mask & 0x20) != 0 ? null : text);
        }

        /**
         * Builds a broadcast PendingIntent to FeedingRecordWidgetProvider that carries the action
         * and the widget id. requestCode keeps each widget's buttons apart: applyBreastStatus
         * passes widgetId * 10 + 30 and + 31, so widget 7 uses 100 and 101. FLAG_UPDATE_CURRENT
         * refreshes the extras of a matching PendingIntent that already exists.
         */
        public final PendingIntent createActionIntent(Context context, String action, int widgetId, int requestCode) {
            Intent intent = new Intent(context, FeedingRecordWidgetProvider.class);
            intent.setAction(action);
            intent.putExtra("appWidgetId", widgetId);
            PendingIntent broadcast = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            return broadcast;
        }

        public final PendingIntent createPendingIntent(Context context, int widgetId) {
            Intent intent = new Intent(context, FeedingRecordWidgetProvider.class);
            intent.setAction("top.ralriria.apk.widget.BREAST_STOP");
            intent.putExtra("appWidgetId", widgetId);
            // A request code of the widget's own (widgetId * 10 + 32), so each widget's end button
            // keeps its own appWidgetId extra.
            PendingIntent broadcast = PendingIntent.getBroadcast(context, widgetId * 10 + 32, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            return broadcast;
        }

        /**
         * Each of the six start/pause/resume wrappers only picks the side flag and the action
         * string for updateTimer.
         */
        public final void startLeft(Context context, int widgetId) {
            updateTimer(context, widgetId, true, "start");
        }

        public final void startRight(Context context, int widgetId) {
            updateTimer(context, widgetId, false, "start");
        }

        public final void pauseLeft(Context context, int widgetId) {
            updateTimer(context, widgetId, true, "pause");
        }

        public final void pauseRight(Context context, int widgetId) {
            updateTimer(context, widgetId, false, "pause");
        }

        public final void resumeLeft(Context context, int widgetId) {
            updateTimer(context, widgetId, true, "resume");
        }

        public final void resumeRight(Context context, int widgetId) {
            updateTimer(context, widgetId, false, "resume");
        }

        /**
         * Loads the widget's session, applies one action to one side, and writes the full state
         * back as JSON. When no state is stored, it starts a fresh session: zero durations,
         * nothing running, and createTime and id taken from the current time. Checked exceptions
         * such as JSONException propagate unchanged through sneakyThrow.
         */
        public final void updateTimer(Context context, int widgetId, boolean isLeft, String action) {
            try {
                FeedingRecordWidgetProvider.Companion provider = FeedingRecordWidgetProvider.companion;
                String babyId = provider.resolveEffectiveBabyId(context, widgetId);
                // A true result means the user was told to pick a baby first, so nothing is
                // changed.
                if (this.ensureBabySelected(context, widgetId, babyId)) {
                    return;
                }

                BreastTimerData timerData = this.loadTimerData(context, widgetId);
                // The same now value is used for new start times, elapsed-time math, and a new
                // session's id and createTime, so these agree to the millisecond.
                long now = System.currentTimeMillis();
                // The pattern has no zone designator, so stored times are in the device's default
                // time zone and carry no offset.
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                String nowText = format.format(new Date());
                int leftDuration;
                if (timerData != null) {
                    leftDuration = timerData.getLeftDuration();
                } else {
                    leftDuration = 0;
                }

                int rightDuration;
                if (timerData != null) {
                    rightDuration = timerData.getRightDuration();
                } else {
                    rightDuration = 0;
                }

                Long leftStartTime;
                if (timerData != null) {
                    leftStartTime = timerData.getLeftStartTime();
                } else {
                    leftStartTime = null;
                }

                Long rightStartTime;
                if (timerData != null) {
                    rightStartTime = timerData.getRightStartTime();
                } else {
                    rightStartTime = null;
                }

                boolean leftRunning;
                if (timerData != null) {
                    leftRunning = timerData.getLeftTimerRunning();
                } else {
                    leftRunning = false;
                }

                boolean rightRunning;
                if (timerData != null) {
                    rightRunning = timerData.getRightTimerRunning();
                } else {
                    rightRunning = false;
                }

                // Normalised here so that paths which keep the previous side only ever write
                // "left", "right" or null.
                String previousSide = this.normalizeSide(timerData != null ? timerData.getLastSide() : null);
                long createTime;
                if (timerData != null) {
                    createTime = timerData.getCreateTime();
                } else {
                    createTime = now;
                }

                String id;
                if (timerData != null) {
                    id = timerData.getId();
                } else {
                    id = null;
                }

                // A stored state always yields a non-null id (possibly empty, from optString), so
                // an id made from now appears only for a brand-new session.
                if (id == null) {
                    id = String.valueOf(now);
                }

                // Elapsed seconds of a running side are folded into its duration when it stops.
                String lastSide = "right";
                switch (action) {
                    case "resume":
                        // Resume acts only when the chosen side is stopped, and it does not stop
                        // the other side, so both sides can end up running. If the chosen side is
                        // already running, nothing changes except that lastSide falls back to the
                        // previous side.
                        if (isLeft && !leftRunning) {
                            leftStartTime = now;
                            lastSide = "left";
                            leftRunning = true;
                        } else if (!isLeft && !rightRunning) {
                            rightStartTime = now;
                            rightRunning = true;
                        } else {
                            lastSide = previousSide;
                        }
                        break;
                    case "pause":
                        // Pausing a side that is not running changes no timer fields; lastSide is
                        // still reset to the previous side below.
                        if (isLeft && leftRunning && leftStartTime != null) {
                            // Integer division truncates partial seconds: a start at 10_000 ms and
                            // now at 75_900 ms adds 65 seconds.
                            leftDuration += (int) ((now - leftStartTime) / 1000);
                            leftRunning = false;
                            leftStartTime = null;
                        } else if (!isLeft && rightRunning && rightStartTime != null) {
                            rightDuration += (int) ((now - rightStartTime) / 1000);
                            rightRunning = false;
                            rightStartTime = null;
                        }
                        lastSide = previousSide;
                        break;
                    case "start":
                        // Start stops the other side first and banks its elapsed seconds, so at
                        // most one side runs afterwards. Example: right has been running since 0
                        // ms with 30 s banked; starting left at 45_000 ms makes rightDuration 75
                        // and sets leftStartTime to 45_000.
                        if (isLeft) {
                            if (rightRunning && rightStartTime != null) {
                                rightDuration += (int) ((now - rightStartTime) / 1000);
                                rightRunning = false;
                                rightStartTime = null;
                            }
                            // When this side is already running, its start time is reset to now
                            // without banking the earlier segment. applyBreastStatus sends pause
                            // rather than start for a running side.
                            leftStartTime = now;
                            lastSide = "left";
                            leftRunning = true;
                        } else {
                            if (leftRunning && leftStartTime != null) {
                                leftDuration += (int) ((now - leftStartTime) / 1000);
                                leftRunning = false;
                                leftStartTime = null;
                            }
                            rightStartTime = now;
                            rightRunning = true;
                        }
                        break;
                    // Unknown actions leave the timers alone but still rewrite the state,
                    // including a fresh endTime when both sides are stopped.
                    default:
                        lastSide = previousSide;
                        break;
                }

                String endTime;
                // endTime records when the session last reached the all-stopped state, for example
                // right after a pause. It is cleared again as soon as any side runs.
                if (!leftRunning && !rightRunning) {
                    endTime = nowText;
                } else {
                    endTime = null;
                }

                // The keys written here are the ones parseTimerData reads back. Null start and end
                // values are stored as JSONObject.NULL rather than left out.
                JSONObject state = new JSONObject();
                state.put("id", id);
                state.put("leftDuration", leftDuration);
                state.put("rightDuration", rightDuration);
                state.put("leftStartTime",
                        leftStartTime != null ? format.format(new Date(leftStartTime.longValue())) : JSONObject.NULL);
                state.put("rightStartTime",
                        rightStartTime != null ? format.format(new Date(rightStartTime.longValue())) : JSONObject.NULL);
                state.put("leftTimerRunning", leftRunning);
                state.put("rightTimerRunning", rightRunning);
                state.put("createTime", format.format(new Date(createTime)));
                state.put("endTime", endTime == null ? JSONObject.NULL : endTime);
                state.put("lastSide", lastSide == null ? JSONObject.NULL : lastSide);
                state.put("note", JSONObject.NULL);
                // State changes from buttons save without an immediate sync; only a successful
                // stop asks for one.
                saveTimerState(context, babyId, state, false);
                FeedingRecordWidgetProvider.Companion.notifyWidgetsDefault$default(provider, context, null, 2, null);
            } catch (Throwable thrown) {
                // Rethrows the original throwable unchanged, without wrapping it, even though this
                // method declares no checked exceptions.
                throw sneakyThrow(thrown);
            }
        }

        /**
         * Ends the session: it computes final per-side totals including any running segment, saves
         * a record if there is time to save, and always clears the active state when a session
         * exists. When no state is stored, it returns without refreshing widgets.
         */
        public final void stop(Context context, int widgetId) {
            FeedingRecordWidgetProvider.Companion provider = FeedingRecordWidgetProvider.companion;
            String babyId = provider.resolveEffectiveBabyId(context, widgetId);
            if (this.ensureBabySelected(context, widgetId, babyId)) {
                return;
            } else {
                BreastTimerData timerData = this.loadTimerData(context, widgetId);
                if (timerData == null) {
                    return;
                } else {
                    long now = System.currentTimeMillis();
                    int leftSeconds;
                    if (timerData.getLeftTimerRunning() && timerData.getLeftStartTime() != null) {
                        // Adds the running segment to the banked total. With 120 s banked and a
                        // start 30_500 ms ago, the side totals 150 s.
                        leftSeconds = timerData.getLeftDuration() + (int) ((now - timerData.getLeftStartTime()) / 1000);
                    } else {
                        leftSeconds = timerData.getLeftDuration();
                    }

                    int rightSeconds;
                    if (timerData.getRightTimerRunning() && timerData.getRightStartTime() != null) {
                        rightSeconds = timerData.getRightDuration() + (int) ((now - timerData.getRightStartTime()) / 1000);
                    } else {
                        rightSeconds = timerData.getRightDuration();
                    }

                    // A session with no recorded seconds on either side is dropped without writing
                    // a database record.
                    if (leftSeconds <= 0 && rightSeconds <= 0) {
                        this.saveTimerState(context, babyId, null, false);
                        FeedingRecordWidgetProvider.Companion.notifyWidgetsDefault$default(provider, context, null, 2, null);
                        return;
                    } else {
                        // Prefers the stored side; otherwise it infers the side from which totals
                        // are positive.
                        String lastSide = this.computeLastSide(leftSeconds, rightSeconds, timerData.getLastSide());
                        String lastSideJson;
                        if (lastSide == null) {
                            // Becomes either the JSON literal null or a quoted string, spliced
                            // into hand-built JSON below. computeLastSide only returns "left",
                            // "right" or null, so no escaping is needed.
                            lastSideJson = "null";
                        } else {
                            lastSideJson = "\"" + lastSide + "\"";
                        }

                        DatabaseHandler database = DatabaseHandler.getInstance(context);
                        // Initialises the database before the insert below.
                        database.initDatabase();
                        // A null babyId gets this far only for a legacy widget, because
                        // ensureBabySelected lets blank ids through only in that case; the id is
                        // resolved once more here.
                        String effectiveBabyId = babyId;
                        if (babyId == null) {
                            effectiveBabyId = provider.resolveEffectiveBabyId(context, widgetId);
                        }

                        if (effectiveBabyId != null && !StringsKt.isBlank(effectiveBabyId)) {
                            // Uses the stored end time when both sides were already stopped, so
                            // the record ends at the last pause rather than at the moment of the
                            // stop tap.
                            Long endTime = timerData.getEndTime();
                            long endMillis;
                            if (endTime != null) {
                                endMillis = endTime;
                            } else {
                                endMillis = now;
                            }

                            String updatedAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
                            String createdAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(timerData.getCreateTime()));
                            String endTimeText = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(endMillis));
                            // The record id is a random UUID upper-cased with Locale.US, so the
                            // casing does not depend on the device locale.
                            String recordId = UUID.randomUUID().toString();
                            Locale locale = Locale.US;
                            recordId = recordId.toUpperCase(locale);
                            int inserted = database.insertTrace(MapsKt.mapOf(new Pair[]{TuplesKt.to("record_id", recordId), TuplesKt.to("baby_id", effectiveBabyId), TuplesKt.to("trace_type", "trace_type_breast_feeding"), TuplesKt.to("record_data", "{\"leftDuration\":" + leftSeconds + ",\"rightDuration\":" + rightSeconds + ",\"endTime\":\"" + endTimeText + "\",\"lastSide\":" + lastSideJson + "}"), TuplesKt.to("note", null), TuplesKt.to("from_source", "widget"), TuplesKt.to("created_at", createdAt), TuplesKt.to("updated_at", updatedAt)}));
                            // A positive return value counts as a successful insert. Only then is
                            // an upload queued, and only then does the state clear request an
                            // immediate sync.
                            if (inserted > 0) {
                                WidgetUploadScheduler.INSTANCE.enqueueUpload(context, effectiveBabyId, "top.ralriria.apk.widget.BREAST_STOP");
                            }

                            boolean syncImmediately;
                            if (inserted > 0) {
                                syncImmediately = true;
                            } else {
                                syncImmediately = false;
                            }

                            // Clears the state under the babyId passed in, the same key that
                            // updateTimer wrote to, even when effectiveBabyId came from the second
                            // resolution.
                            this.saveTimerState(context, babyId, null, syncImmediately);
                            // Caches the finished record as the newest breast-feeding entry for
                            // the widget to display, using the same totals, end time and side as
                            // the database row, with an empty note.
                            provider.saveLatestRecordsForBaby(context, effectiveBabyId, MapsKt.mapOf(TuplesKt.to("trace_type_breast_feeding", "{\"createTime\":\"" + createdAt + "\",\"recordData\":{\"leftDuration\":" + leftSeconds + ",\"rightDuration\":" + rightSeconds + ",\"endTime\":\"" + endTimeText + "\",\"lastSide\":" + lastSideJson + "},\"note\":\"\"}")));
                            FeedingRecordWidgetProvider.Companion.notifyWidgetsDefault$default(provider, context, null, 2, null);
                        } else {
                            // With no usable baby id, the session is discarded without a record
                            // and the user sees a toast.
                            this.saveTimerState(context, babyId, null, false);
                            Toast.makeText(context, context.getString(R.string.breast_record_no_baby), Toast.LENGTH_SHORT).show();
                            FeedingRecordWidgetProvider.Companion.notifyWidgetsDefault$default(provider, context, null, 2, null);
                        }

                    }
                }
            }
        }

        /**
         * Returns null when no state is stored for the widget's baby or when it cannot be parsed.
         */
        public final BreastTimerData loadTimerData(Context context, int widgetId) {
            String json = FeedingRecordWidgetProvider.companion.getBreastTimerState(context, widgetId);
            return this.parseTimerData(json);
        }

        /**
         * Null or empty input returns null without parsing. Malformed JSON is logged and also
         * returns null, so callers treat it as having no session.
         */
        public final BreastTimerData parseTimerData(String jsonString) {
            BreastTimerData timerData = null;
            if (jsonString != null && jsonString.length() != 0) {
                try {
                    JSONObject json = new JSONObject(jsonString);
                    String id = json.optString("id", "");
                    int leftDuration = json.optInt("leftDuration", 0);
                    int rightDuration = json.optInt("rightDuration", 0);
                    FeedingWidgetHelpers.Companion helpers = FeedingWidgetHelpers.companion;
                    Long leftStartTime = this.parseTimestamp(helpers.optNonEmptyString(json, "leftStartTime"));
                    Long rightStartTime = this.parseTimestamp(helpers.optNonEmptyString(json, "rightStartTime"));
                    boolean leftRunning = json.optBoolean("leftTimerRunning", false);
                    boolean rightRunning = json.optBoolean("rightTimerRunning", false);
                    // Read with optString, so a missing key gives "", which parseTimestamp maps to
                    // null and then to 0 below.
                    Long createTime = this.parseTimestamp(json.optString("createTime", ""));
                    long createMillis;
                    if (createTime != null) {
                        createMillis = createTime;
                    } else {
                        createMillis = 0L;
                    }

                    Long endTime = this.parseTimestamp(helpers.optNonEmptyString(json, "endTime"));
                    // Any unrecognised side text becomes null rather than failing the parse.
                    String lastSide = this.normalizeSide(helpers.optNonEmptyString(json, "lastSide"));
                    timerData = new BreastTimerData(id, leftDuration, rightDuration, leftStartTime, rightStartTime, leftRunning, rightRunning, createMillis, endTime, lastSide);
                } catch (Exception e) {
                    AppLogger.INSTANCE.error("BreastWidgetController", "Parse breast timer state failed: " + e.getMessage());
                }
            }

            return timerData;
        }

        /**
         * Trims and lower-cases the input, then switches on its hashCode and confirms each case
         * with equals, because different strings can share a hash. It accepts "l"/"left",
         * "r"/"right" and two single non-ASCII characters. Example: " Left " gives "left", "lft"
         * gives null, and blank input gives null.
         */
        public final String normalizeSide(String value) {
            if (value != null && !StringsKt.isBlank(value)) {
                String raw = StringsKt.trim(value).toString();
                // Lower-casing uses the default locale, so under some locales the ASCII matches
                // below may not be reached.
                raw = raw.toLowerCase(Locale.getDefault());
                switch (raw.hashCode()) {
                    case 108:
                        if (raw.equals("l")) {
                            return "left";
                        } else {
                            return null;
                        }

                    case 114:
                        if (raw.equals("r")) {
                            return "right";
                        } else {
                            return null;
                        }

                    case 24038:
                        if (!raw.equals("\u5de6")) {
                            return null;
                        }

                        return "left";
                    case 21491:
                        if (raw.equals("\u53f3")) {
                            return "right";
                        }

                        return null;
                    case 3317767:
                        if (raw.equals("left")) {
                            return "left";
                        }

                        return null;
                    case 108511772:
                        if (raw.equals("right")) {
                            return "right";
                        }

                        return null;
                }

            }

            return null;
        }

        /**
         * Null or empty input gives null without calling the helper; any other text is converted
         * by FeedingWidgetHelpers.
         */
        public final Long parseTimestamp(String value) {
            Long millis;
            if (value != null && value.length() != 0) {
                millis = FeedingWidgetHelpers.companion.parseIso8601ToMillis(value);
            } else {
                millis = null;
            }

            return millis;
        }

        /**
         * A recognised stored side always wins. Otherwise: both totals positive gives "right",
         * only left gives "left", only right gives "right", and neither gives null. Example: (50,
         * 0, null) gives "left", and (50, 20, "l") gives "left".
         */
        public final String computeLastSide(int leftSeconds, int rightSeconds, String rawSide) {
            String normalized = this.normalizeSide(rawSide);
            String result = normalized;
            if (normalized != null) {
                return result;
            } else if (leftSeconds > 0 && rightSeconds > 0) {
                return "right";
            } else if (leftSeconds > 0) {
                return "left";
            } else {
                result = normalized;
                if (rightSeconds > 0) {
                    result = "right";
                }

                return result;
            }
        }

        /**
         * Writes the session JSON, or removes it when state is null, under a per-baby key. It
         * bumps a per-baby local update timestamp, drops the stored server timestamp, and enqueues
         * a timer sync. The previous state is read before the editor changes anything, so
         * syncUserId sees the old value.
         */
        public final void saveTimerState(Context context, String babyId, JSONObject state, boolean syncImmediately) {
            String timerKey;
            String updateTimestampKey;
            String serverTimestampKey;
            Long syncUpdateTimestamp;
            // Mode 0 is Context.MODE_PRIVATE.
            SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", 0);
            // timerKey is built from the raw id, while the sync keys below use the trimmed id.
            if (babyId != null) {
                timerKey = FeedingRecordWidgetProvider.companion.breastTimerKey(babyId);
            } else {
                timerKey = null;
            }

            String normalizedBabyId;
            if (babyId == null) {
                normalizedBabyId = null;
            } else {
                normalizedBabyId = StringsKt.trim(babyId).toString();
            }

            // A blank id such as "  " gives no sync keys and no sync job. timerKey is still built
            // from the raw value, so the state itself is still written.
            if (normalizedBabyId == null || normalizedBabyId.length() <= 0) {
                normalizedBabyId = null;
            }

            if (normalizedBabyId != null) {
                updateTimestampKey = "active_timer_sync_update_ts:" + normalizedBabyId + ":breast";
            } else {
                updateTimestampKey = null;
            }

            if (normalizedBabyId != null) {
                serverTimestampKey = "active_timer_sync_server_ts:" + normalizedBabyId + ":breast";
            } else {
                serverTimestampKey = null;
            }

            if (state != null) {
                UserIdSyncer userIdSyncer = UserIdSyncer.INSTANCE;
                // Reads the old state from the per-baby key when there is one, and otherwise from
                // the shared legacy key.
                String previousState = prefs.getString(timerKey == null ? "active_breast_timer_state" : timerKey, null);
                userIdSyncer.syncUserId(state, previousState, prefs);
            }

            SharedPreferences.Editor editor = prefs.edit();
            if (state != null) {
                // Writing under a per-baby key also removes the legacy key, so only one copy of
                // the state remains.
                if (timerKey != null && !StringsKt.isBlank(timerKey)) {
                    editor.putString(timerKey, state.toString());
                    editor.remove("active_breast_timer_state");
                } else {
                    editor.putString("active_breast_timer_state", state.toString());
                }
            } else {
                if (timerKey != null && !StringsKt.isBlank(timerKey)) {
                    editor.remove(timerKey);
                }

                // Clearing always removes the legacy key as well, whether or not a per-baby key
                // exists.
                editor.remove("active_breast_timer_state");
            }

            if (updateTimestampKey != null && !StringsKt.isBlank(updateTimestampKey)) {
                // Strictly increasing local update timestamp marks the sync meta dirty.
                long updateTs = Math.max(System.currentTimeMillis(), prefs.getLong(updateTimestampKey, 0L) + 1L);
                // Example: if the clock reads 900 but 1_000 was stored, the new value is 1_001.
                // The timestamp therefore still grows when the clock goes back or two saves land
                // in the same millisecond.
                syncUpdateTimestamp = updateTs;
                editor.putLong(updateTimestampKey, updateTs);
                if (serverTimestampKey != null && !StringsKt.isBlank(serverTimestampKey)) {
                    // Removing the server timestamp leaves only the new local stamp for this
                    // baby's breast timer.
                    editor.remove(serverTimestampKey);
                }

                AppLogger logger = AppLogger.INSTANCE;
                boolean hasState;
                if (state != null) {
                    hasState = true;
                } else {
                    hasState = false;
                }

                logger.info("BreastWidgetController", "[saveBreastTimerState] \u6807\u8bb0\u672c\u5730 sync meta dirty, babyId=" + normalizedBabyId + ", updateTs=" + syncUpdateTimestamp + ", hasState=" + hasState);
            } else {
                AppLogger.INSTANCE.warn("BreastWidgetController", "[saveBreastTimerState] babyId \u4e3a\u7a7a\uff0c\u65e0\u6cd5\u6807\u8bb0 active timer sync meta");
                syncUpdateTimestamp = null;
            }

            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the sync job enqueued next reads the new values in this process.
            editor.apply();
            if (normalizedBabyId != null && !StringsKt.isBlank(normalizedBabyId)) {
                // Runs only for a non-blank baby id; syncImmediately comes from the caller
                // unchanged.
                WidgetTimerSyncScheduler.INSTANCE.enqueueSync(context, normalizedBabyId, "breast", "breast_state_saved", syncImmediately);
                AppLogger logger = AppLogger.INSTANCE;
                long loggedTs;
                if (syncUpdateTimestamp != null) {
                    loggedTs = syncUpdateTimestamp.longValue();
                } else {
                    loggedTs = -1L;
                }

                boolean hasState;
                if (state != null) {
                    hasState = true;
                } else {
                    hasState = false;
                }

                logger.debug("BreastWidgetController", "[saveBreastTimerState] 已触发 active timer 即时上传, babyId=" + normalizedBabyId + ", updateTs=" + loggedTs + ", hasState=" + hasState);
            }

        }

        /**
         * The icon is always set and shown. The text view is shown only when showText is true, and
         * a null text keeps whatever text it already holds.
         */
        public final void bindButton(RemoteViews views, int iconViewId, int textViewId, int iconRes, boolean showText, String text) {
            views.setImageViewResource(iconViewId, iconRes);
            views.setViewVisibility(iconViewId, View.VISIBLE);
            if (showText) {
                if (text != null) {
                    views.setTextViewText(textViewId, text);
                }

                views.setViewVisibility(textViewId, View.VISIBLE);
            } else {
                views.setViewVisibility(textViewId, View.GONE);
            }
        }

        /**
         * Sets up two buttons, one per side. With no session, both start their side and show a
         * play icon on the inactive background. Otherwise each side shows pause while running,
         * stop when stopped with banked seconds, or start/play when it has no time. The background
         * is active whenever the side is running or has seconds. Request codes widgetId * 10 + 30
         * and + 31 keep the two buttons' intents apart.
         */
        public final void applyBreastStatus(Context context, RemoteViews views, int widgetId, BreastTimerData timerData, int inactiveBgResId) {
            int activeBgResId = R.drawable.bg_button_active;
            String rightAction = "top.ralriria.apk.widget.BREAST_START_RIGHT";
            String leftAction = "top.ralriria.apk.widget.BREAST_START_LEFT";
            if (timerData == null) {
                // A no-session left button opens a session with a left start; the right button
                // opens one with a right start.
                views.setOnClickPendingIntent(R.id.custom_timer_toggle, this.createActionIntent(context, "top.ralriria.apk.widget.BREAST_START_LEFT", widgetId, widgetId * 10 + 30));
                this.bindButton(views, R.id.custom_timer_toggle_icon, R.id.custom_timer_toggle_text, R.drawable.ic_play, false, null);
                views.setInt(R.id.custom_timer_toggle, "setBackgroundResource", inactiveBgResId);
                views.setOnClickPendingIntent(R.id.custom_timer_stop, this.createActionIntent(context, "top.ralriria.apk.widget.BREAST_START_RIGHT", widgetId, widgetId * 10 + 31));
                this.bindButton(views, R.id.custom_timer_stop_icon, R.id.custom_timer_stop_text, R.drawable.ic_play, false, null);
                views.setInt(R.id.custom_timer_stop, "setBackgroundResource", inactiveBgResId);
            } else {
                if (timerData.getLeftTimerRunning()) {
                    leftAction = "top.ralriria.apk.widget.BREAST_PAUSE_LEFT";
                } else if (timerData.getLeftDuration() > 0 && !timerData.getLeftTimerRunning()) {
                    leftAction = "top.ralriria.apk.widget.BREAST_STOP";
                }

                if (timerData.getRightTimerRunning()) {
                    rightAction = "top.ralriria.apk.widget.BREAST_PAUSE_RIGHT";
                } else if (timerData.getRightDuration() > 0 && !timerData.getRightTimerRunning()) {
                    rightAction = "top.ralriria.apk.widget.BREAST_STOP";
                }

                views.setOnClickPendingIntent(R.id.custom_timer_toggle, this.createActionIntent(context, leftAction, widgetId, widgetId * 10 + 30));
                // The icon is chosen from the action string picked above, so icon and click
                // behaviour always match.
                this.bindButton(views, R.id.custom_timer_toggle_icon, R.id.custom_timer_toggle_text, Intrinsics.areEqual(leftAction, "top.ralriria.apk.widget.BREAST_PAUSE_LEFT") ? R.drawable.ic_pause : (Intrinsics.areEqual(leftAction, "top.ralriria.apk.widget.BREAST_STOP") ? R.drawable.ic_stop : R.drawable.ic_play), false, null);
                int backgroundResId;
                if (!timerData.getLeftTimerRunning() && timerData.getLeftDuration() <= 0) {
                    backgroundResId = inactiveBgResId;
                } else {
                    backgroundResId = activeBgResId;
                }

                views.setInt(R.id.custom_timer_toggle, "setBackgroundResource", backgroundResId);
                views.setOnClickPendingIntent(R.id.custom_timer_stop, this.createActionIntent(context, rightAction, widgetId, widgetId * 10 + 31));
                this.bindButton(views, R.id.custom_timer_stop_icon, R.id.custom_timer_stop_text, Intrinsics.areEqual(rightAction, "top.ralriria.apk.widget.BREAST_PAUSE_RIGHT") ? R.drawable.ic_pause : (Intrinsics.areEqual(rightAction, "top.ralriria.apk.widget.BREAST_STOP") ? R.drawable.ic_stop : R.drawable.ic_play), false, null);
                if (!timerData.getRightTimerRunning() && timerData.getRightDuration() <= 0) {
                    backgroundResId = inactiveBgResId;
                } else {
                    backgroundResId = activeBgResId;
                }

                views.setInt(R.id.custom_timer_stop, "setBackgroundResource", backgroundResId);
            }

        }

        /**
         * Returns true, meaning the caller must abort, only when the baby id is null or blank and
         * the widget is not a legacy widget; in that case it also shows a toast and refreshes
         * widgets. Legacy widgets continue even with a null or blank id.
         */
        public final boolean ensureBabySelected(Context context, int widgetId, String babyId) {
            if (babyId == null || StringsKt.isBlank(babyId)) {
                FeedingRecordWidgetProvider.Companion provider = FeedingRecordWidgetProvider.companion;
                if (!provider.isLegacyWidget(context, widgetId)) {
                    Toast.makeText(context, context.getString(R.string.select_baby_first), Toast.LENGTH_SHORT).show();
                    FeedingRecordWidgetProvider.Companion.notifyWidgetsDefault$default(provider, context, null, 2, null);
                    return true;
                }
            }

            return false;
        }

        /**
         * Generic erasure removes the cast, so the original throwable is thrown as-is. The
         * RuntimeException return type only lets callers write throw sneakyThrow(t); the method
         * never returns.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

/*
 * Runs a home-screen widget's sleep timer. The buttons fire broadcasts at
 * FeedingRecordWidgetProvider, and the handlers here carry out start, pause, resume and stop. Each
 * handler resolves the baby id, returns early through checkBabyBound, loads the stored state JSON
 * through the provider and parses it into SleepTimerData. It then writes a new state JSON through
 * saveSleepTimerState, which also stamps sync metadata and schedules a sync. Stopping, or acting
 * on a pause whose timeout was reached, turns the session into a database record through
 * saveSleepRecord, which also queues an upload, clears the timer state and caches a latest-record
 * summary. All timestamps are stored as zone-less "yyyy-MM-dd'T'HH:mm:ss" strings in the device's
 * local time.
 */
package top.ralriria.apk.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import app.database.DatabaseHandler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import logging.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

import top.ralriria.apk.R;

import app.trace.TimerUtils;
import app.trace.UserIdSyncer;
import app.trace.WidgetTimerSyncScheduler;
import app.trace.WidgetUploadScheduler;

/**
 * SleepWidgetController 入睡计时器控制器
 * 
 * 计时时长计算规则（仅取终点时间）：
 * 1) running 状态：
 *    - 有效：createTime <= now，duration = now - createTime
 *    - 无效：回退 recoveredState.duration
 * 2) paused 状态：
 *    - 有效：wakeupTime >= createTime，duration = wakeupTime - createTime
 *    - 无效：回退 recoveredState.duration
 */
public abstract class SleepWidgetController {
    /**
     * All logic lives on this single Companion instance, and the outer class holds no state, so
     * callers go through SleepWidgetController.companion.
     */
    public static final Companion companion = new Companion();

    public static final class Companion {
        public Companion() {
            super();
        }

        /**
         * 入睡 paused 状态的时长计算（仅取终点时间）：
         * - 有效：wakeupTime >= createTime → wakeupTime - createTime
         * - 无效：回退 recoveredState.duration
         */
        public final int computePausedDurationSec(SleepTimerData recoveredState) {
            // A createTime of 0 is the default parseTimerState uses for a missing or unparseable
            // time, so that case and a null wakeupTime both skip to the stored duration.
            long createTime = recoveredState.getCreateTime();
            Long wakeupTime = recoveredState.getWakeupTime();
            if (createTime > 0 && wakeupTime != null) {
                if (wakeupTime.longValue() >= createTime) {
                    return TimerUtils.INSTANCE.elapsedSeconds(createTime, wakeupTime.longValue());
                }
                // This duration is read only for the warning. The value actually returned comes
                // from the clamped read below.
                int duration = recoveredState.getDuration();
                AppLogger.INSTANCE.warn("SleepWidgetController", "[computePausedDurationSec] wakeupTime 小于 createTime，回退 duration: wakeupTime=" + wakeupTime + ", createTime=" + createTime + ", duration=" + duration);
            }
            // Clamps the fallback at zero. Example: wakeupTime 10:00 with createTime 10:05 logs
            // the warning, and a stored duration of -3 returns 0 while 1200 returns 1200.
            return RangesKt.coerceAtLeast(recoveredState.getDuration(), 0);
        }

        /**
         * 入睡 running 状态的时长计算（仅取终点时间 = now）：
         * - 有效：createTime > 0 且 createTime <= now → now - createTime
         * - 无效：回退 recoveredState.duration
         */
        public final int computeRunningDurationSec(SleepTimerData recoveredState, long now) {
            long createTime = recoveredState.getCreateTime();
            // Rejects a missing createTime (0) and a start that lies after now, for example after
            // the device clock moved back. Both cases fall back to the stored duration instead of
            // giving a negative span.
            if (createTime > 0 && createTime <= now) {
                return TimerUtils.INSTANCE.elapsedSeconds(createTime, now);
            }
            AppLogger.INSTANCE.warn("SleepWidgetController", "[computeRunningDurationSec] createTime 异常，回退 duration: createTime=" + createTime + ", now=" + now + ", duration=" + recoveredState.getDuration());
            return RangesKt.coerceAtLeast(recoveredState.getDuration(), 0);
        }

        /**
         * 创建动作 PendingIntent（暂停/继续/结束按钮用）
         */
        public final PendingIntent createActionPendingIntent(Context context, String action, int widgetId, int requestCode) {
            // The explicit component sends the broadcast only to the provider, and the widget id
            // travels as the "appWidgetId" extra.
            Intent intent = new Intent(context, FeedingRecordWidgetProvider.class);
            intent.setAction(action);
            intent.putExtra("appWidgetId", widgetId);
            // Extras are not part of PendingIntent matching. Two widgets sharing an action and
            // request code would therefore share one PendingIntent, and FLAG_UPDATE_CURRENT would
            // overwrite the first widget's id, so callers pass a distinct code per widget and
            // action.
            PendingIntent pendingIntentBroadcast = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            return pendingIntentBroadcast;
        }

        public final PendingIntent createPendingIntent(Context context, int widgetId) {
            Intent intent = new Intent(context, FeedingRecordWidgetProvider.class);
            intent.setAction("top.ralriria.apk.widget.SLEEP_START");
            intent.putExtra("appWidgetId", widgetId);
            // Each widget gets a block of ten request codes, and start takes offset 0. Example:
            // widgetId 4 gives 60 here, and applySleepStatus uses 61, 62 and 63 for pause, resume
            // and stop.
            PendingIntent pendingIntentBroadcast = PendingIntent.getBroadcast(context, 20 + (widgetId * 10), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            return pendingIntentBroadcast;
        }

        public final void handleSleepPause(Context context, int widgetId) {
            try {
                AppLogger logger = AppLogger.INSTANCE;
                logger.info("SleepWidgetController", "[handleSleepPause] 点击暂停");
                FeedingRecordWidgetProvider.Companion provider = FeedingRecordWidgetProvider.companion;
                String babyId = provider.resolveEffectiveBabyId(context, widgetId);
                // A true result means checkBabyBound has already shown the toast and asked for a
                // refresh, so the handler must stop here.
                if (checkBabyBound(context, widgetId, babyId)) {
                    return;
                }
                SleepTimerData timerState = loadTimerState(context, widgetId);
                if (timerState == null) {
                    logger.warn("SleepWidgetController", "[handleSleepPause] 无计时状态，忽略");
                    return;
                }
                // One timestamp is used for the duration. The pause strings below come from a
                // separate new Date(), so the two can differ by a few milliseconds.
                long currentTimeMillis = System.currentTimeMillis();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                String nowStr = simpleDateFormat.format(new Date());
                // A running timer measures now minus createTime. A timer that is already paused
                // keeps its wakeupTime span, so pausing twice does not extend the duration.
                int duration = timerState.isRunning() ? computeRunningDurationSec(timerState, currentTimeMillis) : computePausedDurationSec(timerState);
                JSONObject state = new JSONObject();
                state.put("id", timerState.getId());
                Object jsonNull = JSONObject.NULL;
                Object serverRecordId = timerState.getServerRecordId();
                if (serverRecordId == null) {
                    serverRecordId = jsonNull;
                }
                state.put("serverRecordId", serverRecordId);
                state.put("isExistingRecord", timerState.isExistingRecord());
                state.put("duration", duration);
                // A paused state stores the frozen duration with wakeupTime and pauseTime both set
                // to now. pauseTime later drives the timeout check in handleSleepResume and
                // handleSleepStart.
                state.put("timerRunning", false);
                state.put("createTime", simpleDateFormat.format(new Date(timerState.getCreateTime())));
                state.put("wakeupTime", nowStr);
                Object noteText = timerState.getNoteText();
                if (noteText == null) {
                    noteText = jsonNull;
                }
                state.put("noteText", noteText);
                state.put("pauseTime", nowStr);
                String sleepPosition = timerState.getSleepPositionString();
                if (sleepPosition != null) {
                    // jsonNull is reused to hold the position because the other null fields have
                    // already been written. Moving this step earlier would put the position into
                    // those fields.
                    jsonNull = sleepPosition;
                }
                state.put("sleepPositionString", jsonNull);
                // triggerNow is false, so the sync is queued without the immediate flag that
                // saveSleepRecord uses.
                saveSleepTimerState(context, babyId, state, false);
                FeedingRecordWidgetProvider.Companion.notifyWidgetsDefault$default(provider, context, null, 2, null);
            } catch (JSONException e) {
                // sneakyThrow rethrows the JSONException unchanged without it being declared.
                throw sneakyThrow(e);
            }
        }

        public final void handleSleepResume(Context context, int widgetId, boolean isDark) {
            try {
                AppLogger logger = AppLogger.INSTANCE;
                logger.info("SleepWidgetController", "[handleSleepResume] 点击继续");
                FeedingRecordWidgetProvider.Companion provider = FeedingRecordWidgetProvider.companion;
                String babyId = provider.resolveEffectiveBabyId(context, widgetId);
                if (checkBabyBound(context, widgetId, babyId)) {
                    return;
                }
                SleepTimerData timerState = loadTimerState(context, widgetId);
                if (timerState == null) {
                    logger.warn("SleepWidgetController", "[handleSleepResume] 无计时状态，忽略");
                    return;
                }
                long currentTimeMillis = System.currentTimeMillis();
                // If the pause has outlasted the timeout, the old session is closed as a record
                // and a fresh timer starts instead of resuming. If the save fails, the method
                // returns and the timer stays paused.
                if (TimerUtils.INSTANCE.isTimeoutReached(timerState.getPauseTime(), currentTimeMillis)) {
                    if (!saveSleepRecord(context, widgetId, babyId, timerState, isDark)) {
                        return;
                    }
                    // saveSleepRecord has already removed the stored state keys by this point, so
                    // handleSleepStart reloads state and takes its fresh-timer path.
                    handleSleepStart(context, widgetId, isDark);
                    return;
                }
                // The original createTime is kept, so the resumed session still counts from its
                // first start.
                String createTimeStr = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(timerState.getCreateTime()));
                JSONObject state = new JSONObject();
                state.put("id", timerState.getId());
                Object jsonNull = JSONObject.NULL;
                Object serverRecordId = timerState.getServerRecordId();
                if (serverRecordId == null) {
                    serverRecordId = jsonNull;
                }
                state.put("serverRecordId", serverRecordId);
                state.put("isExistingRecord", timerState.isExistingRecord());
                // Once running again, computeRunningDurationSec measures from createTime, so time
                // spent paused is counted. Example: start 22:00, pause 22:30, resume 22:40, stop
                // 23:00 gives 3600 seconds, not 3000.
                state.put("duration", timerState.getDuration());
                state.put("timerRunning", true);
                state.put("createTime", createTimeStr);
                // Clearing wakeupTime and pauseTime makes later reads treat the timer as live
                // rather than paused.
                state.put("wakeupTime", jsonNull);
                Object noteText = timerState.getNoteText();
                if (noteText == null) {
                    noteText = jsonNull;
                }
                state.put("noteText", noteText);
                state.put("pauseTime", jsonNull);
                String sleepPosition = timerState.getSleepPositionString();
                if (sleepPosition != null) {
                    jsonNull = sleepPosition;
                }
                state.put("sleepPositionString", jsonNull);
                saveSleepTimerState(context, babyId, state, false);
                FeedingRecordWidgetProvider.Companion.notifyWidgetsDefault$default(provider, context, null, 2, null);
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
        }

        public final void handleSleepStart(Context context, int widgetId, boolean isDark) {
            try {
                AppLogger.INSTANCE.info("SleepWidgetController", "[handleSleepStart] 点击入睡了");
                FeedingRecordWidgetProvider.Companion provider = FeedingRecordWidgetProvider.companion;
                String babyId = provider.resolveEffectiveBabyId(context, widgetId);
                if (checkBabyBound(context, widgetId, babyId)) {
                    return;
                }
                // A null result means no timer is stored or its JSON failed to parse; both lead to
                // the fresh-timer branch below.
                SleepTimerData timerState = loadTimerState(context, widgetId);
                long currentTimeMillis = System.currentTimeMillis();
                DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                String nowStr = simpleDateFormat.format(new Date());
                if (timerState != null) {
                    if (!timerState.isRunning()) {
                        Long pauseTime = timerState.getPauseTime();
                        // A paused timer with no pauseTime is never treated as timed out, so it
                        // falls through to resuming the same session.
                        if (pauseTime != null && TimerUtils.INSTANCE.isTimeoutReached(pauseTime, currentTimeMillis)) {
                            if (!saveSleepRecord(context, widgetId, babyId, timerState, isDark)) {
                                return;
                            }
                            // The in-memory timerState still holds the old position after the
                            // stored state is cleared, so the new timer inherits it. The draft is
                            // used only when the old one had none and isDark is true.
                            Object sleepPosition = resolveSleepPosition(context, babyId, timerState, isDark);
                            JSONObject state = new JSONObject();
                            // The new timer takes the current millis as its id and starts at
                            // duration 0. It omits serverRecordId and isExistingRecord, which
                            // parse back as null and false, so its eventual save is a new record.
                            state.put("id", String.valueOf(currentTimeMillis));
                            state.put("duration", 0);
                            state.put("timerRunning", true);
                            state.put("createTime", nowStr);
                            Object jsonNull = JSONObject.NULL;
                            state.put("wakeupTime", jsonNull);
                            state.put("noteText", jsonNull);
                            state.put("pauseTime", jsonNull);
                            if (sleepPosition == null) {
                                sleepPosition = jsonNull;
                            }
                            state.put("sleepPositionString", sleepPosition);
                            saveSleepTimerState(context, babyId, state, false);
                            FeedingRecordWidgetProvider.Companion.notifyWidgetsDefault$default(provider, context, null, 2, null);
                            return;
                        }
                        // This branch is reached for a pause still within the timeout. It resumes
                        // the same session like handleSleepResume does, but it also fills in a
                        // missing position from the draft when isDark is true.
                        String createTimeStr = simpleDateFormat.format(new Date(timerState.getCreateTime()));
                        int duration = timerState.getDuration();
                        Object sleepPosition = resolveSleepPosition(context, babyId, timerState, isDark);
                        JSONObject state = new JSONObject();
                        state.put("id", timerState.getId());
                        Object jsonNull = JSONObject.NULL;
                        Object serverRecordId = timerState.getServerRecordId();
                        if (serverRecordId == null) {
                            serverRecordId = jsonNull;
                        }
                        state.put("serverRecordId", serverRecordId);
                        state.put("isExistingRecord", timerState.isExistingRecord());
                        state.put("duration", duration);
                        state.put("timerRunning", true);
                        state.put("createTime", createTimeStr);
                        state.put("wakeupTime", jsonNull);
                        Object noteText = timerState.getNoteText();
                        if (noteText == null) {
                            noteText = jsonNull;
                        }
                        state.put("noteText", noteText);
                        state.put("pauseTime", jsonNull);
                        if (sleepPosition == null) {
                            sleepPosition = jsonNull;
                        }
                        state.put("sleepPositionString", sleepPosition);
                        saveSleepTimerState(context, babyId, state, false);
                    } else {
                        // Pressing start while the timer is already running writes nothing and
                        // skips the refresh.
                        return;
                    }
                } else {
                    // With no stored timer there is no earlier position, so only the draft can
                    // supply one, and only when isDark is true.
                    Object sleepPosition = resolveSleepPosition(context, babyId, null, isDark);
                    JSONObject state = new JSONObject();
                    state.put("id", String.valueOf(currentTimeMillis));
                    state.put("duration", 0);
                    state.put("timerRunning", true);
                    state.put("createTime", nowStr);
                    Object jsonNull = JSONObject.NULL;
                    state.put("wakeupTime", jsonNull);
                    state.put("noteText", jsonNull);
                    state.put("pauseTime", jsonNull);
                    if (sleepPosition == null) {
                        sleepPosition = jsonNull;
                    }
                    state.put("sleepPositionString", sleepPosition);
                    saveSleepTimerState(context, babyId, state, false);
                }
                // This refresh runs for the no-timer and resume branches. The timed-out and
                // already-running branches have returned earlier.
                FeedingRecordWidgetProvider.Companion.notifyWidgetsDefault$default(provider, context, null, 2, null);
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
        }

        /**
         * No JSON is built here, so there is no JSONException to wrap.
         */
        public final void handleSleepStop(Context context, int widgetId, boolean isDark) {
            AppLogger logger = AppLogger.INSTANCE;
            logger.info("SleepWidgetController", "[handleSleepStop] 点击结束");
            FeedingRecordWidgetProvider.Companion provider = FeedingRecordWidgetProvider.companion;
            String babyId = provider.resolveEffectiveBabyId(context, widgetId);
            if (checkBabyBound(context, widgetId, babyId)) {
                return;
            }
            SleepTimerData timerState = loadTimerState(context, widgetId);
            if (timerState == null) {
                logger.warn("SleepWidgetController", "[handleSleepStop] 无计时状态，忽略");
                return;
            }
            // The result is ignored. If the save fails, the stored timer remains as it was, and
            // the widgets are refreshed either way.
            saveSleepRecord(context, widgetId, babyId, timerState, isDark);
            FeedingRecordWidgetProvider.Companion.notifyWidgetsDefault$default(provider, context, null, 2, null);
        }

        public final String loadSleepPositionDraft(Context context, String babyId) {
            String trimmed;
            // A null or blank baby id has no draft, so preferences are not read.
            if (babyId == null || StringsKt.isBlank(babyId)) {
                return null;
            }
            // The key uses babyId untrimmed, and mode 0 is Context.MODE_PRIVATE.
            String string = context.getSharedPreferences("feeding_widget_prefs", 0).getString("trace_board_sleep_position_draft_" + babyId, null);
            // Surrounding whitespace is trimmed, and a whitespace-only draft counts as absent.
            if (string != null && (trimmed = StringsKt.trim(string).toString()) != null && trimmed.length() > 0) {
                return trimmed;
            }
            return null;
        }

        public final SleepTimerData loadTimerState(Context context, int widgetId) {
            FeedingRecordWidgetProvider.Companion companion = FeedingRecordWidgetProvider.companion;
            // The provider supplies the raw JSON string for this widget, and parseTimerState turns
            // a missing, empty or malformed string into null.
            return parseTimerState(companion.getSleepTimerState(context, widgetId));
        }

        public final Long parseTimeToMillis(String timeStr) {
            // The empty default from optString lands here as null, and parseTimerState then uses 0
            // for createTime.
            if (timeStr == null || timeStr.length() == 0) {
                return null;
            }
            return FeedingWidgetHelpers.companion.parseIso8601ToMillis(timeStr);
        }

        public final SleepTimerData parseTimerState(String json) {
            if (json != null && json.length() != 0) {
                try {
                    // Each missing field takes a default: id "", duration 0, running false and
                    // isExistingRecord false. Optional times and strings become null.
                    JSONObject object = new JSONObject(json);
                    String id = object.optString("id", "");
                    int duration = object.optInt("duration", 0);
                    boolean running = object.optBoolean("timerRunning", false);
                    Long createTimeMillis = parseTimeToMillis(object.optString("createTime", ""));
                    // A createTime that cannot be parsed becomes 0, which both compute methods
                    // treat as invalid, so they use the stored duration.
                    long createTime = createTimeMillis != null ? createTimeMillis.longValue() : 0L;
                    FeedingWidgetHelpers.Companion helpers = FeedingWidgetHelpers.companion;
                    Long wakeupTime = parseTimeToMillis(helpers.optNonEmptyString(object, "wakeupTime"));
                    Long pauseTime = parseTimeToMillis(helpers.optNonEmptyString(object, "pauseTime"));
                    String sleepPositionString = helpers.optNonEmptyString(object, "sleepPositionString");
                    String noteText = helpers.optNonEmptyString(object, "noteText");
                    String serverRecordId = helpers.optNonEmptyString(object, "serverRecordId");
                    boolean existingRecord = object.optBoolean("isExistingRecord", false);
                    return new SleepTimerData(id, duration, running, createTime, wakeupTime, pauseTime, sleepPositionString, noteText, serverRecordId, existingRecord);
                } catch (Exception e) {
                    AppLogger.INSTANCE.error("SleepWidgetController", "Parse sleep timer state failed: " + e.getMessage());
                }
            }
            return null;
        }

        /**
         * 解析入睡时的姿势：计时器状态优先，否则按需读取草稿
         */
        public final String resolveSleepPosition(Context context, String babyId, SleepTimerData recoveredState, boolean isDark) {
            // The draft is loaded only when isDark is true, and a position stored on the timer
            // always wins over it.
            return pickSleepPosition(recoveredState != null ? recoveredState.getSleepPositionString() : null, isDark ? loadSleepPositionDraft(context, babyId) : null, isDark);
        }

        /**
         * 计时器中的姿势优先；仅当 useDraft=true 时才回退到草稿
         */
        public final String pickSleepPosition(String timerPosition, String draftPosition, boolean useDraft) {
            // Examples: ("side", "back", true) gives "side", (null, "back", true) gives "back",
            // and (null, "back", false) gives null.
            if (timerPosition != null) {
                return timerPosition;
            }
            return useDraft ? draftPosition : null;
        }

        /**
         * 保存入睡记录到数据库（入睡模式使用 wakeupTime）
         */
        public final boolean saveSleepRecord(Context context, int widgetId, String babyId, SleepTimerData recoveredState, boolean isDark) {
            try {
                String effectiveBabyId;
                long currentTimeMillis = System.currentTimeMillis();
                // The same currentTimeMillis feeds the duration, the wakeup time and updated_at,
                // so the three agree.
                int duration = recoveredState.isRunning() ? computeRunningDurationSec(recoveredState, currentTimeMillis) : computePausedDurationSec(recoveredState);
                DatabaseHandler databaseHandler = DatabaseHandler.getInstance(context);
                // initDatabase is called before every save through the shared instance.
                databaseHandler.initDatabase();
                // If the caller has no baby id, it is resolved again from the widget. The local
                // babyId stays null and is still what the later state clear uses.
                if (babyId != null) {
                    effectiveBabyId = babyId;
                } else {
                    effectiveBabyId = FeedingRecordWidgetProvider.companion.resolveEffectiveBabyId(context, widgetId);
                }
                // No baby means nothing is written and the timer state is untouched. The false
                // result makes the resume and start paths return without starting a new timer.
                if (effectiveBabyId == null || StringsKt.isBlank(effectiveBabyId)) {
                    Toast.makeText(context, context.getString(R.string.widget_toast_baby_not_selected), Toast.LENGTH_SHORT).show();
                    return false;
                }
                DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                String updatedAtStr = simpleDateFormat.format(new Date(currentTimeMillis));
                TimerUtils timerUtils = TimerUtils.INSTANCE;
                // The record's wakeupTime is derived from state, duration and now by
                // resolveWakeupTime, not read directly from the timer.
                long wakeupMillis = timerUtils.resolveWakeupTime(recoveredState.isRunning(), recoveredState.getCreateTime(), currentTimeMillis, recoveredState.getWakeupTime(), recoveredState.getPauseTime(), duration);
                String wakeupTimeStr = simpleDateFormat.format(new Date(wakeupMillis));
                long createTime = recoveredState.getCreateTime();
                String createTimeStr = simpleDateFormat.format(new Date(createTime));
                String sleepPosition = resolveSleepPosition(context, babyId, recoveredState, isDark);
                JSONObject recordData = new JSONObject();
                recordData.put("duration", duration);
                recordData.put("wakeupTime", wakeupTimeStr);
                // A blank or missing position is left out of record_data rather than written as an
                // empty value.
                if (sleepPosition != null && !StringsKt.isBlank(sleepPosition)) {
                    recordData.put("sleepPositionString", sleepPosition);
                }
                int saveResult;
                try {
                    // The row id comes from TimerUtils.resolveTimerId using the local id and
                    // server id. isExistingRecord is passed as the second argument, server_ts
                    // starts at 0, and note may be null.
                    saveResult = databaseHandler.saveSleepRecord(MapsKt.mapOf(TuplesKt.to("record_id", timerUtils.resolveTimerId(recoveredState.getId(), recoveredState.getServerRecordId())), TuplesKt.to("baby_id", effectiveBabyId), TuplesKt.to("trace_type", "trace_type_sleep"), TuplesKt.to("record_data", recordData.toString()), TuplesKt.to("note", recoveredState.getNoteText()), TuplesKt.to("from_source", "widget"), TuplesKt.to("created_at", createTimeStr), TuplesKt.to("updated_at", updatedAtStr), TuplesKt.to("server_ts", 0L)), recoveredState.isExistingRecord());
                } catch (Exception e) {
                    // A thrown save error keeps the running or paused timer, so the session is not
                    // lost.
                    AppLogger.INSTANCE.error("SleepWidgetController", "睡眠记录保存失败，保留计时: " + e.getMessage());
                    return false;
                }
                // A result of zero or less also counts as failure, and the timer state stays
                // stored.
                if (saveResult <= 0) {
                    return false;
                }
                if (saveResult > 0) {
                    // The upload is queued with the stop action as its reason even when the save
                    // came from a timeout in resume or start.
                    WidgetUploadScheduler.INSTANCE.enqueueUpload(context, effectiveBabyId, "top.ralriria.apk.widget.SLEEP_STOP");
                }
                // This clears the timer state and sets triggerNow to true for an immediate sync.
                // It uses the passed babyId, so with a null babyId only the default key is removed
                // and no sync is queued.
                saveSleepTimerState(context, babyId, null, saveResult > 0);
                JSONObject latestRecordData = new JSONObject();
                latestRecordData.put("duration", duration);
                latestRecordData.put("wakeupTime", wakeupTimeStr);
                if (sleepPosition != null && !StringsKt.isBlank(sleepPosition)) {
                    latestRecordData.put("sleepPositionString", sleepPosition);
                }
                // The cached latest record repeats duration, wakeupTime and position, with
                // createTime as a string. A null note becomes "".
                JSONObject latestRecord = new JSONObject();
                latestRecord.put("createTime", createTimeStr);
                latestRecord.put("recordData", latestRecordData);
                String note = recoveredState.getNoteText();
                if (note == null) {
                    note = "";
                }
                latestRecord.put("note", note);
                String string = latestRecord.toString();
                // The summary is stored under the trace type key for this baby.
                FeedingRecordWidgetProvider.companion.saveLatestRecordsForBaby(context, effectiveBabyId, MapsKt.mapOf(TuplesKt.to("trace_type_sleep", string)));
                return true;
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
        }

        public final void saveSleepTimerState(Context context, String babyId, JSONObject state, boolean triggerNow) {
            // Timer state and sync metadata share the store named "FlutterSharedPreferences", and
            // mode 0 is private.
            SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", 0);
            // The state key comes from the provider and uses the untrimmed id, while the sync
            // metadata keys below use the trimmed id.
            String sleepTimerKey = babyId != null ? FeedingRecordWidgetProvider.companion.sleepTimerKey(babyId) : null;
            String trimmedBabyId = babyId != null ? StringsKt.trim(babyId).toString() : null;
            // A whitespace-only baby id is treated as missing, so no sync metadata is written and
            // no sync is queued.
            if (trimmedBabyId != null && trimmedBabyId.length() <= 0) {
                trimmedBabyId = null;
            }
            String updateTsKey = trimmedBabyId != null ? "active_timer_sync_update_ts:".concat(trimmedBabyId) + ":sleep" : null;
            String serverTsKey = trimmedBabyId != null ? "active_timer_sync_server_ts:".concat(trimmedBabyId) + ":sleep" : null;
            if (state != null) {
                UserIdSyncer userIdSyncer = UserIdSyncer.INSTANCE;
                String stateKey = sleepTimerKey == null ? "active_sleep_timer_state" : sleepTimerKey;
                // syncUserId receives the new state together with the JSON currently stored under
                // the key about to be replaced, before the write.
                userIdSyncer.syncUserId(state, sharedPreferences.getString(stateKey, null), sharedPreferences);
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (state != null) {
                // Writing the per-baby key removes the shared default key, so only one copy of the
                // state remains.
                if (sleepTimerKey != null && !StringsKt.isBlank(sleepTimerKey)) {
                    editor.putString(sleepTimerKey, state.toString());
                    editor.remove("active_sleep_timer_state");
                } else {
                    editor.putString("active_sleep_timer_state", state.toString());
                }
            } else {
                // A null state means the timer ended, so both the per-baby key and the default key
                // are removed.
                if (sleepTimerKey != null && !StringsKt.isBlank(sleepTimerKey)) {
                    editor.remove(sleepTimerKey);
                }
                editor.remove("active_sleep_timer_state");
            }
            Long updateTs = null;
            if (updateTsKey != null && !StringsKt.isBlank(updateTsKey)) {
                // The update stamp always moves forward. Example: a previous 1000 with now 900
                // after a clock change stores 1001, while a previous 1000 with now 2000 stores
                // 2000.
                long maxTs = Math.max(System.currentTimeMillis(), sharedPreferences.getLong(updateTsKey, 0L) + 1);
                updateTs = Long.valueOf(maxTs);
                editor.putLong(updateTsKey, maxTs);
                if (serverTsKey != null && !StringsKt.isBlank(serverTsKey)) {
                    // Removing the server stamp leaves the local state marked as changed since the
                    // last server acknowledgement.
                    editor.remove(serverTsKey);
                }
                AppLogger.INSTANCE.info("SleepWidgetController", "[saveSleepTimerState] 标记本地 sync meta dirty, babyId=" + trimmedBabyId + ", updateTs=" + updateTs + ", hasState=" + (state != null));
            } else {
                AppLogger.INSTANCE.warn("SleepWidgetController", "[saveSleepTimerState] babyId 为空，无法标记 active timer sync meta");
            }
            // apply() writes the preferences asynchronously. The sync below is queued after this
            // call, without waiting for the write to reach disk.
            editor.apply();
            if (trimmedBabyId == null || StringsKt.isBlank(trimmedBabyId)) {
                return;
            }
            // The sync is queued for the "sleep" timer type. triggerNow is true only from
            // saveSleepRecord in this code.
            WidgetTimerSyncScheduler.INSTANCE.enqueueSync(context, trimmedBabyId, "sleep", "sleep_state_saved", triggerNow);
            long loggedUpdateTs = updateTs != null ? updateTs.longValue() : -1L;
            AppLogger.INSTANCE.debug("SleepWidgetController", "[saveSleepTimerState] 已触发 active timer 即时上传, babyId=" + trimmedBabyId + ", updateTs=" + loggedUpdateTs + ", hasState=" + (state != null));
        }

        public final void bindButton(RemoteViews views, int iconId, int labelId, int iconRes, boolean isEdit, String text) {
            // The icon is always set and shown. The label is shown only when isEdit is true, and a
            // null text keeps whatever label the view already has.
            views.setImageViewResource(iconId, iconRes);
            views.setViewVisibility(iconId, View.VISIBLE);
            if (isEdit) {
                if (text != null) {
                    views.setTextViewText(labelId, text);
                }
                views.setViewVisibility(labelId, View.VISIBLE);
            } else {
                views.setViewVisibility(labelId, View.GONE);
            }
        }

        public final void applySleepStatus(Context context, RemoteViews views, int widgetId, SleepTimerData state, int pauseBtnBgRes) {
            PendingIntent pauseIntent;
            // The same toggle view runs pause while running and resume while paused, each with its
            // own request code offset (1 or 2) in the widget's block.
            if (state.isRunning()) {
                pauseIntent = createActionPendingIntent(context, "top.ralriria.apk.widget.SLEEP_PAUSE", widgetId, 21 + (widgetId * 10));
            } else {
                pauseIntent = createActionPendingIntent(context, "top.ralriria.apk.widget.SLEEP_RESUME", widgetId, 22 + (widgetId * 10));
            }
            views.setOnClickPendingIntent(R.id.custom_timer_toggle, pauseIntent);
            // isEdit is false for both buttons, so their text labels are hidden and only the icons
            // are shown.
            bindButton(views, R.id.custom_timer_toggle_icon, R.id.custom_timer_toggle_text, state.isRunning() ? R.drawable.ic_timer_pause : R.drawable.ic_timer_resume, false, null);
            views.setInt(R.id.custom_timer_toggle, "setBackgroundResource", pauseBtnBgRes);
            // Stop uses offset 3. Example: widgetId 2 gives 43 for stop, 41 for pause and 42 for
            // resume.
            views.setOnClickPendingIntent(R.id.custom_timer_stop, createActionPendingIntent(context, "top.ralriria.apk.widget.SLEEP_STOP", widgetId, 23 + (widgetId * 10)));
            bindButton(views, R.id.custom_timer_stop_icon, R.id.custom_timer_stop_text, R.drawable.ic_timer_stop, false, null);
            views.setInt(R.id.custom_timer_stop, "setBackgroundResource", R.drawable.bg_timer_end_button);
        }

        /**
         * 检查 baby 是否已绑定，未绑定则 Toast 并刷新
         */
        public final boolean checkBabyBound(Context context, int widgetId, String babyId) {
            // Only a non-legacy widget with a blank baby id is blocked. A legacy widget goes ahead
            // with a null id, and its state then goes to the default key without sync.
            if ((babyId == null || StringsKt.isBlank(babyId)) && !FeedingRecordWidgetProvider.companion.isLegacyWidget(context, widgetId)) {
                Toast.makeText(context, context.getString(R.string.widget_toast_not_bound), Toast.LENGTH_SHORT).show();
                FeedingRecordWidgetProvider.Companion.notifyWidgetsDefault$default(FeedingRecordWidgetProvider.companion, context, null, 2, null);
                return true;
            }
            return false;
        }

        /**
         * 不声明受检异常地原样重新抛出
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to the inferred T lets a checked exception leave without a throws clause.
            // The RuntimeException return type lets callers write "throw sneakyThrow(e)" so that
            // flow visibly ends.
            throw (T) thrown;
        }
    }

    /**
     * A parsed snapshot of one stored sleep timer. Times are epoch millis, a createTime of 0 means
     * unknown, and wakeupTime and pauseTime are null unless the timer was paused.
     */
    public static final class SleepTimerData {
        public final String id;
        /**
         * duration is the only field that is not final. Because equals and hashCode include it,
         * changing it on an instance held in a hash-based collection leaves that instance under
         * its old hash.
         */
        public int duration;
        public final boolean running;
        public final long createTime;
        public final Long wakeupTime;
        public final Long pauseTime;
        public final String sleepPositionString;
        public final String noteText;
        public final String serverRecordId;
        public final boolean existingRecord;

        public SleepTimerData(String id, int duration, boolean running, long createTime, Long wakeupTime, Long pauseTime, String sleepPositionString, String noteText, String serverRecordId, boolean existingRecord) {
            this.id = id;
            this.duration = duration;
            this.running = running;
            this.createTime = createTime;
            this.wakeupTime = wakeupTime;
            this.pauseTime = pauseTime;
            this.sleepPositionString = sleepPositionString;
            this.noteText = noteText;
            this.serverRecordId = serverRecordId;
            this.existingRecord = existingRecord;
        }

        public final long getCreateTime() {
            return this.createTime;
        }

        public final int getDuration() {
            return this.duration;
        }

        public final String getId() {
            return this.id;
        }

        public final String getNoteText() {
            return this.noteText;
        }

        public final Long getPauseTime() {
            return this.pauseTime;
        }

        public final String getServerRecordId() {
            return this.serverRecordId;
        }

        public final String getSleepPositionString() {
            return this.sleepPositionString;
        }

        public final boolean isRunning() {
            return this.running;
        }

        public final Long getWakeupTime() {
            return this.wakeupTime;
        }

        public final boolean isExistingRecord() {
            return this.existingRecord;
        }

        @Override
        public String toString() {
            // Only four of the ten fields are printed, so two instances with the same text can
            // still be unequal.
            return "SleepTimerData(id=" + this.id + ",duration=" + this.duration + ",running=" + this.running + ",createTime=" + this.createTime + ")";
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof SleepTimerData)) {
                return false;
            }
            SleepTimerData sleepTimerData = (SleepTimerData) other;
            // Every one of the ten fields takes part in equality, and nullable fields are compared
            // null-safely.
            return Intrinsics.areEqual(this.id, sleepTimerData.id) && this.duration == sleepTimerData.duration && this.running == sleepTimerData.running && this.createTime == sleepTimerData.createTime && Intrinsics.areEqual(this.wakeupTime, sleepTimerData.wakeupTime) && Intrinsics.areEqual(this.pauseTime, sleepTimerData.pauseTime) && Intrinsics.areEqual(this.sleepPositionString, sleepTimerData.sleepPositionString) && Intrinsics.areEqual(this.noteText, sleepTimerData.noteText) && Intrinsics.areEqual(this.serverRecordId, sleepTimerData.serverRecordId) && this.existingRecord == sleepTimerData.existingRecord;
        }

        @Override
        public int hashCode() {
            // id is dereferenced without a null check, so instances need a non-null id.
            // parseTimerState supplies optString with a "" fallback.
            int hash = ((((((((this.id.hashCode() * 31) + Integer.hashCode(this.duration)) * 31) + Boolean.hashCode(this.running)) * 31) + Long.hashCode(this.createTime)) * 31) + (this.wakeupTime == null ? 0 : this.wakeupTime.hashCode())) * 31;
            Long pause = this.pauseTime;
            int hash2 = (hash + (pause == null ? 0 : pause.hashCode())) * 31;
            String position = this.sleepPositionString;
            int hash3 = (hash2 + (position == null ? 0 : position.hashCode())) * 31;
            String note = this.noteText;
            int hash4 = (hash3 + (note == null ? 0 : note.hashCode())) * 31;
            String recordId = this.serverRecordId;
            return ((hash4 + (recordId != null ? recordId.hashCode() : 0)) * 31) + Boolean.hashCode(this.existingRecord);
        }
    }
}

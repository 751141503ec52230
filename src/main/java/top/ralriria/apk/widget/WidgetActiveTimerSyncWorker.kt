/*
 * Uploads the stored state of one widget timer for one baby to the server as a background
 * WorkManager job, then writes the server's accepted snapshot back into the same preference file.
 * doWork checks the input, session, token, baby sharing and unlock status, and the local update
 * stamp before it builds a JSON payload and posts it. Transport errors, retryable HTTP codes and
 * retryable API results return Result.retry, and other failures end with success so the job is not
 * run again. The write-back holds LockHolder's lock, checks the session again and drops responses
 * older than the latest local update stamp.
 */
package top.ralriria.apk.widget

import android.content.Context
import android.content.SharedPreferences
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.database.DatabaseHandler
import flutter.sharedprefs.LockHolder
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import logging.AppLogger

/**
 * Needs baby_id and timer_type in the input data. source_action is only logged, and suppress_alert
 * matters only when no timer state is stored.
 */
class WidgetActiveTimerSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    private val repository = DatabaseHandler.getInstance(applicationContext)
    /**
     * This one preference file holds the auth session and token, the server URL flags, the timer
     * states and the sync stamps, and saveSnapshot writes to it.
     */
    private val prefs = applicationContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /**
     * Runs on the IO dispatcher because the database calls and the HttpURLConnection calls block.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val startTs = System.currentTimeMillis()
        val babyId = inputData.getString("baby_id")?.trim().orEmpty()
        // Lowercasing lets "Sleep" match "sleep". The custom timer pattern also accepts only
        // lowercase letters.
        val timerType = inputData.getString("timer_type")
            ?.trim()
            ?.lowercase(Locale.ROOT)
            .orEmpty()
        val sourceAction = inputData.getString("source_action")?.trim().orEmpty()
        val suppressAlert = inputData.getBoolean("suppress_alert", false)
        AppLogger.info(
            "WidgetTimerSyncWorker",
            "[WidgetTimerSync] worker enter workerId=${id} attempt=${runAttemptCount} source=$sourceAction babyId=$babyId timerType=$timerType"
        )

        // Bad input ends with success instead of retry because running the job again with the same
        // input data cannot change the outcome.
        if (babyId.isBlank() || !isKnownTimerType(timerType)) {
            AppLogger.warn(
                "WidgetTimerSyncWorker",
                "[WidgetTimerSync] stop invalid input source=$sourceAction babyId=$babyId timerType=$timerType"
            )
            return@withContext Result.success()
        }

        // The database must be opened before canSyncBaby reads the baby row.
        repository.initDatabase()
        val authSessionId = prefs.getString("auth_session_id", null)
        // A session id of "transition" counts as no session, so nothing is uploaded.
        if (authSessionId.isNullOrBlank() || authSessionId == "transition") {
            return@withContext Result.success()
        }
        val token = prefs.getString("auth_token", null)
        if (token.isNullOrBlank()) {
            AppLogger.info(
                "WidgetTimerSyncWorker",
                "[WidgetTimerSync] stop canSync=false reason=no_token babyId=$babyId timerType=$timerType"
            )
            return@withContext Result.success()
        }

        if (!canSyncBaby(babyId)) {
            AppLogger.info(
                "WidgetTimerSyncWorker",
                "[WidgetTimerSync] stop canSync=false babyId=$babyId timerType=$timerType"
            )
            return@withContext Result.success()
        }

        // The read defaults to 0 when no stamp is stored, so a timer must have a positive local
        // stamp before it can be uploaded.
        val localUpdateTs = getLocalUpdateTs(babyId, timerType)
        if (localUpdateTs <= 0L) {
            AppLogger.info(
                "WidgetTimerSyncWorker",
                "[WidgetTimerSync] stop no local update_ts babyId=$babyId timerType=$timerType"
            )
            return@withContext Result.success()
        }

        val timerDataObj = loadTimerDataFromPrefs(babyId, timerType)
        val url = "${getServerUrl().trimEnd('/')}/api/babies/$babyId/active-timer-sync"
        val payloadObj = JSONObject().apply {
            put("timer_type", timerType)
            put("update_ts", localUpdateTs)
            // Timer state that is missing or cannot be parsed is sent as an explicit JSON null, so
            // the timer_data key is always in the payload.
            put("timer_data", timerDataObj ?: JSONObject.NULL)
            // 无计时数据且无需弹提醒时，附带抑制标记。
            if (timerDataObj == null && suppressAlert) {
                put("suppress_alert", true)
            }
        }

        AppLogger.info(
            "WidgetTimerSyncWorker",
            "[WidgetTimerSync] upload start source=$sourceAction babyId=$babyId timerType=$timerType localUpdateTs=$localUpdateTs hasTimerData=${timerDataObj != null}"
        )

        // Checks the session again just before the request, so a logout or account switch during
        // payload preparation does not send the old token.
        if (prefs.getString("auth_session_id", null) != authSessionId) {
            return@withContext Result.success()
        }
        // Any exception from postJson, including a connect or read timeout, asks WorkManager to
        // retry.
        val response = try {
            postJson(url, token, payloadObj.toString())
        } catch (e: Exception) {
            AppLogger.error(
                "WidgetTimerSyncWorker",
                "[WidgetTimerSync] upload exception babyId=$babyId timerType=$timerType error=${e.message}",
                e
            )
            return@withContext Result.retry()
        }

        if (isRetryableHttpCode(response.code)) {
            AppLogger.warn(
                "WidgetTimerSyncWorker",
                "[WidgetTimerSync] retry by http status babyId=$babyId timerType=$timerType httpCode=${response.code}"
            )
            return@withContext Result.retry()
        }

        // Codes that cannot be retried, such as 401 or 404, end the work. The logged body is cut
        // to 400 characters.
        if (response.code !in 200..299) {
            // 不可重试的错误码直接结束，不再重试。
            AppLogger.warn(
                "WidgetTimerSyncWorker",
                "[WidgetTimerSync] stop by non-2xx babyId=$babyId timerType=$timerType httpCode=${response.code} body=${response.body.take(400)}"
            )
            return@withContext Result.success()
        }

        val parsed = parseSyncResponse(response.body)
        // parseSyncResponse sets retryable for retryable API codes, a missing data object, missing
        // stamps or an unparsable body.
        if (parsed.retryable) {
            return@withContext Result.retry()
        }
        if (!parsed.success || parsed.snapshot == null) {
            return@withContext Result.success()
        }
        val snapshot = parsed.snapshot

        // 加锁串行化本地 prefs 写入。
        synchronized(LockHolder.getLock()) {
            // Checked again under the lock because the session may have changed while the request
            // was running.
            if (prefs.getString("auth_session_id", null) != authSessionId) return@withContext Result.success()
            val latestLocalUpdateTs = getLocalUpdateTs(babyId, timerType)
            // Equal stamps are accepted. Example: if a widget tap stored local stamp 1700 while a
            // response stamped 1650 was in flight, that response is dropped, and the newer state
            // waits for its own sync.
            if (snapshot.updateTs < latestLocalUpdateTs) {
                AppLogger.info(
                    "WidgetTimerSyncWorker",
                    "[WidgetTimerSync] ignore stale response babyId=$babyId timerType=$timerType responseUpdateTs=${snapshot.updateTs} latestLocalUpdateTs=$latestLocalUpdateTs"
                )
                return@withContext Result.success()
            }
            saveSnapshot(babyId, timerType, snapshot.timerData, snapshot.updateTs, snapshot.serverTs)
        }

        val costMs = System.currentTimeMillis() - startTs
        AppLogger.info(
            "WidgetTimerSyncWorker",
            "[WidgetTimerSync] done source=$sourceAction babyId=$babyId timerType=$timerType updateTs=${snapshot.updateTs} serverTs=${snapshot.serverTs} costMs=$costMs"
        )
        Result.success()
    }

    /**
     * Sends the body as UTF-8 with the bearer token and waits up to 15 seconds each to connect and
     * to read. Exceptions pass to doWork, and the connection is disconnected even when one is
     * thrown.
     */
    private fun postJson(url: String, token: String, body: String): HttpResult {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 15000
            doInput = true
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
        }
        return try {
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body)
                writer.flush()
            }
            val code = conn.responseCode
            // Non-2xx bodies come from the error stream. When that stream is null, the body
            // becomes an empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val responseText = stream?.use { input ->
                BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { it.readText() }
            }.orEmpty()
            HttpResult(code = code, body = responseText)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * A baby can sync only when its row exists, it is shared, and WidgetPremiumAccess reports it
     * unlocked at the current time.
     */
    private fun canSyncBaby(babyId: String): Boolean {
        val baby = repository.getBabyById(babyId)
        if (baby == null) {
            AppLogger.warn(
                "WidgetTimerSyncWorker",
                "[WidgetTimerSync] canSync=false baby not found babyId=$babyId"
            )
            return false
        }
        // is_join may be stored as a Boolean, a number (1 means joined) or a string ("1" or "true"
        // in any case). Any other type counts as not joined.
        val isJoinedBaby = when (val raw = baby["is_join"]) {
            is Boolean -> raw
            is Number -> raw.toInt() == 1
            is String -> raw == "1" || raw.equals("true", ignoreCase = true)
            else -> false
        }
        // A share code that is blank after trimming counts as absent.
        val shareCode = (baby["share_code"] as? String)?.trim()
        val hasShareCode = !shareCode.isNullOrEmpty()

        // 非共享宝宝不做远端同步
        // 采用 is_join 或 share_code 判定共享宝宝。
        if (!isJoinedBaby && !hasShareCode) {
            AppLogger.info(
                "WidgetTimerSyncWorker",
                "[WidgetTimerSync] canSync=false reason=baby_not_shared babyId=$babyId isJoin=$isJoinedBaby shareCodePresent=$hasShareCode ownerId=${maskOwnerId(baby["owner_id"]?.toString()?.trim().orEmpty())}"
            )
            return false
        }

        val ownerId = baby["owner_id"]?.toString()?.trim().orEmpty()

        // 宝宝功能到期后停止远端同步
        if (!WidgetPremiumAccess.INSTANCE.isBabyUnlocked(applicationContext, babyId, System.currentTimeMillis())) {
            AppLogger.info(
                "WidgetTimerSyncWorker",
                "[WidgetTimerSync] canSync=false reason=baby_feature_expired babyId=$babyId isJoin=$isJoinedBaby shareCodePresent=$hasShareCode ownerId=${maskOwnerId(ownerId)}"
            )
            return false
        }

        return true
    }

    /**
     * Reads the baby-scoped key first. If the scoped value exists but is not valid JSON, this
     * returns null and does not try the legacy key.
     */
    private fun loadTimerDataFromPrefs(babyId: String, timerType: String): JSONObject? {
        val key = when {
            timerType == "sleep" -> FeedingRecordWidgetProvider.companion.sleepTimerKey(babyId)
            timerType == "breast" -> FeedingRecordWidgetProvider.companion.breastTimerKey(babyId)
            isCustomTimerType(timerType) -> customTimerStateKey(babyId, timerType)
            else -> return null
        }
        // Only sleep and breast have legacy keys that are not scoped by baby. Custom timers have
        // no fallback.
        val legacyKey = when (timerType) {
            "sleep" -> "active_sleep_timer_state"
            "breast" -> "active_breast_timer_state"
            else -> null
        }
        // 先读作用域键，缺失时兼容旧键。
        val raw = prefs.getString(key, null)?.trim()
        if (!raw.isNullOrEmpty()) {
            return try {
                JSONObject(raw)
            } catch (e: Exception) {
                AppLogger.warn(
                    "WidgetTimerSyncWorker",
                    "[WidgetTimerSync] parse scoped timer_data failed babyId=$babyId timerType=$timerType key=$key err=${e.message}"
                )
                null
            }
        }

        // Reached only when the scoped value is missing or blank.
        val fallbackKey = legacyKey ?: return null
        val legacyRaw = prefs.getString(fallbackKey, null)?.trim()
        if (legacyRaw.isNullOrEmpty()) return null
        return try {
            JSONObject(legacyRaw)
        } catch (e: Exception) {
            AppLogger.warn(
                "WidgetTimerSyncWorker",
                "[WidgetTimerSync] parse legacy timer_data failed babyId=$babyId timerType=$timerType key=$fallbackKey err=${e.message}"
            )
            null
        }
    }

    private fun getLocalUpdateTs(babyId: String, timerType: String): Long {
        return prefs.getLong(updateTsKey(babyId, timerType), 0L)
    }

    /**
     * Stores the server's timer state under the scoped key, or removes it when the server sent
     * none. The legacy key is removed in both cases, so loadTimerDataFromPrefs cannot fall back to
     * stale data later. Both stamps go into the same edit.
     */
    private fun saveSnapshot(
        babyId: String,
        timerType: String,
        timerData: JSONObject?,
        updateTs: Long,
        serverTs: Long
    ) {
        val primaryKey = when {
            timerType == "sleep" -> FeedingRecordWidgetProvider.companion.sleepTimerKey(babyId)
            timerType == "breast" -> FeedingRecordWidgetProvider.companion.breastTimerKey(babyId)
            isCustomTimerType(timerType) -> customTimerStateKey(babyId, timerType)
            else -> return
        }
        val legacyKey = when (timerType) {
            "sleep" -> "active_sleep_timer_state"
            "breast" -> "active_breast_timer_state"
            else -> null
        }
        prefs.edit().run {
            if (timerData != null) {
                putString(primaryKey, timerData.toString())
                legacyKey?.let { remove(it) }
            } else {
                remove(primaryKey)
                legacyKey?.let { remove(it) }
            }
            putLong(updateTsKey(babyId, timerType), updateTs)
            putLong(serverTsKey(babyId, timerType), serverTs)
            // apply commits the change to memory at once and writes to disk in the background.
            apply()
        }
    }

    /**
     * Expects an envelope with code, msg and data. A missing code reads as -1, which is not
     * retryable, so such a body ends the work without retry. For example, API code 503 is
     * retryable and code 400 is not.
     */
    private fun parseSyncResponse(raw: String): ParseResponseResult {
        return try {
            val root = JSONObject(raw)
            val code = root.optInt("code", -1)
            if (code != 200) {
                val retryable = isRetryableApiCode(code)
                AppLogger.warn(
                    "WidgetTimerSyncWorker",
                    "[WidgetTimerSync] api failed code=$code msg=${root.optString("msg")} retryable=$retryable"
                )
                return ParseResponseResult(success = false, retryable = retryable, snapshot = null)
            }
            val data = root.optJSONObject("data")
                ?: run {
                    AppLogger.warn("WidgetTimerSyncWorker", "[WidgetTimerSync] api data missing")
                    return ParseResponseResult(success = false, retryable = true, snapshot = null)
                }
            // Both stamps must be present and integral, or the whole response is treated as a
            // retryable failure.
            val updateTs = toTimestampOrNull(data.opt("update_ts"))
            val serverTs = toTimestampOrNull(data.opt("server_ts"))
            if (updateTs == null || serverTs == null) {
                AppLogger.warn(
                    "WidgetTimerSyncWorker",
                    "[WidgetTimerSync] api data missing update_ts/server_ts updateTs=$updateTs serverTs=$serverTs"
                )
                return ParseResponseResult(success = false, retryable = true, snapshot = null)
            }
            ParseResponseResult(
                success = true,
                retryable = false,
                snapshot = ResponseSnapshot(
                    timerData = parseTimerData(data.opt("timer_data")),
                    updateTs = updateTs,
                    serverTs = serverTs
                )
            )
        } catch (e: Exception) {
            AppLogger.error(
                "WidgetTimerSyncWorker",
                "[WidgetTimerSync] parse response failed: ${e.message}",
                e
            )
            ParseResponseResult(success = false, retryable = true, snapshot = null)
        }
    }

    /**
     * Accepts a JSON object or a JSON string, and tries any other value through toString. Null,
     * JSONObject.NULL, blank strings and unparsable values all become null, which saveSnapshot
     * treats as timer cleared.
     */
    private fun parseTimerData(value: Any?): JSONObject? {
        if (value == null || value == JSONObject.NULL) return null
        if (value is JSONObject) return value
        if (value is String) {
            val raw = value.trim()
            if (raw.isEmpty()) return null
            return try {
                JSONObject(raw)
            } catch (_: Exception) {
                null
            }
        }
        return try {
            JSONObject(value.toString())
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A decimal number is truncated by toLong. A string must be an integer, so "1.5" gives null.
     */
    private fun toTimestampOrNull(value: Any?): Long? {
        return when (value) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull()
            else -> null
        }
    }

    /**
     * A non-blank custom_server_url takes priority over the local/remote switch.
     */
    private fun getServerUrl(): String {
        prefs.getString("custom_server_url", null)?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        // Read through prefs.all because the flag's stored type is not fixed, and getBoolean would
        // throw for a non-Boolean value.
        val raw = prefs.all["use_local_server"]
        val isLocal = when (raw) {
            is Boolean -> raw
            is Number -> raw.toInt() != 0
            is String -> raw == "1" || raw.equals("true", ignoreCase = true)
            else -> false
        }
        return if (isLocal) {
            "http://192.168.1.4:8080"
        } else {
            "https://api.babytracker.example"
        }
    }

    companion object {
        private const val KEY_PREFIX_TIMER_UPDATE_TS = "active_timer_sync_update_ts:"
        private const val KEY_PREFIX_TIMER_SERVER_TS = "active_timer_sync_server_ts:"
        private const val KEY_PREFIX_CUSTOM_TIMER_STATE = "active_custom_timer_state:"
        /**
         * Matches "custom_" followed by at least one lowercase letter, digit or hyphen. For
         * example, "custom_bath-1" matches, while "custom_" and "custom_A" do not.
         */
        private val CUSTOM_TYPE_PATTERN = Regex("^custom_[a-z0-9-]+$")

        /**
         * HTTP retries cover only 5xx up to 599.
         */
        private fun isRetryableHttpCode(code: Int): Boolean {
            return code == 408 || code == 429 || code in 500..599
        }

        /**
         * The API code check accepts any code of 500 or more, because the body's code is not
         * limited to the HTTP range.
         */
        private fun isRetryableApiCode(code: Int): Boolean {
            return code == 408 || code == 429 || code >= 500
        }

        /**
         * Keeps the first and last three characters, so "abcdefgh" becomes "abc***fgh". Ids of six
         * characters or fewer are logged unmasked.
         */
        private fun maskOwnerId(ownerId: String): String {
            val trimmed = ownerId.trim()
            if (trimmed.isEmpty()) return "empty"
            if (trimmed.length <= 6) return trimmed
            return trimmed.substring(0, 3) + "***" + trimmed.substring(trimmed.length - 3)
        }

        /**
         * Key format is prefix, baby id, colon, timer type, for example
         * "active_timer_sync_update_ts:b1:sleep".
         */
        fun updateTsKey(babyId: String, timerType: String): String {
            return "$KEY_PREFIX_TIMER_UPDATE_TS$babyId:$timerType"
        }

        fun serverTsKey(babyId: String, timerType: String): String {
            return "$KEY_PREFIX_TIMER_SERVER_TS$babyId:$timerType"
        }

        fun customTimerStateKey(babyId: String, timerType: String): String {
            return "$KEY_PREFIX_CUSTOM_TIMER_STATE$babyId:$timerType"
        }

        fun isCustomTimerType(timerType: String): Boolean {
            return CUSTOM_TYPE_PATTERN.matches(timerType)
        }

        fun isKnownTimerType(timerType: String): Boolean {
            return timerType == "sleep" || timerType == "breast" || isCustomTimerType(timerType)
        }
    }

    private data class HttpResult(
        val code: Int,
        val body: String
    )

    private data class ResponseSnapshot(
        val timerData: JSONObject?,
        val updateTs: Long,
        val serverTs: Long
    )

    /**
     * In the shown code, success is true only when snapshot is non-null, and retryable is never
     * true together with success.
     */
    private data class ParseResponseResult(
        val success: Boolean,
        val retryable: Boolean,
        val snapshot: ResponseSnapshot?
    )
}

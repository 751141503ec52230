/*
 * Uploads one baby's pending records to the server as background WorkManager work, in pages, and
 * writes each acknowledged server timestamp back to the local row. doWork runs a chain of guards
 * first: session, baby id, token, account id and canSync. It then loops: fetch a page, turn each
 * row into JSON with buildRecordJson, POST it through uploadRecords and postJson, parse the reply
 * with parseUploadResponse, and apply per-record updates under a shared lock. The session id from
 * the input data is checked again between these steps, and a mismatch ends the work as a success.
 * Retryable failures return Result.retry, while other failures end the loop.
 */
package top.ralriria.apk.widget

import android.content.Context
import android.content.SharedPreferences
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.database.DatabaseHandler
import app.trace.RecordJsonBuilder
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import push.NativePushHandler
import flutter.sharedprefs.LockHolder
import logging.AppLogger

/**
 * Work that runs on a background thread and reads its inputs from inputData: auth_session_id,
 * baby_id and source_action.
 */
class WidgetRecordUploadWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    private val database = DatabaseHandler.getInstance(applicationContext)
    private val prefs = applicationContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /**
     * Runs on Dispatchers.IO because every step blocks: database reads, preference reads and HTTP
     * calls. Every early exit except a retryable upload error returns Result.success, so
     * WorkManager does not reschedule the work. Batches that were already applied stay applied
     * when a later batch fails or retries.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Verify the session still matches the current one.
        val inputSession = inputData.getString("auth_session_id")
        // A missing or changed session ends the work as a success, so records are not uploaded
        // under a different login.
        if (!isSessionValid(inputSession)) {
            return@withContext Result.success()
        }

        val startMs = System.currentTimeMillis()
        val babyId = inputData.getString("baby_id")?.trim().orEmpty()
        val sourceAction = inputData.getString(KEY_SOURCE_ACTION)?.trim().orEmpty()
        AppLogger.info(
            TAG,
            "[SyncFlow][WidgetUpload] worker enter workerId=$id attempt=$runAttemptCount " +
            "source=$sourceAction babyId=$babyId"
        )
        // babyId was trimmed and defaulted to empty above, so a missing or whitespace-only input
        // stops here.
        if (babyId.isBlank()) {
            AppLogger.warn(TAG, "[SyncFlow][WidgetUpload] stop due to blank babyId source=$sourceAction")
            return@withContext Result.success()
        }

        // Initialises the database before the first query, which is getPendingUploadTraces or
        // getBabyById inside canSync.
        database.initDatabase()
        val authToken = prefs.getString("auth_token", null)
        if (authToken.isNullOrBlank()) {
            AppLogger.info(TAG, "[SyncFlow][WidgetUpload] stop canSync=false reason=no_token babyId=$babyId")
            return@withContext Result.success()
        }
        val accountId = prefs.getString("account_id", null)
        if (accountId.isNullOrBlank()) {
            AppLogger.info(TAG, "[SyncFlow][WidgetUpload] stop canSync=false reason=no_account_id babyId=$babyId")
            return@withContext Result.success()
        }
        // canSync runs after the token and account checks and is repeated before each upload,
        // because sharing state or access can change while batches are being sent.
        if (!canSync(babyId)) {
            AppLogger.info(TAG, "[SyncFlow][WidgetUpload] stop canSync=false babyId=$babyId")
            return@withContext Result.success()
        }

        // Read once before any upload; it is the starting point of the continuity chain and is
        // passed unchanged with every recordGapForBaby call.
        val preUploadEndServerTs = readDownloadCursor(babyId)
        var successCount = 0
        var failCount = 0
        // Track whether all sent records kept a contiguous server_ts chain.
        var allContinuous = true
        // Highest server_ts acknowledged by the server across all batches.
        var maxUploadedServerTs = preUploadEndServerTs
        val baseUrl = resolveBaseUrl()
        AppLogger.info(
            TAG,
            "[SyncFlow][WidgetUpload] start source=$sourceAction babyId=$babyId " +
            "preUploadEndServerTs=$preUploadEndServerTs baseUrl=$baseUrl"
        )

        // Each pass fetches at most PAGE_SIZE rows. The loop ends on an empty page, a page with no
        // valid items, a failed or empty reply, or a batch in which no record could be applied.
        while (true) {
            val pending = database.getPendingUploadTraces(babyId, PAGE_SIZE, accountId)
            // Ids kept only for the log preview: at most ten, trimmed, with blank ids dropped.
            val pendingIds = pending.mapNotNull { (it["record_id"] as? String)?.trim()?.takeIf { id -> id.isNotEmpty() } }
            AppLogger.info(
                TAG,
                "[SyncFlow][WidgetUpload] no pending records babyId=$babyId".let {
                    if (pending.isNotEmpty()) {
                        "[SyncFlow][WidgetUpload] batch pendingCount=${pending.size} babyId=$babyId " +
                            "pendingIdsPreview=${pendingIds.take(10).joinToString(",")}"
                    } else {
                        it
                    }
                }
            )
            if (pending.isEmpty()) break
            // Checked again after the database read, so a logout during the query stops the work
            // before any JSON is built.
            if (!isSessionValid(inputSession)) return@withContext Result.success() // Session changed mid-work

            val uploadItems = JSONArray()
            // Rows that buildRecordJson rejects, because of a blank record_id or trace_type, count
            // as failures and are left out of the batch. The rest of the page is still sent.
            for (row in pending) {
                val recordId = (row["record_id"] as? String)?.trim().orEmpty()
                val item = buildRecordJson(row, babyId, accountId)
                if (item != null) {
                    uploadItems.put(item)
                } else {
                    failCount += 1
                    AppLogger.warn(TAG, "[SyncFlow][WidgetUpload] skip invalid item babyId=$babyId recordId=$recordId")
                }
            }
            // A page in which every row was invalid ends the loop. Querying again would likely
            // return the same rows and never finish.
            if (uploadItems.length() <= 0) {
                AppLogger.warn(TAG, "[SyncFlow][WidgetUpload] stop due to empty uploadItems babyId=$babyId")
                break
            }

            val payload = JSONObject().apply {
                put("share_code", "")
                put("baby_id", babyId)
                put("records", uploadItems)
            }
            AppLogger.info(
                TAG,
                "[SyncFlow][WidgetUpload] upload batch start babyId=$babyId itemCount=${uploadItems.length()}"
            )
            // The last check before the network call. It covers both a session change and a change
            // in sharing or access since the loop began.
            if (!isSessionValid(inputSession) || !canSync(babyId)) return@withContext Result.success()
            val response = uploadRecords(baseUrl, authToken, payload)
            if (!isSessionValid(inputSession)) return@withContext Result.success()

            // Tested before success, since every retryable response also has success set to false.
            // An HTTP 503 or an IO error therefore reschedules the whole work rather than counting
            // as a failure.
            if (response.retryable) {
                AppLogger.warn(
                    TAG,
                    "[SyncFlow][WidgetUpload] retry batch due to retryable error babyId=$babyId reason=${response.reason}"
                )
                return@withContext Result.retry()
            }
            if (!response.success) {
                failCount += uploadItems.length()
                AppLogger.warn(
                    TAG,
                    "[SyncFlow][WidgetUpload] stop batch failed babyId=$babyId reason=${response.reason}"
                )
                break
            }
            // A 2xx reply that has no usable records counts every sent item as failed, because
            // nothing can be matched back to local rows.
            if (response.records.isEmpty()) {
                failCount += uploadItems.length()
                AppLogger.warn(TAG, "[SyncFlow][WidgetUpload] stop due to empty response records babyId=$babyId")
                break
            }

            var batchSuccessCount = 0
            var batchFailCount = 0
            // Sorting by ascending serverTs lets the continuity check compare each item with the
            // highest timestamp applied so far. For example, with a cursor of 100, replies (105,
            // last 100) and (110, last 105) both count as continuous.
            for (item in response.records.sortedBy { it.serverTs }) {
                if (!isSessionValid(inputSession)) return@withContext Result.success() // Session changed mid-loop
                // parseUploadResponse already drops such entries, so this check only repeats that
                // guard.
                if (item.recordId.isBlank() || item.serverTs <= 0L) {
                    failCount += 1
                    batchFailCount += 1
                    continue
                }
                // The shared lock keeps this update from interleaving with other code that holds
                // the same lock. The session is re-checked inside the lock so a logout that
                // happened while waiting for it stops the write.
                val updated = synchronized(LockHolder.getLock()) {
                    if (!isSessionValid(inputSession)) return@withContext Result.success()
                    // Only rows sent in this batch are updated, matched against their sent values.
                    val expectedRow = pending.find { row -> row["record_id"] == item.recordId }
                    if (expectedRow == null) 0 else database.applySyncUpdate(
                        mapOf(
                            "record_id" to item.recordId,
                            "baby_id" to babyId,
                            "server_ts" to item.serverTs,
                            "last_server_ts" to item.lastServerTs,
                            "user_id" to item.userId,
                            "expected_record_data" to expectedRow["record_data"],
                            "expected_server_ts" to expectedRow["server_ts"],
                            "expected_updated_at" to expectedRow["updated_at"],
                            "expected_note" to expectedRow["note"]
                        )
                    )
                }
                // Zero changed rows means the row was not found or no longer matched the values
                // that were sent. The gap is still recorded with the pre-upload cursor before
                // moving on.
                if (updated <= 0) {
                    failCount += 1
                    batchFailCount += 1
                    AppLogger.warn(
                        TAG,
                        "[SyncFlow][WidgetUpload] update local sync ts failed babyId=$babyId " +
                        "recordId=${item.recordId} serverTs=${item.serverTs} lastServerTs=${item.lastServerTs}"
                    )
                    NativePushHandler(applicationContext).recordGapForBaby(babyId, item.serverTs, preUploadEndServerTs)
                    continue
                }
                batchSuccessCount += 1
                successCount += 1
                AppLogger.info(
                    TAG,
                    "[SyncFlow][WidgetUpload] uploaded one record success babyId=$babyId " +
                    "recordId=${item.recordId} serverTs=${item.serverTs} lastServerTs=${item.lastServerTs}"
                )
                // Called with the same pre-upload cursor on both the success and the failure path,
                // as the comment before the loop says.
                NativePushHandler(applicationContext).recordGapForBaby(babyId, item.serverTs, preUploadEndServerTs)
                // Track cursor continuity
                val cursorContinuous = item.lastServerTs != null && item.lastServerTs == maxUploadedServerTs
                if (!cursorContinuous) allContinuous = false
                AppLogger.info(
                    TAG,
                    "[SyncFlow][WidgetUpload] continuity check babyId=$babyId recordId=${item.recordId} " +
                    "continuousItem=$cursorContinuous expectedCursor=$maxUploadedServerTs " +
                    "lastServerTs=${item.lastServerTs} serverTs=${item.serverTs}"
                )
                // Track the highest acknowledged server_ts
                maxUploadedServerTs = maxOf(maxUploadedServerTs, item.serverTs)
            }
            AppLogger.info(
                TAG,
                "[SyncFlow][WidgetUpload] upload batch end babyId=$babyId batchSuccessCount=$batchSuccessCount " +
                    "batchFailCount=$batchFailCount responseRecordCount=${response.records.size}"
            )
            // A batch in which every record failed ends the loop, because the same rows would
            // probably come back on the next query.
            if (batchSuccessCount <= 0) {
                AppLogger.warn(TAG, "[SyncFlow][WidgetUpload] stop due to zero batch success babyId=$babyId")
                break
            }
        }

        AppLogger.info(
            TAG,
            "[SyncFlow][WidgetUpload] keep confirmed cursor babyId=$babyId cursor=$preUploadEndServerTs " +
            "acknowledgedMax=$maxUploadedServerTs allContinuous=$allContinuous"
        )
        AppLogger.info(
            TAG,
            "[SyncFlow][WidgetUpload] done babyId=$babyId successCount=$successCount failCount=$failCount " +
            "allContinuous=$allContinuous preUploadEndServerTs=$preUploadEndServerTs " +
            "maxUploadedServerTs=$maxUploadedServerTs costMs=${System.currentTimeMillis() - startMs}"
        )
        return@withContext Result.success()
    }

    /**
     * Returns true only if the baby row exists, the baby is joined or has a non-blank share code,
     * and WidgetPremiumAccess reports it unlocked at the current time.
     */
    private fun canSync(babyId: String): Boolean {
        val baby = database.getBabyById(babyId) ?: run {
            AppLogger.warn(TAG, "[SyncFlow][WidgetUpload] canSync=false baby not found babyId=$babyId")
            return false
        }
        // is_join may be stored in several forms. For example, true, 1, "1" and "TRUE" all count
        // as joined, while 2, "yes" and null do not.
        val isJoin = when (val value = baby["is_join"]) {
            is Boolean -> value
            is Number -> value.toInt() == 1
            is String -> value == "1" || value.equals("true", ignoreCase = true)
            else -> false
        }
        val shareCode = (baby["share_code"] as? String)?.trim()
        val hasShareCode = !shareCode.isNullOrEmpty()
        // ownerId is only used, masked, in log lines.
        val ownerId = baby["owner_id"]?.toString()?.trim().orEmpty()
        if (!isJoin && !hasShareCode) {
            AppLogger.info(
                TAG,
                "[SyncFlow][WidgetUpload] canSync=false reason=baby_not_shared babyId=$babyId " +
                "isJoin=$isJoin shareCodePresent=$hasShareCode ownerId=${ownerId.maskId()}"
            )
            return false
        }
        // Skip upload when the baby's feature has expired.
        if (!WidgetPremiumAccess.INSTANCE.isBabyUnlocked(applicationContext, babyId, System.currentTimeMillis())) {
            AppLogger.info(
                TAG,
                "[SyncFlow][WidgetUpload] canSync=false reason=baby_feature_expired babyId=$babyId " +
                "isJoin=$isJoin shareCodePresent=$hasShareCode ownerId=${ownerId.maskId()}"
            )
            return false
        }
        AppLogger.info(
            TAG,
            "[SyncFlow][WidgetUpload] canSync=true babyId=$babyId isJoin=$isJoin " +
                "shareCodePresent=$hasShareCode"
        )
        return true
    }

    // Shows only the first and last three characters of longer ids.
    private fun String.maskId(): String {
        val value = trim()
        if (value.isEmpty()) return "empty"
        if (value.length <= 6) return value
        return value.substring(0, 3) + "***" + value.substring(value.length - 3)
    }

    /**
     * Null, blank and the literal "transition" are never valid. Any other value must equal the
     * auth_session_id currently stored in prefs.
     */
    private fun isSessionValid(inputSession: String?): Boolean {
        if (inputSession.isNullOrBlank()) return false
        if (inputSession == "transition") return false
        val currentSession = prefs.getString("auth_session_id", null)
        return currentSession == inputSession
    }

    /**
     * Turns transport outcomes into an UploadBatchResponse. HTTP 408, 429 and 5xx, and any
     * IOException, are retryable. Other non-2xx codes and unexpected exceptions are not.
     */
    private fun uploadRecords(baseUrl: String, token: String, payload: JSONObject): UploadBatchResponse {
        val endpoint = baseUrl.trimEnd('/') + "/api/baby-share/upload-history-records"
        return try {
            val recordsArr = payload.optJSONArray("records")
            val recCount = if (recordsArr != null) recordsArr.length() else 0
            AppLogger.info(TAG, "[SyncFlow][WidgetUpload] upload request start endpoint=$endpoint records=$recCount")
            val result = postJson(endpoint, token, payload.toString())
            AppLogger.info(
                TAG,
                "[SyncFlow][WidgetUpload] upload request endpoint=$endpoint httpCode=${result.code}"
            )
            // This must run before the 2xx range test below, which would otherwise mark a 503 as a
            // permanent failure.
            if (isRetryableServerError(result.code)) {
                return UploadBatchResponse(
                    success = false,
                    retryable = true,
                    reason = "http_${result.code}",
                    records = emptyList()
                )
            }
            if (result.code !in 200..299) {
                return UploadBatchResponse(
                    success = false,
                    retryable = false,
                    reason = "http_${result.code}",
                    records = emptyList()
                )
            }
            parseUploadResponse(result.body)
        } catch (e: IOException) {
            AppLogger.warn(TAG, "[SyncFlow][WidgetUpload] upload io exception: ${e.message}")
            UploadBatchResponse(
                success = false,
                retryable = true,
                reason = "io_exception",
                records = emptyList()
            )
        } catch (e: Exception) {
            AppLogger.error(TAG, "[SyncFlow][WidgetUpload] upload exception: ${e.message}", e)
            UploadBatchResponse(
                success = false,
                retryable = false,
                reason = "exception",
                records = emptyList()
            )
        }
    }

    /**
     * Reads the app-level envelope. A body with no "code" field is treated as code 200, and "data"
     * falls back to the root object when absent, so both wrapped and flat replies work.
     */
    private fun parseUploadResponse(body: String): UploadBatchResponse {
        // An empty body after a 2xx status is treated as retryable, not as a permanent failure.
        if (body.isBlank()) {
            return UploadBatchResponse(
                success = false,
                retryable = true,
                reason = "empty_body",
                records = emptyList()
            )
        }
        return try {
            val json = JSONObject(body)
            val responseCode = if (json.has("code")) json.optInt("code", 200) else 200
            val responseMsg = json.optString("msg", "")
            if (responseCode != 200) {
                AppLogger.warn(
                    TAG,
                    "[SyncFlow][WidgetUpload] upload api failed code=$responseCode msg=$responseMsg"
                )
                return UploadBatchResponse(
                    success = false,
                    retryable = isRetryableCode(responseCode),
                    reason = "api_$responseCode",
                    records = emptyList()
                )
            }
            val data = json.optJSONObject("data") ?: json
            val recordsArr = data.optJSONArray("records") ?: JSONArray()
            AppLogger.info(
                TAG,
                "[SyncFlow][WidgetUpload] upload api ok code=$responseCode msg=$responseMsg " +
                "responseRecords=${recordsArr.length()}"
            )
            val records = ArrayList<BatchRecordResult>()
            for (i in 0 until recordsArr.length()) {
                val item = recordsArr.optJSONObject(i) ?: continue
                val recordId = item.optString("record_id", "").trim()
                // A missing or non-numeric server_ts becomes 0, which fails the check below. A
                // missing last_server_ts stays null, which later marks the item as not continuous.
                val serverTs = toLongValue(item.opt("server_ts"))
                val lastServerTs = toLongOrNull(item.opt("last_server_ts"))
                if (recordId.isNotEmpty() && serverTs > 0L) {
                    val uid = item.optString("user_id")
                    // org.json can return the text "null" for a JSON null, so that text is treated
                    // as an absent user id, the same as blank.
                    val uidFinal = if (uid.isNullOrBlank() || uid == "null") null else uid
                    records.add(BatchRecordResult(recordId, serverTs, lastServerTs, uidFinal))
                }
            }
            UploadBatchResponse(
                success = true,
                retryable = false,
                reason = "ok",
                records = records
            )
        } catch (e: Exception) {
            AppLogger.error(TAG, "[SyncFlow][WidgetUpload] parse response failed: ${e.message}", e)
            UploadBatchResponse(
                success = false,
                retryable = true,
                reason = "parse_exception",
                records = emptyList()
            )
        }
    }

    /**
     * Returns null when record_id or trace_type is blank. Otherwise it builds the upload item
     * around record_data normalised by RecordJsonBuilder, sent under the trace type that
     * toServerTraceType returns.
     */
    private fun buildRecordJson(row: Map<String, Any?>, babyId: String, userId: String): JSONObject? {
        val recordId = (row["record_id"] as? String)?.trim().orEmpty()
        val traceTypeRaw = (row["trace_type"] as? String)?.trim().orEmpty()
        if (recordId.isEmpty() || traceTypeRaw.isEmpty()) {
            return null
        }
        val recordDataRaw = (row["record_data"] as? String).orEmpty()
        val createdAt = row["created_at"] as? String
        val updatedAt = row["updated_at"] as? String
        val fromSource = (row["from_source"] as? String)?.trim().orEmpty()

        // A record_data value that will not parse is logged and replaced with an empty object, so
        // the record is still uploaded with its id and timestamps.
        val base = try {
            if (recordDataRaw.isNotBlank()) JSONObject(recordDataRaw) else JSONObject()
        } catch (e: Exception) {
            AppLogger.warn(
                TAG,
                "[SyncFlow][WidgetUpload] parse record_data failed recordId=$recordId err=${e.message}"
            )
            JSONObject()
        }

        val createdAtFormatted = formatTimestamp(createdAt)
        // lastModified falls back to created_at when updated_at is null. If both are null,
        // formatTimestamp uses the current time for each.
        val lastModifiedFormatted = formatTimestamp(updatedAt ?: createdAt)
        val sourceType = fromSource.ifBlank { "widget" }

        val normalized = RecordJsonBuilder.INSTANCE.normalizeRecord(
            base,
            recordId,
            babyId,
            createdAtFormatted,
            lastModifiedFormatted,
            sourceType
        )

        // An existing non-blank id in the record is kept, whether it was under baobaoId or babyId.
        // For example, if babyId is "" and baobaoId is absent, baobaoId becomes the worker's
        // babyId. After that only baobaoId remains.
        val existingBabyId = when {
            normalized.has("baobaoId") -> normalized.optString("baobaoId", "")
            normalized.has("babyId") -> normalized.optString("babyId", "")
            else -> ""
        }
        normalized.put("baobaoId", existingBabyId.ifBlank { babyId })
        if (normalized.has("babyId")) normalized.remove("babyId")
        // The server timestamps are removed from record_data, since they are sent as separate
        // top-level fields.
        if (normalized.has("serverTs")) normalized.remove("serverTs")
        if (normalized.has("lastServerTs")) normalized.remove("lastServerTs")
        if (normalized.has("imageData")) {
            val image = normalized.optString("imageData", "")
            if (image.isBlank()) normalized.remove("imageData")
        }

        return JSONObject().apply {
            put("record_id", recordId)
            // user_id is the account_id that doWork read from prefs.
            put("user_id", userId)
            put("trace_type", toServerTraceType(traceTypeRaw))
            put("record_data", normalized)
            put("server_ts", 0)
        }.also {
            AppLogger.info(
                TAG,
                "[SyncFlow][WidgetUpload] prepared one item babyId=$babyId recordId=$recordId " +
                "traceTypeRaw=$traceTypeRaw traceTypeServer=${toServerTraceType(traceTypeRaw)}"
            )
        }
    }

    /**
     * A non-blank custom_server_url, trimmed, always wins. After that, use_local_server picks
     * between the two built-in hosts. For it, any non-zero number counts as true, unlike is_join,
     * which needs exactly 1.
     */
    private fun resolveBaseUrl(): String {
        val custom = prefs.getString("custom_server_url", null)?.trim()
        if (!custom.isNullOrBlank()) return custom

        val useLocal = when (val value = prefs.all["use_local_server"]) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value == "1" || value.equals("true", ignoreCase = true)
            else -> false
        }
        return if (useLocal) "http://192.168.1.4:8080" else "https://api.babytrack.example"
    }

    /**
     * When the v2 state JSON exists, its "cursor" value is returned and the two older keys are
     * never read; a missing cursor gives 0. Without it, the first older key that exists is used. A
     * non-numeric string or any exception gives 0.
     */
    private fun readDownloadCursor(babyId: String): Long {
        return try {
            val stateRaw = prefs.getString("baby_" + babyId + "_record_download_state_v2", null)
            if (stateRaw != null) {
                val json = JSONObject(stateRaw)
                return json.optLong("cursor", 0L)
            }
            // The elvis operator means the second key is read only when the first one is absent
            // from prefs.
            val value = prefs.all["baby_" + babyId + "_end_server_ts"]
                ?: prefs.all["baby_record_server_ts_" + babyId]
            when (value) {
                is Number -> value.toLong()
                is String -> value.toLongOrNull() ?: 0L
                else -> 0L
            }
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * Always returns UTC with a literal Z and whole seconds, so any milliseconds in the input are
     * dropped. Null, blank or unparseable input falls back to the current time.
     */
    private fun formatTimestamp(raw: String?): String {
        val instant = parseInstant(raw) ?: Instant.now()
        return timestampFormatter.format(instant)
    }

    /**
     * Tries stricter parsers first: ISO instant, then offset date-time, then local date-time.
     * Values with no zone are read in the device's default zone.
     */
    private fun parseInstant(raw: String?): Instant? {
        if (raw.isNullOrBlank()) return null
        val value = raw.trim()
        return try {
            Instant.parse(value)
        } catch (_: Exception) {
            try {
                OffsetDateTime.parse(value).toInstant()
            } catch (_: Exception) {
                try {
                    LocalDateTime.parse(value).atZone(ZoneId.systemDefault()).toInstant()
                } catch (_: Exception) {
                    // The SimpleDateFormat patterns are tried in order, with the millisecond forms
                    // before the second-only forms. Patterns with a quoted Z are parsed in UTC,
                    // and the others in the default zone.
                    val patterns = listOf(
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                        "yyyy-MM-dd'T'HH:mm:ss'Z'",
                        "yyyy-MM-dd'T'HH:mm:ss.SSS",
                        "yyyy-MM-dd'T'HH:mm:ss",
                        "yyyy-MM-dd HH:mm:ss"
                    )
                    for (pattern in patterns) {
                        try {
                            // A new SimpleDateFormat is made for each attempt, since
                            // SimpleDateFormat instances are not thread-safe.
                            val sdf = SimpleDateFormat(pattern, Locale.US)
                            if (pattern.contains("'Z'")) {
                                sdf.timeZone = TimeZone.getTimeZone("UTC")
                            }
                            // A null result from parse moves on to the next pattern. If every
                            // pattern fails, the whole chain returns null.
                            return sdf.parse(value)?.toInstant() ?: continue
                        } catch (_: Exception) {
                            // Try next pattern
                        }
                    }
                    null
                }
            }
        }
    }

    /**
     * Unlike toLongValue, a missing or non-numeric value gives null here, so an absent
     * last_server_ts is kept apart from 0.
     */
    private fun toLongOrNull(value: Any?): Long? {
        return when (value) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull()
            else -> null
        }
    }

    /**
     * Never returns null: a missing or non-numeric value gives 0, which callers treat as invalid.
     */
    private fun toLongValue(value: Any?): Long {
        return when (value) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull() ?: 0L
            else -> 0L
        }
    }

    /**
     * Maps local trace types to server names, for example "trace_type_growup" becomes "grow_up".
     * Any type not listed is sent unchanged.
     */
    private fun toServerTraceType(traceType: String): String {
        return when (traceType) {
            "trace_type_bottle_feeding" -> "bottle"
            "trace_type_vaccine" -> "vaccine"
            "trace_type_medicine" -> "medicine"
            "trace_type_temperature" -> "temperature"
            "trace_type_jaundice" -> "jaundice"
            "trace_type_sleep" -> "sleep"
            "trace_type_tonic" -> "tonic"
            "trace_type_tooth" -> "tooth"
            "trace_type_food" -> "food"
            "trace_type_note" -> "note"
            "trace_type_suck" -> "suck"
            "trace_type_breast_feeding" -> "breast"
            "trace_type_diaper" -> "diaper"
            "trace_type_growup" -> "grow_up"
            else -> {
                traceType.startsWith("trace_type_custom_")
                traceType
            }
        }
    }

    /**
     * Used for HTTP status codes. Only 408, 429 and 500 to 599 lead to Result.retry.
     */
    private fun isRetryableServerError(code: Int): Boolean {
        return code == 408 || code == 429 || code in 500..599
    }

    /**
     * Used for the app-level "code" in the reply body. It also accepts codes above 599.
     */
    private fun isRetryableCode(code: Int): Boolean {
        return code == 408 || code == 429 || code >= 500
    }

    @Throws(IOException::class)
    private fun postJson(urlString: String, token: String, body: String): HttpResult {
        val url = URL(urlString)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Both timeouts are 15 seconds. When one expires it surfaces as an IOException in
            // uploadRecords and leads to a retry.
            connectTimeout = 15000
            readTimeout = 15000
            doInput = true
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { writer ->
                writer.write(body)
                writer.flush()
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            // A null stream, as errorStream can be, gives an empty body, which parseUploadResponse
            // treats as retryable.
            val responseBody = stream?.use { input ->
                BufferedReader(InputStreamReader(input, StandardCharsets.UTF_8)).use { reader ->
                    reader.readText()
                }
            }.orEmpty()
            return HttpResult(code, responseBody)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * When retryable is true, success is false. doWork checks retryable first.
     */
    private data class UploadBatchResponse(
        val success: Boolean,
        val retryable: Boolean,
        val reason: String,
        val records: List<BatchRecordResult>
    )

    /**
     * Holds only entries that have a non-blank recordId and a positive serverTs.
     */
    private data class BatchRecordResult(
        val recordId: String,
        val serverTs: Long,
        val lastServerTs: Long?,
        val userId: String?
    )

    private data class HttpResult(val code: Int, val body: String)

    companion object {
        private const val TAG = "WidgetUploadWorker"
        /**
         * The most pending rows fetched and sent in one request.
         */
        private const val PAGE_SIZE = 50
        private const val KEY_SOURCE_ACTION = "source_action"

        /**
         * DateTimeFormatter is immutable, so this single instance can be shared across calls and
         * threads.
         */
        private val timestampFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .withZone(ZoneOffset.UTC)
    }
}

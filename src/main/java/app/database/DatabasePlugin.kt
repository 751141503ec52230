/*
 * Exposes a local database to Dart through a method channel whose calls run on a serial background
 * task queue, so they are handled off the main thread and one at a time. onAttachedToEngine builds
 * the channel and takes a DatabaseHandler bound to the application context; it must run first,
 * because the lateinit fields it fills are read by every later call. onMethodCall holds
 * LockHolder.lock for the whole call and can check an account session first, then handleCall picks
 * a branch by method name, validates the arguments and replies through the result. Arguments come
 * in as maps or JSON object strings; toArgumentMap, stringKeyMap and convertJson turn them into
 * plain Kotlin maps and lists before DatabaseHandler sees them.
 */
package app.database

import android.content.Context
import logging.AppLogger
import flutter.sharedprefs.LockHolder
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import org.json.JSONArray
import org.json.JSONObject

/**
 * When a task queue is supplied it is used as-is; when it is null, a serial background queue is
 * created during attach.
 */
class DatabasePlugin(
    private val taskQueue: BinaryMessenger.TaskQueue? = null
) : FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * The three lateinit fields are set only in onAttachedToEngine; reading any of them before
     * attach throws UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    private lateinit var dbHandler: DatabaseHandler
    private lateinit var context: android.content.Context

    companion object {
        private const val TAG = "DatabasePlugin"
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val messenger = binding.binaryMessenger
        // 创建或复用串行后台队列
        val queue = taskQueue ?: messenger.makeBackgroundTaskQueue(
            BinaryMessenger.TaskQueueOptions().setIsSerial(true)
        )
        // The channel name and the standard codec must match the Dart side, or calls will not
        // arrive or will not decode.
        channel = MethodChannel(
            messenger,
            "top.ralriria/database",
            StandardMethodCodec.INSTANCE,
            queue
        )
        channel.setMethodCallHandler(this)
        context = binding.applicationContext
        // Every branch of handleCall uses this one handler instance, including close, so a close
        // call affects any calls made after it.
        dbHandler = DatabaseHandler.getInstance(context)
        AppLogger.info(TAG, "✅ 插件已注册（串行后台队列）")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Removing the handler only stops dispatch; the database handler is not closed here, and
        // closing happens only through the "close" method.
        channel.setMethodCallHandler(null)
        AppLogger.info(TAG, "插件已卸载")
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The whole call, including the session check and the database work, runs while holding
        // LockHolder.lock, so anything else that holds the same lock cannot interleave with it.
        synchronized(LockHolder.lock) {
            // A wrapped call carries sessionId, the inner method name and that method's own
            // arguments; any other method name goes straight to handleCall with no session check.
            if (call.method == "invokeForAccountSession") {
                val sessionId = call.argument<String>("sessionId")
                // Mode 0 is Context.MODE_PRIVATE; the stored session id is read fresh on each call
                // and not cached.
                val current = context.getSharedPreferences("FlutterSharedPreferences", 0)
                    .getString("auth_session_id", null)
                // The call is rejected when the caller's id is missing or blank, when it differs
                // from the stored id, or when the stored id is "transition". For example, stored
                // "abc" with sent "abc" passes, while stored "transition" fails even if the caller
                // also sends "transition".
                if (sessionId.isNullOrBlank() || sessionId != current || current == "transition") {
                    result.error("ACCOUNT_SESSION_CHANGED", "账号已切换", null)
                    return
                }
                val method = call.argument<String>("method")
                if (method == null) {
                    result.error("INVALID_ARGS", "缺少操作", null)
                    return
                }
                // A new MethodCall is built from the inner name and arguments so handleCall sees
                // the same shape as a direct call; the original result is passed along, so the
                // reply still goes to the original caller.
                val wrappedCall = MethodCall(method, call.argument<Any>("arguments"))
                handleCall(wrappedCall, result)
            } else {
                handleCall(call, result)
            }
        }
    }

    /**
     * Each branch replies once, through success, error or notImplemented, or by throwing into the
     * catch at the end. Inside a branch, `return` after result.error leaves handleCall at once, so
     * no second reply follows.
     */
    private fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        AppLogger.info(TAG, "收到调用: ${call.method}")

        // Any exception not handled inside a branch, including JSON parse errors, failed casts and
        // IllegalArgumentException, is reported as DATABASE_ERROR by the catch below.
        try {
            when (call.method) {
                "initialize" -> {
                    dbHandler.initDatabase()
                    result.success(true)
                }

                "getVaccines" -> {
                    val args = toArgumentMap(call.arguments)
                    // The `as? String ?: run { ...; return }` pattern covers a missing args map, a
                    // missing key, a null value and a non-string value alike: each one replies
                    // INVALID_ARGS and ends the call.
                    val babyId = args?.get("baby_id") as? String ?: run {
                        result.error("INVALID_ARGS", "baby_id 不能为空", null)
                        return
                    }
                    // include_deleted accepts a Boolean or any number, where nonzero means true: 1
                    // gives true, 0 gives false, and the string "true" or an absent key gives
                    // false.
                    val includeDeleted = when (val value = args["include_deleted"]) {
                        is Boolean -> value
                        is Number -> value.toInt() != 0
                        else -> false
                    }
                    result.success(dbHandler.queryVaccines(babyId, includeDeleted))
                }

                "deleteVaccine" -> {
                    val args = toArgumentMap(call.arguments)
                    val vaccineId = args?.get("vaccine_id") as? String ?: run {
                        result.error("INVALID_ARGS", "vaccine_id 不能为空", null)
                        return
                    }
                    result.success(dbHandler.softDeleteVaccine(vaccineId))
                }

                "updateVaccine" -> {
                    val args = toArgumentMap(call.arguments)
                    if (args == null) {
                        result.error("INVALID_ARGS", "参数不能为空", null)
                    } else {
                        // The whole argument map goes to the handler unchanged; which keys it
                        // needs is decided there.
                        result.success(dbHandler.updateVaccine(args))
                    }
                }

                "addVaccine" -> {
                    val args = toArgumentMap(call.arguments)
                    if (args == null) {
                        result.error("INVALID_ARGS", "参数不能为空", null)
                    } else {
                        result.success(dbHandler.insertVaccine(args))
                    }
                }

                "getVaccinePlanEntries" -> {
                    val args = toArgumentMap(call.arguments)
                    val babyId = args?.get("baby_id") as? String ?: run {
                        result.error("INVALID_ARGS", "baby_id 不能为空", null)
                        return
                    }
                    result.success(dbHandler.queryVaccinePlan(babyId))
                }

                "upsertVaccinePlanEntry" -> {
                    val args = toArgumentMap(call.arguments)
                    if (args == null) {
                        result.error("INVALID_ARGS", "参数不能为空", null)
                    } else {
                        result.success(dbHandler.insertVaccinePlanEntry(args))
                    }
                }

                "deleteVaccinePlanEntry" -> {
                    val args = toArgumentMap(call.arguments)
                    val babyId = args?.get("baby_id") as? String ?: run {
                        result.error("INVALID_ARGS", "baby_id 不能为空", null)
                        return
                    }
                    val entryId = args["entry_id"] as? String ?: run {
                        result.error("INVALID_ARGS", "entry_id 不能为空", null)
                        return
                    }
                    result.success(dbHandler.deleteVaccinePlanEntry(babyId, entryId))
                }

                "replaceVaccinePlanEntries" -> {
                    val args = toArgumentMap(call.arguments)
                    val babyId = args?.get("baby_id") as? String ?: run {
                        result.error("INVALID_ARGS", "baby_id 不能为空", null)
                        return
                    }
                    // Only an absent or non-list entries value is rejected; an empty list passes.
                    // Elements that are not maps are dropped silently, and the cast checks only
                    // that an element is a Map, not that its keys are strings.
                    val entries = (args["entries"] as? List<*>)
                        ?.mapNotNull { it as? Map<String, Any?> }
                        ?: run {
                            result.error("INVALID_ARGS", "entries 不能为空", null)
                            return
                        }
                    result.success(dbHandler.replaceVaccinePlanEntries(babyId, entries))
                }

                "getCustomTraceTypes" -> {
                    val args = toArgumentMap(call.arguments)
                    val babyId = args?.get("baby_id") as? String ?: run {
                        result.error("INVALID_ARGS", "baby_id 不能为空", null)
                        return
                    }
                    // Unlike getVaccines, these two flags accept only real Booleans; a number such
                    // as 1 falls back to false.
                    val includeDeleted = args["include_deleted"] as? Boolean ?: false
                    val pendingUploadOnly = args["pending_upload_only"] as? Boolean ?: false
                    result.success(dbHandler.queryCustomTraceTypes(babyId, includeDeleted, pendingUploadOnly))
                }

                "insertCustomTraceType" -> {
                    val args = toArgumentMap(call.arguments)
                    if (args == null) {
                        result.error("INVALID_ARGS", "参数不能为空", null)
                    } else {
                        result.success(dbHandler.insertCustomTraceType(args))
                    }
                }

                "updateCustomTraceType" -> {
                    val args = toArgumentMap(call.arguments)
                    if (args == null) {
                        result.error("INVALID_ARGS", "参数不能为空", null)
                    } else {
                        result.success(dbHandler.updateCustomTraceType(args))
                    }
                }

                "upsertRawTraceRecord" -> {
                    val args = toArgumentMap(call.arguments)
                    if (args == null) {
                        result.error("INVALID_ARGS", "参数不能为空", null)
                    } else {
                        // The public name upsertRawTraceRecord maps to mergeTrace on the handler.
                        result.success(dbHandler.mergeTrace(args))
                    }
                }

                "deleteCustomTraceType" -> {
                    val args = toArgumentMap(call.arguments)
                    val id = args?.get("id") as? String ?: run {
                        result.error("INVALID_ARGS", "id 不能为空", null)
                        return
                    }
                    result.success(dbHandler.softDeleteCustomTraceType(id))
                }

                "insertTrace" -> {
                    val args = toArgumentMap(call.arguments)
                    if (args == null) {
                        result.error("INVALID_ARGS", "参数不能为空", null)
                    } else {
                        result.success(dbHandler.insertTrace(args))
                    }
                }

                "updateTrace" -> {
                    val args = toArgumentMap(call.arguments)
                    if (args == null) {
                        result.error("INVALID_ARGS", "参数不能为空", null)
                    } else {
                        result.success(dbHandler.updateTrace(args))
                    }
                }

                "replaceBreastMilkInventoryBags" -> {
                    val args = toArgumentMap(call.arguments)
                    if (args == null) {
                        result.error("INVALID_ARGS", "参数不能为空", null)
                    } else {
                        // The arguments are copied so the incoming map is not changed. A bags_json
                        // string is parsed into a list of plain maps and stored under "bags",
                        // replacing any "bags" value already there; malformed JSON throws and
                        // becomes DATABASE_ERROR.
                        val normalized = args.toMutableMap()
                        (args["bags_json"] as? String)?.let {
                            normalized["bags"] = convertJson(JSONArray(it))
                        }
                        result.success(dbHandler.replaceInventoryBags(normalized))
                    }
                }

                "editBreastMilkInventoryBag",
                "prepareIndependentBreastMilkInventory",
                "deleteSuckTraceWithInventory",
                "deleteBottleTraceWithInventory",
                "saveBottleTraceWithInventory",
                "updateBreastMilkInventoryBagStatus" -> {
                    // These six names all share one path that passes the method name along, so the
                    // handler picks the inventory operation itself. A missing argument map throws
                    // inside dispatchInventoryCall rather than replying INVALID_ARGS.
                    dispatchInventoryCall(call, result)
                }

                "deleteTrace" -> {
                    val args = toArgumentMap(call.arguments)
                    val id = args?.get("record_id") as? String ?: run {
                        result.error("INVALID_ARGS", "record_id 不能为空", null)
                        return
                    }
                    // deleteTrace and permanentlyDeleteTrace both read record_id but call
                    // different handler methods, softDeleteTrace and deleteTraceRecord.
                    result.success(dbHandler.softDeleteTrace(id))
                }

                "permanentlyDeleteTrace" -> {
                    val args = toArgumentMap(call.arguments)
                    val id = args?.get("record_id") as? String ?: run {
                        result.error("INVALID_ARGS", "record_id 不能为空", null)
                        return
                    }
                    result.success(dbHandler.deleteTraceRecord(id))
                }

                "getPendingNativePushChanges" -> {
                    val args = toArgumentMap(call.arguments)
                    // limit defaults to 100 when args, the key or a numeric value is missing; a
                    // fractional value is cut toward zero, so 25.9 becomes 25.
                    val limit = (args?.get("limit") as? Number)?.toInt() ?: 100
                    // Each event is turned into a map so the standard codec can encode it.
                    result.success(dbHandler.getPendingPushEvents(limit).map { it.toMap() })
                }

                "markNativePushChangesConsumed" -> {
                    val args = toArgumentMap(call.arguments)
                    if (args == null) {
                        result.error("INVALID_ARGS", "参数不能为空", null)
                    } else {
                        // Each element is turned into a string and nulls are dropped, so [1, "a",
                        // null] becomes ["1", "a"]. A missing or non-list event_ids still reaches
                        // the handler, as an empty list.
                        val eventIds = (args["event_ids"] as? List<*>)?.mapNotNull { it?.toString() }
                            ?: emptyList()
                        result.success(dbHandler.markPushEventsConsumed(eventIds))
                    }
                }

                "getTraceCount" -> {
                    val args = toArgumentMap(call.arguments)
                    if (args == null) {
                        result.error("INVALID_ARGS", "参数不能为空", null)
                    } else {
                        result.success(dbHandler.countTraces(args))
                    }
                }

                "getMinTraceServerTs" -> {
                    val args = toArgumentMap(call.arguments)
                    if (args == null) {
                        result.error("INVALID_ARGS", "参数不能为空", null)
                    } else {
                        result.success(dbHandler.getMinServerTs(args))
                    }
                }

                "updateBaby" -> {
                    // The full argument payload is written to the debug log, before it is
                    // validated.
                    AppLogger.debug(TAG, "updateBaby called with args: ${call.arguments}")
                    val args = toArgumentMap(call.arguments)
                    if (args == null) {
                        AppLogger.warn(TAG, "updateBaby failed: args parsing failed")
                        result.error("INVALID_ARGS", "参数不能为空", null)
                        return
                    }
                    // The reply is whatever count updateBaby returns; the debug log names it as
                    // rows.
                    val count = dbHandler.updateBaby(args)
                    AppLogger.debug(TAG, "updateBaby result rows: $count")
                    result.success(count)
                }

                "getTraceById" -> {
                    val args = toArgumentMap(call.arguments)
                    val recordId = args?.get("record_id") as? String ?: run {
                        result.error("INVALID_ARGS", "record_id 不能为空", null)
                        return
                    }
                    result.success(dbHandler.getTraceByRecordId(recordId))
                }

                "getTraces" -> {
                    val args = toArgumentMap(call.arguments)
                    if (args == null) {
                        result.error("INVALID_ARGS", "参数不能为空", null)
                    } else {
                        result.success(dbHandler.queryTraces(args))
                    }
                }

                "insertCustomAttribute" -> {
                    val args = toArgumentMap(call.arguments)
                    if (args == null) {
                        result.error("INVALID_ARGS", "参数不能为空", null)
                    } else {
                        result.success(dbHandler.insertCustomAttribute(args))
                    }
                }

                "deleteCustomAttributesByTypeId" -> {
                    val args = toArgumentMap(call.arguments)
                    val typeId = args?.get("type_id") as? String ?: run {
                        result.error("INVALID_ARGS", "type_id 不能为空", null)
                        return
                    }
                    result.success(dbHandler.deleteCustomAttributesByType(typeId))
                }

                "getBabyById" -> {
                    AppLogger.debug(TAG, "getBabyById called with args: ${call.arguments}")
                    val args = toArgumentMap(call.arguments)
                    // This lookup reads the key "id", while most other branches key by "baby_id".
                    val babyId = args?.get("id") as? String ?: run {
                        AppLogger.warn(TAG, "getBabyById failed: id is null")
                        result.error("INVALID_ARGS", "id 不能为空", null)
                        return
                    }
                    val baby = dbHandler.getBabyById(babyId)
                    AppLogger.debug(TAG, "getBabyById result: $baby")
                    result.success(baby)
                }

                "getDefaultBaby" -> {
                    AppLogger.debug(TAG, "getDefaultBaby called")
                    // No arguments are read here; the handler alone decides which record counts as
                    // the default.
                    val baby = dbHandler.getDefaultBaby()
                    AppLogger.debug(TAG, "getDefaultBaby result: $baby")
                    result.success(baby)
                }

                "getAllBabies" -> {
                    AppLogger.debug(TAG, "getAllBabies called")
                    val babies = dbHandler.getAllBabies()
                    AppLogger.debug(TAG, "getAllBabies result count: ${babies.size}")
                    result.success(babies)
                }

                "insertBaby" -> {
                    AppLogger.debug(TAG, "insertBaby called with args: ${call.arguments}")
                    val args = toArgumentMap(call.arguments)
                    if (args == null) {
                        AppLogger.warn(TAG, "insertBaby failed: args parsing failed")
                        result.error("INVALID_ARGS", "参数不能为空", null)
                        return
                    }
                    val count = dbHandler.insertBaby(args)
                    AppLogger.debug(TAG, "insertBaby result rows: $count")
                    result.success(count)
                }

                "deleteBaby" -> {
                    val args = toArgumentMap(call.arguments)
                    val id = args?.get("id") as? String ?: run {
                        result.error("INVALID_ARGS", "id 不能为空", null)
                        return
                    }
                    // deleteBaby and deleteBabyProfileOnly take the same "id" argument but call
                    // different handler methods, deleteBabyData and deleteBabyProfile.
                    result.success(dbHandler.deleteBabyData(id))
                }

                "deleteBabyProfileOnly" -> {
                    val args = toArgumentMap(call.arguments)
                    val id = args?.get("id") as? String ?: run {
                        result.error("INVALID_ARGS", "id 不能为空", null)
                        return
                    }
                    result.success(dbHandler.deleteBabyProfile(id))
                }

                "insertCustomItem" -> {
                    val args = toArgumentMap(call.arguments)
                    if (args == null) {
                        result.error("INVALID_ARGS", "参数不能为空", null)
                    } else {
                        result.success(dbHandler.insertCustomItem(args))
                    }
                }

                "getCustomItems" -> {
                    val args = toArgumentMap(call.arguments)
                    val babyId = args?.get("baby_id") as? String ?: run {
                        result.error("INVALID_ARGS", "baby_id 不能为空", null)
                        return
                    }
                    // Both baby_id and category are required strings; the first one missing is the
                    // one reported.
                    val category = args["category"] as? String ?: run {
                        result.error("INVALID_ARGS", "category 不能为空", null)
                        return
                    }
                    result.success(dbHandler.queryCustomItems(babyId, category))
                }

                "deleteCustomItem" -> {
                    val args = toArgumentMap(call.arguments)
                    val id = args?.get("id") as? String ?: run {
                        result.error("INVALID_ARGS", "id 不能为空", null)
                        return
                    }
                    result.success(dbHandler.markCustomItemDeleted(id))
                }

                "updateTraceSyncMetadata" -> {
                    val args = toArgumentMap(call.arguments)
                    if (args == null) {
                        result.error("INVALID_ARGS", "参数不能为空", null)
                    } else {
                        // Within this else branch, `return` still leaves handleCall, so each
                        // missing required field produces exactly one error reply.
                        val recordId = args["record_id"] as? String ?: run {
                            result.error("INVALID_ARGS", "record_id 不能为空", null)
                            return
                        }
                        // Any numeric type is accepted and converted to Long; a double such as 1.5
                        // becomes 1.
                        val serverTs = (args["server_ts"] as? Number)?.toLong() ?: run {
                            result.error("INVALID_ARGS", "server_ts 不能为空", null)
                            return
                        }
                        // last_server_ts is optional; if it is absent or not a number, null is
                        // passed.
                        val cursor = (args["last_server_ts"] as? Number)?.toLong()
                        val expectedTs = (args["expected_server_ts"] as? Number)?.toLong() ?: run {
                            result.error("INVALID_ARGS", "expected_server_ts 不能为空", null)
                            return
                        }
                        val expectedRecordData = args["expected_record_data"] as? String ?: run {
                            result.error("INVALID_ARGS", "expected_record_data 不能为空", null)
                            return
                        }
                        // expected_updated_at and expected_note are optional and are passed as
                        // null when they are absent or not strings.
                        val expectedUpdatedAt = args["expected_updated_at"] as? String
                        val expectedNote = args["expected_note"] as? String

                        // The arguments are positional, so their order must match
                        // compareAndUpdateRecord: record id, new server ts, cursor, expected ts,
                        // expected record data, expected updated_at, expected note.
                        result.success(
                            dbHandler.compareAndUpdateRecord(
                                recordId,
                                serverTs,
                                cursor,
                                expectedTs,
                                expectedRecordData,
                                expectedUpdatedAt,
                                expectedNote
                            )
                        )
                    }
                }

                "getBreastMilkInventoryBags" -> {
                    val args = toArgumentMap(call.arguments)
                    if (args == null) {
                        result.error("INVALID_ARGS", "参数不能为空", null)
                    } else {
                        result.success(dbHandler.queryInventoryBags(args))
                    }
                }

                "getBreastMilkInventorySummary" -> {
                    val args = toArgumentMap(call.arguments)
                    if (args == null) {
                        result.error("INVALID_ARGS", "参数不能为空", null)
                    } else {
                        result.success(dbHandler.getInventorySummary(args))
                    }
                }

                "saveSuckTraceWithInventoryBags" -> {
                    val args = toArgumentMap(call.arguments)
                    if (args == null) {
                        result.error("INVALID_ARGS", "参数不能为空", null)
                    } else {
                        val normalized = args.toMutableMap()
                        val bagsJson = args["bags_json"] as? String
                        val traceJson = args["trace_json"] as? String
                        if (traceJson != null) {
                            // trace_json must hold a JSON object and bags_json a JSON array; each
                            // is optional, and when present it replaces any "trace" or "bags"
                            // entry already in the map.
                            normalized["trace"] = convertJson(JSONObject(traceJson))
                        }
                        if (bagsJson != null) {
                            normalized["bags"] = convertJson(JSONArray(bagsJson))
                        }
                        result.success(dbHandler.saveSuckTraceWithBags(normalized))
                    }
                }

                "deleteBreastMilkInventoryBagsForTrace" -> {
                    val args = toArgumentMap(call.arguments)
                    // The value is turned into a string and trimmed, so a number such as 42
                    // becomes "42", while a blank string or a missing key gives an empty id and an
                    // INVALID_ARGS reply.
                    val sourceTraceId = args?.get("source_trace_id")?.toString()?.trim().orEmpty()
                    if (sourceTraceId.isEmpty()) {
                        result.error("INVALID_ARGS", "source_trace_id 不能为空", null)
                    } else {
                        result.success(dbHandler.deleteBreastMilkBagsBySource(sourceTraceId))
                    }
                }

                "getTemplateImportSessions" -> {
                    val args = toArgumentMap(call.arguments)
                    val babyId = args?.get("baby_id") as? String ?: run {
                        result.error("INVALID_ARGS", "baby_id 不能为空", null)
                        return
                    }
                    result.success(dbHandler.getTemplateImportSessions(babyId))
                }

                "inspectTemplateImportSources" -> {
                    val args = toArgumentMap(call.arguments)
                    if (args == null) {
                        result.error("INVALID_ARGS", "参数不能为空", null)
                    } else {
                        // A missing source_ids gives an empty list. Each element goes through
                        // toString, so a null element becomes the text "null".
                        val sourceIds = (args["source_ids"] as? List<*>)?.map { it.toString() }.orEmpty()
                        // The reply is a map with the single key duplicate_source_ids, whose value
                        // lists the ids the handler reports as already present.
                        result.success(
                            mapOf(
                                "duplicate_source_ids" to dbHandler.filterExistingTraceIds(sourceIds).toList()
                            )
                        )
                    }
                }

                "commitTemplateImport" -> {
                    val args = toArgumentMap(call.arguments)
                    if (args == null) {
                        result.error("INVALID_ARGS", "参数不能为空", null)
                    } else {
                        // session must be a map; stringKeyMap drops any entries whose keys are not
                        // strings.
                        val session = stringKeyMap(args["session"]) ?: run {
                            result.error("INVALID_ARGS", "session 不能为空", null)
                            return
                        }
                        // traces is required and non-map elements are dropped; custom_items and
                        // custom_trace_types are optional and become empty lists when absent.
                        val traces = (args["traces"] as? List<*>)
                            ?.mapNotNull { stringKeyMap(it) }
                            ?: run {
                                result.error("INVALID_ARGS", "traces 不能为空", null)
                                return
                            }
                        val customItems = (args["custom_items"] as? List<*>)
                            ?.mapNotNull { stringKeyMap(it) }
                            .orEmpty()
                        val customTraceTypes = (args["custom_trace_types"] as? List<*>)
                            ?.mapNotNull { stringKeyMap(it) }
                            .orEmpty()
                        // source_record_ids is optional, and each value is turned into a string,
                        // so a null value becomes "null".
                        val sourceRecordIds = stringKeyMap(args["source_record_ids"])
                            ?.mapValues { it.value.toString() }
                            .orEmpty()
                        result.success(
                            dbHandler.importSession(
                                session,
                                traces,
                                customItems,
                                customTraceTypes,
                                sourceRecordIds
                            )
                        )
                    }
                }

                "deleteTemplateImportSession" -> {
                    val args = toArgumentMap(call.arguments)
                    if (args == null) {
                        result.error("INVALID_ARGS", "参数不能为空", null)
                    } else {
                        // Both session_id and source are required strings, passed to
                        // clearImportSession in that order.
                        val sessionId = args["session_id"] as? String ?: run {
                            result.error("INVALID_ARGS", "session_id 不能为空", null)
                            return
                        }
                        val source = args["source"] as? String ?: run {
                            result.error("INVALID_ARGS", "source 不能为空", null)
                            return
                        }
                        result.success(dbHandler.clearImportSession(sessionId, source))
                    }
                }

                "clearAllData" -> {
                    dbHandler.clearAllData()
                    result.success(true)
                }

                "applyToothChanges" -> {
                    // Missing or bad arguments throw here instead of replying INVALID_ARGS, so the
                    // Dart side gets DATABASE_ERROR. baby_id, fdi and expected use hard casts, so
                    // a missing or wrong-typed value also throws ClassCastException or
                    // NullPointerException.
                    val args = toArgumentMap(call.arguments) ?: throw IllegalArgumentException("缺少长牙事务参数")
                    val writes = (args["writes"] as? List<*>)?.map {
                        stringKeyMap(it) ?: throw IllegalArgumentException("无效的长牙记录")
                    } ?: throw IllegalArgumentException("缺少长牙记录")
                    result.success(
                        dbHandler.applyToothWrites(
                            args["baby_id"] as String,
                            (args["fdi"] as Number).toInt(),
                            JSONArray(args["expected"] as List<*>).toString(),
                            writes
                        )
                    )
                }

                "acknowledgeTraceUpload" -> {
                    // A missing argument map throws, which the outer catch reports as
                    // DATABASE_ERROR; the full map is then passed to applySyncUpdate.
                    val args = toArgumentMap(call.arguments) ?: throw IllegalArgumentException("缺少上传确认参数")
                    result.success(dbHandler.applySyncUpdate(args))
                }

                "getDailySummary" -> {
                    val args = toArgumentMap(call.arguments)
                    val babyId = args?.get("baby_id") as? String ?: run {
                        result.error("INVALID_ARGS", "baby_id 不能为空", null)
                        return
                    }
                    val dateStr = args?.get("date") as? String ?: run {
                        result.error("INVALID_ARGS", "date 不能为空", null)
                        return
                    }
                    // The date string is passed through as-is; its format is checked, if at all,
                    // by the handler.
                    result.success(dbHandler.countTracesByTypeOnDate(babyId, dateStr))
                }

                "batchInsertTraces" -> {
                    val args = toArgumentMap(call.arguments)
                    // The cast is not checked element by element, so the list reaches insertTraces
                    // without any per-item validation or conversion.
                    val traces = args?.get("traces") as? List<Any?>
                    if (traces == null) {
                        result.error("INVALID_ARGS", "traces 不能为空", null)
                        return
                    }
                    dbHandler.insertTraces(traces)
                    result.success(true)
                }

                "exportDatabase" -> {
                    // This inner catch reports a failed export as EXPORT_ERROR instead of the
                    // generic DATABASE_ERROR.
                    try {
                        result.success(dbHandler.exportBackup())
                    } catch (e: Exception) {
                        AppLogger.error(TAG, "导出数据库失败", e)
                        result.error("EXPORT_ERROR", e.message, null)
                    }
                }

                "importDatabase" -> {
                    val args = toArgumentMap(call.arguments)
                    // filePath uses camelCase, unlike the snake_case keys used by the other
                    // branches.
                    val filePath = args?.get("filePath") as? String
                    if (filePath == null) {
                        result.error("INVALID_ARGS", "filePath 不能为空", null)
                    } else {
                        try {
                            dbHandler.importDatabase(filePath)
                            result.success(true)
                        } catch (e: Exception) {
                            // A failed import is logged and reported as IMPORT_ERROR; the success
                            // reply comes only after importDatabase returns.
                            AppLogger.error(TAG, "导入数据库失败", e)
                            result.error("IMPORT_ERROR", e.message, null)
                        }
                    }
                }

                "close" -> {
                    // The handler is closed but the channel stays registered, so later calls still
                    // reach this same handler.
                    dbHandler.close()
                    result.success(true)
                }

                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            AppLogger.error(TAG, "调用失败: ${call.method}", e)
            // When the exception is a TraceSyncException, its diagnostics are sent as the error
            // details; otherwise the details are null.
            result.error("DATABASE_ERROR", e.message, (e as? TraceSyncException)?.diagnostics)
        }
    }

    /**
     * Maps are cast without checking their keys. A string is trimmed and parsed only if it starts
     * with "{", so "  {\"a\":1} " gives {a=1}, while "[1]" gives null. Invalid JSON is logged and
     * gives null, and so does any other type.
     */
    private fun toArgumentMap(value: Any?): Map<String, Any?>? = when (value) {
        null -> null
        is Map<*, *> -> value as Map<String, Any?>
        is String -> try {
            value.trim().takeIf { it.startsWith("{") }?.let {
                convertJson(JSONObject(it)) as Map<String, Any?>
            }
        } catch (e: Exception) {
            AppLogger.error(TAG, "JSON parsing failed", e)
            null
        }
        else -> null
    }

    /**
     * A missing argument map throws here, and handleCall's catch turns that into DATABASE_ERROR.
     */
    private fun dispatchInventoryCall(call: MethodCall, result: MethodChannel.Result) {
        val args = toArgumentMap(call.arguments) ?: throw IllegalArgumentException("参数不能为空")
        result.success(dbHandler.dispatchInventoryCall(call.method, args))
    }

    /**
     * A non-map gives null, and entries whose keys are not strings are dropped, so {1: "x", "a":
     * 2} becomes {"a": 2}. The values are left unconverted.
     */
    private fun stringKeyMap(value: Any?): Map<String, Any?>? = (value as? Map<*, *>)?.mapNotNull {
        (it.key as? String)?.to(it.value)
    }?.toMap()

    /**
     * Converts an org.json tree recursively: JSONObject.NULL becomes null, objects become maps in
     * the order keys() returns them, arrays become lists, and strings, numbers and booleans are
     * returned unchanged.
     */
    private fun convertJson(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { convertJson(value.opt(it)) }
        is JSONArray -> (0 until value.length()).map { convertJson(value.opt(it)) }
        else -> value
    }
}

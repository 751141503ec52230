/*
 * Keeps the milk-bag inventory stored as JSON inside "trace_type_suck" records consistent with the
 * allocations that "trace_type_bottle_feeding" records draw from those bags, and returns every
 * changed record as a JSON snapshot. The constructor indexes mutable copies of the records by
 * lower-cased record_id. Each public operation loads parent state through loadSource or
 * loadParentState and caches it in parsedRecords, so every later step in the same instance mutates
 * the same JSONObjects. Flat legacy inventory is upgraded to inventoryPortionsVersion 1, with
 * consumed portions split into child bags, before allocations are changed. persistRecord writes
 * traceData back into the record map and queues it for snapshotJson. The companion helpers take no
 * instance state and parse records, merge edited bag lists and diff bottles against removed bags.
 */
package app.database

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatterBuilder
import java.util.UUID
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Works on one batch of records. projectionOwners maps a bag id to the record id that owns it.
 * baseTimeMillis is the single clock used for every timestamp this instance writes.
 * diagnosticEvent receives a copy of the current diagnostics whenever an input is skipped or an
 * amount is clamped.
 */
internal class InventoryBagSupport(
    records: List<Map<String, Any?>>,
    private val projectionOwners: Map<String, String?>,
    private val baseTimeMillis: Long = System.currentTimeMillis(),
    private val diagnosticEvent: (Map<String, Any?>) -> Unit = {}
) {
    // True only while upgradeSuckRecords runs; persistRecord then leaves updated_at and the server
    // timestamps alone. The finally block there resets it.
    private var suppressTimestamps = false
    // Keys are lower-cased record ids. If two records share an id, associate keeps the last one. A
    // missing record_id becomes the key "null". Values are new mutable maps, so edits never reach
    // the caller's input maps.
    private val recordsById: Map<String, MutableMap<String, Any?>> =
        records.associate { normalizeBagKey(it["record_id"].toString()) to it.toMutableMap() }
    // Holds the records to return, keyed by lower-cased id. Persisting the same record again
    // replaces its value but keeps its first insertion position, so snapshot order follows first
    // change.
    private val updatedRecords = LinkedHashMap<String, MutableMap<String, Any?>>()
    // Cache of parsed parent state. A bag resolved twice is the same JSONObject, so changes from
    // earlier steps are visible to later ones within this instance.
    private val parsedRecords: MutableMap<String, BagRecordState> = LinkedHashMap()
    // Ids of bags synthesized or split during this instance. resolveBag accepts a parsed bag
    // listed here even when projectionOwners does not vouch for it.
    private val touchedBagIds: MutableSet<String> = LinkedHashSet()
    // One shared object that each logPhase call overwrites field by field. Keys left by an earlier
    // phase stay until a later call sets them to null.
    private val phaseDiagnostics = JSONObject()
    // ISO-8601 UTC instant with exactly three fraction digits; baseTimeMillis 0 gives
    // "1970-01-01T00:00:00.000Z". It is written to updated_at by persistRecord and by both delete
    // methods.
    private val timestampText = DateTimeFormatterBuilder().appendInstant(3).toFormatter().format(Instant.ofEpochMilli(baseTimeMillis))
    // Built on the first bottleRecordsFor call from recordsById as it stands then. Allocations
    // added to bottles afterwards are not re-indexed.
    private val bottleIndex: Map<String, List<MutableMap<String, Any?>>> by lazy { buildBottleIndex() }
    // Bag id to owner record id. It starts as a lower-cased copy of projectionOwners and grows as
    // loadSource and materializeLegacyConsumption register bags. canConsume and loadSource check
    // ownership against it.
    private val bagSourceIndex: MutableMap<String, String?> =
        projectionOwners.mapKeys { normalizeBagKey(it.key) }.toMutableMap()

    // Converts any exception from resolveBag, including ownership and duplicate errors, into a
    // logged diagnostic and null. Callers treat null as "nothing to change" and return the current
    // snapshot.
    private fun resolveBagOrNull(bagId: String): BagAllocation? = try {
        resolveBag(bagId)
    } catch (e: Exception) {
        logPhase("skip_invalid_association", "bag_id" to bagId)
        diagnosticEvent(buildDiagnostics())
        null
    }

    // Collapses allocations sharing suck record, bag and source bag into one entry.
    private fun mergeDuplicateAllocations(allocations: List<JSONObject>): List<JSONObject> {
        val merged = LinkedHashMap<String, JSONObject>()
        for (allocation in allocations) {
            // The key joins the three lower-cased ids with "::", so ids differing only in case
            // merge. The first allocation for a key is copied, so the caller's objects are never
            // mutated.
            val key = listOf("suckTraceId", "bagId", "sourceBagId").joinToString("::") { normalizeBagKey(allocation.optString(it)) }
            val existing = merged[key]
            if (existing == null) {
                merged[key] = JSONObject(allocation.toString())
                continue
            }
            // Later duplicates add their amount, clamped to the Int range. For example, 2147483000
            // plus 1000 stays at 2147483647 instead of wrapping negative.
            existing.put("amountMl", (existing.optInt("amountMl").toLong() + allocation.optInt("amountMl")).coerceIn(0L, 2147483647L).toInt())
        }
        return merged.values.toList()
    }

    private fun reconcileLegacyInventory(parent: BagRecordState) {
        // Bags whose identity belongs to another record leave the parent untouched.
        if (!toJsonObjects(parent.bags).all { isBagAvailableTo(parent, it) }) return
        // Not yet upgraded: amounts are normalized before materializing. An amountMl of -5 becomes
        // 0, and a remainingAmountMl of 120 on a 100 ml bag becomes 100.
        if (parent.fields.optInt("inventoryPortionsVersion") < 1) {
            for (bag in toJsonObjects(parent.bags)) {
                val amount = bag.optInt("amountMl").coerceAtLeast(0)
                val remaining = bag.optInt("remainingAmountMl").coerceIn(0, amount)
                bag.put("amountMl", amount).put("remainingAmountMl", remaining)
            }
            // Bottle allocations become linked children first; only the leftover consumption
            // goes to "consumed:unlinked:<bagId>". This also sets version 1, drops the flat
            // legacy fields, persists and rebinds.
            materializeLegacyConsumption(parent)
            return
        }
        // Already at version 1: only the bottles' allocation rows are re-derived from the child
        // bags.
        bindDirectAllocations(parent)
    }

    // Records the current phase for later diagnostics. String values are cut to 160 characters. A
    // null value removes the key, which callers use to clear ids left over from an earlier record.
    private fun logPhase(phase: String, vararg fields: Pair<String, Any?>) {
        phaseDiagnostics.put("phase", phase)
        fields.forEach { (key, value) ->
            if (value == null) phaseDiagnostics.remove(key) else phaseDiagnostics.put(key, if (value is String) value.take(160) else value)
        }
    }

    // Both bagId and sourceBagId must be unowned or owned by this parent. BagMatcher's answer
    // takes precedence over projectionOwners.
    private fun isBagAvailableTo(parent: BagRecordState, bag: JSONObject): Boolean = listOf("bagId", "sourceBagId").all { field ->
        val identity = bag.optString(field)
        // BagMatcher's non-null result is used as the owner record id. Otherwise the first
        // projectionOwners key matching case-insensitively supplies it.
        val owner = BagMatcher.INSTANCE.extractLegacyUuid(identity) ?: projectionOwners.entries.firstOrNull { equalsIgnoreCaseNullable(it.key, identity) }?.value
        owner == null || equalsIgnoreCaseNullable(owner, parent.record["record_id"])
    }

    // Lenient loader that is cached per record. Unlike loadSource, it does no ownership or
    // duplicate-id checks. If it throws, nothing is cached, so a later call parses again.
    private fun loadParentState(record: MutableMap<String, Any?>): BagRecordState =
        parsedRecords.getOrPut(normalizeBagKey(record["record_id"].toString())) {
            logPhase("read_parent", "suck_trace_id" to record["record_id"], "baby_id" to record["baby_id"])
            val fields = parseRecordObject(record)
            val legacy = legacyBags(record, fields)
            // Throws when the record has neither an inventoryBags array nor valid legacy fields;
            // callers such as resolveAllocation and reconcileAffectedRecords catch this.
            val bags = fields.optJSONArray("inventoryBags") ?: legacy ?: throw IllegalStateException("母乳库存袋不存在或已发生变化")
            if (legacy != null) {
                // A synthesized legacy bag is never listed in projectionOwners, so it is marked
                // touched to let resolveBag accept it.
                toJsonObjects(legacy).forEach { touchedBagIds.add(normalizeBagKey(it.getString("bagId"))) }
            }
            // Stores the array back into fields so that parent.bags and fields.inventoryBags are
            // one object, and later appends to bags are saved by persistRecord(parent.record,
            // parent.fields).
            fields.put("inventoryBags", bags)
            fillRemaining(toJsonObjects(bags))
            stampStatusChanges(toJsonObjects(bags), record)
            BagRecordState(record, fields, bags)
        }

    // Builds a fully consumed child: remaining 0 and status "used". It copies storageType (default
    // "refrigerated") and tag from the source and records the source's bagId as sourceBagId. The
    // new id is registered as touched.
    private fun createSplitBag(source: JSONObject, amount: Int, bagId: String, bottleId: String?, changedAt: Double): JSONObject =
        JSONObject().put("bagId", bagId).put("amountMl", amount).put("remainingAmountMl", 0)
            .put("status", "used").put("statusChangedAt", changedAt)
            .put("storageType", source.optString("storageType", "refrigerated"))
            .put("sourceBagId", source.getString("bagId"))
            .apply {
                touchedBagIds.add(normalizeBagKey(bagId))
                if (source.has("tag")) put("tag", source.get("tag"))
                if (bottleId != null) put("consumedByBottleId", bottleId)
            }

    // Upgrades matching suck records to version 1 without bumping their timestamps. A record is
    // skipped when loadSource rejects it; the rejection is logged with its reason. Returns a
    // snapshot of every record written.
    fun upgradeSuckRecords(suckTraceId: String?, recordIds: List<String>?): String {
        // A null list means no id filter. An empty list matches no record.
        val requested = recordIds?.map { normalizeBagKey(it) }?.toSet()
        suppressTimestamps = true
        try {
            val sources = recordsById.values.filter { record ->
                record["trace_type"] == "trace_type_suck" &&
                    (suckTraceId == null || equalsIgnoreCaseNullable(record["record_id"], suckTraceId)) &&
                    (requested == null || normalizeBagKey(record["record_id"].toString()) in requested)
            }
            for (record in sources) {
                // bag_id and bottle_id are cleared so diagnostics for this record do not show ids
                // from the previous one.
                logPhase("read_parent", "suck_trace_id" to record["record_id"], "baby_id" to record["baby_id"], "bag_id" to null, "bottle_id" to null)
                // Null means the record failed validation (already logged) or has no inventory at
                // all.
                val parent = loadSource(record) ?: continue
                materializeLegacyConsumption(parent)
            }
            return snapshotJson()
        } finally {
            suppressTimestamps = false
        }
    }

    // Upgrades the parent of every bag this bottle lists as automatically discarded, so the
    // markers point at version-1 bags before consumption is recalculated. Each marker's failure is
    // logged and the loop continues.
    private fun reconcileMarkers(bottle: JSONObject) {
        for (bagId in discardedBagKeys(bottle)) {
            try {
                resolveBagOrNull(bagId)?.let { reconcileLegacyInventory(it.parent) }
            } catch (e: Exception) {
                logPhase("skip_invalid_marker", "bag_id" to bagId)
                diagnosticEvent(buildDiagnostics())
            }
        }
    }

    // Turns legacy bottle allocations without source bags into consumed child bags.
    private fun materializeLegacyConsumption(parent: BagRecordState) {
        // The diagnostics record the version before the upgrade, which distinguishes records that
        // only need rebinding.
        logPhase(
            "prepare_parent",
            "suck_trace_id" to parent.record["record_id"],
            "baby_id" to parent.record["baby_id"],
            "bag_count" to parent.bags.length(),
            "portions_version" to parent.fields.optInt("inventoryPortionsVersion")
        )
        val suckId = parent.record["record_id"].toString()
        // Upgrading again would duplicate child bags, so upgraded records only rebind allocations.
        if (parent.fields.optInt("inventoryPortionsVersion") >= 1) {
            bindDirectAllocations(parent)
            return
        }
        // The fallback bag for allocations without bagId. It is null unless the record has exactly
        // one bag.
        val onlyBagId = toJsonObjects(parent.bags).singleOrNull()?.optString("bagId")
        // Running total of accepted ml per lower-cased bag id across all bottles, so the combined
        // legacy consumption of a bag never exceeds its consumed capacity.
        val acceptedByBag = LinkedHashMap<String, Int>()
        // First pass: clamps each bottle's legacy allocations, in created_at order, to what the
        // bag actually lost, and persists only the bottles that were clamped.
        for (bottleRecord in bottleRecordsFor(suckId)) {
            val bottle = parseRecordObject(bottleRecord)
            val allocations = bottle.optJSONArray("consumedBreastMilkAllocations") ?: JSONArray()
            var changed = false
            // Untouched: allocations for other sucks, non-positive amounts, allocations already
            // pointing at a child (sourceBagId set), and allocations whose child already exists
            // for this bottle.
            val kept = toJsonObjects(allocations).mapNotNull { allocation ->
                if (!equalsIgnoreCaseNullable(allocation.optString("suckTraceId"), suckId) || allocation.optInt("amountMl") <= 0 || allocation.optString("sourceBagId").isNotBlank()) return@mapNotNull allocation
                if (toJsonObjects(parent.bags).any { equalsIgnoreCaseNullable(it.optString("bagId"), allocation.optString("bagId")) && equalsIgnoreCaseNullable(it.optString("consumedByBottleId"), bottleRecord["record_id"]) }) return@mapNotNull allocation
                val bagId = allocation.optString("bagId").ifBlank { onlyBagId ?: "" }
                logPhase("materialize_consumption", "bottle_id" to bottleRecord["record_id"], "bag_id" to bagId, "allocation_ml" to allocation.optInt("amountMl"))
                val bag = toJsonObjects(parent.bags).singleOrNull { equalsIgnoreCaseNullable(it.optString("bagId"), bagId) }
                if (toJsonObjects(parent.bags).any { equalsIgnoreCaseNullable(it.optString("sourceBagId"), bagId) && equalsIgnoreCaseNullable(it.optString("consumedByBottleId"), bottleRecord["record_id"]) }) return@mapNotNull allocation
                // Consumed capacity is amount minus remaining. A bag that is no longer available
                // and has nothing left counts its whole amount. A bag already linked to a bottle,
                // missing, or blocked by canConsume gets 0.
                val capacity = if (bag != null && bag.optString("consumedByBottleId").isBlank() && canConsume(parent, "consumed:${bottleRecord["record_id"]}:$bagId")) {
                    if (bag.optString("status", "available") != "available" && bag.optInt("remainingAmountMl") <= 0) bag.optInt("amountMl")
                    else bag.optInt("amountMl") - bag.optInt("remainingAmountMl")
                } else 0
                val requested = allocation.optInt("amountMl")
                val key = normalizeBagKey(bagId)
                // For example, a 120 ml bag with 40 ml left has capacity 80. Two bottles asking
                // for 50 ml each get 50 and then min(50, 80 - 50) = 30; the second is clamped and
                // logged.
                val accepted = minOf(requested, (capacity - (acceptedByBag[key] ?: 0)).coerceAtLeast(0))
                acceptedByBag[key] = (acceptedByBag[key] ?: 0) + accepted
                if (accepted != requested) {
                    logPhase("clamp_legacy_allocation", "bottle_id" to bottleRecord["record_id"], "bag_id" to bagId, "requested_ml" to requested, "accepted_ml" to accepted, "consumed_capacity_ml" to capacity)
                    diagnosticEvent(buildDiagnostics())
                    changed = true
                }
                // An allocation accepted at 0 is dropped. Otherwise it is replaced by a copy, so
                // the parsed bottle array is never edited in place.
                if (accepted == 0) null else JSONObject(allocation.toString()).put("amountMl", accepted)
            }
            if (changed) {
                // An empty result removes the key rather than storing an empty array.
                if (kept.isEmpty()) bottle.remove("consumedBreastMilkAllocations") else bottle.put("consumedBreastMilkAllocations", JSONArray(kept))
                persistRecord(bottleRecord, bottle)
            }
        }
        // Second pass: re-reads each bottle, including any clamping persisted above, and carves
        // one consumed child bag per bottle and source bag.
        for (bottleRecord in bottleRecordsFor(suckId)) {
            val bottle = parseRecordObject(bottleRecord)
            val allocations = bottle.optJSONArray("consumedBreastMilkAllocations") ?: JSONArray()
            val pending = toJsonObjects(allocations).filter { equalsIgnoreCaseNullable(it.optString("suckTraceId"), suckId) && it.optInt("amountMl") > 0 }
            var changed = false
            for (allocation in pending) {
                if (allocation.optString("sourceBagId").isNotBlank()) continue
                if (toJsonObjects(parent.bags).any { equalsIgnoreCaseNullable(it.optString("bagId"), allocation.optString("bagId")) && equalsIgnoreCaseNullable(it.optString("consumedByBottleId"), bottleRecord["record_id"]) }) continue
                val bagId = allocation.optString("bagId").ifBlank { onlyBagId ?: "" }
                logPhase("materialize_consumption", "bottle_id" to bottleRecord["record_id"], "bag_id" to bagId, "allocation_ml" to allocation.optInt("amountMl"), "capacity_ml" to null, "remaining_ml" to null)
                val bag = toJsonObjects(parent.bags).singleOrNull { equalsIgnoreCaseNullable(it.optString("bagId"), bagId) } ?: continue
                // A blank bagId is filled with the fallback bag so that the stored allocation
                // names the bag it came from.
                if (allocation.optString("bagId").isBlank()) {
                    allocation.put("bagId", bagId)
                    changed = true
                }
                // A child already exists for this bottle and bag, so a later allocation in the
                // same bottle does not split again.
                if (toJsonObjects(parent.bags).any { equalsIgnoreCaseNullable(it.optString("sourceBagId"), bagId) && equalsIgnoreCaseNullable(it.optString("consumedByBottleId"), bottleRecord["record_id"]) }) continue
                // Sums every matching allocation of this bottle for this bag, so several rows
                // become one child. Blank bagIds resolve to the same fallback.
                val requested = toJsonObjects(allocations).filter {
                    equalsIgnoreCaseNullable(it.optString("suckTraceId"), suckId) && it.optString("sourceBagId").isBlank() &&
                        equalsIgnoreCaseNullable(it.optString("bagId").ifBlank { onlyBagId ?: "" }, bagId)
                }.sumOf { it.optInt("amountMl").coerceAtLeast(0).toLong() }
                // Capped at the bag's current amount, so amountMl cannot go negative.
                val consumed = requested.coerceAtMost(bag.optInt("amountMl").toLong()).toInt()
                logPhase("capacity_check", "bag_id" to bagId, "allocation_ml" to consumed, "capacity_ml" to bag.optInt("amountMl"), "remaining_ml" to bag.optInt("remainingAmountMl"))
                if (consumed > 0) {
                    // canConsume refuses when the synthetic child id already exists or is owned by
                    // another record; the bag is then left unchanged.
                    if (!canConsume(parent, "consumed:${bottleRecord["record_id"]}:$bagId")) continue
                    bag.put("amountMl", bag.optInt("amountMl") - consumed)
                    // Remaining is capped at the reduced amount. For example, 120 ml with 40 left,
                    // minus 80 consumed, leaves amount 40 and remaining 40.
                    bag.put("remainingAmountMl", minOf(bag.optInt("remainingAmountMl"), bag.optInt("amountMl")))
                    // The child's statusChangedAt comes from the bottle's created_at. The code
                    // tries an ISO instant first, then a local date-time in the system zone, and
                    // falls back to baseTimeMillis.
                    val createdAtMillis = try {
                        Instant.parse(bottleRecord["created_at"].toString()).toEpochMilli()
                    } catch (e: Exception) {
                        try {
                            LocalDateTime.parse(bottleRecord["created_at"].toString()).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                        } catch (e1: Exception) {
                            baseTimeMillis
                        }
                    }
                    val syntheticId = "consumed:${bottleRecord["record_id"]}:$bagId"
                    // The timestamp is converted to seconds minus 978,307,200, the same scale as
                    // appleEpochNow and parseUpdatedSeconds.
                    parent.bags.put(createSplitBag(bag, consumed, syntheticId, bottleRecord["record_id"].toString(), createdAtMillis / 1000.0 - 978_307_200.0))
                    // Registering the synthetic id makes canConsume and loadSource see this record
                    // as its owner.
                    bagSourceIndex[normalizeBagKey(syntheticId)] = suckId
                }
            }
            if (changed) persistRecord(bottleRecord, bottle)
        }
        // Consumption not tied to any bottle: bags not yet used, not linked, with some milk left
        // but less than their amount.
        val unlinked = toJsonObjects(parent.bags).filter {
            it.optString("consumedByBottleId").isBlank() && it.optString("status") != "used" &&
                it.optInt("remainingAmountMl") > 0 && it.optInt("amountMl") > it.optInt("remainingAmountMl")
        }
        for (bag in unlinked) {
            val consumed = bag.optInt("amountMl") - bag.optInt("remainingAmountMl")
            val syntheticId = "consumed:unlinked:" + bag.getString("bagId")
            // For example, a bag of 150 ml with 100 ml left becomes 100 ml, and a
            // "consumed:unlinked:<bagId>" child takes the other 50 ml.
            bag.put("amountMl", bag.optInt("remainingAmountMl"))
            if (canConsume(parent, syntheticId)) {
                // The child's time is the record's updated/created time when that parses,
                // otherwise the current instance time. The parent's own statusChangedAt wins when
                // present.
                val child = createSplitBag(bag, consumed, syntheticId, null, parseUpdatedSeconds(parent.record) ?: appleEpochNow())
                if (bag.has("statusChangedAt") && !bag.isNull("statusChangedAt")) child.put("statusChangedAt", bag.get("statusChangedAt"))
                parent.bags.put(child)
                bagSourceIndex[normalizeBagKey(syntheticId)] = suckId
            }
        }
        parent.fields.put("inventoryPortionsVersion", 1)
        for (bag in toJsonObjects(parent.bags)) {
            // Available bags with nothing left are marked used. An existing statusChangedAt is
            // kept.
            if (bag.optString("status") == "available" && bag.optInt("remainingAmountMl") == 0) {
                bag.put("status", "used")
                if (!bag.has("statusChangedAt")) bag.put("statusChangedAt", parseUpdatedSeconds(parent.record) ?: appleEpochNow())
            }
        }
        // The flat legacy fields are now represented by bags and are removed, so legacyBags stops
        // producing a bag for this record.
        listOf("inventoryStorageMethod", "inventoryRemainingAmount", "inventoryStatus", "inventoryTag").forEach { parent.fields.remove(it) }
        persistRecord(parent.record, parent.fields)
        // Runs after persisting so that bottle allocation rows are rewritten against the new child
        // bags.
        bindDirectAllocations(parent)
    }

    // Upgrades every suck record named in either the old or the new allocations, so both the
    // released and the newly drawn bags exist in version-1 form before applyConsumption runs.
    private fun reconcileAffectedRecords(previousAllocations: JSONArray, requestedAllocations: JSONArray) {
        val suckIds = (toJsonObjects(previousAllocations) + toJsonObjects(requestedAllocations)).map { normalizeBagKey(it.optString("suckTraceId")) }.toSet()
        for (suckId in suckIds) {
            // Ids not in this batch, and records that are not suck records, are skipped without a
            // diagnostic.
            val source = recordsById[suckId] ?: continue
            if (source["trace_type"] != "trace_type_suck") continue
            try {
                reconcileLegacyInventory(loadParentState(source))
            } catch (e: Exception) {
                logPhase("skip_invalid_source", "suck_trace_id" to suckId)
                diagnosticEvent(buildDiagnostics())
            }
        }
    }

    // Logs why a source was left as stored and returns null, so loadSource callers skip the record
    // without changing it.
    private fun preserveSource(reason: String): BagRecordState? {
        logPhase("upgrade_source_preserved", "reason" to reason)
        diagnosticEvent(buildDiagnostics())
        return null
    }

    // Parses a bottle's fields. If parsing throws, the bottle is logged and skipped by returning
    // null, so one malformed bottle does not stop a scan over all bottles.
    private fun parseBottleRecord(record: Map<String, Any?>): JSONObject? = try {
        parseRecordObject(record).also { bottle ->
            toJsonObjects(bottle.optJSONArray("consumedBreastMilkAllocations") ?: JSONArray())
            discardedBagKeys(bottle)
        }
    } catch (e: Exception) {
        logPhase("skip_invalid_bottle", "bottle_id" to record["record_id"])
        diagnosticEvent(buildDiagnostics())
        null
    }

    // Picks the source bag for an allocation without a bagId: the only bag of its suck record not
    // consumed by a bottle. Failing that, bagKeyOf falls back to the legacy id. The result is
    // lower-cased.
    private fun defaultBagId(allocation: JSONObject): String {
        val source = recordsById[normalizeBagKey(allocation.optString("suckTraceId"))]
        val bags = source?.let { parseRecordObject(it) }?.optJSONArray("inventoryBags")
        val unconsumed = bags?.let { toJsonObjects(it).filter { bag -> bag.optString("consumedByBottleId").isBlank() } } ?: emptyList()
        return bagKeyOf(allocation, unconsumed.singleOrNull()?.optString("bagId"))
    }

    // Reopening a bag uses what is left when positive; a bag with nothing left is reopened at its
    // full amount.
    private fun remainingOrAmount(allocation: BagAllocation) =
        if (allocation.value.optInt("remainingAmountMl") > 0) allocation.value.optInt("remainingAmountMl") else allocation.value.optInt("amountMl")

    // Lists the persisted records in first-change order. The two delete methods add the pre-delete
    // copy and the deleted row under their own keys.
    private fun snapshotJson(deletedRecord: Map<String, Any?>? = null, deletedRow: Map<String, Any?>? = null): String {
        val snapshot = JSONObject().put("records", JSONArray(updatedRecords.values.map { JSONObject(it) }))
        if (deletedRecord != null) snapshot.put("deletedRecord", JSONObject(deletedRecord))
        if (deletedRow != null) snapshot.put("deletedRow", JSONObject(deletedRow))
        return snapshot.toString()
    }

    // Creates or updates a bottle record and moves inventory to match its breast-milk allocations.
    // Creating requires the id to be absent; editing requires it to be present.
    fun saveBottleDraft(draft: Map<String, Any?>, creating: Boolean): String {
        val source = recordsById[normalizeBagKey(draft["record_id"].toString())]
        if (if (creating) source != null else source == null) throw IllegalStateException("瓶喂记录不存在或已发生变化")
        val saved = draft.toMutableMap()
        if (saved["trace_type"] != "trace_type_bottle_feeding" || isDeleted(saved)) throw IllegalStateException("瓶喂记录不可用")
        if (source != null) {
            // An edit may not change the record type or the baby, because the existing allocations
            // belong to the stored baby's bags.
            if (source["trace_type"] != "trace_type_bottle_feeding" || !equalsIgnoreCaseNullable(source["baby_id"], saved["baby_id"])) throw IllegalStateException("库存归属不一致")
            saved["from_source"] = source["from_source"]
        }
        val parsed = parseRecordObject(saved)
        val breastTypes = setOf("母乳", "breast", "breast_milk", "bottle_type_breast_milk")
        // The milk type is read from the top level of record_data, not from traceData.
        val isBreast = JSONObject(saved["record_data"].toString()).optString("bottleTypeString") in breastTypes
        // Non-breast drafts request no allocations, so any stored consumption is released through
        // applyConsumption below.
        val requestedAllocations = if (isBreast) parsed.optJSONArray("consumedBreastMilkAllocations") ?: JSONArray() else JSONArray()
        val currentParsed = source?.let { parseRecordObject(it) } ?: JSONObject()
        // True when both the stored and the new record are breast milk and per-bag totals are
        // unchanged; only then is inventory left untouched.
        val sameMilkRoute = source != null && JSONObject(source["record_data"].toString()).optString("bottleTypeString") in breastTypes && isBreast &&
            sameAllocationTotals(currentParsed.optJSONArray("consumedBreastMilkAllocations") ?: JSONArray(), requestedAllocations)
        // Carry over stored fields the draft does not set.
        currentParsed.keys().forEach { name ->
            if (!parsed.has(name) && name !in setOf("consumedBreastMilkAllocations", "automaticallyDiscardedBreastMilkBagIDs", "automaticallyDiscardedBreastMilkSources", "endTime")) parsed.put(name, currentParsed.get(name))
        }
        // Fast path: keeps the stored retain flag and discard markers, ignoring the draft's, and
        // saves the remaining fields.
        if (sameMilkRoute) {
            parsed.put("retainRemainingBreastMilk", currentParsed.optBoolean("retainRemainingBreastMilk", true))
            parsed.remove("automaticallyDiscardedBreastMilkBagIDs")
            parsed.remove("automaticallyDiscardedBreastMilkSources")
            currentParsed.optJSONArray("automaticallyDiscardedBreastMilkBagIDs")?.let { parsed.put("automaticallyDiscardedBreastMilkBagIDs", it) }
            currentParsed.optJSONObject("automaticallyDiscardedBreastMilkSources")?.let { parsed.put("automaticallyDiscardedBreastMilkSources", it) }
            persistRecord(saved, parsed)
            return snapshotJson()
        }
        // Read before reconciling, so the affected-source set includes suck records the draft no
        // longer mentions.
        val previousAllocations = source?.let { parseRecordObject(it).optJSONArray("consumedBreastMilkAllocations") } ?: JSONArray()
        reconcileAffectedRecords(previousAllocations, requestedAllocations)
        if (source != null) reconcileMarkers(parseRecordObject(source))
        // Re-read because reconciling may have rewritten this bottle's allocation rows and discard
        // markers.
        val currentAfterReconcile = source?.let { parseRecordObject(it) } ?: JSONObject()
        parsed.remove("automaticallyDiscardedBreastMilkBagIDs")
        parsed.remove("automaticallyDiscardedBreastMilkSources")
        currentAfterReconcile.optJSONArray("automaticallyDiscardedBreastMilkBagIDs")?.let { parsed.put("automaticallyDiscardedBreastMilkBagIDs", it) }
        currentAfterReconcile.optJSONObject("automaticallyDiscardedBreastMilkSources")?.let { parsed.put("automaticallyDiscardedBreastMilkSources", it) }
        // A new record keeps the draft's retain flag; an edited one keeps the stored flag.
        parsed.put("retainRemainingBreastMilk", if (source == null) parsed.optBoolean("retainRemainingBreastMilk", true) else currentAfterReconcile.optBoolean("retainRemainingBreastMilk", true))
        val current = currentAfterReconcile.optJSONArray("consumedBreastMilkAllocations")
        // The stored state is the previous plan and the draft is the target. mergeBagArrays first
        // fills any bagIds missing from the draft.
        applyConsumption(saved, currentAfterReconcile, parsed, mergeBagArrays(requestedAllocations, current ?: JSONArray()))
        persistRecord(saved, parsed)
        return snapshotJson()
    }

    // Seconds from baseTimeMillis minus 978,307,200; baseTimeMillis 978_307_260_000 gives 60.0.
    private fun appleEpochNow() = baseTimeMillis / 1000.0 - 978_307_200.0

    // Changes one bag's status. It rejects unknown statuses and returns the unchanged snapshot
    // when the bag cannot be resolved.
    fun setBagStatus(bagId: String, status: String, recordData: JSONObject? = null): String {
        if (status !in setOf("available", "used", "discarded", "expired")) throw IllegalStateException("库存状态无效")
        val allocation = resolveBagOrNull(bagId) ?: return snapshotJson()
        reconcileLegacyInventory(allocation.parent)
        // A bag with 0 ml that was split away: when the caller reports a positive amount, the
        // status goes to every descendant with milk. The nested calls pass no recordData, so this
        // happens only once.
        if (allocation.value.optInt("amountMl") == 0 && recordData != null && recordData.optInt("amountMl") > 0) {
            toJsonObjects(allocation.parent.bags).filter { it.optInt("amountMl") > 0 && isBagAvailableTo(allocation.parent, it) && isAncestorBag(it.optString("bagId"), bagId, allocation.parent) }
                .forEach { setBagStatus(it.getString("bagId"), status) }
            return snapshotJson()
        }
        val currentStatus = allocation.value.optString("status", "available")
        if (currentStatus == status) return snapshotJson()
        // Leaving "used" reopens the whole amount. Becoming available uses remainingOrAmount.
        // Other changes act on what is left.
        val amount = when {
            currentStatus == "used" -> allocation.value.optInt("amountMl")
            status == "available" -> remainingOrAmount(allocation)
            else -> allocation.value.optInt("remainingAmountMl")
        }
        // Nothing measurable to change, so the status stays as it is.
        if (amount <= 0) return snapshotJson()
        // Reopening a consumed bag also removes the consuming bottle's allocation row for this
        // suck and bag. A consumer of another type or baby throws instead.
        if (currentStatus == "used") {
            val bottleId = allocation.value.optString("consumedByBottleId")
            val bottle = recordsById[normalizeBagKey(bottleId)]
            if (bottleId.isNotBlank() && bottle != null) {
                if (bottle["trace_type"] != "trace_type_bottle_feeding" || !equalsIgnoreCaseNullable(bottle["baby_id"], allocation.parent.record["baby_id"])) throw IllegalStateException("库存归属不一致")
                parseBottleRecord(bottle)?.let { parsedBottle ->
                    val allocations = toJsonObjects(parsedBottle.optJSONArray("consumedBreastMilkAllocations") ?: JSONArray())
                    val retained = allocations.filter { !equalsIgnoreCaseNullable(it.optString("suckTraceId"), allocation.parent.record["record_id"]) || !equalsIgnoreCaseNullable(it.optString("bagId"), bagId) }
                    if (retained.size != allocations.size) {
                        if (retained.isEmpty()) parsedBottle.remove("consumedBreastMilkAllocations") else parsedBottle.put("consumedBreastMilkAllocations", JSONArray(retained))
                        persistRecord(bottle, parsedBottle)
                    }
                }
            }
            allocation.value.remove("consumedByBottleId")
            allocation.value.put("remainingAmountMl", amount)
        } else if (status == "available") allocation.value.put("remainingAmountMl", amount)
        // A manual change clears the bag from every bottle's discard list, so releaseDiscardedBags
        // will not later reopen or overwrite it.
        removeBagFromDiscards(bagId)
        allocation.value.put("status", status)
        // Available bags carry no statusChangedAt; every other status is stamped with the instance
        // time.
        if (status == "available") allocation.value.remove("statusChangedAt") else allocation.value.put("statusChangedAt", appleEpochNow())
        persistRecord(allocation.parent.record, allocation.parent.fields)
        return snapshotJson()
    }

    // Strict loader used by upgradeSuckRecords. It validates identity, JSON shape, unique bag ids
    // and ownership, and clamps amounts. On any problem it leaves the record untouched and returns
    // null; on success it caches the state.
    private fun loadSource(record: MutableMap<String, Any?>): BagRecordState? {
        // A null or missing field gives the fallback, numbers and numeric strings are converted,
        // and anything else gives 0. For example, "250.7" gives 250, -3 gives 0, and 3e10 gives
        // 2147483647. NaN and infinities fail the abs check and give 0.
        fun JSONObject.clampedInt(name: String, fallback: Int = 0): Int {
            val raw = opt(name)
            val value = when {
                isNull(name) -> fallback.toDouble()
                raw is Number -> raw.toDouble()
                raw is String -> raw.toDoubleOrNull() ?: 0.0
                else -> 0.0
            }
            return if (abs(value) <= Double.MAX_VALUE) value.coerceIn(0.0, 2147483647.0).toInt() else 0
        }

        val recordId = record["record_id"] as? String
        val babyId = record["baby_id"] as? String
        // The record needs a non-blank string id, a non-blank string baby_id and a created_at.
        if (recordId == null || recordId.isBlank() || babyId == null || babyId.isBlank() || record["created_at"] == null) return preserveSource("invalid_source_identity")
        val parsed = try {
            val recordData = JSONObject(record["record_data"].toString())
            val traceData = recordData.opt("traceData").takeUnless { it == JSONObject.NULL }
                ?: recordData.opt("trace_data").takeUnless { it == JSONObject.NULL }
            // The trace payload may only be a JSON string or object; any other type is preserved
            // as invalid.
            if (traceData != null && traceData !is String && traceData !is JSONObject) return preserveSource("invalid_source_json")
            parseRecordObject(record)
        } catch (e: JSONException) {
            return preserveSource("invalid_source_json")
        }
        val original = parsed.toString()
        // An inventoryBags value that is not an array is rejected. A record with no bags and no
        // legacy fields returns null without a diagnostic.
        val bags = if (parsed.has("inventoryBags")) parsed.optJSONArray("inventoryBags") ?: return preserveSource("invalid_bags_shape") else legacyBags(record, parsed) ?: return null
        val seen = LinkedHashSet<String>()
        for (index in 0 until bags.length()) {
            val bag = bags.optJSONObject(index) ?: return preserveSource("invalid_bag_shape")
            val bagId = bag.opt("bagId") as? String
            // Ids are compared lower-cased, so "A1" and "a1" count as duplicates.
            if (bagId == null || bagId.isBlank() || !seen.add(normalizeBagKey(bagId))) return preserveSource("invalid_or_duplicate_bag_id")
            for (field in listOf("bagId", "sourceBagId")) {
                // bagId and sourceBagId must each be a string or null.
                if (!bag.isNull(field) && bag.opt(field) !is String) return preserveSource("invalid_bag_identity")
                val identity = bag.optString(field)
                // bagSourceIndex includes bags registered by records loaded earlier in this run,
                // so a bag already claimed elsewhere blocks this record.
                val owner = BagMatcher.INSTANCE.extractLegacyUuid(identity) ?: bagSourceIndex[normalizeBagKey(identity)]
                if (owner != null && !equalsIgnoreCaseNullable(owner, record["record_id"])) return preserveSource("ownership_conflict")
            }
        }
        for (bag in toJsonObjects(bags)) {
            val amount = bag.clampedInt("amountMl")
            // A null remainingAmountMl defaults to the amount, and remaining is never above the
            // amount.
            bag.put("amountMl", amount).put("remainingAmountMl", bag.clampedInt("remainingAmountMl", amount).coerceAtMost(amount))
            bagSourceIndex[normalizeBagKey(bag.getString("bagId"))] = record["record_id"].toString()
        }
        parsed.put("inventoryBags", bags)
        stampStatusChanges(toJsonObjects(bags), record)
        // Only records already at version 1 are saved here when normalization changed them; older
        // ones are saved by materializeLegacyConsumption.
        if (parsed.optInt("inventoryPortionsVersion") >= 1 && original != parsed.toString()) persistRecord(record, parsed)
        val state = BagRecordState(record, parsed, bags)
        // Replaces any lenient state loadParentState may have cached for this id.
        parsedRecords[normalizeBagKey(record["record_id"].toString())] = state
        return state
    }

    // Stores fields as a JSON string under traceData, which parseRecordObject reads before
    // trace_data. Unless suppressed, it stamps updated_at and zeroes server_ts and last_server_ts.
    // The record is then queued for the snapshot.
    private fun persistRecord(record: MutableMap<String, Any?>, fields: JSONObject) {
        record["record_data"] = JSONObject(record["record_data"]?.toString() ?: "{}").put("traceData", fields.toString()).toString()
        if (!suppressTimestamps) {
            record["updated_at"] = timestampText
            record["server_ts"] = 0L
            record["last_server_ts"] = 0L
        }
        updatedRecords[normalizeBagKey(record["record_id"].toString())] = record
    }

    // Moves a bottle's consumption from the plan in previousFields to the allocations requested,
    // per source bag. Extra consumption splits new child bags off the source; reduced consumption
    // reopens children, newest first. Writes the resulting allocations and discard markers into
    // currentFields; parent records are persisted here, the bottle is not.
    private fun applyConsumption(
        record: MutableMap<String, Any?>,
        previousFields: JSONObject,
        currentFields: JSONObject,
        allocationsJson: JSONArray,
        applyDiscardPolicy: Boolean = false
    ) {
        val bottleId = record["record_id"].toString()
        logPhase("apply_consumption", "bottle_id" to bottleId)
        val previous = toJsonObjects(previousFields.optJSONArray("consumedBreastMilkAllocations") ?: JSONArray())
        val previousPlan = LinkedHashMap<String, MutableList<JSONObject>>()
        val parsedMap = LinkedHashMap<String, BagAllocation>()

        // Resolves the source bag an allocation draws from, or null when it cannot apply.
        fun resolveAllocation(allocation: JSONObject): String? {
            logPhase("resolve_allocation", "requested_suck_trace_id" to allocation.optString("suckTraceId"), "allocation_ml" to allocation.optInt("amountMl"))
            // The source bag is the sourceBagId, else the bagId, else the default bag of the suck
            // record.
            val sourceId = allocation.optString("sourceBagId").ifBlank { allocation.optString("bagId").ifBlank { defaultBagId(allocation) } }
            val source = recordsById[normalizeBagKey(allocation.optString("suckTraceId"))] ?: return null
            if (source["trace_type"] != "trace_type_suck" || !equalsIgnoreCaseNullable(source["baby_id"], record["baby_id"])) return null
            val parent = try {
                loadParentState(source)
            } catch (e: Exception) {
                return null
            }
            val bag = toJsonObjects(parent.bags).singleOrNull { equalsIgnoreCaseNullable(it.optString("bagId"), sourceId) }
            if (bag != null && !isBagAvailableTo(parent, bag)) return null
            // An unknown bag is accepted only when the previous plan referenced it. It gets a 0 ml
            // used placeholder, so its consumption can still be released.
            if (bag == null && previous.none {
                    equalsIgnoreCaseNullable(it.optString("suckTraceId"), allocation.optString("suckTraceId")) &&
                        equalsIgnoreCaseNullable(it.optString("sourceBagId").ifBlank { it.optString("bagId") }, sourceId)
                }) return null
            val resolved = BagAllocation(parent, bag ?: JSONObject().put("bagId", sourceId).put("amountMl", 0).put("remainingAmountMl", 0).put("status", "used"))
            // Any mismatch between the allocation's suck id or baby and the resolved parent throws
            // instead of being skipped.
            if (!equalsIgnoreCaseNullable(resolved.parent.record["baby_id"], record["baby_id"]) || !equalsIgnoreCaseNullable(allocation.optString("suckTraceId"), resolved.parent.record["record_id"])) {
                throw IllegalStateException("库存归属不一致")
            }
            parsedMap[normalizeBagKey(sourceId)] = resolved
            return normalizeBagKey(sourceId)
        }

        // The previous plan keeps only rows whose child bag still exists, points at this bottle,
        // is used and holds milk. The amount comes from the child, not from the row.
        for (allocation in previous) {
            val key = resolveAllocation(allocation) ?: continue
            val current = resolveBagOrNull(allocation.optString("bagId")) ?: continue
            if (equalsIgnoreCaseNullable(current.parent.record["record_id"], allocation.optString("suckTraceId")) &&
                allocation.optString("sourceBagId").isNotBlank() &&
                equalsIgnoreCaseNullable(current.value.optString("consumedByBottleId"), bottleId) &&
                current.value.optString("status") == "used" && current.value.optInt("amountMl") > 0
            ) {
                previousPlan.getOrPut(key) { ArrayList() }.add(JSONObject(allocation.toString()).put("amountMl", current.value.optInt("amountMl")))
            }
        }
        val requestedTargets = LinkedHashMap<String, Int>()
        for (allocation in toJsonObjects(allocationsJson).filter { it.optInt("amountMl") > 0 }) {
            val key = resolveAllocation(allocation) ?: continue
            // A row naming a child (sourceBagId set) counts only when that child is in the
            // previous plan, so a draft cannot claim an unknown child.
            if (allocation.optString("sourceBagId").isNotBlank() &&
                (previousPlan[key] ?: emptyList()).none { equalsIgnoreCaseNullable(it.optString("bagId"), allocation.optString("bagId")) }
            ) continue
            // Math.addExact throws ArithmeticException if one source's total exceeds the Int
            // range.
            requestedTargets[key] = Math.addExact(requestedTargets[key] ?: 0, allocation.optInt("amountMl"))
        }
        val previousTargets = previousPlan.mapValues { (_, allocations) -> allocations.sumOf { it.optInt("amountMl") } }
        // Targets equal: for example, previous children of 30 and 20 on bag a and a request of 50
        // on a. The normalized previous rows are kept and nothing else changes.
        if (previousTargets == requestedTargets && !applyDiscardPolicy) {
            val unchanged = previousPlan.values.flatten()
            if (unchanged.isEmpty()) currentFields.remove("consumedBreastMilkAllocations") else currentFields.put("consumedBreastMilkAllocations", JSONArray(unchanged))
            return
        }

        val discarded = discardedBagKeys(previousFields)
        val discardSources = discardedSourceMap(previousFields)
        // Bags that other bottles have discarded; they are never reopened or drawn from here.
        val otherDiscarded = recordsById.values
            .filter { it["trace_type"] == "trace_type_bottle_feeding" && !equalsIgnoreCaseNullable(it["record_id"], bottleId) }
            .mapNotNull { parseBottleRecord(it) }
            .flatMap { discardedBagKeys(it) }
            .toSet()

        // Removes the markers. A bag no other bottle claims that is still discarded with milk left
        // goes back to available.
        fun releaseDiscardedBags(bagIds: Set<String>) {
            for (bagId in bagIds) {
                discarded.remove(bagId)
                discardSources.remove(bagId)
                if (bagId !in otherDiscarded) {
                    val bag = resolveBagOrNull(bagId) ?: continue
                    if (bag.value.optString("status") != "discarded" || bag.value.optInt("remainingAmountMl") <= 0) continue
                    bag.value.put("status", "available").remove("statusChangedAt")
                    persistRecord(bag.parent.record, bag.parent.fields)
                }
            }
        }

        // Only deletion passes applyDiscardPolicy, which releases all of this bottle's discards
        // first.
        if (applyDiscardPolicy) releaseDiscardedBags(discarded.toSet())
        val workingPlan = previousPlan.mapValues { it.value.toMutableList() }.toMutableMap()
        // Sorted keys make the order of splits and generated ids deterministic across runs.
        for (key in (previousTargets.keys + requestedTargets.keys).sorted()) {
            val previousTarget = previousTargets[key] ?: 0
            val requestedTarget = requestedTargets[key] ?: 0
            if (previousTarget == requestedTarget) continue
            val current = parsedMap.getValue(key)
            val parent = current.parent
            val plan = workingPlan.getOrPut(key) { ArrayList() }
            // Reduction: reopen children from the newest. For example, children 30 and 20 with a
            // target of 35 leave excess 15; the 20 ml child keeps 5 as consumed, and a new 15 ml
            // copy is reopened.
            if (requestedTarget < previousTarget) {
                var excess = previousTarget - requestedTarget
                for (allocation in plan.toList().reversed()) {
                    if (excess == 0) break
                    val reopened = resolveBag(allocation.getString("bagId")).value
                    val split = minOf(excess, reopened.optInt("amountMl"))
                    val sourceAmount = reopened.optInt("amountMl")
                    excess -= split
                    val remaining = sourceAmount - split
                    // A child reopened in full is reused. A partial reopen copies it under a new
                    // UUID whose sourceBagId is the child.
                    val target = if (remaining == 0) reopened else JSONObject(reopened.toString()).also {
                        it.put("bagId", UUID.randomUUID().toString())
                        it.put("sourceBagId", reopened.getString("bagId"))
                        it.put("amountMl", split)
                        parent.bags.put(it)
                        touchedBagIds.add(normalizeBagKey(it.getString("bagId")))
                    }
                    if (remaining == 0) plan.remove(allocation) else {
                        reopened.put("amountMl", remaining)
                        allocation.put("amountMl", remaining)
                    }
                    target.remove("consumedByBottleId")
                    target.put("remainingAmountMl", split)
                    // When the bottle does not retain leftovers and still draws from this source,
                    // reopened milk is discarded and tracked as this bottle's marker.
                    val status = if (!currentFields.optBoolean("retainRemainingBreastMilk", true) && requestedTarget > 0) "discarded" else "available"
                    target.put("status", status)
                    if (status == "available") target.remove("statusChangedAt")
                    else {
                        target.put("statusChangedAt", appleEpochNow())
                        discarded.add(normalizeBagKey(target.getString("bagId")))
                        discardSources[normalizeBagKey(target.getString("bagId"))] = current.value.getString("bagId")
                    }
                }
            } else {
                // Increase: draw from the source bag first, then from bags this bottle discarded
                // from the same source.
                var needed = requestedTarget - previousTarget
                val candidates = toJsonObjects(parent.bags).filter {
                    !equalsIgnoreCaseNullable(it.optString("bagId"), key) &&
                        normalizeBagKey(it.optString("bagId")) in discarded &&
                        equalsIgnoreCaseNullable(discardSources[normalizeBagKey(it.optString("bagId"))], key)
                }
                for (bag in listOf(current.value) + candidates) {
                    if (needed == 0) break
                    val bagKey = normalizeBagKey(bag.getString("bagId"))
                    val status = bag.optString("status")
                    // Bags other than available ones qualify only as this bottle's own discards
                    // that no other bottle also claims.
                    if (status != "available") {
                        if (status != "discarded" || bagKey !in discarded) continue
                        if (bagKey in otherDiscarded) continue
                    }
                    if (bag.optInt("remainingAmountMl") <= 0) continue
                    // For example, needing 40 with the source holding 25 takes 25 there, then up
                    // to 15 from a discarded bag.
                    val allocated = minOf(needed, minOf(bag.optInt("remainingAmountMl"), bag.optInt("amountMl"))).coerceAtLeast(0)
                    needed -= allocated
                    if (allocated == 0) continue
                    bag.put("amountMl", bag.optInt("amountMl") - allocated).put("remainingAmountMl", bag.optInt("remainingAmountMl") - allocated)
                    val child = createSplitBag(bag, allocated, UUID.randomUUID().toString(), bottleId, appleEpochNow())
                    parent.bags.put(child)
                    plan.add(newAllocation(parent, child, current.value.getString("bagId")))
                    // A bag emptied by the draw becomes used and loses its discard marker.
                    if (bag.optInt("amountMl") == 0) {
                        bag.put("status", "used")
                        bag.put("statusChangedAt", appleEpochNow())
                        discarded.remove(bagKey)
                    } else if (!currentFields.optBoolean("retainRemainingBreastMilk", true)) {
                        bag.put("status", "discarded")
                        if (status != "discarded") bag.put("statusChangedAt", appleEpochNow())
                        discarded.add(bagKey)
                        discardSources[bagKey] = current.value.getString("bagId")
                    }
                }
                // A shortfall is reported but not raised; the rows created cover only what was
                // found.
                if (needed > 0) {
                    logPhase("clamp_current_allocation", "bag_id" to key, "unallocated_ml" to needed)
                    diagnosticEvent(buildDiagnostics())
                }
            }
            // Without retain, an available source with milk left is discarded once this bottle
            // draws from it.
            if (requestedTarget > 0 && !currentFields.optBoolean("retainRemainingBreastMilk", true) &&
                current.value.optString("status") == "available" && current.value.optInt("remainingAmountMl") > 0
            ) {
                current.value.put("status", "discarded").put("statusChangedAt", appleEpochNow())
                discarded.add(key)
                discardSources[key] = current.value.getString("bagId")
            }
            persistRecord(parent.record, parent.fields)
            // A source no longer drawn from releases the discards it caused.
            if (requestedTarget == 0) releaseDiscardedBags(discarded.filter { equalsIgnoreCaseNullable(discardSources[it], key) }.toSet())
        }
        // Rows for sources no longer requested are dropped, as are rows at 0 ml.
        val transition = requestedTargets.keys.flatMap { workingPlan[it] ?: emptyList() }.filter { it.optInt("amountMl") > 0 }
        if (transition.isEmpty()) currentFields.remove("consumedBreastMilkAllocations") else currentFields.put("consumedBreastMilkAllocations", JSONArray(transition))
        // Markers are kept only for bags that still resolve and hold milk.
        val retainedDiscarded = discarded.mapNotNull { bagId -> resolveBagOrNull(bagId)?.value?.takeIf { it.optInt("amountMl") > 0 }?.getString("bagId") }
        writeDiscardedBagIds(currentFields, retainedDiscarded.toSet())
        writeDiscardedSources(currentFields, discardSources)
    }

    // One allocation row pointing at a child bag, with the child's amount.
    private fun newAllocation(parent: BagRecordState, child: JSONObject, source: String): JSONObject = JSONObject()
        .put("suckTraceId", parent.record["record_id"]).put("bagId", child.getString("bagId"))
        .put("sourceBagId", source).put("amountMl", child.getInt("amountMl"))

    // Parsed records are searched first and the match must be unique. It must be touched this run
    // or projected to the same owner. Otherwise the owner comes from projectionOwners, or from
    // BagMatcher when that record yields legacy bags.
    private fun resolveBag(bagId: String): BagAllocation {
        logPhase("resolve_bag", "bag_id" to bagId, "projection_owner" to projectionOwners.entries.firstOrNull { equalsIgnoreCaseNullable(it.key, bagId) }?.value)
        val parsedMatches = parsedRecords.values.flatMap { parent ->
            toJsonObjects(parent.bags).filter { equalsIgnoreCaseNullable(it.optString("bagId"), bagId) }.map { BagAllocation(parent, it) }
        }
        if (parsedMatches.isNotEmpty()) {
            if (parsedMatches.size != 1) throw IllegalStateException("库存袋 ID 重复")
            val resolved = parsedMatches.single()
            // A parsed match is returned only when this instance created it or projectionOwners
            // assigns that id to the same record; otherwise it throws.
            if (normalizeBagKey(bagId) !in touchedBagIds &&
                projectionOwners.entries.none { equalsIgnoreCaseNullable(it.key, bagId) && equalsIgnoreCaseNullable(it.value, resolved.parent.record["record_id"]) }
            ) {
                throw IllegalStateException("母乳库存袋不存在或已发生变化")
            }
            return resolved
        }

        // The BagMatcher owner is accepted only when that record still yields a legacy bag, that
        // is, it has no inventoryBags yet.
        val sourceId = projectionOwners.entries.firstOrNull { equalsIgnoreCaseNullable(it.key, bagId) }?.value
            ?: BagMatcher.INSTANCE.extractLegacyUuid(bagId)?.takeIf { owner -> recordsById[normalizeBagKey(owner)]?.let { legacyBags(it, parseRecordObject(it)) } != null }
            ?: throw IllegalStateException("母乳库存袋不存在或已发生变化")
        val sourceRecord = recordsById[normalizeBagKey(sourceId)] ?: throw IllegalStateException("母乳库存来源记录不存在")
        if (sourceRecord["trace_type"] != "trace_type_suck") throw IllegalStateException("库存归属不一致")
        val source = loadParentState(sourceRecord)
        val bags = toJsonObjects(source.bags).filter { equalsIgnoreCaseNullable(it.optString("bagId"), bagId) }
        // The owner's bags must contain exactly one bag with this id.
        if (bags.size != 1) throw IllegalStateException("库存袋 ID 重复或归属不一致")
        return BagAllocation(source, bags.single())
    }

    // Returns copies of the incoming rows. A blank bagId takes the source of the first retained
    // row for the same suck, else the default bag.
    private fun mergeBagArrays(incoming: JSONArray, retained: JSONArray): JSONArray =
        JSONArray(toJsonObjects(incoming).map { allocation ->
            JSONObject(allocation.toString()).also { copy ->
                if (copy.optString("bagId").isBlank()) {
                    val match = toJsonObjects(retained).firstOrNull { equalsIgnoreCaseNullable(it.optString("suckTraceId"), allocation.optString("suckTraceId")) }
                    val sourceId = match?.let { it.optString("sourceBagId").ifBlank { it.optString("bagId") } }
                    copy.put("bagId", sourceId?.takeUnless { it.isBlank() } ?: defaultBagId(allocation))
                }
            }
        })

    // Rewrites every bottle's rows for this suck so that each row names an existing child bag and
    // carries that child's amount. It also prunes and backfills the discard markers. A bottle is
    // saved only if something changed.
    private fun bindDirectAllocations(parent: BagRecordState) {
        val suckId = parent.record["record_id"]
        for (bottleRecord in bottleRecordsFor(suckId.toString())) {
            logPhase("bind_direct_allocations", "bottle_id" to bottleRecord["record_id"], "bag_id" to null)
            val fields = parseRecordObject(bottleRecord)
            val existing = toJsonObjects(fields.optJSONArray("consumedBreastMilkAllocations") ?: JSONArray())
            val mergedAllocations = mergeDuplicateAllocations(existing)
            // Merging duplicate rows alone counts as a change.
            var changed = existing.size != mergedAllocations.size
            val bottleId = bottleRecord["record_id"]
            val currentAllocations = mergedAllocations.flatMap { allocation ->
                if (!equalsIgnoreCaseNullable(allocation.optString("suckTraceId"), suckId)) return@flatMap listOf(allocation)
                if (allocation.optString("sourceBagId").isNotBlank()) {
                    val child = toJsonObjects(parent.bags).singleOrNull { row ->
                        equalsIgnoreCaseNullable(row.optString("bagId"), allocation.optString("bagId")) &&
                            equalsIgnoreCaseNullable(row.optString("consumedByBottleId"), bottleId) && row.optString("status") == "used"
                    }
                    return@flatMap when {
                        // A row whose child is gone or empty is dropped, and a differing amount is
                        // synced to the child's.
                        child == null || child.optInt("amountMl") <= 0 -> emptyList<JSONObject>().also { changed = true }
                        child.optInt("amountMl") == allocation.optInt("amountMl") -> listOf(allocation)
                        else -> listOf(JSONObject(allocation.toString()).put("amountMl", child.optInt("amountMl"))).also { changed = true }
                    }
                }
                // Without a bagId, the first bag of the record is the source.
                val sourceBagId = allocation.optString("bagId").ifBlank { toJsonObjects(parent.bags).firstOrNull()?.optString("bagId") ?: "" }
                val requested = allocation.optInt("amountMl")
                // Children used by this bottle whose sourceBagId chain reaches the source bag. For
                // example, a row of 80 on bag A becomes two rows, 50 and 30, for children c1 and
                // c2.
                val linked = toJsonObjects(parent.bags).filter { row ->
                    equalsIgnoreCaseNullable(row.optString("consumedByBottleId"), bottleId) && row.optString("status") == "used" && isAncestorBag(row.optString("bagId"), sourceBagId, parent)
                }
                val linkedAmount = linked.sumOf { it.optInt("amountMl") }
                if (linkedAmount != requested) {
                    logPhase("clamp_legacy_allocation", "bottle_id" to bottleId, "bag_id" to sourceBagId, "requested_ml" to requested, "accepted_ml" to linkedAmount)
                    diagnosticEvent(buildDiagnostics())
                }
                // Always marked as changed, because the direct row is replaced by child rows even
                // when the amounts match.
                changed = true
                linked.map { newAllocation(parent, it, sourceBagId) }
            }
            val discardedKeys = discardedBagKeys(fields)
            // Drops markers for bags of this parent that hold 0 ml; markers for bags of other
            // records are kept.
            val retainedDiscarded = discardedKeys.filter { bagId ->
                toJsonObjects(parent.bags).none { equalsIgnoreCaseNullable(it.optString("bagId"), bagId) && it.optInt("amountMl") == 0 }
            }.toSet()
            if (retainedDiscarded != discardedKeys) {
                val kept = toStringList(fields.optJSONArray("automaticallyDiscardedBreastMilkBagIDs") ?: JSONArray()).filter { normalizeBagKey(it) in retainedDiscarded }
                writeDiscardedBagIds(fields, kept.toSet())
                changed = true
            }
            val discardedSources = discardedSourceMap(fields)
            val allocationSources = currentAllocations
                .filter { equalsIgnoreCaseNullable(it.optString("suckTraceId"), suckId) }
                .map { it.optString("sourceBagId").ifBlank { it.optString("bagId") } }
            // Each kept marker without a source follows the sourceBagId chain until it reaches a
            // bag that a current row draws from. When none is found, the marker's own id is used.
            for (bagId in retainedDiscarded) {
                if (discardedSources[bagId] != null) continue
                if (toJsonObjects(parent.bags).none { equalsIgnoreCaseNullable(it.optString("bagId"), bagId) }) continue
                val seen = LinkedHashSet<String>()
                var current: String? = bagId
                // The seen set stops the walk on a cycle of sourceBagIds.
                while (current != null && seen.add(normalizeBagKey(current))) {
                    val source = allocationSources.firstOrNull { equalsIgnoreCaseNullable(it, current) }
                    if (source != null) {
                        discardedSources[bagId] = source
                        break
                    }
                    current = toJsonObjects(parent.bags).firstOrNull { equalsIgnoreCaseNullable(it.optString("bagId"), current) }
                        ?.optString("sourceBagId")?.takeUnless { it.isBlank() }
                }
                if (discardedSources[bagId] == null) {
                    discardedSources[bagId] = toJsonObjects(parent.bags).first { equalsIgnoreCaseNullable(it.optString("bagId"), bagId) }.getString("bagId")
                }
                changed = true
            }
            writeDiscardedSources(fields, discardedSources)
            if (changed) {
                fields.put("consumedBreastMilkAllocations", JSONArray(currentAllocations))
                persistRecord(bottleRecord, fields)
            }
        }
    }

    // Sorted by created_at text, then id, so that the oldest bottles claim capacity first and the
    // order is stable.
    private fun bottleRecordsFor(rawId: String): List<MutableMap<String, Any?>> =
        (bottleIndex[normalizeBagKey(rawId)] ?: emptyList()).sortedWith(
            compareBy({ it["created_at"].toString() }, { normalizeBagKey(it["record_id"].toString()) })
        )

    // Refuses when the target id already exists in the parent, or when it is registered to another
    // record.
    private fun canConsume(parent: BagRecordState, targetBagId: String): Boolean {
        if (toJsonObjects(parent.bags).any { equalsIgnoreCaseNullable(it.optString("bagId"), targetBagId) }) return false
        val owner = bagSourceIndex[normalizeBagKey(targetBagId)]
        return owner == null || equalsIgnoreCaseNullable(owner, parent.record["record_id"])
    }

    private fun removeBagFromDiscards(bagId: String) {
        for (source in recordsById.values.filter { it["trace_type"] == "trace_type_bottle_feeding" }) {
            val bottle = parseBottleRecord(source) ?: continue
            val discarded = toStringList(bottle.optJSONArray("automaticallyDiscardedBreastMilkBagIDs") ?: JSONArray())
            val filtered = discarded.filterNot { equalsIgnoreCaseNullable(it, bagId) }
            if (filtered.size != discarded.size) {
                writeDiscardedBagIds(bottle, filtered.toSet())
                persistRecord(source, bottle)
            }
        }
    }

    // Releases all consumption and discards of the bottle, then marks it deleted. The bottle's own
    // fields are not persisted.
    fun deleteBottleRecord(recordId: String): String {
        val record = recordsById[normalizeBagKey(recordId)] ?: throw IllegalStateException("瓶喂记录不存在或已删除")
        if (record["trace_type"] != "trace_type_bottle_feeding") throw IllegalStateException("记录不是瓶喂")
        reconcileAffectedRecords(parseRecordObject(record).optJSONArray("consumedBreastMilkAllocations") ?: JSONArray(), JSONArray())
        reconcileMarkers(parseRecordObject(record))
        // A copy taken before the deleted flag is set, returned as deletedRecord.
        val snapshot = record.toMap()
        val fields = parseRecordObject(record)
        applyConsumption(record, fields, JSONObject(fields.toString()), JSONArray(), true)
        record["is_deleted"] = true
        record["updated_at"] = timestampText
        // Removed so the deleted row appears only under deletedRow in the snapshot.
        updatedRecords.remove(normalizeBagKey(recordId))
        return snapshotJson(snapshot, record)
    }

    // Marks a suck record deleted. It strips its allocations from every bottle and removes markers
    // for the bags it owns. The bags themselves are not changed.
    fun deleteSuckRecord(recordId: String): String {
        val record = recordsById[normalizeBagKey(recordId)] ?: throw IllegalStateException("吸奶记录不存在或已删除")
        if (record["trace_type"] != "trace_type_suck") throw IllegalStateException("记录不是吸奶")
        val snapshot = record.toMap()
        val fields = parseRecordObject(record)
        val bags = fields.optJSONArray("inventoryBags") ?: legacyBags(record, fields) ?: JSONArray()
        // Owned bags are those that BagMatcher and projectionOwners either assign to no owner or
        // assign to this record.
        val ownedBagIds = toJsonObjects(bags).filter { bag ->
            val bagId = bag.optString("bagId")
            val owner = BagMatcher.INSTANCE.extractLegacyUuid(bagId) ?: projectionOwners.entries.firstOrNull { equalsIgnoreCaseNullable(it.key, bagId) }?.value
            owner == null || equalsIgnoreCaseNullable(owner, recordId)
        }.map { normalizeBagKey(it.optString("bagId")) }.toSet()
        for (bottleRecord in recordsById.values.filter { it["trace_type"] == "trace_type_bottle_feeding" }) {
            val bottle = parseBottleRecord(bottleRecord) ?: continue
            val allocations = toJsonObjects(bottle.optJSONArray("consumedBreastMilkAllocations") ?: JSONArray())
            val retained = allocations.filterNot { equalsIgnoreCaseNullable(it.optString("suckTraceId"), recordId) }
            val discarded = discardedBagKeys(bottle)
            val keptDiscarded = discarded - ownedBagIds
            // Bottles with nothing to strip are not persisted.
            if (retained.size == allocations.size && discarded == keptDiscarded) continue
            if (retained.isEmpty()) bottle.remove("consumedBreastMilkAllocations") else bottle.put("consumedBreastMilkAllocations", JSONArray(retained))
            writeDiscardedBagIds(bottle, keptDiscarded)
            persistRecord(bottleRecord, bottle)
        }
        record["is_deleted"] = true
        record["updated_at"] = timestampText
        updatedRecords.remove(normalizeBagKey(recordId))
        return snapshotJson(snapshot, record)
    }

    // Walks from startBagId up through sourceBagId links and returns true when descendantBagId is
    // on that path, the start included. For example, with c2 from c1 and c1 from A,
    // isAncestorBag("c2", "A") is true.
    private fun isAncestorBag(startBagId: String?, descendantBagId: String, parent: BagRecordState): Boolean {
        var current = startBagId
        val seen = LinkedHashSet<String>()
        while (current != null && seen.add(normalizeBagKey(current))) {
            if (equalsIgnoreCaseNullable(current, descendantBagId)) return true
            current = toJsonObjects(parent.bags).firstOrNull { equalsIgnoreCaseNullable(it.optString("bagId"), current) }
                ?.optString("sourceBagId")?.takeIf { it.isNotBlank() }
        }
        return false
    }

    // Removes every bottle row for this suck and bag id and clears the bag's link. An emptied list
    // is stored as an empty array.
    private fun unlinkBottleAllocations(allocation: BagAllocation) {
        val suckId = allocation.parent.record["record_id"]
        for (bottleRecord in bottleRecordsFor(suckId.toString())) {
            val bottle = parseBottleRecord(bottleRecord) ?: continue
            val allocations = toJsonObjects(bottle.optJSONArray("consumedBreastMilkAllocations") ?: JSONArray())
            val retained = allocations.filterNot {
                equalsIgnoreCaseNullable(it.optString("suckTraceId"), suckId) && equalsIgnoreCaseNullable(it.optString("bagId"), allocation.value.optString("bagId"))
            }
            if (retained.size != allocations.size) {
                bottle.put("consumedBreastMilkAllocations", JSONArray(retained))
                persistRecord(bottleRecord, bottle)
            }
        }
        allocation.value.remove("consumedByBottleId")
    }

    // A copy of the current phase fields plus record and projection counts; JSON nulls become
    // Kotlin nulls.
    private fun buildDiagnostics(): Map<String, Any?> = jsonToMap(
        JSONObject(phaseDiagnostics.toString())
            .put("record_count", recordsById.size)
            .put("projection_count", projectionOwners.size)
    )

    // Splits a bag into pieces of the given amounts. The first piece reuses the bag and the others
    // get new UUIDs pointing back to it. Consumption rows and discard markers follow the pieces.
    fun splitBagAllocations(bagId: String, expected: JSONObject, amounts: List<Number>, storage: String, tag: String?): String {
        val allocation = resolveBagOrNull(bagId) ?: return snapshotJson()
        reconcileLegacyInventory(allocation.parent)
        if (amounts.isEmpty() || amounts.any { it.toInt() <= 0 }) throw IllegalStateException("库存袋容量必须大于 0")
        if (storage !in setOf("refrigerated", "frozen", "roomTemperature")) throw IllegalStateException("库存存储方式无效")
        // Math.addExact throws ArithmeticException when the amounts overflow Int.
        val requestedTotal = amounts.fold(0) { sum, value -> Math.addExact(sum, value.toInt()) }
        // A total that differs from the bag's amount drops the bag's bottle link and rows.
        if (requestedTotal != allocation.value.optInt("amountMl")) unlinkBottleAllocations(allocation)
        // Copied after unlinking, so a consuming bottle is rewritten below only when the totals
        // match.
        val base = JSONObject(allocation.value.toString())
        val createdBagIds = ArrayList<String>()
        amounts.forEachIndexed { index, value ->
            val amount = value.toInt()
            val bag = if (index == 0) allocation.value else JSONObject(base.toString()).also {
                it.put("bagId", UUID.randomUUID().toString())
                it.put("sourceBagId", base.getString("bagId"))
            }
            bag.put("amountMl", amount)
            // A fully consumed bag gives fully consumed pieces; otherwise each piece is full. For
            // example, 100 ml with 60 left split into [70, 30] gives remaining 70 and 30.
            bag.put("remainingAmountMl", if (base.optInt("remainingAmountMl") == 0) 0 else amount)
            bag.put("storageType", storage)
            // A blank or null tag removes the tag from every piece.
            if (tag != null && tag.isNotBlank()) bag.put("tag", tag.trim()) else bag.remove("tag")
            if (index > 0) {
                allocation.parent.bags.put(bag)
                createdBagIds.add(bag.getString("bagId"))
                touchedBagIds.add(normalizeBagKey(bag.getString("bagId")))
            }
        }
        for (bottleRecord in recordsById.values.filter { it["trace_type"] == "trace_type_bottle_feeding" }) {
            val bottle = parseBottleRecord(bottleRecord) ?: continue
            // The consuming bottle's row for this bag is replaced by one row per piece.
            if (equalsIgnoreCaseNullable(base.optString("consumedByBottleId"), bottleRecord["record_id"]) && createdBagIds.isNotEmpty()) {
                val allocations = toJsonObjects(bottle.optJSONArray("consumedBreastMilkAllocations") ?: JSONArray()).flatMap { row ->
                    if (equalsIgnoreCaseNullable(row.optString("suckTraceId"), allocation.parent.record["record_id"]) && equalsIgnoreCaseNullable(row.optString("bagId"), bagId)) {
                        (listOf(bagId) + createdBagIds).map { newBagId ->
                            val child = toJsonObjects(allocation.parent.bags).single { equalsIgnoreCaseNullable(it.optString("bagId"), newBagId) }
                            newAllocation(allocation.parent, child, row.optString("sourceBagId", bagId))
                        }
                    } else listOf(row)
                }
                bottle.put("consumedBreastMilkAllocations", JSONArray(allocations))
                persistRecord(bottleRecord, bottle)
            }
            // A discarded bag's marker and source are copied to each new piece.
            if (normalizeBagKey(bagId) in discardedBagKeys(bottle) && createdBagIds.isNotEmpty()) {
                val sources = discardedSourceMap(bottle)
                val sourceId = sources[normalizeBagKey(bagId)] ?: bagId
                for (id in listOf(bagId) + createdBagIds) sources[normalizeBagKey(id)] = sourceId
                writeDiscardedBagIds(bottle, toStringList(bottle.optJSONArray("automaticallyDiscardedBreastMilkBagIDs") ?: JSONArray()).toSet() + createdBagIds)
                writeDiscardedSources(bottle, sources)
                persistRecord(bottleRecord, bottle)
            }
        }
        persistRecord(allocation.parent.record, allocation.parent.fields)
        return snapshotJson()
    }

    // Indexes each valid bottle under every suck id in its rows and under the owner of each
    // discard marker. Blank keys are dropped, and the set adds a bottle at most once per key.
    private fun buildBottleIndex(): Map<String, List<MutableMap<String, Any?>>> {
        val result = LinkedHashMap<String, MutableList<MutableMap<String, Any?>>>()
        for (bottleRecord in recordsById.values.filter { it["trace_type"] == "trace_type_bottle_feeding" }) {
            logPhase("read_bottle_associations", "bottle_id" to bottleRecord["record_id"])
            val bottle = parseBottleRecord(bottleRecord) ?: continue
            val markerOwners = discardedBagKeys(bottle).mapNotNull { bagId ->
                projectionOwners.entries.firstOrNull { equalsIgnoreCaseNullable(it.key, bagId) }?.value ?: BagMatcher.INSTANCE.extractLegacyUuid(bagId)
            }
            val suckIds = toJsonObjects(bottle.optJSONArray("consumedBreastMilkAllocations") ?: JSONArray()).map { it.optString("suckTraceId") }
            (suckIds + markerOwners).map { normalizeBagKey(it) }.filterNot { it.isBlank() }.toSet()
                .forEach { key -> result.getOrPut(key) { ArrayList() }.add(bottleRecord) }
        }
        return result
    }

    // A bag together with its parent. value is the element inside parent.bags, so edits to it are
    // saved by persisting the parent.
    class BagAllocation(val parent: BagRecordState, val value: JSONObject)

    companion object {
        /**
         * Per-key sums of positive rows, using the same key as mergeDuplicateAllocations and
         * clamped to the Int range.
         */
        private fun allocationTotals(array: JSONArray): Map<String, Int> {
            val totals = LinkedHashMap<String, Int>()
            for (allocation in toJsonObjects(array)) {
                if (allocation.optInt("amountMl") > 0) {
                    val key = listOf("suckTraceId", "bagId", "sourceBagId").joinToString("::") { normalizeBagKey(allocation.optString(it)) }
                    totals[key] = ((totals[key] ?: 0).toLong() + allocation.optInt("amountMl")).coerceIn(0L, 2147483647L).toInt()
                }
            }
            return totals
        }

        private fun hasNonBlankString(source: JSONObject, name: String) = source.opt(name) is String && source.optString(name).isNotBlank()

        /**
         * JSONObject.NULL becomes null; nested values stay as JSONObject or JSONArray.
         */
        private fun jsonToMap(item: JSONObject): MutableMap<String, Any?> =
            item.keys().asSequence().associateWithTo(LinkedHashMap<String, Any?>()) { key -> item.get(key).takeUnless { it == JSONObject.NULL } }

        private fun normalizeBagKey(key: String) = key.lowercase()

        /**
         * Builds the single bag implied by the flat legacy fields. This happens only when
         * inventoryBags is absent and the storage method is one of the three known ones. The id is
         * "legacy:<lower-cased record id>:0".
         */
        private fun legacyBags(record: Map<String, Any?>, fields: JSONObject): JSONArray? {
            if (fields.has("inventoryBags") || fields.optString("inventoryStorageMethod") !in setOf("refrigerated", "frozen", "roomTemperature")) return null
            val amount = recordVolume(record).toInt().coerceAtLeast(0)
            val status = fields.optString("inventoryStatus", "available")
            val bag = JSONObject()
                .put("bagId", "legacy:${normalizeBagKey(record["record_id"].toString())}:0")
                .put("amountMl", amount)
                .put("remainingAmountMl", fields.optInt("inventoryRemainingAmount", if (status == "available") amount else 0))
                .put("status", status)
                .put("storageType", fields.getString("inventoryStorageMethod"))
            if (fields.has("inventoryTag")) bag.put("tag", fields.get("inventoryTag"))
            return JSONArray().put(bag)
        }

        /**
         * Three-way merge. baseline is the list the edit started from, next is the edited list,
         * and previous is the stored record. Bags the edit left unchanged take the stored version;
         * changed ones apply only the keys the edit changed. Baseline bags missing from next are
         * dropped, stored bags added since the baseline are kept, and new edits are appended. A
         * null baseline returns next.
         */
        fun mergeBags(previous: Map<String, Any?>, next: List<Any?>, baseline: List<Any?>?): List<Any?> {
            if (baseline == null) return next
            val previousFields = parseRecordObject(previous)
            val currentBags = toJsonObjects(previousFields.optJSONArray("inventoryBags") ?: legacyBags(previous, previousFields) ?: JSONArray())
            val baselineBags = baseline.map { JSONObject(it as Map<*, *>) }
            val editedBags = next.map { JSONObject(it as Map<*, *>) }
            fillRemaining(currentBags + baselineBags + editedBags)
            val baselineIds = baselineBags.map { normalizeBagKey(it.optString("bagId")) }.toSet()
            val merged = ArrayList<JSONObject>()
            for (bag in baselineBags) {
                val afterEdit = editedBags.singleOrNull { equalsIgnoreCaseNullable(it.optString("bagId"), bag.optString("bagId")) }
                val currentBag = currentBags.singleOrNull { equalsIgnoreCaseNullable(it.optString("bagId"), bag.optString("bagId")) }
                if (afterEdit != null && sameBagIdentity(afterEdit, bag)) {
                    if (currentBag != null) merged.add(currentBag)
                } else if (afterEdit != null) {
                    val updated = JSONObject((currentBag ?: afterEdit).toString())
                    for (key in bag.keys().asSequence().toSet() + afterEdit.keys().asSequence().toSet()) {
                        if (bag.opt(key)?.toString() != afterEdit.opt(key)?.toString()) {
                            if (afterEdit.has(key)) updated.put(key, afterEdit.get(key)) else updated.remove(key)
                        }
                    }
                    merged.add(updated)
                }
            }
            merged.addAll(currentBags.filter { normalizeBagKey(it.optString("bagId")) !in baselineIds })
            for (addition in editedBags.filter { normalizeBagKey(it.optString("bagId")) !in baselineIds }) {
                // A new bag colliding with a kept id throws.
                if (merged.any { equalsIgnoreCaseNullable(it.optString("bagId"), addition.optString("bagId")) }) throw IllegalStateException("库存袋 ID 重复")
                merged.add(addition)
            }
            return merged.map { jsonToMap(it) }
        }

        /**
         * Normalizes an edited list against the stored bags. A changed amount resets remaining to
         * 0 for used bags or to the full amount otherwise, and drops the bottle link. An unchanged
         * status keeps its stored timestamp. Duplicate ids throw.
         */
        fun prepareEditedBags(previous: Map<String, Any?>, next: List<Any?>): List<Map<String, Any?>> {
            val previousFields = parseRecordObject(previous)
            val previousBags = previousFields.optJSONArray("inventoryBags") ?: legacyBags(previous, previousFields) ?: JSONArray()
            val previousById = toJsonObjects(previousBags).associateBy { normalizeBagKey(it.optString("bagId")) }
            fillRemaining(previousById.values.toList())
            stampStatusChanges(previousById.values.toList(), previous)
            val edited = next.map { JSONObject(it as Map<*, *>) }
            for (bag in edited) {
                val before = previousById[normalizeBagKey(bag.optString("bagId"))] ?: continue
                if (bag.optInt("amountMl") != before.optInt("amountMl")) {
                    bag.put("remainingAmountMl", if (bag.optString("status") == "used") 0 else bag.optInt("amountMl"))
                    bag.remove("consumedByBottleId")
                }
                if (bag.optString("status", "available") == before.optString("status", "available") && !bag.has("statusChangedAt") && before.has("statusChangedAt")) {
                    bag.put("statusChangedAt", before.get("statusChangedAt"))
                }
            }
            if (edited.map { normalizeBagKey(it.optString("bagId")) }.toSet().size != edited.size) throw IllegalStateException("库存袋 ID 重复")
            return edited.map { jsonToMap(it) }
        }

        /**
         * Entries that are not objects are skipped.
         */
        private fun toJsonObjects(array: JSONArray): List<JSONObject> = (0 until array.length()).mapNotNull { array.optJSONObject(it) }

        private fun toStringList(array: JSONArray): List<String> = (0 until array.length()).mapNotNull { array.opt(it) as? String }

        /**
         * Returns the normalized bags of a record: none for deleted records. A non-array
         * inventoryBags throws.
         */
        fun inventoryBagsOf(record: Map<String, Any?>): List<Map<String, Any?>> {
            if (isDeleted(record)) return emptyList()
            val fields = parseRecordObject(record)
            if (fields.has("inventoryBags") && fields.optJSONArray("inventoryBags") == null) throw IllegalStateException("母乳库存袋载荷格式错误")
            val bags = toJsonObjects(fields.optJSONArray("inventoryBags") ?: legacyBags(record, fields) ?: JSONArray())
            fillRemaining(bags)
            stampStatusChanges(bags, record)
            return bags.map { jsonToMap(it) }
        }

        /**
         * Non-available bags without statusChangedAt get the record's updated/created time.
         * Nothing is stamped when that time does not parse.
         */
        private fun stampStatusChanges(bags: List<JSONObject>, record: Map<String, Any?>) {
            val changedAt = parseUpdatedSeconds(record) ?: return
            for (bag in bags) {
                if (bag.optString("status", "available") != "available" && !bag.has("statusChangedAt")) bag.put("statusChangedAt", changedAt)
            }
        }

        /**
         * Returns the bottles that must change after a suck record's bags are edited. A bag counts
         * as removed unless next has a bag with the same id, amount and consumer. Rows and markers
         * for removed bags are dropped, and each changed bottle gets updatedAt and zeroed server
         * timestamps.
         */
        fun diffBags(previous: Map<String, Any?>, next: List<Any?>, bottles: List<Map<String, Any?>>, updatedAt: Any?): List<Map<String, Any?>> {
            val previousFields = parseRecordObject(previous)
            val previousList = toJsonObjects(previousFields.optJSONArray("inventoryBags") ?: legacyBags(previous, previousFields) ?: JSONArray())
            val fallbackBagId = previousList.singleOrNull()?.optString("bagId")
            val removedIds = previousList
                .filter { removed ->
                    next.none {
                        JSONObject(it as Map<*, *>).let { bag ->
                            equalsIgnoreCaseNullable(removed.optString("bagId"), bag.optString("bagId")) &&
                                removed.optInt("amountMl") == bag.optInt("amountMl") &&
                                equalsIgnoreCaseNullable(removed.optString("consumedByBottleId"), bag.optString("consumedByBottleId"))
                        }
                    }
                }
                .map { normalizeBagKey(it.optString("bagId")) }.toSet()
            return bottles.mapNotNull { bottle ->
                val fields = runCatching { parseRecordObject(bottle) }.getOrNull() ?: return@mapNotNull null
                val discarded = toStringList(fields.optJSONArray("automaticallyDiscardedBreastMilkBagIDs") ?: JSONArray())
                val nextDiscarded = discarded.filterNot { normalizeBagKey(it) in removedIds }.toSet()
                val allocations = toJsonObjects(fields.optJSONArray("consumedBreastMilkAllocations") ?: JSONArray())
                val nextAllocations = allocations.filter { allocation ->
                    !equalsIgnoreCaseNullable(allocation.optString("suckTraceId"), previous["record_id"]) || bagKeyOf(allocation, fallbackBagId) !in removedIds
                }
                if (nextDiscarded.size == discarded.size && nextAllocations.size == allocations.size) null
                else {
                    if (nextAllocations.isEmpty()) fields.remove("consumedBreastMilkAllocations") else fields.put("consumedBreastMilkAllocations", JSONArray(nextAllocations))
                    writeDiscardedBagIds(fields, nextDiscarded)
                    bottle + mapOf<String, Any?>(
                        "record_data" to JSONObject(bottle["record_data"].toString()).put("traceData", fields.toString()).toString(),
                        "updated_at" to updatedAt,
                        "server_ts" to 0L,
                        "last_server_ts" to 0L
                    )
                }
            }
        }

        /**
         * A null left side is never equal, not even to null.
         */
        private fun equalsIgnoreCaseNullable(left: Any?, right: Any?) = left != null && left.toString().equals(right?.toString(), ignoreCase = true)

        private fun sameAllocationTotals(current: JSONArray, updated: JSONArray) = allocationTotals(current) == allocationTotals(updated)

        /**
         * Missing status counts as available, ids compare case-insensitively, and tag and
         * storageType compare as exact strings.
         */
        private fun sameBagIdentity(left: JSONObject, right: JSONObject) =
            listOf("bagId", "amountMl", "remainingAmountMl", "status", "storageType", "tag", "sourceBagId", "consumedByBottleId").all {
                when (it) {
                    "amountMl", "remainingAmountMl" -> left.optInt(it) == right.optInt(it)
                    "status" -> left.optString(it, "available") == right.optString(it, "available")
                    "bagId", "sourceBagId", "consumedByBottleId" -> equalsIgnoreCaseNullable(left.optString(it), right.optString(it))
                    else -> left.optString(it) == right.optString(it)
                }
            }

        /**
         * Sources are read before the ids are replaced, so sources for dropped ids are pruned. Ids
         * are stored sorted.
         */
        private fun writeDiscardedBagIds(fields: JSONObject, bagIds: Set<String>) {
            val sources = discardedSourceMap(fields)
            if (bagIds.isEmpty()) fields.remove("automaticallyDiscardedBreastMilkBagIDs") else fields.put("automaticallyDiscardedBreastMilkBagIDs", JSONArray(bagIds.sorted()))
            writeDiscardedSources(fields, sources)
        }

        /**
         * Keeps only sources for ids in the list, keyed by the list's spelling. An empty result
         * removes the key.
         */
        private fun writeDiscardedSources(fields: JSONObject, sources: Map<String, String>) {
            val updated = JSONObject()
            for (bagId in toStringList(fields.optJSONArray("automaticallyDiscardedBreastMilkBagIDs") ?: JSONArray())) {
                sources[normalizeBagKey(bagId)]?.let { updated.put(bagId, it) }
            }
            if (updated.length() == 0) fields.remove("automaticallyDiscardedBreastMilkSources") else fields.put("automaticallyDiscardedBreastMilkSources", updated)
        }

        /**
         * Uses totalAmount when positive, else left plus right, floored at 0. For example, 0, 60
         * and 50 give 110.
         */
        private fun recordVolume(record: Map<String, Any?>): Long {
            val data = JSONObject(record["record_data"].toString())
            val total = data.optLong("totalAmount")
            return if (total <= 0L) maxOf(0L, data.optLong("leftAmount") + data.optLong("rightAmount")) else total
        }

        /**
         * Order of preference: the row's bagId, then the fallback, then the legacy id of its suck
         * record. The result is lower-cased.
         */
        private fun bagKeyOf(allocation: JSONObject, fallback: String?): String =
            normalizeBagKey(allocation.optString("bagId").ifBlank {
                fallback?.takeUnless { it.isBlank() } ?: "legacy:${normalizeBagKey(allocation.optString("suckTraceId"))}:0"
            })

        private fun discardedBagKeys(fields: JSONObject): MutableSet<String> =
            toStringList(fields.optJSONArray("automaticallyDiscardedBreastMilkBagIDs") ?: JSONArray()).map { normalizeBagKey(it) }.toMutableSet()

        /**
         * Only non-blank string sources are kept, keyed lower-cased.
         */
        private fun discardedSourceMap(fields: JSONObject): MutableMap<String, String> {
            val sources = fields.optJSONObject("automaticallyDiscardedBreastMilkSources") ?: return LinkedHashMap()
            return sources.keys().asSequence().filter { hasNonBlankString(sources, it) }
                .associate { normalizeBagKey(it) to sources.getString(it) }.toMutableMap()
        }

        /**
         * A missing or null remainingAmountMl becomes the amount.
         */
        private fun fillRemaining(bags: List<JSONObject>) = bags.forEach { if (it.isNull("remainingAmountMl")) it.put("remainingAmountMl", it.optInt("amountMl")) }

        /**
         * Deleted means the flag is boolean true or the integer 1.
         */
        private fun isDeleted(record: Map<String, Any?>) = record["is_deleted"] == true || record["is_deleted"] == 1

        /**
         * traceData wins unless JSON null, then trace_data. A string is parsed, an object is used
         * as it is, and otherwise record_data itself holds the fields. Malformed JSON throws
         * JSONException.
         */
        fun parseRecordObject(record: Map<String, Any?>): JSONObject {
            val recordData = JSONObject(record["record_data"]?.toString() ?: "{}")
            val traceData = recordData.opt("traceData").takeUnless { it == JSONObject.NULL } ?: recordData.opt("trace_data")
            val fields = when (traceData) {
                is JSONObject -> traceData
                is String -> JSONObject(traceData)
                else -> recordData
            }
            // Without bags, legacy fields stored at the top of record_data are copied in so
            // legacyBags can find them.
            if (!fields.has("inventoryBags")) {
                listOf("inventoryStorageMethod", "inventoryRemainingAmount", "inventoryStatus", "inventoryTag").forEach { name ->
                    if (!fields.has(name) && recordData.has(name)) fields.put(name, recordData.get(name))
                }
            }
            return fields
        }

        /**
         * Uses updated_at, else created_at. It tries an ISO instant, then a local date-time with a
         * space allowed before the time, in the system zone. The result is seconds minus
         * 978,307,200, so 978_307_200_500 ms gives 0.5; null when nothing parses.
         */
        private fun parseUpdatedSeconds(record: Map<String, Any?>): Double? {
            val text = (record["updated_at"] ?: record["created_at"] ?: return null).toString()
            val instant = try {
                Instant.parse(text)
            } catch (e: Exception) {
                try {
                    LocalDateTime.parse(text.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant()
                } catch (e1: Exception) {
                    return null
                }
            }
            return instant.toEpochMilli() / 1000.0 - 978_307_200.0
        }
    }

    // A parsed parent record. The loaders store bags as fields.inventoryBags, so appending to bags
    // changes what persistRecord writes.
    class BagRecordState(val record: MutableMap<String, Any?>, val fields: JSONObject, val bags: JSONArray)
}

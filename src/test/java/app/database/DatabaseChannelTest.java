/*
 * Drives the "top.ralriria/database" method channel through a live FlutterEngine, the way the Dart
 * side calls it, and checks stored results through later calls on the same channel. Each test gets
 * a fresh activity and engine from @Before and relies on an empty store, so counts such as two
 * babies or three traces are exact. ok asserts a success envelope and unwraps its result, while
 * reply is used where an error code or notImplemented is expected. The last tests call
 * DatabaseHandler and the sync rule objects directly.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static top.ralriria.apk.Dart.map;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import push.PushPayloadParser;
import top.ralriria.apk.Dart;
import top.ralriria.apk.MainActivity;

/** The database channel as the Dart side calls it, one test per job, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseChannelTest {
    private FlutterEngine engine;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, and its engine and channel
        // handlers exist only after that.
        engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
    }

    private MethodChannel.Envelope reply(String method, Object args) {
        // Dart.call sends one method call on the channel and returns the reply envelope: success
        // with a result, an error with code, message and details, or notImplemented.
        return Dart.call(engine, "top.ralriria/database", method, args);
    }

    private Object ok(String method, Object args) {
        MethodChannel.Envelope envelope = reply(method, args);
        // The message carries the method name and the whole envelope, so a failing step shows the
        // error that came back.
        assertTrue(method + " -> " + envelope, envelope.success);
        return envelope.result;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Object result) {
        return (List<Map<String, Object>>) result;
    }

    /**
     * A trace row for baby b1 with updated_at equal to created_at and server_ts 0, the state
     * several tests start from.
     */
    private static Map<String, Object> trace(String id, String type, String createdAt, String recordData) {
        return map("record_id", id, "baby_id", "b1", "trace_type", type, "record_data", recordData, "created_at", createdAt,
                "updated_at", createdAt, "server_ts", 0);
    }

    @Test
    public void initializeAndReopenAfterClose() {
        assertEquals(true, ok("initialize", null));
        ok("insertBaby", map("id", "b1", "nick_name", "Mia"));
        // After close, the next call still reads the baby back, so the store reopens on demand;
        // its data lives in the app's ralriria.db file.
        assertEquals(true, ok("close", null));
        assertEquals("Mia", rows(ok("getAllBabies", null)).get(0).get("nick_name"));
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("ralriria.db").isFile());
    }

    @Test
    public void babies() {
        assertEquals(1, ok("insertBaby", map("id", "b1", "nick_name", "Mia", "is_join", true)));
        ok("insertBaby", map("id", "b2", "nick_name", "Leo", "is_default", 1, "theme", "blue"));
        assertEquals(2, rows(ok("getAllBabies", null)).size());
        // is_default 1 makes b2 the baby that getDefaultBaby returns.
        assertEquals("b2", ((Map<?, ?>) ok("getDefaultBaby", null)).get("id"));
        assertEquals(1, ok("updateBaby", map("id", "b1", "nick_name", "Mila")));
        Map<?, ?> mila = (Map<?, ?>) ok("getBabyById", map("id", "b1"));
        assertEquals("Mila", mila.get("nick_name"));
        // A boolean true stored in is_join reads back as the integer 1, and updating nick_name
        // alone left it untouched.
        assertEquals(1, mila.get("is_join"));
        assertEquals("blue", ((Map<?, ?>) ok("getBabyById", map("id", "b2"))).get("theme"));
        // A lookup without an id is refused with INVALID_ARGS rather than answered with null.
        assertEquals("INVALID_ARGS", reply("getBabyById", map()).errorCode);

        ok("insertTrace", trace("t1", "trace_type_sleep", "2024-05-01T08:00:00", "{}"));
        // deleteBabyProfileOnly removes only the baby row, so its trace still counts. deleteBaby,
        // after b1 is added back, removes the traces too and leaves b2 alone.
        ok("deleteBabyProfileOnly", map("id", "b1"));
        assertNull(ok("getBabyById", map("id", "b1")));
        assertEquals(1, ok("getTraceCount", map("baby_id", "b1")));
        ok("insertBaby", map("id", "b1", "nick_name", "Mia"));
        ok("deleteBaby", map("id", "b1"));
        assertEquals(0, ok("getTraceCount", map("baby_id", "b1")));
        assertEquals(1, rows(ok("getAllBabies", null)).size());
    }

    @Test
    public void traceRecords() {
        assertEquals(1, ok("insertTrace", trace("t1", "trace_type_sleep", "2024-05-01T08:00:00", "{\"duration\":60}")));
        ok("batchInsertTraces", map("traces", Arrays.asList(trace("t2", "trace_type_diaper", "2024-05-01T09:00:00", "{}"),
                trace("t3", "trace_type_sleep", "2024-05-02T07:00:00", "{}"))));
        assertEquals(1, ok("updateTrace", map("record_id", "t1", "note", "nap")));
        assertEquals("nap", ((Map<?, ?>) ok("getTraceById", map("record_id", "t1"))).get("note"));

        // Traces of one type come newest first: t3 on 2 May before t1 on 1 May.
        List<Map<String, Object>> sleeps = rows(ok("getTraces", map("baby_id", "b1", "trace_type", "trace_type_sleep")));
        assertEquals(Arrays.asList("t3", "t1"), Arrays.asList(sleeps.get(0).get("record_id"), sleeps.get(1).get("record_id")));
        assertEquals(1, rows(ok("getTraces", map("baby_id", "b1", "limit", 1))).size());
        // The daily summary counts traces per type on that date; t3 falls on 2 May and is left
        // out, so sleep and diaper both count 1.
        Map<?, ?> day = (Map<?, ?>) ok("getDailySummary", map("baby_id", "b1", "date", "2024-05-01"));
        assertEquals(Arrays.asList(1, 1), Arrays.asList(day.get("trace_type_diaper"), day.get("trace_type_sleep")));

        // A server copy: stored with its server_ts; an older copy of it later is not taken.
        ok("upsertRawTraceRecord", map("record_id", "t4", "baby_id", "b1", "trace_type", "trace_type_food", "record_data", "{}",
                "created_at", "2024-05-01T10:00:00", "server_ts", 500));
        assertEquals(0, ok("upsertRawTraceRecord", map("record_id", "t4", "baby_id", "b1", "trace_type", "trace_type_food",
                "record_data", "{\"old\":1}", "server_ts", 400)));
        assertEquals("{}", ((Map<?, ?>) ok("getTraceById", map("record_id", "t4"))).get("record_data"));
        // An upsert with just record_id and server_ts updates the existing t2. The minimum is then
        // 300: t1 and t3 still hold 0 and t4 holds 500, so rows at 0 are not counted.
        ok("upsertRawTraceRecord", map("record_id", "t2", "server_ts", 300));
        assertEquals(300L, ok("getMinTraceServerTs", map("baby_id", "b1")));

        ok("deleteTrace", map("record_id", "t3"));
        // deleteTrace only marks the row: it still reads back with is_deleted 1, but the count
        // drops from four traces to 3.
        assertEquals(1, ((Map<?, ?>) ok("getTraceById", map("record_id", "t3"))).get("is_deleted"));
        assertEquals(3, ok("getTraceCount", map("baby_id", "b1")));
        // permanentlyDeleteTrace removes the row, so the lookup answers null.
        ok("permanentlyDeleteTrace", map("record_id", "t3"));
        assertNull(ok("getTraceById", map("record_id", "t3")));
        assertEquals("INVALID_ARGS", reply("deleteTrace", map()).errorCode);
    }

    @Test
    public void customTraceTypesWithAttributes() {
        ok("insertCustomTraceType", map("id", "c1", "baby_id", "b1", "name", "Bath", "emoji", "🛁", "extended_data", "{\"mode\":\"timer\"}"));
        ok("insertCustomAttribute", map("id", "a1", "type_id", "c1", "title", "Water", "unit", "°C", "attribute_type", "label"));
        List<Map<String, Object>> types = rows(ok("getCustomTraceTypes", map("baby_id", "b1")));
        // Each custom type comes back with its attributes nested as a list of rows.
        assertEquals("Water", rows(types.get(0).get("attributes")).get(0).get("title"));
        ok("updateCustomTraceType", map("id", "c1", "name", "Shower"));
        ok("deleteCustomAttributesByTypeId", map("type_id", "c1"));
        types = rows(ok("getCustomTraceTypes", map("baby_id", "b1")));
        assertEquals("Shower", types.get(0).get("name"));
        assertTrue(rows(types.get(0).get("attributes")).isEmpty());
        // Deleting a type hides it from the default list; include_deleted true still returns it.
        ok("deleteCustomTraceType", map("id", "c1"));
        assertTrue(rows(ok("getCustomTraceTypes", map("baby_id", "b1"))).isEmpty());
        assertEquals(1, rows(ok("getCustomTraceTypes", map("baby_id", "b1", "include_deleted", true))).size());
    }

    @Test
    public void vaccinesAndPlan() {
        ok("addVaccine", map("vaccine_id", "v1", "baby_id", "b1", "name", "BCG", "dose", 1));
        ok("updateVaccine", map("vaccine_id", "v1", "name", "BCG-1"));
        Map<String, Object> vaccine = rows(ok("getVaccines", map("baby_id", "b1"))).get(0);
        assertEquals("BCG-1", vaccine.get("name"));
        // Updating only the name leaves dose at 1.
        assertEquals(1, vaccine.get("dose"));
        ok("deleteVaccine", map("vaccine_id", "v1"));
        assertTrue(rows(ok("getVaccines", map("baby_id", "b1"))).isEmpty());
        // deleteVaccine is a soft delete too, and here include_deleted is passed as 1 rather than
        // true.
        assertEquals(1, rows(ok("getVaccines", map("baby_id", "b1", "include_deleted", 1))).size());

        ok("upsertVaccinePlanEntry", map("baby_id", "b1", "entry_id", "e1", "due", "2024-06-01"));
        // A second upsert for the same baby and entry_id replaces due rather than adding a row.
        ok("upsertVaccinePlanEntry", map("baby_id", "b1", "entry_id", "e1", "due", "2024-07-01"));
        assertEquals("2024-07-01", rows(ok("getVaccinePlanEntries", map("baby_id", "b1"))).get(0).get("due"));
        // replaceVaccinePlanEntries swaps out the whole plan: e1 is gone and only e2 and e3
        // remain.
        ok("replaceVaccinePlanEntries", map("baby_id", "b1", "entries", Arrays.asList(map("entry_id", "e2"), map("entry_id", "e3"))));
        assertEquals(2, rows(ok("getVaccinePlanEntries", map("baby_id", "b1"))).size());
        ok("deleteVaccinePlanEntry", map("baby_id", "b1", "entry_id", "e2"));
        assertEquals("e3", rows(ok("getVaccinePlanEntries", map("baby_id", "b1"))).get(0).get("entry_id"));
    }

    @Test
    public void customItems() {
        ok("insertCustomItem", map("id", "i1", "baby_id", "b1", "category", "medicine", "name", "Vitamin D"));
        ok("insertCustomItem", map("id", "i2", "baby_id", "b1", "category", "tonic", "name", "Iron"));
        // The category filter keeps the tonic item out of the medicine list.
        List<Map<String, Object>> items = rows(ok("getCustomItems", map("baby_id", "b1", "category", "medicine")));
        assertEquals(1, items.size());
        assertEquals("Vitamin D", items.get(0).get("name"));
        ok("deleteCustomItem", map("id", "i1"));
        assertTrue(rows(ok("getCustomItems", map("baby_id", "b1", "category", "medicine"))).isEmpty());
    }

    @Test
    public void breastMilkBagsFeedABottleAndGetItBack() {
        Map<String, Object> suck = trace("s1", "trace_type_suck", "2024-05-01T08:00:00", "{\"totalAmount\":100}");
        Map<String, Object> bag = map("bagId", "bag-1", "amountMl", 100, "status", "available", "storageType", "refrigerated");
        // The suck record and its bag are saved together, and the bag points back to the record
        // through source_trace_id.
        ok("saveSuckTraceWithInventoryBags", map("trace", suck, "bags", Collections.singletonList(bag)));
        assertEquals("s1", rows(ok("getBreastMilkInventoryBags", map("baby_id", "b1"))).get(0).get("source_trace_id"));
        assertEquals(100L, ((Map<?, ?>) ok("getBreastMilkInventorySummary", map("baby_id", "b1"))).get("available_amount_ml"));

        // The allocation is JSON escaped to sit inside the bottle record's traceData string: 40 ml
        // taken from bag-1 of s1.
        String allocation = "{\\\"consumedBreastMilkAllocations\\\":[{\\\"suckTraceId\\\":\\\"s1\\\",\\\"bagId\\\":\\\"bag-1\\\",\\\"amountMl\\\":40}]}";
        Map<String, Object> bottle = trace("m1", "trace_type_bottle_feeding", "2024-05-01T12:00:00",
                "{\"bottleTypeString\":\"breast_milk\",\"totalAmount\":40,\"traceData\":\"" + allocation + "\"}");
        ok("saveBottleTraceWithInventory", map("trace", bottle, "creating", true));
        // Saving the bottle draws its 40 ml from the bag: 100 - 40 leaves 60 available.
        assertEquals(60L, ((Map<?, ?>) ok("getBreastMilkInventorySummary", map("baby_id", "b1"))).get("available_amount_ml"));
        assertEquals(1, ok("getTraceCount", map("baby_id", "b1", "trace_type", "trace_type_bottle_feeding")));

        // Deleting the bottle returns its 40 ml, so 100 is available again, and the bottle no
        // longer counts.
        ok("deleteBottleTraceWithInventory", map("record_id", "m1"));
        assertEquals(100L, ((Map<?, ?>) ok("getBreastMilkInventorySummary", map("baby_id", "b1"))).get("available_amount_ml"));
        assertEquals(0, ok("getTraceCount", map("baby_id", "b1", "trace_type", "trace_type_bottle_feeding")));

        // Replacing the bags of s1 from a JSON array leaves bag-1 with 70 ml. remaining_amount_ml
        // reads back as an Integer here, while the summary total reads as a Long.
        ok("replaceBreastMilkInventoryBags", map("record_id", "s1", "bags_json",
                "[{\"bagId\":\"bag-1\",\"amountMl\":70,\"status\":\"available\",\"storageType\":\"frozen\"}]"));
        assertEquals(70, rows(ok("getBreastMilkInventoryBags", map("baby_id", "b1"))).get(0).get("remaining_amount_ml"));
        ok("updateBreastMilkInventoryBagStatus", map("baby_id", "b1", "bag_id", "bag-1", "status", "discarded"));
        assertEquals("discarded", rows(ok("getBreastMilkInventoryBags", map("baby_id", "b1"))).get(0).get("status"));
        // Removing every bag of s1 leaves the bag list empty.
        ok("deleteBreastMilkInventoryBagsForTrace", map("source_trace_id", "s1"));
        assertTrue(rows(ok("getBreastMilkInventoryBags", map("baby_id", "b1"))).isEmpty());

        // A record stored before portioned bags: 100 ml, 60 left; a bottle took 40 ml without a source bag.
        ok("insertTrace", trace("s2", "trace_type_suck", "2024-05-02T08:00:00",
                "{\"totalAmount\":100,\"inventoryStorageMethod\":\"frozen\",\"inventoryRemainingAmount\":60}"));
        ok("insertTrace", trace("m2", "trace_type_bottle_feeding", "2024-05-02T12:00:00", "{\"bottleTypeString\":\"breast_milk\",\"totalAmount\":40,\"traceData\":\""
                + allocation.replace("s1", "s2").replace("bag-1", "legacy:s2:0") + "\"}"));
        // The bag id names s2, as m2's allocation does, so deleting m2 can return its 40 ml to
        // that bag.
        ok("updateBreastMilkInventoryBagStatus", map("baby_id", "b1", "bag_id", "legacy:s2:0", "status", "available"));
        ok("deleteBottleTraceWithInventory", map("record_id", "m2"));
        // 60 ml left in s2 plus the 40 ml returned by deleting m2 gives 100; s1 has no bags left
        // to add.
        assertEquals(100L, ((Map<?, ?>) ok("getBreastMilkInventorySummary", map("baby_id", "b1"))).get("available_amount_ml"));
    }

    @Test
    public void syncBookkeeping() {
        ok("insertTrace", trace("t1", "trace_type_sleep", "2024-05-01T08:00:00", "{\"duration\":60}"));
        // The expected_* fields must match the row as stored, or the sync metadata is not written.
        Map<String, Object> ack = map("record_id", "t1", "server_ts", 700, "last_server_ts", 600, "expected_server_ts", 0,
                "expected_record_data", "{\"duration\":60}", "expected_updated_at", "2024-05-01T08:00:00");
        // record_data with 61 does not match the stored 60, so nothing is written and the call
        // answers 0.
        assertEquals(0, ok("updateTraceSyncMetadata", map("record_id", "t1", "server_ts", 700, "expected_server_ts", 0,
                "expected_record_data", "{\"duration\":61}", "expected_updated_at", "2024-05-01T08:00:00")));
        assertEquals(1, ok("updateTraceSyncMetadata", ack));
        assertEquals(700, ((Map<?, ?>) ok("getTraceById", map("record_id", "t1"))).get("server_ts"));
        // acknowledgeTraceUpload is the same compare-and-set: refused while the row no longer holds server_ts 0, taken once it does.
        assertEquals(0, ok("acknowledgeTraceUpload", ack));
        ack.put("expected_server_ts", 700);
        ack.put("server_ts", 800);
        assertEquals(1, ok("acknowledgeTraceUpload", ack));
        assertEquals(800, ((Map<?, ?>) ok("getTraceById", map("record_id", "t1"))).get("server_ts"));

        ok("insertBaby", map("id", "b1"));
        // Applying a pushed record with message id m-1 queues a native push change event, which
        // the channel then lists with the pushed server_ts as a Long.
        DatabaseHandler.getInstance(RuntimeEnvironment.getApplication()).applyRecord(PushPayloadParser.INSTANCE.parseBabyRecordSync(
                push("r9", 900), "m-1"));
        List<Map<String, Object>> events = rows(ok("getPendingNativePushChanges", map("limit", 10)));
        assertEquals("r9", events.get(0).get("record_id"));
        assertEquals(900L, events.get(0).get("server_ts"));
        // Marking the event consumed by its event_id empties the queue; the listing also accepts
        // null arguments.
        ok("markNativePushChangesConsumed", map("event_ids", Collections.singletonList(events.get(0).get("event_id"))));
        assertTrue(rows(ok("getPendingNativePushChanges", null)).isEmpty());
    }

    @Test
    public void templateImport() {
        Map<String, Object> session = map("session_id", "s1", "source", "template", "baby_id", "b1", "title", "Week 1");
        // One commit stores the session, its trace, a custom item and the link from trace n1 to
        // source record src-1.
        ok("commitTemplateImport", map("session", session, "traces", Arrays.asList(trace("n1", "trace_type_note", "2024-05-01T08:00:00", "{}")),
                "custom_items", Collections.singletonList(map("id", "i1", "baby_id", "b1", "category", "medicine")),
                "source_record_ids", map("n1", "src-1")));
        // Only source ids that were already imported come back as duplicates: src-1 is one, src-2
        // is not.
        Map<?, ?> inspected = (Map<?, ?>) ok("inspectTemplateImportSources", map("source_ids", Arrays.asList("src-1", "src-2")));
        assertEquals(Collections.singletonList("src-1"), inspected.get("duplicate_source_ids"));
        Map<String, Object> stored = rows(ok("getTemplateImportSessions", map("baby_id", "b1"))).get(0);
        assertEquals("Week 1", stored.get("title"));
        assertEquals(1, stored.get("trace_count"));
        // Deleting the session removes everything it brought in: the trace is gone outright, and
        // so are the custom item and the session.
        ok("deleteTemplateImportSession", map("session_id", "s1", "source", "template"));
        assertNull(ok("getTraceById", map("record_id", "n1")));
        assertTrue(rows(ok("getCustomItems", map("baby_id", "b1", "category", "medicine"))).isEmpty());
        assertTrue(rows(ok("getTemplateImportSessions", map("baby_id", "b1"))).isEmpty());
    }

    @Test
    public void toothChangesCheckTheExpectedState() {
        Map<String, Object> erupted = trace("tooth-1", "trace_type_tooth", "2024-05-01T08:00:00", "{\"traceData\":{\"toothData\":{\"fdi\":51}}}");
        // expected lists the record ids the tooth at fdi 51 must have at that moment; an empty
        // list means none.
        Map<String, Object> args = map("baby_id", "b1", "fdi", 51, "expected", new ArrayList<>(), "writes", Collections.singletonList(erupted));
        assertEquals(true, ok("applyToothChanges", args));
        // The tooth has a record now, so a write that still expects none is refused.
        assertEquals(false, ok("applyToothChanges", args));
        // With the current record named, a write marking tooth-1 deleted is taken, and the tooth
        // count drops to 0.
        args.put("expected", Collections.singletonList("tooth-1"));
        args.put("writes", Collections.singletonList(map("record_id", "tooth-1", "is_deleted", true)));
        assertEquals(true, ok("applyToothChanges", args));
        assertEquals(0, ok("getTraceCount", map("baby_id", "b1", "trace_type", "trace_type_tooth")));
        // Missing fdi, expected and writes gives DATABASE_ERROR, not INVALID_ARGS.
        assertEquals("DATABASE_ERROR", reply("applyToothChanges", map("baby_id", "b1")).errorCode);
    }

    @Test
    public void exportClearAndImport() {
        ok("insertBaby", map("id", "b1", "nick_name", "Mia"));
        // exportDatabase answers the path of the written copy, which importDatabase later takes as
        // filePath.
        String path = (String) ok("exportDatabase", null);
        assertTrue(new File(path).isFile());
        assertEquals(true, ok("clearAllData", null));
        assertTrue(rows(ok("getAllBabies", null)).isEmpty());
        assertEquals(true, ok("importDatabase", map("filePath", path)));
        assertEquals("Mia", rows(ok("getAllBabies", null)).get(0).get("nick_name"));
        // A path that does not exist answers IMPORT_ERROR.
        assertEquals("IMPORT_ERROR", reply("importDatabase", map("filePath", path + ".missing")).errorCode);
    }

    @Test
    public void accountSessionGate() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the session id is stored before the channel call reads
        // it.
        context.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("auth_session_id", "s-1").commit();
        // invokeForAccountSession runs the named method with its arguments only while sessionId
        // equals the stored auth_session_id; the arguments may be left out.
        ok("invokeForAccountSession", map("sessionId", "s-1", "method", "insertBaby", "arguments", map("id", "b1")));
        assertEquals(1, rows(ok("invokeForAccountSession", map("sessionId", "s-1", "method", "getAllBabies"))).size());

        // A different id, a blank one, and the stored value "transition" even when it matches are
        // all refused with ACCOUNT_SESSION_CHANGED.
        assertEquals("ACCOUNT_SESSION_CHANGED", reply("invokeForAccountSession", map("sessionId", "s-0", "method", "getAllBabies")).errorCode);
        assertEquals("ACCOUNT_SESSION_CHANGED", reply("invokeForAccountSession", map("sessionId", " ", "method", "getAllBabies")).errorCode);
        context.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("auth_session_id", "transition").commit();
        assertEquals("ACCOUNT_SESSION_CHANGED", reply("invokeForAccountSession", map("sessionId", "transition", "method", "getAllBabies")).errorCode);
    }

    @Test
    public void errorAnswers() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("auth_session_id", "s-1").commit();
        // A missing method, or an inner method without its required argument, answers
        // INVALID_ARGS.
        assertEquals("INVALID_ARGS", reply("invokeForAccountSession", map("sessionId", "s-1")).errorCode);
        assertEquals("INVALID_ARGS", reply("invokeForAccountSession", map("sessionId", "s-1", "method", "getVaccines", "arguments", map())).errorCode);
        // An unknown method is reported as notImplemented, not as an error code.
        assertTrue(reply("noSuchMethod", null).notImplemented);
        // An inventory failure answers DATABASE_ERROR with InventoryBagSupport's diagnostics as details.
        ok("saveSuckTraceWithInventoryBags", map("trace", trace("s1", "trace_type_suck", "2024-05-01T08:00:00", "{}"),
                "bags", Collections.singletonList(map("bagId", "bag-1", "amountMl", 100, "storageType", "frozen"))));
        MethodChannel.Envelope failed = reply("editBreastMilkInventoryBag", map("baby_id", "b1", "bag_id", "bag-1",
                "amounts", Collections.singletonList(0), "storage_type", "frozen"));
        assertEquals("DATABASE_ERROR", failed.errorCode);
        // The rejection of a 0 ml amount passes its own message text through unchanged.
        assertEquals("库存袋容量必须大于 0", failed.errorMessage);
        assertTrue(failed.errorDetails instanceof Map);
    }

    /**
     * Builds a baby_record_sync payload for b1 with the short trace_type "sleep" and record_data
     * as a nested object; applying it stores trace_type_sleep.
     */
    private static String push(String recordId, long serverTs) {
        return "{\"type\":\"baby_record_sync\",\"baby_id\":\"b1\",\"server_ts\":" + serverTs + ",\"record\":{\"record_id\":\"" + recordId
                + "\",\"trace_type\":\"sleep\",\"record_data\":{\"duration\":30,\"createTime\":\"2024-05-01T08:00:00\"}}}";
    }

    @Test
    public void pushedRecordNewerIsAppliedSameIsDuplicateOlderIsStale() {
        ok("insertBaby", map("id", "b1"));
        DatabaseHandler db = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        // The first copy at 500 applies, the same server_ts again is DUPLICATE, and 800 applies as
        // newer.
        assertEquals(SyncStatus.APPLIED, db.applyRecord(PushPayloadParser.INSTANCE.parseBabyRecordSync(push("r1", 500), null)).getStatus());
        assertEquals(SyncStatus.DUPLICATE, db.applyRecord(PushPayloadParser.INSTANCE.parseBabyRecordSync(push("r1", 500), null)).getStatus());
        assertEquals(SyncStatus.APPLIED, db.applyRecord(PushPayloadParser.INSTANCE.parseBabyRecordSync(push("r1", 800), null)).getStatus());
        // 600 is older than the stored 800, so the result is STALE and reports the local 800, and
        // the row keeps 800.
        NativePushApplyResult stale = db.applyRecord(PushPayloadParser.INSTANCE.parseBabyRecordSync(push("r1", 600), null));
        assertEquals(SyncStatus.STALE, stale.getStatus());
        assertEquals(Long.valueOf(800), stale.getLocalServerTs());
        assertEquals(800, ((Map<?, ?>) ok("getTraceById", map("record_id", "r1"))).get("server_ts"));
        assertEquals("trace_type_sleep", rows(ok("getTraces", map("baby_id", "b1"))).get(0).get("trace_type"));
        // Only the two APPLIED results queued push change events; DUPLICATE and STALE did not.
        assertEquals(2, rows(ok("getPendingNativePushChanges", null)).size());

        ok("deleteBaby", map("id", "b1"));
        // Once b1 is deleted, a pushed record for it answers BABY_NOT_FOUND.
        assertEquals(SyncStatus.BABY_NOT_FOUND, db.applyRecord(PushPayloadParser.INSTANCE.parseBabyRecordSync(push("r2", 900), null)).getStatus());
    }

    @Test
    public void applyRulesAndStaleDeletePolicy() {
        ApplyRules rules = ApplyRules.INSTANCE;
        // With no local row, any server_ts applies. Otherwise a newer server_ts than the local one
        // applies, an equal one is DUPLICATE, an older one is STALE, and with the last flag set
        // even a newer copy is STALE.
        assertEquals(SyncDecision.APPLY, rules.resolveApplyAction(false, 5, 0, false));
        assertEquals(SyncDecision.APPLY, rules.resolveApplyAction(true, 9, 5, false));
        assertEquals(SyncDecision.DUPLICATE, rules.resolveApplyAction(true, 5, 5, false));
        assertEquals(SyncDecision.STALE, rules.resolveApplyAction(true, 3, 5, false));
        assertEquals(SyncDecision.STALE, rules.resolveApplyAction(true, 9, 5, true));

        StaleDeletePolicy policy = StaleDeletePolicy.INSTANCE;
        // isBlocked blocks an older incoming server_ts (3 under 5) but not a newer one; at 0 and 0
        // with the third flag set, the result turns on the last flag.
        assertTrue(policy.isBlocked(3, 5, false, false));
        assertFalse(policy.isBlocked(9, 5, false, false));
        assertFalse(policy.isBlocked(0, 0, true, true));
        assertTrue(policy.isBlocked(0, 0, true, false));
        // Unversioned suck, bottle and tooth records are suppressed where the policy blocks them; others never.
        assertTrue(rules.shouldSuppressTraceType("trace_type_suck", 0, 5, false, false));
        assertFalse(rules.shouldSuppressTraceType("trace_type_sleep", 0, 5, false, false));
        // A suck record whose server_ts is newer than the local one, 7 over 5, is not suppressed.
        assertFalse(rules.shouldSuppressTraceType("trace_type_suck", 7, 5, false, false));
    }
}

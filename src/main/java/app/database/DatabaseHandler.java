/*
 * Stores every table through maps: callers pass and receive Map<String, Object> rows, toValues
 * splits known columns from other keys, which go into an extra_data JSON column, and readRow
 * merges those keys back into the row. One open SQLiteDatabase is kept in a field that db()
 * reopens on demand, so every public method still works after close, exportBackup or
 * importDatabase. Any write of a suck or bottle trace record rebuilds the
 * breast_milk_inventory_bags rows from the baby's live suck records. Multi-step writes run through
 * inTransaction; calls such as insertTrace inside applyRecord join the outer transaction, because
 * Android SQLite transactions nest and commit or roll back together. Sync code compares server_ts
 * values (0 means not yet uploaded) in mergeTrace, applyRecord and applySyncUpdate.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's local database, the SQLite file ralriria.db: babies, trace records, custom trace types and items,
 * vaccines, breast-milk inventory bags, pushed-change events, template imports and the food tables. One
 * instance per process (getInstance); every caller calls initDatabase() first, which also reopens it after close().
 */
public final class DatabaseHandler extends SQLiteOpenHelper {
    /**
     * Public so other code can find the same file; exportBackup and importDatabase resolve it
     * through getDatabasePath.
     */
    public static final String DATABASE_NAME = "ralriria.db";
    /**
     * Stays at 1, and onUpgrade only reruns the same IF NOT EXISTS statements, so an existing
     * table never gains columns that are added to a CREATE statement later.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TRACES = "trace_records";
    private static final String BAGS = "breast_milk_inventory_bags";
    /**
     * Name of the JSON overflow column. toValues fills it only from keys that are not columns, and
     * readRow never returns it as a key.
     */
    private static final String EXTRA = "extra_data";

    /**
     * Read and replaced only inside the synchronized getInstance.
     */
    private static DatabaseHandler instance;

    private final Context context;
    private final Map<String, Set<String>> columnsByTable = new HashMap<>();
    /**
     * Null before the first initDatabase and after close(); db() reopens it when needed.
     */
    private SQLiteDatabase database;

    /**
     * Only getInstance calls this, and always with the application context, so the handler never
     * holds an activity.
     */
    private DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /** The one handler of the application (a new application, as a test runner starts one per test, gets its own). */
    public static synchronized DatabaseHandler getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Compared by identity: a different application object (for example, a new test run)
        // closes the old handler before a new one opens the same file.
        if (instance == null || instance.context != application) {
            if (instance != null) {
                instance.close();
            }
            instance = new DatabaseHandler(application);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The whole upgrade path is rerunning idempotent CREATE ... IF NOT EXISTS statements, so
        // tables that already exist keep their current columns.
        createTables(db);
    }

    private static void createTables(SQLiteDatabase db) {
        // Several babies columns have no declared type, so SQLite stores whatever putValue gives
        // them (1/0 for booleans, numbers, text), and readRow returns each value by its stored
        // type.
        db.execSQL("CREATE TABLE IF NOT EXISTS babies (id TEXT PRIMARY KEY, nick_name TEXT, birthday TEXT, due_date TEXT,"
                + " is_premature_correction_enabled, avatar_path TEXT, owner_id TEXT, share_code TEXT, is_join, baby_role TEXT,"
                + " baby_feature_active, baby_feature_granted_to_account_id TEXT, baby_entitlement_schema_version,"
                + " baby_membership_type TEXT, baby_membership_expires_at, baby_membership_server_time,"
                + " baby_membership_local_captured_at, is_default INTEGER NOT NULL DEFAULT 0, created_at TEXT, updated_at TEXT,"
                + " extra_data TEXT)");
        // server_ts and last_server_ts default to 0, the unsynced state that
        // getPendingUploadTraces and applySyncUpdate rely on.
        db.execSQL("CREATE TABLE IF NOT EXISTS trace_records (record_id TEXT PRIMARY KEY, baby_id TEXT NOT NULL,"
                + " trace_type TEXT NOT NULL, record_data TEXT, note TEXT, image_data TEXT, is_deleted INTEGER NOT NULL DEFAULT 0,"
                + " from_source TEXT, server_ts INTEGER NOT NULL DEFAULT 0, last_server_ts INTEGER NOT NULL DEFAULT 0,"
                + " created_at TEXT, updated_at TEXT, user_id TEXT, extra_data TEXT)");
        // Columns follow the usual trace filters: baby, then type, then the deletion flag, with
        // created_at last for date matching and sorting.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_trace_records_baby ON trace_records(baby_id, trace_type, is_deleted, created_at)");
        db.execSQL("CREATE TABLE IF NOT EXISTS custom_trace_types (id TEXT PRIMARY KEY, baby_id TEXT, name TEXT, emoji TEXT,"
                + " color_hex TEXT, extended_data TEXT, sort_order INTEGER NOT NULL DEFAULT 0, is_deleted INTEGER NOT NULL DEFAULT 0,"
                + " pending_upload INTEGER NOT NULL DEFAULT 0, server_ts INTEGER NOT NULL DEFAULT 0, created_at TEXT, updated_at TEXT,"
                + " extra_data TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS custom_attributes (id TEXT PRIMARY KEY, type_id TEXT NOT NULL, title TEXT, unit TEXT,"
                + " attribute_type TEXT, options TEXT, sort_order INTEGER NOT NULL DEFAULT 0, extra_data TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS custom_items (id TEXT PRIMARY KEY, baby_id TEXT, category TEXT, name TEXT,"
                + " is_deleted INTEGER NOT NULL DEFAULT 0, created_at TEXT, updated_at TEXT, extra_data TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS vaccines (vaccine_id TEXT PRIMARY KEY, baby_id TEXT, name TEXT,"
                + " is_deleted INTEGER NOT NULL DEFAULT 0, created_at TEXT, updated_at TEXT, extra_data TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS vaccine_plan_entries (baby_id TEXT NOT NULL, entry_id TEXT NOT NULL,"
                + " extra_data TEXT, PRIMARY KEY (baby_id, entry_id))");
        // This table is a projection. rebuildInventoryProjection deletes and refills a baby's rows
        // from its suck records, so a row written here directly is lost at the next rebuild.
        db.execSQL("CREATE TABLE IF NOT EXISTS breast_milk_inventory_bags (bag_id TEXT NOT NULL, baby_id TEXT NOT NULL,"
                + " source_trace_id TEXT, amount_ml INTEGER, remaining_amount_ml INTEGER, status TEXT, storage_type TEXT, tag TEXT,"
                + " source_bag_id TEXT, consumed_by_bottle_id TEXT, created_at TEXT, PRIMARY KEY (baby_id, bag_id))");
        // consumed changes to 1 only through markPushEventsConsumed; getPendingPushEvents reads
        // only rows where it is 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS native_push_events (event_id TEXT PRIMARY KEY, baby_id TEXT, record_id TEXT,"
                + " trace_type TEXT, server_ts INTEGER NOT NULL DEFAULT 0, is_deleted INTEGER NOT NULL DEFAULT 0,"
                + " consumed INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS template_import_sessions (session_id TEXT NOT NULL, source TEXT NOT NULL,"
                + " baby_id TEXT, created_at TEXT, extra_data TEXT, PRIMARY KEY (session_id, source))");
        // linkImported writes one row per imported item, with kind 'trace', 'custom_item' or
        // 'custom_trace_type'; clearImportSession and filterExistingTraceIds find imported items
        // through these rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS template_import_records (session_id TEXT NOT NULL, source TEXT NOT NULL,"
                + " kind TEXT NOT NULL, item_id TEXT NOT NULL, source_record_id TEXT, PRIMARY KEY (session_id, source, kind, item_id))");
        // clearAllData and deleteBabyData also delete from baby_foods, food_allergy_actions and
        // food_combinations, and none of the statements above creates those tables.
        TableCreator.INSTANCE.createTables(db);
    }

    // ---- opening, closing, backup ----

    public synchronized void initDatabase() {
        // getWritableDatabase runs onCreate the first time the file is created. The lock shared
        // with close() stops a reopen from interleaving with a close.
        if (database == null || !database.isOpen()) {
            database = getWritableDatabase();
        }
    }

    /**
     * Every query and write goes through here, so a handler closed by a backup or import reopens
     * on its next use.
     */
    private SQLiteDatabase db() {
        initDatabase();
        return database;
    }

    @Override
    public synchronized void close() {
        super.close();
        // Clearing the field makes the next initDatabase call getWritableDatabase instead of
        // handing out the closed object.
        database = null;
    }

    /** Copies the database file to the app's files (backups/) and answers the copy's path. */
    public synchronized String exportBackup() throws IOException {
        // Ending the connection first lets the single .db file be copied without an open
        // connection still writing to it.
        close();
        File source = context.getDatabasePath(DATABASE_NAME);
        File dir = new File(context.getFilesDir(), "backups");
        dir.mkdirs();
        // US locale keeps the digits ASCII. Two exports within the same second use the same name,
        // and FileOutputStream truncates, so the second copy overwrites the first.
        File target = new File(dir, "ralriria_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".db");
        copyFile(source, target);
        // Reopened before returning, so callers can go on using the handler.
        initDatabase();
        return target.getAbsolutePath();
    }

    /** Replaces the database file with the given copy and reopens it. */
    public synchronized void importDatabase(String filePath) throws IOException {
        File source = new File(filePath);
        // Checked before close(), so a missing file leaves the current database open and
        // unchanged.
        if (!source.isFile()) {
            throw new IOException("备份文件不存在: " + filePath);
        }
        close();
        File target = context.getDatabasePath(DATABASE_NAME);
        // Leftover write-ahead, shared-memory and rollback journal files of the old database are
        // removed so SQLite cannot apply them to the copied file.
        new File(target.getPath() + "-wal").delete();
        new File(target.getPath() + "-shm").delete();
        new File(target.getPath() + "-journal").delete();
        copyFile(source, target);
        // The cached columns belong to the old file; clearing them makes toValues read the
        // imported schema.
        columnsByTable.clear();
        initDatabase();
    }

    private static void copyFile(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            // Copies in 8 KB chunks until read reports the end of the stream.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    public void clearAllData() {
        SQLiteDatabase db = db();
        // All tables are emptied in one transaction: a failure leaves every table as it was. The
        // schema stays.
        db.beginTransaction();
        try {
            // The list must name every table; a table left out keeps its rows.
            for (String table : new String[]{"babies", TRACES, "custom_trace_types", "custom_attributes", "custom_items", "vaccines",
                    "vaccine_plan_entries", BAGS, "native_push_events", "template_import_sessions", "template_import_records",
                    "baby_foods", "food_allergy_actions", "food_combinations"}) {
                db.delete(table, null, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---- row helpers ----

    private synchronized Set<String> columns(String table) {
        // The set is cached for the handler's lifetime. A table that does not exist gives an empty
        // set (table_info returns no rows), and toValues then writes nothing for it.
        Set<String> columns = columnsByTable.get(table);
        if (columns == null) {
            columns = new LinkedHashSet<>();
            try (Cursor cursor = db().rawQuery("PRAGMA table_info(" + table + ")", null)) {
                int nameIndex = cursor.getColumnIndex("name");
                while (cursor.moveToNext()) {
                    columns.add(cursor.getString(nameIndex));
                }
            }
            columnsByTable.put(table, columns);
        }
        return columns;
    }

    /** The table's columns from the map; other keys go, as JSON, to the table's extra_data column where it has one. */
    private ContentValues toValues(String table, Map<String, ?> map) {
        // Builds the ContentValues for replace and update from one map, using the cached columns
        // of the table.
        Set<String> columns = columns(table);
        ContentValues values = new ContentValues();
        JSONObject extra = new JSONObject();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // A caller's own extra_data key is dropped, so the column is rebuilt only from keys
            // that are not columns; update() still keeps stored extras because readRow exposes
            // them as ordinary keys.
            if (key.equals(EXTRA)) {
                continue;
            }
            // Example: for trace_records, {record_id: "a", mood: "calm"} puts record_id in its
            // column and writes extra_data {"mood":"calm"}. In a table without extra_data, such as
            // native_push_events, the unknown key is dropped.
            if (columns.contains(key)) {
                putValue(values, key, value);
            } else if (columns.contains(EXTRA)) {
                try {
                    // wrap turns Maps and Collections into JSONObject and JSONArray, so nested
                    // values come back as maps and lists through fromJson.
                    extra.put(key, JSONObject.wrap(value));
                } catch (JSONException ignored) {
                    // A value JSON can't hold is not kept.
                }
            }
        }
        // With no extra keys the column is left out of the values: replace then stores NULL, and a
        // plain UPDATE leaves the stored text as it was.
        if (columns.contains(EXTRA) && extra.length() > 0) {
            values.put(EXTRA, extra.toString());
        }
        return values;
    }

    private static void putValue(ContentValues values, String key, Object value) {
        // JSONObject.NULL is treated like null so JSON nulls are stored as SQL NULL. Examples:
        // true becomes 1, Integer 3 becomes 3L, 2.5f becomes 2.5, a list [1, 2] becomes the text
        // "[1,2]", and anything else becomes its toString().
        if (value == null || value == JSONObject.NULL) {
            values.putNull(key);
        } else if (value instanceof Boolean) {
            values.put(key, (Boolean) value ? 1 : 0);
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            values.put(key, ((Number) value).longValue());
        } else if (value instanceof Number) {
            values.put(key, ((Number) value).doubleValue());
        } else if (value instanceof Map || value instanceof Collection) {
            values.put(key, JSONObject.wrap(value).toString());
        } else {
            values.put(key, value.toString());
        }
    }

    /**
     * Runs a query and turns every row into a map through readRow.
     */
    private List<Map<String, Object>> query(String sql, Object... args) {
        String[] bound = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            // rawQuery binds only strings. Against an INTEGER column such as server_ts, SQLite
            // applies the column's numeric affinity to the bound text, so "5" still equals 5.
            bound[i] = args[i] == null ? null : String.valueOf(args[i]);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        // Try-with-resources closes the cursor even when readRow throws.
        try (Cursor cursor = db().rawQuery(sql, bound)) {
            while (cursor.moveToNext()) {
                rows.add(readRow(cursor));
            }
        }
        return rows;
    }

    private Map<String, Object> queryOne(String sql, Object... args) {
        List<Map<String, Object>> rows = query(sql, args);
        // Callers use this for primary-key lookups and aggregates, which give at most one row.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** One row as the channel's types: whole numbers as Integer when they fit, else Long; extra_data merged in. */
    private static Map<String, Object> readRow(Cursor cursor) {
        // LinkedHashMap keeps the column order of the SELECT.
        Map<String, Object> row = new LinkedHashMap<>();
        String extra = null;
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            Object value;
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    long number = cursor.getLong(i);
                    // Example: 42 fits an int and comes back as Integer 42; 3000000000 does not
                    // fit and stays a Long.
                    value = number == (int) number ? (Object) (int) number : (Object) number;
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    value = cursor.getDouble(i);
                    break;
                case Cursor.FIELD_TYPE_NULL:
                    value = null;
                    break;
                default:
                    // Text, and any other stored type, is read through getString.
                    value = cursor.getString(i);
            }
            // extra_data is never a key of the returned row; its JSON is merged in after the real
            // columns.
            if (name.equals(EXTRA)) {
                extra = (String) value;
            } else {
                row.put(name, value);
            }
        }
        if (extra != null) {
            try {
                JSONObject json = new JSONObject(extra);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // A real column wins over an extra key with the same name, so a copy inside
                    // extra_data cannot hide the column's value.
                    if (!row.containsKey(key)) {
                        row.put(key, fromJson(json.opt(key)));
                    }
                }
            } catch (JSONException ignored) {
                // extra_data is only ever written from a JSONObject.
            }
        }
        return row;
    }

    /**
     * Converts org.json values recursively into plain Java values: JSONObject.NULL becomes null,
     * objects become LinkedHashMaps, arrays become ArrayLists, and numbers, strings and booleans
     * pass through unchanged.
     */
    private static Object fromJson(Object value) {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(json.opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.opt(i)));
            }
            return list;
        }
        return value;
    }

    private int replace(String table, Map<String, ?> map) {
        // CONFLICT_REPLACE deletes any row with the same primary key and inserts the new one, so a
        // column missing from the map goes back to its default instead of keeping its stored
        // value. Answers 1 for a write and 0 when the insert reports -1.
        return db().insertWithOnConflict(table, null, toValues(table, map), SQLiteDatabase.CONFLICT_REPLACE) == -1 ? 0 : 1;
    }

    private int update(String table, Map<String, ?> map, String keyColumn) {
        Object key = map.get(keyColumn);
        // Without the key, or when no stored row has it, the method answers 0 and writes nothing.
        if (key == null) {
            return 0;
        }
        Map<String, Object> changes = new LinkedHashMap<>(map);
        // The key column is only used in the WHERE clause, not in SET.
        changes.remove(keyColumn);
        Map<String, Object> current = queryOne("SELECT * FROM " + table + " WHERE " + keyColumn + " = ?", key);
        if (current == null) {
            return 0;
        }
        // Keys kept in extra_data are merged with the stored ones, so an update of one field keeps the others.
        for (Map.Entry<String, Object> entry : current.entrySet()) {
            // Real columns already stored are skipped here because an UPDATE changes only the
            // columns present in values; only extra keys need to be carried over.
            if (!columns(table).contains(entry.getKey()) && !changes.containsKey(entry.getKey())) {
                changes.put(entry.getKey(), entry.getValue());
            }
        }
        ContentValues values = toValues(table, changes);
        // Empty when the map held only the key and nothing else to write.
        if (values.size() == 0) {
            return 0;
        }
        // Answers the number of rows SQLite changed.
        return db().update(table, values, keyColumn + " = ?", new String[]{String.valueOf(key)});
    }

    private static String string(Object value) {
        // Turns any value into its toString() form, keeping null as null.
        return value == null ? null : value.toString();
    }

    /**
     * Examples: " 12 " gives 12, 3.9 gives 3 (truncated), and "abc" or null gives the fallback.
     */
    private static long longValue(Object value, long fallback) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * Examples: true, 1, 2L, "TRUE" and "1" are true; "yes", "0", 0.5 (intValue 0) and null are
     * false.
     */
    private static boolean truthy(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value instanceof String && ("true".equalsIgnoreCase((String) value) || "1".equals(value));
    }

    private static String now() {
        // Local time with no zone, to the second. The fixed layout matters: created_at ordering
        // and the substr(created_at, 1, 10) day match in countTracesByTypeOnDate depend on it.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * If the Runnable throws, setTransactionSuccessful is skipped and endTransaction rolls back. A
     * failed inner call also fails the outer transaction that it joined.
     */
    private void inTransaction(Runnable work) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            work.run();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---- babies ----

    public List<Map<String, Object>> getAllBabies() {
        // The default baby comes first, then the others in insertion (rowid) order.
        return query("SELECT * FROM babies ORDER BY is_default DESC, rowid");
    }

    public Map<String, Object> getBabyById(String id) {
        return queryOne("SELECT * FROM babies WHERE id = ?", id);
    }

    public Map<String, Object> getDefaultBaby() {
        // When no baby has is_default set, this answers the earliest inserted baby; it answers
        // null only for an empty table.
        return queryOne("SELECT * FROM babies ORDER BY is_default DESC, rowid LIMIT 1");
    }

    /** Whether a widget shows the baby's name when the user hasn't chosen: when there is more than one baby. */
    public boolean getShowBabyNameDefault() {
        return getAllBabies().size() > 1;
    }

    public int insertBaby(Map<String, Object> baby) {
        Map<String, Object> row = new LinkedHashMap<>(baby);
        // Timestamps are filled in only when absent, and updated_at starts equal to created_at.
        row.putIfAbsent("created_at", now());
        row.putIfAbsent("updated_at", row.get("created_at"));
        // replace overwrites an existing baby with the same id entirely, so re-inserting a baby
        // needs the whole row.
        return replace("babies", row);
    }

    public int updateBaby(Map<String, Object> baby) {
        return update("babies", baby, "id");
    }

    /** Deletes the baby's profile only; its records stay. */
    public int deleteBabyProfile(String id) {
        return db().delete("babies", "id = ?", new String[]{id});
    }

    /** Deletes the baby with everything stored for it. */
    public int deleteBabyData(String id) {
        // One-element array because the lambda cannot assign a local variable.
        int[] deleted = new int[1];
        inTransaction(() -> {
            SQLiteDatabase db = db();
            String[] args = {id};
            // Attributes go first, while their subquery can still find the baby's custom types,
            // which the loop below deletes.
            db.delete("custom_attributes", "type_id IN (SELECT id FROM custom_trace_types WHERE baby_id = ?)", args);
            for (String table : new String[]{TRACES, "custom_trace_types", "custom_items", "vaccines", "vaccine_plan_entries", BAGS,
                    "native_push_events", "baby_foods", "food_allergy_actions", "food_combinations"}) {
                db.delete(table, "baby_id = ?", args);
            }
            // Import links are removed before the sessions that their subquery reads.
            db.delete("template_import_records", "session_id IN (SELECT session_id FROM template_import_sessions WHERE baby_id = ?)", args);
            db.delete("template_import_sessions", "baby_id = ?", args);
            // Answers only the babies row count (0 or 1); the other tables are cleared even when
            // the baby row is already gone.
            deleted[0] = db.delete("babies", "id = ?", args);
        });
        return deleted[0];
    }

    // ---- trace records ----

    private Map<String, Object> newTraceRow(Map<String, Object> trace) {
        Map<String, Object> row = new LinkedHashMap<>(trace);
        // A null, empty or blank record_id gets a random UUID, so a call without an id always
        // creates a new record.
        if (string(row.get("record_id")) == null || string(row.get("record_id")).trim().isEmpty()) {
            row.put("record_id", UUID.randomUUID().toString());
        }
        row.putIfAbsent("created_at", now());
        row.putIfAbsent("updated_at", row.get("created_at"));
        return row;
    }

    /** Inserts (or replaces) one trace record; answers the rows written. */
    public int insertTrace(Map<String, Object> trace) {
        Map<String, Object> row = newTraceRow(trace);
        int written = replace(TRACES, row);
        // The rebuild runs after the write so it reads the new row; afterTraceWrite acts only for
        // suck and bottle types.
        afterTraceWrite(string(row.get("baby_id")), string(row.get("trace_type")));
        return written;
    }

    /** A sleep record saved from the widget: an edit of a known record updates it, a new one is inserted. */
    public int saveSleepRecord(Map<String, Object> record, boolean isExistingRecord) {
        if (isExistingRecord) {
            // When the edited row no longer exists, update answers 0 and the record is inserted
            // instead, keeping its record_id.
            int updated = updateTrace(record);
            if (updated > 0) {
                return updated;
            }
        }
        return insertTrace(record);
    }

    public int updateTrace(Map<String, Object> trace) {
        // The stored row is read before the update so the inventory rebuild uses the stored
        // baby_id and trace_type, not the incoming ones.
        Map<String, Object> before = getTraceByRecordId(string(trace.get("record_id")));
        int updated = update(TRACES, trace, "record_id");
        if (updated > 0) {
            afterTraceWrite(string(before.get("baby_id")), string(before.get("trace_type")));
        }
        return updated;
    }

    /**
     * Stores a record as the server holds it. An existing row is kept when the incoming copy is older than it
     * (StaleDeletePolicy) or, unversioned, is a suck, bottle or tooth record the stale-delete rules reject.
     */
    public int mergeTrace(Map<String, Object> trace) {
        String recordId = string(trace.get("record_id"));
        Map<String, Object> local = recordId == null ? null : getTraceByRecordId(recordId);
        if (local != null) {
            // A missing or non-numeric server_ts counts as 0. Both checks below get the timestamps
            // and the deletion flags of both sides.
            long serverTs = longValue(trace.get("server_ts"), 0);
            long localServerTs = longValue(local.get("server_ts"), 0);
            boolean incomingDeleted = truthy(trace.get("is_deleted"));
            boolean localDeleted = truthy(local.get("is_deleted"));
            // Falls back to the stored type when the incoming map leaves trace_type out, so
            // partial server copies still get the rules for their type.
            String traceType = string(trace.containsKey("trace_type") ? trace.get("trace_type") : local.get("trace_type"));
            boolean blocked = serverTs > 0
                    ? StaleDeletePolicy.INSTANCE.isBlocked(serverTs, localServerTs, incomingDeleted, localDeleted)
                    : ApplyRules.INSTANCE.shouldSuppressTraceType(traceType, serverTs, localServerTs, incomingDeleted, localDeleted);
            if (blocked) {
                return 0;
            }
            // Incoming keys overwrite the stored row, and stored keys that the server copy lacks
            // are kept; without this, insertTrace's replace would reset them.
            Map<String, Object> merged = new LinkedHashMap<>(local);
            merged.putAll(trace);
            trace = merged;
        }
        // A new record and an accepted merge both go through insertTrace, which also triggers the
        // inventory rebuild.
        return insertTrace(trace);
    }

    public void insertTraces(List<?> traces) {
        // One transaction for the whole list: an exception rolls back every record, including the
        // inventory rebuilds that suck and bottle records trigger.
        inTransaction(() -> {
            for (Object trace : traces) {
                // Entries that are not maps are skipped, and stringKeys drops keys that are not
                // strings.
                if (trace instanceof Map) {
                    insertTrace(stringKeys((Map<?, ?>) trace));
                }
            }
        });
    }

    private static Map<String, Object> stringKeys(Map<?, ?> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getKey() instanceof String) {
                result.put((String) entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    public int softDeleteTrace(String recordId) {
        Map<String, Object> before = getTraceByRecordId(recordId);
        if (before == null) {
            return 0;
        }
        // The row stays and only the flag and updated_at change. Queries that filter on is_deleted
        // = 0 then skip it, and the rebuild drops its bags.
        ContentValues values = new ContentValues();
        values.put("is_deleted", 1);
        values.put("updated_at", now());
        int updated = db().update(TRACES, values, "record_id = ?", new String[]{recordId});
        afterTraceWrite(string(before.get("baby_id")), string(before.get("trace_type")));
        return updated;
    }

    public int deleteTraceRecord(String recordId) {
        // Read before the delete, because afterwards the baby and type can no longer be looked up.
        Map<String, Object> before = getTraceByRecordId(recordId);
        int deleted = db().delete(TRACES, "record_id = ?", new String[]{recordId});
        if (before != null) {
            afterTraceWrite(string(before.get("baby_id")), string(before.get("trace_type")));
        }
        return deleted;
    }

    public Map<String, Object> getTraceByRecordId(String recordId) {
        return queryOne("SELECT * FROM trace_records WHERE record_id = ?", recordId);
    }

    /** WHERE clause and args of a trace query: baby_id, trace_type (a name or a list), custom_type_ids, include_deleted. */
    private String traceWhere(Map<String, Object> args, List<Object> bound) {
        // Starting from 1 = 1 lets every filter be appended with AND.
        StringBuilder where = new StringBuilder("WHERE 1 = 1");
        Object babyId = args.get("baby_id");
        if (babyId != null) {
            where.append(" AND baby_id = ?");
            bound.add(babyId);
        }
        // Deleted rows are excluded unless include_deleted is truthy.
        if (!truthy(args.get("include_deleted"))) {
            where.append(" AND is_deleted = 0");
        }
        Object traceType = args.get("trace_type");
        List<String> builtIn = new ArrayList<>();
        // Examples: "trace_type_suck" gives the list [trace_type_suck], a list ["a", "b"] gives
        // both entries, and a missing key gives an empty list.
        if (traceType instanceof Collection) {
            for (Object type : (Collection<?>) traceType) {
                builtIn.add(String.valueOf(type));
            }
        } else if (traceType != null) {
            builtIn.add(traceType.toString());
        }
        List<String> customIds = new ArrayList<>();
        if (args.get("custom_type_ids") instanceof Collection) {
            for (Object id : (Collection<?>) args.get("custom_type_ids")) {
                customIds.add(String.valueOf(id));
            }
        }
        // The selection's arguments are added after the optional baby_id, in the same order as its
        // placeholders in the clause.
        TraceTypeSelection selection = TraceTypeFilter.INSTANCE.buildTraceTypeSelection(builtIn, customIds);
        where.append(selection.getClause());
        bound.addAll(selection.getArgs());
        return where.toString();
    }

    /** Trace records newest first; deleted ones are left out unless include_deleted. Keys: baby_id, trace_type, limit. */
    public List<Map<String, Object>> queryTraces(Map<String, Object> args) {
        List<Object> bound = new ArrayList<>();
        String sql = "SELECT * FROM trace_records " + traceWhere(args, bound) + " ORDER BY created_at DESC, rowid DESC";
        // A limit of 0 or less, or one that is not a number, means no LIMIT; longValue guarantees
        // the appended text is a plain number.
        long limit = longValue(args.get("limit"), 0);
        if (limit > 0) {
            sql += " LIMIT " + limit;
        }
        return query(sql, bound.toArray());
    }

    public int countTraces(Map<String, Object> args) {
        List<Object> bound = new ArrayList<>();
        Map<String, Object> row = queryOne("SELECT COUNT(*) AS n FROM trace_records " + traceWhere(args, bound), bound.toArray());
        // COUNT(*) without GROUP BY always yields one row, so row is never null here.
        return ((Number) row.get("n")).intValue();
    }

    /** The lowest server_ts among the matching synced records, or null when none is synced. */
    public Long getMinServerTs(Map<String, Object> args) {
        List<Object> bound = new ArrayList<>();
        // server_ts > 0 keeps unsynced rows from making the minimum 0. MIN over no rows gives
        // NULL, which is returned as null.
        Map<String, Object> row = queryOne("SELECT MIN(server_ts) AS ts FROM trace_records " + traceWhere(args, bound) + " AND server_ts > 0", bound.toArray());
        Object ts = row.get("ts");
        return ts == null ? null : ((Number) ts).longValue();
    }

    /** How many records of each trace type the baby has on a day (date yyyy-MM-dd). */
    public Map<String, Object> countTracesByTypeOnDate(String babyId, String date) {
        Map<String, Object> counts = new LinkedHashMap<>();
        // The first ten characters of a now()-style created_at (yyyy-MM-ddTHH:mm:ss) are its
        // yyyy-MM-dd day. The counts come back as Integers through readRow.
        for (Map<String, Object> row : query("SELECT trace_type, COUNT(*) AS n FROM trace_records WHERE baby_id = ? AND is_deleted = 0"
                + " AND substr(created_at, 1, 10) = ? GROUP BY trace_type ORDER BY trace_type", babyId, date)) {
            counts.put(string(row.get("trace_type")), row.get("n"));
        }
        return counts;
    }

    /** Unsynced (server_ts 0) live records of the baby written by this account or by no account, oldest first. */
    public List<Map<String, Object>> getPendingUploadTraces(String babyId, int limit, String accountId) {
        // Deleted rows are excluded. A null accountId binds "", so it matches only rows with no
        // user_id, and a limit below 1 reads one row.
        return query("SELECT * FROM trace_records WHERE baby_id = ? AND is_deleted = 0 AND (server_ts IS NULL OR server_ts = 0)"
                + " AND (user_id IS NULL OR user_id = '' OR user_id = ?) ORDER BY created_at, rowid LIMIT " + Math.max(1, limit), babyId, accountId == null ? "" : accountId);
    }

    /**
     * Marks an uploaded record as synced, only while the row still holds what was sent (record_data, server_ts,
     * updated_at, note). Answers the rows changed: 0 when the row changed meanwhile.
     */
    public int applySyncUpdate(Map<String, Object> update) {
        String recordId = string(update.get("record_id"));
        if (recordId == null) {
            return 0;
        }
        // IS rather than = lets a null expected value match a NULL column, because NULL = NULL is
        // not true in SQL.
        StringBuilder where = new StringBuilder("record_id = ? AND record_data IS ? AND server_ts = ? AND updated_at IS ? AND note IS ?");
        List<String> args = new ArrayList<>();
        args.add(recordId);
        args.add(string(update.get("expected_record_data")));
        // A missing expected_server_ts is 0, which matches a row that was never synced.
        args.add(String.valueOf(longValue(update.get("expected_server_ts"), 0)));
        args.add(string(update.get("expected_updated_at")));
        args.add(string(update.get("expected_note")));
        if (update.get("baby_id") != null) {
            where.append(" AND baby_id = ?");
            args.add(string(update.get("baby_id")));
        }
        ContentValues values = new ContentValues();
        // Only the sync columns are written. Example: a record sent with updated_at U and then
        // edited to updated_at V no longer matches, so 0 is answered and the row stays unsynced
        // for the next upload.
        values.put("server_ts", longValue(update.get("server_ts"), 0));
        if (update.get("last_server_ts") != null) {
            values.put("last_server_ts", longValue(update.get("last_server_ts"), 0));
        }
        if (update.get("user_id") != null) {
            values.put("user_id", string(update.get("user_id")));
        }
        return db().update(TRACES, values, where.toString(), args.toArray(new String[0]));
    }

    /** The channel's form of applySyncUpdate (updateTraceSyncMetadata). */
    public int compareAndUpdateRecord(String recordId, Long serverTs, Long lastServerTs, Long expectedServerTs,
                                      String expectedRecordData, String expectedUpdatedAt, String expectedNote) {
        Map<String, Object> update = new HashMap<>();
        // A null lastServerTs leaves last_server_ts unchanged; a null serverTs is written as 0
        // through longValue's fallback.
        update.put("record_id", recordId);
        update.put("server_ts", serverTs);
        update.put("last_server_ts", lastServerTs);
        update.put("expected_server_ts", expectedServerTs);
        update.put("expected_record_data", expectedRecordData);
        update.put("expected_updated_at", expectedUpdatedAt);
        update.put("expected_note", expectedNote);
        return applySyncUpdate(update);
    }

    // ---- pushed records ----

    /**
     * Applies a record pushed from the family's other devices. A record newer than the local copy is written
     * and recorded as a change event for getPendingPushEvents; the same server_ts again is DUPLICATE, an older
     * one STALE (ApplyRules).
     */
    public NativePushApplyResult applyRecord(NativePushTraceRecord record) {
        // An unknown baby stops here, before any transaction starts, with no local server_ts in
        // the result.
        if (getBabyById(record.getBabyId()) == null) {
            return new NativePushApplyResult(SyncStatus.BABY_NOT_FOUND, record.getRecordId(), record.getBabyId(), record.getTraceType(),
                    record.getServerTs(), null, record.isDeleted(), null);
        }
        SyncStatus[] status = new SyncStatus[1];
        Long[] localServerTs = new Long[1];
        inTransaction(() -> {
            Map<String, Object> local = getTraceByRecordId(record.getRecordId());
            // Stays null for a record not stored yet; the decision then receives 0.
            localServerTs[0] = local == null ? null : longValue(local.get("server_ts"), 0);
            boolean localDeleted = local != null && truthy(local.get("is_deleted"));
            SyncDecision decision = ApplyRules.INSTANCE.resolveApplyAction(local != null, record.getServerTs(),
                    localServerTs[0] == null ? 0 : localServerTs[0], localDeleted);
            if (decision == SyncDecision.DUPLICATE) {
                status[0] = SyncStatus.DUPLICATE;
                // DUPLICATE and STALE return from the lambda with nothing written, and the empty
                // transaction still commits.
                return;
            }
            if (decision == SyncDecision.STALE) {
                status[0] = SyncStatus.STALE;
                return;
            }
            // Starting from the local row keeps the extra keys and columns that the push does not
            // carry, which insertTrace's replace would otherwise reset.
            Map<String, Object> row = local == null ? new LinkedHashMap<>() : new LinkedHashMap<>(local);
            row.put("record_id", record.getRecordId());
            row.put("baby_id", record.getBabyId());
            row.put("trace_type", record.getTraceType());
            // A null record_data keeps the stored one. The note and the following fields are
            // always overwritten, even with null.
            if (record.getRecordDataJson() != null) {
                row.put("record_data", record.getRecordDataJson());
            }
            row.put("note", record.getNote());
            row.put("is_deleted", record.isDeleted());
            row.put("from_source", record.getFromSource());
            row.put("server_ts", record.getServerTs());
            // A missing last_server_ts is stored as 0.
            row.put("last_server_ts", record.getLastServerTs() == null ? 0L : record.getLastServerTs());
            // Receives the stored created_at, or null for a new record.
            row.put("created_at", record.resolveCreatedAt(local == null ? null : string(local.get("created_at"))));
            row.put("updated_at", record.getUpdatedAt());
            row.put("user_id", record.getUserId());
            insertTrace(row);
            ContentValues event = new ContentValues();
            event.put("event_id", record.getEventId());
            event.put("baby_id", record.getBabyId());
            event.put("record_id", record.getRecordId());
            event.put("trace_type", record.getTraceType());
            event.put("server_ts", record.getServerTs());
            event.put("is_deleted", record.isDeleted() ? 1 : 0);
            // Keyed by event_id. Replacing an existing event resets consumed to its default 0, so
            // the event is delivered again.
            db().insertWithOnConflict("native_push_events", null, event, SQLiteDatabase.CONFLICT_REPLACE);
            status[0] = SyncStatus.APPLIED;
        });
        return new NativePushApplyResult(status[0], record.getRecordId(), record.getBabyId(), record.getTraceType(),
                record.getServerTs(), localServerTs[0], record.isDeleted(), null);
    }

    public List<NativePushChangeEvent> getPendingPushEvents(int limit) {
        List<NativePushChangeEvent> events = new ArrayList<>();
        // Oldest first by rowid; a replaced event gets a new row and moves toward the end. A limit
        // below 1 reads one event.
        for (Map<String, Object> row : query("SELECT * FROM native_push_events WHERE consumed = 0 ORDER BY rowid LIMIT " + Math.max(1, limit))) {
            events.add(new NativePushChangeEvent(string(row.get("event_id")), string(row.get("baby_id")), string(row.get("record_id")),
                    string(row.get("trace_type")), longValue(row.get("server_ts"), 0), truthy(row.get("is_deleted"))));
        }
        return events;
    }

    public int markPushEventsConsumed(List<String> eventIds) {
        int[] marked = new int[1];
        inTransaction(() -> {
            ContentValues values = new ContentValues();
            values.put("consumed", 1);
            for (String eventId : eventIds) {
                // Unknown ids add 0, and an id given twice is counted twice.
                marked[0] += db().update("native_push_events", values, "event_id = ?", new String[]{eventId});
            }
        });
        return marked[0];
    }

    // ---- custom trace types, attributes, items ----

    /** The baby's custom trace types, each with its attributes. */
    public List<Map<String, Object>> queryCustomTraceTypes(String babyId, boolean includeDeleted, boolean pendingUploadOnly) {
        // pendingUploadOnly narrows the result to types with pending_upload = 1.
        String sql = "SELECT * FROM custom_trace_types WHERE baby_id = ?" + (includeDeleted ? "" : " AND is_deleted = 0")
                + (pendingUploadOnly ? " AND pending_upload = 1" : "") + " ORDER BY sort_order, rowid";
        List<Map<String, Object>> types = query(sql, babyId);
        for (Map<String, Object> type : types) {
            // One query per type. The list is stored under "attributes", which
            // insertCustomTraceType and updateCustomTraceType remove again before writing.
            type.put("attributes", query("SELECT * FROM custom_attributes WHERE type_id = ? ORDER BY sort_order, rowid", type.get("id")));
        }
        return types;
    }

    public int insertCustomTraceType(Map<String, Object> type) {
        Map<String, Object> row = new LinkedHashMap<>(type);
        // Removed so toValues does not put the list into extra_data.
        Object attributes = row.remove("attributes");
        row.putIfAbsent("created_at", now());
        row.putIfAbsent("updated_at", row.get("created_at"));
        int written = replace("custom_trace_types", row);
        // When the map has no attributes list, writeAttributes does nothing and the stored
        // attributes stay.
        writeAttributes(string(row.get("id")), attributes);
        return written;
    }

    public int updateCustomTraceType(Map<String, Object> type) {
        Map<String, Object> row = new LinkedHashMap<>(type);
        Object attributes = row.remove("attributes");
        int updated = update("custom_trace_types", row, "id");
        // Attributes are rewritten only when the type row was found and updated.
        if (updated > 0) {
            writeAttributes(string(row.get("id")), attributes);
        }
        return updated;
    }

    /** Attributes sent along with a type replace the type's stored attributes. */
    private void writeAttributes(String typeId, Object attributes) {
        if (!(attributes instanceof List) || typeId == null) {
            return;
        }
        // Deletion comes first, so an empty list clears every attribute of the type.
        deleteCustomAttributesByType(typeId);
        for (Object attribute : (List<?>) attributes) {
            if (attribute instanceof Map) {
                Map<String, Object> row = stringKeys((Map<?, ?>) attribute);
                // type_id is forced to this type, whatever the attribute map held.
                row.put("type_id", typeId);
                insertCustomAttribute(row);
            }
        }
    }

    public int softDeleteCustomTraceType(String id) {
        // Only the type row is marked; its attributes remain and pending_upload is unchanged.
        ContentValues values = new ContentValues();
        values.put("is_deleted", 1);
        values.put("updated_at", now());
        return db().update("custom_trace_types", values, "id = ?", new String[]{id});
    }

    public int insertCustomAttribute(Map<String, Object> attribute) {
        Map<String, Object> row = new LinkedHashMap<>(attribute);
        // Only a null id gets a UUID; unlike newTraceRow, a blank id is kept as it is.
        if (string(row.get("id")) == null) {
            row.put("id", UUID.randomUUID().toString());
        }
        return replace("custom_attributes", row);
    }

    public int deleteCustomAttributesByType(String typeId) {
        return db().delete("custom_attributes", "type_id = ?", new String[]{typeId});
    }

    public int insertCustomItem(Map<String, Object> item) {
        Map<String, Object> row = new LinkedHashMap<>(item);
        if (string(row.get("id")) == null) {
            // As for attributes, only a null id is replaced; an existing id replaces that item's
            // whole row.
            row.put("id", UUID.randomUUID().toString());
        }
        row.putIfAbsent("created_at", now());
        row.putIfAbsent("updated_at", row.get("created_at"));
        return replace("custom_items", row);
    }

    public List<Map<String, Object>> queryCustomItems(String babyId, String category) {
        // Only live items of one category, in insertion order.
        return query("SELECT * FROM custom_items WHERE baby_id = ? AND category = ? AND is_deleted = 0 ORDER BY rowid", babyId, category);
    }

    public int markCustomItemDeleted(String id) {
        ContentValues values = new ContentValues();
        values.put("is_deleted", 1);
        values.put("updated_at", now());
        return db().update("custom_items", values, "id = ?", new String[]{id});
    }

    // ---- vaccines ----

    public List<Map<String, Object>> queryVaccines(String babyId, boolean includeDeleted) {
        return query("SELECT * FROM vaccines WHERE baby_id = ?" + (includeDeleted ? "" : " AND is_deleted = 0") + " ORDER BY rowid", babyId);
    }

    private static Map<String, Object> vaccineRow(Map<String, Object> vaccine) {
        Map<String, Object> row = new LinkedHashMap<>(vaccine);
        // Accepts id as another name for vaccine_id. When both are present, id stays in the map
        // and, since vaccines has no such column, goes into extra_data.
        if (row.get("vaccine_id") == null && row.get("id") != null) {
            row.put("vaccine_id", row.remove("id"));
        }
        return row;
    }

    public int insertVaccine(Map<String, Object> vaccine) {
        Map<String, Object> row = vaccineRow(vaccine);
        if (string(row.get("vaccine_id")) == null) {
            row.put("vaccine_id", UUID.randomUUID().toString());
        }
        row.putIfAbsent("created_at", now());
        row.putIfAbsent("updated_at", row.get("created_at"));
        return replace("vaccines", row);
    }

    public int updateVaccine(Map<String, Object> vaccine) {
        // Keyed on vaccine_id after renaming, so a map that carries only id still finds its row.
        return update("vaccines", vaccineRow(vaccine), "vaccine_id");
    }

    public int softDeleteVaccine(String vaccineId) {
        ContentValues values = new ContentValues();
        values.put("is_deleted", 1);
        values.put("updated_at", now());
        return db().update("vaccines", values, "vaccine_id = ?", new String[]{vaccineId});
    }

    public List<Map<String, Object>> queryVaccinePlan(String babyId) {
        return query("SELECT * FROM vaccine_plan_entries WHERE baby_id = ? ORDER BY rowid", babyId);
    }

    /** Inserts or replaces one plan entry (baby_id, entry_id). */
    public int insertVaccinePlanEntry(Map<String, Object> entry) {
        return replace("vaccine_plan_entries", entry);
    }

    public int deleteVaccinePlanEntry(String babyId, String entryId) {
        return db().delete("vaccine_plan_entries", "baby_id = ? AND entry_id = ?", new String[]{babyId, entryId});
    }

    /** The baby's plan becomes exactly the given entries; answers how many were written. */
    public int replaceVaccinePlanEntries(String babyId, List<Map<String, Object>> entries) {
        int[] written = new int[1];
        inTransaction(() -> {
            // Delete and re-insert in one transaction, so a failure keeps the old plan.
            db().delete("vaccine_plan_entries", "baby_id = ?", new String[]{babyId});
            for (Map<String, Object> entry : entries) {
                Map<String, Object> row = new LinkedHashMap<>(entry);
                // baby_id is forced, so an entry cannot land under another baby; written counts
                // the rows inserted.
                row.put("baby_id", babyId);
                written[0] += replace("vaccine_plan_entries", row);
            }
        });
        return written[0];
    }

    // ---- template imports ----

    public List<Map<String, Object>> getTemplateImportSessions(String babyId) {
        List<Map<String, Object>> sessions = query("SELECT * FROM template_import_sessions WHERE baby_id = ? ORDER BY created_at DESC, rowid DESC", babyId);
        for (Map<String, Object> session : sessions) {
            // Counts only imported traces that still exist and are live; records deleted or
            // soft-deleted since the import are not counted.
            Map<String, Object> count = queryOne("SELECT COUNT(*) AS n FROM template_import_records r JOIN trace_records t ON t.record_id = r.item_id"
                    + " WHERE r.session_id = ? AND r.source = ? AND r.kind = 'trace' AND t.is_deleted = 0", session.get("session_id"), session.get("source"));
            session.put("trace_count", count.get("n"));
        }
        return sessions;
    }

    /** Which of the given source ids an earlier import already brought in (as a live record). */
    public List<String> filterExistingTraceIds(List<String> sourceIds) {
        List<String> existing = new ArrayList<>();
        // LinkedHashSet drops repeated source ids and keeps their order.
        for (String sourceId : new LinkedHashSet<>(sourceIds)) {
            // A source id counts when a live record has that id itself, or when an import linked a
            // live record to it through source_record_id.
            if (queryOne("SELECT 1 FROM trace_records t WHERE t.is_deleted = 0 AND (t.record_id = ? OR t.record_id IN"
                    + " (SELECT item_id FROM template_import_records WHERE kind = 'trace' AND source_record_id = ?))", sourceId, sourceId) != null) {
                existing.add(sourceId);
            }
        }
        return existing;
    }

    /**
     * Writes one template import in a transaction: the session, its records, custom items and custom types.
     * sourceRecordIds maps an imported record_id to the source id it came from. Answers what was written.
     */
    public Map<String, Object> importSession(Map<String, Object> session, List<Map<String, Object>> traces, List<Map<String, Object>> customItems,
                                             List<Map<String, Object>> customTraceTypes, Map<String, String> sourceRecordIds) {
        String sessionId = string(session.get("session_id"));
        String source = string(session.get("source"));
        // Checked before the transaction, so nothing is written for an incomplete session.
        if (sessionId == null || source == null) {
            throw new IllegalArgumentException("session_id 和 source 不能为空");
        }
        Map<String, Object> result = new LinkedHashMap<>();
        inTransaction(() -> {
            Map<String, Object> sessionRow = new LinkedHashMap<>(session);
            sessionRow.putIfAbsent("created_at", now());
            // Importing the same (session_id, source) again replaces the session row.
            replace("template_import_sessions", sessionRow);
            int traceCount = 0;
            for (Map<String, Object> trace : traces) {
                // newTraceRow runs here so the generated record_id is known for the link;
                // insertTrace keeps it because it is no longer blank.
                Map<String, Object> row = newTraceRow(trace);
                // A trace without baby_id takes the session's baby.
                row.putIfAbsent("baby_id", session.get("baby_id"));
                traceCount += insertTrace(row);
                String recordId = string(row.get("record_id"));
                // Without a mapping, the record's own id is stored as its source id, so
                // filterExistingTraceIds still finds it.
                linkImported(sessionId, source, "trace", recordId, sourceRecordIds.containsKey(recordId) ? sourceRecordIds.get(recordId) : recordId);
            }
            for (Map<String, Object> item : customItems) {
                Map<String, Object> row = new LinkedHashMap<>(item);
                // The id is fixed here so the link records the same id that insertCustomItem
                // stores.
                row.putIfAbsent("id", UUID.randomUUID().toString());
                insertCustomItem(row);
                linkImported(sessionId, source, "custom_item", string(row.get("id")), null);
            }
            for (Map<String, Object> type : customTraceTypes) {
                insertCustomTraceType(type);
                // A type without id is written but not linked, because linkImported skips a null
                // item id.
                linkImported(sessionId, source, "custom_trace_type", string(type.get("id")), null);
            }
            result.put("session_id", sessionId);
            result.put("trace_count", traceCount);
            // These two counts are list sizes, not rows written.
            result.put("custom_item_count", customItems.size());
            result.put("custom_trace_type_count", customTraceTypes.size());
        });
        return result;
    }

    private void linkImported(String sessionId, String source, String kind, String itemId, String sourceRecordId) {
        if (itemId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("session_id", sessionId);
        values.put("source", source);
        values.put("kind", kind);
        values.put("item_id", itemId);
        values.put("source_record_id", sourceRecordId);
        db().insertWithOnConflict("template_import_records", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Removes an import: the records, items and types it brought in, and the session. Answers the records removed. */
    public int clearImportSession(String sessionId, String source) {
        int[] removed = new int[1];
        inTransaction(() -> {
            SQLiteDatabase db = db();
            String[] args = {sessionId, source};
            // Shared subquery prefix. Each use appends a kind and the closing parenthesis, and
            // every use binds the same two arguments.
            String items = "(SELECT item_id FROM template_import_records WHERE session_id = ? AND source = ? AND kind = ";
            // The affected babies are read before their traces are deleted, because the subquery
            // cannot find them afterwards.
            List<Map<String, Object>> babies = query("SELECT DISTINCT baby_id FROM trace_records WHERE record_id IN " + items + "'trace')", (Object[]) args);
            // Deleted directly, bypassing afterTraceWrite; the loop at the end rebuilds the
            // projection of each affected baby once.
            removed[0] = db.delete(TRACES, "record_id IN " + items + "'trace')", args);
            db.delete("custom_items", "id IN " + items + "'custom_item')", args);
            db.delete("custom_attributes", "type_id IN " + items + "'custom_trace_type')", args);
            db.delete("custom_trace_types", "id IN " + items + "'custom_trace_type')", args);
            // The link rows go only after every item deletion above, because each of those
            // subqueries reads them.
            db.delete("template_import_records", "session_id = ? AND source = ?", args);
            db.delete("template_import_sessions", "session_id = ? AND source = ?", args);
            for (Map<String, Object> baby : babies) {
                rebuildInventoryProjection(string(baby.get("baby_id")));
            }
        });
        return removed[0];
    }

    // ---- tooth records ----

    /**
     * Applies the tooth records written for one tooth (fdi) when the baby's live records of that tooth are still
     * the expected ones (their record_ids, or maps with record_id). Answers false, writing nothing, when they
     * changed meanwhile.
     */
    public boolean applyToothWrites(String babyId, int fdi, String expectedJson, List<Map<String, Object>> writes) {
        boolean[] applied = new boolean[1];
        inTransaction(() -> {
            Set<String> current = new LinkedHashSet<>();
            // Collects the ids of the baby's live tooth records for this fdi; rows whose data
            // cannot be read count as fdi -1.
            for (Map<String, Object> row : query("SELECT * FROM trace_records WHERE baby_id = ? AND trace_type = 'trace_type_tooth' AND is_deleted = 0", babyId)) {
                if (toothFdi(row) == fdi) {
                    current.add(string(row.get("record_id")));
                }
            }
            Set<String> expected = new LinkedHashSet<>();
            try {
                JSONArray array = new JSONArray(expectedJson);
                for (int i = 0; i < array.length(); i++) {
                    Object item = array.get(i);
                    // Example: ["r1", {"record_id": "r2"}] gives the set {r1, r2}.
                    expected.add(item instanceof JSONObject ? ((JSONObject) item).optString("record_id") : String.valueOf(item));
                }
            } catch (JSONException e) {
                // An unreadable expected state throws and rolls the transaction back.
                throw new IllegalArgumentException("无效的长牙状态", e);
            }
            // The set comparison ignores order and repeats; any difference answers false with
            // nothing written.
            if (!current.equals(expected)) {
                return;
            }
            for (Map<String, Object> write : writes) {
                Map<String, Object> row = new LinkedHashMap<>(write);
                // baby_id is forced, and trace_type defaults to the tooth type.
                row.put("baby_id", babyId);
                row.putIfAbsent("trace_type", "trace_type_tooth");
                Map<String, Object> local = row.get("record_id") == null ? null : getTraceByRecordId(string(row.get("record_id")));
                // Merging onto the stored row keeps the columns the write leaves out, which
                // replace would reset.
                if (local != null) {
                    Map<String, Object> merged = new LinkedHashMap<>(local);
                    merged.putAll(row);
                    row = merged;
                }
                // insertTrace gives a missing record_id a UUID, so a write without one adds a new
                // record.
                insertTrace(row);
            }
            applied[0] = true;
        });
        return applied[0];
    }

    /** The tooth (FDI number) of a tooth record: traceData.toothData.fdi, traceData.fdi or record_data.fdi. */
    private static int toothFdi(Map<String, Object> row) {
        try {
            // A null record_data becomes the text "null", which JSONObject rejects, so such rows
            // give -1.
            JSONObject data = new JSONObject(String.valueOf(row.get("record_data")));
            Object traceData = data.opt("traceData");
            // traceData may be an object or a JSON string (saveSuckWithBags writes a string); when
            // it is absent, the top-level object is searched.
            JSONObject fields = traceData instanceof JSONObject ? (JSONObject) traceData
                    : traceData instanceof String ? new JSONObject((String) traceData) : data;
            JSONObject tooth = fields.optJSONObject("toothData");
            if (tooth != null && tooth.has("fdi")) {
                return tooth.optInt("fdi", -1);
            }
            // Examples: {"traceData": "{\"fdi\": 5}"} gives 5, {"fdi": 6} gives 6, and no fdi
            // anywhere gives -1.
            return fields.has("fdi") ? fields.optInt("fdi", -1) : data.optInt("fdi", -1);
        } catch (JSONException e) {
            return -1;
        }
    }

    // ---- breast-milk inventory ----

    private void afterTraceWrite(String babyId, String traceType) {
        // Only suck and bottle writes change the projection; other types and a null baby skip the
        // rebuild.
        if (babyId != null && ("trace_type_suck".equals(traceType) || "trace_type_bottle_feeding".equals(traceType))) {
            rebuildInventoryProjection(babyId);
        }
    }

    /** Rebuilds the baby's bag rows from its live suck records' bags (traceData.inventoryBags or legacy fields). */
    private void rebuildInventoryProjection(String babyId) {
        inTransaction(() -> {
            // Delete and refill: a row that no live suck record yields disappears on every
            // rebuild.
            db().delete(BAGS, "baby_id = ?", new String[]{babyId});
            for (Map<String, Object> suck : query("SELECT * FROM trace_records WHERE baby_id = ? AND trace_type = 'trace_type_suck' AND is_deleted = 0", babyId)) {
                List<Map<String, Object>> bags;
                try {
                    bags = InventoryBagSupport.Companion.inventoryBagsOf(suck);
                } catch (RuntimeException e) {
                    // A record whose bags can't be read has none in the projection.
                    continue;
                }
                for (Map<String, Object> bag : bags) {
                    ContentValues values = new ContentValues();
                    values.put("bag_id", string(bag.get("bagId")));
                    values.put("baby_id", babyId);
                    values.put("source_trace_id", string(suck.get("record_id")));
                    // Missing or non-numeric amounts are stored as 0, and a bag without status is
                    // stored as available.
                    values.put("amount_ml", longValue(bag.get("amountMl"), 0));
                    values.put("remaining_amount_ml", longValue(bag.get("remainingAmountMl"), 0));
                    values.put("status", bag.get("status") == null ? "available" : string(bag.get("status")));
                    values.put("storage_type", string(bag.get("storageType")));
                    values.put("tag", string(bag.get("tag")));
                    values.put("source_bag_id", string(bag.get("sourceBagId")));
                    values.put("consumed_by_bottle_id", string(bag.get("consumedByBottleId")));
                    // Bags take their suck record's created_at, which is what queryInventoryBags
                    // sorts by.
                    values.put("created_at", string(suck.get("created_at")));
                    // Two bags with the same bag_id for one baby collide on the (baby_id, bag_id)
                    // key, and the later one wins.
                    db().insertWithOnConflict(BAGS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
        });
    }

    /** Bag rows, newest suck record first. Keys: baby_id, status, source_trace_id, limit. */
    public List<Map<String, Object>> queryInventoryBags(Map<String, Object> args) {
        StringBuilder sql = new StringBuilder("SELECT * FROM breast_milk_inventory_bags WHERE 1 = 1");
        List<Object> bound = new ArrayList<>();
        // Only these three keys filter, each non-null one as equality on the column of the same
        // name.
        for (String key : new String[]{"baby_id", "status", "source_trace_id"}) {
            if (args.get(key) != null) {
                sql.append(" AND ").append(key).append(" = ?");
                bound.add(args.get(key));
            }
        }
        sql.append(" ORDER BY created_at DESC, rowid DESC");
        long limit = longValue(args.get("limit"), 0);
        if (limit > 0) {
            sql.append(" LIMIT ").append(limit);
        }
        return query(sql.toString(), bound.toArray());
    }

    /** The baby's stock: bag counts and the millilitres still available, in all and per storage type. */
    public Map<String, Object> getInventorySummary(Map<String, Object> args) {
        Map<String, Object> summary = new LinkedHashMap<>();
        Map<String, Object> byStorage = new LinkedHashMap<>();
        int bagCount = 0;
        int availableCount = 0;
        long availableMl = 0;
        for (Map<String, Object> bag : query("SELECT * FROM breast_milk_inventory_bags WHERE baby_id = ?", args.get("baby_id"))) {
            bagCount++;
            // Only status exactly "available" adds to the amounts; every bag adds to bag_count.
            if ("available".equals(bag.get("status"))) {
                long remaining = longValue(bag.get("remaining_amount_ml"), 0);
                availableCount++;
                availableMl += remaining;
                String storage = string(bag.get("storage_type"));
                // Example: available bags of type x with 120 and 80 ml and of type y with 100 ml
                // give {x: 200, y: 100} and available_amount_ml 300. A bag without storage_type is
                // summed under a null key.
                byStorage.put(storage, longValue(byStorage.get(storage), 0) + remaining);
            }
        }
        summary.put("baby_id", args.get("baby_id"));
        summary.put("bag_count", bagCount);
        summary.put("available_bag_count", availableCount);
        summary.put("available_amount_ml", availableMl);
        summary.put("available_amount_ml_by_storage", byStorage);
        return summary;
    }

    public int deleteBreastMilkBagsBySource(String sourceTraceId) {
        // COLLATE NOCASE matches the id whatever its letter case. The next rebuild for that baby
        // restores the rows if the suck record is still live.
        return db().delete(BAGS, "source_trace_id = ? COLLATE NOCASE", new String[]{sourceTraceId});
    }

    /** The baby's suck and bottle records (deleted ones too) and the bag owners, as InventoryBagSupport takes them. */
    private InventoryBagSupport inventoryFor(String babyId, Map<String, Object> diagnostics) {
        // Deleted records are included here, unlike in the projection rebuild.
        List<Map<String, Object>> records = query("SELECT * FROM trace_records WHERE baby_id = ?"
                + " AND trace_type IN ('trace_type_suck', 'trace_type_bottle_feeding')", babyId);
        Map<String, String> owners = new LinkedHashMap<>();
        // Maps each bag_id in the current projection to the suck record that holds it.
        for (Map<String, Object> bag : query("SELECT bag_id, source_trace_id FROM breast_milk_inventory_bags WHERE baby_id = ?", babyId)) {
            owners.put(string(bag.get("bag_id")), string(bag.get("source_trace_id")));
        }
        // Each diagnostics event replaces the map's contents, so after a failure the map holds
        // only the last event.
        return new InventoryBagSupport(records, owners, System.currentTimeMillis(), event -> {
            diagnostics.clear();
            diagnostics.putAll(event);
            return Unit.INSTANCE;
        });
    }

    private String babyOfInventoryCall(Map<String, Object> args) {
        // Tried in order: an explicit baby_id, the stored record for record_id or suck_trace_id,
        // the bag's row (bag_id in any case), then the baby_id inside a trace map.
        if (args.get("baby_id") != null) {
            return string(args.get("baby_id"));
        }
        for (String key : new String[]{"record_id", "suck_trace_id"}) {
            Map<String, Object> row = args.get(key) == null ? null : getTraceByRecordId(string(args.get(key)));
            if (row != null) {
                return string(row.get("baby_id"));
            }
        }
        if (args.get("bag_id") != null) {
            Map<String, Object> bag = queryOne("SELECT baby_id FROM breast_milk_inventory_bags WHERE bag_id = ? COLLATE NOCASE", args.get("bag_id"));
            if (bag != null) {
                return string(bag.get("baby_id"));
            }
        }
        if (args.get("trace") instanceof Map) {
            // A trace map without baby_id answers null here instead of throwing.
            return string(((Map<?, ?>) args.get("trace")).get("baby_id"));
        }
        throw new IllegalArgumentException("baby_id 不能为空");
    }

    /**
     * Runs one inventory operation of the channel over the baby's records (InventoryBagSupport) and writes the
     * rows it changed in one transaction, then rebuilds the bag projection. Answers the snapshot
     * {records, deletedRecord?, deletedRow?}. A failure carries InventoryBagSupport's last diagnostics.
     */
    public Map<String, Object> dispatchInventoryCall(String method, Map<String, Object> args) {
        // Resolved outside the try, so a baby that cannot be found throws IllegalArgumentException
        // directly, without diagnostics.
        String babyId = babyOfInventoryCall(args);
        Map<String, Object> diagnostics = new LinkedHashMap<>();
        // One-element array so the lambda can hand out its result.
        Map<String, Object>[] snapshot = new Map[1];
        try {
            inTransaction(() -> {
                // Built inside the transaction so it reads the records as they are at this call.
                InventoryBagSupport support = inventoryFor(babyId, diagnostics);
                String json;
                switch (method) {
                    case "prepareIndependentBreastMilkInventory":
                        json = support.upgradeSuckRecords(string(args.get("suck_trace_id")), stringList(args.get("record_ids")));
                        break;
                    case "editBreastMilkInventoryBag":
                        List<Number> amounts = new ArrayList<>();
                        // amounts must be a list of numbers; anything else throws, which ends up
                        // wrapped in TraceSyncException.
                        for (Object amount : (List<?>) args.get("amounts")) {
                            amounts.add((Number) amount);
                        }
                        // expected becomes an empty object when it is not a map.
                        json = support.splitBagAllocations(string(args.get("bag_id")),
                                args.get("expected") instanceof Map ? new JSONObject((Map<?, ?>) args.get("expected")) : new JSONObject(),
                                amounts, string(args.get("storage_type")), string(args.get("tag")));
                        break;
                    case "updateBreastMilkInventoryBagStatus":
                        json = support.setBagStatus(string(args.get("bag_id")), string(args.get("status")),
                                args.get("record_data") instanceof Map ? new JSONObject((Map<?, ?>) args.get("record_data")) : null);
                        break;
                    case "saveBottleTraceWithInventory":
                        // newTraceRow gives a new bottle draft an id and timestamps before the
                        // operation sees it.
                        Map<String, Object> draft = newTraceRow(stringKeys((Map<?, ?>) args.get("trace")));
                        json = support.saveBottleDraft(draft, truthy(args.get("creating")));
                        break;
                    case "deleteBottleTraceWithInventory":
                        json = support.deleteBottleRecord(string(args.get("record_id")));
                        break;
                    case "deleteSuckTraceWithInventory":
                        json = support.deleteSuckRecord(string(args.get("record_id")));
                        break;
                    default:
                        throw new IllegalArgumentException("未知的库存操作: " + method);
                }
                // Written in the same transaction, so a failure while writing also rolls back the
                // operation.
                snapshot[0] = writeSnapshot(babyId, json);
            });
        } catch (RuntimeException e) {
            throw new TraceSyncException(diagnostics, e);
        }
        return snapshot[0];
    }

    private static List<String> stringList(Object value) {
        if (!(value instanceof List)) {
            // A value that is not a list is passed on as null.
            return null;
        }
        List<String> list = new ArrayList<>();
        for (Object item : (List<?>) value) {
            list.add(String.valueOf(item));
        }
        return list;
    }

    /** Writes the changed rows of an InventoryBagSupport snapshot (and its deleted row) and answers it as a map. */
    private Map<String, Object> writeSnapshot(String babyId, String json) {
        Map<String, Object> snapshot;
        try {
            // The snapshot must be a JSON object, and its records key must hold a list.
            snapshot = (Map<String, Object>) fromJson(new JSONObject(json));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        for (Object record : (List<?>) snapshot.get("records")) {
            // Written with replace rather than insertTrace, so no rebuild runs per row; the single
            // rebuild below covers them all.
            replace(TRACES, (Map<String, Object>) record);
        }
        if (snapshot.get("deletedRow") instanceof Map) {
            // deletedRow is stored as given, replacing the stored row rather than removing it.
            replace(TRACES, (Map<String, Object>) snapshot.get("deletedRow"));
        }
        rebuildInventoryProjection(babyId);
        return snapshot;
    }

    /**
     * Replaces a suck record's bags (bags; baseline_bags is the list the edit started from, for a three-way
     * merge with what was stored since). Bottles that drew from removed bags lose those draws.
     */
    public Map<String, Object> replaceInventoryBags(Map<String, Object> args) {
        String recordId = string(args.get("record_id"));
        Map<String, Object> previous = recordId == null ? null : getTraceByRecordId(recordId);
        // A missing record_id or a record that cannot be found throws before anything is written.
        if (previous == null) {
            throw new IllegalStateException("吸奶记录不存在或已删除");
        }
        // An edit of a stored record makes it unsynced again.
        Map<String, Object> edited = new LinkedHashMap<>(previous);
        edited.put("server_ts", 0L);
        edited.put("last_server_ts", 0L);
        // previous is the stored row; edited is that row with its sync timestamps cleared, and
        // edited is what gets saved.
        return saveSuckWithBags(previous, edited, listOf(args.get("bags")), args.get("baseline_bags"));
    }

    /** Saves a suck record (trace) together with its bags, as replaceInventoryBags does for a stored one. */
    public Map<String, Object> saveSuckTraceWithBags(Map<String, Object> args) {
        Map<String, Object> trace = newTraceRow(stringKeys((Map<?, ?>) args.get("trace")));
        Map<String, Object> previous = getTraceByRecordId(string(trace.get("record_id")));
        // A record not stored yet passes the draft itself as its previous row.
        return saveSuckWithBags(previous == null ? trace : previous, trace, listOf(args.get("bags")), args.get("baseline_bags"));
    }

    private static List<Object> listOf(Object value) {
        // Always a new list, so the caller's list is never changed; a value that is not a list
        // gives an empty list.
        return value instanceof List ? new ArrayList<>((List<?>) value) : new ArrayList<>();
    }

    private Map<String, Object> saveSuckWithBags(Map<String, Object> previous, Map<String, Object> trace, List<Object> bags, Object baseline) {
        String babyId = string(trace.get("baby_id"));
        List<Object> changed = new ArrayList<>();
        inTransaction(() -> {
            // Gets the stored row, the new bags and, when it is a list, the baseline; any other
            // baseline is passed as null.
            List<Object> merged = InventoryBagSupport.Companion.mergeBags(previous, bags, baseline instanceof List ? new ArrayList<>((List<?>) baseline) : null);
            List<Map<String, Object>> prepared = InventoryBagSupport.Companion.prepareEditedBags(previous, merged);
            // Only the baby's live bottle records go to diffBags, and every bottle it answers is
            // written.
            List<Map<String, Object>> bottles = query("SELECT * FROM trace_records WHERE baby_id = ? AND trace_type = 'trace_type_bottle_feeding' AND is_deleted = 0", babyId);
            // One timestamp for every row this save writes.
            String updatedAt = now();
            for (Map<String, Object> bottle : InventoryBagSupport.Companion.diffBags(previous, new ArrayList<>(prepared), bottles, updatedAt)) {
                replace(TRACES, bottle);
                changed.add(bottle);
            }
            Map<String, Object> row = new LinkedHashMap<>(trace);
            try {
                // A null record_data starts from an empty object. The bag list is stored inside
                // traceData, and traceData is stored as a JSON string rather than a nested object.
                JSONObject recordData = new JSONObject(row.get("record_data") == null ? "{}" : row.get("record_data").toString());
                JSONObject fields = InventoryBagSupport.Companion.parseRecordObject(row);
                fields.put("inventoryBags", new JSONArray(prepared));
                recordData.put("traceData", fields.toString());
                row.put("record_data", recordData.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            row.put("updated_at", updatedAt);
            replace(TRACES, row);
            // Read back so the answer holds the stored form with extras merged, placed first in
            // records ahead of the changed bottles.
            changed.add(0, getTraceByRecordId(string(row.get("record_id"))));
            // The suck record and the bottles were written with replace, so this one rebuild
            // covers all of them.
            rebuildInventoryProjection(babyId);
        });
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("records", changed);
        return result;
    }
}

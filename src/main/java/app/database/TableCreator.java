/*
 * Creates and upgrades the local SQLite tables for baby foods, food allergy actions and food
 * combinations. createTables runs the table creation statements first, then adds columns that
 * older databases lack, then rebuilds tables whose primary key is not the (baby_id, id) pair, and
 * finally creates the query indexes. Later steps rely on what earlier ones produced. Each step
 * inspects the schema or uses IF NOT EXISTS first, so running createTables again on an up-to-date
 * database changes nothing.
 */
package app.database;

import kotlin.io.CloseableKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Closeable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Creates all required tables
 */
public final class TableCreator {
    public static final TableCreator INSTANCE = new TableCreator();

    /**
     * Creates the food tables and indexes, upgrading older schemas
     */
    public final void createTables(SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "db");
        // A fresh install gets the full current column set here, so the addColumnIfMissing calls
        // below do nothing for it. On an existing table, IF NOT EXISTS skips this statement and
        // those calls supply the newer columns.
        String createBabyFoodsTable = "CREATE TABLE IF NOT EXISTS baby_foods (\n    id TEXT PRIMARY KEY, baby_id TEXT NOT NULL, food_id TEXT NOT NULL,\n    name TEXT NOT NULL, category TEXT, is_system INTEGER NOT NULL DEFAULT 0,\n    default_unit TEXT, minimum_age_months INTEGER, sensitivity TEXT,\n    allergy_state TEXT NOT NULL DEFAULT 'none', note TEXT, emoji TEXT,\n    total_consumed_count INTEGER NOT NULL DEFAULT 0,\n    update_ts INTEGER NOT NULL DEFAULT 0, server_ts INTEGER NOT NULL DEFAULT 0,\n    is_deleted INTEGER NOT NULL DEFAULT 0,\n    is_favorite INTEGER NOT NULL DEFAULT 0,\n    is_hidden INTEGER NOT NULL DEFAULT 0,\n    is_catalog_retired INTEGER NOT NULL DEFAULT 0,\n    UNIQUE(baby_id, food_id)\n)";
        db.execSQL(createBabyFoodsTable);
        String createFoodAllergyActionsTable = "CREATE TABLE IF NOT EXISTS food_allergy_actions (\n    id TEXT NOT NULL, baby_id TEXT NOT NULL, food_id TEXT NOT NULL,\n    type TEXT NOT NULL, occurred_ts INTEGER NOT NULL,\n    meal_record_id TEXT, note TEXT, update_ts INTEGER NOT NULL DEFAULT 0,\n    server_ts INTEGER NOT NULL DEFAULT 0,\n    PRIMARY KEY (baby_id, id)\n)";
        db.execSQL(createFoodAllergyActionsTable);
        String createFoodCombinationsTable = "CREATE TABLE IF NOT EXISTS food_combinations (\n    id TEXT NOT NULL, baby_id TEXT NOT NULL, name TEXT NOT NULL,\n    icon TEXT NOT NULL, food_ids_data TEXT NOT NULL,\n    created_ts INTEGER NOT NULL, updated_ts INTEGER NOT NULL,\n    last_used_ts INTEGER NOT NULL DEFAULT 0,\n    server_ts INTEGER NOT NULL DEFAULT 0,\n    is_deleted INTEGER NOT NULL DEFAULT 0,\n    PRIMARY KEY (baby_id, id)\n)";
        db.execSQL(createFoodCombinationsTable);
        // Each added NOT NULL column carries a DEFAULT, which SQLite requires for ADD COLUMN on a
        // NOT NULL column; existing rows receive 0.
        addColumnIfMissing(db, "baby_foods", "is_catalog_retired", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, "baby_foods", "is_favorite", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, "baby_foods", "is_hidden", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, "baby_foods", "emoji", "TEXT");
        addColumnIfMissing(db, "food_allergy_actions", "update_ts", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, "food_combinations", "server_ts", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(db, "food_combinations", "is_deleted", "INTEGER NOT NULL DEFAULT 0");
        // The migrations run after the column additions because their copy statements select
        // update_ts, server_ts and is_deleted, which older tables only have once the ALTERs above
        // have run.
        migrateFoodAllergyActions(db);
        migrateFoodCombinations(db);
        // Indexes come last so they are built on the final tables. An index made before a rebuild
        // would follow the renamed legacy table and be dropped with it.
        String createFoodsIndex = "CREATE INDEX IF NOT EXISTS idx_baby_foods_query ON baby_foods(baby_id,is_deleted,category,allergy_state,name)";
        db.execSQL(createFoodsIndex);
        String createFoodActionsIndex = "CREATE INDEX IF NOT EXISTS idx_food_actions_query ON food_allergy_actions(baby_id,food_id,occurred_ts,id)";
        db.execSQL(createFoodActionsIndex);
        String createFoodActionsMealIndex = "CREATE INDEX IF NOT EXISTS idx_food_actions_meal ON food_allergy_actions(baby_id,meal_record_id)";
        db.execSQL(createFoodActionsMealIndex);
        String createFoodCombosIndex = "CREATE INDEX IF NOT EXISTS idx_food_combinations_baby ON food_combinations(baby_id,updated_ts DESC)";
        db.execSQL(createFoodCombosIndex);
    }

    /**
     * Rebuilds the food allergy actions table with the composite (baby_id, id) primary key when missing
     */
    public final void migrateFoodAllergyActions(SQLiteDatabase database) {
        Set columns = new LinkedHashSet<>();
        Closeable closeable = database.rawQuery("PRAGMA table_info(food_allergy_actions)", null);
        Throwable th = null;
        try {
            Cursor cursor = (Cursor) closeable;
            int nameIndex = cursor.getColumnIndex("name");
            int pkIndex = cursor.getColumnIndex("pk");
            while (cursor.moveToNext()) {
                if (cursor.getInt(pkIndex) > 0) {
                    columns.add(cursor.getString(nameIndex));
                }
            }
            Unit unit = Unit.INSTANCE;
        } catch (Throwable th2) {
            th = th2;
            throw th2;
        } finally {
            CloseableKt.closeFinally(closeable, th);
        }
        // A table already keyed on baby_id and id is left alone. A table declared with id TEXT
        // PRIMARY KEY yields only {id}, fails this test and is rebuilt.
        if (columns.contains("baby_id") && columns.contains("id")) {
            return;
        }
        // The sequence is rename, create, copy, drop: the old rows stay readable under the legacy
        // name while the new table with the composite key is filled from them.
        database.execSQL("ALTER TABLE food_allergy_actions RENAME TO food_allergy_actions_legacy_v3");
        String createTable = "CREATE TABLE food_allergy_actions (\n    id TEXT NOT NULL, baby_id TEXT NOT NULL, food_id TEXT NOT NULL,\n    type TEXT NOT NULL, occurred_ts INTEGER NOT NULL,\n    meal_record_id TEXT, note TEXT, update_ts INTEGER NOT NULL DEFAULT 0,\n    server_ts INTEGER NOT NULL DEFAULT 0,\n    PRIMARY KEY (baby_id, id)\n)";
        database.execSQL(createTable);
        // INSERT OR REPLACE lets rows that collide on (baby_id, id) replace each other instead of
        // aborting the copy with a constraint error.
        String copyRows = "INSERT OR REPLACE INTO food_allergy_actions (\n    id, baby_id, food_id, type, occurred_ts,\n    meal_record_id, note, update_ts, server_ts\n)\nSELECT id, baby_id, food_id, type, occurred_ts,\n       meal_record_id, note, update_ts, server_ts\nFROM food_allergy_actions_legacy_v3";
        database.execSQL(copyRows);
        database.execSQL("DROP TABLE food_allergy_actions_legacy_v3");
    }

    /**
     * Adds a missing column on existing installs
     */
    public final void addColumnIfMissing(SQLiteDatabase database, String tableName, String columnName, String columnDefinition) {
        Closeable closeable = database.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        boolean exists = false;
        Throwable th = null;
        try {
            Cursor cursor = (Cursor) closeable;
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                if (Intrinsics.areEqual(cursor.getString(nameIndex), columnName)) {
                    exists = true;
                    break;
                }
            }
        } catch (Throwable th2) {
            th = th2;
            throw th2;
        } finally {
            CloseableKt.closeFinally(closeable, th);
        }
        if (!exists) {
            // Example: tableName baby_foods, columnName emoji and definition TEXT on a table
            // without that column runs ALTER TABLE baby_foods ADD COLUMN emoji TEXT.
            database.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnDefinition);
        }
    }

   /**
     * Upgrades the combinations table to the composite baby-owned primary key
     */
    public final void migrateFoodCombinations(SQLiteDatabase database) {
        // Follows the same primary key check and the same rename, create, copy, drop sequence as
        // migrateFoodAllergyActions, using its own legacy table name.
        Set columns = new LinkedHashSet<>();
        Closeable closeable = database.rawQuery("PRAGMA table_info(food_combinations)", null);
        Throwable th = null;
        try {
            Cursor cursor = (Cursor) closeable;
            int nameIndex = cursor.getColumnIndex("name");
            int pkIndex = cursor.getColumnIndex("pk");
            while (cursor.moveToNext()) {
                if (cursor.getInt(pkIndex) > 0) {
                    columns.add(cursor.getString(nameIndex));
                }
            }
            Unit unit = Unit.INSTANCE;
        } catch (Throwable th2) {
            th = th2;
            throw th2;
        } finally {
            CloseableKt.closeFinally(closeable, th);
        }
        if (columns.contains("baby_id") && columns.contains("id")) {
            return;
        }
        database.execSQL("ALTER TABLE food_combinations RENAME TO food_combinations_legacy_v3");
        String createTable = "CREATE TABLE food_combinations (\n    id TEXT NOT NULL, baby_id TEXT NOT NULL, name TEXT NOT NULL,\n    icon TEXT NOT NULL, food_ids_data TEXT NOT NULL,\n    created_ts INTEGER NOT NULL, updated_ts INTEGER NOT NULL,\n    last_used_ts INTEGER NOT NULL DEFAULT 0,\n    server_ts INTEGER NOT NULL DEFAULT 0,\n    is_deleted INTEGER NOT NULL DEFAULT 0,\n    PRIMARY KEY (baby_id, id)\n)";
        database.execSQL(createTable);
        // The copied column list must exist on the old table; server_ts and is_deleted are present
        // there only because createTables added them beforehand.
        String copyRows = "INSERT OR REPLACE INTO food_combinations (\n    id, baby_id, name, icon, food_ids_data,\n    created_ts, updated_ts, last_used_ts, server_ts, is_deleted\n)\nSELECT id, baby_id, name, icon, food_ids_data,\n       created_ts, updated_ts, last_used_ts, server_ts, is_deleted\nFROM food_combinations_legacy_v3";
        database.execSQL(copyRows);
        database.execSQL("DROP TABLE food_combinations_legacy_v3");
    }
}

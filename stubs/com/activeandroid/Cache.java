// Small stand-in for the ActiveAndroid ORM, written for this project from the calls in src/main/java.
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the open database and what is known of the Model classes' tables.
 */
public final class Cache {
    /**
     * The database key, filled by DbData.getDbk before initialize. This stand-in keeps a plain
     * android.database.sqlite database, so the key is held for its callers and not applied.
     */
    public static String dbk;

    private static DatabaseHelper helper;
    private static volatile SQLiteDatabase database;

    private static final Map<Class<?>, TableInfo> tableInfos = new ConcurrentHashMap<>();
    // tables known to exist in the open database
    private static final Set<String> madeTables = ConcurrentHashMap.newKeySet();

    private Cache() {
    }

    static synchronized void initialize(Context context) {
        if (helper != null)
            helper.close();

        madeTables.clear();
        helper = new DatabaseHelper(context);
        database = helper.getWritableDatabase();
    }

    /**
     * The database, or null before ActiveAndroid.initialize.
     */
    public static SQLiteDatabase openDatabase() {
        return database;
    }

    static void forgetTables() {
        madeTables.clear();
    }

    static TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = tableInfos.get(type);

        if (info == null) {
            info = new TableInfo(type);
            tableInfos.put(type, info);
        }

        SQLiteDatabase db = database;

        if (db != null && !madeTables.contains(info.name)) {
            db.execSQL(info.createSql());
            madeTables.add(info.name);
        }

        return info;
    }

    /**
     * The quoted table name of type, for SQL text; the table is made first if it is missing.
     */
    public static String getTableName(Class<? extends Model> type) {
        return TableInfo.quote(getTableInfo(type).name);
    }

    /**
     * Runs a SELECT over the table of type, with args bound to its ? in order, and returns the rows
     * as Models. Empty before ActiveAndroid.initialize.
     */
    public static <T extends Model> List<T> query(Class<T> type, String sql, Object... args) {
        return Model.query(type, sql, args, new HashMap<String, Model>());
    }

    /**
     * Whether a SELECT finds any row; false before ActiveAndroid.initialize.
     */
    public static boolean hasRows(String sql, Object... args) {
        if (database == null)
            return false;

        Cursor cursor = rawQuery(sql, args);

        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Runs a statement that returns no rows, with args bound to its ?. Does nothing before
     * ActiveAndroid.initialize.
     */
    public static void execute(String sql, Object... args) {
        SQLiteDatabase db = database;

        if (db != null)
            db.execSQL(sql, args);
    }

    // Binds each arg by its type (null, numbers, booleans, bytes, text).
    static Cursor rawQuery(String sql, final Object[] args) {
        return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                for (int i = 0; i < args.length; i++)
                    DatabaseUtils.bindObjectToProgram(query, i + 1, args[i]);

                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
    }
}

// Small stand-in for the ActiveAndroid ORM, written for this project from the calls in src/main/java.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the stored data classes. A Model is a plain object until it is saved; before
 * ActiveAndroid.initialize there is no database, save and delete do nothing and every query is
 * empty.
 */
public abstract class Model {
    // the row id; null while the object has no row
    private Long id;

    public final Long getId() {
        return id;
    }

    /**
     * Forgets the row id, so the next save inserts a new row.
     */
    public final void resetId() {
        id = null;
    }

    /**
     * Inserts the object as a new row, or updates its row when it has an id.
     */
    public final void save() {
        SQLiteDatabase db = Cache.openDatabase();

        if (db == null)
            return;

        TableInfo info = Cache.getTableInfo(getClass());
        ContentValues values = info.toValues(this);

        if (id == null) {
            id = db.insertOrThrow(TableInfo.quote(info.name), null, values);
        } else if (db.update(TableInfo.quote(info.name), values, TableInfo.quote(TableInfo.ID) + " = ?", new String[]{id.toString()}) == 0) {
            // the row was deleted meanwhile: it is written again under the same id
            values.put(TableInfo.ID, id);
            db.insertOrThrow(TableInfo.quote(info.name), null, values);
        }
    }

    /**
     * Deletes the object's row. Rows that refer to it are left as they are.
     */
    public final void delete() {
        SQLiteDatabase db = Cache.openDatabase();

        if (db == null || id == null)
            return;

        TableInfo info = Cache.getTableInfo(getClass());

        db.delete(TableInfo.quote(info.name), TableInfo.quote(TableInfo.ID) + " = ?", new String[]{id.toString()});
    }

    /**
     * The rows of type whose foreignKey column refers to this object's row.
     */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        Map<String, Model> loaded = new HashMap<>();

        if (id != null)
            loaded.put(key(getClass(), id), this);

        return query(type, "SELECT * FROM " + Cache.getTableName(type) + " WHERE " + TableInfo.quote(foreignKey) + " = ?", new Object[]{id}, loaded);
    }

    private static String key(Class<?> type, long id) {
        return type.getName() + "#" + id;
    }

    static <T extends Model> List<T> query(Class<T> type, String sql, Object[] args, Map<String, Model> loaded) {
        List<T> rows = new ArrayList<>();

        if (Cache.openDatabase() == null)
            return rows;

        Cursor cursor = Cache.rawQuery(sql, args);

        try {
            int idIndex = cursor.getColumnIndexOrThrow(TableInfo.ID);

            while (cursor.moveToNext())
                rows.add(type.cast(row(type, cursor, cursor.getLong(idIndex), loaded)));
        } finally {
            cursor.close();
        }

        return rows;
    }

    /**
     * The row of type with the given id, or null when there is none.
     */
    static Model load(Class<? extends Model> type, long id, Map<String, Model> loaded) {
        String key = key(type, id);

        if (loaded.containsKey(key))
            return loaded.get(key);

        List<? extends Model> rows = query(type, "SELECT * FROM " + Cache.getTableName(type) + " WHERE " + TableInfo.quote(TableInfo.ID) + " = ?", new Object[]{id}, loaded);

        if (rows.isEmpty()) {
            loaded.put(key, null);

            return null;
        }

        return rows.get(0);
    }

    private static Model row(Class<? extends Model> type, Cursor cursor, long id, Map<String, Model> loaded) {
        String key = key(type, id);

        Model known = loaded.get(key);

        if (known != null)
            return known;

        Model model;

        try {
            java.lang.reflect.Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            model = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no constructor without arguments: " + type.getName(), e);
        }

        model.id = id;
        // registered before its columns are read, so rows that refer back to it get this object
        loaded.put(key, model);
        Cache.getTableInfo(type).fill(model, cursor, loaded);

        return model;
    }
}

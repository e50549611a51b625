// Small stand-in for the ActiveAndroid ORM, written for this project from the calls in src/main/java.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The table of one Model class, read from its @Table and @Column annotations: an "id" key and one
 * column per annotated field. A field that holds a Model is stored as that row's id.
 */
final class TableInfo {
    static final String ID = "id";

    final String name;
    private final List<Field> fields = new ArrayList<>();
    private final List<String> columns = new ArrayList<>();

    TableInfo(Class<? extends Model> type) {
        // A Model class without @Table makes this line throw a NullPointerException in this stub,
        // whereas ActiveAndroid falls back to the class's simple name as its table name.
        name = type.getAnnotation(Table.class).name();

        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);

                if (column == null)
                    continue;

                field.setAccessible(true);
                fields.add(field);
                columns.add(column.name());
            }
        }
    }

    static String quote(String name) {
        return "\"" + name + "\"";
    }

    String createSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + quote(name) + " (" + quote(ID) + " INTEGER PRIMARY KEY AUTOINCREMENT");

        for (int i = 0; i < fields.size(); i++)
            sql.append(", ").append(quote(columns.get(i))).append(' ').append(sqlType(fields.get(i).getType()));

        return sql.append(')').toString();
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class || type.isEnum())
            return "TEXT";

        if (type == float.class || type == Float.class || type == double.class || type == Double.class)
            return "REAL";

        if (type == byte[].class)
            return "BLOB";

        // whole numbers, booleans (0/1) and Model references (row ids)
        return "INTEGER";
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();

        for (int i = 0; i < fields.size(); i++) {
            String column = columns.get(i);
            Object value;

            try {
                value = fields.get(i).get(model);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }

            if (value == null)
                values.putNull(column);
            else if (value instanceof Model)
                values.put(column, ((Model) value).getId());
            else if (value instanceof Boolean)
                values.put(column, (Boolean) value ? 1 : 0);
            else if (value instanceof Enum)
                values.put(column, ((Enum<?>) value).name());
            else if (value instanceof byte[])
                values.put(column, (byte[]) value);
            else if (value instanceof Float || value instanceof Double)
                values.put(column, ((Number) value).doubleValue());
            else if (value instanceof Number)
                values.put(column, ((Number) value).longValue());
            else
                values.put(column, value.toString());
        }

        return values;
    }

    /**
     * Sets the column fields of model from the cursor's current row. Rows of referenced Models are
     * loaded too, through loaded so that each row becomes one object.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void fill(Model model, Cursor cursor, Map<String, Model> loaded) {
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            Class<?> type = field.getType();
            int index = cursor.getColumnIndexOrThrow(columns.get(i));

            // primitives keep their defaults for NULL
            if (cursor.isNull(index) && type.isPrimitive())
                continue;

            Object value;

            if (cursor.isNull(index))
                value = null;
            else if (Model.class.isAssignableFrom(type))
                value = Model.load((Class<? extends Model>) type, cursor.getLong(index), loaded);
            else if (type == String.class)
                value = cursor.getString(index);
            else if (type == int.class || type == Integer.class)
                value = cursor.getInt(index);
            else if (type == long.class || type == Long.class)
                value = cursor.getLong(index);
            else if (type == short.class || type == Short.class)
                value = cursor.getShort(index);
            else if (type == boolean.class || type == Boolean.class)
                value = cursor.getInt(index) != 0;
            else if (type == float.class || type == Float.class)
                value = cursor.getFloat(index);
            else if (type == double.class || type == Double.class)
                value = cursor.getDouble(index);
            else if (type == byte[].class)
                value = cursor.getBlob(index);
            else if (type.isEnum())
                value = Enum.valueOf((Class<Enum>) type, cursor.getString(index));
            else
                throw new IllegalArgumentException("column type not stored: " + type.getName());

            try {
                field.set(model, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

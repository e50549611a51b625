// Small stand-in for the ActiveAndroid ORM, written for this project from the calls in src/main/java.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.List;

/**
 * A SELECT over the table of one Model class. The where clause's ? are bound to its args in order.
 */
public final class From<T extends Model> {
    private final Class<T> type;
    private String where;
    private Object[] args = new Object[0];
    private String orderBy;

    From(Class<T> type) {
        this.type = type;
    }

    public From<T> where(String clause, Object... args) {
        this.where = clause;
        this.args = args;

        return this;
    }

    public From<T> orderBy(String orderBy) {
        this.orderBy = orderBy;

        return this;
    }

    public List<T> execute() {
        return Cache.query(type, toSql("*", null), args);
    }

    /**
     * The first row, or null when there is none.
     */
    public T executeSingle() {
        List<T> rows = Cache.query(type, toSql("*", 1), args);

        return rows.isEmpty() ? null : rows.get(0);
    }

    public boolean exists() {
        return Cache.hasRows(toSql("1", 1), args);
    }

    private String toSql(String what, Integer limit) {
        String sql = "SELECT " + what + " FROM " + Cache.getTableName(type);

        if (where != null)
            sql += " WHERE " + where;

        if (orderBy != null)
            sql += " ORDER BY " + orderBy;

        if (limit != null)
            sql += " LIMIT " + limit;

        return sql;
    }
}

// Small stand-in for the ActiveAndroid ORM, written for this project from the calls in src/main/java.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

/**
 * An UPDATE of the table of one Model class: new Update(Type.class).set("...").where("...", args).execute().
 */
public final class Update {
    private final Class<? extends Model> type;
    private String set;
    private String where;
    private Object[] args = new Object[0];

    public Update(Class<? extends Model> type) {
        this.type = type;
    }

    public Update set(String set) {
        this.set = set;

        return this;
    }

    public Update where(String clause, Object... args) {
        this.where = clause;
        this.args = args;

        return this;
    }

    public void execute() {
        String sql = "UPDATE " + Cache.getTableName(type) + " SET " + set;

        if (where != null)
            sql += " WHERE " + where;

        Cache.execute(sql, args);
    }
}

// Small stand-in for the ActiveAndroid ORM, written for this project from the calls in src/main/java.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Starts a query for whole rows: new Select().from(Type.class).where(...).execute().
 */
public final class Select {

    public <T extends Model> From<T> from(Class<T> type) {
        return new From<>(type);
    }
}

// Small stand-in for the ActiveAndroid ORM, written for this project from the calls in src/main/java.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the database and wraps its transactions. Before initialize there is no database: the
 * transaction calls do nothing, and Models live in memory only.
 */
public final class ActiveAndroid {
    // set by setTransactionSuccessful, read by the endTransaction of the same level
    private static final ThreadLocal<Boolean> successful = new ThreadLocal<>();

    private ActiveAndroid() {
    }

    public static void initialize(Context context) {
        Cache.initialize(context);
    }

    public static void beginTransaction() {
        SQLiteDatabase db = Cache.openDatabase();

        if (db != null)
            db.beginTransaction();
    }

    public static void setTransactionSuccessful() {
        SQLiteDatabase db = Cache.openDatabase();

        if (db != null)
            db.setTransactionSuccessful();

        successful.set(Boolean.TRUE);
    }

    public static void endTransaction() {
        SQLiteDatabase db = Cache.openDatabase();

        if (db != null)
            db.endTransaction();

        // A level that ends unsuccessfully rolls the whole transaction back, tables made in it too.
        if (!Boolean.TRUE.equals(successful.get()))
            Cache.forgetTables();

        successful.remove();
    }
}

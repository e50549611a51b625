// Small stand-in for the ActiveAndroid ORM, written for this project from the calls in src/main/java.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database. Tables are not made here: each Model class gets its table when it is
 * first used (see Cache.getTableName).
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "members.db";

    // The callers check upgradedFrom against schema versions 4 and 5.
    public static final int DATABASE_VERSION = 5;

    /**
     * The version the database had before this process upgraded it; -1 when no upgrade happened.
     */
    public static int upgradedFrom = -1;

    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgradedFrom = oldVersion;
    }
}

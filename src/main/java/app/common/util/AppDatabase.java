/*
 * Holds the single open SQLite handle in a static field shared by SettingsStore and the tests;
 * open must run, with dbPath set, before any setting is read or written.
 */
package app.common.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * The app's one database file, under dbPath. Its settings table holds SettingsStore's numbered
 * settings.
 */
public class AppDatabase {
    public static String dbPath;
    public static SQLiteDatabase db;

    public void open() {
        // Closing any earlier handle lets open be called again without leaving the old connection
        // open.
        if (db != null)
            db.close();
        db = SQLiteDatabase.openOrCreateDatabase(new File(dbPath, "magnifying.db"), null);
        db.execSQL("create table if not exists settings(ID integer primary key,value text)");
    }

    /**
     * Runs createSql, then returns the cursor of querySql.
     */
    public Cursor createAndQuery(String createSql, String querySql) {
        db.execSQL(createSql);
        return db.rawQuery(querySql, null);
    }
}

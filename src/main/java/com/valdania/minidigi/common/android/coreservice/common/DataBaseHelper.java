/*
 * Opens a SQLite database stored in the app's external files directory rather than the default
 * private database folder, and creates the Record table on first open. getDatabaseFile builds the
 * same path, so callers can reach the file itself.
 */
package com.valdania.minidigi.common.android.coreservice.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "minidigiDB";

    private static final int DATABASE_VERSION = 1;
    /**
     * time is the primary key, so two records with the same time string cannot both be stored.
     */
    private static final String DATABASE_RECORD_CREATE =
            "CREATE TABLE IF NOT EXISTS Record("
                    + "time TEXT PRIMARY KEY, serialNo INTEGER NOT NULL, controlId INTEGER NOT NULL, commandNo INTEGER NOT NULL, data TEXT NOT NULL"
                    + ")";

    public DataBaseHelper(Context context) {
        // Passing an absolute path as the name makes SQLiteOpenHelper open the file there instead
        // of in the private databases folder.
        super(context, context.getExternalFilesDir(null).getAbsolutePath() + "/" + DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static File getDatabaseFile(Context context) {
        return new File(context.getExternalFilesDir(null), DATABASE_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db)    {
        db.execSQL(DATABASE_RECORD_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

/*
 * Gives SQLiteOpenHelper a single table: a new database file runs the supplied create statement,
 * and onUpgrade drops that table and rebuilds it empty.
 */
package com.weltevo.stepcounter.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the named database at version 1 and creates its one table with the given statement.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private final String tableName;

    private final String createStatement;

    public DatabaseHelper(Context context, String databaseName, String tableName, String createStatement) {
        // Null selects the default cursor factory; the schema version stays at 1.
        super(context, databaseName, null, 1);
        this.tableName = tableName;
        this.createStatement = createStatement;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(this.createStatement);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + this.tableName);
        onCreate(db);
    }
}

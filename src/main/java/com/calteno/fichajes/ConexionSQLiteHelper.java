/*
 * Opens the named SQLite database, creating the fichajes table of clock-in records on first use
 * and rebuilding it empty when the version number goes up.
 */
package com.calteno.fichajes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ConexionSQLiteHelper extends SQLiteOpenHelper {
    public ConexionSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All columns except the auto-numbered id hold text; readers fetch columns by position, so
        // this order must not change.
        db.execSQL("CREATE TABLE fichajes (id INTEGER PRIMARY KEY AUTOINCREMENT, fecha TEXT, hora TEXT, entsal TEXT, incidencia TEXT, ajuste TEXT, motivo TEXT, latitud TEXT, longitud TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade throws away all stored records instead of migrating them.
        db.execSQL("DROP TABLE IF EXISTS fichajes");
        onCreate(db);
    }
}

/*
 * Stand-in for the Wintone licence library (com.kernal.lisence, not served): its database of
 * stored licences (table old_lsc). Nothing here ever stores one.
 */
package com.kernal.lisence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqliteHelperUtils extends SQLiteOpenHelper {

    public SqliteHelperUtils(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS old_lsc (_id INTEGER PRIMARY KEY, lsc TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * 查询第一行的最后一列；无结果时为 null
     */
    public String queryData(String sql, String[] selectionArgs) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, selectionArgs);
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnCount() - 1) : null;
        } finally {
            cursor.close();
        }
    }
}

/*
 * Stores string values by string key in one SQLite table, with a unique index on key keeping one
 * row per key. getValue queries the val column and, when no row exists, stores an empty value for
 * that key so later reads find a row. setValue updates in place and calls addValue only when the
 * update changed no row. Each call opens the database on demand through the SQLiteOpenHelper
 * getters.
 */
package com.mivenex.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatabaseHelper extends SQLiteOpenHelper {
    public static final String CREATE_KeyVal = "CREATE TABLE keyval (key text ,val text )";
    public static final String KeyVal_index = "CREATE UNIQUE INDEX keyval_index ON keyval (key);";

    public static final String TABLE = "keyval";
    private Context myContent;
    public MyDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        myContent = context;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // The table has to exist before the index on it can be created, so the order of these
            // two statements matters; an SQLException is printed and not rethrown.
            db.execSQL(CREATE_KeyVal);
            db.execSQL(KeyVal_index);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public static final String[] columns = {"val"};
    public String getValue(String key, String def) {
        String val = getValue(key);
        // A stored empty string and a newly created key both give def, so callers cannot tell an
        // empty value from an absent one.
        return val.isEmpty() ? def: val;
    }

    public String getValue(String key) {
        SQLiteDatabase db = this.getReadableDatabase();
        String val = "";
        Cursor cursor = db.query(TABLE, columns, "key = ?", new String[] { key }, null, null, null, null);

        if (cursor.moveToNext()) {
            int column = cursor.getColumnIndex("val");
            val = cursor.getString(column);
        } else {
            // A read of a missing key writes a row, so getValue can open the database for writing.
            setValue(key, "");
        }
        cursor.close();

        return val;
    }

    public void setValue(String key, String val) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues ctv = new ContentValues();
        ctv.put("val", val);
        int ret = db.update(TABLE, ctv,"key=?", new String[] { key });
        if (ret == 0) {
            addValue(key, val);
        }
    }

    public void addValue(String key, String val) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues ctv = new ContentValues();
        ctv.put("key", key);
        ctv.put("val", val);
        db.insert(TABLE, null, ctv);
    }
}

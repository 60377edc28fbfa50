/*
 * Wraps MyDatabaseHelper over app.db as a string key-value store. A lazily created shared instance
 * is built on the application context.
 */
package com.mivenex.Utils;

import android.content.Context;

public class DbUtil  {
    private static DbUtil instance;
    private MyDatabaseHelper db;
    public boolean mInit = false;

    public DbUtil(Context context) {
        db = new MyDatabaseHelper(context, "app.db", null, 1);
        // init calls getWritableDatabase, which makes the helper create or open app.db as soon as
        // the object is constructed.
        init();
    }

    public static DbUtil getInstance() {
        if (null == instance) {
            instance = new DbUtil(MyApplication.getInstance());
        }
        return instance;
    }

    public void init() {
        db.getWritableDatabase();
        if(!mInit) {
            mInit = true;

        }
    }

    public void clear() {

    }

    public String getString(String key) {
        // Missing keys read as the empty string; the overload below lets the caller choose the
        // default.
        return db.getValue(key, "");
    }
    public String getString(String key, String def) {
        return db.getValue(key, def);
    }

    public void setString(String key, String val) {
        db.setValue(key, val);
    }

    public String getPattern() {
        return db.getValue("sys.app.pattern");
    }
    public void setPattern(String val) {
        db.setValue("sys.app.pattern", val);
    }
}

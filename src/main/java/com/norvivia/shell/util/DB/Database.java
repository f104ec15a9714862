/*
 * Holds one static SQLite handle, opened by name in the app's private storage, and runs raw
 * queries and statements on it.
 */
package com.norvivia.shell.util.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Database {

    public static SQLiteDatabase db;
    private static Context context;
    public static String dbName;

    public static void Create(Context context_, String dbName_)
    {
        context = context_;
        dbName = dbName_;

        // Opens only once: a later Create with another name updates dbName but keeps the handle
        // already open.
        if (db == null)
            db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);

    }

    /**
     * Closes the database, deletes its file and reopens an empty one under the same name. Any
     * exception is swallowed.
     */
    public static void Delete()
    {
        try{
            if (db != null) db.close();
            context.deleteDatabase(dbName);
            db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        }catch (Exception ex){
        }

    }

    public static void UpdateStructure(String sql)
    {
        db.execSQL(sql);
    }

    public static Cursor sqlOpen(String sql, String[] Params)
    {
        return db.rawQuery(sql, Params);
    }

    public static void sqlExecute(String sql, String[] args)
    {
        db.execSQL(sql, args);
    }
}

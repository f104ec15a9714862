/*
 * Keeps a fixed set of numbered app settings in a private SQLite table and mirrors them in a
 * static in-memory list. CreateDB must run first: it opens the database, creates the table, loads
 * the list, inserts defaults for any of the ten known IDs not yet present, and then reloads the
 * list. The getters read only the list, while the setters write only to the table. A value stored
 * through setItem_Value is therefore seen by getItem_Value only after Update_DB runs again. SQL
 * errors are shown as a toast and are not rethrown.
 */
package com.norvivia.shell.util.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.norvivia.shell.util.Common_Data;

import java.util.ArrayList;
import java.util.List;

public class AppDB {

    /**
     * Both are set by CreateDB. Every other method uses db, so calling one of them before CreateDB
     * fails with a null reference.
     */
    private static SQLiteDatabase db;
    private static Context context;
    /**
     * Setting IDs serve as the primary key of APP_SETTINGS, and CreateDB pairs each one with a
     * stored name.
     */
    public static int URL = 1;
    public static int DO_LOG = 2;
    public static int LOG_PATH = 3;

    public static int PRINT_TYPE = 4;
    public static int PRINT_DEVICE_NAME = 5;
    public static int PRINT_DEVICE_MAC = 6;
    public static int PRINT_DEVICE_SIZE = 7;

    public static int BACKGROUND_LOCATION_UID = 8;
    public static int BACKGROUND_LOCATION_MIN_DISTANCE_METERS = 9;
    public static int BACKGROUND_LOCATION_MIN_INTERVAL_MILISECONDS = 10;

    /**
     * Snapshot of every table row, which Update_DB rebuilds in full. The getters and
     * InsertIfNotExists search this list, not the table.
     */
    private static List<SObject> appSettings;

    public static class SObject
    {
        public int ID;
        public String Name;
        public String Value;

        public SObject (int _id, String _name, String _value)
        {
            this.ID = _id;
            this.Name = _name;
            this.Value = _value;
        }
    }

    public static void CreateDB(Context context_)
    {
        context = context_;

        db = context.openOrCreateDatabase("AppDB", Context.MODE_PRIVATE, null);
        String sql = "CREATE TABLE IF NOT EXISTS APP_SETTINGS "
                + "(    ID      INT  PRIMARY KEY NOT NULL, "
                + "  NAME    TEXT, "
                + "  VALUE   TEXT)";
        Execute(sql);

        // Existing rows must be loaded first, because InsertIfNotExists decides from the list. On
        // first run the table is empty, so all ten defaults are inserted. On later runs, rows
        // already present keep their stored values.
        Update_DB();

        InsertIfNotExists(URL, "URL", "");
        InsertIfNotExists(DO_LOG, "DoLog", "1");
        InsertIfNotExists(LOG_PATH, "LogPath", Common_Data.defaultLogPathDir);

        InsertIfNotExists(PRINT_TYPE, "Print_Type", "0");
        InsertIfNotExists(PRINT_DEVICE_NAME, "Print_DeviceName", "");
        InsertIfNotExists(PRINT_DEVICE_MAC, "Print_DeviceMAC", "");
        InsertIfNotExists(PRINT_DEVICE_SIZE, "Print_DeviceSize", "");

        InsertIfNotExists(BACKGROUND_LOCATION_UID, "Background_Location_UID", "");
        InsertIfNotExists(BACKGROUND_LOCATION_MIN_DISTANCE_METERS, "Background_Location_Min_Distance_Meters", "5");
        InsertIfNotExists(BACKGROUND_LOCATION_MIN_INTERVAL_MILISECONDS, "Background_Location_Min_Interval_Miliseconds", "3000");

        // Reloads so the list also holds the rows just inserted.
        Update_DB();
    }

    public static void Update_DB()
    {
        Cursor cursor = db.rawQuery("select ID, NAME, VALUE from APP_SETTINGS", null);

        int idIndex = 0;
        int nameIndex = 1;
        int valueIndex = 2;

        Boolean go = true;
        appSettings = new ArrayList<>();

        // moveToPosition(0) returns false on an empty result, so no rows are added. move(+1)
        // returns false once past the last row, which ends the loop.
        go = cursor.moveToPosition(0);
        while (go) {
            appSettings.add(new SObject(
                    cursor.getInt(idIndex),
                    cursor.getString(nameIndex),
                    cursor.getString(valueIndex))
            );

            go = cursor.move(+1);
        }
        cursor.close();
    }

    private static void Execute(String sql)
    {
        try {
            db.execSQL(sql);
        } catch (SQLException ex) {
            // The error is only shown, and the caller carries on as if the statement had run.
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private static void Execute(String sql, Object[] args)
    {
        try {
            db.execSQL(sql, args);
        } catch (SQLException ex) {
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public static void InsertIfNotExists( Integer ID, String NAME, String VALUE)
    {
        Boolean found = false;
        for(SObject s : appSettings)
            if(ID == s.ID) found = true;

        // Only the ID is compared, so an existing row with a different name or value is left
        // unchanged. The ID is concatenated into the SQL, while name and value are bound as
        // arguments.
        if(!found){
            String sql = "insert into APP_SETTINGS" +
                    " (ID, NAME, VALUE) " +
                    " values" +
                    " ( " + ID +", ?, ? )";

            Execute(sql, new Object[]{String.valueOf(NAME), String.valueOf(VALUE)});
        }
    }

    public static Boolean getItem_Value(int ID, Boolean defaultValue)
    {
        // The last row with a matching ID wins. Only the exact text "1" gives true, so "0" and
        // "true" both give false. An absent ID returns the default unchanged.
        for(SObject s : appSettings)
            if(ID == s.ID) defaultValue = s.Value.equals("1");
        return defaultValue;
    }

    public static String getItem_Value(int ID, String defaultValue)
    {
        for(SObject s : appSettings)
            if(ID == s.ID) defaultValue = s.Value;
        return defaultValue;
    }

    public static Long getItem_Value(int ID, Long defaultValue)
    {
        // Long.parseLong throws NumberFormatException on non-numeric text, for example a stored
        // "5.0". An absent ID returns the default.
        for(SObject s : appSettings)
            if(ID == s.ID) defaultValue = Long.parseLong(s.Value);
        return defaultValue;
    }

    public static Integer getItem_Value(int ID, Integer defaultValue)
    {
        // With the default row for ID 9, the stored "5" parses to 5. Non-numeric text throws
        // NumberFormatException.
        for(SObject s : appSettings)
            if(ID == s.ID) defaultValue = Integer.parseInt(s.Value);
        return defaultValue;
    }

    public static void setItem_Value(int ID, Boolean NewValue)
    {
        // Stores "1" or "0", which is the form the Boolean getter reads back as true or false.
        String sql = "update APP_SETTINGS set VALUE = '" + ((NewValue) ? "1" : "0") + "' where ID = " + ID;
        Execute(sql);
    }

    public static void setItem_Value(int ID, String NewValue)
    {
        String sql = "update APP_SETTINGS set VALUE = ? where ID = " + ID;
        Execute(sql, new Object[]{String.valueOf(NewValue)});
    }

    public static void setItem_Value(int ID, long NewValue)
    {
        String sql = "update APP_SETTINGS set VALUE = '" + NewValue + "' where ID = " + ID;
        Execute(sql);
    }

    public static void setItem_Value(int ID, int NewValue)
    {
        // The number is written unquoted, and the TEXT column affinity stores it as text. For
        // example, ID 9 set to 5 reads back as "5", and the Integer getter returns 5.
        String sql = "update APP_SETTINGS set VALUE = " + NewValue + " where ID = " + ID;
        Execute(sql);
    }

}

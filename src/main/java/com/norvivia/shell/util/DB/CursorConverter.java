/*
 * Converts an Android Cursor into a JSON array of row arrays. There are three variants; they walk
 * the rows the same way and map column types identically except for text. toJSON and toJSON_test
 * turn an empty string or the literal text "null" into JSON null, while toJSON_optimized turns
 * only "null" into JSON null and keeps an empty string. Every variant closes the cursor before
 * returning, so the caller must not use it afterwards. A result with no rows gives an empty array.
 */
package com.norvivia.shell.util.DB;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Turns a query result into an array of rows, each row an array of its column values in column
 * order. A blob value becomes its base64 text.
 */
public class CursorConverter {
    /**
     * Example: a row holding the integer 7, the text "null" and the text "" becomes [7, null,
     * null].
     */
    public static JSONArray toJSON(Cursor cursor) throws SQLException, JSONException {
        JSONArray json = new JSONArray();

        if(cursor.getCount() != 0) {
            // Go through all the rows
            cursor.moveToFirst();
            int lengthColumns = cursor.getColumnCount();
            while (!cursor.isAfterLast())
            {
                JSONArray row = new JSONArray();

                for (int i=0; i<lengthColumns; i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL: {
                            row.put(null);
                            break;
                        }
                        case Cursor.FIELD_TYPE_STRING: {
                            // An empty string and the word "null" become JSON null, so the output
                            // cannot tell them apart from a real SQL NULL.
                            if(((cursor.getString(i).isEmpty()) || (cursor.getString(i).equals("null")))){
                                row.put(null);
                            } else{
                                row.put(cursor.getString(i));
                            }

                            break;
                        }
                        case Cursor.FIELD_TYPE_INTEGER: {
                            // Integers are read as long, so 64-bit values keep their full range.
                            row.put(cursor.getLong(i));
                            break;
                        }
                        case Cursor.FIELD_TYPE_FLOAT: {
                            row.put(cursor.getDouble(i));
                            break;
                        }
                        case Cursor.FIELD_TYPE_BLOB: {
                            // Blob bytes become base64 text with no line breaks. The output
                            // therefore cannot tell a blob column from a text column, since both
                            // appear as strings.
                            row.put(Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP));
                            break;
                        }
                    }
                }

                json.put(row);
                // Advancing here is what ends the loop; without it, isAfterLast never becomes
                // true.
                cursor.moveToNext();
            }
        }

        // Closed even when no rows were read, so every caller hands ownership of the cursor to
        // this method.
        cursor.close();

        return json;
    }

    /**
     * Same output as toJSON.
     */
    public static JSONArray toJSON_test(Cursor cursor) throws SQLException, JSONException {
        JSONArray json = new JSONArray();

        if (cursor.getCount() != 0) {
            // Move to first row
            cursor.moveToFirst();

            // Get the number of columns
            int lengthColumns = cursor.getColumnCount();

            // Iterate through all rows
            while (!cursor.isAfterLast()) {
                JSONArray row = new JSONArray();

                for (int i = 0; i < lengthColumns; i++) {
                    // SQLite types are per value, so each row's types are read anew.
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL:
                            row.put(null);
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            String str = cursor.getString(i);
                            // Same rule as toJSON: "" and "null" both become JSON null, and any
                            // other text is kept as is.
                            if (str == null || str.isEmpty() || str.equals("null")) {
                                row.put(null);
                            } else {
                                row.put(str);
                            }
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row.put(Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP));
                            break;
                    }
                }

                json.put(row);
                cursor.moveToNext();
            }
        }

        cursor.close();

        return json;
    }

    public static JSONArray toJSON_optimized(Cursor cursor) throws SQLException, JSONException {
        JSONArray json = new JSONArray();

        // The column count is read before moving, since it depends on the query and not on any
        // row.
        int lengthColumns = cursor.getColumnCount();

        // Safe way to iterate through cursor
        if (cursor.moveToFirst()) {
            do {
                JSONArray row = new JSONArray();

                for (int i = 0; i < lengthColumns; i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL:
                            row.put(null);
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            String str = cursor.getString(i);
                            // Unlike the other two variants, an empty string stays "" here, while
                            // "null" still becomes JSON null.
                            if (str == null || str.equals("null")) {
                                row.put(null);
                            } else {
                                row.put(str);
                            }
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row.put(Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP));
                            break;
                    }
                }

                json.put(row);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return json;
    }
}

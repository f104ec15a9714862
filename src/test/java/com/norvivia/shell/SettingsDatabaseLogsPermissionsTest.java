/*
 * Covers the settings store, the local SQL database bridge with its statement log, the text logs
 * and runtime permission requests. Database answers are JSON with a result and a data field;
 * data() asserts an empty result and returns the data. Log files live in the folder held by the
 * LOG_PATH setting, one file per log name, and database statements land in the log named test.
 */
package com.norvivia.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.norvivia.shell.util.DB.AppDB;
import com.norvivia.shell.util.DB.CursorConverter;
import com.norvivia.shell.util.DB.Database;
import com.norvivia.shell.util.PermissionsHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class SettingsDatabaseLogsPermissionsTest extends ShellTestBase {

    private static String data(String answer) throws Exception {
        JSONObject json = new JSONObject(answer);
        assertEquals(answer, "", json.getString("result"));
        return json.getString("data");
    }

    private File logFile(String name) {
        // Builds the path from the LOG_PATH setting, so it follows whatever folder the settings
        // hold.
        return new File(bridge.settings_Get(AppDB.LOG_PATH) + "/" + name + ".log");
    }

    @Test
    public void settingsAreWrittenAndReadBack() {
        // An unset key and an unknown key number both read as an empty string; settings_Set
        // answers the stored value.
        assertEquals("", bridge.settings_Get(AppDB.PRINT_DEVICE_MAC));
        assertEquals("00:11:22:33:44:55", bridge.settings_Set(AppDB.PRINT_DEVICE_MAC, "00:11:22:33:44:55"));
        assertEquals("00:11:22:33:44:55", bridge.settings_Get(AppDB.PRINT_DEVICE_MAC));
        assertEquals("", bridge.settings_Get(999));
    }

    @Test
    public void databaseAnswersRowsWithBoundParametersAndLogsEachStatement() throws Exception {
        data(bridge.DB_Create("local.db"));
        data(bridge.DB_UpdateStructure("create table item (id integer, name text, note text)"));
        // Parameters are bound from a JSON array; the empty string in it reads back as null.
        data(bridge.DB_Execute("insert into item values (?, ?, ?)", "[1, \"it's\", \"\"]"));
        data(bridge.DB_Execute("insert into item values (2, 'null', null)", "[]"));

        // Rows come back as arrays of column values in select order; the empty string and the text
        // 'null' both read back as JSON null.
        assertEquals("[[1,\"it's\",null],[2,null,null]]", data(bridge.DB_Open("select id, name, note from item order by id", "[]")));
        assertEquals("[[\"it's\"]]", data(bridge.DB_Open("select name from item where id = ?", "[1]")));

        String log = new String(Files.readAllBytes(logFile("test").toPath()));
        // Each statement is logged with its SQL and its raw parameter text, four spaces apart.
        assertTrue(log, log.contains("SQL: insert into item values (?, ?, ?)    Params: [1, \"it's\", \"\"]"));
        assertTrue(log, log.contains("SQL: select name from item where id = ?    Params: [1]"));

        data(bridge.DB_UpdateStructure("create table mixed (v)"));
        // A column with no declared type holds null, a blob and an integer; blobs come back as
        // Base64 text and integers as numbers. CursorConverter gives the same array for a cursor
        // opened directly through Database.
        data(bridge.DB_Execute("insert into mixed values (null), (x'0102'), (7)", "[]"));
        assertEquals("[[null],[\"AQI=\"],[7]]", data(bridge.DB_Open("select v from mixed order by rowid", "[]")));
        assertEquals("[[null],[\"AQI=\"],[7]]", CursorConverter.toJSON_test(Database.sqlOpen("select v from mixed order by rowid", null)).toString());
    }

    @Test
    public void databaseErrorsAnswerNapakaAndDeleteLeavesAnEmptyOpenDatabase() throws Exception {
        data(bridge.DB_Create("local.db"));
        // A failing statement of each of the three kinds answers result Napaka instead of
        // throwing.
        assertEquals("Napaka", new JSONObject(bridge.DB_Execute("insert into nowhere values (1)", "[]")).getString("result"));
        assertEquals("Napaka", new JSONObject(bridge.DB_Open("select * from nowhere", "[]")).getString("result"));
        assertEquals("Napaka", new JSONObject(bridge.DB_UpdateStructure("create tabel x (a)")).getString("result"));

        data(bridge.DB_UpdateStructure("create table item (id integer)"));
        // After DB_Delete the database is still open but has no tables besides android_metadata,
        // so the same table can be created again.
        data(bridge.DB_Delete());
        assertEquals("[]", data(bridge.DB_Open("select name from sqlite_master where type = 'table' and name <> 'android_metadata'", "[]")));
        data(bridge.DB_UpdateStructure("create table item (id integer)"));
    }

    @Test
    public void logLinesLandOnlyWhileLoggingIsOn() throws Exception {
        // Each appended line gets a timestamp prefix and a line break, in a file named after the
        // log.
        bridge.Log_Append("app", "first line");
        String log = new String(Files.readAllBytes(logFile("app").toPath()));
        assertTrue(log, log.matches("Timestamp: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d    Text: first line\\R"));

        // DO_LOG set to 0 stops writing, so no file is created; setting it back to 1 lets database
        // statements log again.
        bridge.settings_Set(AppDB.DO_LOG, "0");
        bridge.Log_Append("quiet", "not written");
        assertFalse(logFile("quiet").exists());

        bridge.settings_Set(AppDB.DO_LOG, "1");
        bridge.DB_Create("local.db");
        bridge.DB_Open("select 1", "[]");
        assertTrue(logFile("test").exists());
        // Log_Delete removes the log files, here the one the database wrote.
        bridge.Log_Delete();
        assertFalse(logFile("test").exists());
    }

    @Test
    public void permissionCallbackRunsOnGrantOnly() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Code 12 asks for fine location with 12 as the request code; the callback gets true only
        // once the grant arrives.
        bridge.permission_Check(12, "granted", "args");
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(12, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(12, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("true", callbackResult(awaitJs(js -> js.contains("granted")), "granted"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        // Code 1 after SEND_SMS is granted, and code -1, both reach their callbacks without a
        // permission result being delivered.
        bridge.permission_Check(1, "atOnce", "args");
        awaitJs(js -> js.contains("atOnce"));
        bridge.permission_Check(-1, "noPermission", "args");
        awaitJs(js -> js.contains("noPermission"));

        bridge.permission_Check(13, "denied", "args");
        // A denial shows a toast naming the permission, and the callback is not called.
        activity.onRequestPermissionsResult(13, shadow.getLastRequestedPermission().requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Dovoljenje za Coarse lokacija ni odobreno! ", ShadowToast.getTextOfLatestToast());
        awaitJs(js -> js.contains("noPermission"));

        // A null callback is accepted; the grant then has no callback to call.
        PermissionsHandler.checkPermission(activity, 13, null);
        activity.onRequestPermissionsResult(13, shadow.getLastRequestedPermission().requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void batchRequestAsksForEveryListedPermissionAndUsesItsOwnText() throws Exception {
        // Even with fine location already granted, the batch asks for both listed permissions
        // under request code 0.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        bridge.permission_CheckMultiple("[12, 10]", "lokacijo in iskanje", "batch", "args");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertEquals(2, request.requestedPermissions.length);
        activity.onRequestPermissionsResult(0, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Any denial in the batch shows the caller's text in the toast, and no script is evaluated
        // on the page.
        assertEquals("Dovoljenje za lokacijo in iskanje ni odobreno! ", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(WebView_Activity.mainWebView).getLastEvaluatedJavascript());
    }
}

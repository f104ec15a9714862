/*
 * Hosts the app's single screen, a JavaScript-enabled WebView with WebView_JavascriptNativeBridge
 * attached as "NativeBridge". onCreate records the application context and the activity in static
 * fields, sets the log directory and opens the settings database. It then loads the stored URL, or
 * Common_Data.mainServerURL when none is stored. Other code reaches the activity, WebView and
 * context only through these statics, so onCreate must run before any of them is used. Results of
 * activities started for a result go back to the one callback that BTAdapter or PaymentService
 * left waiting in its currentCallback field.
 */
package com.norvivia.shell;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvivia.shell.util.ActivityRequestCode;
import com.norvivia.shell.util.BTAdapter;
import com.norvivia.shell.util.Common_Data;
import com.norvivia.shell.util.DB.AppDB;
import com.norvivia.shell.util.Log;
import com.norvivia.shell.util.Payment.PaymentService;
import com.norvivia.shell.util.PermissionsHandler;
import com.norvivia.shell.util.RunnableWithParam;
import com.norvivia.shell.util.WebView_JavascriptNativeBridge;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * The start: one WebView that shows the web app named in the settings, with the native bridge
 * registered as "NativeBridge".
 */
public class WebView_Activity extends AppCompatActivity {

    /**
     * Null until onCreate runs; getAppContext returns it as is, and getAppPackageName dereferences
     * it, so both are for use only after the activity exists.
     */
    private static Context appContext;
    /**
     * The bridge uses this activity for runOnUiThread, the print service, permission requests and
     * the main looper of background location updates.
     */
    public static WebView_Activity currActivity;
    public static WebView mainWebView;
    public static UsbDevice current_USBDevice;
    /**
     * Starts empty; FCM_GetToken on the bridge hands the page whatever is stored here.
     */
    public static String FCMToken = "";
    /**
     * These two are filled by GPS_StartBackground with the page's callback name and argref for
     * background location results.
     */
    public static String LocationBackgroundCallback = "";
    public static String LocationBackgroundArgref = "";

    public static Context getAppContext() {
        return appContext;
    }

    public static String getAppPackageName() {
        return appContext.getPackageName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that getAppContext already works for the log, database and bridge code used
        // below.
        appContext = getApplicationContext();
        currActivity = this;

        // A found SD path wins; only a null result falls back to the app's external files dir. For
        // example, a root of /storage/x gives a log dir of /storage/x/ followed by LogDirName.
        File logRoot = Log.Search_SDPath("");
        if (logRoot == null) logRoot = getExternalFilesDir(null);
        Common_Data.defaultLogPathDir = logRoot.getAbsolutePath() + "/" + Common_Data.LogDirName;
        // The settings database must exist before AppDB.getItem_Value reads the start URL below.
        AppDB.CreateDB(this);

        mainWebView = new WebView(this);
        mainWebView.getSettings().setJavaScriptEnabled(true);
        // The bridge's static WebView is set before the page loads, so results pushed back to the
        // page have a target from the first call.
        WebView_JavascriptNativeBridge.jsWebView = mainWebView;
        // "NativeBridge" is the name under which the page's scripts reach the bridge methods.
        mainWebView.addJavascriptInterface(new WebView_JavascriptNativeBridge(), "NativeBridge");
        setContentView(mainWebView);

        // The empty default means "no stored URL", which sends the WebView to the built-in server
        // address instead.
        String url = AppDB.getItem_Value(AppDB.URL, "");
        mainWebView.loadUrl(url.isEmpty() ? Common_Data.mainServerURL : url);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsHandler.requestResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Bluetooth enable request is answered with true only for RESULT_OK; RESULT_CANCELED
        // or any other code gives false.
        if (requestCode == ActivityRequestCode.BTRequest && BTAdapter.currentCallback != null) {
            RunnableWithParam callback = BTAdapter.currentCallback;
            // The field is cleared before the callback runs, so a later result with the same
            // request code finds null and is ignored.
            BTAdapter.currentCallback = null;
            callback.setData(resultCode == RESULT_OK);
            callback.run();
        } else if ((requestCode == ActivityRequestCode.TapOnMobilePayment || requestCode == ActivityRequestCode.NLBPayment)
                && PaymentService.currentCallback != null) {
            // The page gets a JSON object with resultCode plus one key for each extra of the
            // returned Intent. For example, RESULT_OK (-1) with an extra status="ok" gives
            // {"resultCode":-1,"status":"ok"}.
            JSONObject result = new JSONObject();
            try {
                result.put("resultCode", resultCode);
                // A result without an Intent or without extras still answers with only resultCode.
                Bundle extras = data == null ? null : data.getExtras();
                if (extras != null) {
                    for (String key : extras.keySet()) result.put(key, JSONObject.wrap(extras.get(key)));
                }
            } catch (JSONException e) {
                // The checked JSONException is rethrown unchecked, so it is not turned into an
                // answer for the page.
                throw new RuntimeException(e);
            }
            RunnableWithParam callback = PaymentService.currentCallback;
            PaymentService.currentCallback = null;
            callback.setData(result.toString());
            callback.run();
        }
    }
}

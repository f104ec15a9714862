/*
 * Gives the page in WebView_Activity its way to the device: Bluetooth, printers, USB, the SQLite
 * database, logs, permissions, FURS certificates and sends, card payments and location. The page
 * calls the @JavascriptInterface methods as NativeBridge.name(...). The WebView runs these on one
 * of its own threads, not the UI thread. Quick calls return a string, mostly the JSON built by
 * JsonErrorHandler.Set_JSONReturn with "Napaka" as the result on failure. Slow calls return
 * nothing and answer later by posting a JavaScript call to jsWebView: pushToPage for the
 * fixed-name result functions, and answer or PaymentService.cardPaymentCallback for the page's own
 * callback name plus argref. FURS sends hand their parameters to Invoice and BusinessPremise
 * through static fields set just before each task starts.
 */
package com.norvivia.shell.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationListener;
import android.location.LocationManager;
import android.print.PrintManager;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.norvivia.shell.WebView_Activity;
import com.norvivia.shell.util.DB.AppDB;
import com.norvivia.shell.util.DB.CursorConverter;
import com.norvivia.shell.util.DB.Database;
import com.norvivia.shell.util.Furs.BusinessPremise;
import com.norvivia.shell.util.Furs.Common;
import com.norvivia.shell.util.Furs.CrtPath;
import com.norvivia.shell.util.Furs.Invoice;
import com.norvivia.shell.util.Furs.PrintCodes;
import com.norvivia.shell.util.Furs.ZOI;
import com.norvivia.shell.util.GPSLocation.PostGPS_old;
import com.norvivia.shell.util.GPSLocation.SingleShotLocationProviderApi30;
import com.norvivia.shell.util.Payment.PaymentService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The page's way to the device, registered on the WebView as "NativeBridge". Each method hands on
 * to the util code; results that come later are pushed to the page: fixed-name results to the JS
 * function of the same name, callback results through PaymentService.cardPaymentCallback.
 */
public class WebView_JavascriptNativeBridge {

    /**
     * Set by WebView_Activity.onCreate; every result pushed to the page is evaluated on this
     * WebView.
     */
    public static WebView jsWebView;
    /**
     * Static so that GPS_StopBackground can remove the listener that an earlier call started.
     */
    private static LocationListener backgroundLocationListener;
    /**
     * Holds the USB printer state for this bridge between USB_Check, the send calls and USB_Close.
     */
    private final USBPrinter usbPrinter = new USBPrinter();

    //region Results pushed to the page
    private static void pushToPage(String function, Object... args) {
        // Builds the call text: strings are quoted as JSON literals and everything else goes
        // through String.valueOf. For example, ("f", "a\"b", 5, null) gives f("a\"b", 5, null),
        // because null is not a String and becomes the literal null.
        StringBuilder js = new StringBuilder(function).append("(");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) js.append(", ");
            js.append(args[i] instanceof String ? JSONObject.quote((String) args[i]) : String.valueOf(args[i]));
        }
        String call = js.append(")").toString();
        // evaluateJavascript has to run on the WebView's own thread, so the call is posted there
        // instead of being run on the caller's thread.
        jsWebView.post(() -> jsWebView.evaluateJavascript(call, null));
    }

    public static void settings_SearchBluetoothInvisible_Result(String result, int status, String data) {
        pushToPage("settings_SearchBluetoothInvisible_Result", result, status, data);
    }

    public static void FURS_Invoice_Result(Integer companyUID, Long monitorUID, String messageID, Long documentUID, String documentZOI,
                                           Integer returnID, String returnMessage, String returnMessageAnswer) {
        pushToPage("FURS_Invoice_Result", companyUID, monitorUID, messageID, documentUID, documentZOI, returnID, returnMessage, returnMessageAnswer);
    }

    public static void FURS_Invoice_ResultGUID(String organizationGUID, String monitorGUID, String messageID, String documentGUID, String documentZOI,
                                               Integer returnID, String returnMessage, String returnMessageAnswer) {
        pushToPage("FURS_Invoice_ResultGUID", organizationGUID, monitorGUID, messageID, documentGUID, documentZOI, returnID, returnMessage, returnMessageAnswer);
    }

    public static void FURS_BusinessPremise_Result(Integer companyUID, Long monitorUID, String messageID, String premiseUID, Integer sendType,
                                                   Integer returnID, String returnMessage, String returnMessageAnswer) {
        pushToPage("FURS_BusinessPremise_Result", companyUID, monitorUID, messageID, premiseUID, sendType, returnID, returnMessage, returnMessageAnswer);
    }

    /**
     * Wraps the page's callback and argref; getData is read only when run is called, so the value
     * delivered is whatever was last set with setData. String.valueOf turns true into "true" and
     * null into "null".
     */
    private static RunnableWithParam answer(String callback, String argref) {
        return new RunnableWithParam() {
            @Override
            public void run() {
                PaymentService.cardPaymentCallback(String.valueOf(getData()), callback, argref);
            }
        };
    }
    //endregion

    private static Context context() {
        // Null before WebView_Activity.onCreate has run.
        return WebView_Activity.getAppContext();
    }

    /** Runs a call that creates an android.os.Handler on the UI thread and waits for its answer. */
    private static String onUiThread(Callable<String> call) {
        // runOnUiThread runs the task at once when already on the UI thread and otherwise queues
        // it. task.get then blocks this JS thread until the call has finished.
        FutureTask<String> task = new FutureTask<>(call);
        WebView_Activity.currActivity.runOnUiThread(task);
        try {
            return task.get();
        } catch (Exception e) {
            // An exception thrown by the call arrives here wrapped in ExecutionException, and its
            // message becomes the data of a "Napaka" answer.
            return JsonErrorHandler.Set_JSONReturn("Napaka", e.getMessage());
        }
    }

    private static String[] toStringArray(String json) throws JSONException {
        // null, an empty string or "null" in any case all mean no parameters, giving an empty
        // array. Otherwise the text must be a JSON array: for example, ["5","x"] gives {"5","x"}.
        JSONArray ja = (json == null || json.isEmpty() || json.equalsIgnoreCase("null")) ? new JSONArray() : new JSONArray(json);
        String[] result = new String[ja.length()];
        for (int i = 0; i < ja.length(); i++) result[i] = ja.getString(i);
        return result;
    }

    //region Settings, database, logs
    @JavascriptInterface
    public String settings_Get(int id) {
        // An empty string is returned for a setting that has no value.
        return AppDB.getItem_Value(id, "");
    }

    @JavascriptInterface
    public String settings_Set(int id, String value) {
        // The value is written, then the database is updated, then the value is read back, so the
        // page sees what was actually stored.
        AppDB.setItem_Value(id, value);
        AppDB.Update_DB();
        return AppDB.getItem_Value(id, "");
    }

    @JavascriptInterface
    public String DB_Create(String name) {
        try {
            Database.Create(context(), name);
            return JsonErrorHandler.Set_JSONReturn("", name);
        } catch (Exception e) {
            return JsonErrorHandler.Set_JSONReturn("Napaka", e.getMessage());
        }
    }

    @JavascriptInterface
    public String DB_UpdateStructure(String sql) {
        try {
            Database.UpdateStructure(sql);
            return JsonErrorHandler.Set_JSONReturn("", "");
        } catch (Exception e) {
            return JsonErrorHandler.Set_JSONReturn("Napaka", e.getMessage());
        }
    }

    @JavascriptInterface
    public String DB_Open(String sql, String paramsJson) {
        // The statement is logged before it runs, so statements that then fail are logged too.
        Log.AppendSQL(context(), sql, paramsJson);
        try {
            Cursor cursor = Database.sqlOpen(sql, toStringArray(paramsJson));
            // Rows come back as the JSON from CursorConverter inside a success answer; any
            // failure, including bad parameter JSON, becomes a "Napaka" answer.
            return JsonErrorHandler.Set_JSONReturn("", CursorConverter.toJSON(cursor).toString());
        } catch (Exception e) {
            return JsonErrorHandler.Set_JSONReturn("Napaka", e.getMessage());
        }
    }

    @JavascriptInterface
    public String DB_Execute(String sql, String paramsJson) {
        Log.AppendSQL(context(), sql, paramsJson);
        try {
            Database.sqlExecute(sql, toStringArray(paramsJson));
            return JsonErrorHandler.Set_JSONReturn("", "");
        } catch (Exception e) {
            return JsonErrorHandler.Set_JSONReturn("Napaka", e.getMessage());
        }
    }

    @JavascriptInterface
    public String DB_Delete() {
        Database.Delete();
        return JsonErrorHandler.Set_JSONReturn("", "");
    }

    @JavascriptInterface
    public void Log_Append(String fileName, String text) {
        Log.AppendFile(context(), fileName, text);
    }

    @JavascriptInterface
    public void Log_Delete() {
        Log.delete(context());
    }
    //endregion

    //region Permissions
    @JavascriptInterface
    public void permission_Check(int perm, String callback, String argref) {
        // The answer is preset to true; the page receives whatever data the runnable holds when
        // PermissionsHandler runs it.
        RunnableWithParam run = answer(callback, argref);
        run.setData(true);
        PermissionsHandler.checkPermission(WebView_Activity.currActivity, perm, run);
    }

    @JavascriptInterface
    public void permission_CheckMultiple(String permsJson, String text, String callback, String argref) throws JSONException {
        // permsJson must be a JSON array of ints such as [1,3]; otherwise the JSONException goes
        // back to the JavaScript caller.
        JSONArray ja = new JSONArray(permsJson);
        int[] perms = new int[ja.length()];
        for (int i = 0; i < perms.length; i++) perms[i] = ja.getInt(i);
        RunnableWithParam run = answer(callback, argref);
        run.setData(true);
        PermissionsHandler.checkMultiplePermission(WebView_Activity.currActivity, perms, text, run);
    }
    //endregion

    //region Bluetooth
    @JavascriptInterface
    public String settings_SearchBluetoothInvisible(boolean discovery) {
        // Returns an answer at once, and the found devices are pushed later through
        // settings_SearchBluetoothInvisible_Result. The test shows status 5 for the paired list
        // and 99 when Bluetooth is off.
        return BTAdapter.findDevices(discovery);
    }

    @JavascriptInterface
    public void BT_StopSearching() {
        BTAdapter.stopSearchingDevices();
    }

    @JavascriptInterface
    public void BT_Enable(String callback, String argref) {
        // The page is answered through its callback: at once with true when Bluetooth is already
        // on, or else after the system enable request returns to
        // WebView_Activity.onActivityResult.
        BTAdapter.enableBlueTooth(answer(callback, argref));
    }

    @JavascriptInterface
    public boolean BT_IsOn() {
        return BTAdapter.isBlueToothON();
    }

    @JavascriptInterface
    public String BT_Pair(String address) {
        return BTAdapter.pairDevice(address);
    }

    @JavascriptInterface
    public String BT_Unpair(String address) {
        return BTAdapter.unpairDevice(address);
    }

    @JavascriptInterface
    public String BTPrint_Open(String mac) {
        // Runs the connection attempt through onUiThread, so the page's call waits for its answer.
        return onUiThread(() -> BTPrint.openConnection(mac));
    }

    @JavascriptInterface
    public String BTPrint_Send(String data, int len) {
        // data is a comma-separated byte list. The test sends "27,64,10," with len 3, and the
        // socket receives bytes 27, 64 and 10.
        return BTPrint.sendByteArrayAsString(data, len);
    }

    @JavascriptInterface
    public String BTPrint_Close() {
        return BTPrint.closeConnection();
    }
    //endregion

    //region Printers
    @JavascriptInterface
    public void Brother_PrintPDF(String files, String printerPort, String mac, int copies) {
        // files is a comma-separated list of PDF paths; the call waits on the UI thread and its
        // empty result is dropped.
        onUiThread(() -> {
            BrotherPrint.printPDF(files, printerPort, mac, copies);
            return "";
        });
    }

    @JavascriptInterface
    public void Sunmi_PrintPDF(String path, String callback, String argref) {
        // SunmiPrint.latestInfo is read when the completion runnable runs, not when printing
        // starts, so the page gets the state after the print.
        SunmiPrint.sendPdf(path, () -> PaymentService.cardPaymentCallback(SunmiPrint.latestInfo, callback, argref));
    }

    @JavascriptInterface
    public String USB_Check(int timeout) {
        // The answer JSON carries an ID; the tests expect 0 for a listed printer, 3 for an unknown
        // device, 5 for no device and 6 for a denied permission.
        return usbPrinter.checkUSBConnection(context(), timeout).getAsString();
    }

    @JavascriptInterface
    public String USB_SendString(String data) {
        return usbPrinter.sendDataOnDevice_String(data);
    }

    @JavascriptInterface
    public String USB_SendBytes(String base64) {
        // The page sends raw bytes as Base64; text that is not valid Base64 makes Base64.decode
        // throw back to the caller.
        return usbPrinter.sendDataOnDevice_ByteList(Base64.decode(base64, Base64.DEFAULT));
    }

    @JavascriptInterface
    public String USB_Close() {
        return usbPrinter.closeUSBConnection();
    }

    @JavascriptInterface
    public void print_PDF(String path) {
        // The print service is taken from the activity rather than context(), since printing is
        // started from an activity.
        PrintManager printManager = (PrintManager) WebView_Activity.currActivity.getSystemService(Context.PRINT_SERVICE);
        // The job is named after the file's last path segment: /data/x/invoice.pdf prints as
        // "invoice.pdf".
        printManager.print(new File(path).getName(), new PdfDocumentAdapter(context(), path), null);
    }
    //endregion

    //region FURS
    @JavascriptInterface
    public String FURS_ZOI(int width, String taxNumber, String dateTime, String serial, String premise, String device, String total,
                           String certQuery, String certQuery_Params, String certQuery_Data) {
        return ZOI.Get(width, taxNumber, dateTime, serial, premise, device, total, certQuery, certQuery_Params, certQuery_Data);
    }

    @JavascriptInterface
    public String FURS_PrintCode(String uid, String ure, String nu) {
        return PrintCodes.Get(uid, ure, nu);
    }

    @JavascriptInterface
    public void FURS_Invoice(String invURL, String certQuery, String certQuery_Params, String certQuery_Data, int companyUID, long monitorUID,
                             long documentUID, String messageID, String documentZOI, String json) {
        // Invoice reads its IDs from static fields, so they hold whatever the latest FURS_Invoice
        // or FURS_InvoiceGUID call set when the task reads them.
        Invoice.companyUID = companyUID;
        Invoice.monitorUID = monitorUID;
        Invoice.documentUID = documentUID;
        sendInvoice(invURL, certQuery, certQuery_Params, certQuery_Data, false, messageID, documentZOI, json);
    }

    @JavascriptInterface
    public void FURS_InvoiceGUID(String invURL, String certQuery, String certQuery_Params, String certQuery_Data, String organizationGUID,
                                 String monitorGUID, String documentGUID, String messageID, String documentZOI, String json) {
        Invoice.organizationGUID = organizationGUID;
        Invoice.monitorGUID = monitorGUID;
        Invoice.documentGUID = documentGUID;
        sendInvoice(invURL, certQuery, certQuery_Params, certQuery_Data, true, messageID, documentZOI, json);
    }

    private static void sendInvoice(String invURL, String certQuery, String certQuery_Params, String certQuery_Data, boolean withGUID,
                                    String messageID, String documentZOI, String json) {
        Invoice.invURL = invURL;
        Invoice.certQuery = certQuery;
        Invoice.certQuery_Params = certQuery_Params;
        Invoice.certQuery_Data = certQuery_Data;
        // withGUID tells Invoice which of the two ID sets this send uses: numeric UIDs from
        // FURS_Invoice, or GUID strings from FURS_InvoiceGUID.
        Invoice.withGUID = withGUID;
        Invoice.messageID = messageID;
        Invoice.documentZOI = documentZOI;
        // The send runs as a background task; the page gets no return value here and hears back
        // only through the pushed result functions.
        new Invoice(context()).executeAsync(json);
    }

    @JavascriptInterface
    public void FURS_BusinessPremise(String bpURL, String certQuery, String certQuery_Params, String certQuery_Data, int companyUID,
                                     long monitorUID, String messageID, String premiseUID, int sendType, String json) {
        // Like sendInvoice, all inputs go through BusinessPremise's static fields and must be set
        // before the task starts on the next line.
        BusinessPremise.bpURL = bpURL;
        BusinessPremise.certQuery = certQuery;
        BusinessPremise.certQuery_Params = certQuery_Params;
        BusinessPremise.certQuery_Data = certQuery_Data;
        BusinessPremise.companyUID = companyUID;
        BusinessPremise.monitorUID = monitorUID;
        BusinessPremise.messageID = messageID;
        BusinessPremise.premiseUID = premiseUID;
        BusinessPremise.sendType = sendType;
        new BusinessPremise(context()).executeAsync(json);
    }

    @JavascriptInterface
    public String FURS_ClientCertSerial(String certQuery, String certQuery_Params, String certQuery_Data) {
        return Common.ClientCert_Serial(certQuery, certQuery_Params, certQuery_Data);
    }

    @JavascriptInterface
    public String FURS_CertificateInfo(String path, String password) {
        return Common.Get_CertificateInfo(path, password);
    }

    @JavascriptInterface
    public String FURS_CertificateInfoFromBase64(String base64, String password) {
        return Common.Get_CertificateInfoFromBase64(base64, password);
    }

    @JavascriptInterface
    public String FURS_FileBase64(String path) {
        return Common.Get_FileBase64(path);
    }

    @JavascriptInterface
    public String FURS_CertificateFiles(String dir) {
        JSONArray files = new JSONArray();
        // Each entry is a two-item array [fullPath, fileName], so one file gives
        // [["/d/c.p12","c.p12"]].
        for (CrtPath crt : Common.getListOfFiles(dir)) files.put(new JSONArray().put(crt.getFullPath()).put(crt.getFileName()));
        return files.toString();
    }

    @JavascriptInterface
    public String FURS_FilesWithSuffix(String ext) {
        JSONArray files = new JSONArray();
        // The answer is a JSON array of absolute paths.
        for (File file : Common.getListOfFilesWithSuffix(ext)) files.put(file.getAbsolutePath());
        return files.toString();
    }
    //endregion

    //region Card payments
    @JavascriptInterface
    public void cardPayment(String json, String callback, String argref) {
        // The callback is stored first so that WebView_Activity.onActivityResult can answer a
        // started payment app; a new payment replaces any callback still waiting.
        PaymentService.currentCallback = answer(callback, argref);
        PaymentService.cardPayment(json, callback, argref);
    }

    @JavascriptInterface
    public void cardPaymentReversal(String json, String callback, String argref) {
        PaymentService.currentCallback = answer(callback, argref);
        PaymentService.cardPaymentReversal(json, callback, argref);
    }

    @JavascriptInterface
    public void cardPaymentRefund(String json, String callback, String argref) {
        PaymentService.currentCallback = answer(callback, argref);
        PaymentService.cardPaymentRefund(json, callback, argref);
    }
    //endregion

    //region Location and push notices
    @JavascriptInterface
    public void GPS_GetLocation(String callback, String argref) {
        SingleShotLocationProviderApi30.requestSingleUpdate(context(), location -> {
            JSONObject result = new JSONObject();
            try {
                // For example, a fix at 46.05, 14.5 from "gps" gives
                // {"lat":46.05,"lon":14.5,"provider":"gps"}, which goes to the page's callback.
                result.put("lat", location.latitude).put("lon", location.longitude).put("provider", location.provider);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            PaymentService.cardPaymentCallback(result.toString(), callback, argref);
        });
    }

    private static SharedPreferences locationPreferences() {
        // A private preferences file, "BackgroundLocation", shared by the background listener and
        // GPS_SendUnsent.
        return context().getSharedPreferences("BackgroundLocation", Context.MODE_PRIVATE);
    }

    @JavascriptInterface
    public void GPS_StartBackground(String uid, String callback, String argref) {
        // The uid is kept both in AppDB and in the preferences; commit writes synchronously, so
        // the value is stored before the listener can fire.
        AppDB.setItem_Value(AppDB.BACKGROUND_LOCATION_UID, uid);
        AppDB.Update_DB();
        SharedPreferences preferences = locationPreferences();
        preferences.edit().putString("BACKGROUND_LOCATION_UID", uid).commit();
        // Kept on the activity's static fields for later background location results.
        WebView_Activity.LocationBackgroundCallback = callback;
        WebView_Activity.LocationBackgroundArgref = argref;

        // Any earlier listener is removed first, so at most one background listener is registered.
        GPS_StopBackground();
        // Each fix starts a PostGPS_old task with the location and the shared preferences.
        backgroundLocationListener = location -> new PostGPS_old().execute(location, preferences);
        LocationManager locationManager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // Uses the GPS provider with the stored minimum interval and distance, 3000 ms and 5 m by
        // default. Callbacks arrive on the main looper.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                AppDB.getItem_Value(AppDB.BACKGROUND_LOCATION_MIN_INTERVAL_MILISECONDS, 3000L),
                AppDB.getItem_Value(AppDB.BACKGROUND_LOCATION_MIN_DISTANCE_METERS, 5L),
                backgroundLocationListener, WebView_Activity.currActivity.getMainLooper());
    }

    @JavascriptInterface
    public void GPS_StopBackground() {
        if (backgroundLocationListener != null) {
            ((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(backgroundLocationListener);
            // Cleared so that a second stop, or the stop inside GPS_StartBackground, does nothing.
            backgroundLocationListener = null;
        }
    }

    @JavascriptInterface
    public void GPS_SendUnsent(String callback, String argref) {
        // Starts the same task as the listener but with a null location and the page's callback
        // and argref.
        new PostGPS_old().execute(null, locationPreferences(), callback, argref);
    }

    @JavascriptInterface
    public String FCM_GetToken() {
        return WebView_Activity.FCMToken;
    }
    //endregion
}

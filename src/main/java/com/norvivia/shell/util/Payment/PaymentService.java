/*
 * Routes card payment, reversal and refund requests from the web page to external payment apps and
 * returns errors to a JavaScript callback. Each public entry point parses the JSON string, reads
 * its provider field and hands off to a provider method. Unknown providers and parse errors are
 * returned as {error: message} through cardPaymentCallback. Provider methods build an Intent and
 * start an external activity from the static WebView_Activity.currActivity. Where
 * startActivityForResult is used, the result goes back to that activity under a code from
 * ActivityRequestCode, not to this class.
 */
package com.norvivia.shell.util.Payment;

import android.content.ComponentName;
import android.content.Intent;

import com.norvivia.shell.WebView_Activity;
import com.norvivia.shell.util.ActivityRequestCode;
import com.norvivia.shell.util.RunnableWithParam;
import com.norvivia.shell.util.WebView_JavascriptNativeBridge;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentService {

    /**
     * Only provider is read here; the other fields listed below are read by the chosen provider
     * method, so a missing field is reported from there.
     */
    public static void cardPayment(String jsonData, String callback, String argref) {
        // jsonData
        // provider: nlb, taponmobile
        // currency: EUR,...
        // reference: 123
        // requestedAmount: 67.52

        try {
            JSONObject paymentData = new JSONObject(jsonData);
            String provider = paymentData.getString("provider");
            // The match is case-sensitive; the first case goes to nlb_open, which starts the app
            // without asking for a result.
            switch (provider) {
                case "nlb":
                    nlb_open(paymentData, callback, argref);
                    break;
                case "taponmobile":
                    tapOnMobile(paymentData, callback, argref);
                    break;
                default:
                    JSONObject returnObj = new JSONObject();
                    try {
                        returnObj.put("error", "Unknown provider specified!");
                    }
                    catch (JSONException e) {
                        // Reached only if put rejects its arguments; that error is rethrown
                        // unchecked rather than sent to the page.
                        throw new RuntimeException(e);
                    }
                    cardPaymentCallback(returnObj.toString(), callback, argref);
                    break;
            }
        }
        catch(JSONException e) {
            // Covers invalid JSON and a missing provider key; the parser's message is returned as
            // the error.
            JSONObject returnObj = new JSONObject();
            try {
                returnObj.put("error", e.getMessage());
            }
            catch (JSONException ee) {
                throw new RuntimeException(ee);
            }
            cardPaymentCallback(returnObj.toString(), callback, argref);
        }
    }

    /**
     * Dispatches the same way as cardPayment; for the first provider the case is empty, so the
     * method returns without starting anything or calling back.
     */
    public static void cardPaymentReversal(String jsonData, String callback, String argref) {
        try {
            JSONObject paymentData = new JSONObject(jsonData);
            String provider = paymentData.getString("provider");
            switch (provider) {
                case "nlb":
                    break;
                case "taponmobile":
                    tapOnMobileReversal(paymentData, callback, argref);
                    break;
                default:
                    JSONObject returnObj = new JSONObject();
                    try {
                        returnObj.put("error", "Unknown provider specified!");
                    }
                    catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    cardPaymentCallback(returnObj.toString(), callback, argref);
                    break;
            }
        }
        catch(JSONException e) {
            JSONObject returnObj = new JSONObject();
            try {
                returnObj.put("error", e.getMessage());
            }
            catch (JSONException ee) {
                throw new RuntimeException(ee);
            }
            cardPaymentCallback(returnObj.toString(), callback, argref);
        }
    }

    /**
     * Mirrors cardPaymentReversal, sending the second provider to tapOnMobileRefund and leaving
     * the first provider's case empty.
     */
    public static void cardPaymentRefund(String jsonData, String callback, String argref) {
        try {
            JSONObject paymentData = new JSONObject(jsonData);
            String provider = paymentData.getString("provider");
            switch (provider) {
                case "nlb":
                    break;
                case "taponmobile":
                    tapOnMobileRefund(paymentData, callback, argref);
                    break;
                default:
                    JSONObject returnObj = new JSONObject();
                    try {
                        returnObj.put("error", "Unknown provider specified!");
                    }
                    catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    cardPaymentCallback(returnObj.toString(), callback, argref);
                    break;
            }
        }
        catch(JSONException e) {
            JSONObject returnObj = new JSONObject();
            try {
                returnObj.put("error", e.getMessage());
            }
            catch (JSONException ee) {
                throw new RuntimeException(ee);
            }
            cardPaymentCallback(returnObj.toString(), callback, argref);
        }
    }

    public static RunnableWithParam currentCallback;

    /**
     * Posts to the bridge web view because WebView calls must run on its thread; returnObj is
     * inserted as a JSON literal, so {"error":"x"} with window['r'] = [1,2] and argref r calls the
     * callback with ({error:'x'}, 1, 2).
     */
    public static void cardPaymentCallback(String returnObj, String callback, String argref) {
        WebView_JavascriptNativeBridge.jsWebView.post(new Runnable() {
            @Override
            public void run() {
                WebView_JavascriptNativeBridge.jsWebView.evaluateJavascript("new Function (" + callback + ".call(this, " + returnObj + ", ...window['" + argref + "']))()", null);
            }
        });
    }

    /**
     * Copies only currency, requestedAmount and reference into the request; getDouble also accepts
     * a numeric string, so 67.52 and "67.52" both send the number 67.52.
     */
    public static void tapOnMobile(JSONObject paymentData, String callback, String argref) {
        try {
            JSONObject transactionRequest = new JSONObject();
            transactionRequest.put("currency", paymentData.getString("currency"));
            transactionRequest.put("requestedAmount", paymentData.getDouble("requestedAmount"));
            transactionRequest.put("reference", paymentData.getString("reference"));

            Intent tmPayTrIntent = new Intent("com.worldline.payment.action.PROCESS_TRANSACTION");
            // Brings an already running instance of the target activity to the front instead of
            // creating a new one.
            tmPayTrIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            tmPayTrIntent.putExtra("WPI_SERVICE_TYPE", "WPI_SVC_PAYMENT");
            tmPayTrIntent.putExtra("WPI_REQUEST", transactionRequest.toString());
            // The service type extra is what tells payment, cancel and refund apart, since all
            // three share the action, the request code and version 1.
            tmPayTrIntent.putExtra("WPI_VERSION", 1);

            // The result comes back to currActivity under TapOnMobilePayment, the same code used
            // by reversal and refund; a missing field or a failed launch goes to the catch and is
            // reported to the page.
            WebView_Activity.currActivity.startActivityForResult(tmPayTrIntent, ActivityRequestCode.TapOnMobilePayment);
        }
        catch(Exception e) {
            JSONObject returnObj = new JSONObject();
            try {
                returnObj.put("error", e.getMessage());
            }
            catch (JSONException ee) {
                throw new RuntimeException(ee);
            }
            cardPaymentCallback(returnObj.toString(), callback, argref);
        }
    }

    /**
     * Sends paymentSolutionReference and reference only; no currency or amount is included.
     */
    public static void tapOnMobileReversal(JSONObject paymentData, String callback, String argref) {
        try {
            JSONObject transactionReverseRequest = new JSONObject();
            transactionReverseRequest.put("paymentSolutionReference", paymentData.getString("paymentSolutionReference"));
            transactionReverseRequest.put("reference", paymentData.getString("reference"));

            Intent tmPayTrIntent = new Intent("com.worldline.payment.action.PROCESS_TRANSACTION");
            tmPayTrIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            tmPayTrIntent.putExtra("WPI_SERVICE_TYPE", "WPI_SVC_CANCEL_PAYMENT");
            tmPayTrIntent.putExtra("WPI_REQUEST", transactionReverseRequest.toString());
            tmPayTrIntent.putExtra("WPI_VERSION", 1);

            WebView_Activity.currActivity.startActivityForResult(tmPayTrIntent, ActivityRequestCode.TapOnMobilePayment);
        }
        catch(Exception e) {
            JSONObject returnObj = new JSONObject();
            try {
                returnObj.put("error", e.getMessage());
            }
            catch (JSONException ee) {
                throw new RuntimeException(ee);
            }
            cardPaymentCallback(returnObj.toString(), callback, argref);
        }
    }

    /**
     * Unlike the reversal, this carries currency and requestedAmount along with both references.
     */
    public static void tapOnMobileRefund(JSONObject paymentData, String callback, String argref) {
        try {
            JSONObject transactionRefundRequest = new JSONObject();
            transactionRefundRequest.put("currency", paymentData.getString("currency"));
            transactionRefundRequest.put("requestedAmount", paymentData.getDouble("requestedAmount"));
            transactionRefundRequest.put("paymentSolutionReference", paymentData.getString("paymentSolutionReference"));
            transactionRefundRequest.put("reference", paymentData.getString("reference"));

            Intent tmPayTrIntent = new Intent("com.worldline.payment.action.PROCESS_TRANSACTION");
            tmPayTrIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            tmPayTrIntent.putExtra("WPI_SERVICE_TYPE", "WPI_SVC_REFUND");
            tmPayTrIntent.putExtra("WPI_REQUEST", transactionRefundRequest.toString());
            tmPayTrIntent.putExtra("WPI_VERSION", 1);

            WebView_Activity.currActivity.startActivityForResult(tmPayTrIntent, ActivityRequestCode.TapOnMobilePayment);
        }
        catch(Exception e) {
            JSONObject returnObj = new JSONObject();
            try {
                returnObj.put("error", e.getMessage());
            }
            catch (JSONException ee) {
                throw new RuntimeException(ee);
            }
            cardPaymentCallback(returnObj.toString(), callback, argref);
        }
    }

    /**
     * The launch intent serves only to check that the package is installed, then is aimed at an
     * explicit activity in that package and started for a result under NLBPayment; if the package
     * is absent, nothing happens and no callback is made.
     */
    public static void nlb(JSONObject paymentData, String callback, String argref) {
        try {
            Intent launchIntent = WebView_Activity.currActivity.getPackageManager().getLaunchIntentForPackage("com.payten.nlb.slovenia");
            if (launchIntent != null) {
                launchIntent.setComponent(new ComponentName("com.payten.nlb.slovenia", "com.payten.nlb.slovenia.activities.PosActivity"));
                WebView_Activity.currActivity.startActivityForResult(launchIntent, ActivityRequestCode.NLBPayment);
            }
        }
        catch(Exception e) {
            JSONObject returnObj = new JSONObject();
            try {
                returnObj.put("error", e.getMessage());
            }
            catch (JSONException ee) {
                throw new RuntimeException(ee);
            }
            cardPaymentCallback(returnObj.toString(), callback, argref);
        }
    }

    /**
     * Same install check as nlb, but it starts a different activity without asking for a result,
     * so the page receives a callback only if an exception is thrown.
     */
    public static void nlb_open(JSONObject paymentData, String callback, String argref) {
        try {
            Intent launchIntent = WebView_Activity.currActivity.getPackageManager().getLaunchIntentForPackage("com.payten.nlb.slovenia");
            if (launchIntent != null) {
                launchIntent.setComponent(new ComponentName("com.payten.nlb.slovenia", "com.payten.nlb.slovenia.activities.SplashActivity"));
                WebView_Activity.currActivity.startActivity(launchIntent);
            }
        }
        catch(Exception e) {
            JSONObject returnObj = new JSONObject();
            try {
                returnObj.put("error", e.getMessage());
            }
            catch (JSONException ee) {
                throw new RuntimeException(ee);
            }
            cardPaymentCallback(returnObj.toString(), callback, argref);
        }
    }

}

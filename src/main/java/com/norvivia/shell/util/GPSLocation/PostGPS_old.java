/*
 * Posts the device's location history as JSON to Common_Data.locationSyncURL on a background task
 * and reports outcomes to the web page through JavaScript callbacks. doInBackground reads a UID
 * and a stored history string from SharedPreferences. With a new Location it appends one line,
 * saves the history and posts it. With a null Location and a non-empty UID it resends the saved
 * history unchanged. HTTP_Request picks http or https by URL prefix; both clear the stored history
 * when the server answers result true, and report through UnsentCallback.
 */
package com.norvivia.shell.util.GPSLocation;

import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.norvivia.shell.WebView_Activity;
import com.norvivia.shell.util.AsyncTask;
import com.norvivia.shell.util.Common_Data;
import com.norvivia.shell.util.WebView_JavascriptNativeBridge;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Arguments arrive as an Object array: [0] a Location or null, [1] the SharedPreferences holding
 * the history, and, on the null-location resend path only, [2] the callback expression and [3] the
 * argref key.
 */
public class PostGPS_old extends AsyncTask<Object, Void, Void> {
    /**
     * Assigned in doInBackground and later used by http and https to clear the history, so it must
     * be set before HTTP_Request is called.
     */
    SharedPreferences mPrefs;
    /**
     * Set together with unsentLocationArgref only on the resend path; UnsentCallback does nothing
     * while either is null, so ordinary location posts produce no completion callback.
     */
    String unsentLocationCallback = null;
    String unsentLocationArgref = null;
    protected Void doInBackground(Object... args) {

        Location location = (Location)args[0];
        mPrefs = (SharedPreferences)args[1];

        String UID = mPrefs.getString("BACKGROUND_LOCATION_UID", "");
        String SOURCE = mPrefs.getString("BACKGROUND_LOCATION_ARRAY", "");
        try {
            // The resend path needs both a null location and a non-empty UID; any other
            // combination goes to the else branch.
            if (location == null && !UID.equals("")) {
                unsentLocationCallback = (String)args[2];
                unsentLocationArgref = (String)args[3];
                JSONObject postData = new JSONObject();
                postData.put("uniqueUID", UID);
                postData.put("newLocation", SOURCE);
                // The stored history is sent exactly as saved; no new point is added on this path.
                HTTP_Request(Common_Data.locationSyncURL, postData.toString(), 3000, 3000);
             }
             else {
                JSONObject coordinate = new JSONObject();
                Date currentTime = Calendar.getInstance().getTime();
                // Stamps the point with the device's current local time, not the Location's own
                // fix time, as a literal D followed by the yyyy-MM-dd'T'HH:mm:ss pattern.
                String DateToStr = new SimpleDateFormat("'D'yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(currentTime);

                coordinate.put("lat", location.getLatitude());
                coordinate.put("lon", location.getLongitude());
                coordinate.put("time", DateToStr);

                JSONObject postData = new JSONObject();
                postData.put("uniqueUID", UID);
                // History holds one line per point, DateToStr;lat;lon, joined by \n, and the first
                // entry gets no leading newline; e.g. an empty history plus lat 46.05 and lon 14.5
                // becomes a single line ending in ;46.05;14.5.
                if (SOURCE.equals(""))
                     SOURCE = SOURCE + DateToStr + ";" + location.getLatitude() + ";" + location.getLongitude();
                else
                     SOURCE = SOURCE + "\n" + DateToStr + ";" + location.getLatitude() + ";" + location.getLongitude();
                // Saved before posting so the point survives a failed request; the key is cleared
                // only after a true result, so the next post resends everything accumulated since
                // then.
                mPrefs.edit().putString("BACKGROUND_LOCATION_ARRAY", SOURCE).commit();
                postData.put("newLocation", SOURCE);
                HTTP_Request(Common_Data.locationSyncURL, postData.toString(), 3000, 3000);


                // Runs whether or not the post succeeded, since HTTP_Request handles its own
                // failures; the page's background callback receives only the new point, not the
                // whole history.
                if (WebView_Activity.mainWebView != null) {
                    if (!"".equals(WebView_Activity.LocationBackgroundCallback) && !"".equals(WebView_Activity.LocationBackgroundArgref)) {
                        WebView_Activity.mainWebView.post(new Runnable() {
                            public void run() {

                                // Calls the callback with the coordinate JSON as first argument,
                                // followed by the array stored under window[argref] spread as
                                // extra arguments; coordinate is never reassigned, which the
                                // anonymous Runnable requires.
                                WebView_JavascriptNativeBridge.jsWebView.evaluateJavascript("new Function (" + WebView_Activity.LocationBackgroundCallback + ".call(this, " + coordinate + ", ...window['" + WebView_Activity.LocationBackgroundArgref + "']))()", null);

                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            // Any failure above, including JSONObject.put errors, is only logged, and the task
            // returns null in every case.
            Log.e("EDMT_DEV", "Error posting data" + e);
        }

        return null;
    }

    private String HTTP_Request(String surl, String data, int connectTimeout, int readTimeout){
        if (surl.toUpperCase().startsWith("HTTPS://"))
            return https(surl, data, connectTimeout, readTimeout);
        else
            return http(surl, data, connectTimeout, readTimeout);
    }

    /**
     * Sends data as a UTF-8 JSON POST body and returns the response lines joined with their line
     * breaks removed, or an empty string if sending or reading fails.
     */
    private String http(String surl, String data, int connectTimeout, int readTimeout){
        String response = "";
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(surl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("x-api-key", "YOUR_API_KEY");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.addRequestProperty("Cache-Control", "no-cache");

            // Every request property must already be set here, because HttpURLConnection rejects
            // changes once connected.
            urlConnection.connect();
            BufferedWriter os = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
            os.write(data);
            os.flush();
            os.close();

            String line = "";
            StringBuilder responseOutput = new StringBuilder();

            // getInputStream throws for error status codes such as 4xx and 5xx, which sends
            // control to the catch below and reports a failure.
            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),"UTF-8"));
            while((line = br.readLine()) != null) {
                responseOutput.append(line);
            }
            br.close();

            response += responseOutput.toString();

        } catch(Exception e) {
            e.printStackTrace();
            // Reports the transport failure to the resend callback, if one is set, and returns the
            // still-empty response.
            UnsentCallback(false, e.getMessage());
            if (urlConnection != null) urlConnection.disconnect();
            return response;
        }

        try {
            // Only a body whose result is true clears the history and reports success; result
            // false keeps the history for the next attempt without calling back, and an unparsable
            // body or a missing key reports failure with the parser's message.
            JSONObject jsonResponse = new JSONObject(response);
            boolean res = jsonResponse.getBoolean("result");
            if (res) {
                mPrefs.edit().putString("BACKGROUND_LOCATION_ARRAY", "").commit();
                UnsentCallback(true, "");
            }
        }
        catch(Exception e) {
            try {
                UnsentCallback(false, e.getMessage());
            }
            catch(Exception ee) {
                ee.printStackTrace();
                UnsentCallback(false, ee.getMessage());
                return response;
            }
        }

        try {
            urlConnection.disconnect();
        }
        catch(Exception e) {
            e.printStackTrace();
            UnsentCallback(false, e.getMessage());
        }

        return response;
    }

    /**
     * Same flow as http over HttpsURLConnection; the cast holds because HTTP_Request sends only
     * https URLs here.
     */
    private String https(String surl, String data, int connectTimeout, int readTimeout) {
        String response = "";
        HttpsURLConnection urlConnection = null;
        try {
            URL url = new URL (surl);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            urlConnection.setRequestProperty("Accept","application/json");
            urlConnection.setRequestProperty("x-api-key", "YOUR_API_KEY");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.addRequestProperty("Cache-Control", "no-cache");

            urlConnection.connect();
            BufferedWriter os = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
            os.write(data);
            os.flush();
            os.close();

            String line = "";
            StringBuilder responseOutput = new StringBuilder();

            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),"UTF-8"));
            while((line = br.readLine()) != null ) {
                responseOutput.append(line);
            }
            br.close();

            response += responseOutput.toString();

        } catch(Exception e) {
            e.printStackTrace();
            UnsentCallback(false, e.getMessage());
            if (urlConnection != null) urlConnection.disconnect();
            return response;
        }

        try {
            JSONObject jsonResponse = new JSONObject(response);
            boolean res =  jsonResponse.getBoolean("result");
            if (res) {
                mPrefs.edit().putString("BACKGROUND_LOCATION_ARRAY", "").commit();
                UnsentCallback(true, "");
            }
        }
        catch(Exception e) {
            try {
                UnsentCallback(false, e.getMessage());
            }
            catch(Exception ee) {
                ee.printStackTrace();
                UnsentCallback(false, ee.getMessage());
                return response;
            }
        }

        try {
            urlConnection.disconnect();
        }
        catch(Exception e) {
            e.printStackTrace();
            UnsentCallback(false, e.getMessage());
        }

        return response;
    }

    public void UnsentCallback(final boolean res, final String err) {
        if (unsentLocationCallback != null && unsentLocationArgref != null) {
            // Requires WebView_Activity.mainWebView to be non-null whenever the two fields are
            // set; the JavaScript then runs on that view's thread.
            WebView_Activity.mainWebView.post(new Runnable() {
                public void run() {
                    JSONObject returnObj = new JSONObject();
                    try {
                        returnObj.put("result", res);
                        returnObj.put("message", err);
                    }
                    catch (Exception e) {
                    }
                    // Calls the stored callback with {result, message} followed by the spread
                    // window[argref] array, e.g. {"result":true,"message":""} after a successful
                    // sync.
                    WebView_JavascriptNativeBridge.jsWebView.evaluateJavascript("new Function (" + unsentLocationCallback + ".call(this, " + returnObj.toString() + ", ...window['" + unsentLocationArgref + "']))()", null);
                    // Cleared only once the runnable runs, so a second call made before then still
                    // sees the fields set and posts again.
                    unsentLocationCallback = null;
                    unsentLocationArgref = null;

                }
            });
        }
    }

}

/*
 * Checks bridge calls that pass work to other apps or services and report back to the page: card
 * payments through an external payment app, single and background location fixes posted to a
 * LocationSyncServer, and push notices and the push token. Payment results return through the
 * activity result, and location fixes come from simulated LocationManager updates; each ends in a
 * page callback named by the test. The background test switches the shared static
 * Common_Data.locationSyncURL between a reachable and an unreachable server.
 */
package com.norvivia.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.messaging.RemoteMessage;
import com.norvivia.shell.host.LocationSyncServer;
import com.norvivia.shell.util.Common_Data;
import com.norvivia.shell.util.DB.AppDB;
import com.norvivia.shell.util.FireBase.FBMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;

public class PaymentsLocationPushTest extends ShellTestBase {
    /**
     * The provider picks the payment app; provider and paymentSolutionReference are not part of
     * the request the app receives.
     */
    private static final String PAYMENT = "{\"provider\":\"taponmobile\",\"currency\":\"EUR\",\"reference\":\"123\","
            + "\"requestedAmount\":67.52,\"paymentSolutionReference\":\"PSR-1\"}";

    @Test
    public void cardPaymentAppIsStartedAndItsResultReachesThePage() throws Exception {
        // For this provider the bridge starts the app by action with request code 1003; the
        // request extra holds only currency, requestedAmount and reference, in that key order.
        bridge.cardPayment(PAYMENT, "paid", "args");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.worldline.payment.action.PROCESS_TRANSACTION", started.intent.getAction());
        assertEquals(1003, started.requestCode);
        assertEquals("WPI_SVC_PAYMENT", started.intent.getStringExtra("WPI_SERVICE_TYPE"));
        assertEquals("{\"currency\":\"EUR\",\"requestedAmount\":67.52,\"reference\":\"123\"}", started.intent.getStringExtra("WPI_REQUEST"));

        // The result for request 1003 reaches the paid callback as JSON with resultCode and the
        // result's WPI_RESPONSE extra.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("WPI_RESPONSE", "{\"state\":\"done\"}"));
        JSONObject result = new JSONObject(callbackResult(awaitJs(js -> js.contains("paid")), "paid"));
        assertEquals(Activity.RESULT_OK, result.getInt("resultCode"));
        assertEquals("{\"state\":\"done\"}", result.getString("WPI_RESPONSE"));

        // Reversal and refund use the same action and differ in WPI_SERVICE_TYPE.
        bridge.cardPaymentReversal(PAYMENT, "reversed", "args");
        assertEquals("WPI_SVC_CANCEL_PAYMENT", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("WPI_SERVICE_TYPE"));
        bridge.cardPaymentRefund(PAYMENT, "refunded", "args");
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("WPI_SVC_REFUND", started.intent.getStringExtra("WPI_SERVICE_TYPE"));
        // A cancelled result with no data intent gives a callback with resultCode 0 and no other
        // keys.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("{\"resultCode\":0}", callbackResult(awaitJs(js -> js.contains("refunded")), "refunded"));
    }

    @Test
    public void nlbAppOpensOnlyWhenInstalled() {
        // The nlb provider opens its app's launcher activity; with nothing installed, no activity
        // is started.
        bridge.cardPayment("{\"provider\":\"nlb\"}", "nlb", "args");
        assertNull(shadowOf(activity).getNextStartedActivity());

        ComponentName launcher = new ComponentName("com.payten.nlb.slovenia", "com.payten.nlb.slovenia.activities.SplashActivity");
        // A MAIN/LAUNCHER filter on that component makes the package manager report the app as
        // installed, and the next call starts exactly that component.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        bridge.cardPayment("{\"provider\":\"nlb\"}", "nlb", "args");
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void unknownProviderOrBadJsonAnswersAnError() throws Exception {
        bridge.cardPayment("{\"provider\":\"other\"}", "unknown", "args");
        // An unknown provider gets a fixed error text; unparseable JSON also gets an error key,
        // here through refund.
        assertEquals("{\"error\":\"Unknown provider specified!\"}", callbackResult(awaitJs(js -> js.contains("unknown")), "unknown"));
        bridge.cardPaymentRefund("not json", "broken", "args");
        assertTrue(new JSONObject(callbackResult(awaitJs(js -> js.contains("broken")), "broken")).has("error"));
    }

    private LocationManager locationManager() {
        // Grants both location permissions and enables GPS so that location requests go through.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return locationManager;
    }

    /** A fix 4 s after the last one, past the 3000 ms minimum interval. */
    private static Location location(double lat, double lon) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void oneLocationFixReachesThePage() throws Exception {
        LocationManager locationManager = locationManager();
        // One-shot request: the first fix reaches the callback as lat, lon and provider.
        bridge.GPS_GetLocation("located", "args");
        shadowOf(locationManager).simulateLocation(location(46.05, 14.5));
        assertEquals("{\"lat\":46.05,\"lon\":14.5,\"provider\":\"gps\"}", callbackResult(awaitJs(js -> js.contains("located")), "located"));
    }

    @Test
    public void backgroundLocationsArePostedAndUnsentOnesSentLater() throws Exception {
        LocationManager locationManager = locationManager();
        try (LocationSyncServer sync = new LocationSyncServer()) {
            // locationSyncURL is static and shared, so it is set before starting for the
            // background posts to reach the test server.
            Common_Data.locationSyncURL = sync.url("/Location/SyncCurrent");
            // Starting stores the uid under BACKGROUND_LOCATION_UID and registers a GPS request
            // with a 3000 ms interval and a 5 m minimum distance.
            bridge.GPS_StartBackground("uid-1", "moved", "args");
            assertEquals("uid-1", bridge.settings_Get(AppDB.BACKGROUND_LOCATION_UID));
            LocationRequest request = shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
            assertEquals(3000, request.getIntervalMillis());
            assertEquals(5f, request.getMinUpdateDistanceMeters(), 0);

            // Each fix reaches the moved callback and is posted under the uid as one line: D, a
            // timestamp, then latitude and longitude separated by semicolons.
            shadowOf(locationManager).simulateLocation(location(46.05, 14.5));
            JSONObject moved = new JSONObject(callbackResult(awaitJs(js -> js.contains("moved")), "moved"));
            assertEquals(46.05, moved.getDouble("lat"), 0);
            List<String> posted = sync.posted("uid-1");
            assertEquals(1, posted.size());
            assertTrue(posted.get(0), posted.get(0).matches("D\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d;46.05;14.5"));

            // Port 1 makes posting fail, so the next two fixes are kept as unsent; waiting for the
            // second in a callback ensures both were handled before resending.
            Common_Data.locationSyncURL = "http://127.0.0.1:1/Location/SyncCurrent";
            shadowOf(locationManager).simulateLocation(location(46.06, 14.6));
            shadowOf(locationManager).simulateLocation(location(46.07, 14.7));
            awaitJs(js -> js.contains("46.07"));
            // Resending to the unreachable URL answers result false.
            bridge.GPS_SendUnsent("unsentFailed", "args");
            JSONObject failed = new JSONObject(callbackResult(awaitJs(js -> js.contains("unsentFailed")), "unsentFailed"));
            assertEquals(false, failed.getBoolean("result"));

            // With the URL working again, both unsent fixes go out in one post, one line each in
            // order, answering result true with an empty message.
            Common_Data.locationSyncURL = sync.url("/Location/SyncCurrent");
            bridge.GPS_SendUnsent("sentLater", "args");
            assertEquals("{\"result\":true,\"message\":\"\"}", callbackResult(awaitJs(js -> js.contains("sentLater")), "sentLater"));
            assertTrue(sync.posted("uid-1").get(1), sync.posted("uid-1").get(1).matches("D.*;46.06;14.6\nD.*;46.07;14.7"));

            // Stopping removes every location listener.
            bridge.GPS_StopBackground();
            assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        }
    }

    @Test
    public void pushNoticeIsShownAndTokenReadable() {
        // gcm.n.e set to 1 marks the message as a notification, with gcm.n.title and gcm.n.body as
        // its title and body.
        FBMessagingService service = Robolectric.setupService(FBMessagingService.class);
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "Naročilo");
        data.putString("gcm.n.body", "Novo naročilo je prispelo");
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notice = shown.get(0);
        assertEquals("Naročilo", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Novo naročilo je prispelo", notice.extras.getString(Notification.EXTRA_TEXT));
        // The notice uses the loader logo and loader background colour, and tapping it opens
        // WebView_Activity.
        assertEquals(R.drawable.loaderlogo, notice.getSmallIcon().getResId());
        assertEquals(activity.getColor(R.color.Loader_BackgroundColor), notice.color);
        assertEquals(new ComponentName(activity, WebView_Activity.class), shadowOf(notice.contentIntent).getSavedIntent().getComponent());

        // A message with an empty bundle carries no notification, so nothing new is shown.
        notifications.cancelAll();
        service.onMessageReceived(new RemoteMessage(new Bundle()));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // A new token is stored and returned by FCM_GetToken.
        service.onNewToken("token-1");
        assertEquals("token-1", bridge.FCM_GetToken());
    }
}

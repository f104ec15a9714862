/*
 * Asks each enabled provider, GPS and network, for one current location through
 * getCurrentLocation, and gives the first non-null fix to the caller as GPSCoordinates. The static
 * callbackCalled flag, reset by each request, lets only that first fix through and drops later or
 * null results. With neither provider enabled, nothing is requested and the callback never runs.
 */
package com.norvivia.shell.util.GPSLocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.function.Consumer;

public class SingleShotLocationProviderApi30 {

    /**
     * Starts true so nothing fires before any request; being static, it is shared by all requests,
     * so a new request reopens it for results still pending from earlier ones.
     */
    public static boolean callbackCalled = true;

    public interface LocationCallback {
        void onNewLocationAvailable(GPSCoordinates location);
    }

    public static void requestSingleUpdate(Context context, final LocationCallback callback) {
        callbackCalled = false;
        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // query which providers are enabled
        boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (isGPSEnabled) {
             // No cancellation signal is passed; results are delivered through the main executor,
             // so the flag check and the callback both run on the main thread.
             mLocationManager.getCurrentLocation(LocationManager.GPS_PROVIDER, null, context.getMainExecutor(), new Consumer<Location>() {
                 @Override
                 public void accept(Location location) {
                     if (!callbackCalled && location != null) {
                         callbackCalled = true;
                         callback.onNewLocationAvailable(new GPSCoordinates(location.getLatitude(), location.getLongitude(), location.getProvider()));
                     }
                 }
             });
        }

        if (isNetworkEnabled) {
            mLocationManager.getCurrentLocation(LocationManager.NETWORK_PROVIDER, null, context.getMainExecutor(), new Consumer<Location>() {
                @Override
                public void accept(Location location) {
                    if (!callbackCalled && location != null) {
                        callbackCalled = true;
                        callback.onNewLocationAvailable(new GPSCoordinates(location.getLatitude(), location.getLongitude(), location.getProvider()));
                    }
                }
            });
        }
    }
}

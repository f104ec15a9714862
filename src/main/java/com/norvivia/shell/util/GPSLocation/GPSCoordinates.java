package com.norvivia.shell.util.GPSLocation;

/**
 * One location fix and the provider that gave it.
 */
public class GPSCoordinates {
    public final double latitude;
    public final double longitude;
    public final String provider;

    public GPSCoordinates(double latitude, double longitude, String provider) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.provider = provider;
    }
}

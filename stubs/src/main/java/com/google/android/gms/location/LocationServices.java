/*
 * Stand-in for Google Play services' LocationServices (a device service, not rebuilt here): the
 * fused provider hands on to the platform LocationManager's GPS provider of the client's context;
 * geofencing requests are accepted and kept by no one.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final Geofencing GeofencingApi = new Geofencing();

    public static class FusedLocationProviderApi {
        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        public Location getLastLocation(GoogleApiClient client) {
            return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        /**
         * Only interval, displacement and numUpdates == 1 take effect; the real fused provider
         * also honours priority, fastest interval, wait time, expiration and update counts.
         */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent intent) {
            if (request.numUpdates == 1) {
                manager(client).requestSingleUpdate(LocationManager.GPS_PROVIDER, intent);
            } else {
                manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, request.smallestDisplacement, intent);
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, PendingIntent intent) {
            manager(client).removeUpdates(intent);
        }
    }

    public static class Geofencing {
        /**
         * Registers nothing; the real API reports transitions.
         */
        public void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
        }

        public void removeGeofences(GoogleApiClient client, PendingIntent intent) {
        }
    }
}

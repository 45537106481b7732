/*
 * Stand-in for Google Play services' Geofence: a circular region with the transitions to report;
 * a latitude, longitude or radius out of range is refused.
 */
package com.google.android.gms.location;

public class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    private String requestId;
    private double latitude;
    private double longitude;
    private float radius;
    private long expirationDuration;
    private int transitionTypes;
    private int loiteringDelay;

    public String getRequestId() {
        return requestId;
    }

    public static class Builder {
        private final Geofence geofence = new Geofence();

        public Builder setRequestId(String requestId) {
            geofence.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180 || !(radius > 0)) {
                throw new IllegalArgumentException("Invalid geofence region");
            }
            geofence.latitude = latitude;
            geofence.longitude = longitude;
            geofence.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            geofence.expirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            geofence.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelayMs) {
            geofence.loiteringDelay = loiteringDelayMs;
            return this;
        }

        /**
         * Returns the builder's single instance unchecked, so later setters still change it; the
         * real builder makes a new geofence and throws when ID, region, expiration or transitions
         * are unset.
         */
        public Geofence build() {
            return geofence;
        }
    }
}

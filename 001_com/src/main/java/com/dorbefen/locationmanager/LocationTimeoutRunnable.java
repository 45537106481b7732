/*
 * Runnable that, when run, only forwards to the service's location-timeout handler.
 */
package com.dorbefen.locationmanager;

class LocationTimeoutRunnable implements Runnable {
    final BackgroundGeolocationService service;

    LocationTimeoutRunnable(BackgroundGeolocationService service) {
        this.service = service;
    }

    public void run() {
        service.onLocationTimeout();
    }
}

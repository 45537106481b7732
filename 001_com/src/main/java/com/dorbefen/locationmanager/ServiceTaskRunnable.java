package com.dorbefen.locationmanager;

/**
 * Scheduled task that reports a location request timeout.
 */
class ServiceTaskRunnable implements Runnable {
    final BackgroundGeolocationService service;

    ServiceTaskRunnable(BackgroundGeolocationService service) {
        this.service = service;
    }

    public void run() {
        service.onLocationTimeout();
    }
}

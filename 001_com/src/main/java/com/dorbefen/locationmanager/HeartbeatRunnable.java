/*
 * Repeating heartbeat: each run calls the service's heartbeat handler, then schedules
 * service.heartbeatTask on the service handler again after intervalSeconds.
 */
package com.dorbefen.locationmanager;

class HeartbeatRunnable implements Runnable {
    final BackgroundGeolocationService service;
    final Integer intervalSeconds;

    HeartbeatRunnable(BackgroundGeolocationService service, Integer intervalSeconds) {
        this.service            = service;
        this.intervalSeconds    = intervalSeconds;
    }

    public void run() {
        try {
            service.onHeartbeat();
        } finally {
            // Placed in finally, so a throwing onHeartbeat does not end the loop; e.g. 60 seconds
            // becomes a 60000 ms delay.
            service.handler.postDelayed(service.heartbeatTask, intervalSeconds * 1000);
        }
    }

}

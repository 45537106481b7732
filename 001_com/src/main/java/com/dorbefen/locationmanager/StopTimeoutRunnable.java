package com.dorbefen.locationmanager;

class StopTimeoutRunnable implements Runnable {
    final BackgroundGeolocationService service;

    StopTimeoutRunnable(BackgroundGeolocationService service) {
        this.service = service;
    }

    /**
     * Runs when the stop timeout elapses: clears the recorded start time, then switches to
     * stationary.
     */
    public void run() {
        TSLog.notice("Stop-timeout elapsed!");
        this.service.stopTimeoutStart = 0;
        this.service.setPace(false);
    }
}

package com.dorbefen.locationmanager.scheduler;

/**
 * Asks the scheduler to enable or disable tracking.
 */
public class ScheduleEvent {
    private final Boolean enabled;

    public ScheduleEvent(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getEnabled() {
        return enabled;
    }
}

/*
 * Abstract base for events that carry a type string and a Bundle of extras.
 */
package com.dorbefen.locationmanager;

import android.os.Bundle;

public abstract class Event {
    public static String defaultType = "none";
    public String type;
    private Bundle extras;

    /**
     * Leaves type and extras null; only the String constructor creates the Bundle.
     */
    public Event() {
        super();
    }

    public Event(String type) {
        this.type = type;
        this.extras = new Bundle();
    }
    public Bundle getExtras() {
        return this.extras;
    }
    public Boolean isType(String type) {
        return this.type.equalsIgnoreCase(type);
    }
}

package com.dorbefen.locationmanager;

/**
 * A setting's name and its type code (see Settings.initSettings).
 */
class SettingSpec {
    final String name;
    final int type;

    SettingSpec(String name, int type) {
        this.name = name;
        this.type = type;
    }
}

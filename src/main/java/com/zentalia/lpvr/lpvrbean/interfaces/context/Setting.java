/*
 * Every setting is keyed "locale"; the constructor sets only its value, for example new
 * Setting("en-US").
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

/**
 * One entry of a SettingsUpdated event: the locale setting and its value.
 */
public class Setting {
    private String key = "locale";
    private String value;

    public Setting(String locale) {
        this.value = locale;
    }
}

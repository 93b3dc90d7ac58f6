/*
 * Carries a no-disturb switch plus start and end times as hour and minute. The constructor pulls
 * the times out of a map, and Serializable lets the object travel as an Intent extra.
 */
package com.pingan.papush.push.entity;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The no-disturb switch and period of one app, as sent in the NO_DISTURB_* broadcasts.
 */
public class NoDisturbEntity implements Serializable {
    private boolean enabled;
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;

    /**
     * Reads the four no_disturb_* keys of the map; a missing key counts as 0.
     */
    public NoDisturbEntity(boolean enabled, HashMap<String, Integer> map) {
        // Values are stored as given; nothing checks that hours lie in 0–23 or minutes in 0–59.
        this.enabled = enabled;
        this.startHour = get(map, "no_disturb_start_hour");
        this.startMinute = get(map, "no_disturb_start_minute");
        this.endHour = get(map, "no_disturb_end_hour");
        this.endMinute = get(map, "no_disturb_end_minute");
    }

    private static int get(HashMap<String, Integer> map, String key) {
        // A null map and a key missing from it both give 0, so a map holding only
        // no_disturb_start_hour=22 yields a start of 22:00 and an end of 00:00.
        Integer value = map == null ? null : map.get(key);
        return value == null ? 0 : value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getStartHour() {
        return startHour;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public int getEndHour() {
        return endHour;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }
}

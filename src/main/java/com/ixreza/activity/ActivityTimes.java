/*
 * Mutable holder for one activity's name and its start, end and load times; the tracker argument
 * is ignored, and toString() always reports viewTimeUs as 0.
 */
package com.ixreza.activity;

final class ActivityTimes {
    public long endTime;
    public String activityName;
    public long startTime;
    public long loadTimeUs;

    ActivityTimes(ActivityTracker tracker) {
    }

    @Override
    public final String toString() {
        return "ActivityResult [activityName=" + this.activityName + ", startTimeUs=" + this.startTime + ", endTimeUs=" + this.endTime + ", loadTimeUs=" + this.loadTimeUs + ", viewTimeUs=" + 0 + "]";
    }
}

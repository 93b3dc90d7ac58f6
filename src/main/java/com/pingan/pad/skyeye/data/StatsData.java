package com.pingan.pad.skyeye.data;

public class StatsData {

    /**
     * What a submission carries; ReportPackage is the one kind built.
     */
    public static class StatsEntity {
        public Object payload;
        public boolean persisted;
    }
}

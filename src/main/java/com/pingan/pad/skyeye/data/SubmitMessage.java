package com.pingan.pad.skyeye.data;

/**
 * One submission for the network thread (message 104), filled by AnalyticsSubmitter.submit.
 */
public class SubmitMessage {
    public String host;
    public String token;
    public String url;
    public String action;
    public String messageUrl;
    public Object tag;
    public StatsData.StatsEntity entity;
    public byte[] body;
    public boolean hasBody;
    public int code;
}

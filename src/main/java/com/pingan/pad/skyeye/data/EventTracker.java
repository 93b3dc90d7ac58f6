/*
 * Receives payloads from the event bus, keeps only those whose apiType is 4, and turns each into a
 * stored custom event. A static block registers the single instance with EventBus, so loading the
 * class is enough to subscribe it. dispatch hands each payload to handleEvent. handleEvent builds
 * one key-sorted map from the global extra params and the payload's own "map". onEventMap then
 * pulls the id, label and time from the params, and trackEvent writes the event to the
 * DataProvider and asks AnalyticsSubmitter to schedule the next upload.
 */
package com.pingan.pad.skyeye.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class EventTracker extends BaseTracker<SkyEyeTracker2.EventPayload> {
    /**
     * Holds the lazily built singleton; the static block below touches it through getInstance
     * during class loading.
     */
    public static class InstanceHolder {
        public static final EventTracker INSTANCE = new EventTracker();
    }

    private DataProvider store;

    private EventTracker() {
        store = SkyEyeTracker2.ProviderFactory.createProvider(1);
    }

    static {
        try {
            // Registration errors are logged rather than rethrown, so class loading still
            // completes.
            EventBus.getInstance().register(EventTracker.getInstance());
        } catch (Throwable e) {
            Logger.logThrowable(e);
        }
    }

    public static EventTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private final void trackEvent(String eventId, String eventLabel, String occurTime, Map<String, Object> data) {
        String userId = SkyEyePrefs.getLongtimeStringB();
        // When no id is stored, the event is filed under the fixed key "Id123456789".
        // ReportBuilder.addBackgroundEvents reads that same key to send these events as a
        // background session.
        if (CommonUtils.isBlank(userId)) {
            userId = "Id123456789";
        }
        // occurTime must be a decimal number string, or Long.valueOf throws. A missing value
        // reaches here as the text "null".
        store.addEvent(userId, eventId, eventLabel, Long.valueOf(occurTime), data);
        AnalyticsSubmitter.getInstance().scheduleNext(false);
    }


    private final void handleEvent(SkyEyeTracker2.EventPayload payload) {
        // Integer.parseInt throws if apiType is absent or not numeric, because
        // String.valueOf(null) yields "null".
        if (payload != null && payload.params != null && 4 == Integer.parseInt(String.valueOf(payload.params.get("apiType")))) {
            // global extra params are merged unless the event id starts with "__"
            TreeMap<String, Object> nullFilteredSorted = new TreeMap<>();
            String eventId = String.valueOf(payload.params.get("event_id"));
            Map<String, Object> sdkConfig = SdkConfig.extraParams;
            if(sdkConfig.size() > 0 && !eventId.startsWith("__")){
            	Iterator<Entry<String, Object>> it = sdkConfig.entrySet().iterator();
            	Entry<String, Object> entry;
            	while(it.hasNext()){
            		entry = it.next();
            		String key = entry.getKey();
                    Object value = entry.getValue();
                    // Null or empty keys are dropped, and null values are stored as empty strings.
                    if (key != null && !"".equals(key)) {
                        if (value == null) {
                            value = "";
                        }
                        nullFilteredSorted.put(key, value);
                    }
            	}
            }
            Object obj = payload.params.get("map");
            if (obj != null && obj instanceof Map) {
                Map<String, Object> params = (Map<String, Object>)obj;
                Iterator<Entry<String, Object>> it = params.entrySet().iterator();
                Entry<String, Object> entry;
                while (it.hasNext()) {
                    entry = it.next();
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if (key != null && !"".equals(key)) {
                        if (value == null) {
                            value = "";
                        }
                        nullFilteredSorted.put(key, value);
                    }
                }
            }
            // Replaces the entry inside payload.params itself, so anything else holding this
            // payload sees the merged copy.
            payload.params.put("map", nullFilteredSorted);
            onEventMap(payload.params);
        }
    }

    @Override
    public void dispatch(SkyEyeTracker2.EventPayload payload) {
        handleEvent(payload);
    }

    public void onEventMap(HashMap<String, Object> params) {
        // Falls back to null data when "map" is absent or not a Map. A missing event_id or
        // eventLabel becomes the text "null".
        if (params.containsKey("map") && params.get("map") instanceof Map) {
        	trackEvent(String.valueOf(params.get("event_id")), String.valueOf(params.get("eventLabel")), String.valueOf(params.get("occurTime")), (Map<String, Object>)params.get("map"));
        } else {
        	trackEvent(String.valueOf(params.get("event_id")), String.valueOf(params.get("eventLabel")), String.valueOf(params.get("occurTime")), null);
        }
    }

}

/*
 * Receives event-bus payloads whose apiType is 5 and stores their throwable text with a timestamp.
 * As in the event tracker, the static block registers the singleton with EventBus when the class
 * loads. dispatch filters payloads by apiType, and onThrowable reads "throwable" and "occurTime"
 * from the params. logException normalizes both values, adds them to the DataProvider and
 * schedules an upload.
 */
package com.pingan.pad.skyeye.data;

import java.util.HashMap;

public class ExceptionTracker extends BaseTracker<SkyEyeTracker2.EventPayload> {
    public static class InstanceHolder {
        public static final ExceptionTracker INSTANCE = new ExceptionTracker();
    }

    private DataProvider store;

    private ExceptionTracker() {
        store = SkyEyeTracker2.ProviderFactory.createProvider(1);
    }

    static {
        try {
            EventBus.getInstance().register(ExceptionTracker.getInstance());
        } catch (Throwable e) {
            Logger.logThrowable(e);
        }
    }

    public static ExceptionTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private final void handleException(SkyEyeTracker2.EventPayload payload) {
        if (payload != null && payload.params != null && 5 == Integer.parseInt(String.valueOf(payload.params.get("apiType")))) {
            onThrowable(payload.params);
        }
    }

    @Override
    public void dispatch(SkyEyeTracker2.EventPayload payload) {
        handleException(payload);
    }

    public final void logException(String throwableInfo, String occurTime) {
        // A null text or time drops the record silently. A blank time is replaced by the current
        // clock.
        if (throwableInfo == null || occurTime == null) {return;}

        long time;
        if(occurTime.trim().isEmpty()){
        	time = System.currentTimeMillis();  
        }else{
            time  = Long.valueOf(occurTime);
        }

        //对于超长文本，截取前面部分，丢弃后面部分
        String throwable;
        if(throwableInfo.length() > 5000){
            throwable = throwableInfo.substring(0, 5000);
        } else {
            throwable = throwableInfo;
        }

        store.addThrowable(time, throwable);
        AnalyticsSubmitter.getInstance().scheduleNext(false);
    }

    public void onThrowable(HashMap<String, Object> params) {
        try {
            // A missing "throwable" key stores nothing. A non-String throwable value
            // (ClassCastException) or a non-numeric occurTime is caught below and only logged.
            if (params.containsKey("throwable")) {
				if (params.containsKey("occurTime")) {
					logException((String) params.get("throwable"), String.valueOf(params.get("occurTime")));
				} else {
					logException((String) params.get("throwable"), "");
				}
            }

        } catch (Throwable e){
            Logger.logThrowable(e);
        }
    }
}

/*
 * Declares three onTraceEvent overloads that record an event by id, optionally with a label and an
 * attribute map.
 */
package com.pingan.datalib.customlog;

import android.content.Context;

import java.util.Map;

public interface TrackLogInterface {


    void onTraceEvent(Context context, String eventId);

    void onTraceEvent(Context context, String eventId, String eventLabel);

    void onTraceEvent(Context context, String eventId, String eventLabel, Map attributes);
}

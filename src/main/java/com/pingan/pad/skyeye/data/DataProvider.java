package com.pingan.pad.skyeye.data;

import java.util.List;
import java.util.Map;

/**
 * The SDK's store. The get methods fill their out-parameters: sizeOut[0] the text size read,
 * idsOut the store ids of the rows read, overOut[0] whether every row fitted under max.
 */
public interface DataProvider {
    List<SessionRecord> getSessions();

    List<ActivityInfo2> getPages(String id, long max, long[] sizeOut, boolean[] overOut);

    List<EventRecord> getEvents(String id, long max, long[] sizeOut, List<String> idsOut, boolean[] overOut);

    List<ReportItem> getErrors(long max, boolean[] overOut);

    /**
     * Deletes what a package delivered: "app_event" by store id, "error_report" by message.
     */
    void putList(String table, List<String> ids);

    void discard(String id);

    void archive(String id);

    void remove(String id);

    void clear(String id);

    void addEvent(String userId, String id, String label, long time, Map<String, Object> data);

    void addThrowable(long time, String message);
}

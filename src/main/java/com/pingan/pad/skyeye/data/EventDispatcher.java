/*
 * Keeps one shared list of receivers and routes each dispatched object by type. A BaseTracker gets
 * only SkyEyeTracker2.EventPayload objects, through dispatch; an AbstractSender gets only
 * SubmitMessage objects, through enqueue; any other pairing is skipped.
 */
package com.pingan.pad.skyeye.data;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each payload to the registered receivers of its kind: EventPayloads to the trackers,
 * SubmitMessages to the senders.
 */
public class EventDispatcher {
    private static final EventDispatcher instance = new EventDispatcher();
    /**
     * A copy-on-write list lets register run while dispatch is iterating; a dispatch already
     * running keeps walking the list as it was when it began.
     */
    private final List<Object> receivers = new CopyOnWriteArrayList<Object>();

    public static EventDispatcher getInstance() {
        return instance;
    }

    public void register(Object receiver) {
        // contains compares with equals, so a receiver equal to one already registered is not
        // added a second time.
        if (receiver != null && !receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    @SuppressWarnings("unchecked")
    public void dispatch(Object event) {
        for (Object receiver : receivers) {
            if (receiver instanceof BaseTracker && event instanceof SkyEyeTracker2.EventPayload) {
                ((BaseTracker<Object>) receiver).dispatch(event);
            } else if (receiver instanceof AbstractSender && event instanceof SubmitMessage) {
                ((AbstractSender<Object>) receiver).enqueue(event);
            }
        }
    }
}

package com.pingan.pad.skyeye.data;

/**
 * A receiver of tracking payloads registered on the EventBus.
 */
public abstract class BaseTracker<T> {
    public abstract void dispatch(T payload);
}

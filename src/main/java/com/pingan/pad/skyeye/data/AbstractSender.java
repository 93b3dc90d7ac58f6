package com.pingan.pad.skyeye.data;

/**
 * A receiver of submissions registered on the EventDispatcher.
 */
public abstract class AbstractSender<T> {
    public abstract void enqueue(T message);
}

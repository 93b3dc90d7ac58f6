package com.pingan.pad.skyeye.data;

/**
 * The name the trackers register on: getInstance() is EventDispatcher's, so both names share the
 * one instance that ProcessingHandler dispatches through.
 */
public class EventBus extends EventDispatcher {
}

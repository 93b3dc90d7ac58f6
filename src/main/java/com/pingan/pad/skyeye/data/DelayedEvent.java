package com.pingan.pad.skyeye.data;

/**
 * Message 106 payload type; nothing in the SDK posts one.
 */
public class DelayedEvent {
}

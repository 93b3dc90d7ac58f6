/*
 * Marker type for the receiver listeners that PushMaintenance stores; it declares no methods.
 */
package com.pingan.papush.push.service;

public interface PushReceiverListener {
}

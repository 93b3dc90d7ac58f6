/*
 * A marker interface with no methods; implementing it adds no behaviour.
 */
package com.pingan.papush.push;

public interface UrlNotFoundListener {
}

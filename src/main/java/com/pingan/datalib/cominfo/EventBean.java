/*
 * Declares a class with no fields or methods, so its instances carry no state.
 */
package com.pingan.datalib.cominfo;

public class EventBean {

}

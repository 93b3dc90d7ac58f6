/*
 * Declares the Base64Utils class, which has no fields or methods.
 */
package com.pingan.datalib.sec;

public class Base64Utils {
}

/*
 * Declares the RSAUtils class, which has no fields or methods.
 */
package com.pingan.datalib.sec;

public class RSAUtils {
}

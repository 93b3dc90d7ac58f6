/*
 * Declares an empty public class with no fields or behavior.
 */
package com.pingan.pad.skyeye.data;

public class EmptyPlaceholder {
}

package com.pingan.pad.skyeye.data;

/**
 * The reporter token is an opaque token passed to the public constructor of the crash reporter.
 */
public class ReporterToken {

}

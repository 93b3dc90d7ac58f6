/*
 * Contract for objects that write themselves into a MsgPackWriter.
 */
package com.pingan.pad.skyeye.data;

import java.io.IOException;

public interface EntityWriter {
	void write(MsgPackWriter writer) throws IOException;
}

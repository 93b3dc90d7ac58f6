/*
 * LooperThread whose name gets a "KY_" prefix and whose priority argument is fixed at 5.
 */
package com.ixreza.agent.android.util;

public final class NamedLooperThread extends LooperThread {

	public NamedLooperThread(String name) {
		this(name, 5);
	}

	private NamedLooperThread(String name, int priority) {
		super("KY_" + name, priority);
	}
}

/*
 * Handler bound to the supplied Looper rather than the calling thread's.
 */
package com.ixreza.agent.android.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Looper的Handler类
 */
public class LooperHandler extends Handler {

	public LooperHandler(Looper looper) {
		super(looper);
	}
}

/*
 * Reacts only to TRIM_MEMORY_UI_HIDDEN, reporting it to AppStateMonitor as an immediate loss of
 * visibility; configuration changes and low memory are ignored.
 */
package com.ixreza.foreground;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

final class MemoryCallbacks implements ComponentCallbacks2 {
	public void onConfigurationChanged(Configuration newConfig) {
	}

	public void onLowMemory() {
	}

	@Override
	public final void onTrimMemory(int level) {
		if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
			AppStateMonitor.getInstance().onActivityNotVisible("TRIM_MEMORY_UI_HIDDEN");
		}
	}
}

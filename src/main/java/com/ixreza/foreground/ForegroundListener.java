package com.ixreza.foreground;

/**
 * Called on the main thread, only for transitions that survive the 30 s debounce.
 */
public interface ForegroundListener {
	// Method invoked when the Application becomes sent to the foreground.
	public void onForeground();
	// Method invoked when the Application becomes sent to the background.
	public void onBackground();
}

/*
 * Two static hooks that take an activity; both bodies are empty, so calling them does nothing.
 */
package app.map;

import android.app.Activity;

public abstract class ActivityHooks {
	
	public final static void onEnter(Activity activity) {
	}
	
	public final static void onExit(Activity activity) {
	}
}

/*
 * Callback contract passing a request's class with its Kotlin Result.
 */
package app.callbacks;

import kotlin.Result;

public interface ResultCallback {

	/**
	 * Both parameters are raw types, so implementations cast their contents.
	 */
	void deliver(Class requestClass, Result result);
}

package app.core;

/**
 * Not synchronized; concurrent increments can be lost.
 */
public class Counter {

	private static Counter instance;

	private int count;

	/**
	 * Get a single instance.
	 * @return The counter, never null.
	 */
	public static Counter getInstance() {

		if (instance == null) {
			instance = new Counter();
		}

		return instance;
	}

	/**
	 * Get the current count.
	 * @return Always valid.
	 */
	public int getCount() {
		return count;
	}

	/**
	 * Increase the value that can be read by getCount.
	 */
	public void increment() {
		++count;
	}
}

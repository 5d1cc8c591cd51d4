/*
 * Throws only when toIndex exceeds size, so toIndex 5 with size 5 passes.
 */
package app.util;

abstract class IndexChecksKt {
	public static final void checkToIndex(int toIndex, int size) {
		if(toIndex > size) {
			throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
		}
	}
}

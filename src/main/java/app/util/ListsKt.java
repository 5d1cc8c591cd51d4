/*
 * Wraps an array as a fixed-size List backed by it.
 */
package app.util;

import java.util.Arrays;
import java.util.List;

abstract class ListsKt {
	static List asListView(Object[] objectArr) {
		return Arrays.asList(objectArr);
	}
}

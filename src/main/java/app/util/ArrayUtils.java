/*
 * Static facade that forwards each call unchanged to ArrayJvmExtensions or ArrayExtensions, so
 * callers reach array copying, filling, list views and single-element lookups through one class.
 * It adds no logic; argument meanings and failure behavior are set by the target methods.
 */
package app.util;

import java.util.List;

public abstract class ArrayUtils extends ArrayExtensions {
	public static List asList(Object[] array) {
		return ArrayJvmExtensions.asList(array);
	}

	public static byte[] copyInto(byte[] source, byte[] destination, int i, int i2, int i3) {
		return ArrayJvmExtensions.copyInto(source, destination, i, i2, i3);
	}

	/**
	 * The extra argument and all four ints are passed through untouched, in the same order.
	 */
	public static byte[] copyIntoChecked(byte[] source, byte[] destination, int i, int i2, int i3, int i4, Object extra) {
		return ArrayJvmExtensions.copyIntoChecked(source, destination, i, i2, i3, i4, extra);
	}

	public static byte[] copyOfRange(byte[] source, int i, int i2) {
		return ArrayJvmExtensions.copyOfRange(source, i, i2);
	}

	public static void fill(Object[] array, Object element, int i, int i2) {
		ArrayJvmExtensions.fill(array, element, i, i2);
	}

	public static void fillRange(Object[] array, Object element, int i, int i2, int i3, Object extra) {
		ArrayJvmExtensions.fillRange(array, element, i, i2, i3, extra);
	}

	public static List listOf(Object[] array) {
		return ArrayExtensions.listOf(array);
	}

	public static int lastIndex(Object[] array) {
		return ArrayExtensions.lastIndex(array);
	}

	public static char single(char[] chars) {
		return ArrayExtensions.single(chars);
	}

	public static Object singleOrNull(Object[] array) {
		return ArrayExtensions.singleOrNull(array);
	}

	/**
	 * Like the other list methods, returns whatever the extension method builds, with no further
	 * wrapping.
	 */
	public static List filterNotNull(Object[] array) {
		return ArrayExtensions.filterNotNull(array);
	}

	public static List requireNoNulls(Object[] array) {
		return ArrayExtensions.requireNoNulls(array);
	}
}

package app.util;

import java.util.Collections;
import java.util.Map;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

abstract class MapUtils extends MapsBase {
	/** Calculates the initial capacity of a hash map, depending on
	 * [expectedSize] elements that should be able to be added to it. */
	public static int calculateCapacity(int expectedSize) {
		// A negative size is passed through unchanged.
		if (expectedSize < 0) return expectedSize;
		if (expectedSize < 3) return expectedSize + 1;
		if (expectedSize < 1073741824) {
			// Sizes the map so it holds expectedSize entries under a 0.75 load factor without
			// resizing. For example, 12 gives 17.
			return (int)(expectedSize / 0.75f + 1.0f);
		}
		return Integer.MAX_VALUE;
	}

	public static final Map singletonMapOf(Pair pair) {
		Intrinsics.checkNotNullParameter(pair, "pair");
		Map map = Collections.singletonMap(pair.getFirst(), pair.getSecond());
		Intrinsics.checkNotNullExpressionValue(map, "singletonMap(pair.first, pair.second)");
		return map;
	}

	/**
	 * Returns single entry of a map as a read-only map.
	 */
	public static final Map toSingletonMap(Map map) {
		Intrinsics.checkNotNullParameter(map, "<this>");
		// The map must not be empty, or next() throws. Only the first entry is kept.
		Map.Entry entry = (Map.Entry)map.entrySet().iterator().next();
		Map map2 = Collections.singletonMap(entry.getKey(), entry.getValue());
		Intrinsics.checkNotNullExpressionValue(map2, "with(entries.iterator().\u2026ingletonMap(key, value) }");
		return map2;
	}
}

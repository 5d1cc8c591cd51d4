/*
 * Finds which segment of a segmented byte string holds a byte position, by a binary search for pos
 * + 1 over the first segments-count entries of its directory.
 */
package app.io;

import okio.SegmentedByteString;

import kotlin.jvm.internal.Intrinsics;

public abstract class SegmentUtils {

    public static final int segmentIndex(SegmentedByteString byteString, int pos) {
        Intrinsics.checkNotNullParameter(byteString, "<this>");
        int i = binarySearch((byteString.getDirectory$okio()), pos + 1, 0, byteString.getSegments$okio().length);
        // A miss yields the insertion point: with entries [3, 7], pos 4 searches 5, gets -2, and
        // returns segment 1.
        return i >= 0 ? i : ~i;
    }

    public static final int binarySearch(int[] array, int value, int from, int toIndex) {
        Intrinsics.checkNotNullParameter(array, "<this>");
        for(int to = toIndex - 1; from <= to; ) {
            int mid = from + to >>> 1;
            int midValue = array[mid];
            if (midValue < value) {
                from = mid + 1;
            } else {
                if (midValue <= value) {
                    return mid;
                }

                to = mid - 1;
            }
        }

        return -from - 1;
    }
}

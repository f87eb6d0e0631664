/*
 * Provides shared empty arrays and binary searches over a sorted prefix of an int or long array.
 * Only indexes 0 to size-1 are searched, and they must be sorted ascending. A miss returns
 * ~insertionPoint, so any negative result means the value is absent.
 */
package app.util;

import runtime.Checks;

public abstract class ArrayUtils {
    public static final int[] EMPTY_INTS;
    public static final Object[] EMPTY_OBJECTS;

    static {
        EMPTY_INTS = new int[0];
        EMPTY_OBJECTS = new Object[0];
    }

    // Searches the first size elements; returns the index, or ~insertionPoint when absent.
    public static final int binarySearchInts(int size, int value, int[] array) {
        Checks.checkParameterNotNull(array, "array");
        // With size 0, high is -1, the loop never runs and the result is ~0 = -1.
        int high = size - 1;
        int low = 0;
        while (low <= high) {
            // The unsigned shift halves the sum correctly even if low + high overflows int, so mid
            // stays in range.
            int mid = (low + high) >>> 1;
            int midValue = array[mid];
            if (midValue < value) {
                low = mid + 1;
            } else if (midValue <= value) {
                return mid;
            } else {
                high = mid - 1;
            }
        }
        // Example: searching 5 in {1, 3, 7} ends with low 2 and returns ~2 = -3, and ~(-3) gives
        // back insertion point 2.
        return ~low;
    }

    // Searches the first size elements; returns the index, or ~insertionPoint when absent.
    public static final int binarySearchLongs(long[] array, int size, long value) {
        Checks.checkParameterNotNull(array, "array");
        // Same search as the int version, but on long values with the array given first.
        int high = size - 1;
        int low = 0;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            long midValue = array[mid];
            if (midValue < value) {
                low = mid + 1;
            } else if (midValue <= value) {
                return mid;
            } else {
                high = mid - 1;
            }
        }
        return ~low;
    }
}

/*
 * Value key around one int. Two keys are equal exactly when their ints match. The hash mixes that
 * int with two constant booleans, so only value decides it, and equal keys always hash alike.
 */
package app.key;

import java.util.Arrays;

public final class IntKey {
    public final int value;

    public IntKey(int value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object o) {
        boolean result;
        if (o == this) {
            result = true;
        } else if (!(o instanceof IntKey)) {
            result = false;
        } else if (value != ((IntKey) o).value) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{Integer.valueOf(value), Boolean.valueOf(false), Boolean.valueOf(true)});
    }
}

/*
 * Value key around one int. Two keys are equal exactly when their ints match. The hash mixes that
 * int with two constant booleans, so only i decides it, and equal keys always hash alike.
 */
package app.key;

import java.util.Arrays;

public final class IntKey {
    public final int i;

    public IntKey(int i) {
        this.i = i;
    }

    @Override
    public final boolean equals(Object o) {
        boolean result;
        if (o == this) {
            result = true;
        } else if (!(o instanceof IntKey)) {
            result = false;
        } else if (i != ((IntKey) o).i) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{Integer.valueOf(i), Boolean.valueOf(false), Boolean.valueOf(true)});
    }
}

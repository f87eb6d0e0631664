/*
 * Immutable, serializable pair of two nullable values with equality, hashing and text based on
 * both parts.
 */
package app.functional;

import java.io.Serializable;

import runtime.Checks;

public final class Pair implements Serializable {

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final Object first;
    public final Object second;

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Pair)) {
            return false;
        }
        Pair that = (Pair) other;
        if (!Checks.areEqual(this.first, that.first)) {
            return false;
        }
        if (!Checks.areEqual(this.second, that.second)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // The hash is 31 * hash(first) + hash(second), using 0 for null; for example, hashes 1 and
        // 2 give 33.
        int hashCode = (first == null ? 0 : first.hashCode()) * 31;
        return hashCode + (second == null ? 0 : second.hashCode());
    }

    public final String toString() {
        // Prints as (first, second), for example (1, null).
        return "(" + this.first + ", " + this.second + ')';
    }
}

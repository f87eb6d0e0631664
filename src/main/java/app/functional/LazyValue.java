/*
 * Computes a value from a Producer on the first getValue call, then returns that same value on
 * every later call from any thread.
 */
package app.functional;

import java.io.Serializable;

import functions.Producer;
import runtime.Checks;
import runtime.LambdaBase;

public final class LazyValue implements Serializable {

    public LazyValue(Producer initializer) {

        this.initializer = (LambdaBase) initializer;
        // UNINITIALIZED marks that nothing is computed yet, so a Producer may return null as a
        // real value.
        this.value = Sentinel.UNINITIALIZED;
        this.lock = this;
    }

    public LambdaBase initializer;
    public volatile Object value;
    public final Object lock;

    // Computes the value once under the lock, then drops the initializer.
    public final Object getValue() {

        // Fast path: a volatile read returns an already computed value without locking.
        Object current = this.value;

        if (current != Sentinel.UNINITIALIZED) {
            return current;
        }
        synchronized (lock) {
            // Re-read under the lock, because another thread may have finished the computation
            // first.
            current = this.value;

            if (current == Sentinel.UNINITIALIZED) {

                LambdaBase init = this.initializer;

                Checks.checkNotNull(init);
                current = ((Producer) init).invoke();

                this.value = current;
                // Dropping the initializer lets it, and anything it captured, be garbage
                // collected.
                this.initializer = null;
            }
            return current;
        }
    }

    public final String toString() {

        // toString never triggers the computation.
        if (this.value != Sentinel.UNINITIALIZED) {
            return String.valueOf(getValue());
        }
        return "Lazy value not initialized yet.";
    }
}

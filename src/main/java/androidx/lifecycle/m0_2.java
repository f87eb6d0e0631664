/*
 * One type in several roles.
 */
package androidx.lifecycle;

// View-model factory role: b creates a view model of the requested class.
public interface m0_2 {
    k0_2 b(Class cls);
}

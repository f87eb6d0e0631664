/*
 * One class in several roles.
 */
package androidx.lifecycle;

// View-model role: the base of the view models a m0_2 factory creates.
public abstract class k0_2 {
}

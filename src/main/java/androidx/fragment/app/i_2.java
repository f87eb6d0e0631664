/*
 * Placeholder for another area (its issue completes it): MultiReceiver branch 1 only calls h().
 */
package androidx.fragment.app;

public class i_2 {
    public void h() {
    }
}

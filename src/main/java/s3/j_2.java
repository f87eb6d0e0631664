/*
 * Placeholder for the shape area (its issue completes it): the shape model that
 * MidiSessionState.snapshot fills.
 */
package s3;

public final class j_2 {
    public r2.t7 a, b, c, d;
    public c_2 e, f, g, h;
    public e_2 i, j, k, l;

    public j_2(int unused) {
    }
}

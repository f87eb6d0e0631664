/*
 * Placeholder for the shape area (its issue completes it): an absolute corner size.
 */
package s3;

public class a_2 implements c_2 {
    public final float size;

    public a_2(float size) {
        this.size = size;
    }
}

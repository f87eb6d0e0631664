/*
 * Placeholder for the shape area (its issue completes it): the default corner treatment.
 */
package s3;

public class i_2 extends r2.t7 {
}

/*
 * Placeholder for the shape area (its issue completes it): a corner size.
 */
package s3;

public interface c_2 {
}

/*
 * Placeholder for the shape area (its issue completes it): an edge treatment.
 */
package s3;

public class e_2 {
}

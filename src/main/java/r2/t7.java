/*
 * Placeholder for the shape area (its issue completes it): the corner treatment type that
 * MidiSessionState.snapshot stores.
 */
package r2;

public class t7 {
}

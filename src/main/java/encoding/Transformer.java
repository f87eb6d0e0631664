package encoding;

/**
 * Turns an event into payload bytes for a send.
 */
public interface Transformer {
}

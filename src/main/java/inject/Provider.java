package inject;

/**
 * Supplies one dependency of the transport component.
 */
public interface Provider {
    Object get();
}

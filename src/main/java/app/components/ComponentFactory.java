package app.components;

/**
 * Creates a component's instance.
 */
public interface ComponentFactory {
}

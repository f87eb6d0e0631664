package app.components;

/**
 * A component's dependency on an interface that another component provides.
 */
public final class Dependency {
    public final Class<?> interfaceClass;

    public Dependency(Class<?> interfaceClass) {
        this.interfaceClass = interfaceClass;
    }
}

package app.components;

/**
 * A component's dependency on an interface that another component provides.
 */
public final class Dependency {
    public final Class<?> interfaceClass;

    public Dependency(Class<?> interfaceClass) {
        this.interfaceClass = interfaceClass;
    }

    /** Dependencies on the same interface are equal, so a repeated one collapses in a set. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Dependency && ((Dependency) o).interfaceClass == interfaceClass;
    }

    @Override
    public int hashCode() {
        return interfaceClass.hashCode();
    }
}

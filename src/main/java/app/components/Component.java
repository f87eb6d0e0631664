package app.components;

import java.util.Set;

/**
 * A built component: the interfaces it provides, its dependencies, its instantiation kind, its
 * factory and the extra interface set the builder kept.
 */
public final class Component {
    public final Set<Class<?>> providedInterfaces;
    public final Set<Dependency> dependencies;
    public final int instantiation;
    public final ComponentFactory factory;
    public final Set<Class<?>> extraInterfaces;

    public Component(Set<Class<?>> providedInterfaces, Set<Dependency> dependencies, int instantiation,
                     ComponentFactory factory, Set<Class<?>> extraInterfaces) {
        this.providedInterfaces = providedInterfaces;
        this.dependencies = dependencies;
        this.instantiation = instantiation;
        this.factory = factory;
        this.extraInterfaces = extraInterfaces;
    }
}

/*
 * Uses AudioDecoder as a builder of a Component: the constructor names the main and extra provided
 * interfaces, addDependency collects dependencies, codec supplies the factory, and build()
 * captures what was added so far.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.Set;

import app.components.Component;
import app.components.ComponentFactory;
import app.components.Dependency;

/** AudioDecoder's component-builder role. */
public class ComponentBuilderTest {

    @Test
    public void buildKeepsProvidedInterfacesAndDependenciesAsAdded() {
        AudioDecoder builder = new AudioDecoder(Runnable.class, new Class<?>[]{Comparable.class});
        Dependency dependency = new Dependency(String.class);
        builder.addDependency(dependency);
        // An equal second Dependency on String collapses into one entry of the set.
        builder.addDependency(new Dependency(String.class));
        ComponentFactory factory = new ComponentFactory() { };
        builder.codec = factory;
        Component component = builder.build();
        // Added after build(), so the component must not include it.
        builder.addDependency(new Dependency(Integer.class));

        assertEquals(Set.of(Runnable.class, Comparable.class), component.providedInterfaces);
        assertEquals(Set.of(dependency), component.dependencies);
        assertSame(factory, component.factory);
    }

    @Test
    public void refusesSelfDependencyNullInterfaceAndMissingFactory() {
        AudioDecoder builder = new AudioDecoder(Runnable.class, new Class<?>[]{Comparable.class});
        // Depending on one of the builder's own provided interfaces throws.
        assertThrows(IllegalArgumentException.class, () -> builder.addDependency(new Dependency(Comparable.class)));
        // Without codec set, build() fails and names the missing factory.
        assertEquals("Missing required property: factory.",
                assertThrows(IllegalStateException.class, builder::build).getMessage());
        assertEquals("Null interface", assertThrows(NullPointerException.class,
                () -> new AudioDecoder(Runnable.class, new Class<?>[]{null})).getMessage());
    }
}

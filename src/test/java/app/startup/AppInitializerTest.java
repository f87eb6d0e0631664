/*
 * Checks that the startup initializer creates each component marked in a metadata bundle after its
 * dependencies, creates none of them twice across discovery calls, skips entries that lack the
 * marker value, and reports a dependency cycle. The stub components log their creation order into
 * one shared static list. The ordering test clears that list first, so earlier tests cannot leak
 * into it.
 */
package app.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.StartupException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {

    /**
     * Shared by every stub and reset only by the ordering test, so its contents mean something
     * only after that clear.
     */
    static final List<String> created = new ArrayList<>();

    public static class First implements StartupComponent {
        public Object create(Context context) { created.add("First"); return "first"; }
        public List dependencies() { return Collections.emptyList(); }
    }

    public static class Second implements StartupComponent {
        public Object create(Context context) { created.add("Second"); return "second"; }
        public List dependencies() { return Collections.singletonList(First.class); }
    }

    public static class Loop implements StartupComponent {
        public Object create(Context context) { return null; }
        public List dependencies() { return Collections.singletonList(Loop.class); }
    }

    /**
     * Maps each class name to the marker value, as manifest metadata would, and adds one unrelated
     * key that discovery must pass over.
     */
    static Bundle metadata(Class... components) {
        Bundle bundle = new Bundle();
        for (Class component : components) {
            bundle.putString(component.getName(), "androidx.startup");
        }
        bundle.putString("other.meta", "unrelated");
        return bundle;
    }

    @Test
    public void createsMarkedComponentsDependenciesFirstAndOnce() {
        created.clear();
        AppInitializer initializer = new AppInitializer(RuntimeEnvironment.getApplication());
        // Only Second is marked, yet First is created before it because Second lists First as a
        // dependency. The next call marks both, but both are already initialized, so the list
        // stays at two entries.
        initializer.discoverAndInitialize(metadata(Second.class));
        initializer.discoverAndInitialize(metadata(First.class, Second.class));
        assertEquals(List.of("First", "Second"), created);
        assertEquals("second", initializer.mInitialized.get(Second.class));
    }

    @Test
    public void cycleIsReported() {
        try {
            new AppInitializer(RuntimeEnvironment.getApplication()).discoverAndInitialize(metadata(Loop.class));
            fail();
        } catch (StartupException e) {
            // The cycle surfaces as the cause of the wrapping exception, not as the exception
            // itself.
            assertTrue(e.getCause().getMessage().contains("Cycle detected"));
        }
    }
}

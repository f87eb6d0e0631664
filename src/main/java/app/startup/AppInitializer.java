/*
 * Discovers startup components named in a metadata Bundle and creates each once, after its
 * dependencies, caching each result by class. getInstance lazily builds one shared instance with
 * double-checked locking on LOCK. discoverAndInitialize fills mDiscovered from the bundle and then
 * calls doInitialize for each class, passing one shared in-progress set so that recursive calls
 * can spot cycles. Results stay in mInitialized for the instance's lifetime, so a later request
 * for the same class returns the cached object.
 */
package app.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import androidx.fragment.app.StartupException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import jp.co.roland.boss_dual_cube_bass_lx_editor.R;

import support.Tracing;

public final class AppInitializer {
    public static final Object LOCK = new Object();
    /**
     * Volatile so that the unlocked first null check in getInstance sees an instance that another
     * thread has fully constructed.
     */
    public static volatile AppInitializer sInstance;
    public final Context mContext;
    public final HashSet mDiscovered;
    public final HashMap mInitialized;

    public AppInitializer(Context context) {
        // Only the application context is kept, because the shared instance holds it for as long
        // as the process lives.
        this.mContext = context.getApplicationContext();
        this.mDiscovered = new HashSet();
        this.mInitialized = new HashMap();
    }

    public static AppInitializer getInstance(Context context) {
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    sInstance = new AppInitializer(context);
                }
            }
        }
        return sInstance;
    }

    public final void discoverAndInitialize(Bundle bundle) {
        String startupMarker = this.mContext.getString(R.string.androidx_startup);
        if (bundle != null) {
            try {
                HashSet initializing = new HashSet();
                Iterator<String> it = bundle.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    // metadata entries whose value is the startup marker name a component class
                    if (startupMarker.equals(bundle.getString(key, null))) {
                        // A missing class throws ClassNotFoundException, which is rethrown as
                        // StartupException below; classes that do not implement StartupComponent
                        // are skipped without error.
                        Class<?> cls = Class.forName(key);
                        if (StartupComponent.class.isAssignableFrom(cls)) {
                            this.mDiscovered.add(cls);
                        }
                    }
                }
                // mDiscovered is never cleared, so a second call walks earlier classes too; those
                // already created are served from mInitialized.
                Iterator discovered = this.mDiscovered.iterator();
                while (discovered.hasNext()) {
                    doInitialize((Class) discovered.next(), initializing);
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }
    }

    public final Object doInitialize(Class cls, HashSet initializing) {
        Object result;
        HashMap initialized = this.mInitialized;
        boolean tracing = Tracing.isEnabled();
        try {
            if (tracing) {
                Trace.beginSection(cls.getSimpleName());
            }
            // A class still in the in-progress set means its dependency chain came back to it. For
            // example, if A needs B and B needs A, A is added, B is entered, B recurses into A,
            // and A is found here. A caller reaching this through recursion wraps the exception in
            // StartupException.
            if (initializing.contains(cls)) {
                throw new IllegalStateException(String.format("Cannot initialize %s. Cycle detected.", cls.getName()));
            }
            if (!initialized.containsKey(cls)) {
                initializing.add(cls);
                try {
                    // Needs a declared no-argument constructor. Any failure in constructing, in
                    // resolving dependencies or in create is wrapped in StartupException.
                    StartupComponent component = (StartupComponent) cls.getDeclaredConstructor(null).newInstance(null);
                    List dependencies = component.dependencies();
                    if (!dependencies.isEmpty()) {
                        Iterator it = dependencies.iterator();
                        while (it.hasNext()) {
                            Class dependency = (Class) it.next();
                            if (!initialized.containsKey(dependency)) {
                                doInitialize(dependency, initializing);
                            }
                        }
                    }
                    result = component.create(this.mContext);
                    // The class leaves the in-progress set only after create succeeds, and its
                    // result is cached only then.
                    initializing.remove(cls);
                    initialized.put(cls, result);
                } catch (Throwable th) {
                    throw new StartupException(th);
                }
            } else {
                result = initialized.get(cls);
            }
            return result;
        } finally {
            Trace.endSection();
        }
    }
}

package app.startup;

import android.content.Context;

import java.util.List;

/** A component that AppInitializer creates once at startup, after the components it depends on. */
public interface StartupComponent {
    Object create(Context context);

    /** The StartupComponent classes to create first. */
    List dependencies();
}

package app.settings;

/** Listener of an outline build: the build records its clip operations into clipState. */
public class AppSettings {
    /** A ShapeClipState, set by the listener's owner before a build. */
    public Object clipState;
}

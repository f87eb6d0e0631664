package app.settings;

/** Gives outline building the clip state that it records its operations in. */
public class ClipStateListener {
    public Object clipState;
}

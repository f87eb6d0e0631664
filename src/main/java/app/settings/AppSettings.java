package app.settings;

/** Settings of a drawn shape: the clip state that outline building records its operations in. */
public class AppSettings {
    public Object clipState;
}

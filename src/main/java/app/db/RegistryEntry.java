package app.db;

/**
 * An entry whose value CursorRowMapper files under its key.
 */
public final class RegistryEntry {
    public Object key;
    public Object value;
}

package app.db;

/**
 * An entry whose value CursorRowMapper files under RegistryKey.
 */
public final class RegistryEntry {
    public Object value;
}

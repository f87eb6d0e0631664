package app.db;

/**
 * The key, by class, under which CursorRowMapper files a RegistryEntry's value.
 */
public final class RegistryKey {
}

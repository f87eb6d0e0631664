package persistence;

/**
 * A function applied to a query's Cursor.
 */
public interface CursorFunction {
    Object apply(Object cursor);
}

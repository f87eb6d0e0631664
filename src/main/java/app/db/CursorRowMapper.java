/*
 * Cursor callback that collects query rows into rowsByKey, mapping the id in column 0 to a set of
 * KeyValue pairs built from columns 1 and 2. apply always returns null, so callers read the result
 * from the map that was passed to or built by the constructor. For example, rows (5,"a","x") and
 * (5,"b","y") leave 5 mapped to a set holding both pairs.
 */
package app.db;

import android.database.Cursor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import persistence.CursorFunction;
import persistence.KeyValue;

public final class CursorRowMapper implements CursorFunction {
    public final HashMap rowsByKey;

    public CursorRowMapper(Set set) {
        HashMap rowsByKey = new HashMap();
        this.rowsByKey = rowsByKey;
        Iterator it = set.iterator();
        while (it.hasNext()) {
            RegistryEntry entry = (RegistryEntry) it.next();
            rowsByKey.put(entry.key, entry.value);
        }
    }

    /**
     * The caller's map is kept, not copied, so rows added by apply appear in the caller's map.
     */
    public CursorRowMapper(HashMap rowsByKey) {
        this.rowsByKey = rowsByKey;
    }

    @Override
    public Object apply(Object obj) {
        Cursor cursor = (Cursor) obj;
        // groups the (column 1, column 2) pairs of each row by the id in column 0
        while (cursor.moveToNext()) {
            long id = cursor.getLong(0);
            // The first row for an id creates its set. Later rows add to that set, so equal pairs
            // collapse as far as KeyValue equality allows.
            Set pairs = (Set) rowsByKey.get(id);
            if (pairs == null) {
                pairs = new HashSet();
                rowsByKey.put(id, pairs);
            }
            pairs.add(new KeyValue(cursor.getString(1), cursor.getString(2)));
        }
        return null;
    }
}
